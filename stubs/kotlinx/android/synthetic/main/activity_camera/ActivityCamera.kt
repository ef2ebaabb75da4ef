// Stand-in for Kotlin Android Extensions (cannot run with Maven): the activity_camera views that
// CameraActivity reads as properties.
package kotlinx.android.synthetic.main.activity_camera

import android.app.Activity
import android.widget.ImageButton
import android.widget.ImageView
import com.wonderkiln.camerakit.CameraView
import net.melmetia.nevvon.R

val Activity.camera_view: CameraView get() = findViewById(R.id.camera_view)
val Activity.camera_flash_btn: ImageButton get() = findViewById(R.id.camera_flash_btn)
val Activity.camera_night_btn: ImageButton get() = findViewById(R.id.camera_night_btn)
val Activity.outter_cam_flip_img: ImageView get() = findViewById(R.id.outter_cam_flip_img)
val Activity.inner_cam_flip_img: ImageView get() = findViewById(R.id.inner_cam_flip_img)
