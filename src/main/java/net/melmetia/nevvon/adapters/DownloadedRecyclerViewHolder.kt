/*
 * Keeps the image view and four text views of a downloaded_slider_item card, looked up by id once
 * when the holder is built. bind attaches a click handler that reports the bound record.
 */
package net.melmetia.nevvon.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import org.json.JSONObject

class DownloadedRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var mImage: RoundedImageView
    lateinit var mAgencyTitle: CustomTextView
    lateinit var mCourseTitle: CustomTextView
    lateinit var mModuleTitle: CustomTextView
    lateinit var mLessonTitle: CustomTextView

    init {
        mImage = itemView.findViewById(R.id.dloaded_slider_image)
        mAgencyTitle = itemView.findViewById(R.id.dloaded_agency_title)
        mCourseTitle = itemView.findViewById(R.id.dloaded_course_title)
        mModuleTitle = itemView.findViewById(R.id.dloaded_module_title)
        mLessonTitle = itemView.findViewById(R.id.dloaded_lesson_title)
    }


    /**
     * Runs on every bind. The new listener replaces the previous one, so a recycled card reports
     * only its current record.
     */
    fun bind(item: JSONObject, listener: DownloadedRecyclerViewAdapter.OnItemClickListener) {
        itemView.setOnClickListener{
            listener.onItemClick(item)
        }
    }

}
