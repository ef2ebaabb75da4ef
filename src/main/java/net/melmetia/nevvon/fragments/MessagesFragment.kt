/*
 * Shows the conversations kept in ConversationsHolder and redraws them on every resume. Tapping a
 * row makes that conversation the selected one, posts a mark-as-read request with this fragment as
 * the delegate, and opens ConversationActivity straight away without waiting for the reply. When
 * result() later gets a successful MARK_AS_READ reply, it flags the selected conversation's
 * messages as read, refreshes the activity badge and redraws the list. Tapping the header goes
 * back to home.
 */
package net.melmetia.nevvon.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import net.melmetia.nevvon.ConversationActivity
import net.melmetia.nevvon.MainActivity
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.MessagesListAdapter
import net.melmetia.nevvon.helpers.ConversationsHolder
import net.melmetia.nevvon.model.Conversation
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import org.json.JSONObject

class MessagesFragment : Fragment(), MDelegate, View.OnClickListener {


    private lateinit var mActivity : MainActivity
    private lateinit var mListView: ListView
    private lateinit var mMsgHeader : LinearLayout
    private lateinit var mConversations  : ArrayList<Conversation>


    companion object {
        fun newInstance(): MessagesFragment {
            return MessagesFragment()
        }
    }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)
        // The host must be a MainActivity or this cast throws; result() and onClick use this
        // reference.
        mActivity = activity as MainActivity

        mMsgHeader = view.findViewById(R.id.messages_header)
        mListView = view.findViewById(R.id.msg_listview)
        mMsgHeader.setOnClickListener(this)

       return view
    }


    override fun onResume() {
        super.onResume()
        drawMessagesFragment()
    }


    fun drawMessagesFragment(){
        // If the holder has no list yet, nothing is drawn and no row click listener is set.
        val conversations =  ConversationsHolder.conversations
        if (conversations != null){
            // This is the same list object the holder owns, so in-place changes to its items show
            // up after notifyDataSetChanged.
            mConversations = conversations
            mListView.adapter = MessagesListAdapter(activity!!, mConversations)
            mListView.onItemClickListener = object: AdapterView.OnItemClickListener {

                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The position indexes the same list that was given to the adapter, so
                        // rows and conversations line up.
                        val conversation = mConversations[position]
                        // The old selection is disposed before the new one is stored.
                        ConversationsHolder.disposeSelectedConversation()
                        ConversationsHolder.selectedConversation = conversation

                    // Mark conversation as read
                    val launcher  = WSLauncher(activity!!, this@MessagesFragment)
                    // The "MARK_AS_READ" tag passed here is the operation that result() matches
                    // on.
                    launcher.sendPost("/app/me/conversations/" + conversation.id + "/mark-as-read", "MARK_AS_READ", null, JSONObject())


                        // Launch conversation activity
                        val intent = Intent(activity, ConversationActivity::class.java)
                        startActivity(intent)
                }
            }
        }
    }


    override fun result(response: MResponse) {
        when (response.operation){
            "MARK_AS_READ"->{
                // Both conditions must hold: no error flag and a 200 code.
                if (!response.hasError && response.errorCode == 200) {
                    // Mark all messages as read
                    val conversation = ConversationsHolder.selectedConversation
                    if (conversation != null && conversation.messages.size > 0) {
                        for (msg in conversation.messages){
                            msg.isRead = true
                        }
                    }
                    // Update badge
                    mActivity.setupMsgBadge()
                    // Update View
                    val adapter = mListView.adapter as MessagesListAdapter
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    // REGION OnClick

    override fun onClick(v: View?) {
        val id = v?.id
        when {
            id == R.id.messages_header -> mActivity.goToHome()
        }
    }

}
