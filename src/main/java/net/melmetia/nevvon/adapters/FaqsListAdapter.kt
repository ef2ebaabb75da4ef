/*
 * Backs a ListView of Faq entries and offers a text filter over them. Each row shows a title in a
 * CustomTextView and an HTML description in a WebView. The filter's performFiltering builds a new
 * list from the snapshot held in mOrig. publishResults then swaps that list into items and
 * refreshes the view, so getCount, getItem and getView read whatever list the last filter
 * produced.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable

import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Faq

class FaqsListAdapter(private val context: Context, private var items: List<Faq>) : BaseAdapter(),
    Filterable {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var mConvertView = convertView
        var mViewHolder: ViewHolder
        // A null convertView means there is no row to recycle, so one is inflated and its two
        // child views are cached in a ViewHolder stored as the tag. Recycled rows then reuse the
        // cached views without calling findViewById again.
        if (mConvertView == null) {
            mConvertView = inflater.inflate(R.layout.faq_list_item, parent, false)
            mViewHolder = ViewHolder()
            mViewHolder.mTitle = mConvertView.findViewById(R.id.faq_tittle)
            mViewHolder.mDescription = mConvertView.findViewById(R.id.faq_description)
            mConvertView.tag = mViewHolder
        } else {
            mViewHolder = convertView?.tag as ViewHolder
        }
        val mTitle = mViewHolder.mTitle
        val mDescription = mViewHolder.mDescription
        val faq = getItem(position) as Faq
        mTitle.text = faq.title
        // The description is loaded as HTML markup rather than fetched from a URL, with an empty
        // base URL and history URL.
        mDescription.loadDataWithBaseURL("", faq.description, "text/html", "UTF-8", "")
        return mConvertView
    }

    // Unfiltered items, captured the first time a filter runs
    private var mOrig: List<Faq>? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val list =
                    getFilteredResults(constraint)
                val results = FilterResults()
                results.values = list
                return results
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                items = results!!.values as List<Faq>
                notifyDataSetChanged()
            }
        }
    }

    private fun getFilteredResults(constraint: CharSequence?): List<Faq>? {
        val results =
            ArrayList<Faq>()
        // The first filter run snapshots items. Later runs search that snapshot, so narrowing or
        // widening a query always starts from the full list rather than from the last filtered
        // one.
        if (mOrig == null) mOrig = items
        // A null constraint yields an empty list. Otherwise matching is a case-insensitive
        // substring test on the title or the description, so "pay" keeps a Faq titled "Payment
        // methods".
        if (constraint != null) {
            if (mOrig!!.isNotEmpty()) {
                for (faq in mOrig!!) {
                    if (faq.title.toLowerCase()
                            .contains(constraint.toString().toLowerCase()) || faq.description
                            .toLowerCase().contains(constraint.toString().toLowerCase())
                    ) results.add(faq)
                }
            }
        }
        return results
    }

    private class ViewHolder {
        lateinit var mTitle: CustomTextView
        lateinit var mDescription: WebView
    }
}
