// Stand-in for Firebase Authentication (not served here): makes a credential from Google's tokens.
package com.google.firebase.auth

object GoogleAuthProvider {
    /**
     * Like the service, it refuses a credential with neither token.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken." }
        return AuthCredential()
    }
}
