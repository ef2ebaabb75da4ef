package net.melmetia.nevvon

import androidx.appcompat.app.AlertDialog

/**
 * Must run on the main thread because it builds and shows a dialog. Passes false to blockCourse,
 * so the course is marked no longer blocked.
 */
class UnblockCourseRunnable(private val activity: MainActivity,
                            private val message:String?,
                            private val courseId:String?) : Runnable{
    override fun run() {

        // The dialog cannot be cancelled, so it closes only through OK, which always calls
        // blockCourse first.
        AlertDialog.Builder(activity).setTitle("Courses").apply {
            // Throws if message is null, or if courseId is null or not an integer.
            setMessage(message!!).setPositiveButton(R.string.ok){ dialog, _ ->
                activity.blockCourse(courseId!!.toInt(),false)
                dialog.dismiss()
            }.setCancelable(false).create().show()
        }
    }
}
