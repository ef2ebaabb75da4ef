/*
 * Shows the user's favourite lessons in a list and lets them open one. onCreateView binds the
 * views and reads FavoritesHolder.lessons once; if the list has entries it hides the empty label
 * and installs an adapter and a click listener. A tap on an unlocked lesson stores its module in
 * ModuleHolder and starts ModuleDetailActivity with the lesson id, while a tap on a locked lesson
 * shows an alert. A click on the header goes through onClick to MainActivity.goToHome, so the
 * fragment must be hosted by MainActivity.
 */
package net.melmetia.nevvon.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import net.melmetia.nevvon.MainActivity
import net.melmetia.nevvon.ModuleDetailActivity
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.LessonsListAdapter
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.FavoritesHolder
import net.melmetia.nevvon.helpers.ModuleHolder

class FavoritesFragment: Fragment(), View.OnClickListener {

    /**
     * These lateinit views are assigned only in onCreateView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFavsHeader: LinearLayout
    private lateinit var mFavsLabel: CustomTextView
    private lateinit var mFavsListView: ListView

    /*
        ---------------------------------------- Creation of the fragment ----------------------------------------
     */

    companion object {
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_favorites, container, false)
        mFavsHeader = view.findViewById(R.id.favorites_header)
        mFavsLabel = view.findViewById(R.id.favorites_label)
        mFavsListView = view.findViewById(R.id.favorites_listview)
        // Routes header taps to this fragment's onClick, which sends the user back to the home
        // screen.
        mFavsHeader.setOnClickListener(this)
        // Set-up lessons adapter
        val favsArray = FavoritesHolder.lessons
        // A null list and an empty list are handled the same way: the "no favourites" label is
        // shown and no adapter is set.
        if (favsArray != null && favsArray.size > 0) {
            mFavsLabel.visibility = View.GONE
            val adapter = LessonsListAdapter(activity!!, favsArray, 1)
            mFavsListView.adapter = adapter
            mFavsListView.onItemClickListener = object: AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The listener captures the list read at view creation, so positions index
                    // into that list even if FavoritesHolder.lessons is reassigned later.
                    val lesson = favsArray.get(position)
                    if (!lesson.locked) {
                        // firstOrNull leaves selectedModule null when no module's id equals the
                        // lesson's moduleId.
                        val selectedModule = DataHolder.modules!!.firstOrNull { it.id == lesson.moduleId }
                        // The holder is reset and then given the module, because the intent below
                        // carries only the lesson id and the module reaches the detail screen
                        // through ModuleHolder.
                        ModuleHolder.dispose()
                        ModuleHolder.selectedModule = selectedModule
                        // Open module details
                        val intent = Intent(activity, ModuleDetailActivity::class.java)
                        intent.putExtra("lesson_id", lesson.id)
                        startActivity(intent)
                    } else {
                        // Locked lessons never start an activity; they only show this
                        // single-button alert.
                        val builder = AlertDialog.Builder(activity!!)
                        builder.setTitle(R.string.locked_lesson_title)
                        builder.setMessage(R.string.locked_lesson_message)
                        builder.setNegativeButton(R.string.ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                        builder.show()
                    }
                }
            }
        } else {
            mFavsLabel.visibility = View.VISIBLE
        }

        return view
    }

    /*
        --------------------------------------------- Fragment's Actions ---------------------------------------------
     */

    // onClick

    override fun onClick(v: View?) {
        // A null view or any other id matches nothing, so the click is ignored.
        if (v?.id == R.id.favorites_header) {
            (activity as MainActivity).goToHome()
        }
    }
}
