/*
 * Shows the messages of the conversation in ConversationsHolder.selectedConversation, which must
 * be set before this screen starts, and sends new ones. A send posts the text through WSLauncher
 * and adds a local Message to the adapter at once. This activity is the delegate, but its result
 * callback does nothing.
 */
package net.melmetia.nevvon

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_conversation.*

import net.melmetia.nevvon.adapters.ConversationListAdapter
import net.melmetia.nevvon.helpers.ConversationsHolder
import net.melmetia.nevvon.model.Message
import net.melmetia.nevvon.rest.Keys
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import org.json.JSONObject

class ConversationActivity : AppCompatActivity(), View.OnClickListener, MDelegate {
    private lateinit var mMsgList : ArrayList<Message>
    private lateinit var mConvAdapter : ConversationListAdapter
    private var mConvId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        findViewById<ImageView>(R.id.conv_back_img).setOnClickListener(this)
        findViewById<ImageButton>(R.id.send_message_btn).setOnClickListener(this)

        val conversation = ConversationsHolder.selectedConversation!!
        // The header takes the title of the first message not marked as mine and falls back to the
        // first message; an empty message list throws here.
        var message = conversation.messages.firstOrNull { m -> !m.isMine}
        if (message == null) message = conversation.messages[0]

        interlocutor_name.setText(message.title)
        // The adapter gets the conversation's own list object, not a copy.
        mMsgList = conversation.messages
        mConvId = conversation.id
        mConvAdapter = ConversationListAdapter(this, mMsgList)
        messages_view.adapter = mConvAdapter
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.conv_back_img -> onBackPressed()
            R.id.send_message_btn ->{
                val msg = message_field.text.toString()
                // isBlank is also true for empty text, so both "" and "   " are skipped.
                if(msg.isNotEmpty() && !msg.isBlank()) {
                    // For mConvId 7 the path is Keys.action_conversations + "/7" +
                    // Keys.action_messages, with the text sent in a "message" JSON field.
                    WSLauncher(this, this).sendPost(Keys.action_conversations + "/" + mConvId + Keys.action_messages, "SEND_MESSAGE", null, JSONObject().put("message", msg))
                    // Shown as the user's own, read, with "..." for its time until the list is loaded again.
                    mConvAdapter.add(Message(0, "", msg, "", 0, "null", "null", "null", true, null, null, true))
                    message_field.setText("")
                }
            }
        }
    }

    override fun result(response: MResponse) {}
}
