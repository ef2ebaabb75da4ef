/*
 * Robolectric tests of the home screen. Each test signs a user in, starts MainActivity and waits
 * for the home fragment and its course cards. It then drives views directly, through clicks, typed
 * text and list picks. Finally it checks what the screen, the dialogs, the saved app state and the
 * backend hold. Loading happens asynchronously, so each wait polls with waitUntil. The small
 * helpers below find rows, cards and module sliders by view id.
 */
package net.melmetia.nevvon

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.melmetia.nevvon.customviews.ContWatchLayout
import net.melmetia.nevvon.customviews.CoursesLayout
import net.melmetia.nevvon.customviews.DownloadedLayout
import net.melmetia.nevvon.customviews.LanguageDialogFragment
import net.melmetia.nevvon.fragments.HomeFragment
import net.melmetia.nevvon.helpers.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * RobolectricTestRunner supplies the Android framework on the JVM, so activities, dialogs and the
 * main looper all run in-process.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /** Starts the app; the controller plays MainActivity's later lifecycle steps. */
    private fun launch(): ActivityController<MainActivity> = launchNext(launchSplash().also { runSplashAnimation() }, MainActivity::class.java)

    /**
     * Polls the fragment manager until a HomeFragment is attached. The first() call below would
     * throw if none were there, which is why it waits first.
     */
    private fun home(main: MainActivity): HomeFragment {
        waitUntil(what = "home tab") { main.supportFragmentManager.fragments.any { it is HomeFragment } }
        return main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
    }

    /** Maria's home once her two course cards show. */
    private fun mariaHome(): Pair<MainActivity, HomeFragment> {
        signedIn("maria.lopez@example.org", "Care2024!")
        val main = startMain()
        // Waits until both cards show and each has modules bound before handing the pair back.
        return (main to home(main)).also { cards(it.second, 2) }
    }

    /** Opens the agency list and picks the second organization; [check] sees the open list first. */
    private fun pickSecondAgency(main: MainActivity, check: (ListView) -> Unit = {}): ListView {
        main.findViewById<View>(R.id.agencies_dropdown_btn).performClick()
        val list = main.findViewById<ListView>(R.id.main_agencies_listview)
        // The list fills only after its data loads, so the test waits for two rows before checking
        // or clicking.
        waitUntil(what = "agency list") { list.childCount == 2 }
        check(list)
        // Picks the second row by position 1 and passes 2 as its item id.
        list.performItemClick(list.getChildAt(1), 1, 2)
        return list
    }

    /**
     * Returns every direct child of courses_slider in order. These mix course cards with other row
     * types, such as continue-watching and downloaded rows, so callers filter by type.
     */
    private fun rows(home: HomeFragment) = home.requireView().findViewById<LinearLayout>(R.id.courses_slider).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun cards(home: HomeFragment, n: Int): List<CoursesLayout> {
        // Requires the card count and also a bound module slider on every card, so the wait covers
        // each card's modules being filled in.
        waitUntil(what = "$n course cards") { rows(home).filterIsInstance<CoursesLayout>().size == n && rows(home).filterIsInstance<CoursesLayout>().all { modules(it).childCount > 0 } }
        return rows(home).filterIsInstance<CoursesLayout>()
    }

    private fun modules(card: View) = card.findViewById<RecyclerView>(R.id.course_slider)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as false.
     */
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the platform message view that AlertDialog fills from setMessage.
     */
    private fun message(d: android.app.Dialog) = d.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun mainStartAcksLanguageNoticeOpensProfileAndSendsPushToken() {
        // signedIn returns the auth token, which is reused below to query the backend directly.
        val token = signedIn("lena.park@example.org", "Notice2024")
        appUtils().mPushToken = "push-token-1"
        // Clears the cached languages so the assertion below sees the list fetched during this
        // start.
        ProfileHolder.disposeLanguages()
        val main = startMain()
        home(main)
        waitUntil(what = "languages") { ProfileHolder.langList?.map { it.name } == listOf("English", "Spanish") }
        // The push token set above must be registered, which is checked through this log line.
        waitUntil(what = "device token") { ShadowLog.getLogsForTag("PUSH NOTIFICATIONS").any { it.msg == "DEVICE TOKEN REGISTERED" } }
        var notice: LanguageDialogFragment? = null
        // The notice is a dialog fragment found by its tag. Waiting for its dialog, not only the
        // fragment, ensures the dialog has been created.
        waitUntil(what = "language notice") { notice = main.supportFragmentManager.findFragmentByTag(LanguageDialogFragment.TAG) as? LanguageDialogFragment; notice?.dialog != null }
        val dialog = notice!!.requireDialog()
        dialog.onBackPressed() // not cancellable: only its button closes it
        assertTrue(dialog.isShowing)
        assertTrue(text(dialog.window!!.decorView, R.id.language_dialog_message).contains("Spanish"))
        dialog.findViewById<View>(R.id.language_dialog_main_btn).performClick()
        // The acknowledgement must clear the pending notification, so the backend's data field
        // becomes null.
        waitUntil(what = "ack") { backendCall("GET", "/app/me/notification", token = token).second!!.isNull("data") }
        // Closing the notice then starts ProfileActivity, which is checked through the next
        // started intent.
        assertEquals(ProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun newUserValidatesPhoneThenSeesCoursesAndLaterSkipsThePopup() {
        signedIn(newUser())
        var home = home(startMain())
        // A new user sees the phone popup on first start.
        assertTrue(shown(home.requireView(), R.id.ssn_popup))
        // The phone is entered only once the profile has arrived, which shows as mUserName being
        // set.
        waitUntil(what = "profile") { appUtils().mUserName != null }
        home.requireView().findViewById<EditText>(R.id.ssn_popup_field).setText("5551234567")
        home.requireView().findViewById<View>(R.id.ssn_popup_ok_btn).performClick()
        val cards = cards(home, 2)
        // kept as the phone it was checked as, for the next check
        assertEquals(listOf("", "+1", "5551234567"), appUtils().run { listOf(mUserSSN, mUserCountryCode, mUserPhone) })
        assertEquals(listOf("Infection Control Basics", "Dementia Care Essentials"), cards.map { text(it, R.id.course_title_label) })
        // The first course has two modules and the second has one.
        assertEquals(listOf(2, 1), cards.map { modules(it).adapter!!.itemCount })
        assertFalse(shown(home.requireView(), R.id.ssn_popup))
        // one not-done lesson per course, then the tutorial slide
        assertEquals(3, home.requireView().findViewById<ViewPager>(R.id.home_viewpager).adapter!!.count)
        // Ids follow course order, and the tutorial slide holds id 0.
        assertEquals(listOf(101, 201, 0), home.mQSLessons.map { it.id })

        // the app is started again later
        home = home(startMain())
        cards(home, 2)
        assertFalse(shown(home.requireView(), R.id.ssn_popup))
    }

    @Test
    fun invalidNumbersShowFieldErrorThenContactDialog() {
        signedIn(newUser())
        val view = home(startMain()).requireView()
        val field = view.findViewById<EditText>(R.id.ssn_popup_field)
        // Tests empty input, 8 digits, 16 digits and punctuated input; each is rejected with a
        // field error rather than a dialog.
        for (entry in listOf("", "12345678", "1234567890123456", "555-123-4567")) {
            field.setText(entry)
            view.findViewById<View>(R.id.ssn_popup_ok_btn).performClick()
            // The entry string is the assertion message, so a failure names the input that caused
            // it.
            assertEquals(entry, "Invalid phone number", field.error?.toString())
        }
        // None of the four attempts above opened a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // A fifth failed attempt, with the last entry still in the field, brings up the contact
        // dialog.
        view.findViewById<View>(R.id.ssn_popup_ok_btn).performClick()
        assertEquals("If you can't get access to your course please contact us.", message(ShadowAlertDialog.getLatestAlertDialog()))
    }

    @Test
    fun cardsShowProgressCompletionQuickStartAndEarlierSessionRows() {
        signedIn("maria.lopez@example.org", "Care2024!")
        // left by an earlier session: lessons watched (one no longer offered) and lessons downloaded by this and another user
        appUtils().mContinueWatchingJsonString = """[{"agency_id":1,"course_id":1,"module_id":12,"id":103},{"agency_id":1,"course_id":1,"module_id":12,"id":999}]"""
        // Builds one downloaded-lesson record for the given user and lesson id; all other fields
        // are fixed.
        fun dl(user: Int, lesson: Int) = JSONObject("""{"user_id":$user,"agency_id":1,"agency_name":"A","course_id":1,"course_name":"C","module_id":11,"module_name":"M","lesson_id":$lesson,"lesson_name":"L$lesson","file_path":"/none"}""")
        // Lesson 102 belongs to user 1 and lesson 101 to user 2. Only L102 shows below, so the row
        // lists only the signed-in user's downloads.
        appUtils().mDownloadedLessonsJsonString = JSONArray().put(dl(1, 102)).put(dl(2, 101)).toString()
        val home = home(startMain())
        val (course1, course2) = cards(home, 2)
        assertFalse(shown(home.requireView(), R.id.ssn_popup))
        // Course 1 is in progress, with a progress bar but no completed title or certificate
        // button. Course 2 shows as complete and offers its certificate.
        assertTrue(shown(course1, R.id.course_progress_bar)); assertFalse(shown(course1, R.id.course_title_completed))
        assertFalse(shown(course1, R.id.course_certificate_btn))
        assertTrue(shown(course2, R.id.course_title_completed)); assertTrue(shown(course2, R.id.course_certificate_btn))
        val hygiene = modules(course1).getChildAt(0)
        // The first module of course 1 is at 50 percent.
        assertEquals(50, hygiene.findViewById<android.widget.ProgressBar>(R.id.m_slider_circular_progress_bar).progress)
        assertTrue(shown(modules(course2).getChildAt(0), R.id.m_slider_complete_img))
        // Only lesson 102 remains for quick start, followed by the tutorial slide's 0.
        assertEquals(listOf(102, 0), home.mQSLessons.map { it.id })
        val cw = rows(home).filterIsInstance<ContWatchLayout>().single()
        assertEquals(1, cw.findViewById<RecyclerView>(R.id.cw_slider).adapter!!.itemCount)
        val dl = rows(home).filterIsInstance<DownloadedLayout>().single()
        // The downloaded row binds asynchronously, so the test waits for its single child.
        waitUntil(what = "downloaded row") { dl.findViewById<RecyclerView>(R.id.dloaded_slider).childCount == 1 }
        assertEquals("L102", text(dl.findViewById<RecyclerView>(R.id.dloaded_slider).getChildAt(0), R.id.dloaded_lesson_title))
    }

    @Test
    fun switchAgencyShowsItsNameAndCourses() {
        val (main, home) = mariaHome()
        val list = pickSecondAgency(main) {
            // The list is still open inside this check, showing both agencies' names in list
            // order.
            assertEquals(listOf("Sunrise Home Care", "Lakeside Care Partners"), (0..1).map { i -> text(it.getChildAt(i), R.id.agency_name) })
            // Each swatch is a GradientDrawable; the default colour of its colour state list is
            // the agency colour.
            val colours = (0..1).map { i -> (it.getChildAt(i).findViewById<ImageView>(R.id.agency_color).drawable as GradientDrawable).color!!.defaultColor }
            assertEquals(listOf(0xFF2E8B57.toInt(), 0xFF1E6FB8.toInt()), colours)
        }
        assertEquals("Lakeside Care Partners", text(main.window.decorView, R.id.main_agency_label))
        // Picking an agency closes the list and relabels the header.
        assertEquals(View.GONE, list.visibility)
        // Courses reload for the new agency, so the card titles are polled until they match.
        waitUntil(what = "agency 2 courses") { rows(home).filterIsInstance<CoursesLayout>().map { text(it, R.id.course_title_label) } == listOf("Safe Patient Handling", "Fall Prevention 2020") }
    }

    @Test
    fun moduleOpensDetailAndThenShowsInContinueWatching() {
        signedIn("maria.lopez@example.org", "Care2024!")
        // launch keeps the ActivityController, so the test can stop and restart MainActivity
        // later.
        val ctl = launch()
        val home = home(ctl.get())
        // Clicks the second module of the first card, which the next assertion shows is module 12.
        modules(cards(home, 2)[0]).getChildAt(1).performClick()
        follow(ctl.get(), ModuleDetailActivity::class.java)
        assertEquals(12, ModuleHolder.selectedModule!!.id)
        ctl.pause().stop()
        // Stopping and restarting MainActivity mimics coming back from the module screen. The home
        // screen then gains the continue-watching row for module 12.
        ctl.restart().resume()
        waitUntil(what = "continue watching") { rows(home).any { it is ContWatchLayout } }
        assertEquals(listOf(12), ContWatchHolder.lessons!!.map { it.moduleId })
    }

    @Test
    fun blockedCourseAndModuleWithoutLessonsShowDialogs() {
        val (main, home) = mariaHome()
        pickSecondAgency(main)
        // After the switch, the second card must be the blocked course with its two modules bound.
        waitUntil(what = "blocked card") { rows(home).filterIsInstance<CoursesLayout>().size == 2 && modules(rows(home)[1]).childCount == 2 }
        val blocked = rows(home)[1]
        assertTrue(shown(blocked, R.id.course_blocked_img))
        // Clicking a module of the blocked course opens the blocked dialog instead of the module.
        modules(blocked).getChildAt(0).performClick()
        assertEquals("This course is blocked. Please contact your agency.", message(ShadowAlertDialog.getLatestAlertDialog()))
        // The second module has no lessons, so a different dialog appears; it is read as the
        // latest dialog of any kind.
        modules(blocked).getChildAt(1).performClick()
        assertEquals("This module has no lessons yet.", message(ShadowDialog.getLatestDialog()))
        // Neither click started an activity.
        assertNull(shadowOf(main).nextStartedActivity)
        // a Pro Help question about that module
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.navigation_help; idle()
        main.findViewById<View>(R.id.pro_help_btn).performClick(); idle()
        // Selects topic 4, then course 1, then module 1, idling after each so its selection
        // listener has run before the next spinner is set.
        for ((id, pos) in listOf(R.id.pro_help_topics_spinner to 4, R.id.pro_help_courses_spinner to 1, R.id.pro_help_modules_spinner to 1)) {
            main.findViewById<Spinner>(id).setSelection(pos); idle()
        }
        main.findViewById<EditText>(R.id.pro_help_question_field).setText("When?")
        main.findViewById<View>(R.id.pro_help_send_btn).performClick()
        // Success shows as an alert titled with send_form_success_title, which is polled because
        // sending is asynchronous.
        waitUntil(what = "sent") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == main.getString(R.string.send_form_success_title) }
    }
}
