package net.melmetia.nevvon

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import net.melmetia.nevvon.customviews.CoursesLayout
import net.melmetia.nevvon.helpers.ConversationsHolder
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.pushnot.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /** A fresh process: no screen has registered with the service yet. */
    @Before
    fun start() {
        freshProcess()
        MyFirebaseMessagingService::class.java.getDeclaredField("mListener").apply { isAccessible = true }.set(null, null)
    }

    /** Plays Firebase: the service as Android creates it. */
    private fun fcm() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) = fcm().onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun tokenIsSentAndMessageNotified() {
        fcm().onNewToken("device-42")
        assertEquals("device-42", appUtils().mPushToken)
        push("message" to "New lesson ready", "custom" to """{"author":"Ana"}""")
        val n = notifications().single()
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New lesson ready", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(SplashActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)

        mainOfNewUser()
        waitUntil(what = "device token sent") { ShadowLog.getLogsForTag("PUSH NOTIFICATIONS").any { it.msg == "DEVICE TOKEN REGISTERED" } }
    }

    @Test
    fun courseNoticesChangeHome() {
        val main = mainOfNewUser().first.get()
        waitUntil(what = "courses") { DataHolder.modules?.map { it.courseId }?.toSet() == setOf(1, 2) }
        fun rows() = main.findViewById<ViewGroup>(R.id.courses_slider).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<CoursesLayout>() }
        fun notice(type: String, course: Int, message: String) {
            push("type" to type, "course_id" to "$course", "message" to message)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(message, d.findViewById<TextView>(android.R.id.message)!!.text.toString())
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil(what = "$type dialog closed") { !d.isShowing }
        }
        fun blockedImg() = rows().first().findViewById<View>(R.id.course_blocked_img).visibility
        notice("before", 2, "Course 2 is due soon")
        notice("blocked", 1, "Course 1 is blocked")
        assertTrue(DataHolder.courses!!.first { it.id == 1 }.blocked)
        assertEquals(View.VISIBLE, blockedImg())
        notice("unblocked", 1, "Course 1 is open again")
        assertEquals(View.GONE, blockedImg())
        notice("expired", 2, "Course 2 expired")
        assertEquals(1, rows().size)
        notice("edited", 2, "Course 2 changed")
        waitUntil(what = "course 2 back") { rows().size == 2 }

        // a message without a type refreshes the conversations
        push("message" to "Hi")
        assertNull(ConversationsHolder.conversations)
        waitUntil(what = "conversations") { ConversationsHolder.conversations != null }
    }
}
