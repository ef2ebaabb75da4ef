/*
 * A Volley request that does no body parsing. parseNetworkResponse wraps the response bytes
 * together with cache headers read from the response, and deliverResponse passes those bytes to
 * the listener given at construction.
 */
package net.melmetia.nevvon.rest

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * A request whose response is the raw body, handed to the listener as bytes.
 */
open class InputStreamVolleyRequest(method: Int, url: String,
                                    private val mListener: Response.Listener<ByteArray>,
                                    errorListener: Response.ErrorListener,
                                    private val mParams: HashMap<String, String>?) :
    Request<ByteArray>(method, url, errorListener) {

    /**
     * Supplies the form parameters for the request body; a null map means there is no form body.
     */
    override fun getParams(): MutableMap<String, String>? = mParams

    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }
}
