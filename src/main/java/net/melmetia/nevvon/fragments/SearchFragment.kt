/*
 * Hosts a lesson search. It starts an empty LessonsListAdapter and sends every change in the
 * search field to that adapter's filter. Tapping an unlocked lesson finds its module in
 * DataHolder.modules, stores it in ModuleHolder and opens ModuleDetailActivity with the lesson id.
 * Tapping a locked lesson only shows a dialog. The help button forwards to mListener, and the
 * header goes back to home.
 */
package net.melmetia.nevvon.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import net.melmetia.nevvon.MainActivity
import net.melmetia.nevvon.ModuleDetailActivity
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.LessonsListAdapter
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.ModuleHolder
import net.melmetia.nevvon.model.Lesson

class SearchFragment : Fragment(), View.OnClickListener {


    private lateinit var mSearchHeader : LinearLayout
    private lateinit var mHelpBtn : Button
    private lateinit var mSearchList: ListView
    private lateinit var mSearchField: EditText
    /**
     * This is public and lateinit, so the host must assign it before the help button is tapped, or
     * the access throws.
     */
    lateinit var mListener : OnSearchHelpClickListener



    interface OnSearchHelpClickListener {
        fun clickOnSearchProHelp()
    }

    companion object {
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        mSearchHeader = view.findViewById(R.id.search_header)
        mSearchList = view.findViewById(R.id.results_listview)
        mSearchField = view.findViewById(R.id.search_field)

        mSearchHeader.setOnClickListener(this)


            // The adapter is created with an empty list. Its content changes only through the
            // filter calls below.
            val searchAdapter = LessonsListAdapter(activity!!,  ArrayList(), 1)
            mSearchList.adapter = searchAdapter
            mSearchList.onItemClickListener = object: AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
                    // The item comes from the adapter, so the position refers to the rows as the
                    // adapter currently reports them after filtering.
                    val searchItem = searchAdapter.getItem(position) as Lesson
                    if (!searchItem.locked){
                     // This throws if DataHolder.modules was never loaded. If no module id
                     // matches, the selected module is null and the activity still starts.
                     val modules = DataHolder.modules!!
                     val module = modules.firstOrNull {it.id == searchItem.moduleId}
                     ModuleHolder.dispose()
                     ModuleHolder.selectedModule = module
                     val intent = Intent(activity, ModuleDetailActivity::class.java)
                     // ModuleDetailActivity receives the lesson under the "lesson_id" key,
                     // alongside the module stored in ModuleHolder.
                     intent.putExtra("lesson_id", searchItem.id)
                     startActivity(intent)
                }else {
                    AlertDialog.Builder(activity!!)
                        .setTitle(R.string.locked_lesson_title)
                        .setMessage(R.string.locked_lesson_message)
                        .setNegativeButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
                    }
                }
            }
            mSearchList.isTextFilterEnabled
            mSearchField.addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) { }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // This runs on every edit. Clearing the field filters with an empty string.
                    searchAdapter.filter.filter(s.toString())
                }

            })

        mHelpBtn = view.findViewById(R.id.search_help_btn)
        mHelpBtn.setOnClickListener(this)
        return view
    }


    override fun onClick(v: View?) {
        val id = v?.id
        when {
            id == R.id.search_help_btn -> {
                // Help is forwarded only when the course list exists and has at least one entry.
                // Otherwise the tap does nothing.
                if (DataHolder.courses != null){
                    if (DataHolder.courses!!.size > 0){
                        mListener.clickOnSearchProHelp()
                    }
                }
            }
            // Like the fragment's other paths, this needs the host to be a MainActivity.
            id == R.id.search_header -> (activity as MainActivity).goToHome()
        }
    }

}
