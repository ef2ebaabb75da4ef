// Stand-in for the Facebook SDK (not served here): the login screen. Nobody answers on this
// device, so it finishes at once as cancelled; a test answers in its place.
package com.facebook

import android.app.Activity
import android.os.Bundle

class FacebookActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
