// Stand-in for Google Sign-In (not served here): the sign-in screen. Nobody answers on this
// device, so it finishes at once as cancelled; a test answers in its place.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.os.Bundle

class SignInHubActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
