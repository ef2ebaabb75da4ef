/*
 * Stacks equal-weight square dots vertically. setCount rebuilds the dots, and setActiveStep
 * colours every dot up to the stored step green and the rest grey.
 */
package net.melmetia.nevvon.customviews

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * The lesson timeline: one dot per step, the steps up to the active one filled.
 */
class SequenceLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var mActiveStep = 0

    init {
        orientation = VERTICAL
    }

    fun setCount(count: Int) {
        removeAllViews()
        val size = (12 * resources.displayMetrics.density).toInt()
        // 0..count is inclusive, so a count of 3 adds four dots.
        for (i in 0..count) {
            addView(View(context), LayoutParams(size, size, 1f))
        }
        // Reapplies the stored step so the rebuilt dots keep their colours.
        setActiveStep(mActiveStep)
    }

    fun setActiveStep(step: Int) {
        mActiveStep = step
        for (i in 0 until childCount) {
            getChildAt(i).setBackgroundColor(if (i <= step) Color.rgb(27, 94, 32) else Color.LTGRAY)
        }
    }
}
