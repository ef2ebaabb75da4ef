/*
 * Turns incoming push data into system notifications and stores the device push token through
 * Utils. Each data message takes its title from the "author" field of the JSON held under "custom"
 * and its text from "message", then posts a notification whose id comes from a counter shared by
 * every instance. When a listener has been set through the companion, the listener is also given
 * the message's type, course_id and text, and the notification has no tap action. With no listener
 * set, tapping the notification opens SplashActivity in a fresh task.
 */
package net.melmetia.nevvon.pushnot

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicInteger
import net.melmetia.nevvon.R
import net.melmetia.nevvon.SplashActivity
import net.melmetia.nevvon.Utils
import org.json.JSONObject

class MyFirebaseMessagingService: FirebaseMessagingService() {

    companion object{

        /**
         * Held in the companion, so one listener is shared by every instance of this service until
         * it is replaced or removed.
         */
        private var mListener:OnNotificationReceivedListener? = null

        fun setListener(listener:OnNotificationReceivedListener){
            this.mListener = listener
        }

        fun removeListener(listener:OnNotificationReceivedListener){
            // The identity check means a caller removing an old listener cannot clear a different
            // listener that was set after it.
            if (this.mListener === listener) this.mListener = null
        }

        /**
         * Gives each posted notification a distinct id, starting at 1, so a new notification does
         * not replace an earlier one.
         */
        private val notificationCounter = AtomicInteger(0)
    }

    interface OnNotificationReceivedListener{
        fun notificationReceived(type:String? = null, course_id:String? = null, message:String? = null)
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        val utils = Utils(applicationContext)
        utils.mPushToken = newToken
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        remoteMessage.data.let {
            // A message with no "message" key still produces a notification, using the fallback
            // string resource.
            val msg = it["message"] ?: getString(R.string.notification_no_msg)

            val title:String = if (it["custom"] != null) {
                // If "custom" is not valid JSON or has no "author" field, JSONObject throws and no
                // notification is shown for this message.
                JSONObject(it["custom"]!!).getString("author")
            } else {
                "Coursely"
            }

            // With a listener set, no content intent is attached, so tapping only dismisses the
            // notification through auto-cancel.
            mListener?.let { _ ->
                val notificationBuilder = NotificationCompat.Builder(this, "DEFAULT_CHANNEL")
                        .setSmallIcon(R.drawable.pushnot_small_icon)
                        .setContentTitle(title)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)

                val notificationManager = NotificationManagerCompat.from(this)
                notificationManager.notify(notificationCounter.incrementAndGet(), notificationBuilder.build())

                // The listener is given the same text as the notification, including the fallback
                // string when "message" was missing.
                mListener?.notificationReceived(it["type"], it["course_id"], msg)

            } ?: run {

                val intent = Intent(this, SplashActivity::class.java).apply {
                    // Clearing the task makes a tap start the app at SplashActivity instead of
                    // returning to screens that are already open.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

                val notificationBuilder = NotificationCompat.Builder(this, "DEFAULT_CHANNEL")
                        .setSmallIcon(R.drawable.pushnot_small_icon)
                        .setContentTitle(title)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)

                val notificationManager = NotificationManagerCompat.from(this)
                notificationManager.notify(notificationCounter.incrementAndGet(), notificationBuilder.build())
            }
        }

        remoteMessage.notification
    }
}
