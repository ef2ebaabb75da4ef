/*
 * Shows a dialog whose web view renders the contact form markup held by Utils, with JavaScript
 * enabled and a close button. Each show call inflates a fresh view, builds a new Dialog and stores
 * it, so the dialog getter and the close click act on the most recent one. Reading either before
 * the first show throws, because the fields are lateinit.
 */
package net.melmetia.nevvon.customviews

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils

class ContactFormDialog : View.OnClickListener{

//    Utils
    private lateinit var mUtils: Utils

//    Dialog
    private lateinit var mDialog: Dialog

//    Dialog view components
    private lateinit var mWebview: WebView

    /**
     * JvmOverloads lets Java callers pass only a context, or a context and the cancelable flag,
     * with defaults for the rest.
     */
    @JvmOverloads
    fun show(context: Context, cancelable: Boolean = false, cancelListener: DialogInterface.OnCancelListener? = null): Dialog {

        val layotInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layotInflater.inflate(R.layout.contact_form_layout, null)

        mUtils = Utils(context)

//        Close btn
        mView.findViewById<ImageButton>(R.id.contact_form_close_btn).setOnClickListener(this)

        mWebview = mView.findViewById<WebView>(R.id.contact_form_webView)

//        Enable JavaScript
        val webSettings:WebSettings = mWebview.settings
        webSettings.javaScriptEnabled = true

        mWebview.webViewClient = WebViewClient()
        mWebview.webChromeClient = WebChromeClient()

        // The stored string is rendered as HTML content rather than fetched as a URL, and a null
        // or blank value leaves the web view empty.
        if(!mUtils.mContactFormUrlStr.isNullOrBlank()){
            mWebview.loadDataWithBaseURL("", mUtils.mContactFormUrlStr.toString(), "text/html", "UTF-8", "")
        }

        mDialog = Dialog(context, R.style.NewDialog)

        mDialog.setContentView(mView)
        mDialog.setCancelable(cancelable)
        mDialog.setOnCancelListener(cancelListener)
        mDialog.show()
        return mDialog
    }

    val dialog: Dialog
        get() = mDialog

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.contact_form_close_btn -> {
                mDialog.dismiss()
            }
        }
    }

}
