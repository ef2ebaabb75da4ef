/*
 * Runs the sign-in screen, which offers email login, email sign-up, password recovery and Google
 * or Facebook sign-in. One layout switches between login, sign-up and recovery modes, tracked by
 * isLogin and isRecover and driven by clicks handled in onClick. Each path builds a JSON body and
 * sends it through WSLauncher with an operation tag; replies come back through result, which
 * dispatches on that tag, stores the session in mUtils and opens MainActivity. Social sign-ins
 * first collect the profile, then always go through performRegister with a password built from the
 * provider id. One shared loading dialog is shown when a request starts and dismissed when its
 * callback or reply arrives.
 */
package net.melmetia.nevvon

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.text.SimpleDateFormat
import java.util.regex.Pattern
import net.melmetia.nevvon.customviews.CustomButton
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.customviews.MyProgressDialog
import net.melmetia.nevvon.customviews.TermsDialog
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import org.json.JSONObject

/**
 * Implements View.OnClickListener so every button on the screen routes to onClick, and MDelegate
 * so every WSLauncher reply routes to result.
 */
@Suppress("DEPRECATION", "SpellCheckingInspection")
class LoginActivity : AppCompatActivity(), View.OnClickListener, MDelegate {

    /**
     * Built in onCreate with an ID-token request; its sign-in intent is launched from the Google
     * button and its account is signed out after a successful Firebase sign-in.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Exchanges the Google ID token for a Firebase sign-in in handleGoogleSignInResult.
     */
    private lateinit var mAuth: FirebaseAuth
    /**
     * Receives Facebook activity results forwarded from onActivityResult; without that forwarding
     * the callback registered in onCreate would never fire.
     */
    private lateinit var mFBCallbackManager: CallbackManager

    /**
     * Shared by all flows: shown when a request or sign-in starts and dismissed by the matching
     * callback or at the end of result.
     */
    private var mLoadingDialog: MyProgressDialog = MyProgressDialog()
    /**
     * Shown with the server's terms text when the terms request succeeds.
     */
    private val mTermsDialog: TermsDialog = TermsDialog()

    /**
     * True in login and recovery modes, false in sign-up mode; it also decides whether social
     * sign-in fills the confirm fields.
     */
    var isLogin: Boolean = true
    /**
     * True only in recovery mode, where the login button sends a reset-password request instead of
     * logging in.
     */
    var isRecover: Boolean = false

    /**
     * Password sent with the last registration; result stores it on success because social flows
     * never put it in passwd_field.
     */
    private var actualPwd: String = ""
    /**
     * Filled only by social sign-in in sign-up mode, as the same id-based value as actualPwd.
     */
    private var actualConfirmPwd: String = ""

    /**
     * Parses Facebook birthdays, for example "12/31/1990" as month, day and year.
     */
    val fbFormatter = SimpleDateFormat("MM/dd/yyyy")
    /**
     * App-side date format that birthdays are converted to, for example "31/12/1990";
     * performRegister parses this format back, so any date passed to it must use it.
     */
    val showFormatter = SimpleDateFormat("dd/MM/yyyy")

    /**
     * Assigned in onCreate; receives the user name, birthday, image, email, password, id and
     * access token set by the sign-in flows.
     */
    lateinit var mUtils: Utils

