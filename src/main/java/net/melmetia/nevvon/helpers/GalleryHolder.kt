/*
 * Holds one shared Bitmap reference, released when dispose sets it to null.
 */
package net.melmetia.nevvon.helpers

import android.graphics.Bitmap

class GalleryHolder {
    companion object {
        var bitmap: Bitmap? = null

        fun dispose() {
            bitmap = null
        }
    }
}
