/*
 * Runs a full-screen CameraKit camera where the user can toggle the flash and night icons, flip
 * between the back and front lenses, take a picture or pick one from the gallery. onCreate sends
 * all six buttons to onClick. onResume starts the camera and reapplies settings from the flag
 * fields, and onPause stops it. A capture goes into PreviewHolder and a gallery pick into
 * GalleryHolder, each cleared first, before PreviewActivity starts with a "Source" extra naming
 * which holder to read.
 */
package net.melmetia.nevvon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.wonderkiln.camerakit.CameraKit

import kotlinx.android.synthetic.main.activity_camera.*

import net.melmetia.nevvon.helpers.GalleryHolder
import net.melmetia.nevvon.helpers.PreviewHolder

class CameraActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * True once the flip animation toward the front lens has ended; decides which way the next
     * flip tap turns.
     */
    private var mFrontCameraFlag = false
    private var mNightFlag = 0 // 0 - off, 1 - on
    private var mFlashFlag = 1 // 0 - on, 1 - off, 2 - auto

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        findViewById<ImageButton>(R.id.camera_cancel_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.camera_night_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.camera_flash_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.capture_image).setOnClickListener (this)
        findViewById<ImageButton>(R.id.camera_gallery_btn).setOnClickListener(this)
        findViewById<Button>(R.id.camera_flip_btn).setOnClickListener(this)
    }

    /**
     * The camera is started anew on every resume, so flash and icons are set again from the flags
     * after start(), and a mode chosen before a pause survives it; with the default mFlashFlag of
     * 1 the camera opens with flash off.
     */
    override fun onResume() {
        super.onResume()
        camera_view.start()

        camera_view.setJpegQuality(100)
        camera_view.setMethod(1)
        camera_view.setPinchToZoom(true)
        camera_view.setFocus(3)

        when(mFlashFlag) {
            0 -> {
                camera_flash_btn.setImageResource(R.drawable.flash_icon)
                camera_view.setFlash(CameraKit.Constants.FLASH_ON)
            }
            1 -> {
                camera_flash_btn.setImageResource(R.drawable.no_flash_icon)
                camera_view.setFlash(CameraKit.Constants.FLASH_OFF)
            }
            2 -> {
                camera_flash_btn.setImageResource(R.drawable.auto_flash_icon)
                camera_view.setFlash(CameraKit.Constants.FLASH_AUTO)
            }
        }

        when(mNightFlag) {
            0 -> camera_night_btn.setImageResource(R.drawable.night_mode_off)
            1 -> camera_night_btn.setImageResource(R.drawable.night_mode_on)
        }
    }

    /**
     * Stops the camera before the superclass pause, while the activity is still resumed.
     */
    override fun onPause() {
        camera_view.stop()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any launched activity returning result code 101 closes this screen, whatever its request
        // code, and this check runs before the gallery branch.
        if(resultCode == 101) finish()
        // Request code 102 matches the gallery chooser started in onClick; a cancelled pick or a
        // missing URI does nothing.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                val uri = data.data
                // The previous gallery bitmap is released before the new one is decoded and stored
                // for PreviewActivity.
                GalleryHolder.dispose()
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                GalleryHolder.bitmap = bitmap

                val intent = Intent(this, PreviewActivity::class.java)
                intent.putExtra("Source","GALLERY")
                startActivityForResult(intent, 1)
            }
        }
    }

    /**
     * A null view or an unknown id matches no branch.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.camera_cancel_btn -> { onBackPressed() }

            R.id.camera_night_btn -> {
                // Toggles between 0 and 1 and swaps the icon; onResume restores that icon from the
                // flag.
                when(mNightFlag) {
                    0 -> {
                        mNightFlag = 1
                        camera_night_btn.setImageResource(R.drawable.night_mode_on)
                    }
                    1 -> {
                        mNightFlag = 0
                        camera_night_btn.setImageResource(R.drawable.night_mode_off)
                    }
                }
            }

            R.id.camera_flash_btn -> {
                // Each tap moves one step from off (1) to auto (2) to on (0) and back to off,
                // changing the icon and the camera flash together.
                when(mFlashFlag) {
                    0 -> {
                        mFlashFlag = 1
                        camera_flash_btn.setImageResource(R.drawable.no_flash_icon)
                        camera_view.setFlash(CameraKit.Constants.FLASH_OFF)
                    }
                    1 -> {
                        mFlashFlag = 2
                        camera_flash_btn.setImageResource(R.drawable.auto_flash_icon)
                        camera_view.setFlash(CameraKit.Constants.FLASH_AUTO)
                    }
                    2 -> {
                        mFlashFlag = 0
                        camera_flash_btn.setImageResource(R.drawable.flash_icon)
                        camera_view.setFlash(CameraKit.Constants.FLASH_ON)
                    }
                }
            }

            R.id.capture_image -> {
                // Runs once the picture is ready: the old preview is cleared, the new image and
                // the camera's capture size are stored, then the preview opens with request code
                // 1.
                camera_view.captureImage { cameraKitImage ->
                    PreviewHolder.dispose()
                    PreviewHolder.ckImage = cameraKitImage
                    PreviewHolder.nativeCaptureSize = camera_view.captureSize

                    val intent = Intent(this, PreviewActivity::class.java)
                    intent.putExtra("Source","CAMERA")
                    startActivityForResult(intent, 1)
                }
            }

            R.id.camera_gallery_btn -> {
                val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                galleryIntent.type = "image/*"
                startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.gallery_selector)), 102)
            }

            R.id.camera_flip_btn -> {
                // Lens and flag change only in the end action, after the 500 ms turn of the outer
                // icon, so the inner icon, facing and flag switch together.
                if(!mFrontCameraFlag) {
                    outter_cam_flip_img.animate()
                        .rotationY(180F)
                        .withLayer()
                        .setDuration(500)
                        .withEndAction {
                            inner_cam_flip_img.setImageResource(R.drawable.inner_flip_camera_icon_2)
                            camera_view.setFacing(CameraKit.Constants.FACING_FRONT)
                            mFrontCameraFlag = true
                        }
                        .start()
                } else {
                    outter_cam_flip_img.animate()
                            .rotationY(0F)
                            .withLayer()
                            .setDuration(500)
                            .withEndAction {
                                inner_cam_flip_img.setImageResource(R.drawable.inner_flip_camera_icon_1)
                                camera_view.setFacing(CameraKit.Constants.FACING_BACK)
                                mFrontCameraFlag = false
                            }
                            .start()
                }
            }
        }
    }
}