    /**
     * Wires the providers before any click can use them: the layout, then Google, then Firebase,
     * then Facebook, and finally the click listeners.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Must run before any callback below uses mUtils.
        mUtils = Utils(this)

        // Requests an ID token for the server client id from resources, along with email and
        // profile; handleGoogleSignInResult depends on that token to build the Firebase
        // credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_oauth_server_code))
            .requestEmail()
            .requestProfile()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Initialised before FirebaseAuth.getInstance so the instance is bound to a configured
        // app.
        FirebaseApp.initializeApp(applicationContext)

        mAuth = FirebaseAuth.getInstance()

        mFBCallbackManager = CallbackManager.Factory.create()
        // Registered once here; the Facebook button at onClick only starts the login, and the
        // result reaches this callback via mFBCallbackManager.
        LoginManager.getInstance()
            .registerCallback(mFBCallbackManager, object : FacebookCallback<LoginResult> {
                // On a Facebook login, fetch the user's profile with the token, then register with
                // it.
                override fun onSuccess(loginResult: LoginResult) {
                    mLoadingDialog.show(this@LoginActivity, getString(R.string.mpd_login))

                    val request: GraphRequest = GraphRequest.newMeRequest(
                        loginResult.accessToken,
                        object : GraphRequest.GraphJSONObjectCallback {
                            // Fills mUtils and the form from the profile, then calls
                            // performRegister with a password made of the Facebook id followed by
                            // "a". For example, id 12345 gives "12345a".
                            override fun onCompleted(fbUser: JSONObject?, response: GraphResponse?) {
                                // Falls back to "edit your name" when the profile has no name.
                                mUtils.mUserName = fbUser?.optString("name", "edit your name")
                                // A missing birthday becomes "01/01/1970", which the two
                                // formatters turn into "01/01/1970" again; a birthday of
                                // "12/31/1990" is stored as "31/12/1990".
                                val fbBirthday = fbUser?.optString("birthday", "01/01/1970")
                                val birthdayDate = fbFormatter.parse(fbBirthday)
                                mUtils.mUserBirthday = showFormatter.format(birthdayDate)

                                val url = fbUser?.getJSONObject("picture")?.getJSONObject("data")?.getString("url")
                                if (url != null)
                                    mUtils.mUserImage = url
                                // The email goes into the visible field because performRegister
                                // below reads the email back from it.
                                findViewById<TextInputEditText>(R.id.email_field).setText(fbUser?.getString("email"))
                                // The confirm field is visible only in sign-up mode, so it is
                                // filled only there.
                                if (!isLogin)
                                    findViewById<TextInputEditText>(R.id.confirm_email_field).setText(fbUser?.getString("email"))
                                actualPwd = String.format("%sa", fbUser?.getString("id"))
                                if (!isLogin)
                                    actualConfirmPwd = String.format("%sa", fbUser?.getString("id"))
                                // Dismissed before performRegister, which shows its own sign-up
                                // dialog.
                                mLoadingDialog.dialog?.dismiss()
                                performRegister(
                                    findViewById<TextInputEditText>(R.id.email_field).text.toString(),
                                        actualPwd,
                                        mUtils.mUserName!!,
                                        "last_name",
                                        mUtils.mUserBirthday!!,
                                        fbId = fbUser?.getString("id"))
                            }
                        })

                    val parameters = Bundle()
                    // Asks the Graph API for the profile fields read above, including a 480 by 480
                    // picture whose data.url becomes the user image.
                    parameters.putString("fields", "id,name,email,gender,birthday,picture.width(480).height(480)")
                    request.parameters = parameters
                    request.executeAsync()

                }

                // Cancelling the Facebook dialog only shows a toast; no loading dialog was shown
                // on this path.
                override fun onCancel() {
                    Toast.makeText(this@LoginActivity, getString(R.string.fb_login_cancel_toast), Toast.LENGTH_LONG).show()
                }

                // Shows a generic message unless the exception text contains CONNECTION_FAILURE,
                // in which case a connectivity message is shown.
                override fun onError(exception: FacebookException?) {
                    // handle exception
                    var msgErr = "You can only register with an email Facebook account."
                    if (exception != null) {
                        val exceptionMsg: String = exception.message!!
                        if (exceptionMsg.contains("CONNECTION_FAILURE"))
                            msgErr = "We cannot detect any internet connection, please check your connection and try again!"
                    }
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle("Facebook login error")
                        .setMessage(msgErr)
                        .setNegativeButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                }
            })

        // All screen buttons share this activity as their listener and are told apart by view id
        // in onClick.
        findViewById<Button>(R.id.google_btn).setOnClickListener(this)
        findViewById<Button>(R.id.facebook_btn).setOnClickListener(this)
        findViewById<CustomButton>(R.id.login_button).setOnClickListener(this)
        findViewById<CustomButton>(R.id.signup_button).setOnClickListener(this)
        findViewById<ImageButton>(R.id.back_to_login).setOnClickListener(this)
        findViewById<CustomButton>(R.id.forgot_passwd_button).setOnClickListener(this)
        findViewById<CustomButton>(R.id.terms_button).setOnClickListener(this)

    }

    /**
     * Request code 201 matches the startActivityForResult call for Google sign-in; every other
     * result is passed to the Facebook callback manager.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 201) { // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
            // Closes the "connecting" dialog shown when the Google button was tapped, before the
            // result is handled.
            mLoadingDialog.dialog?.dismiss()
            val result = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(result)

        } else {
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * Dispatches on view id. The modes are login (isLogin true, isRecover false), sign-up (isLogin
     * false) and recovery (isRecover true). The same buttons act differently in each mode.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            // Facebook login button
            R.id.facebook_btn -> {
                try {
                    // Asks for email and public_profile; the outcome arrives in the
                    // FacebookCallback registered in onCreate.
                    LoginManager.getInstance().logInWithReadPermissions(this, arrayListOf("email", "public_profile"))
                } catch (e: Exception) {
                    // Shows the exception message and cause in a dialog instead of letting the
                    // click fail.
                    val msg = String.format("message: %s -- cause: %s", e.localizedMessage, e.cause.toString())
                    AlertDialog.Builder(this)
                        .setTitle("FB LOGINMANAGER WITH READ PERMS")
                        .setMessage(msg)
                        .setNegativeButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                }

            }
            // Google login button
            R.id.google_btn -> {
                // start the loading dialog

                mLoadingDialog.show(this, getString(R.string.connecting))

                // The Google account picker result comes back in onActivityResult under request
                // code 201.
                val signInIntent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, 201)

            }
            // Login with credentials button
            R.id.login_button -> {
                // In recovery mode the login button sends a reset request; otherwise it logs in
                // with the typed email and password.
                clearErrors()
                // Recovery needs only a non-blank, well-formed email; the reply comes back in
                // result under "FOGOT_PASSWORD", the tag that result matches.
                if (isRecover) { // recover password by sending email
                    if (findViewById<TextInputEditText>(R.id.email_field).text != null &&
                        !findViewById<TextInputEditText>(R.id.email_field).text!!.isBlank()) {
                        // email field is not blank
                        if (validateEmail(findViewById<TextInputEditText>(R.id.email_field).text.toString())) {
                            // remove error
                            findViewById<TextInputLayout>(R.id.email_layout).error = null
                            // send post request
                            mLoadingDialog.show(this, "")
                            val emailBody = JSONObject()
                            emailBody.put("email", findViewById<TextInputEditText>(R.id.email_field).text.toString())
                            val wsl = WSLauncher(this, this)
                            wsl.sendPost("/reset-password", "FOGOT_PASSWORD", null, emailBody)

                        } else {
                            // invalidate the email
                            findViewById<TextInputLayout>(R.id.email_layout).error = getString(R.string.invalid_email)

                        }
                    } else {
                        // email is blank
                        findViewById<TextInputLayout>(R.id.email_layout).error = getString(R.string.email_required)

                    }

                } else {
                    // Both fields are checked, so both can show errors at once. The request is
                    // sent only if the combined check at the end passes.
                    val email = findViewById<TextInputEditText>(R.id.email_field).text.toString()
                    if (email.isEmpty() || !validateEmail(email)) {
                        findViewById<TextInputLayout>(R.id.email_layout).error = getString(R.string.invalid_email)
                    }
                    val passwd = findViewById<TextInputEditText>(R.id.passwd_field).text.toString()
                    // validatePasswd accepts any string, so in practice this branch runs only for
                    // an empty password.
                    if (passwd.isEmpty() || !validatePasswd(passwd)) {
                        // bad password notice
                        findViewById<TextInputLayout>(R.id.passwd_layout).error = getString(R.string.invalid_passwd)
                        AlertDialog.Builder(this)
                            .setTitle(R.string.bad_psswd_alert_title)
                            .setMessage(R.string.bad_psswd_alert_description)
                            .setNegativeButton(R.string.bad_passwd_negative_btn) { dialog, _ ->
                                dialog.cancel()
                            }
                            .show()
                    }
                    // Repeats both checks so performLogin runs only when email and password are
                    // both acceptable. For example, "a@b" with "x" logs in, while "a@" does not.
                    if (email.isNotEmpty() && validateEmail(email) && passwd.isNotEmpty() && validatePasswd(passwd)) {
                        findViewById<TextInputLayout>(R.id.email_layout).error = null
                        findViewById<TextInputLayout>(R.id.passwd_layout).error = null
                        performLogin(email, passwd)

                    }
                }
            }
            // Signup credentials button
            R.id.signup_button -> {
                // The first press in login mode only switches the layout to sign-up; the next
                // press, with isLogin now false, submits the sign-up form.
                if (isLogin) {
                    // clear previous errors
                    clearErrors()
                    // first time pressed, change layout accordingly
                    isLogin = !isLogin // invert isLogin
                    isRecover = false
                    // title change from login to signup
                    findViewById<CustomTextView>(R.id.login_title).text = resources.getString(R.string.sign_up)
                    // change signup buttons size and text
                    findViewById<CustomTextView>(R.id.google_label).text = resources.getString(R.string.signup_with)
                    // The labels get 17sp in sign-up mode; back_to_login restores them to 18sp.
                    findViewById<CustomTextView>(R.id.google_label).textSize = 17f
                    findViewById<CustomTextView>(R.id.facebook_label).text = resources.getString(R.string.signup_with)
                    findViewById<CustomTextView>(R.id.facebook_label).textSize = 17f
                    // signup to email textview
                    findViewById<CustomTextView>(R.id.signupbyemail_label).text = getString(R.string.or_signup)
                    // Show extra textfields of the confirm email and passwd
                    findViewById<LinearLayout>(R.id.confirm_email_layout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.confirm_passw_layout).visibility = View.VISIBLE
                    // Show Back to login layout
                    findViewById<ImageButton>(R.id.back_to_login).visibility = View.VISIBLE
                    // Hide Login btn & label
                    findViewById<LinearLayout>(R.id.login_button_layout).visibility = View.GONE
                    findViewById<CustomTextView>(R.id.have_account_label).visibility = View.GONE
                    // Hide separators
                    findViewById<View>(R.id.separator_3).visibility = View.GONE
                    findViewById<View>(R.id.separator_2).visibility = View.GONE
                } else {
                    // code to signup
                    clearErrors()
                    // validate input
                    val email = findViewById<TextInputEditText>(R.id.email_field).text.toString()
                    val confirmEmail = findViewById<TextInputEditText>(R.id.confirm_email_field).text.toString()

                    // Every check runs even after a failure, so all invalid fields are marked
                    // together; isAllValid records whether any check failed.
                    var isAllValid = true
                    if (email.isEmpty() || !validateEmail(email)) {
                        findViewById<TextInputLayout>(R.id.email_layout).error = getString(R.string.invalid_email)
                        isAllValid = false
                    }
                    if (confirmEmail.isEmpty() || !validateEmail(email)) {
                        findViewById<TextInputLayout>(R.id.conf_email_textlayout).error = getString(R.string.invalid_email)
                        isAllValid = false
                    }
                    // A mismatch replaces any earlier error on the confirm-email field with the
                    // "no match" message.
                    if (email != confirmEmail) {
                        findViewById<TextInputLayout>(R.id.conf_email_textlayout).error = getString(R.string.email_no_match)
                        isAllValid = false
                    }
                    val passwd = findViewById<TextInputEditText>(R.id.passwd_field).text.toString()
                    if (passwd.isEmpty() || !validatePasswd(passwd)) {
                        findViewById<TextInputLayout>(R.id.passwd_layout).error = getString(R.string.invalid_passwd)
                        AlertDialog.Builder(this)
                            .setTitle(R.string.bad_psswd_alert_title)
                            .setMessage(R.string.bad_psswd_alert_description)
                            .setNegativeButton(R.string.bad_passwd_negative_btn) { dialog, _ ->
                                dialog.cancel()
                            }
                            .show()
                        isAllValid = false
                    }
                    val confirmPasswd = findViewById<TextInputEditText>(R.id.confirm_passwd_field).text.toString()
                    if (confirmPasswd.isEmpty() || !validatePasswd(confirmPasswd)) {
                        findViewById<TextInputLayout>(R.id.conf_pwd_textlayout).error = getString(R.string.invalid_passwd)
                        isAllValid = false
                    }
                    // A mismatch replaces the invalid-password message on the confirm field. For
                    // example, "abc" and "abd" both pass validatePasswd but fail here.
                    if (passwd != confirmPasswd) {
                        findViewById<TextInputLayout>(R.id.conf_pwd_textlayout).error = getString(R.string.psswd_no_match)
                        isAllValid = false
                    }
                    // Registers with fixed placeholder names and the date "01/01/1970" in the
                    // dd/MM/yyyy form that performRegister parses.
                    if (isAllValid) {
                        clearErrors()
                        // send request
                        performRegister(email, passwd, "first name", "last name", "01/01/1970")
                    }

                }
            }
            // Hide registration layout
            R.id.back_to_login -> {
                // Leaving sign-up mode undoes each change made by the first sign-up press and
                // restores the 18sp label size.
                if (!isLogin) {
                    isLogin = !isLogin
                    isRecover = false
                    // change header layout
                    findViewById<CustomTextView>(R.id.login_title).text = getString(R.string.login)
                    // change buttons size and text
                    findViewById<CustomTextView>(R.id.google_label).text = getString(R.string.login_with)
                    findViewById<CustomTextView>(R.id.google_label).textSize = 18f
                    findViewById<CustomTextView>(R.id.facebook_label).text = resources.getString(R.string.login_with)
                    findViewById<CustomTextView>(R.id.facebook_label).textSize = 18f
                    // signup to email textview
                    findViewById<CustomTextView>(R.id.signupbyemail_label).text = getString(R.string.or)
                    // Hide extra textfields of the confirm email and passwd
                    findViewById<LinearLayout>(R.id.confirm_email_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.confirm_passw_layout).visibility = View.GONE
                    // Hide Back to login layout
                    findViewById<ImageButton>(R.id.back_to_login).visibility = View.GONE
                    // Show Login btn & label
                    findViewById<LinearLayout>(R.id.login_button_layout).visibility = View.VISIBLE
                    findViewById<CustomTextView>(R.id.have_account_label).visibility = View.VISIBLE
                    // Show separators
                    findViewById<View>(R.id.separator_3).visibility = View.VISIBLE
                    findViewById<View>(R.id.separator_2).visibility = View.VISIBLE

                }

                // Leaving recovery mode shows again what forgot_passwd_button hid. The sign-up and
                // recovery modes never both hold: entering one resets the other's flag, so at most
                // one of these two blocks runs.
                if (isRecover) {
                    isRecover = !isRecover
                    isLogin = true
                    // change header layout
                    findViewById<CustomTextView>(R.id.login_title).text = getString(R.string.login)
                    // show the social buttons
                    findViewById<LinearLayout>(R.id.social_layout).visibility = View.VISIBLE
                    findViewById<View>(R.id.separator_1).visibility = View.VISIBLE
                    findViewById<CustomTextView>(R.id.signupbyemail_label).visibility = View.VISIBLE
                    // hide extra textfields of the confirm email and passwd
                    findViewById<LinearLayout>(R.id.confirm_email_layout).visibility = View.GONE
                    // show passwd textfield
                    findViewById<LinearLayout>(R.id.passwd_linearLout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.confirm_passw_layout).visibility = View.GONE
                    // show forgot button
                    findViewById<CustomButton>(R.id.forgot_passwd_button).visibility = View.VISIBLE
                    // switch button text to login
                    findViewById<CustomButton>(R.id.login_button).setText(R.string.login)
                    // show separators
                    findViewById<View>(R.id.separator_2).visibility = View.VISIBLE
                    findViewById<View>(R.id.separator_3).visibility = View.VISIBLE
                    findViewById<CustomTextView>(R.id.have_account_label).visibility = View.VISIBLE
                    // hide back to login layout
                    findViewById<ImageButton>(R.id.back_to_login).visibility = View.GONE
                    findViewById<CustomButton>(R.id.terms_button).visibility = View.VISIBLE
                    findViewById<CustomButton>(R.id.signup_button).visibility = View.VISIBLE

                }
            }
            // Handle forgot button
            R.id.forgot_passwd_button -> {
                // Entering recovery mode hides the social, password, sign-up and terms controls
                // and relabels the login button, so only the email field and that button remain
                // active.
                if (!isRecover) {
                    isRecover = true
                    isLogin = true
                    // change the header layout
                    findViewById<CustomTextView>(R.id.login_title).text = resources.getString(R.string.forgot_passwd_title)
                    // hide the social buttons
                    findViewById<LinearLayout>(R.id.social_layout).visibility = View.GONE
                    findViewById<View>(R.id.separator_1).visibility = View.GONE
                    findViewById<CustomTextView>(R.id.signupbyemail_label).visibility = View.GONE
                    // hide extra textfields of the confirm email and passwd
                    findViewById<LinearLayout>(R.id.confirm_email_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.passwd_linearLout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.confirm_passw_layout).visibility = View.GONE
                    findViewById<CustomButton>(R.id.forgot_passwd_button).visibility = View.GONE
                    // switch get code text on login btn
                    findViewById<CustomButton>(R.id.login_button).setText(R.string.forgot_passwd_button)
                    // hide separators
                    findViewById<View>(R.id.separator_2).visibility = View.GONE
                    findViewById<View>(R.id.separator_3).visibility = View.GONE
                    findViewById<CustomTextView>(R.id.have_account_label).visibility = View.GONE
                    // show back to login layout
                    findViewById<ImageButton>(R.id.back_to_login).visibility = View.VISIBLE
                    findViewById<CustomButton>(R.id.terms_button).visibility = View.GONE
                    findViewById<CustomButton>(R.id.signup_button).visibility = View.GONE

                }
            }
            // handle view terms button
            R.id.terms_button -> {
                // request and load the terms and conditions info
                mLoadingDialog.show(this, "")
                // The terms text comes back in result under "GET_TERMS_AND_CONDITIONS", where the
                // loading dialog shown above is dismissed.
                val wsl: WSLauncher = WSLauncher(this, this)
                wsl.sendGet("/app/general/terms", "GET_TERMS_AND_CONDITIONS", null)
            }

        }

    }

    /**
     * Called only after a login or register reply succeeds and mUtils holds the token.
     */
    private fun navigateToMain() {

        // navigate to the main experience
        val mainIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task, so Back cannot return to
        // this screen; finish also ends this activity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(mainIntent)
        finish()

    }

