// Stand-in for Google Sign-In (not served here): starts the stand-in sign-in screen. No account
// is kept on the device, so signing out only completes.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java).putExtras(options.requests)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}
