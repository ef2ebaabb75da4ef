/*
 * Dismisses the dialog on any button press, ignoring which button was pressed.
 */
package net.melmetia.nevvon

import android.content.DialogInterface

object LockedLessonDismissListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