    /**
     * Compiles the pattern on every call. The local part allows letters, digits, dots and the
     * listed symbols. The domain is one or more dot-separated labels of 1 to 63 characters that
     * start and end with a letter or digit. For example, "user@example" matches without a dot, and
     * "a@-b.com" fails.
     */
    private fun validateEmail(email: String): Boolean {
        val EMAIL_ADDRESS_PATTERN: Pattern = Pattern.compile(
            "^[a-zA-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?" +
                    "(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$"
        )

        return EMAIL_ADDRESS_PATTERN.matcher(email).matches()

    }

    /**
     * Always true, so the password checks in onClick reject only empty input.
     */
    private fun validatePasswd(pwd: String): Boolean {
        // no password rules are enforced
        return true
    }

    /**
     * Resets the error text on all four input layouts, including the confirm layouts that are
     * hidden in login mode.
     */
    private fun clearErrors() {

        findViewById<TextInputLayout>(R.id.email_layout).error = null
        findViewById<TextInputLayout>(R.id.conf_email_textlayout).error = null
        findViewById<TextInputLayout>(R.id.passwd_layout).error = null
        findViewById<TextInputLayout>(R.id.conf_pwd_textlayout).error = null

    }

    /**
     * getResult throws ApiException when the Google sign-in failed, which is handled by the catch
     * below. Otherwise the account's ID token becomes a Firebase credential. Only after Firebase
     * sign-in succeeds is the profile copied and registration sent, with a password of the Google
     * id plus "a".
     */
    private fun handleGoogleSignInResult(result: Task<GoogleSignInAccount>) {

        try {

            val account = result.getResult(ApiException::class.java)
            // The ID token is present because requestIdToken was set on the sign-in options in
            // onCreate.
            val credential = GoogleAuthProvider.getCredential(account?.idToken, null)
            mAuth.signInWithCredential(credential).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) { // sign in with google successfully
                        if (account != null) {
                            // The birthday is fixed at "01/01/1970" in the dd/MM/yyyy form
                            // performRegister parses, because this flow reads no birthday.
                            mUtils.mUserName = account.displayName // google name
                            mUtils.mUserBirthday = "01/01/1970"
                            if (account.photoUrl != null) {
                                mUtils.mUserImage = account.photoUrl.toString()
                            }
                            // performRegister below reads the email back from this field.
                            findViewById<TextInputEditText>(R.id.email_field).setText(account.email)
                            actualPwd = String.format("%sa", account.id)
                            if (!isLogin) {
                                actualConfirmPwd = String.format("%sa", account.id)
                            }
                            mLoadingDialog.dialog?.dismiss()
                            // Signs out of the Google client after its data has been copied; the
                            // completion is only logged.
                            mGoogleSignInClient.signOut()
                                .addOnCompleteListener(OnCompleteListener<Void> {
                                    Log.d("LOGIN ACTIVITY", "GOOGLE SUCCESSFULLY SIGNED OUT")
                                })
                            // Social sign-in always calls the register endpoint, so a returning
                            // user gets its 401 reply, shown in result as the already-exists
                            // alert.
                            performRegister(
                                findViewById<TextInputEditText>(R.id.email_field).text.toString(),
                                    actualPwd,
                                    mUtils.mUserName!!,
                                    "last_name",
                                    mUtils.mUserBirthday!!,
                                    goglId = account.id)

                        }
                        Log.d("GOOGLE SIGNIN", account.toString())
                    }
                    else {
                        Toast.makeText(this@LoginActivity, getString(R.string.google_login_toast), Toast.LENGTH_LONG).show()
                    }
                }
            }
            ).addOnCanceledListener(object : OnCanceledListener {
                // A cancelled Firebase task closes the loading dialog and shows the same cancel
                // toast as Facebook.
                override fun onCanceled() {
                    mLoadingDialog.dialog?.dismiss()
                    Toast.makeText(this@LoginActivity, getString(R.string.fb_login_cancel_toast), Toast.LENGTH_LONG).show()
                }
            }
            ).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    mLoadingDialog.dialog?.dismiss()
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle("GOOGLE CALLBACK MANAGER ONFAILURE")
                        .setMessage(e.localizedMessage)
                        .setNegativeButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create().show()
                }
            }
            )

        } catch (e: ApiException) {
            // A failed Google sign-in reaches here, and only a toast is shown.
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.google_login_toast), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Used only for email login at onClick, so goglId and fbId are null there and are sent as
     * empty strings. The reply arrives in result under "LOGIN".
     */
    private fun performLogin(email: String, passwd: String, goglId: String? = null, fbId: String? = null) {
        // login with endpoint
        mLoadingDialog.show(this, getString(R.string.mpd_login))
        val body = JSONObject()
        body.put("email", email)
        body.put("password", passwd)
        body.put("google_id", goglId ?: "")
        body.put("fb_id", fbId ?: "")

        // Device metadata, for example app_version "1.1.10 (code 107)" and device_model of
        // manufacturer and model joined by a space.
        val meta = JSONObject()
        meta.put("app_type", "mobile")
        meta.put("platform", "android")
        meta.put("app_version", String.format("%s (code %d)", "1.1.10", 107))
        meta.put("os_version", Build.VERSION.RELEASE)
        meta.put("device_model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL))

        body.put("meta", meta)

        val wsLauncher = WSLauncher(this, this)

        wsLauncher.sendPost("/login", "LOGIN", null, body)
    }

    /**
     * Shared by email sign-up and both social flows. dateOfBirth must be in showFormatter's
     * dd/MM/yyyy form. Provider ids that are null are sent as empty strings. The reply arrives in
     * result under "REGISTER".
     */
    fun performRegister(
        email: String,
        passwd: String,
        name: String,
        familyName: String,
        dateOfBirth: String,
        goglId: String? = null,
        fbId: String? = null) {

        mLoadingDialog.show(this, getString(R.string.mpd_signup))
        // Kept so a successful registration stores the password that was sent.
        actualPwd = passwd
        // register with endpoint
        val body = JSONObject()
        body.put("email", email)
        body.put("password", passwd)
        body.put("first_name", name)
        body.put("last_name", familyName)
        // Converts the app date to year-month-day, for example "31/12/1990" to "1990-12-31" and
        // "01/01/1970" to "1970-01-01".
        body.put("dob", SimpleDateFormat("yyyy-MM-dd").format(showFormatter.parse(dateOfBirth)!!))
        body.put("google_id", goglId ?: "")
        body.put("fb_id", fbId ?: "")

        // The same metadata block as performLogin.
        val meta = JSONObject()
        meta.put("app_type", "mobile")
        meta.put("platform", "android")
        meta.put("app_version", String.format("%s (code %d)", "1.1.10", 107))
        meta.put("os_version", Build.VERSION.RELEASE)
        meta.put("device_model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL))

        body.put("meta", meta)

        val wsLauncher = WSLauncher(this, this)

        // The only request here that passes "?app=true" as the third argument where the others
        // pass null.
        wsLauncher.sendPost("/register", "REGISTER", "?app=true", body)

    }

    /**
     * The operation tags must equal the strings passed to sendPost and sendGet, including
     * "FOGOT_PASSWORD". errorCode is compared to 200 for success and to 401 for an existing user.
     */
    override fun result(response: MResponse) {
        when (response.operation) {
            "LOGIN" -> {

                // Success needs both no error flag and code 200. A 200 reply with a null result
                // shows no toast and does not navigate.
                if (!response.hasError && response.errorCode == 200) {
                    if (response.result != null) {
                        val userInfo = response.result!!.getJSONObject("user")
                        // assign user preferences
                        mUtils.mUserEmail = findViewById<TextInputEditText>(R.id.email_field).text.toString()
                        mUtils.mUserPasswd = findViewById<TextInputEditText>(R.id.passwd_field).text.toString()
                        mUtils.mUserId = userInfo.getString("id")
                        mUtils.mAuthToken = response.result!!.getString("access_token")
                        navigateToMain()
                    }
                }
                else {
                    // error
                    Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                }

            }
            "REGISTER" -> {
                if (!response.hasError && response.errorCode == 200) {
                    // save data and navigate
                    val userInfo = response.result!!.getJSONObject("user")
                    // assign user preferences
                    mUtils.mUserEmail = findViewById<TextInputEditText>(R.id.email_field).text.toString()
                    // actualPwd holds the password last sent by performRegister, whether it was
                    // typed or derived from the Google or Facebook id.
                    mUtils.mUserPasswd = actualPwd
                    mUtils.mUserId = userInfo.getString("id")
                    mUtils.mAuthToken = response.result!!.getString("access_token")
                    navigateToMain()
                }
                else if (response.errorCode == 401) { // user already exist
                    AlertDialog.Builder(this)
                        .setTitle(R.string.sign_up)
                        .setMessage(R.string.register_user_alredy_exists)
                        .setNegativeButton(R.string.terms_understood) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create().show()
                }
                else { // error
                    Toast.makeText(this, getString(R.string.register_failed), Toast.LENGTH_LONG).show()
                }

            }
            "GET_TERMS_AND_CONDITIONS" -> {
                if (!response.hasError && response.errorCode == 200) {
                    // show the terms dialog
                    val termsText = response.result!!.optString("data", "null")
                    if (termsText != "null") {
                        mTermsDialog.show(this, termsText)
                    }
                }
                else {
                    // error
                    Toast.makeText(this, getString(R.string.get_terms_fail), Toast.LENGTH_LONG).show()
                }

            }
            "FOGOT_PASSWORD" -> {

                // After the success dialog, the OK button clicks back_to_login so the screen
                // leaves recovery mode.
                if (!response.hasError && response.errorCode == 200) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.reset_passwd_success_title)
                        .setMessage(R.string.reset_passwd_success_msg)
                        .setNegativeButton("OK") { dialog, _ ->
                            dialog.dismiss()
                            findViewById<ImageButton>(R.id.back_to_login).performClick()
                        }
                        .create().show()

                }
                else {
                    // The failure dialog reuses the success title with a failure message, and the
                    // screen stays in recovery mode.
                    AlertDialog.Builder(this)
                        .setTitle(R.string.reset_passwd_success_title)
                        .setMessage(R.string.reset_passwd_fail)
                        .setNegativeButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create().show()

                }

            }
            else -> {

            }
        }

        // Runs after every tag, including unknown ones, so each WSLauncher reply closes the
        // loading dialog.
        mLoadingDialog.dialog?.dismiss()
    }

}
