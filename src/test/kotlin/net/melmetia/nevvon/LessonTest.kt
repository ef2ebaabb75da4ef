/*
 * Robolectric tests of lesson playback, likes and favourites, downloads, offline statements,
 * certificates and the fullscreen player. Each test starts the app fresh with start(), opens a
 * module from a course card, and then plays the parts that Android and the lesson page would play.
 * The page's JavaScript calls go through the WebView's registered interface on a separate bridge
 * thread. IntentService work runs on a thread of its own, and completeDownload fetches enqueued
 * downloads over HTTP. Results are checked on screen and by reading the lesson back from the
 * backend with lesson() and done().
 */
package net.melmetia.nevvon

import android.app.*
import android.content.*
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.*
import android.view.View
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.melmetia.nevvon.customviews.*
import net.melmetia.nevvon.downloads.*
import net.melmetia.nevvon.fragments.HomeFragment
import net.melmetia.nevvon.helpers.*
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.sqlite.NevvonDataBase
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.net.*
import java.time.Duration
import java.util.UUID
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class LessonTest {
    // The Robolectric application shared by every activity and service in a test.
    private val app get() = RuntimeEnvironment.getApplication()
    // Set by start(); every helper that reads main needs start() to have run first.
    private lateinit var mainCtl: ActivityController<MainActivity>
    // Always the controller's current MainActivity.
    private val main get() = mainCtl.get()
    // Created and started on first use. page() posts onto its looper, so interface calls arrive
    // off the main thread, as they do from a WebView.
    private val bridge by lazy { HandlerThread("JavaBridge").apply { start() } }
    // Shadow of the main looper, used to run or idle queued main-thread work.
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Starts the app as a fresh process (empty holders) and waits for both course cards; a new user gives a phone number. */
    private fun start(email: String? = null, password: String = "Secret123") {
        // Without an email the stored sign-in is kept, which downloadLesson uses for its restart.
        if (email != null) signedIn(email, password)
        val splash = launchSplash()
        runSplashAnimation()
        mainCtl = launchNext(splash, MainActivity::class.java)
        var root: View? = null
        waitUntil(what = "home") { root = main.supportFragmentManager.fragments.firstOrNull { it is HomeFragment }?.view; root != null }
        // Only new users see the phone popup; a fixed valid number gets past it.
        if (root!!.findViewById<View>(R.id.ssn_popup).visibility == View.VISIBLE) {
            root!!.findViewById<EditText>(R.id.ssn_popup_field).setText("5550001111")
            root!!.findViewById<View>(R.id.ssn_popup_ok_btn).performClick()
        }
        // Both cards must show, each with modules bound, before a test may open one.
        waitUntil(what = "course cards") { cards().size == 2 && cards().all { slider(it).adapter!!.itemCount > 0 } }
    }

    private fun rows() = main.findViewById<LinearLayout>(R.id.courses_slider).let { l -> List(l.childCount) { l.getChildAt(it) } }
    private fun cards() = rows().filterIsInstance<CoursesLayout>()
    // Measure specs of 0 are UNSPECIFIED. Measuring and then laying out at 3000 by 3000 makes the
    // RecyclerView create its child rows, which getChildAt needs.
    private fun slider(v: View, id: Int = R.id.course_slider) = v.findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 3000, 3000) }

    /** Brings up the activity MainActivity started; MainActivity goes to the back. */
    private fun <T : Activity> open(cls: Class<T>) =
        Robolectric.buildActivity(cls, nextStarted(main, cls)).also { mainCtl.pause(); it.setup(); mainCtl.stop() }

    // Clicks the first module of the chosen card and opens the ModuleDetailActivity that this
    // click started.
    private fun openModule(card: Int) = slider(cards()[card]).getChildAt(0).performClick().let { open(ModuleDetailActivity::class.java) }

    private fun back(ctl: ActivityController<out Activity>) {
        // Follows the order of going back: the top activity pauses, MainActivity restarts and
        // resumes, then the top activity stops and is destroyed. Idling then runs whatever those
        // steps posted.
        ctl.pause(); mainCtl.restart().resume(); ctl.stop().destroy(); looper.idle()
    }

    private val Activity.root: View get() = window.decorView
    private fun lessonRow(a: Activity, i: Int) = slider(a.root, R.id.lessons_slider).getChildAt(i)
    // Returns the last URL loaded into the given WebView, or null if nothing has loaded yet.
    private fun url(a: Activity, id: Int = R.id.webView) = shadowOf(a.findViewById<WebView>(id)).lastLoadedUrl
    // Returns the resource id the button's bitmap was created from, so icon state can be compared
    // with drawable ids.
    private fun icon(a: Activity, id: Int) = shadowOf(a.findViewById<ImageButton>(id).drawable as BitmapDrawable).createdFromResId
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The page's JavaScript calling Nevvon.sendObject, on the WebView's bridge thread. */
    private fun page(a: Activity, verb: String, completion: Boolean = true, id: Int = R.id.webView) {
        // Builds a statement with a random id, success true and the given completion flag. Its
        // verb id ends in the verb name, which is also its en-US display text.
        val st = JSONObject().put("id", UUID.randomUUID().toString()).put("result", JSONObject().put("completion", completion).put("success", true))
            .put("verb", JSONObject().put("id", "http://adlnet.gov/expapi/verbs/$verb").put("display", JSONObject().put("en-US", verb)))
        // The object the activity registered with the WebView under the name Nevvon.
        val iface = shadowOf(a.findViewById<WebView>(id)).getJavascriptInterface("Nevvon") as TinCanInterface
        // Runs sendObject on the bridge thread and waits at most 10 s; an exception thrown inside
        // surfaces from get().
        FutureTask { iface.sendObject(st.toString()) }.also { Handler(bridge.looper).post(it) }.get(10, TimeUnit.SECONDS)
    }

    /** The lesson as the stand-in now keeps it for the signed-in user. */
    private fun lesson(id: Int): JSONObject {
        // The course id is the lesson id divided by 100, so lesson 101 is read from course 1,
        // whose full form lists its modules with their lessons.
        val mods = backendCall("GET", "/app/courses/${id / 100}?full=true", token = appUtils().mAuthToken).second!!.getJSONObject("data").getJSONArray("modules")
        // Flattens the lessons of all modules and takes the one with this id; it throws if none
        // matches.
        return List(mods.length()) { mods.getJSONObject(it).getJSONArray("lessons") }.flatMap { a -> List(a.length()) { a.getJSONObject(it) } }.first { it.getInt("id") == id }
    }
    // A lesson counts as done when progress.completed is 1.
    private fun done(id: Int) = lesson(id).getJSONObject("progress").getInt("completed") == 1

    /** Android starting the IntentService the app asked for: its work runs on the service's worker thread. */
    private fun runService(cls: Class<out IntentService>) {
        // The app must have asked to start a service, and the intent must name the class given.
        val intent = shadowOf(app).nextStartedService
        assertEquals(cls.name, intent.component!!.className)
        val ctl = Robolectric.buildIntentService(cls, intent).create()
        // onHandleIntent is protected, so it is reached through reflection.
        val work = IntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
        // Runs the work on a new thread, as IntentService's worker would, waiting up to 10 s.
        FutureTask { work.invoke(ctl.get(), intent) }.also { Thread(it).start() }.get(10, TimeUnit.SECONDS)
        ctl.destroy()
    }

    // The first request enqueued with the shadow DownloadManager.
    private fun request() = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))

    /** Plays DownloadManager: fetches the enqueued request with its headers to its destination and broadcasts completion. */
    private fun completeDownload(): File {
        val req = request()
        val conn = URL(req.uri.toString()).openConnection() as HttpURLConnection
        // Copies the request headers, so headers such as authorisation reach the server.
        req.requestHeaders.forEach { conn.setRequestProperty(it.first, it.second) }
        // Creates the destination's parent directories before writing.
        val file = File(req.destination.path!!).also { it.parentFile!!.mkdirs() }
        conn.inputStream.use { i -> file.outputStream().use { i.copyTo(it) } }
        // Marks the request successful before broadcasting, so a receiver that queries its status
        // sees success.
        req.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, req.id))
        // Delivers the broadcast and runs whatever it posts on the main thread.
        looper.idle()
        return file
    }

    @Test
    fun takeLesson() {
        start(newUser())
        val md = openModule(0).get()
        // Two lessons are listed and the timeline has two dots.
        assertEquals(2 to 2, slider(md.root, R.id.lessons_slider).adapter!!.itemCount to md.findViewById<SequenceLayout>(R.id.progress_bar).childCount)
        // The first lesson's page URL carries the lesson id, the user id and os=android.
        assertTrue(url(md)!!.endsWith("/tincan/101/story_html5.html?lesson=101&user=${appUtils().mUserId}&os=android"))
        lessonRow(md, 1).performClick() // locked
        assertEquals(md.getString(R.string.locked_lesson_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        page(md, "experienced"); page(md, "passed", completion = false) // end nothing
        // Neither statement ends the lesson: the countdown stays hidden and nothing is stored as
        // complete.
        looper.idle()
        assertEquals(View.GONE, md.findViewById<View>(R.id.next_lesson_view).visibility)
        assertFalse(done(101))
        page(md, "completed")
        // the countdown shows (idling at once would let its 10 s bar animation move the clock on)
        val countdown = md.findViewById<View>(R.id.next_lesson_view)
        // Runs at most 50 single tasks, stopping as soon as the countdown is visible.
        repeat(50) { if (countdown.visibility != View.VISIBLE) looper.runOneTask() }
        assertEquals("Next lesson will start in 10 sec", text(md.root, R.id.next_lesson_countdown))
        // Completion reaches the backend asynchronously.
        waitUntil(what = "statement stored") { done(101) }
        // Eleven seconds outlasts the 10 s countdown, so lesson 102 loads and is unlocked.
        looper.idleFor(Duration.ofSeconds(11))
        assertTrue(url(md)!!.contains("/tincan/102/"))
        assertFalse(md.mLessons[1].locked)
        page(md, "passed") // the last lesson
        // The module-completed dialog is recognised by its description view.
        waitUntil(what = "module completed") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.module_completed_desc) != null }
        assertTrue(done(102))
    }

    @Test
    fun resumeAndContinueWatching() {
        start("maria.lopez@example.org", "Care2024!")
        var ctl = openModule(0) // lesson 101 done: resumes at 102
        assertTrue(url(ctl.get())!!.contains("/tincan/102/"))
        // Choosing lesson 101, which is already done, replays it.
        lessonRow(ctl.get(), 0).performClick()
        assertTrue(url(ctl.get())!!.contains("/tincan/101/"))
        // Continue watching now holds exactly that lesson, with its agency, course and module ids.
        assertEquals("[{\"agency_id\":1,\"course_id\":1,\"module_id\":11,\"id\":101}]", appUtils().mContinueWatchingJsonString)
        back(ctl)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld) // leaving the lesson lets the device sleep
        // The first item in the continue-watching row reopens the module at lesson 101.
        slider(rows().first { it.findViewById<View>(R.id.cw_slider) != null }, R.id.cw_slider).getChildAt(0).performClick()
        ctl = open(ModuleDetailActivity::class.java)
        assertTrue(url(ctl.get())!!.contains("/tincan/101/"))
    }

    @Test
    fun likeDislikeFavourite() {
        start(newUser())
        val ctl = openModule(0)
        val md = ctl.get()
        val (l, d) = R.id.lesson_like_btn to R.id.lesson_dislike_btn
        // Each pair is a button and the like value expected after clicking it: 1 is like, 2 is
        // dislike and 0 is neither. Clicking the lit button again clears it, and clicking the
        // other button switches to it.
        for ((btn, like) in listOf(l to 1, d to 2, l to 1, l to 0, d to 2, d to 0)) { // like and dislike exclude each other
            md.findViewById<View>(btn).performClick()
            // Values 1 and 2 each light exactly one icon green; 0 leaves both grey.
            assertEquals(if (like == 1) R.drawable.like_green_icon else R.drawable.like_gray_icon, icon(md, l))
            assertEquals(if (like == 2) R.drawable.dislike_green_icon else R.drawable.dislike_gray_icon, icon(md, d))
            // Each value must reach the backend before the next click.
            waitUntil(what = "like $like stored") { lesson(101).getInt("like") == like }
        }
        // Toggles the favourite on, off and on again.
        for (fav in listOf(true, false, true)) {
            md.findViewById<View>(R.id.lesson_fav_btn).performClick()
            assertEquals(if (fav) R.drawable.fav_green_icon else R.drawable.fav_gray_icon, icon(md, R.id.lesson_fav_btn))
            waitUntil(what = "favourite $fav stored") { lesson(101).getBoolean("favorite") == fav }
        }
        back(ctl)
        main.findViewById<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.navigation_favorites
        looper.idle()
        val favs = main.findViewById<ListView>(R.id.favorites_listview).adapter
        // The favourites tab lists only lesson 101, which the last toggle left as a favourite.
        assertEquals(listOf(101), (0 until favs.count).map { (favs.getItem(it) as Lesson).id })
    }

    /** Downloads lesson 101 from its row; answers the home screen's "Downloaded lessons" row. */
    private fun download(): View {
        // Storage is mounted and write permission granted before the module opens; after that the
        // NEVVON_DOWNLOADS folder exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val ctl = openModule(0)
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NEVVON_DOWNLOADS").isDirectory)
        lessonRow(ctl.get(), 1).findViewById<View>(R.id.lesson_item_dload_btn).performClick() // locked: ignored
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        lessonRow(ctl.get(), 0).findViewById<View>(R.id.lesson_item_dload_btn).performClick()
        // Confirms the download prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // Runs DownloadService, which must enqueue the download that completeDownload then
        // fetches.
        runService(DownloadService::class.java)
        // The file name starts with the user id and ends with module 11 and lesson 101.
        assertEquals("${appUtils().mUserId}_1_1_11_101", completeDownload().name)
        assertEquals("Why hand hygiene matters - download complete", ShadowToast.getTextOfLatestToast())
        back(ctl)
        // The home row is found by its title text.
        return rows().first { it.findViewById<TextView>(R.id.dloaded_title)?.text == "Downloaded lessons" }
    }

    @Test
    fun downloadLesson() {
        start(newUser())
        val row = download()
        assertEquals("Why hand hygiene matters", text(slider(row, R.id.dloaded_slider).getChildAt(0), R.id.dloaded_lesson_title))
        // The lesson's download endpoint is requested with the auth token in the X-Authorization
        // header.
        assertTrue(request().uri.toString().endsWith("/app/lessons/101/download"))
        assertTrue(request().requestHeaders.contains(android.util.Pair("X-Authorization", appUtils().mAuthToken)))
        // Destroys MainActivity and starts again without signing in, so the downloaded row must
        // come from stored state.
        mainCtl.pause().stop().destroy()
        start()
        assertEquals(1, slider(rows().first { it.findViewById<View>(R.id.dloaded_slider) != null }, R.id.dloaded_slider).adapter!!.itemCount)
    }

    @Test
    fun offlineLesson() {
        start(newUser())
        // Opens the downloaded lesson from the home row.
        slider(download(), R.id.dloaded_slider).getChildAt(0).performClick()
        val ddCtl = open(DownloadedDetailActivity::class.java)
        val dd = ddCtl.get()
        assertEquals("Why hand hygiene matters", text(slider(dd.root, R.id.dloaded_detail_lessons_slider).getChildAt(0), R.id.lesson_item_title))
        val lessonUrl = url(dd, R.id.dload_detail_webView)!!
        // Plays from the lesson's _dir folder under NEVVON_DOWNLOADS, with the same query
        // parameters as the online URL.
        assertTrue(lessonUrl, lessonUrl.matches(Regex("file:///.*/NEVVON_DOWNLOADS/\\d+_1_1_11_101_dir/story_html5.html\\?lesson=101&user=\\d+&os=android")))
        val dir = File(DownloadsHolder.selectedLesson!!.getString("file_path"))
        assertTrue(File(dir, "story_html5.html").isFile)
        val client = shadowOf(dd.findViewById<WebView>(R.id.dload_detail_webView)).webViewClient
        // A file inside the lesson folder returns null, so the WebView loads it itself.
        assertNull(client.shouldInterceptRequest(null, "file://${dir.path}/story_html5.html"))
        assertNull(client.shouldInterceptRequest(null, "file://${dir.path}/../x_dir/a.js")!!.data) // outside: empty answer
        // statements are kept; a lesson end while connected sends and deletes them
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = manager.activeNetworkInfo
        // With no active network the app is offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        ddCtl.pause().stop().restart().resume() // the app goes to the background and back: still offline mode
        page(dd, "completed", id = R.id.dload_detail_webView)
        val dao = NevvonDataBase.getInstance(app)!!.statementDao()
        // Reads the stored statements on a separate thread, with a 10 s limit.
        fun stored() = FutureTask { dao.getAll() }.also { Thread(it).start() }.get(10, TimeUnit.SECONDS)
        // Offline, the statement is kept locally and no sending service is started.
        assertEquals(1, stored().size)
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(manager).setActiveNetworkInfo(net)
        val token = appUtils().mAuthToken
        appUtils().mAuthToken = "expired" // the server refuses the PUTs: both statements stay for the next pass
        page(dd, "completed", id = R.id.dload_detail_webView)
        // Back online, a lesson end starts StatementsService.
        runService(StatementsService::class.java)
        // The refusal shows as this log line, and both stored statements remain.
        waitUntil(what = "PUT refused") { ShadowLog.getLogsForTag("STATEMENTS RECEIVER").any { it.msg == "PUT FAILED" } }
        assertEquals(2, stored().size)
        appUtils().mAuthToken = token
        // With the valid token, this third statement joins the stored ones. The service then sends
        // them all, deletes them and marks the lesson done.
        page(dd, "completed", id = R.id.dload_detail_webView)
        runService(StatementsService::class.java)
        waitUntil(what = "statements deleted") { stored().isEmpty() }
        waitUntil(what = "statements sent") { done(101) }
    }

    @Test
    fun certificate() {
        start("maria.lopez@example.org", "Care2024!")
        // The first card shows no certificate button.
        assertEquals(View.GONE, cards()[0].findViewById<View>(R.id.course_certificate_btn).visibility)
        cards()[1].findViewById<View>(R.id.course_certificate_btn).performClick()
        // The certificate click starts CertDlService, which enqueues the PDF download.
        runService(CertDlService::class.java)
        val pdf = completeDownload()
        // The file is saved under this name and starts with the PDF signature.
        assertEquals("1_2_cert.pdf" to "%PDF", pdf.name to pdf.readText().take(4))
        // Requests the certificate endpoint of course 2, with the organisation id as a query
        // parameter.
        assertTrue(request().uri.toString().endsWith("/app/courses/2/certificate?organization_id=1"))
        assertEquals("Certificate download complete", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullscreenPlayerComesAndGoesWithTheScreen() {
        start(newUser())
        val ctl = openModule(0)
        val md = ctl.get()
        // Switches the orientation qualifier, delivers the configuration change to the activity,
        // then idles.
        fun rotate(o: String) { RuntimeEnvironment.setQualifiers("+$o"); ctl.configurationChange(app.resources.configuration); looper.idle() }
        // Detects fullscreen when the WebView's root is no longer the activity's decor view,
        // meaning the WebView has moved into another window.
        fun fullscreen() = md.findViewById<View>(R.id.webView).rootView !== md.window.decorView
        rotate("land")
        // Landscape moves the player into a dialog that is showing.
        assertTrue(fullscreen() && ShadowDialog.getLatestDialog().isShowing)
        rotate("port")
        // Portrait puts the player back in the activity.
        assertFalse(fullscreen())
        rotate("land")
        ctl.pause().stop().restart().resume() // the app goes to the background and comes back in fullscreen
        assertTrue(fullscreen() && ShadowDialog.getLatestDialog().isShowing)
        // The same lesson stays loaded throughout.
        assertTrue(url(md)!!.contains("/tincan/101/"))
        rotate("port")
        assertFalse(fullscreen())
    }
}
