/*
 * Holds the child views of one quickstart slider row, looked up once when the holder is created,
 * so the adapter can fill them on each bind without searching the row again.
 */
package net.melmetia.nevvon.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Lesson

class QuickstartRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var mImage: RoundedImageView
    lateinit var mModuleTitle: CustomTextView
    lateinit var mLessonTitle: CustomTextView
    lateinit var mLessonDuration: CustomTextView

    init {
        mImage = itemView.findViewById(R.id.qs_slider_image)
        mModuleTitle = itemView.findViewById(R.id.qs_module_title)
        mLessonTitle = itemView.findViewById(R.id.qs_lesson_title)
        mLessonDuration = itemView.findViewById(R.id.qs_lesson_duration)
    }

    /**
     * Runs on every rebind, so the row's click handler is replaced each time and always reports
     * the Lesson currently shown.
     */
    fun bind(item: Lesson, listener: QuickstartRecylerViewAdapter.OnItemClickListener) = with(itemView){
        setOnClickListener { listener.onItemClick(item) }
    }
}
