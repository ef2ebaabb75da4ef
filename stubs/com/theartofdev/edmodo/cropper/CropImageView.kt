// Stand-in for Android Image Cropper (not served here): an ImageView that crops its bitmap to a
// crop window, which is the whole image.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

class CropImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var source: Bitmap? = null
    private var window = Rect()
    private var listener: OnCropImageCompleteListener? = null

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        source = bm
        window = if (bm != null) Rect(0, 0, bm.width, bm.height) else Rect()
    }

    fun setOnCropImageCompleteListener(listener: OnCropImageCompleteListener?) {
        this.listener = listener
    }

    /**
     * Crops on a worker thread and reports on the main thread. Without an image the result
     * carries a null bitmap.
     */
    fun getCroppedImageAsync() {
        val src = source
        val crop = Rect(window)
        Thread {
            val cropped = src?.let { Bitmap.createBitmap(it, crop.left, crop.top, crop.width(), crop.height()) }
            Handler(Looper.getMainLooper()).post {
                listener?.onCropImageComplete(this, CropResult(cropped))
            }
        }.start()
    }

    class CropResult(val bitmap: Bitmap?)

    interface OnCropImageCompleteListener {
        fun onCropImageComplete(view: CropImageView?, result: CropResult?)
    }
}
