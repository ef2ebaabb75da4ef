/*
 * Shows a progress dialog with an optional title and hands it back to the caller, who must dismiss
 * it. The show overloads default the title to null, cancelable to false and the cancel listener to
 * null. All of them end in the four-argument version, which builds a fresh Dialog on each call and
 * keeps only the latest one in mDialog.
 */
package net.melmetia.nevvon.customviews

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import net.melmetia.nevvon.R

class MyProgressDialog {

    private lateinit var mDialog: Dialog

    /**
     * Returns null until show has run once, instead of throwing as reading the lateinit field
     * directly would.
     */
    val dialog: Dialog?
        get() = if (::mDialog.isInitialized) mDialog else null

    fun show(context: Context): Dialog {
        return show(context, null)
    }

    fun show(context: Context, title: CharSequence?): Dialog {
        return show(context, title, false)
    }

    fun show(context: Context, title: CharSequence?, cancelable: Boolean): Dialog {
        return show(context, title, cancelable, null)
    }

    fun show(context: Context, title: CharSequence?, cancelable: Boolean,
             cancelListener: DialogInterface.OnCancelListener?): Dialog {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.my_progress_dialog, null)
        val progressTitle = view.findViewById<CustomTextView>(R.id.progress_title)

        // isBlank already covers empty text, so a null, "" or "   " title all hide the title view.
        if (title == null || title.isEmpty() || title.isBlank()) {
            progressTitle.visibility = View.GONE
        } else {
            progressTitle.visibility = View.VISIBLE
            progressTitle.text = title
        }

        mDialog = Dialog(context, R.style.NewDialog)
        mDialog.setContentView(view)
        mDialog.setCancelable(cancelable)
        mDialog.setOnCancelListener(cancelListener)
        mDialog.show()

        return mDialog
    }
}
