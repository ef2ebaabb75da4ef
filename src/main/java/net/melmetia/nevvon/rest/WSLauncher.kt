package net.melmetia.nevvon.rest

import android.content.Context
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import java.io.FileOutputStream
import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils
import org.json.JSONObject

/**
 * Every request outcome, success or failure, is reported through listener.result with the
 * operation and URL, so the caller can tell which request an MResponse belongs to.
 */
class WSLauncher(val context: Context, val listener: MDelegate) {
    // Http connection parameters
    companion object {
        /**
         * With zero retries each request is sent once, and BACKOFF_MULT has no effect.
         * REQUEST_TIMEOUT is in milliseconds, so a request gets 60 seconds.
         */
        const val MAX_RETRIES = 0
        const val REQUEST_TIMEOUT = 60000
        /**
         * Paths are appended to this base with no separator added. For example, action "/courses"
         * with values "?id=5" gives URL + "/courses?id=5".
         */
        val URL: String = System.getProperty("nevvon.api.url") ?: "https://app.training.example"
        const val BACKOFF_MULT = 1f
    }

    /**
     * Metodo get
     * @param action String opcion a invocar
     * @param operation String html - operacion realizada
     * @param values String parametros para realizar la peticion
     */
    fun sendGet(action: String, operation: String, values: String?) {
        val urlStr: String
        if( values != null && values.length>0) {
            urlStr = URL + action + values
        }else{
            urlStr = URL + action
        }
        val req: JsonObjectRequest
        val utils = Utils(context)
        var headers:HashMap<String, String> = hashMapOf("Content-Type" to "application/json; charset=utf-8","Accept" to "application/json")
        // The !! throws if mAuthToken is null. An empty token sends the request without an
        // X-Authorization header.
        if (utils.mAuthToken!!.isEmpty() ==false){
            headers = hashMapOf("Content-Type" to "application/json; charset=utf-8","Accept" to "application/json","X-Authorization" to utils.mAuthToken!! )
        }

            req = object : JsonObjectRequest(
                    Request.Method.GET,
                    urlStr,
                    null,
                    Response.Listener<JSONObject> { response ->
                        // Process the json
                        listener.result(processResult(response, operation, urlStr, null))
                    },
                    Response.ErrorListener { error ->
                        // Error handling
                        listener.result(processConnErrorResult(error, operation, urlStr, null))
                    }
            ) {
                // This map replaces Volley's default headers. It is built before the request is
                // queued, so a token change after this point is not picked up.
                override fun getHeaders(): MutableMap<String, String> = headers


            }


        val requestPolicy = DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_RETRIES,
                BACKOFF_MULT)
        req.retryPolicy = requestPolicy
        // The call returns at once. The response or error arrives later through the listener.
        WSConector.getInstance(context).addToRequestQueue(req)
    }

    /**
     * Metodo get(String)
     * @param action String opcion a invocar
     * @param operation String html - operacion realizada
     * @param values String parametros para realizar la peticion
     */
    fun sendGetString(action: String, operation: String, values: String?) {
        val urlStr: String
        if( values != null && values.length>0) {
            urlStr = URL + action + values
        }else{
            urlStr = URL + action
        }
        val req: StringRequest
        req =StringRequest(Request.Method.GET, urlStr,
            Response.Listener<String> { response ->
                // Wrap the raw text in a JSON object
                val json = JSONObject()
                // The raw response text is stored under "script" so it can go through the same
                // JSONObject processResult path as the JSON requests.
                json.put("script",response)

                listener.result(processResult(json, operation, urlStr, null))
            },
            Response.ErrorListener { error ->

                // Error handling
                listener.result(processConnErrorResult(error, operation, urlStr, null))

            }
        )

        val requestPolicy = DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_RETRIES,
                BACKOFF_MULT)
        req.retryPolicy = requestPolicy
        WSConector.getInstance(context).addToRequestQueue(req)
    }

    fun downloadLesson(action: String, operation: String, idAgency: Int, idCourse: Int, idModule: Int, idLesson: Int ) {
        val urlStr = URL + action


        val req: InputStreamVolleyRequest
        val utils = Utils(context)
        var headers:HashMap<String, String> = hashMapOf("Content-Type" to "application/json; charset=utf-8","Accept" to "application/json")
        if (utils.mAuthToken!!.isEmpty() ==false){
            headers = hashMapOf("Content-Type" to "application/json; charset=utf-8","Accept" to "application/json","X-Authorization" to utils.mAuthToken!! )
        }
        // The response body arrives as raw bytes and is handed to the ByteArray overload of
        // processResult, which writes it to a file.
        req = object : InputStreamVolleyRequest(Request.Method.GET, urlStr,
            Response.Listener<ByteArray> { response ->
                listener.result(processResult(response, operation, urlStr, null, "${idAgency}_${idCourse}_${idModule}_${idLesson}.zip"))
            },
            Response.ErrorListener { error ->
                listener.result(processConnErrorResult(error, operation, urlStr, null))
            }, null) {
            override fun getHeaders(): MutableMap<String, String> = headers
        }

        val requestPolicy = DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_RETRIES, BACKOFF_MULT)
        req.retryPolicy = requestPolicy
        WSConector.getInstance(context).addToRequestQueue(req)
    }
    /**
     * Metodo post
     * @param action String opcion a invocar
     * @param operation String html - operacion realizada
     * @param values String parametros para realizar la peticion
     * @param params JSONObject parametros del cuerpo de la peticion
     */
    fun sendPost(action: String, operation: String, values: String?, params: JSONObject) {
        val urlStr: String
        if( values != null && values.length>0) {
            urlStr = URL + action + values
        }else{
            urlStr = URL + action
        }
        val req: JsonObjectRequest
        val utils = Utils(context)
        var headers:HashMap<String, String> = hashMapOf("Content-Type" to "application/json; charset=utf-8","Accept" to "application/json")

        if (utils.mAuthToken!!.isEmpty() ==false){
            headers = hashMapOf("Content-Type" to "application/json; charset=utf-8","Accept" to "application/json","X-Authorization" to utils.mAuthToken!! )
        }
            req = object : JsonObjectRequest(
                    Request.Method.POST,
                    urlStr,
                    params,
                    Response.Listener<JSONObject> { response ->
                        // Process the json
                        listener.result(processResult(response, operation, urlStr, params))
                    },
                    Response.ErrorListener { error ->
                        // Error handling
                        listener.result(processConnErrorResult(error, operation, urlStr, params))
                    }

            ) {
                override fun getHeaders(): MutableMap<String, String> = headers

            }


        val requestPolicy = DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_RETRIES, BACKOFF_MULT)
        req.retryPolicy = requestPolicy
        WSConector.getInstance(context).addToRequestQueue(req)
    }
    /**
     * Metodo put
     * @param urlStr String url completa a invocar
     * @param operation String html - operacion realizada
     * @param values String parametros para realizar la peticion
     * @param params JSONObject parametros del cuerpo de la peticion
     */

    fun sendPut(urlStr: String, operation: String, values: String?, params: JSONObject) {
        val req: JsonObjectRequest
        val utils = Utils(context)
        var headers: HashMap<String, String> = hashMapOf(
            "Content-Type" to "application/json; charset=utf-8",
            "Accept" to "application/json"
        )

        if (utils.mAuthToken!!.isEmpty() == false) {
            headers = hashMapOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Accept" to "application/json",
                "X-Authorization" to utils.mAuthToken!!
            )
        }
        req = object : JsonObjectRequest(
            Request.Method.PUT,
            urlStr,
            params,
            Response.Listener<JSONObject> { response ->
                // Process the json
                listener.result(processResult(response, operation, urlStr, params))
            },
            Response.ErrorListener { error ->
                // Error handling
                listener.result(processConnErrorResult(error, operation, urlStr, params))
            }

        ) {
            override fun getHeaders(): MutableMap<String, String> = headers

        }


        val requestPolicy = DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_RETRIES, BACKOFF_MULT)
        req.retryPolicy = requestPolicy
        WSConector.getInstance(context).addToRequestQueue(req)
    }

    /**
     * Procesa la respuesta del server
     * @param json JSONObject response
     * @param operation String html - operacion realizada
     * @param urlStr String url consultada
     * @param params JSONObject parametros del cuerpo de la peticion
     * @return MResponse
     */
    private fun processResult(json: JSONObject, operation: String, urlStr: String, params: JSONObject?): MResponse {
        return try {
            // A successful response is always reported with code 200 and an empty message.
            MResponse(operation, urlStr, false, 200, "", json, params)
        } catch (e: Exception) {
            MResponse(operation, urlStr, true, 999999, "Error al procesar el resultado", null, params)
        }

    }

    /**
     * Guarda el archivo descargado del server
     * @param byteArray ByteArray contenido descargado
     * @param operation String html - operacion realizada
     * @param urlStr String url consultada
     * @param params JSONObject parametros del cuerpo de la peticion
     * @param fileName String nombre del archivo a guardar
     * @return MResponse
     */
    private fun processResult(byteArray: ByteArray?, operation: String, urlStr: String, params: JSONObject?, fileName: String): MResponse {
        return try {
            if(byteArray != null){
                 val outputStream: FileOutputStream

                 // MODE_PRIVATE writes to the app's internal storage and replaces an earlier
                 // download of the same lesson only.
                 outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                 outputStream.use { it.write(byteArray) }
                 // The toast is shown only after the file is written and closed.
                 Toast.makeText(context,context.resources.getString(R.string.download_complete), Toast.LENGTH_LONG).show();
                MResponse(operation, urlStr, false, 200, "", null, params)
            }else{
                // Code 999991 marks a missing body, separate from 999999, which is used when
                // saving throws.
                MResponse(operation, urlStr, true, 999991, "ByteArray is null!!!", null, params)

            }

            } catch (e: Exception) {
                // This is reached if opening or writing the file fails; use has already closed
                // the stream.
                Toast.makeText(context,context.resources.getString(R.string.unable_download), Toast.LENGTH_LONG).show();
                MResponse(operation, urlStr, true, 999999, "Error al procesar el resultado", null, params)
        }
    }

    /**
     * Procesa la respuesta de error de conexion
     * @param error VolleyError response
     * @param operation String html - operacion realizada
     * @param urlStr String url consultada
     * @param params JSONObject parametros del cuerpo de la peticion
     * @return MResponse
     */
    private fun processConnErrorResult(error: VolleyError, operation: String, urlStr: String, params: JSONObject?): MResponse {
        // networkResponse is present only when the server answered, and then its HTTP status is
        // passed on. Failures with no response, such as a timeout or no connection, are reported
        // as 400.
        if (error.networkResponse != null) {
            return MResponse(operation, urlStr, true, error.networkResponse.statusCode, error.toString(), null, params)
        } else {
            return MResponse(operation, urlStr, true, 400, error.toString(), null, params)
        }

    }

}
