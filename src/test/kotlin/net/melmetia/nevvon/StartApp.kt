package net.melmetia.nevvon

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start (README: "Start the app"), not a test: starts the backend stand-in on loopback and
 * launches SplashActivity as Android's launcher does, with fresh app storage, under Robolectric as
 * the host. It follows the activities the splash starts until the screen settles, prints which one
 * is on screen and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("backend stand-in at ${Backend.stub.url}")
        var screen: Activity = launchSplash()
        runSplashAnimation()
        while (true) {
            // answers of the requests sent so far arrive on the main looper
            repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
            val next = shadowOf(screen).nextStartedActivity ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(cls, next).setup().get()
        }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("On screen: ${screen.javaClass.simpleName} (picture: ${png.absolutePath})")
    }
}
