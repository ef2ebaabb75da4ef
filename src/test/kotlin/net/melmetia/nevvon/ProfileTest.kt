/*
 * Drives the profile screen and push-message handling end to end under Robolectric, against the
 * backend the shared helpers reach. Each test starts from a new user who is signed in with a phone
 * on record and has MainActivity showing. It then taps through the UI and checks both the views
 * and what GET /app/me returns. ProfileTest covers editing and saving, the unsaved-changes popup
 * on back, the date picker across recreation, and the camera, preview and crop path. Activity
 * results on that path are handed back by hand with receiveResult. PushTest builds the messaging
 * service directly and feeds it RemoteMessages, then checks the posted notifications and the
 * dialogs that course notices raise on MainActivity.
 */
package net.melmetia.nevvon

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.messaging.RemoteMessage
import com.makeramen.roundedimageview.RoundedDrawable
import com.skydoves.powerspinner.PowerSpinnerView
import net.melmetia.nevvon.customviews.CoursesLayout
import net.melmetia.nevvon.customviews.SavePopupDialogFragment
import net.melmetia.nevvon.helpers.*
import net.melmetia.nevvon.pushnot.MyFirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A new user with a US phone (and no ssn) on record, signed in; MainActivity up with its agencies loaded. */
private fun mainOfNewUser(): Pair<ActivityController<MainActivity>, String> {
    val token = signedIn(newUser())
    // The phone is recorded with the number and country code apart. The edit test later expects
    // the field to show them joined as +14155550123, while the backend keeps them split.
    backendCall("POST", "/app/me/validate-ssn", JSONObject().put("value", "4155550123").put("country_code", "+1").put("type", "phone"), token)
    val splash = launchSplash()
    runSplashAnimation()
    val main = launchNext(splash, MainActivity::class.java)
    // The controller is returned only after an agency has been selected, so callers start with
    // AgenciesHolder.selectedAgency set.
    waitUntil(what = "agencies") { AgenciesHolder.selectedAgency != null }
    return main to token
}

private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
private fun Activity.field(id: Int) = findViewById<EditText>(id)
/**
 * A profile image may be wrapped in a RoundedDrawable. Either way the underlying bitmap is
 * returned so its size can be read, and any other drawable type fails the cast.
 */
private fun Activity.bitmap(id: Int) = findViewById<ImageView>(id).drawable.let { if (it is RoundedDrawable) it.sourceBitmap else (it as BitmapDrawable).bitmap }
/**
 * Fetches the record again on every call, so each assertion sees the backend's state at that
 * moment.
 */
private fun me(token: String) = backendCall("GET", "/app/me", token = token).second!!.getJSONObject("data")
/**
 * A save is recognised only by its toast text. A test that saves twice must reset ShadowToast in
 * between, or the second wait passes at once on the old toast.
 */
