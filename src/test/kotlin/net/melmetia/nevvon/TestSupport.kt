package net.melmetia.nevvon

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import net.melmetia.nevvon.stubs.backend.BackendStub
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The backend stand-in, started once for the test JVM; the app points at it through nevvon.api.url. */
object Backend {
    val stub: BackendStub by lazy {
        BackendStub().start().also { System.setProperty("nevvon.api.url", it.url) }
    }
}

/** Runs the main looper, where Volley posts its answers, until the condition holds. */
fun waitUntil(timeoutMs: Long = 10000, what: String = "condition", condition: () -> Boolean) {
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

/** The next activity the given one started, built and brought up as Android would. */
fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
    var next: Intent? = null
    waitUntil(what = "start of ${cls.simpleName}") { next = shadowOf(from).peekNextStartedActivity(); next != null }
    val intent = shadowOf(from).nextStartedActivity
    assertTrue("expected ${cls.simpleName}, got ${intent.component}", intent.component?.className == cls.name)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun appUtils() = Utils(RuntimeEnvironment.getApplication())
