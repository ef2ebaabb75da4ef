/*
 * Supplies the pages of a ViewPager slider, one per Lesson, and routes each page's button to an
 * OnClickHomeSlideListener. instantiateItem inflates a home_slider_item, adds it to the container
 * and returns that same view as the page key. isViewFromObject compares keys by equality, and
 * destroyItem removes the key from the container. Both cast the key to RelativeLayout, so the
 * layout's root must be one.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter

import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Lesson

class HomeImgAdapter(context: Context,
                      private var mItems: ArrayList<Lesson>,
                      private var mListener: OnClickHomeSlideListener) : PagerAdapter(), View.OnClickListener {

    /**
     * These view fields are reassigned on every instantiateItem call, so they refer only to the
     * views of the most recently created page.
     */
    private lateinit var mBackground: ImageView
    private lateinit var mHeader: CustomTextView
    private lateinit var mCourseTitle: CustomTextView
    private lateinit var mModuleTitle: CustomTextView
    private lateinit var mLessonTitle: CustomTextView
    private lateinit var mTitleLayout: LinearLayout
    private lateinit var mBtn: Button

    private var mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return mItems.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val itemView = mLayoutInflater.inflate(R.layout.home_slider_item, container, false)
        mBackground = itemView.findViewById(R.id.home_slider_item_background)
        mHeader = itemView.findViewById(R.id.home_slider_item_header)
        mCourseTitle = itemView.findViewById(R.id.home_slider_item_course_title)
        mModuleTitle = itemView.findViewById(R.id.home_slider_item_module_title)
        mLessonTitle = itemView.findViewById(R.id.home_slider_item_lesson_title)
        mTitleLayout = itemView.findViewById(R.id.home_slider_item_title_layout)
        mBtn = itemView.findViewById(R.id.home_slider_item_btn)
        // The adapter itself receives the button clicks of every page.
        mBtn.setOnClickListener(this)
        val item = mItems[position]
        // A Lesson with id 0 shows the default slider image and hides the header, the course and
        // module titles, and the title layout. Any other lesson fills in its course, module and
        // lesson titles instead.
        if (item.id == 0) {
            mBackground.setImageResource(R.drawable.slider_img)
            mHeader.visibility = View.GONE
            mCourseTitle.visibility = View.GONE
            mModuleTitle.visibility = View.GONE
            mTitleLayout.visibility = View.GONE
        } else {
            mCourseTitle.text = "Course: ${item.courseName}"
            mModuleTitle.text = "Module: ${item.moduleName}"
            mLessonTitle.text = item.title
        }

        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as RelativeLayout)
    }

    /**
     * Only clicks on the slide button are forwarded. The listener receives no position, so it
     * cannot tell which page was tapped.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.home_slider_item_btn -> {
                mListener.onSlideClick()
            }
        }
    }

    interface OnClickHomeSlideListener {
        fun onSlideClick()
    }
}
