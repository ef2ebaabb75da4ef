/*
 * Holds the views of one lesson_list_item row, looked up once by id when the holder is built, so
 * the adapter can restyle them on every bind without searching again. bind replaces the row's
 * click handler, so a tap hands the record that is currently bound to the given listener.
 */
package net.melmetia.nevvon.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import org.json.JSONObject

class DloadDetailRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var mThumb: RoundedImageView
    lateinit var mTitle: CustomTextView
    lateinit var mPlayIcon: ImageView
    lateinit var mDoneImg: ImageView
    lateinit var mDloadBtn: ImageView
    lateinit var mThumbCover: ImageView
    lateinit var mLikeImg: ImageView
    lateinit var mDislikeImg: ImageView
    lateinit var mDurLabel: CustomTextView
    lateinit var mDurBar: ImageView

    /**
     * Each id must exist in the inflated row and point to a view of the declared type. Otherwise
     * the lookup fails here, when the holder is constructed.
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
     * Called from onBindViewHolder on every bind. Setting a new listener replaces the old one, so
     * a recycled row never reports the record it showed before.
     */
    fun bind(item: JSONObject, listener: DloadDetailRecyclerViewAdapter.OnItemClickListener) {
        itemView.setOnClickListener{
            listener.onItemClick(item)
        }
    }

}
