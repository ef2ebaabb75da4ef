/*
 * Dialog button listener that dismisses its dialog whichever button triggered the click.
 */
package net.melmetia.nevvon.fragments

import android.content.DialogInterface

private object HomeFragmentResultDismissListener1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