private fun saved() = waitUntil(what = "saved") { ShadowToast.getTextOfLatestToast() == "Profile saved!" }

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Taps the profile button and stops MainActivity, as Android does when it is covered. The wait
     * on the language spinner's text marks the language list as loaded, which the edit test needs
     * before it picks index 1.
     */
    private fun openProfile(main: ActivityController<MainActivity>): ActivityController<ProfileActivity> {
        main.get().tap(R.id.profile_button)
        val profile = launchNext(main.get(), ProfileActivity::class.java)
        main.pause().stop()
        waitUntil(what = "languages") { profile.get().findViewById<PowerSpinnerView>(R.id.profile_lang_spinner).text.isNotEmpty() }
        return profile
    }

    @Test
    fun editSaveAndLogOut() {
        val (main, token) = mainOfNewUser()
        val p = openProfile(main).get()
        // The email field is prefilled from the stored session.
        assertEquals(appUtils().mUserEmail, p.field(R.id.profile_email_field).text.toString())
        val spinner = p.findViewById<PowerSpinnerView>(R.id.profile_lang_spinner)
        assertEquals("English", spinner.text.toString())
        p.field(R.id.profile_name_field).setText("Ana")
        // Index 1 is the language the backend then reports with code ES.
        spinner.selectItemByIndex(1)
        p.tap(R.id.profile_edit_btn)
        saved()
        assertEquals("Ana", me(token).getString("first_name"))
        assertEquals("ES", me(token).getJSONObject("language").getString("code"))
        // After the save the field shows the country code and number joined, and the stored ssn
        // stays empty.
        assertEquals("+14155550123" to "", p.field(R.id.profile_phone_field).text.toString() to appUtils().mUserSSN)
        ShadowToast.reset()
        p.tap(R.id.profile_edit_btn) // saved again unchanged: the phone stays the number alone
        saved()
        assertEquals("4155550123" to "+1", me(token).getString("phone") to me(token).getString("country_code"))
        assertTrue(me(token).isNull("dob")) // no birthday was given: none is sent

        // Logging out clears the stored token and email and ends the token on the backend: a call
        // with the old token then gets 401.
        p.tap(R.id.profile_logout_btn)
        follow(p, LoginActivity::class.java)
        assertEquals("" to "", appUtils().mAuthToken to appUtils().mUserEmail)
        assertEquals(401, backendCall("GET", "/app/me", token = token).first)
    }

    @Test
    fun backOffersToSaveUnsavedChanges() {
        val (main, token) = mainOfNewUser()
        var p = openProfile(main).get()
        p.tap(R.id.profile_back_img) // nothing changed: leaves at once
        assertTrue(p.isFinishing)
        // Taps back with edits pending and waits for the save popup, found by its tag, to be
        // showing. It checks that the system back key leaves the popup open, then returns the
        // requested button from its dialog.
        fun popupButton(id: Int): View {
            p.tap(R.id.profile_back_img)
            var popup: DialogFragment? = null
            // popup is assigned inside the condition, so the fragment found on the passing poll is
            // the one used below.
            waitUntil(what = "save popup") { popup = p.supportFragmentManager.findFragmentByTag(SavePopupDialogFragment.TAG) as DialogFragment?; popup?.dialog?.isShowing == true }
            popup!!.requireDialog().onBackPressed() // only a choice closes it
            assertTrue(popup!!.requireDialog().isShowing)
            return popup!!.dialog!!.findViewById(id)
        }
        // The first visit finished the profile, so MainActivity is brought back and a new
        // ProfileActivity is opened; p is rebound to it.
        main.restart().resume()
        p = openProfile(main).get()
        p.field(R.id.profile_name_field).setText("Bea")
        popupButton(R.id.save_popup_dialog_discard_btn).performClick()
        assertTrue(p.isFinishing)
        // Discard leaves without sending anything, so the name on the backend is still unset.
        assertTrue(me(token).isNull("first_name"))

        main.restart().resume()
        p = openProfile(main).get()
        p.field(R.id.profile_name_field).setText("Cy")
        p.tap(R.id.profile_birthday_field)
        waitUntil(what = "date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 17) }.getButton(BUTTON_POSITIVE).performClick()
        // DatePicker months count from zero, so month 4 is May. The field shows 17/05/1990, and
        // after saving the backend holds 1990-05-17.
        waitUntil(what = "picked date") { p.field(R.id.profile_birthday_field).text.toString() == "17/05/1990" }
        popupButton(R.id.save_popup_dialog_save_btn).performClick()
        // Choosing save both sends the edits and finishes the screen. The test waits for finishing
        // before checking the backend.
        waitUntil(what = "save and leave") { p.isFinishing }
        assertEquals("Cy" to "1990-05-17", me(token).getString("first_name") to me(token).getString("dob"))
    }

    @Test
    fun datePickerOutlivesRotation() {
        // Only the profile controller is kept; the token is not needed here.
        val profile = openProfile(mainOfNewUser().first)
        profile.get().tap(R.id.profile_birthday_field)
        waitUntil(what = "date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        profile.recreate() // the screen rotates
        // The latest dialog is still showing after the activity is rebuilt.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Taps the picture button, builds the CameraActivity it started and stops the profile, which
     * the camera now covers.
     */
    private fun openCamera(profile: ActivityController<ProfileActivity>) =
        launchNext(profile.get().apply { tap(R.id.profile_img_btn) }, CameraActivity::class.java).get().also { profile.pause().stop() }

    /** Saves the crop; Android hands the result to the camera, which closes, and brings the profile back. */
    private fun cropAndReturn(preview: PreviewActivity, camera: CameraActivity, profile: ActivityController<ProfileActivity>) {
        preview.tap(R.id.save_btn)
        waitUntil(what = "crop") { preview.isFinishing }
        // Robolectric does not route results between activities, so the preview's result is handed
        // to the camera by hand.
        shadowOf(camera).receiveResult(preview.intent, shadowOf(preview).resultCode, null)
        assertTrue(camera.isFinishing)
        // The upload's save toast is awaited only after the profile has been restarted and
        // resumed.
        profile.restart().resume()
        saved()
    }

    @Test
    fun photoFromCameraIsCroppedAndUploaded() {
        val (main, token) = mainOfNewUser()
        val profile = openProfile(main)
        val p = profile.get()
        val camera = openCamera(profile)
        camera.tap(R.id.capture_image)
        val preview = launchNext(camera, PreviewActivity::class.java).get()
        // The captured frame reaches the preview 640 wide; after the crop the profile shows a 320
        // by 240 picture.
        assertEquals(640, preview.bitmap(R.id.preview_image).width)
        cropAndReturn(preview, camera, profile)
        assertEquals(320 to 240, p.bitmap(R.id.profile_img).let { it.width to it.height })
        assertFalse(me(token).isNull("image"))

        p.tap(R.id.profile_back_img)
        assertTrue(p.isFinishing)
        main.restart().resume()
        // Back on MainActivity, the profile button shows the uploaded picture at its cropped width
        // of 320.
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.profile_btn_image).visibility)
        assertEquals(320, main.get().bitmap(R.id.profile_btn_image).width)
        // The toast count is taken before reopening, so any further save would raise it.
        val toasts = ShadowToast.shownToastCount()
        openProfile(main) // the picture was sent once: nothing is sent again
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun flashGalleryAndCancel() {
        val (main, token) = mainOfNewUser()
        val profile = openProfile(main)
        val p = profile.get()
        var camera = openCamera(profile)
        // Reads the flash icon four times, tapping before every read but the first. The button
        // cycles from no flash to auto, then on, then back to no flash.
        val icons = List(4) { if (it > 0) camera.tap(R.id.camera_flash_btn); shadowOf(camera.findViewById<ImageView>(R.id.camera_flash_btn).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.no_flash_icon, R.drawable.auto_flash_icon, R.drawable.flash_icon, R.drawable.no_flash_icon), icons)
        // A blank 400 by 800 PNG in the cache directory serves as the gallery's picture; after
        // cropping it ends up 320 high.
        val picture = File(p.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(400, 800, BufferedImage.TYPE_INT_RGB), "png", picture)
        fun pickFromGallery(): PreviewActivity { // plays the gallery answering with the picture
            camera.tap(R.id.camera_gallery_btn)
            // The gallery intent the camera started is answered with RESULT_OK and the file's Uri,
            // after which the camera starts the preview.
            shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            return launchNext(camera, PreviewActivity::class.java).get()
        }
        var preview = pickFromGallery() // cancelling the crop, then the camera, changes nothing
        preview.tap(R.id.cancel_btn)
        // The cancel result is handed to the camera by hand, as in cropAndReturn.
        shadowOf(camera).receiveResult(preview.intent, shadowOf(preview).resultCode, null)
        camera.tap(R.id.camera_cancel_btn)
        assertTrue(preview.isFinishing && camera.isFinishing)
        // assertSame on the drawable instance shows the profile picture was not even replaced on
        // resume.
        val before = p.findViewById<ImageView>(R.id.profile_img).drawable
        profile.restart().resume()
        assertSame(before, p.findViewById<ImageView>(R.id.profile_img).drawable)

        // camera is rebound to a fresh CameraActivity, because the first one has finished.
        camera = openCamera(profile)
        preview = pickFromGallery()
        cropAndReturn(preview, camera, profile)
        // The 400 by 800 picture comes back cropped to 320 high.
        assertEquals(320, p.bitmap(R.id.profile_img).height)
        assertFalse(me(token).isNull("image"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /** Plays Firebase: the service as Android creates it, handed a message. */
    private fun fcm() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    /**
     * Each call builds a new service through fcm(). The pairs become the message's data map, and
     * no notification payload is set.
     */
    private fun push(vararg data: Pair<String, String>) = fcm().onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    @Test
    fun tokenIsSentAndMessageNotified() {
        newProcess()
        // The token arrives before anyone is signed in, and here it is only stored. Its
        // registration log line is awaited later, once a user's MainActivity has started.
        fcm().onNewToken("device-42")
        assertEquals("device-42", appUtils().mPushToken)
        // The custom field is a JSON string whose author becomes the notification title; the
        // message text becomes the big text.
        push("message" to "New lesson ready", "custom" to """{"author":"Ana"}""")
        val n = shadowOf(appUtils().context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New lesson ready", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // Tapping the notification opens SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)

        mainOfNewUser().first.pause().stop().destroy() // left while the courses load: they still arrive, and nothing breaks
        waitUntil(what = "device token sent") { ShadowLog.getLogsForTag("PUSH NOTIFICATIONS").any { it.msg == "DEVICE TOKEN REGISTERED" } }
        // Both courses load even though the MainActivity that asked for them was destroyed.
        waitUntil(what = "courses") { DataHolder.modules?.map { it.courseId }?.toSet() == setOf(1, 2) }
        push("message" to "Second") // a new service instance, and no MainActivity: a new id, and a tap opens the app
        val second = shadowOf(appUtils().context.getSystemService(NotificationManager::class.java)).allNotifications
        // The first notification stays posted, so two are shown.
        assertEquals(2, second.size)
        assertEquals(SplashActivity::class.java.name, shadowOf(second.single { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString() == "Second" }.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun courseNoticesChangeHome() {
        val main = mainOfNewUser().first.get()
        waitUntil(what = "courses") { DataHolder.modules?.map { it.courseId }?.toSet() == setOf(1, 2) }
        // Course rows are the CoursesLayout children of the slider; any other child is skipped.
        fun rows() = main.findViewById<ViewGroup>(R.id.courses_slider).let { g -> List(g.childCount) { g.getChildAt(it) }.filterIsInstance<CoursesLayout>() }
        fun blockedImg() = rows().first().findViewById<View>(R.id.course_blocked_img).visibility
        // Pushes a typed notice for a course, expects an AlertDialog that shows the message, and
        // closes it with the positive button before the next notice.
        fun notice(type: String, course: Int, message: String) {
            push("type" to type, "course_id" to "$course", "message" to message)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(message, d.findViewById<TextView>(android.R.id.message)!!.text.toString())
            d.getButton(BUTTON_POSITIVE).performClick()
            waitUntil(what = "$type dialog closed") { !d.isShowing }
        }
        // A before notice only informs. Blocked shows the lock image on course 1's row and
        // unblocked hides it. Expired removes course 2's row, and edited brings it back after a
        // reload.
        notice("before", 2, "Course 2 is due soon")
        notice("blocked", 1, "Course 1 is blocked")
        assertEquals(View.VISIBLE, blockedImg())
        notice("unblocked", 1, "Course 1 is open again")
        assertEquals(View.GONE, blockedImg())
        notice("expired", 2, "Course 2 expired")
        assertEquals(1, rows().size)
        notice("edited", 2, "Course 2 changed")
        waitUntil(what = "course 2 back") { rows().size == 2 }

        push("message" to "Hi") // no type: the conversations are fetched again
        // The cached conversations are cleared at once by the push, then filled again by a new
        // fetch.
        assertNull(ConversationsHolder.conversations)
        waitUntil(what = "conversations") { ConversationsHolder.conversations != null }
    }
}
