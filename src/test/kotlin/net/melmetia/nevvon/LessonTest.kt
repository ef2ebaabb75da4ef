package net.melmetia.nevvon

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import net.melmetia.nevvon.customviews.CoursesLayout
import net.melmetia.nevvon.fragments.HomeFragment
import net.melmetia.nevvon.helpers.*
import android.os.Looper
import android.widget.TextView
import net.melmetia.nevvon.customviews.SequenceLayout
import org.json.JSONObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LessonTest {

    private fun home(email: String): Pair<MainActivity, View> {
        DataHolder.dispose(); AgenciesHolder.disposeAgencies(); ContWatchHolder.dispose(); FavoritesHolder.lessons = null
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java) // Android creates the manifest's providers at process start
        signedIn(email)
        appUtils().mTutorialFlag = true
        val main = startMain()
        var root: View? = null
        waitUntil(what = "home") { root = (main.supportFragmentManager.fragments.firstOrNull { it is HomeFragment })?.view; root != null }
        val popup = root!!.findViewById<View>(R.id.ssn_popup)
        println("popup visible: ${popup.visibility == View.VISIBLE}")
        if (popup.visibility == View.VISIBLE) {
            root!!.findViewById<EditText>(R.id.ssn_popup_field).setText("5550001111")
            root!!.findViewById<View>(R.id.ssn_popup_ok_btn).performClick()
        }
        val cards = root!!.findViewById<LinearLayout>(R.id.courses_slider)
        waitUntil(what = "course cards") { (0 until cards.childCount).count { cards.getChildAt(it) is CoursesLayout } >= 2 }
        return main to root!!
    }

    /** Opens the module card at [index] of the first course card, as the user taps it. */
    private fun openModule(main: MainActivity, root: View, index: Int = 0): ModuleDetailActivity {
        val slider = root.findViewById<LinearLayout>(R.id.courses_slider).getChildAt(0).findViewById<RecyclerView>(R.id.course_slider)
        slider.measure(0, 0); slider.layout(0, 0, 2000, 1000)
        slider.getChildAt(index).performClick()
        return follow(main, ModuleDetailActivity::class.java).also { lay(it.findViewById(R.id.lessons_slider)) }
    }

    private fun lay(v: View) { v.measure(0, 0); v.layout(0, 0, 1000, 3000) }

    private fun url(a: android.app.Activity, id: Int = R.id.webView) = shadowOf(a.findViewById<WebView>(id)).lastLoadedUrl

    private val bridge by lazy { android.os.HandlerThread("JavaBridge").apply { start() } }

    /** The page's JavaScript calling Nevvon.sendObject, on the WebView's bridge thread. */
    private fun page(a: android.app.Activity, verb: String, completion: Boolean = true, id: Int = R.id.webView) {
        val st = JSONObject().put("id", java.util.UUID.randomUUID().toString())
            .put("verb", JSONObject().put("id", "http://adlnet.gov/expapi/verbs/$verb").put("display", JSONObject().put("en-US", verb)))
            .put("result", JSONObject().put("completion", completion).put("success", true))
        val iface = shadowOf(a.findViewById<WebView>(id)).getJavascriptInterface("Nevvon") as TinCanInterface
        val call = java.util.concurrent.FutureTask { iface.sendObject(st.toString()) }
        android.os.Handler(bridge.looper).post(call)
        call.get(10, java.util.concurrent.TimeUnit.SECONDS)
    }

    private fun done(token: String, lesson: Int): Boolean {
        val course = backendCall("GET", "/app/courses/1?full=true", token = token).second!!.getJSONObject("data")
        val lessons = (0 until 2).flatMap { m -> course.getJSONArray("modules").getJSONObject(m).getJSONArray("lessons").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
        return lessons.first { it.getInt("id") == lesson }.getJSONObject("progress").getInt("completed") == 1
    }

    @Test
    fun takeLesson() {
        val email = newUser()
        val (main, root) = home(email)
        val token = appUtils().mAuthToken!!
        val md = openModule(main, root)
        val rows = md.findViewById<RecyclerView>(R.id.lessons_slider)
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals(2, md.findViewById<SequenceLayout>(R.id.progress_bar).childCount)
        assertTrue(url(md)!!.endsWith("/tincan/101/story_html5.html?lesson=101&user=${appUtils().mUserId}&os=android"))
        assertTrue(appUtils().mContinueWatchingJsonString!!.contains("\"id\":101"))
        // a locked lesson only says so
        rows.getChildAt(1).performClick()
        assertEquals(md.getString(R.string.locked_lesson_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // another verb ends nothing
        page(md, "experienced")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, md.findViewById<View>(R.id.next_lesson_view).visibility)
        page(md, "completed")
        // the countdown shows first (idling would let its 10 s animation run the clock on)
        val next = md.findViewById<View>(R.id.next_lesson_view)
        repeat(50) { if (next.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals("Next lesson will start in 10 sec", md.findViewById<TextView>(R.id.next_lesson_countdown).text.toString())
        assertTrue(url(md)!!.contains("/tincan/101/"))
        waitUntil(what = "statement stored") { done(token, 101) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(url(md)!!.contains("/tincan/102/"))
        assertFalse(md.mLessons[1].locked)
        assertEquals("Handwashing step by step", md.findViewById<TextView>(R.id.lesson_title).text.toString())
        // the last lesson: an exam passed with completion ends the module
        page(md, "passed")
        waitUntil(what = "module completed") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.module_completed_desc) != null }
        assertTrue(done(token, 102))
    }

}
