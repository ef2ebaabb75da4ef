/*
 * Renders lessons as ListView rows and filters them by search text. getView inflates a row or
 * reuses one, caching its child views in a ViewHolder tag. It then styles the row by the lesson's
 * locked, done, liked and duration values. getFilter searches a source list taken from
 * DataHolder.lessons. It then swaps the filtered result into items and notifies the list, so every
 * later getView reads the filtered list.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.model.Lesson

class LessonsListAdapter(
	private val context: Context,
	private var items: List<Lesson>,
	private var type: Int
) : BaseAdapter(), Filterable {
	/**
	 * Filled from DataHolder.lessons on the first filter call and kept after that, so later
	 * searches use the list reference taken then.
	 */
	private var mOrig: List<Lesson>? = null
	private val inflater: LayoutInflater
	/**
	 * A type equal to this value shows bare titles. Any other type prefixes each title with its
	 * module name.
	 */
	private var MODULEDETAILTYPE = 0
	
	override fun getCount(): Int {
		return items.size
	}
	
	override fun getItem(position: Int): Any {
		return items[position]
	}
	
	override fun getItemId(position: Int): Long {
		// The ID is just the position, so the same lesson can get a different ID after filtering.
		return position.toLong()
	}
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
		val view: View
		val vh: ViewHolder
		// Only new rows pay for the view lookups. Recycled rows read the cached holder back from
		// the tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.lesson_list_item, parent, false)
			vh = ViewHolder()
			vh.mThumb = view.findViewById(R.id.lesson_item_thumbnail)
			vh.mTitle = view.findViewById(R.id.lesson_item_title)
			vh.mPlayIcon = view.findViewById(R.id.lesson_item_playIcon)
			vh.mDoneImg = view.findViewById(R.id.lesson_item_doneImg)
			vh.mDloadBtn = view.findViewById(R.id.lesson_item_dload_btn)
			vh.mThumbCover = view.findViewById(R.id.lesson_item_thumbCover)
			vh.mLikeImg = view.findViewById(R.id.lesson_item_likeImg)
			vh.mDislikeImg = view.findViewById(R.id.lesson_item_dislikeImg)
			vh.mDurLabel = view.findViewById(R.id.lesson_item_duration_label)
			vh.mDurBar = view.findViewById(R.id.lesson_item_duration_bar)
			view.tag = vh
		} else {
			view = convertView
			vh = view.tag as ViewHolder
		}
		
		val mThumb = vh.mThumb
		val mTitle = vh.mTitle
		val mPlayIcon = vh.mPlayIcon
		val mDoneImg = vh.mDoneImg
		val mDloadBtn = vh.mDloadBtn
		val mThumbCover = vh.mThumbCover
		val mLikeImg = vh.mLikeImg
		val mDislikeImg = vh.mDislikeImg
		val mDurLabel = vh.mDurLabel
		val mDurBar = vh.mDurBar
		
		// The position indexes the current items, which may be a filtered subset.
		val lesson = getItem(position) as Lesson
		
		Picasso.get().load(lesson.imgUrl).into(mThumb)
		
		// Outside the module detail list the title is prefixed with its module name
		mTitle.text = if (type == MODULEDETAILTYPE) lesson.title else String.format(
			"%s - %s",
			lesson.moduleName,
			lesson.title
		)
		mTitle.setTextColor(if (lesson.locked) Color.LTGRAY else context.resources.getColor(R.color.nevvon_darg_green))
		
		mPlayIcon.visibility = if (lesson.locked) View.GONE else View.VISIBLE
		
		if (lesson.done) {
			mDoneImg.setImageResource(R.drawable.green_check_icon)
		} else {
			mDoneImg.setImageResource(R.drawable.color_circle_shape)
			// This cast needs color_circle_shape to load as a GradientDrawable. The drawable is
			// then tinted grey for lessons that are not done.
			val drawable: GradientDrawable = mDoneImg.drawable as GradientDrawable
			drawable.setColor(Color.LTGRAY)
		}
		
		mDloadBtn.visibility = View.GONE
		mThumbCover.setImageResource(if (lesson.locked) R.drawable.ltgrey_round_shape else R.drawable.sldgreen_round_shape)
		
		// 0 means neutral, 1 liked and 2 disliked. Any other value leaves whatever icons a
		// recycled row last showed.
		when (lesson.liked) {
			0 -> {
				mLikeImg.setImageResource(R.drawable.like_gray_icon)
				mDislikeImg.setImageResource(R.drawable.dislike_gray_icon); }
			1 -> {
				mLikeImg.setImageResource(R.drawable.like_green_icon)
				mDislikeImg.setImageResource(R.drawable.dislike_gray_icon); }
			2 -> {
				mLikeImg.setImageResource(R.drawable.like_gray_icon)
				mDislikeImg.setImageResource(R.drawable.dislike_green_icon) }
		}
		
		mDurLabel.setTextColor(if (lesson.locked) Color.LTGRAY else context.resources.getColor(R.color.nevvon_darg_green))
		// The duration is compared with the literal text "null", which is shown as 00:00.
		mDurLabel.text = if (lesson.duration != "null") lesson.duration else "00:00"
		mDurBar.setBackgroundColor(if (lesson.locked) Color.LTGRAY else context.resources.getColor(R.color.nevvon_darg_green))
		
		mDloadBtn.setOnClickListener {  }
		
		return view
	}
	
	override fun getFilter(): Filter {
		return object : Filter() {
			/**
			 * By the Filter contract, this runs on a worker thread, and publishResults runs
			 * afterwards on the UI thread.
			 */
			override fun performFiltering(constraint: CharSequence?): FilterResults {
				val filteredVal = getFilteredResults(constraint)
				val results = FilterResults()
				results.values = filteredVal
				return results
			}
			
			override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
				// The filtered list replaces the list the adapter was built with. A blank query
				// therefore empties the list instead of restoring it.
				items = results!!.values as List<Lesson>
				notifyDataSetChanged()
			}
		}
	}
	
	private fun getFilteredResults(textToSearch: CharSequence?): List<Lesson>{
		val filteredVal = ArrayList<Lesson>()
		if (mOrig == null){
			mOrig = DataHolder.lessons
		}
		
		// A null, empty or blank query, or an empty source, returns an empty list.
		if (textToSearch == null || textToSearch.isEmpty() || textToSearch.isBlank() || mOrig!!.isEmpty()){
			return filteredVal
		}else{
			for (item in mOrig!!) {
				// This is a case-insensitive substring match on the title or the module name. For
				// example, "wash" matches the title "Hand Washing".
				if (item.title.toLowerCase().contains(textToSearch.toString().toLowerCase()) ||
					item.moduleName.toLowerCase().contains(textToSearch.toString().toLowerCase())
				){
					filteredVal.add(item)
				}
			}
		}
		
		return filteredVal
	}
	
	private class ViewHolder{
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
	}
	
	init {
		// The inflater is set once here, before any getView call uses it.
		inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
	}
}
