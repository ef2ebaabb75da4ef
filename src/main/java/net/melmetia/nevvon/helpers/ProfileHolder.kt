/*
 * Holds profile state shared across screens: a bitmap, the language list, the chosen language and
 * a language-changed flag.
 */
package net.melmetia.nevvon.helpers

import android.graphics.Bitmap
import net.melmetia.nevvon.model.Language

class ProfileHolder {
    companion object {
        var bitmap: Bitmap? = null
        var langList: ArrayList<Language>? = null
        var selectedLang: Language? = null
        /**
         * Stays true until dispose resets it; the two narrower dispose methods leave this flag and
         * the bitmap untouched.
         */
        var langChanged = false

        fun disposeLanguages() {
            langList = null
        }

        fun disposeLanguage() {
            selectedLang = null
        }

        fun dispose() {
            bitmap = null
            langList = null
            selectedLang = null
            langChanged = false
        }
    }
}
