// Stand-in for the Facebook SDK (not served here): a failed login.
package com.facebook

class FacebookException(message: String?) : RuntimeException(message)
