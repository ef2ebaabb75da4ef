/*
 * Holds the views of one module row in a RecyclerView. The views are looked up once, when the
 * holder is created. bind attaches a click handler that passes the bound Module to the adapter's
 * OnItemClickListener.
 */
package net.melmetia.nevvon.adapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Module

class HomeRecyclerViewHolder(itemView: View) :
	RecyclerView.ViewHolder(itemView){
	
	lateinit var mImgView: ImageView
	lateinit var mTitle: CustomTextView
	lateinit var mNumLessons : CustomTextView
	lateinit var mProgressBar: ProgressBar
	lateinit var mProgressLbl: CustomTextView
	lateinit var mCompleteImg: ImageView
	
	/**
	 * Each ID must exist in the row layout. All six fields are set here, so they are ready before
	 * any bind call.
	 */
	init {
		mImgView = itemView.findViewById(R.id.m_slider_image)
		mTitle = itemView.findViewById(R.id.m_slider_title)
		mNumLessons = itemView.findViewById(R.id.m_slider_numLessons)
		mProgressBar = itemView.findViewById(R.id.m_slider_circular_progress_bar)
		mProgressLbl = itemView.findViewById(R.id.m_slider_progress_label)
		mCompleteImg = itemView.findViewById(R.id.m_slider_complete_img)
	}

	fun bind(
		item: Module,
		listener: HomeRecyclerViewAdapter.OnItemClickListener,
	) {
		// Each bind replaces the row's earlier handler, so a recycled row reports only the module
		// it was last bound to.
		itemView.setOnClickListener {
			listener.onItemClick(item)
		}
	}
}
