/*
 * Lists agencies and highlights the one whose id equals selected. getView recycles rows through a
 * ViewHolder kept in the view tag. On each bind it makes the row background fully opaque for the
 * selected agency or fully transparent otherwise, and tints a colored shape with the agency's
 * color string. Item ids are agency ids, not positions.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout

import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Agency

class ProfileAgenciesListAdapter(private val context: Context,
                                 private val items: ArrayList<Agency>,
                                 private val selected: Int) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Returns the agency id, so the id stays with the agency when its position changes.
        return items[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.profile_agencies_list_item, parent, false)
            holder = ViewHolder()
            holder.mLayout = view.findViewById(R.id.profile_agencies_item_layout)
            holder.mTitle = view.findViewById(R.id.profile_agencies_item_title)
            holder.mColor = view.findViewById(R.id.profile_agencies_item_color)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val mLayout = holder.mLayout
        val mTitle = holder.mTitle
        val mColor = holder.mColor

        val agency: Agency = getItem(position) as Agency

        // Both branches set the alpha, so a recycled row never keeps the previous row's highlight.
        // A value of 255 shows the background and 0 hides it.
        val background: Drawable = mLayout.background
        if (agency.id == selected) {
            background.alpha = 255
        }else{
            background.alpha = 0
        }

        mTitle.text = agency.name
        // mutate() gives this view its own drawable state, so the color change does not spread to
        // other views that share the same drawable resource. The cast requires the image to be a
        // GradientDrawable.
        val bgShape = mColor.drawable.mutate() as GradientDrawable
        // The color string must be in a form Color.parseColor accepts, such as "#FF0000" for red.
        // An unrecognized string throws IllegalArgumentException.
        bgShape.setColor(Color.parseColor(agency.color))

        return view
    }

    private class ViewHolder {
        lateinit var mLayout: LinearLayout
        lateinit var mTitle: CustomTextView
        lateinit var mColor: ImageView
    }
}
