package net.melmetia.nevvon

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.melmetia.nevvon.customviews.CoursesLayout
import net.melmetia.nevvon.customviews.SequenceLayout
import net.melmetia.nevvon.fragments.HomeFragment
import net.melmetia.nevvon.helpers.*
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.sqlite.NevvonDataBase
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LessonTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var mainCtl: ActivityController<MainActivity>
    private val main get() = mainCtl.get()
    private val bridge by lazy { HandlerThread("JavaBridge").apply { start() } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app as a fresh process would (empty in-memory holders) and waits for the course cards. */
    private fun start(email: String? = null, password: String = "Secret123") {
        DataHolder.dispose(); AgenciesHolder.disposeAgencies(); ContWatchHolder.dispose(); DownloadsHolder.dispose(); FavoritesHolder.lessons = null
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java) // Android creates manifest providers at process start
        if (email != null) { signedIn(email, password); appUtils().mTutorialFlag = true }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        runSplashAnimation()
        mainCtl = Robolectric.buildActivity(MainActivity::class.java, next(splash)).setup()
        var root: View? = null
        waitUntil(what = "home") { root = main.supportFragmentManager.fragments.firstOrNull { it is HomeFragment }?.view; root != null }
        if (root!!.findViewById<View>(R.id.ssn_popup).visibility == View.VISIBLE) { // a new user gives a phone number
            root!!.findViewById<EditText>(R.id.ssn_popup_field).setText("5550001111")
            root!!.findViewById<View>(R.id.ssn_popup_ok_btn).performClick()
        }
        waitUntil(what = "course cards") { cards().size == 2 && cards().all { slider(it).adapter!!.itemCount > 0 } }
    }

    private fun next(from: Activity): Intent {
        var i: Intent? = null
        waitUntil(what = "started activity") { i = shadowOf(from).nextStartedActivity; i != null }
        return i!!
    }

    private fun rows() = main.findViewById<LinearLayout>(R.id.courses_slider).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun cards() = rows().filterIsInstance<CoursesLayout>()
    private fun slider(v: View, id: Int = R.id.course_slider) = v.findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 3000, 3000) }

    /** Taps a module card and brings up the ModuleDetailActivity it starts, MainActivity going to the back. */
    private fun openModule(card: Int, module: Int = 0): ActivityController<ModuleDetailActivity> {
        slider(cards()[card]).getChildAt(module).performClick()
        return detail()
    }

    private fun detail(): ActivityController<ModuleDetailActivity> {
        val ctl = Robolectric.buildActivity(ModuleDetailActivity::class.java, next(main))
        mainCtl.pause(); ctl.setup(); mainCtl.stop()
        return ctl
    }

    private fun back(ctl: ActivityController<out Activity>) {
        ctl.pause(); mainCtl.restart().resume(); ctl.stop().destroy(); idle()
    }

    private fun lessonRow(a: Activity, i: Int) = slider(a.window.decorView, R.id.lessons_slider).getChildAt(i)
    private fun url(a: Activity, id: Int = R.id.webView) = shadowOf(a.findViewById<WebView>(id)).lastLoadedUrl
    private fun icon(a: Activity, id: Int) = shadowOf(a.findViewById<ImageButton>(id).drawable as BitmapDrawable).createdFromResId

    /** The page's JavaScript calling Nevvon.sendObject, on the WebView's bridge thread. */
    private fun page(a: Activity, verb: String, completion: Boolean = true, id: Int = R.id.webView) {
        val st = JSONObject().put("id", UUID.randomUUID().toString())
            .put("verb", JSONObject().put("id", "http://adlnet.gov/expapi/verbs/$verb").put("display", JSONObject().put("en-US", verb)))
            .put("result", JSONObject().put("completion", completion).put("success", true))
        val iface = shadowOf(a.findViewById<WebView>(id)).getJavascriptInterface("Nevvon") as TinCanInterface
        FutureTask { iface.sendObject(st.toString()) }.also { Handler(bridge.looper).post(it) }.get(10, TimeUnit.SECONDS)
    }

    /** The lesson as the backend now has it for the signed-in user. */
    private fun lesson(id: Int): JSONObject {
        val modules = backendCall("GET", "/app/courses/${id / 100}?full=true", token = appUtils().mAuthToken).second!!.getJSONObject("data").getJSONArray("modules")
        return (0 until modules.length()).flatMap { m -> modules.getJSONObject(m).getJSONArray("lessons").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
            .first { it.getInt("id") == id }
    }
    private fun done(id: Int) = lesson(id).getJSONObject("progress").getInt("completed") == 1

    /** Starts the IntentService the app asked for, as Android does; its work runs on its own worker thread. */
    private fun runService(cls: Class<out android.app.IntentService>) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(cls.name, intent.component!!.className)
        val ctl = Robolectric.buildIntentService(cls, intent).create()
        val work = android.app.IntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
        FutureTask { work.invoke(ctl.get(), intent) }.also { Thread(it).start() }.get(10, TimeUnit.SECONDS)
        ctl.destroy()
    }

    private fun dm() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Plays DownloadManager: fetches the enqueued request with its headers to its destination and broadcasts completion. */
    private fun completeDownload(): File {
        val id = (0L..9L).last { dm().getRequest(it) != null }
        val req = shadowOf(dm().getRequest(id))
        val conn = URL(req.uri.toString()).openConnection() as HttpURLConnection
        req.requestHeaders.forEach { conn.setRequestProperty(it.first, it.second) }
        assertEquals(200, conn.responseCode)
        val file = File(req.destination.path!!).also { it.parentFile!!.mkdirs() }
        conn.inputStream.use { i -> file.outputStream().use { i.copyTo(it) } }
        req.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        return file
    }

    @Test
    fun takeLesson() {
        start(newUser())
        val md = openModule(0).get()
        assertEquals(2, slider(md.window.decorView, R.id.lessons_slider).adapter!!.itemCount)
        assertEquals(2, md.findViewById<SequenceLayout>(R.id.progress_bar).childCount)
        assertTrue(url(md)!!.endsWith("/tincan/101/story_html5.html?lesson=101&user=${appUtils().mUserId}&os=android"))
        // a locked lesson only says so
        lessonRow(md, 1).performClick()
        assertEquals(md.getString(R.string.locked_lesson_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // another verb, or an exam passed without completion, ends nothing
        page(md, "experienced"); page(md, "passed", completion = false)
        idle()
        assertEquals(View.GONE, md.findViewById<View>(R.id.next_lesson_view).visibility)
        assertFalse(done(101))
        page(md, "completed")
        // the countdown shows first (idling would let its 10 s bar animation move the clock on)
        val next = md.findViewById<View>(R.id.next_lesson_view)
        repeat(50) { if (next.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals("Next lesson will start in 10 sec", md.findViewById<TextView>(R.id.next_lesson_countdown).text.toString())
        waitUntil(what = "statement stored") { done(101) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(url(md)!!.contains("/tincan/102/"))
        assertEquals("Handwashing step by step", md.findViewById<TextView>(R.id.lesson_title).text.toString())
        assertFalse(md.mLessons[1].locked)
        // the last lesson: an exam passed with completion ends the module
        page(md, "passed")
        waitUntil(what = "module completed") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.module_completed_desc) != null }
        assertTrue(done(102))
    }

    @Test
    fun resumeAndContinueWatching() {
        start("maria.lopez@example.org", "Care2024!")
        // lesson 101 is done: the module resumes at 102
        var ctl = openModule(0)
        assertTrue(url(ctl.get())!!.contains("/tincan/102/"))
        // a done lesson can be opened again; the lesson opened is kept for Continue Watching
        lessonRow(ctl.get(), 0).performClick()
        assertTrue(url(ctl.get())!!.contains("/tincan/101/"))
        assertEquals("[{\"agency_id\":1,\"course_id\":1,\"module_id\":11,\"id\":101}]", appUtils().mContinueWatchingJsonString)
        back(ctl)
        val cw = rows().first { it.findViewById<View>(R.id.cw_slider) != null }
        slider(cw, R.id.cw_slider).getChildAt(0).performClick()
        ctl = detail()
        assertTrue(url(ctl.get())!!.contains("/tincan/101/"))
        assertEquals("Why hand hygiene matters", ctl.get().findViewById<TextView>(R.id.lesson_title).text.toString())
    }

    @Test
    fun likeDislikeFavourite() {
        start(newUser())
        val ctl = openModule(0)
        val md = ctl.get()
        fun tap(id: Int, like: Int, likeIcon: Int, dislikeIcon: Int) {
            md.findViewById<View>(id).performClick()
            assertEquals(likeIcon, icon(md, R.id.lesson_like_btn))
            assertEquals(dislikeIcon, icon(md, R.id.lesson_dislike_btn))
            waitUntil(what = "like $like stored") { lesson(101).getInt("like") == like }
        }
        tap(R.id.lesson_like_btn, 1, R.drawable.like_green_icon, R.drawable.dislike_gray_icon)
        tap(R.id.lesson_dislike_btn, 2, R.drawable.like_gray_icon, R.drawable.dislike_green_icon)
        tap(R.id.lesson_like_btn, 1, R.drawable.like_green_icon, R.drawable.dislike_gray_icon)
        tap(R.id.lesson_like_btn, 0, R.drawable.like_gray_icon, R.drawable.dislike_gray_icon)
        tap(R.id.lesson_dislike_btn, 2, R.drawable.like_gray_icon, R.drawable.dislike_green_icon)
        tap(R.id.lesson_dislike_btn, 0, R.drawable.like_gray_icon, R.drawable.dislike_gray_icon)
        for (fav in listOf(true, false, true)) {
            md.findViewById<View>(R.id.lesson_fav_btn).performClick()
            assertEquals(if (fav) R.drawable.fav_green_icon else R.drawable.fav_gray_icon, icon(md, R.id.lesson_fav_btn))
            waitUntil(what = "favourite $fav stored") { lesson(101).getBoolean("favorite") == fav }
        }
        back(ctl)
        main.findViewById<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.navigation_favorites
        idle()
        val favs = main.findViewById<ListView>(R.id.favorites_listview).adapter
        assertEquals(listOf(101), (0 until favs.count).map { (favs.getItem(it) as Lesson).id })
    }

    /** Downloads lesson 101 from its row as the user does; answers the home screen's "Downloaded lessons" row. */
    private fun downloadLesson(): View {
        val ctl = openModule(0)
        lessonRow(ctl.get(), 1).findViewById<View>(R.id.lesson_item_dload_btn).performClick() // locked: ignored
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        lessonRow(ctl.get(), 0).findViewById<View>(R.id.lesson_item_dload_btn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        runService(net.melmetia.nevvon.downloads.DownloadService::class.java)
        val zip = completeDownload()
        assertEquals("${appUtils().mUserId}_1_1_11_101", zip.name)
        assertEquals("Why hand hygiene matters - download complete", ShadowToast.getTextOfLatestToast())
        back(ctl)
        return rows().first { it.findViewById<TextView>(R.id.dloaded_title)?.text == "Downloaded lessons" }
    }

    @Test
    fun downloadLesson_listedAndKeptAcrossRestart() {
        val email = newUser()
        start(email)
        var row = downloadLesson()
        assertEquals("Why hand hygiene matters", slider(row, R.id.dloaded_slider).getChildAt(0).findViewById<TextView>(R.id.dloaded_lesson_title).text.toString())
        val req = shadowOf(dm().getRequest((0L..9L).first { dm().getRequest(it) != null }))
        assertTrue(req.uri.toString().endsWith("/app/lessons/101/download"))
        assertTrue(req.requestHeaders.contains(android.util.Pair("X-Authorization", appUtils().mAuthToken)))
        mainCtl.pause().stop().destroy()
        start()
        row = rows().first { it.findViewById<View>(R.id.dloaded_slider) != null }
        assertEquals(1, slider(row, R.id.dloaded_slider).adapter!!.itemCount)
    }

    @Test
    fun offlineLesson() {
        start(newUser())
        slider(downloadLesson(), R.id.dloaded_slider).getChildAt(0).performClick()
        val ctl = Robolectric.buildActivity(DownloadedDetailActivity::class.java, next(main))
        mainCtl.pause(); ctl.setup(); mainCtl.stop()
        val dd = ctl.get()
        val lessonUrl = url(dd, R.id.dload_detail_webView)!!
        assertTrue(lessonUrl, lessonUrl.matches(Regex("file:///.*/NEVVON_DOWNLOADS/\\d+_1_1_11_101_dir/story_html5.html\\?lesson=101&user=\\d+&os=android")))
        val dir = File(DownloadsHolder.selectedLesson!!.getString("file_path"))
        assertTrue(File(dir, "story_html5.html").isFile)
        // files outside the lesson folder get an empty answer
        val client = shadowOf(dd.findViewById<WebView>(R.id.dload_detail_webView)).webViewClient
        assertNull(client.shouldInterceptRequest(null, "file://${dir.path}/story_html5.html"))
        assertNull(client.shouldInterceptRequest(null, "file://${dir.path}/../x_dir/a.js")!!.data)
        // statements are kept until connected; the connection coming back sends them
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val net = manager.activeNetworkInfo
        val cm = shadowOf(manager)
        cm.setActiveNetworkInfo(null)
        page(dd, "completed", id = R.id.dload_detail_webView)
        val dao = NevvonDataBase.getInstance(app)!!.statementDao()
        fun stored() = FutureTask { dao.getAll() }.also { Thread(it).start() }.get(10, TimeUnit.SECONDS)
        assertEquals(1, stored().size)
        assertNull(shadowOf(app).peekNextStartedService())
        cm.setActiveNetworkInfo(net)
        page(dd, "completed", id = R.id.dload_detail_webView)
        runService(StatementsService::class.java)
        assertEquals(0, stored().size)
        waitUntil(what = "statements sent") { done(101) }
    }

    @Test
    fun certificate() {
        start("maria.lopez@example.org", "Care2024!")
        val btn = cards()[1].findViewById<View>(R.id.course_certificate_btn)
        assertEquals(View.VISIBLE, btn.visibility)
        assertEquals(View.GONE, cards()[0].findViewById<View>(R.id.course_certificate_btn).visibility)
        btn.performClick()
        runService(net.melmetia.nevvon.downloads.CertDlService::class.java)
        val pdf = completeDownload()
        assertEquals("1_2_cert.pdf", pdf.name)
        assertEquals("%PDF", pdf.readText().take(4))
        assertTrue(shadowOf(dm().getRequest((0L..9L).first { dm().getRequest(it) != null })).uri.toString()
            .endsWith("/app/courses/2/certificate?organization_id=1"))
        assertEquals("Certificate download complete", ShadowToast.getTextOfLatestToast())
    }
}
