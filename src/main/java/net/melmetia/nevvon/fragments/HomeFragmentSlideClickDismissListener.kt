/*
 * Dialog button listener whose only action is dismissing the dialog it belongs to.
 */
package net.melmetia.nevvon.fragments

import android.content.DialogInterface

private object HomeFragmentSlideClickDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
