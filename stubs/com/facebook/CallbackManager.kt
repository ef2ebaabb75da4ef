// Stand-in for the Facebook SDK (not served here): routes an activity result to the handler
// registered for its request code.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {
    private val handlers = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun register(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) {
        handlers[requestCode] = handler
    }

    /**
     * Returns false for a request code nobody registered.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }
}
