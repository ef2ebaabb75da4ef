/*
 * Dialog button listener that dismisses its dialog and does nothing when given null.
 */
package net.melmetia.nevvon.fragments

import android.content.DialogInterface

private object HomeFragmentOnClickNullSafeDismissListener5 : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
