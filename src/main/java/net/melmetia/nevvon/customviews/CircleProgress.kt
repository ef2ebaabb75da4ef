/*
 * Draws a percentage ring whose grey track, green arc and centred number all scale with the view's
 * size. setProgress clamps the value to 0..100 and invalidates, so onDraw repaints from mProgress.
 */
package net.melmetia.nevvon.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills clockwise with the course's progress, 0 to 100, and shows the percent.
 */
class CircleProgress(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var mProgress = 0

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setProgress(value: Int) {
        mProgress = value.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The oval is inset by the stroke width on each side so the thick arc stays inside the
        // view.
        val stroke = width / 10f
        val oval = RectF(stroke, stroke, width - stroke, height - stroke)
        mPaint.strokeWidth = stroke
        mPaint.color = Color.LTGRAY
        canvas.drawArc(oval, 0f, 360f, false, mPaint)
        mPaint.color = Color.rgb(27, 94, 32)
        // Starts at twelve o'clock and sweeps 3.6 degrees per percent, so 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90f, mProgress * 3.6f, false, mPaint)
        mTextPaint.textSize = height / 4f
        canvas.drawText("$mProgress%", width / 2f, height / 2f + mTextPaint.textSize / 3, mTextPaint)
    }
}
