/*
 * Shows a list of JSON lesson records as rows of the lesson_list_item layout, each with a
 * thumbnail read from disk, the lesson name and its duration, all in one fixed green-and-gray
 * style. onCreateViewHolder inflates a row and keeps the parent's context, which onBindViewHolder
 * then uses to look up colors, so binding relies on creation having run first. Each bind passes
 * the record and listener to the holder, so tapping a row reports its record.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.melmetia.nevvon.R
import org.json.JSONObject

class DloadDetailRecyclerViewAdapter(var mItems: ArrayList<JSONObject>, var mListener: OnItemClickListener) : RecyclerView.Adapter<DloadDetailRecyclerViewHolder>() {

    /**
     * Assigned in onCreateViewHolder; reading it before any holder is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context

    interface OnItemClickListener {
        fun onItemClick(item: JSONObject)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: DloadDetailRecyclerViewHolder, position: Int) {
        val item = mItems[position]

        // The thumbnail comes from file_path plus "/story_content/thumbnail.jpg". If that file
        // cannot be decoded, decodeFile returns null and the image is cleared. Any missing key
        // makes getString throw JSONException.
        holder.mThumb.setImageBitmap(BitmapFactory.decodeFile(item.getString("file_path") + "/story_content/thumbnail.jpg"))
        holder.mTitle.text = item.getString("lesson_name")
        holder.mTitle.setTextColor(mContext.resources.getColor(R.color.nevvon_darg_green))
        holder.mPlayIcon.visibility = View.VISIBLE
        holder.mDoneImg.setImageResource(R.drawable.color_circle_shape)
        // The cast only works while color_circle_shape inflates as a GradientDrawable. Its fill is
        // reset to light gray on every bind.
        val drawable : GradientDrawable = holder.mDoneImg.drawable as GradientDrawable
        drawable.setColor(Color.LTGRAY)
        // Recycled rows keep their old view state, so every bind sets each visibility explicitly.
        holder.mDloadBtn.visibility =View.GONE
        holder.mThumbCover.setImageResource(R.drawable.sldgreen_round_shape)
        holder.mLikeImg.visibility = View.GONE
        holder.mDislikeImg.visibility =  View.GONE
        holder.mDurLabel.setTextColor(mContext.resources.getColor(R.color.nevvon_darg_green))
        holder.mDurLabel.text = item.getString("duration")
        holder.mDurBar.setBackgroundColor(mContext.resources.getColor(R.color.nevvon_darg_green))

        holder.bind(item, mListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DloadDetailRecyclerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.lesson_list_item, parent, false)
        mContext = parent.context
        return DloadDetailRecyclerViewHolder(view)
    }

}
