package net.melmetia.nevvon

import androidx.appcompat.app.AlertDialog

/**
 * Like UnblockCourseRunnable, but its button reads "Understood" and it passes true to
 * blockCourse, so the course is marked blocked.
 */
class BlockCourseRunnable(private val activity: MainActivity,
                          private val message:String?,
                          private val courseId:String?) : Runnable{
    override fun run() {

        // The dialog cannot be cancelled, so it closes only through this button, which always
        // calls blockCourse first.
        AlertDialog.Builder(activity).setTitle("Courses").apply {
            setMessage(message!!).setPositiveButton("Understood"){ dialog, _ ->
                activity.blockCourse(courseId!!.toInt(),true)
                dialog.dismiss()
            }.setCancelable(false).create().show()
        }
    }
}
