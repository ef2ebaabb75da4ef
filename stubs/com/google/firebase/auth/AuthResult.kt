// Stand-in for Firebase Authentication (not served here): the outcome of a sign-in. LoginActivity
// reads nothing from it.
package com.google.firebase.auth

class AuthResult internal constructor()
