/*
 * Shows JSON records of downloaded lessons as downloaded_slider_item cards, each with a thumbnail
 * read from the record's file_path folder and its agency, course, module and lesson names.
 * onCreateViewHolder inflates a card, and onBindViewHolder fills it and passes the record and
 * listener to the holder for tap handling.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.melmetia.nevvon.R
import org.json.JSONObject

class DownloadedRecyclerViewAdapter(var mItems: ArrayList<JSONObject>, var mListener: OnItemClickListener) : RecyclerView.Adapter<DownloadedRecyclerViewHolder>() {

    private lateinit var mContext: Context

    interface OnItemClickListener {
        fun onItemClick(item: JSONObject)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: DownloadedRecyclerViewHolder, position: Int) {
        val item = mItems[position]

        // If the thumbnail file is missing or cannot be decoded, decodeFile returns null and the
        // card shows no image.
        holder.mImage.setImageBitmap(BitmapFactory.decodeFile(item.getString("file_path") + "/story_content/thumbnail.jpg"))
        // getString throws JSONException when a key is absent, so each record needs file_path and
        // all four name fields.
        holder.mAgencyTitle.text = item.getString("agency_name")
        holder.mCourseTitle.text = item.getString("course_name")
        holder.mModuleTitle.text = item.getString("module_name")
        holder.mLessonTitle.text = item.getString("lesson_name")

        holder.bind(item, mListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadedRecyclerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.downloaded_slider_item, parent, false)
        mContext = parent.context
        return DownloadedRecyclerViewHolder(view)
    }


}
