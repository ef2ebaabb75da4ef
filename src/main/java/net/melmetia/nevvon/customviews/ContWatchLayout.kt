/*
 * Builds a titled, horizontally scrolling row of lessons from a title, a list and a click
 * listener, all passed to the constructor. Every constructor chain ends in createView. It inflates
 * the row's layout into this view, fills the title and gives the slider a quickstart adapter whose
 * clicks are forwarded to the caller's listener.
 */
package net.melmetia.nevvon.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.QuickstartRecylerViewAdapter
import net.melmetia.nevvon.model.Lesson

class ContWatchLayout : LinearLayout {

    private lateinit var mLessonsTitle: CustomTextView
    private lateinit var mLessonsSlider: RecyclerView

//    Constructor
    constructor(context: Context, title: String, lessonsList: ArrayList<Lesson>, listener: OnCWLessonClickListener) : this(context, title, lessonsList, listener, null)
    constructor(context: Context, title: String, lessonsList: ArrayList<Lesson>, listener: OnCWLessonClickListener, attr: AttributeSet?) : this(context, title, lessonsList, listener, attr, 0)
    /**
     * The shorter constructors delegate here with a null AttributeSet and zero style, so instances
     * created in code get no XML attributes.
     */
    constructor(context: Context, title: String, lessonsList: ArrayList<Lesson>, listener: OnCWLessonClickListener, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle) {
        createView(title, lessonsList, listener)
    }
    constructor(context: Context, title: String, lessonsList: ArrayList<Lesson>, listener: OnCWLessonClickListener, attr: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attr, defStyle, defStyleRes) {
        createView(title, lessonsList, listener)
    }

//    Custom Listener
    interface OnCWLessonClickListener{
        fun onCWLessonClick(item: Lesson)
    }
    private lateinit var mListener: OnCWLessonClickListener

    /**
     * Inflation must come before the two findViewById calls, since both views live in the inflated
     * layout. The listener is stored before the adapter exists, and the adapter's click object
     * reads it at click time.
     */
    private fun createView(title: String, lessonsList: ArrayList<Lesson>, listener: OnCWLessonClickListener) {

//        Inflate layout
        LinearLayout.inflate(context, R.layout.cont_watch_layout, this)
        mLessonsTitle = findViewById(R.id.cw_title)
        mLessonsSlider = findViewById(R.id.cw_slider)
        mListener = listener
        
//        Manage layout components
        mLessonsTitle.text = title
        mLessonsSlider.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mLessonsSlider.adapter = QuickstartRecylerViewAdapter(lessonsList, object : QuickstartRecylerViewAdapter.OnItemClickListener{
            override fun onItemClick(item: Lesson) {
                mListener.onCWLessonClick(item)
            }
        })
    }
}
