/*
 * Checks where SplashActivity sends the user and how it renews the session. With no token it opens
 * LoginActivity in log-in mode. With a stored, expired or revoked token it reaches MainActivity
 * through startMain, and the token left behind must pass POST /check-access-token.
 */
package net.melmetia.nevvon

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun newUserIsRoutedToLogin() {
        Backend.stub
        val splash = launchSplash()
        runSplashAnimation()
        val login = follow(splash, LoginActivity::class.java)
        assertNotNull(login.findViewById<View>(R.id.login_button))
        assertEquals(View.GONE, login.findViewById<View>(R.id.back_to_login).visibility)
    }

    @Test
    fun storedTokenGoesToMain() {
        signedIn(newUser())
        startMain()
    }

    private fun check(token: String?) = backendCall("POST", "/check-access-token", token = token)

    @Test
    fun expiredTokenIsRefreshed() {
        val email = newUser()
        val ttl = Backend.stub.tokenTtlSeconds
        // A lifetime of -1 makes the token signed in here already expired; finally restores the
        // old lifetime.
        Backend.stub.tokenTtlSeconds = -1
        val old = try { signedIn(email) } finally { Backend.stub.tokenTtlSeconds = ttl }
        appUtils().mUserPasswd = "" // no log-in fallback: only the refresh leads on
        startMain()
        val token = appUtils().mAuthToken
        assertNotEquals(old, token)
        assertEquals(200, check(token).first)
    }

    @Test
    fun refusedRefreshLogsInWithStoredCredentials() {
        val old = signedIn(newUser())
        val id = appUtils().mUserId
        assertEquals(200, backendCall("POST", "/logout", token = old).first)
        // The id is blanked, so the checks below show that logging in again restored it.
        appUtils().mUserId = ""
        startMain()
        val token = appUtils().mAuthToken
        assertNotEquals(old, token)
        assertEquals(id, appUtils().mUserId)
        assertEquals(id, check(token).second!!.getJSONObject("user").getInt("id").toString())
    }
}
