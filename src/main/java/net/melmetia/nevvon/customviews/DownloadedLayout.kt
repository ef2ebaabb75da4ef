/*
 * Builds a titled row of downloaded lessons in code, filling it once in createView. The lessons
 * are JSONObject items shown in a horizontal list through DownloadedRecyclerViewAdapter. A tapped
 * lesson is passed to the OnDownloadedLessonClickListener given at construction. The title and
 * list cannot be changed after construction.
 */
package net.melmetia.nevvon.customviews

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.DownloadedRecyclerViewAdapter
import org.json.JSONObject

class DownloadedLayout : LinearLayout {

    private lateinit var mLessonsTitle: CustomTextView
    private lateinit var mLessonsSlider: RecyclerView
    private lateinit var mListener: OnDownloadedLessonClickListener

    /**
     * Every constructor needs the title, lessons and listener, and none takes just (Context,
     * AttributeSet), so this view can only be created in code.
     */
    @JvmOverloads
    constructor(context: Context, title: String, lessons: ArrayList<JSONObject>, listener: OnDownloadedLessonClickListener, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr){
        createView(title, lessons, listener)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, title: String, lessons: ArrayList<JSONObject>, listener: OnDownloadedLessonClickListener,
                attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        createView(title, lessons, listener)
    }

    private fun createView(title: String, lessons: ArrayList<JSONObject>, listener: OnDownloadedLessonClickListener) {
        // Inflating into this must come before the two findViewById calls, because they search the
        // children it attaches.
        inflate(context, R.layout.downloaded_layout, this)
        mLessonsTitle = findViewById(R.id.dloaded_title)
        mLessonsSlider = findViewById(R.id.dloaded_slider)
        mListener = listener
        mLessonsTitle.text = title
        // The list scrolls sideways in normal, unreversed order.
        mLessonsSlider.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mLessonsSlider.adapter = DownloadedRecyclerViewAdapter(lessons, object : DownloadedRecyclerViewAdapter.OnItemClickListener{
            override fun onItemClick(item: JSONObject) {
                // The adapter's JSONObject is passed on unchanged; reading its fields is left to
                // the listener.
                mListener.onDownloadedLessonClick(item)
            }
        })
    }

    /**
     * The host that creates this layout implements this to react to a lesson tap.
     */
    interface OnDownloadedLessonClickListener {
        fun onDownloadedLessonClick(item: JSONObject)
    }
}
