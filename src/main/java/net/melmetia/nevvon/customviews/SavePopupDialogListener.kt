/*
 * These are callbacks for the save popup's two choices; the empty defaults let an implementer
 * handle only one of them.
 */
package net.melmetia.nevvon.customviews

interface SavePopupDialogListener {
    fun onSaveButtonClick() {}
    fun onDiscardButtonClick() {}
}
