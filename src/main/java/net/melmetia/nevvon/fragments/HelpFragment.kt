/*
 * Shows a searchable list of FAQs downloaded from the server and offers a button for professional
 * help. Each onResume shows the loading dialog and sends a GET request tagged "GET_FAQS", and the
 * MDelegate callback result hides the dialog and either builds the list or shows an error toast.
 * On success it turns each JSON entry into a Faq, sets a filterable adapter and attaches a text
 * watcher so typing filters the list. The pro-help button forwards to mListener only when
 * DataHolder.courses has entries, and the header returns to MainActivity's home screen.
 */
package net.melmetia.nevvon.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import net.melmetia.nevvon.MainActivity
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.FaqsListAdapter
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.model.Faq
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher

class HelpFragment: Fragment(), View.OnClickListener, MDelegate {

    private lateinit var mActivity: MainActivity
    private lateinit var mHelpHeader: LinearLayout
    private lateinit var mSearchField: EditText
    private lateinit var mHelpListView: ListView
    private lateinit var mFaqs: ArrayList<Faq>
    /**
     * The host must assign this before the pro-help button is pressed; an unassigned listener
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mListener: OnProHelpClickListener
    /**
     * Kept so the watcher from an earlier response can be removed before a new one is added.
     */
    private var mSearchWatcher: TextWatcher? = null

    /*
        ---------------------------------------- Creation of the fragment ----------------------------------------
     */

    companion object {
        fun newInstance(): HelpFragment {
            return HelpFragment()
        }
    }

    // Communication with activity to click on "Pro Help"
    interface OnProHelpClickListener {
        fun clickOnProHelp()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_help, container, false)
        // The cast fails with ClassCastException if the fragment is hosted by any activity other
        // than MainActivity.
        mActivity = activity as MainActivity
        mHelpHeader = view.findViewById(R.id.help_header)
        mSearchField = view.findViewById(R.id.help_search_field)
        mHelpListView = view.findViewById(R.id.faqs_listview)
        mHelpHeader.setOnClickListener(this)
        view.findViewById<Button>(R.id.pro_help_btn).setOnClickListener(this)
        return view
    }

    /*
        ---------------------------------------- Web services ----------------------------------------
     */

    override fun onResume() {
        super.onResume()

        // The request is sent on every resume, so returning to this screen reloads the FAQs;
        // result hides this dialog for both success and error replies.
        mActivity.showLoadingDialog("")
        val wsl = WSLauncher(activity!!, this)
        wsl.sendGet("/app/general/faqs", "GET_FAQS", null)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.help_header -> mActivity.goToHome()
            R.id.pro_help_btn -> {
                // With no courses loaded, or an empty list, the button press does nothing.
                if (DataHolder.courses != null && DataHolder.courses!!.size > 0)
                    mListener.clickOnProHelp()
            }
        }
    }

    override fun result(response: MResponse) {
        // Replies for any other operation tag are ignored here.
        if (response.operation == "GET_FAQS") {
            // Hide loading indicator
            mActivity.hideLoadingDialog()

            // A reply counts as success only when it has no error flag and its code is exactly
            // 200; anything else falls through to the toast.
            if (!response.hasError && response.errorCode == 200) {
                val jsonArray = response.result!!.getJSONArray("data")
                // An empty data array leaves the current adapter and search watcher in place.
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Create FAQ object list
                    mFaqs = ArrayList()
                    // The range is inclusive, so a length of 3 visits indices 0, 1 and 2.
                    for (i in 0..(jsonArray.length() - 1)) {
                        val faqDict = jsonArray.getJSONObject(i)
                        // org.json's getString throws a JSONException when the key is absent.
                        val title = faqDict.getString("title")
                        val text = faqDict.getString("text")
                        val faq = Faq(title, text)
                        mFaqs.add(faq)
                    }
                    // Filter
                    val adapter = FaqsListAdapter(activity!!, mFaqs)
                    mHelpListView.adapter = adapter
                    mHelpListView.isTextFilterEnabled = true
                    // The previous reply's watcher is replaced, so only the list shown is filtered.
                    mSearchWatcher?.let { mSearchField.removeTextChangedListener(it) }
                    mSearchWatcher = object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Each change re-runs the adapter's filter with the whole current text
                            // of the field, not only the characters that changed.
                            adapter.filter.filter(s.toString())
                        }

                        override fun afterTextChanged(s: Editable?) {}
                    }
                    mSearchField.addTextChangedListener(mSearchWatcher)
                }
            } else {
                Toast.makeText(activity!!, "Oops! There was a connection error. Please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
