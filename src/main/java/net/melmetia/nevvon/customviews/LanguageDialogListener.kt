/*
 * These are callbacks for the language dialog's main button; the empty default body means
 * implementers need not override it.
 */
package net.melmetia.nevvon.customviews

interface LanguageDialogListener {
    fun onMainButtonClick() {}
}
