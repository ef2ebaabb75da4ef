/*
 * Shows an HTML text in a WebView inside a modal dialog that its button dismisses. show inflates
 * the layout, loads the text, wires the button, and then builds, configures and displays the
 * Dialog, which it keeps in mDialog. getDialog returns that same instance, so it must be called
 * only after show, because mDialog is lateinit.
 */
package net.melmetia.nevvon.customviews

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import net.melmetia.nevvon.R

class TermsDialog {
    private lateinit var mDialog: Dialog

    @JvmOverloads
    public fun show(context: Context, terms : CharSequence?= null, cancelable : Boolean = false,
                    cancelListener : DialogInterface.OnCancelListener? = null) :Dialog{
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val termsDialogView: View = inflater.inflate(R.layout.terms_dialog, null)
        val termsView : WebView = termsDialogView.findViewById(R.id.terms_dialog_webview)!!
        val termsBtn : CustomButton = termsDialogView.findViewById(R.id.terms_dialog_btn)!!

        // A call without terms renders an empty page.
        termsView.loadDataWithBaseURL("", terms?.toString() ?: "", "text/html", "UTF-8", "")

        // The listener reads mDialog only at click time, so assigning it below, before any click
        // can happen, is enough.
        termsBtn.setOnClickListener {
            mDialog.dismiss()
        }

        mDialog = Dialog(context, R.style.NewDialog)
        mDialog.setContentView(termsDialogView)
        mDialog.setCancelable(cancelable)
        mDialog.setOnCancelListener(cancelListener)
        mDialog.show()

        return mDialog
    }

    public fun getDialog(): Dialog {
        return mDialog
    }

}
