// Stand-in for the Facebook SDK (not served here): a "me" request answered from the access
// token's profile, on the main thread, without network.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback?) {
    var parameters = Bundle()

    /**
     * Answers the requested "fields" (id and name when none are asked) that the profile has;
     * "picture" is answered as picture.data.url. Without a token the object is null.
     */
    fun executeAsync() {
        val obj = accessToken?.let { token ->
            val me = JSONObject()
            val fields = parameters.getString("fields") ?: "id,name"
            for (field in fields.split(",").map { it.substringBefore('.').trim() }) {
                val value = if (field == "id") token.userId else token.profile.getString(field) ?: continue
                me.put(field, if (field == "picture") JSONObject().put("data", JSONObject().put("url", value)) else value)
            }
            me
        }
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(obj, GraphResponse()) }
    }

    interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?) = GraphRequest(accessToken, callback)
    }
}
