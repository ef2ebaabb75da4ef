/*
 * Turns off shift mode on each item of a bottom navigation bar, so items keep a fixed layout with
 * a small top padding.
 */
package net.melmetia.nevvon.helpers

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomNavigationViewHelper {
    companion object {
        fun disableShiftMode(view: BottomNavigationView) {
            // Assumes the bar's first child is the menu view and each of its children is an item
            // view; any other child type makes the cast throw.
            val menuView = view.getChildAt(0) as BottomNavigationMenuView
            for (i in 0..<menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(false)

                item.setPadding(0, 15, 0, 0)

                // set once again checked value, so view will be updated
                item.setChecked(item.itemData.isChecked)
            }
        }
    }
}
