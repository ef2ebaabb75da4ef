/*
 * Feeds a list of Lesson items into quickstart slider rows. onCreateViewHolder inflates a row and
 * wraps it in a holder. onBindViewHolder then copies one lesson's image, module name, title and
 * duration into that holder and hooks the row's click to the shared listener.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import net.melmetia.nevvon.R
import net.melmetia.nevvon.model.Lesson

class QuickstartRecylerViewAdapter(var mItems: ArrayList<Lesson>, var mListener: OnItemClickListener) : RecyclerView.Adapter<QuickstartRecyclerViewHolder>() {

    private lateinit var mContext: Context

    interface OnItemClickListener {

        fun onItemClick(item: Lesson)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: QuickstartRecyclerViewHolder, position: Int) {
        val item = mItems.get(position)
        Picasso.get().load(item.imgUrl).into(holder.mImage)
        holder.mModuleTitle.text = item.moduleName
        holder.mLessonTitle.text = item.title
        // A duration stored as the literal text "null" is shown as "0 min.", while a value such as
        // "12 min." is shown unchanged.
        holder.mLessonDuration.text = if(item.duration != "null") item.duration else "0 min."

        holder.bind(item, mListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickstartRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.quickstart_slider_item, parent, false)
        mContext = parent.context
        return QuickstartRecyclerViewHolder(view)
    }
}
