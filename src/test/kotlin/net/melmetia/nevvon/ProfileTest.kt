package net.melmetia.nevvon

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import net.melmetia.nevvon.customviews.SavePopupDialogFragment
import android.widget.EditText
import com.skydoves.powerspinner.PowerSpinnerView
import com.squareup.picasso.PicassoProvider
import net.melmetia.nevvon.helpers.AgenciesHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /** Android creates the manifest's content providers at process start; Robolectric here does not. */
    @Before
    fun providers() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "net.melmetia.nevvon.com.squareup.picasso")
    }

    /** A fresh user whose ssn is on record, signed in, with MainActivity up and its agencies loaded. */
    private fun mainOfNewUser(): Pair<MainActivity, String> {
        val token = signedIn(newUser())
        backendCall("POST", "/app/me/validate-ssn", JSONObject().put("value", "123456789").put("type", "ssn"), token)
        val main = startMain()
        waitUntil(what = "agencies") { AgenciesHolder.selectedAgency != null }
        return main to token
    }

    private fun openProfile(main: MainActivity): ProfileActivity {
        main.findViewById<Button>(R.id.profile_button).performClick()
        val profile = follow(main, ProfileActivity::class.java)
        waitUntil(what = "languages") { profile.findViewById<PowerSpinnerView>(R.id.profile_lang_spinner).text.isNotEmpty() }
        return profile
    }

    private fun me(token: String) = backendCall("GET", "/app/me", token = token).second!!.getJSONObject("data")

    private fun field(a: ProfileActivity, id: Int) = a.findViewById<EditText>(id)

    @Test
    fun editSaveAndLogOut() {
        val (main, token) = mainOfNewUser()
        val p = openProfile(main)
        assertEquals(appUtils().mUserEmail, field(p, R.id.profile_email_field).text.toString())
        val spinner = p.findViewById<PowerSpinnerView>(R.id.profile_lang_spinner)
        assertEquals("English", spinner.text.toString())
        field(p, R.id.profile_email_field).setText("not-an-email")
        p.findViewById<Button>(R.id.profile_edit_btn).performClick()
        waitUntil(what = "error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Profile couldn't be saved") == true }
        field(p, R.id.profile_email_field).setText(appUtils().mUserEmail)
        field(p, R.id.profile_name_field).setText("Ana")
        spinner.selectItemByIndex(1)
        p.findViewById<Button>(R.id.profile_edit_btn).performClick()
        waitUntil(what = "saved toast") { ShadowToast.getTextOfLatestToast() == "Profile saved!" }
        assertEquals("Ana", me(token).getString("first_name"))
        assertEquals("ES", me(token).getJSONObject("language").getString("code"))

        p.findViewById<Button>(R.id.profile_logout_btn).performClick()
        follow(p, LoginActivity::class.java)
        assertEquals("", appUtils().mAuthToken)
        assertEquals("", appUtils().mUserEmail)
        assertEquals(401, backendCall("GET", "/app/me", token = token).first)
    }

    @Test
    fun backOffersToSaveUnsavedChanges() {
        val (main, token) = mainOfNewUser()
        // nothing changed: back leaves at once
        var p = openProfile(main)
        p.findViewById<View>(R.id.profile_back_img).performClick()
        assertTrue(p.isFinishing)

        fun popupButton(id: Int): View {
            p.findViewById<View>(R.id.profile_back_img).performClick()
            var popup: DialogFragment? = null
            waitUntil(what = "save popup") { popup = p.supportFragmentManager.findFragmentByTag(SavePopupDialogFragment.TAG) as DialogFragment?; popup?.dialog?.isShowing == true }
            return popup!!.dialog!!.findViewById(id)
        }
        p = openProfile(main)
        field(p, R.id.profile_name_field).setText("Bea")
        popupButton(R.id.save_popup_dialog_discard_btn).performClick()
        assertTrue(p.isFinishing)
        assertTrue(me(token).isNull("first_name"))

        p = openProfile(main)
        field(p, R.id.profile_name_field).setText("Cy")
        field(p, R.id.profile_birthday_field).performClick()
        waitUntil(what = "date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "picked date") { field(p, R.id.profile_birthday_field).text.toString() == "17/05/1990" }
        popupButton(R.id.save_popup_dialog_save_btn).performClick()
        waitUntil(what = "save and leave") { p.isFinishing }
        assertEquals("Cy", me(token).getString("first_name"))
        assertEquals("1990-05-17", me(token).getString("dob"))
    }
}
