// Stand-in for the Facebook SDK (not served here): the token a login answers with, with the
// profile fields of the login answer that Graph requests read.
package com.facebook

import android.os.Bundle

class AccessToken internal constructor(internal val token: String, internal val userId: String, internal val profile: Bundle)
