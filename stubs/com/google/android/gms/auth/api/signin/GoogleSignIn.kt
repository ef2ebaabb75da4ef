// Stand-in for Google Sign-In (not served here): turns the sign-in screen's answer into an account.
// The answer is an Intent with the extras "email" (required), "id", "idToken", "displayName" and
// "photoUrl"; no answer, or one without an email, is a cancelled sign-in.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email") ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(GoogleSignInAccount(
            data.getStringExtra("id"),
            data.getStringExtra("idToken"),
            email,
            data.getStringExtra("displayName"),
            data.getStringExtra("photoUrl")?.let { Uri.parse(it) }))
    }
}
