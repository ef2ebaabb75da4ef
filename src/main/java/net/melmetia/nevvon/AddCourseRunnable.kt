/*
 * Shows a Courses dialog that cannot be cancelled and carries the given message. Only pressing
 * Understood calls addCourse with courseId parsed as an Int. A null message or a non-numeric
 * courseId throws.
 */
package net.melmetia.nevvon

import androidx.appcompat.app.AlertDialog

class AddCourseRunnable(private val activity: MainActivity,
                        private val message:String?,
                        private val courseId:String) : Runnable{
    override fun run() {

        AlertDialog.Builder(activity).setTitle("Courses").apply {
            setMessage(message!!).setPositiveButton("Understood"){ dialog, _ ->
                activity.addCourse(courseId.toInt())
                dialog.dismiss()
            }.setCancelable(false).create().show()
        }
    }
}
