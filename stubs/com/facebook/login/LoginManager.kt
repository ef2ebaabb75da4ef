// Stand-in for the Facebook SDK (not served here): starts the stand-in login screen for a result
// and hands its answer to the registered callback. RESULT_CANCELED is a cancel; RESULT_OK with the
// extras "token" and "userId" is a login, whose other extras ("email", "name", "birthday",
// "picture", ...) are the profile; any other answer is an error.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookActivity
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.register(LOGIN_REQUEST_CODE) { resultCode, data ->
            val extras = data?.extras
            val token = extras?.getString("token")
            val userId = extras?.getString("userId")
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                resultCode != Activity.RESULT_OK || token == null || userId == null ->
                    callback.onError(FacebookException(extras?.getString("error") ?: "Login answered without a token"))
                else -> callback.onSuccess(LoginResult(AccessToken(token, userId, extras)))
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(activity, FacebookActivity::class.java)
            .putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    companion object {
        private const val LOGIN_REQUEST_CODE = 64206

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
