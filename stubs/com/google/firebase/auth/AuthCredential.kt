// Stand-in for Firebase Authentication (not served here): a credential to sign in with.
package com.google.firebase.auth

class AuthCredential internal constructor()
