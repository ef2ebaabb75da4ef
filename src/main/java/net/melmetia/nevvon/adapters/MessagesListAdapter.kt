/*
 * Fills the rows of a conversation list from a list of Conversation objects. getView reuses
 * recycled row views through a ViewHolder kept in each view's tag, then picks one message to show:
 * the first message not sent by the user, or else the first message. The thumbnail comes from that
 * message's image URL, or, when every message is the user's own, from the saved Base64 image, the
 * saved image URL or a default drawable, in that order. An unread marker appears when any message
 * in the conversation is unread.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.model.Conversation
import net.melmetia.nevvon.model.Message

class MessagesListAdapter(private val context: Context, private val items: ArrayList<Conversation>) :
        BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Formats with the default locale, so in English a send time on March 5 becomes "Mar 5" and
     * then "MAR 5" after upper-casing.
     */
    private val formatter = SimpleDateFormat("MMM d")

    /**
     * Holds the saved user image values that getView reads when the user sent every message in the
     * conversation.
     */
    private val mUtils = Utils(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is only the row position, so it changes when items are added or removed ahead of
        // a row.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        // Views are inflated and looked up only when no recycled view is offered; a recycled view
        // brings its holder in the tag, which saves repeated findViewById calls.
        if (convertView == null) {
            view = inflater.inflate(R.layout.message_list_item, parent, false)
            holder = ViewHolder()
            holder.mThumb = view.findViewById(R.id.message_item_thumbnail)
            holder.mTitle = view.findViewById(R.id.message_item_title)
            holder.mDescription = view.findViewById(R.id.message_item_description)
            holder.mDateLabel = view.findViewById(R.id.message_item_date_label)
            holder.mRead = view.findViewById(R.id.message_item_read_label)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val mThumb = holder.mThumb
        val mTitle = holder.mTitle
        val mDescription = holder.mDescription
        val mDateLabel = holder.mDateLabel
        val mRead = holder.mRead

        val conversation: Conversation = getItem(position) as Conversation
        val message: Message
        // Gives null when the list is empty or every message isMine.
        val msgToMe = conversation.messages.firstOrNull{ !it.isMine } // Obtenemos el msg que me lo han mandado a mi

        if(msgToMe != null) {
            message = msgToMe
            Picasso.get().load(message.imgUrl).into(mThumb)
        }else {
            // Needs at least one message, because indexing an empty list throws here.
            message = conversation.messages[0] // El primer elemento coincide con el usuario con el que se habla
            // The saved Base64 image takes priority over the saved URL, and each is used only when
            // it is non-null and not blank.
            if(mUtils.mUserBase64 != null && mUtils.mUserBase64!!.isNotEmpty() && !mUtils.mUserBase64!!.isBlank()){
                mThumb.setImageBitmap(mUtils.decodeBase64(mUtils.mUserBase64!!)) // utilizamos el guardado
            }else if(mUtils.mUserImage != null && mUtils.mUserImage!!.isNotEmpty() && !mUtils.mUserImage!!.isBlank()){
                Picasso.get().load(mUtils.mUserImage).into(mThumb)
            }else{
                mThumb.setImageResource(R.drawable.profile_img) // Usamos el por defecto
            }
        }

        mTitle.text = message.title
        mDescription.text = message.description
        // A message without a send time shows "..." in place of a date.
        mDateLabel.text = if (message.sendTime != null) formatter.format(message.sendTime!!).toUpperCase() else "..."
        // The marker is hidden only when the read count equals the message count. For example, 3
        // read out of 4 shows it. Both branches set visibility, so a recycled row never keeps the
        // previous row's state.
        if(conversation.messages.count { it.isRead } == conversation.messages.size){ mRead.visibility = View.GONE }
        else{ mRead.visibility = View.VISIBLE } // si hay algun msg por leer
        return view
    }

    private class ViewHolder {
        lateinit var mThumb: RoundedImageView
        lateinit var mTitle: CustomTextView
        lateinit var mDescription: CustomTextView
        lateinit var mDateLabel: CustomTextView
        lateinit var mRead: RelativeLayout
    }
}
