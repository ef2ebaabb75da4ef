/*
 * Shows the overlay between lessons when a lesson ends. It names the finished lesson and the next
 * one, grows a progress bar over ten seconds and counts down the label. When the count ends, it
 * calls setNextLesson.
 */
package net.melmetia.nevvon

import android.content.res.Resources
import android.os.CountDownTimer
import android.view.View
import android.widget.RelativeLayout
import net.melmetia.nevvon.customviews.CustomTextView

class LessonEndRunnable(private val activity: ModuleDetailActivity) : Runnable{
    override fun run() {

        activity.findViewById<RelativeLayout>(R.id.next_lesson_view).visibility = View.VISIBLE
        activity.findViewById<CustomTextView>(R.id.next_lesson_completed_label).text = "You completed ${activity.mLessons[activity.mActualLesson].title}"
        activity.findViewById<CustomTextView>(R.id.next_lesson_countdown).text = "Next lesson will start in 10 sec"
        // mLessons must hold an entry at mActualLesson+1, or this lookup throws.
        activity.findViewById<CustomTextView>(R.id.next_lesson_title).text = activity.mLessons[activity.mActualLesson+1].title
        val density = Resources.getSystem().displayMetrics.density
        // The scale grows by 250 times the screen density, so at density 2 it grows by 500, over
        // the same 10000 ms as the timer.
        activity.findViewById<View>(R.id.next_lesson_bar).animate().scaleXBy(250*density).setDuration(10000).start()

        // Counts down 10 seconds, then moves on to the next lesson
        object : CountDownTimer(10000,1000){

            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 9950 ms left shows 9 sec.
                activity.findViewById<CustomTextView>(R.id.next_lesson_countdown).text = "Next lesson will start in ${(millisUntilFinished/1000)} sec"
            }

            override fun onFinish() {
                activity.setNextLesson()
            }

        }.start()
    }

}
