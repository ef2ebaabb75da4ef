// Stand-in for Google Sign-In (not served here): the account the sign-in screen answered with.
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount internal constructor(
    val id: String?,
    val idToken: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
)
