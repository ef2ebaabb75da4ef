/*
 * Feeds a ListView with Agency rows, each showing the agency name beside a swatch tinted with the
 * agency's color. Rows are recycled: on first inflation a ViewHolder holding both child views is
 * stored in the row's tag, and it is read back whenever the list hands in a convertView.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Agency

class AgenciesListAdapter(private val context: Context, private val items: ArrayList<Agency>) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Uses the agency's own id, so an id follows its agency rather than its position.
        return items[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ViewHolder

        if (view == null) {
            view = inflater.inflate(R.layout.agencies_list_item, parent, false)
            holder = ViewHolder()
            holder.mName = view!!.findViewById<CustomTextView>(R.id.agency_name)
            holder.mColor = view.findViewById<ImageView>(R.id.agency_color)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val name = holder.mName
        val color = holder.mColor

        val agency = getItem(position) as Agency

        name.text = agency.name

        // mutate() gives this row's drawable its own state; without it, setColor would change the
        // state shared by every drawable loaded from the same resource and tint all swatches
        // alike. The cast requires the swatch's drawable to be a shape drawable.
        val iconDrawable = color.drawable.mutate() as GradientDrawable
        // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for anything it does not recognize.
        iconDrawable.setColor(Color.parseColor(agency.color))

        return view
    }

    private class ViewHolder {
        lateinit var mName: CustomTextView
        lateinit var mColor: ImageView
    }
}
