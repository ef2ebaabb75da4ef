// Stand-in for CameraKit (not served here): the constants CameraActivity passes to CameraView.
package com.wonderkiln.camerakit

object CameraKit {
    object Constants {
        const val FACING_BACK = 0
        const val FACING_FRONT = 1

        const val FLASH_OFF = 0
        const val FLASH_ON = 1
        const val FLASH_AUTO = 2
    }
}
