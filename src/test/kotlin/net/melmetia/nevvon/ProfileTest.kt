package net.melmetia.nevvon

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.makeramen.roundedimageview.RoundedDrawable
import com.skydoves.powerspinner.PowerSpinnerView
import com.squareup.picasso.PicassoProvider
import net.melmetia.nevvon.customviews.SavePopupDialogFragment
import net.melmetia.nevvon.helpers.AgenciesHolder
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.GalleryHolder
import net.melmetia.nevvon.helpers.ProfileHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A started activity as Android brings it up, its controller kept to play later lifecycle steps. */
fun <T : Activity> launch(from: Activity, cls: Class<T>): ActivityController<T> {
    var next: Intent? = null
    waitUntil(what = "start of ${cls.simpleName}") { next = shadowOf(from).nextStartedActivity; next != null }
    assertEquals(cls.name, next!!.component?.className)
    return Robolectric.buildActivity(cls, next).setup()
}

/** A fresh process: Android creates the manifest's content providers (Robolectric here does not) and no memory is left over. */
fun freshProcess() {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "net.melmetia.nevvon.com.squareup.picasso")
    AgenciesHolder.dispose(); DataHolder.dispose(); GalleryHolder.dispose(); ProfileHolder.dispose()
}

/** A fresh user whose ssn is on record, signed in, with MainActivity up and its agencies loaded. */
fun mainOfNewUser(): Pair<ActivityController<MainActivity>, String> {
    val token = signedIn(newUser())
    backendCall("POST", "/app/me/validate-ssn", JSONObject().put("value", "123456789").put("type", "ssn"), token)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    runSplashAnimation()
    val main = launch(splash, MainActivity::class.java)
    waitUntil(what = "agencies") { AgenciesHolder.selectedAgency != null }
    return main to token
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun start() = freshProcess()

    private fun openProfile(main: ActivityController<MainActivity>): ActivityController<ProfileActivity> {
        main.get().findViewById<Button>(R.id.profile_button).performClick()
        val profile = launch(main.get(), ProfileActivity::class.java)
        main.pause().stop()
        waitUntil(what = "languages") { profile.get().findViewById<PowerSpinnerView>(R.id.profile_lang_spinner).text.isNotEmpty() }
        return profile
    }

    private fun me(token: String) = backendCall("GET", "/app/me", token = token).second!!.getJSONObject("data")

    private fun field(a: Activity, id: Int) = a.findViewById<EditText>(id)

    @Test
    fun editSaveAndLogOut() {
        val (main, token) = mainOfNewUser()
        val p = openProfile(main).get()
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
        var p = openProfile(main).get()
        p.findViewById<View>(R.id.profile_back_img).performClick()
        assertTrue(p.isFinishing)

        fun popupButton(id: Int): View {
            p.findViewById<View>(R.id.profile_back_img).performClick()
            var popup: DialogFragment? = null
            waitUntil(what = "save popup") { popup = p.supportFragmentManager.findFragmentByTag(SavePopupDialogFragment.TAG) as DialogFragment?; popup?.dialog?.isShowing == true }
            return popup!!.dialog!!.findViewById(id)
        }
        main.restart().resume()
        p = openProfile(main).get()
        field(p, R.id.profile_name_field).setText("Bea")
        popupButton(R.id.save_popup_dialog_discard_btn).performClick()
        assertTrue(p.isFinishing)
        assertTrue(me(token).isNull("first_name"))

        main.restart().resume()
        p = openProfile(main).get()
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

    private fun bitmapOf(v: ImageView) = v.drawable.let { if (it is RoundedDrawable) it.sourceBitmap else (it as BitmapDrawable).bitmap }

    /** Plays Android handing the result of [child] (started for a result by [parent]) back, and [parent]'s caller coming to the front. */
    private fun returnTo(child: Activity, parent: Activity, caller: ActivityController<*>) {
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        assertTrue(parent.isFinishing)
        caller.restart().resume()
    }

    @Test
    fun photoFromCameraIsCroppedAndUploaded() {
        val (main, token) = mainOfNewUser()
        val profile = openProfile(main)
        val p = profile.get()
        p.findViewById<View>(R.id.profile_img_btn).performClick()
        val camera = launch(p, CameraActivity::class.java).get()
        profile.pause().stop()
        camera.findViewById<View>(R.id.capture_image).performClick()
        val preview = launch(camera, PreviewActivity::class.java).get()
        assertEquals(640, bitmapOf(preview.findViewById(R.id.preview_image)).width)
        preview.findViewById<View>(R.id.save_btn).performClick()
        waitUntil(what = "crop") { preview.isFinishing }
        returnTo(preview, camera, profile)
        waitUntil(what = "upload") { ShadowToast.getTextOfLatestToast() == "Profile saved!" }
        val shown = bitmapOf(p.findViewById(R.id.profile_img))
        assertEquals(320 to 240, shown.width to shown.height)
        assertTrue(me(token).getString("image").isNotBlank())

        p.findViewById<View>(R.id.profile_back_img).performClick()
        assertTrue(p.isFinishing)
        main.restart().resume()
        val button = main.get().findViewById<ImageView>(R.id.profile_btn_image)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(320, bitmapOf(button).width)
        // the picture is sent once: opening the profile again sends nothing
        val toasts = ShadowToast.shownToastCount()
        openProfile(main)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun flashGalleryAndCancel() {
        val (main, token) = mainOfNewUser()
        val profile = openProfile(main)
        val p = profile.get()
        p.findViewById<View>(R.id.profile_img_btn).performClick()
        var camera = launch(p, CameraActivity::class.java).get()
        profile.pause().stop()
        val flash = camera.findViewById<ImageButton>(R.id.camera_flash_btn)
        val icons = listOf(R.drawable.no_flash_icon, R.drawable.auto_flash_icon, R.drawable.flash_icon, R.drawable.no_flash_icon)
        icons.forEachIndexed { i, icon ->
            if (i > 0) flash.performClick()
            assertEquals(icon, shadowOf(flash.drawable).createdFromResId)
        }

        // the gallery answers with a picture the test put in the app's cache
        val picture = File(p.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(400, 800, BufferedImage.TYPE_INT_RGB), "png", picture)
        fun pickFromGallery(): PreviewActivity {
            camera.findViewById<View>(R.id.camera_gallery_btn).performClick()
            val chooser = shadowOf(camera).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            return launch(camera, PreviewActivity::class.java).get()
        }
        // cancelling the crop, then the camera, changes nothing
        var preview = pickFromGallery()
        preview.findViewById<View>(R.id.cancel_btn).performClick()
        assertTrue(preview.isFinishing)
        shadowOf(camera).receiveResult(preview.intent, shadowOf(preview).resultCode, null)
        camera.findViewById<View>(R.id.camera_cancel_btn).performClick()
        assertTrue(camera.isFinishing)
        val before = p.findViewById<ImageView>(R.id.profile_img).drawable
        profile.restart().resume()
        assertSame(before, p.findViewById<ImageView>(R.id.profile_img).drawable)
        assertTrue(me(token).isNull("image"))

        p.findViewById<View>(R.id.profile_img_btn).performClick()
        camera = launch(p, CameraActivity::class.java).get()
        profile.pause().stop()
        preview = pickFromGallery()
        preview.findViewById<View>(R.id.save_btn).performClick()
        waitUntil(what = "crop") { preview.isFinishing }
        returnTo(preview, camera, profile)
        waitUntil(what = "upload") { ShadowToast.getTextOfLatestToast() == "Profile saved!" }
        assertEquals(320, bitmapOf(p.findViewById(R.id.profile_img)).height)
        assertNotEquals("null", me(token).optString("image"))
    }
}
