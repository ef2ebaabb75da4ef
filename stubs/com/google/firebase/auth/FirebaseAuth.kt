// Stand-in for Firebase Authentication (not served here): every credential signs in at once,
// without network.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = Tasks.forResult(AuthResult())

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
