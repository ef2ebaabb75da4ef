/*
 * Feeds a ViewPager from a list of layout resource ids. Each page is inflated when the pager asks
 * for it and removed when the pager drops it.
 */
package net.melmetia.nevvon.customviews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages through the tutorial slide layouts, one page each.
 */
class TutorialAdapter(private val context: Context, private val slides: ArrayList<Int>) : PagerAdapter() {

    override fun getCount(): Int = slides.size

    /**
     * A page is keyed by the inflated view itself, which instantiateItem returns.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(slides[position], container, false)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
