/*
 * Launch screen that decides whether the user goes to the main screen or to login. When the
 * loading bar animation started in onResume ends, a stored non-blank token leads to a server token
 * check, or straight to main when the device is offline, and a missing token leads to login.
 * Server replies arrive in result, keyed by the operation name passed to sendPost, and chain from
 * CHECK_TOKEN to REFRESH_TOKEN to LOGIN with stored credentials. Each success stores what it
 * received in Utils and moves to the main screen.
 */
package net.melmetia.nevvon

import android.animation.Animator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher

import org.json.JSONObject

class SplashActivity : AppCompatActivity(), MDelegate {

    // Utils
    private lateinit var mUtils: Utils

    // UI
    private lateinit var mLoadingBar: View

    // Method onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Initialize
        mUtils = Utils(this)
        mLoadingBar = findViewById(R.id.loading_bar)
        // Create Notification Channel
        createNotificationChannel()
    }

    // Method onResume
    override fun onResume() {
        super.onResume()
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        // Grows the bar's horizontal scale by 250 per density unit over three seconds, so on a
        // density of 2.0 scaleX rises by 500. The session check waits until this animation ends,
        // and because it runs in onResume it starts again each time the activity resumes.
        mLoadingBar.animate().scaleXBy(250 * displayMetrics.density).setDuration(3000L).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // A token of only whitespace counts as absent and sends the user to login.
                if (mUtils.mAuthToken != null && mUtils.mAuthToken?.length!! > 0 && !mUtils.mAuthToken?.isBlank()!!) {
                    if (mUtils.isDeviceConnected()) {
                        val wsLauncher = WSLauncher(this@SplashActivity, this@SplashActivity)
                        // The operation tag "CHECK_TOKEN" is what result matches to handle this
                        // reply.
                        wsLauncher.sendPost("/check-access-token", "CHECK_TOKEN", null, JSONObject())
                    } else {
                        // Device not connected
                        navigateToMain()
                    }
                } else {
                    navigateToLogin()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        }).start()
    }

    // Method result
    override fun result(response: MResponse) {
        // Each branch treats a reply as successful only when hasError is false and errorCode is
        // 200.
        when(response.operation) {
            "GET_CONTACT_FORM" -> {
                if (!response.hasError && response.errorCode == 200) {
                    val jObject: JSONObject = response.result!!
                    // Stores the "script" field of the reply as the contact form string in Utils.
                    mUtils.mContactFormUrlStr = jObject.getString("script")
                }
            }
            "LOGIN" -> {
                if (!response.hasError && response.errorCode == 200) {
                    if (response.result != null) {
                        val jObject: JSONObject = response.result!!
                        val jUserObj = jObject.getJSONObject("user")
                        mUtils.mUserId = jUserObj.getString("id")
                        // Save access token
                        mUtils.mAuthToken = response.result!!.getString("access_token")
                        navigateToMain()
                    }
                } else {
                    // A failed login shows a dialog whose only button finishes this activity.
                    AlertDialog.Builder(this@SplashActivity)
                        .setTitle(":( - ERROR AGAIN...")
                        .setMessage("Oops, something went wrong, Please close the app and log in again")
                        .setNegativeButton("CLOSE") { dialogInterface: DialogInterface, _: Int ->
                            finish()
                            dialogInterface.dismiss()
                        }.create().show()
                }
            }
            "CHECK_TOKEN" -> {
                if (!response.hasError && response.errorCode == 200) {
                    navigateToMain()
                } else {
                    // A rejected token is not sent to login directly; a refresh is tried first and
                    // its reply returns here as REFRESH_TOKEN.
                    val wsLauncher = WSLauncher(this@SplashActivity, this@SplashActivity)
                    wsLauncher.sendPost("/refresh-access-token", "REFRESH_TOKEN", null, JSONObject())
                }
            }
            "REFRESH_TOKEN" -> {
                if (!response.hasError && response.errorCode == 200) {
                    val jObj: JSONObject = response.result!!
                    mUtils.mAuthToken = jObj.getString("access_token")
                    navigateToMain()
                } else {
                    // Clears the stored token before the fallback login, which is attempted only
                    // when both the saved email and password are non-blank.
                    mUtils.mAuthToken = null
                    if (mUtils.mUserEmail != null && mUtils.mUserEmail?.length!! > 0 && !mUtils.mUserEmail?.isBlank()!!) {
                        if (mUtils.mUserPasswd != null && mUtils.mUserPasswd?.length!! > 0 && !mUtils.mUserPasswd?.isBlank()!!) {
                            val jPostParams = JSONObject()
                            jPostParams.put("email", mUtils.mUserEmail!!)
                            jPostParams.put("password", mUtils.mUserPasswd!!)
                            val wsLauncher = WSLauncher(this@SplashActivity, this@SplashActivity)
                            wsLauncher.sendPost("/login", "LOGIN", null, jPostParams)
                        }
                    }
                }
            }
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        // Clearing the task removes this screen and anything beneath it, so Back from the next
        // screen does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // kill this activity
        finish()
    }

    private fun navigateToLogin() {
        val intent = Intent(this@SplashActivity, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // kill this activity
        finish()
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("DEFAULT_CHANNEL", name, importance).apply {
                this.description = description
            }
            // Register the channel with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering a channel whose id already exists creates no duplicate, so repeating
            // this on every onCreate only refreshes its name and description.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
