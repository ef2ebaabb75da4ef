/*
 * Dialog button listener that closes the dialog it belongs to when clicked.
 */
package net.melmetia.nevvon.fragments

import android.content.DialogInterface

private object HomeFragmentCWLessonClickDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
