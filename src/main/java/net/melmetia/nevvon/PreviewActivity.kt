/*
 * Shows an image in a crop view and hands the cropped bitmap back through GalleryHolder. onCreate
 * picks the source bitmap from PreviewHolder or GalleryHolder by the "Source" extra and wires the
 * buttons. Save starts an asynchronous crop whose completion callback stores the result, sets
 * result code 101 and goes back, while Cancel goes back without setting a result.
 */
package net.melmetia.nevvon

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.theartofdev.edmodo.cropper.CropImageView
import com.wonderkiln.camerakit.CameraKitImage

import net.melmetia.nevvon.customviews.CustomButton
import net.melmetia.nevvon.helpers.GalleryHolder
import net.melmetia.nevvon.helpers.PreviewHolder

class PreviewActivity : AppCompatActivity(), View.OnClickListener, CropImageView.OnCropImageCompleteListener {

    var ckImage: CameraKitImage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        val intent = this.intent
        val extras = intent.extras
        // Only "CAMERA" and "GALLERY" load an image; a missing or other value leaves the crop view
        // empty, though the listeners below are still attached.
        when(extras?.getString("Source")) {
            "CAMERA" -> {
                val ckImage: CameraKitImage? = PreviewHolder.ckImage
                if (ckImage != null) {
                    findViewById<CropImageView>(R.id.preview_image).setImageBitmap(ckImage.bitmap)
                }
            }
            "GALLERY" -> {
                val bitmap: Bitmap? = GalleryHolder.bitmap
                if (bitmap != null) {
                    findViewById<CropImageView>(R.id.preview_image).setImageBitmap(bitmap)
                }
            }
        }
        findViewById<CropImageView>(R.id.preview_image).setOnCropImageCompleteListener(this)
        findViewById<CustomButton>(R.id.cancel_btn).setOnClickListener(this)
        findViewById<CustomButton>(R.id.save_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.cancel_btn -> {
                GalleryHolder.dispose()
                this.onBackPressed()
            }
            R.id.save_btn -> {
                // Return the crop image to the gallery
                findViewById<CropImageView>(R.id.preview_image).getCroppedImageAsync()
            }
        }
    }

    override fun onCropImageComplete(view: CropImageView?, result: CropImageView.CropResult?) {
        // dispose runs before the assignment, so the cropped bitmap is what GalleryHolder holds
        // afterwards; a null result leaves the bitmap null.
        GalleryHolder.dispose()
        GalleryHolder.bitmap = result?.bitmap
        this.setResult(101)
        this.onBackPressed()
    }
}
