/*
 * Holds the views of one lesson row and attaches its click handlers. The constructor looks up
 * every child view once by id from lesson_list_item, and the adapter then sets these views
 * directly on each bind. bind connects the row and its download button to the adapter's
 * OnItemClickListener for the given Lesson.
 */
package net.melmetia.nevvon.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Lesson

class LessonsRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var mThumb: RoundedImageView
    lateinit var mTitle: CustomTextView
    lateinit var mPlayIcon: ImageView
    lateinit var mDoneImg : ImageView
    lateinit var mDloadBtn: ImageView
    lateinit var mThumbCover: ImageView
    lateinit var mLikeImg: ImageView
    lateinit var mDislikeImg: ImageView
    lateinit var mDurLabel: CustomTextView
    lateinit var mDurBar: ImageView

    /**
     * Each lookup runs once per holder rather than on every bind, and the inflated layout must
     * contain all ten ids.
     */
    init {
        mThumb = itemView.findViewById(R.id.lesson_item_thumbnail)
        mTitle = itemView.findViewById(R.id.lesson_item_title)
        mPlayIcon = itemView.findViewById(R.id.lesson_item_playIcon)
        mDoneImg = itemView.findViewById(R.id.lesson_item_doneImg)
        mDloadBtn = itemView.findViewById(R.id.lesson_item_dload_btn)
        mThumbCover = itemView.findViewById(R.id.lesson_item_thumbCover)
        mLikeImg = itemView.findViewById(R.id.lesson_item_likeImg)
        mDislikeImg = itemView.findViewById(R.id.lesson_item_dislikeImg)
        mDurLabel = itemView.findViewById(R.id.lesson_item_duration_label)
        mDurBar = itemView.findViewById(R.id.lesson_item_duration_bar)
    }

    /**
     * Each setOnClickListener call replaces the handler set before it. Because of that, a row tap
     * calls onItemClick, and a download tap calls onDownloadLessonClick with the button view, both
     * for the lesson passed to the latest bind.
     */
    fun bind(item: Lesson, listener: LessonsRecyclerViewAdapter.OnItemClickListener) {
        itemView.setOnClickListener {
            listener.onItemClick(item)
        }
        mDloadBtn.setOnClickListener {
            listener.onDownloadLessonClick(item,it)
        }
    }
}
