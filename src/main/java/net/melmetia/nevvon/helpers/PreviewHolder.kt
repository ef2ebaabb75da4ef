/*
 * Passes a captured CameraKit image, its native capture size and a timing value between screens;
 * dispose clears the references and zeroes the timing.
 */
package net.melmetia.nevvon.helpers

import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.Size

class PreviewHolder {
    companion object {
        var ckImage: CameraKitImage? = null
        var nativeCaptureSize: Size? = null
        var timeToCallback: Long = 0

        fun dispose() {
            ckImage = null
            nativeCaptureSize = null
            timeToCallback = 0
        }
    }
}
