package net.melmetia.nevvon

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.RuntimeEnvironment
import net.melmetia.nevvon.helpers.*
import net.melmetia.nevvon.pushnot.MyFirebaseMessagingService
import net.melmetia.nevvon.rest.WSConector
import net.melmetia.nevvon.stubs.backend.BackendStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The backend stand-in, started once for the test JVM; the app points at it through nevvon.api.url. */
object Backend {
    val stub: BackendStub by lazy {
        BackendStub().start().also { System.setProperty("nevvon.api.url", it.url) }
    }
}

/** Runs the main looper, where Volley posts its answers, until the condition holds. */
fun waitUntil(timeoutMs: Long = 30000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Lets the splash animation end (3 s of looper time). */
fun runSplashAnimation() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

/** The intent of the next activity the given one started (asserted to be of that class). */
fun <T : Activity> nextStarted(from: Activity, cls: Class<T>): Intent {
    var next: Intent? = null
    waitUntil(what = "start of ${cls.simpleName}") { next = shadowOf(from).nextStartedActivity; next != null }
    assertTrue("expected ${cls.simpleName}, got ${next!!.component}", next!!.component?.className == cls.name)
    return next!!
}

/** The next activity the given one started, built and brought up as Android would; the controller plays later lifecycle steps. */
fun <T : Activity> launchNext(from: Activity, cls: Class<T>): ActivityController<T> = Robolectric.buildActivity(cls, nextStarted(from, cls)).setup()

fun <T : Activity> follow(from: Activity, cls: Class<T>): T = launchNext(from, cls).get()

fun appUtils() = Utils(RuntimeEnvironment.getApplication())

/** Calls the backend stand-in directly (test fixture set-up and checks): answers (status, JSON body). */
fun backendCall(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject?> {
    val conn = URL(Backend.stub.url + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("Content-Type", "application/json")
    token?.let { conn.setRequestProperty("X-Authorization", it) }
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val status = conn.responseCode
    val text = (if (status < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText()
    return status to text?.takeIf { it.startsWith("{") }?.let { JSONObject(it) }
}

private val userCount = AtomicInteger()

/** Registers a new user on the backend and answers its email; its password is "Secret123". */
fun newUser(): String {
    val email = "user${System.nanoTime()}_${userCount.incrementAndGet()}@example.org"
    val (status, _) = backendCall("POST", "/register?app=true", JSONObject().put("email", email).put("password", "Secret123"))
    assertEquals(200, status)
    return email
}

/** Stores what a previous log-in of the app left behind (token, user id, email, password). */
fun signedIn(email: String, password: String = "Secret123"): String {
    val (status, body) = backendCall("POST", "/login", JSONObject().put("email", email).put("password", password))
    assertEquals(200, status)
    val utils = appUtils()
    utils.mAuthToken = body!!.getString("access_token")
    utils.mUserId = body.getJSONObject("user").getString("id")
    utils.mUserEmail = email
    utils.mUserPasswd = password
    return utils.mAuthToken!!
}

/**
 * What Android gives a new process of the app: its static state (holders, push listener, Volley queue) starts
 * empty, and the content providers
 * its manifest declares (Picasso's; Robolectric leaves them out) are created.
 */
fun newProcess() {
    DataHolder.dispose(); AgenciesHolder.dispose(); ContWatchHolder.dispose(); DownloadsHolder.dispose(); ModuleHolder.dispose()
    FavoritesHolder.dispose(); ConversationsHolder.dispose(); ProfileHolder.dispose(); GalleryHolder.dispose(); PreviewHolder.dispose()
    CertDownloadsHolder.dispose()
    MyFirebaseMessagingService::class.java.getDeclaredField("mListener").apply { isAccessible = true }.set(null, null)
    WSConector::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
        // the old process's requests still in flight must not answer into this one
        (get(null) as WSConector?)?.requestQueue?.run { cancelAll { true }; stop() }
        set(null, null)
    }
    while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit // the old process's starts are gone
    Robolectric.setupContentProvider(PicassoProvider::class.java, "net.melmetia.nevvon.com.squareup.picasso")
}

/** Launches the app as Android does in a new process: starts the launcher activity. */
fun launchSplash(): SplashActivity {
    newProcess()
    return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
}

/** Starts the app from its launcher activity with a stored token and answers the MainActivity it routes to. */
fun startMain(): MainActivity {
    val splash = launchSplash()
    runSplashAnimation()
    return follow(splash, MainActivity::class.java)
}
