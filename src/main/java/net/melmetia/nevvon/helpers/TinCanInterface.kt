/*
 * Exposes methods to JavaScript in a WebView, so lesson content can show a toast or report
 * statement JSON. sendObject stamps each statement with app, time, OS and device fields, passes it
 * to the listener when Utils.isOfflinePlayer is set, and calls onLessonEnd when the verb and
 * result mark the lesson finished.
 */
package net.melmetia.nevvon.helpers

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import android.widget.Toast
import net.melmetia.nevvon.Utils
import org.json.JSONObject
import java.util.Date

class TinCanInterface(val context: Context, val listener: TinCanInterfaceListener?) {
    private var mListener: TinCanInterfaceListener? = null
    private var mUtils = Utils(context)

    interface TinCanInterfaceListener {
        fun onLessonEnd(body: JSONObject?)
        // Has an empty default body, so implementers need only override onLessonEnd.
        fun onStatementArrives(body: JSONObject?) {

        }
    }


    @JavascriptInterface
    fun showAlert(msg: String) {
        val duration = Toast.LENGTH_SHORT
        val toast: Toast = Toast.makeText(context, "Action captured -> $msg", duration)
        toast.show()
    }

    @JavascriptInterface
    fun sendObject(jsonStr: String?) {
        if (jsonStr != null) {
            val jsonObj = JSONObject(jsonStr)

            val app = String.format(
                "%s (code %d)", "1.1.10", 107
            )
            jsonObj.put("app_version", app)
            jsonObj.put("timestamp", Date().time)
            jsonObj.put("os", "android")
            jsonObj.put("os_version", Build.VERSION.RELEASE)
            val device = String.format(
                "%s %s", Build.MANUFACTURER, Build.MODEL
            )
            jsonObj.put("device", device)

            if (Utils.isOfflinePlayer) {

                listener?.onStatementArrives(jsonObj)
            }

            // Requires verb.display to exist, otherwise getJSONObject throws; a missing en-US
            // entry gives an empty string, which matches neither branch.
            val verbStr = jsonObj.getJSONObject("verb").getJSONObject("display").optString("en-US")
            if (verbStr == "completed") {
                // Con cualquier contenido.
                val result = jsonObj.optJSONObject("result")
                if (result != null) {
                    val completion = result.optBoolean("completion", false)
                    // Success defaults to true, so a completed statement with result {} gives
                    // completion false and success true, and onLessonEnd still fires; a statement
                    // with no result object never ends the lesson.
                    val success = result.optBoolean("success", true)
                    if (completion || success) {
                        this.listener?.onLessonEnd(jsonObj)
                    }
                }
            } else if (verbStr == "passed") {
                // Para exam
                val result = jsonObj.optJSONObject("result")
                if (result != null) {
                    // For passed, only an explicit completion of true counts, so a result holding
                    // just success true does not end the lesson.
                    val completion = result.optBoolean("completion", false)
                    if (completion) {
                        this.listener?.onLessonEnd(jsonObj)
                    }
                }
            }
        }
    }
}
