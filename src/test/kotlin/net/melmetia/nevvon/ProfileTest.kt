package net.melmetia.nevvon

import android.widget.Button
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

    @Test
    fun editAndSaveProfile() {
        val (main, token) = mainOfNewUser()
        val p = openProfile(main)
        assertEquals(appUtils().mUserEmail, p.findViewById<EditText>(R.id.profile_email_field).text.toString())
        val spinner = p.findViewById<PowerSpinnerView>(R.id.profile_lang_spinner)
        assertEquals("English", spinner.text.toString())
        p.findViewById<EditText>(R.id.profile_name_field).setText("Ana")
        spinner.selectItemByIndex(1)
        p.findViewById<Button>(R.id.profile_edit_btn).performClick()
        waitUntil(what = "saved toast") { ShadowToast.getTextOfLatestToast() == "Profile saved!" }
        val me = backendCall("GET", "/app/me", token = token).second!!.getJSONObject("data")
        assertEquals("Ana", me.getString("first_name"))
        assertEquals("ES", me.getJSONObject("language").getString("code"))
    }
}
