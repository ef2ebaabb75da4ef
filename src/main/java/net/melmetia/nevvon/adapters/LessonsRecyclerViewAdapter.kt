/*
 * Binds each Lesson in mItems to a row inflated from lesson_list_item and styles that row by the
 * lesson's state. onCreateViewHolder inflates the row and stores the parent's Context, and
 * onBindViewHolder then uses that Context for colours and the stored holder views for images and
 * text. A locked lesson is drawn in light grey, and an unlocked one in the green colour resource.
 * Row taps and download-button taps go through the holder's bind to the OnItemClickListener given
 * to the constructor.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import net.melmetia.nevvon.R
import net.melmetia.nevvon.helpers.DownloadsHolder
import net.melmetia.nevvon.model.Lesson

class LessonsRecyclerViewAdapter(var mItems : ArrayList<Lesson>, var mListener: OnItemClickListener) : RecyclerView.Adapter<LessonsRecyclerViewHolder>() {

    /**
     * Set in onCreateViewHolder and read in onBindViewHolder for the green colour, so it must be
     * assigned before any row is bound.
     */
    private lateinit var mContext: Context

    /**
     * Callbacks for a tap on a whole row and for a tap on its download button, which also passes
     * the tapped View.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Lesson)
        fun onDownloadLessonClick(item: Lesson, v: View?)
    }


    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(holder: LessonsRecyclerViewHolder, position: Int){
        val item = mItems[position]
        Picasso.get().load(item.imgUrl).into(holder.mThumb)
        holder.mTitle.text = item.title
        // Locked titles turn light grey, and unlocked ones take the green colour resource; the
        // duration label and bar below follow the same rule.
        holder.mTitle.setTextColor(if(item.locked) Color.LTGRAY else mContext.resources.getColor(R.color.nevvon_darg_green) )
        holder.mPlayIcon.visibility = if(item.locked) View.GONE else View.VISIBLE
        if(item.done)
            holder.mDoneImg.setImageResource(R.drawable.green_check_icon)
        else {
            holder.mDoneImg.setImageResource(R.drawable.color_circle_shape)
            (holder.mDoneImg.drawable as GradientDrawable).setColor(Color.LTGRAY)
        }

        // The button shows only when DownloadsHolder finds no lesson matching all four ids, and a
        // locked lesson gets the grey icon.
        if(DownloadsHolder.findLesson(item.agencyId, item.courseId, item.moduleId, item.id) == null){
            holder.mDloadBtn.visibility = View.VISIBLE
            holder.mDloadBtn.setImageResource(if(item.locked) R.drawable.download_gray_icon else R.drawable.download_icon)
        }else
            holder.mDloadBtn.visibility = View.GONE

        holder.mThumbCover.setImageResource( if(item.locked) R.drawable.ltgrey_round_shape else R.drawable.sldgreen_round_shape )

        // A liked value of 1 turns the like icon green and 2 turns the dislike icon green. Any
        // value other than 0, 1 or 2 sets neither icon, so a recycled row keeps its earlier
        // images.
        when (item.liked){
            0 -> {
                holder.mLikeImg.setImageResource(R.drawable.like_gray_icon)
                holder.mDislikeImg.setImageResource(R.drawable.dislike_gray_icon)
            }
            1 -> {
                holder.mLikeImg.setImageResource(R.drawable.like_green_icon)
                holder.mDislikeImg.setImageResource(R.drawable.dislike_gray_icon)
            }
            2 -> {
                holder.mLikeImg.setImageResource(R.drawable.like_gray_icon)
                holder.mDislikeImg.setImageResource(R.drawable.dislike_green_icon)
            }
        }

        holder.mDurLabel.setTextColor(if(item.locked) Color.LTGRAY else mContext.resources.getColor(R.color.nevvon_darg_green) )
        // A duration stored as the text "null" shows as "00:00".
        holder.mDurLabel.text = if(item.duration != "null") item.duration else "00:00"

        holder.mDurBar.setBackgroundColor(if(item.locked) Color.LTGRAY else mContext.resources.getColor(R.color.nevvon_darg_green) )

        // Listeners are attached again on each bind, so a recycled holder reports the item it now
        // shows.
        holder.bind(item,mListener)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonsRecyclerViewHolder {
        val  view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.lesson_list_item, parent, false)
        mContext = parent.context
        return LessonsRecyclerViewHolder(view)
    }

}
