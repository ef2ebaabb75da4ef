/*
 * Opens and closes the agency picker on the main screen. When the list opens, it is filled from
 * the activity's agencies. Picking one stores it on the activity and in AgenciesHolder, closes the
 * list and requests that agency's courses. Closing resets the adapter, the arrow and the
 * visibility together, so the three always change as one.
 */
package net.melmetia.nevvon

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import net.melmetia.nevvon.adapters.AgenciesListAdapter
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.helpers.AgenciesHolder
import net.melmetia.nevvon.rest.WSLauncher

class AgencyToggleClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Nothing happens while the holder has no agencies, so the list never opens empty.
        if(AgenciesHolder.agencies != null && AgenciesHolder.agencies!!.size > 0) {
            val listView = activity.findViewById<ListView>(R.id.main_agencies_listview)
            // Toggles the agency list open or closed
            when (listView.visibility) {
                // Only GONE and VISIBLE are handled; an INVISIBLE list ignores the click.
                View.GONE -> {
                    activity.findViewById<ImageView>(R.id.main_agency_arrow).setImageResource(R.drawable.up_round_arrow)
                    activity.findViewById<ListView>(R.id.main_agencies_listview)
                            .apply {
                                visibility = View.VISIBLE
                                adapter = AgenciesListAdapter(activity,activity.mAgencies)
                            }

                    // The item listener is set again each time the list opens, replacing the
                    // previous one.
                    activity.findViewById<ListView>(R.id.main_agencies_listview).setOnItemClickListener { _, _, position, _ ->

                        val selectedAgency = activity.mAgencies[position]
                        activity.mSelectedAgency = selectedAgency

                        // The old selection is disposed before the new one is set, so the holder
                        // never keeps two.
                        AgenciesHolder.disposeSelectedAgency()
                        AgenciesHolder.selectedAgency = selectedAgency

                        activity.findViewById<CustomTextView>(R.id.main_agency_label).setText(selectedAgency.name)
                        activity.findViewById<ListView>(R.id.main_agencies_listview).adapter = null
                        activity.findViewById<ImageView>(R.id.main_agency_arrow)
                                .setImageResource(R.drawable.down_round_arrow)
                        activity.findViewById<ListView>(R.id.main_agencies_listview).visibility = View.GONE
                        // The query text comes from the agency id. For id 12 the path gets
                        // "?image=false&full=true&organization_id=12", sent under the tag
                        // GET_COURSES.
                        activity.showLoadingDialog("")
                        val launcher = WSLauncher(activity, activity)
                        val paramsUrl = String.format("?image=false&full=true&organization_id=%d", selectedAgency.id)
                        launcher.sendGet("/app/courses", "GET_COURSES", paramsUrl)
                    }
                }
                // Clearing the adapter and hiding the list matches the closing steps after a
                // selection.
                View.VISIBLE -> {
                    activity.findViewById<ListView>(R.id.main_agencies_listview).adapter = null
                    activity.findViewById<ImageView>(R.id.main_agency_arrow)
                            .setImageResource(R.drawable.down_round_arrow)
                    activity.findViewById<ListView>(R.id.main_agencies_listview).visibility = View.GONE
                }
            }
        }
    }


}
