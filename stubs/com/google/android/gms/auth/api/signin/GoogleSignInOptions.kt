// Stand-in for Google Sign-In (not served here): what the sign-in screen is asked for. The
// requests travel as extras of the sign-in intent.
package com.google.android.gms.auth.api.signin

import android.os.Bundle

class GoogleSignInOptions internal constructor(internal val requests: Bundle) {
    class Builder(options: GoogleSignInOptions) {
        private val requests = Bundle(options.requests)

        fun requestIdToken(serverClientId: String): Builder {
            requests.putString("serverClientId", serverClientId)
            return this
        }

        fun requestEmail(): Builder {
            requests.putBoolean("requestEmail", true)
            return this
        }

        fun requestProfile(): Builder {
            requests.putBoolean("requestProfile", true)
            return this
        }

        fun build() = GoogleSignInOptions(Bundle(requests))
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(Bundle())
    }
}
