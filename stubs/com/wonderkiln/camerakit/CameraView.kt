// Stand-in for CameraKit (not served here): a camera view with no sensor behind it. Each capture
// is a plain picture of captureSize filled with one colour, handed to the callback on the main
// thread.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var started = false

    val captureSize = Size(640, 480)

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    // Quality, method, zoom, focus, flash and facing change nothing in a one-colour picture.
    fun setJpegQuality(quality: Int) {}

    fun setMethod(method: Int) {}

    fun setPinchToZoom(enabled: Boolean) {}

    fun setFocus(focus: Int) {}

    fun setFlash(flash: Int) {}

    fun setFacing(facing: Int) {}

    /**
     * Like a closed camera, a stopped view takes no picture and never calls back.
     */
    fun captureImage(callback: (CameraKitImage) -> Unit) {
        if (!started) return
        val bitmap = Bitmap.createBitmap(captureSize.width, captureSize.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        Handler(Looper.getMainLooper()).post { callback(CameraKitImage(bitmap)) }
    }
}
