/*
 * Binds Module entries into module_slider_item cards in a RecyclerView. Each card gets an image
 * loaded by Picasso, its title, a lesson count taken from DataHolder and a completion state. The
 * holder is then bound to the item click listener.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import net.melmetia.nevvon.R
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.model.Module

class HomeRecyclerViewAdapter(var mItems: ArrayList<Module>, var mListener: OnItemClickListener):
    RecyclerView.Adapter<HomeRecyclerViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, which RecyclerView calls before any bind of that
     * holder, so the context is ready when the lessons label is formatted.
     */
    private lateinit var mContext: Context

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: HomeRecyclerViewHolder, position: Int) {
        val item = mItems[position]
        Picasso.get().load(item.imgUrl).into(holder.mImgView)
        holder.mTitle.text = item.title
        // A lesson is counted only when both its moduleId and its courseId match this module.
        val lessonsCount = DataHolder.lessons?.count {
            it.moduleId == item.id && it.courseId == item.courseId
        }
        holder.mNumLessons.text = String.format("%d %s", lessonsCount, mContext.getString(R.string.lessons))
        // Exactly 100 shows the completion image. Any other percent shows the bar with that
        // progress, so 40 sets progress to 40. The progress label stays hidden in both cases.
        if (item.percent == 100) {
            holder.mCompleteImg.visibility = View.VISIBLE
            holder.mProgressLbl.visibility = View.GONE
            holder.mProgressBar.visibility = View.GONE
        } else {
            holder.mCompleteImg.visibility = View.GONE
            holder.mProgressLbl.visibility = View.GONE
            holder.mProgressBar.visibility = View.VISIBLE
            holder.mProgressBar.progress = item.percent
        }


        holder.bind(item, mListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.module_slider_item, parent, false)
        mContext = parent.context
        return HomeRecyclerViewHolder(view)
    }

    interface OnItemClickListener {
        fun onItemClick(item: Module)
    }
}
