/*
 * Builds the rows of a lesson list. getView recycles rows through a ViewHolder kept in the view
 * tag, then marks done lessons with an image, shows the titles of locked lessons in light grey and
 * shows each lesson's duration text.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Lesson

class PlayerMenuListAdapter(private val context: Context,
                            private val items: ArrayList<Lesson>) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.player_menu_list_item, parent, false)
            holder = ViewHolder()
            holder.mImg = view.findViewById(R.id.pmli_completed_img)
            holder.mTitle = view.findViewById(R.id.pmli_lesson_title)
            holder.mTypeDuration = view.findViewById(R.id.pmli_lesson_type_duration)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }


        val lesson: Lesson = getItem(position) as Lesson
        // INVISIBLE keeps the image's space in the layout, so the title position is the same for
        // done and undone lessons.
        holder.mImg.visibility = if(lesson.done) View.VISIBLE else View.INVISIBLE
        holder.mTitle.text = lesson.title

        // The color is set on every bind because a recycled row would otherwise keep the previous
        // lesson's color.
        val clrText = if (lesson.locked) Color.LTGRAY else Color.WHITE
        holder.mTitle.setTextColor(clrText)

        // Compares with the literal text "null". A duration of "null" shows "0 min.", and any
        // other value, such as "5 min.", is shown unchanged.
        holder.mTypeDuration.text = if (lesson.duration == "null") "0 min." else lesson.duration

        return view
    }

    private class ViewHolder {
        lateinit var mImg: ImageView
        lateinit var mTitle: CustomTextView
        lateinit var mTypeDuration: CustomTextView
    }
}
