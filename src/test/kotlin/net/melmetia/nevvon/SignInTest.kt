/*
 * Covers the log-in, sign-up and forgot-password forms of LoginActivity, the terms dialog, and
 * Google and Facebook sign-in under Robolectric. Each test reaches LoginActivity through the
 * splash via openLogin, which sets the login field that all helpers read. Social sign-in is
 * simulated by answering the activity each button started with receiveResult and an Intent whose
 * extras hold the account. Outcomes are checked in three places: views and field errors, dialogs
 * and toasts through Robolectric shadows, and the session fields of appUtils() together with GET
 * /app/me.
 */
package net.melmetia.nevvon

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Set by openLogin. Every helper below reads it, so each test calls openLogin first.
     */
    private lateinit var login: LoginActivity

    private fun openLogin() {
        // Backend.stub is read and its value discarded, so it exists before the splash starts.
        Backend.stub
        val splash = launchSplash()
        runSplashAnimation()
        login = follow(splash, LoginActivity::class.java)
    }

    private fun type(id: Int, text: String) = login.findViewById<TextInputEditText>(id).setText(text)
    private fun click(id: Int) = login.findViewById<View>(id).performClick()
    private fun shown(id: Int) = login.findViewById<View>(id).visibility == View.VISIBLE
    private fun error(id: Int) = login.findViewById<TextInputLayout>(id).error?.toString()
    private fun str(id: Int) = login.getString(id)
    /**
     * nanoTime makes each address different, so sign-up tests do not meet accounts made earlier.
     */
    private fun fresh(tag: String) = "$tag${System.nanoTime()}@example.org"

    private fun alert(): AlertDialog {
        var d: AlertDialog? = null
        // d is set inside the condition, so the dialog that passed the check is the one returned.
        waitUntil(what = "alert") { d = ShadowDialog.getLatestDialog() as? AlertDialog; d?.isShowing == true }
        return d!!
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Fills all four fields and taps sign up. The confirm fields must already be shown, which a
     * first tap on signup_button does.
     */
    private fun signUp(email: String, confEmail: String, pwd: String, confPwd: String) {
        type(R.id.email_field, email); type(R.id.confirm_email_field, confEmail)
        type(R.id.passwd_field, pwd); type(R.id.confirm_passwd_field, confPwd)
        click(R.id.signup_button)
    }

    /** The signed-in user's profile on the backend, read with the stored token. */
    private fun me(): JSONObject = backendCall("GET", "/app/me", token = appUtils().mAuthToken).second!!.getJSONObject("data")

    /** Plays the sign-in screen the button started: answers it with this result. */
    private fun answer(button: Int, resultCode: Int, data: Intent?) {
        click(button)
        // nextStartedActivity takes the intent the button started, and receiveResult delivers the
        // given result as if that screen had finished.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivity, resultCode, data)
    }

    @Test
    fun logInStoresSessionAndGoesToMain() {
        val email = newUser()
        openLogin()
        type(R.id.email_field, email); type(R.id.passwd_field, "Secret123"); click(R.id.login_button)
        follow(login, MainActivity::class.java)
        val u = appUtils()
        // The password is kept in the session as typed. SplashTest relies on the stored
        // credentials to log in again.
        assertEquals(email to "Secret123", u.mUserEmail to u.mUserPasswd)
        // The stored user id is the backend's numeric id written as text.
        assertEquals(me().getInt("id").toString(), u.mUserId)
    }

    @Test
    fun logInRejectsMalformedEmailAndWrongPassword() {
        val email = newUser()
        openLogin()
        type(R.id.email_field, "not-an-email"); type(R.id.passwd_field, "Secret123"); click(R.id.login_button)
        // A malformed email fails locally, with the error shown on the email layout.
        assertEquals(str(R.string.invalid_email), error(R.id.email_layout))
        assertNull("no request (no loading dialog)", ShadowDialog.getLatestDialog())
        type(R.id.email_field, email); type(R.id.passwd_field, "Wrong123"); click(R.id.login_button)
        waitUntil(what = "toast") { ShadowToast.getTextOfLatestToast() == str(R.string.login_failed) }
        // A wrong password shows the failure toast and starts no activity.
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun signUpRegistersAndGoesToMain() {
        val email = fresh("signup")
        openLogin()
        assertFalse(shown(R.id.confirm_email_layout))
        // The first tap on sign up only reveals the confirm fields; nothing is sent.
        click(R.id.signup_button)
        assertTrue(shown(R.id.confirm_email_layout) && shown(R.id.confirm_passw_layout))
        signUp(email, email, "Pass1234", "Pass1234")
        follow(login, MainActivity::class.java)
        assertEquals(email, me().getString("email"))
        assertEquals(email to "Pass1234", appUtils().mUserEmail to appUtils().mUserPasswd)
    }

    @Test
    fun signUpErrorsAndBackToLogin() {
        val taken = newUser()
        openLogin()
        click(R.id.signup_button)
        signUp(fresh("a"), fresh("b"), "Pass1234", "Pass5678")
        // Mismatched email and password confirmations each get their own layout error, and no
        // request is made.
        assertEquals(str(R.string.email_no_match), error(R.id.conf_email_textlayout))
        assertEquals(str(R.string.psswd_no_match), error(R.id.conf_pwd_textlayout))
        assertNull("no request (no loading dialog)", ShadowDialog.getLatestDialog())
        signUp(taken, taken, "Pass1234", "Pass1234")
        // An address that is already registered comes back as an alert with the already-exists
        // message.
        assertEquals(str(R.string.register_user_alredy_exists), message(alert()))
        click(R.id.back_to_login)
        // Back to login hides the confirm fields and the back button itself, and shows the log-in
        // button row again.
        assertEquals(listOf(false, false, true), listOf(R.id.confirm_email_layout, R.id.back_to_login, R.id.login_button_layout).map { shown(it) })
    }

    @Test
    fun forgotPasswordSendsResetAndReturnsToLogin() {
        openLogin()
        click(R.id.forgot_passwd_button)
        // Forgot-password mode hides the password row, and login_button then sends the reset.
        assertFalse(shown(R.id.passwd_linearLout))
        type(R.id.email_field, "sam.new@example.org"); click(R.id.login_button)
        val d = alert()
        assertEquals(str(R.string.reset_passwd_success_msg), message(d))
        // The negative button closes the dialog and returns to log-in mode, with the button text
        // set back to the login string.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil(what = "login mode") { !d.isShowing && shown(R.id.passwd_linearLout) && !shown(R.id.back_to_login) }
        assertEquals(str(R.string.login), login.findViewById<TextView>(R.id.login_button).text.toString())
    }

    @Test
    fun forgotPasswordBlankAndUnknownEmail() {
        openLogin()
        click(R.id.forgot_passwd_button)
        click(R.id.login_button)
        // A blank email fails locally; an unknown address reaches the backend and fails there.
        assertEquals(str(R.string.email_required), error(R.id.email_layout))
        type(R.id.email_field, fresh("nobody")); click(R.id.login_button)
        assertEquals(str(R.string.reset_passwd_fail), message(alert()))
    }

    @Test
    fun termsShowBackendText() {
        openLogin()
        click(R.id.terms_button)
        var web: WebView? = null
        waitUntil(what = "terms dialog") { web = ShadowDialog.getLatestDialog()?.findViewById(R.id.terms_dialog_webview); web != null }
        val terms = backendCall("GET", "/app/general/terms").second!!.getString("data")
        // The dialog's WebView is loaded with the backend's terms text through
        // loadDataWithBaseURL.
        assertEquals(terms, shadowOf(web!!).lastLoadDataWithBaseURL.data)
    }

    /** Signs in twice with the same social account (the second time after a log-out): both reach MainActivity as one user. */
    private fun socialSignInTwice(button: Int, account: Intent, email: String, name: String) {
        var id: Int? = null
        repeat(2) {
            // Each round clears the stored token, so the splash leads to login rather than to
            // main.
            appUtils().mAuthToken = null
            openLogin()
            answer(button, RESULT_OK, account)
            follow(login, MainActivity::class.java)
            val me = me()
            assertEquals(email to name, me.getString("email") to me.getString("first_name"))
            // In the first round id is null, so the id is compared with itself and stored. The
            // second round must match it, which shows a repeat social sign-in reuses the same
            // account.
            assertEquals(id ?: me.getInt("id"), me.getInt("id").also { id = it })
        }
    }

    @Test
    fun googleSignInRegistersThenSignsInAgain() {
        val email = fresh("google")
        // The Google result carries the account as plain extras: email, id, idToken and
        // displayName.
        socialSignInTwice(R.id.google_btn, Intent().putExtra("email", email).putExtra("id", "g$email")
            .putExtra("idToken", "id-token").putExtra("displayName", "Gina Green"), email, "Gina Green")
    }

    @Test
    fun facebookSignInRegistersThenSignsInAgain() {
        val email = fresh("facebook")
        // The picture points at an image path on the backend's own url.
        socialSignInTwice(R.id.facebook_btn, Intent().putExtra("token", "fb-token").putExtra("userId", "f$email")
            .putExtra("email", email).putExtra("name", "Finn Fox").putExtra("picture", Backend.stub.url + "/images/fb.png"),
            email, "Finn Fox")
    }

    @Test
    fun cancelledSocialSignInStaysOnLogin() {
        openLogin()
        answer(R.id.google_btn, RESULT_CANCELED, null)
        // A cancelled Google sign-in only closes the loading dialog; a cancelled Facebook one
        // shows its cancel toast. Neither starts an activity or finishes login.
        waitUntil(what = "loading dialog closed") { !ShadowDialog.getLatestDialog().isShowing }
        answer(R.id.facebook_btn, RESULT_CANCELED, null)
        assertEquals(str(R.string.fb_login_cancel_toast), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertFalse(login.isFinishing)
    }
}
