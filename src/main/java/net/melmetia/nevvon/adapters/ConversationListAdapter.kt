/*
 * Shows a chat as a list of Message rows, with one layout for the user's own messages and another,
 * with an avatar, for the other party's. getViewTypeCount and getItemViewType keep the two kinds
 * in separate recycle pools, so a ViewHolder read from a recycled row matches the message's side.
 * Each body puts the course, module and lesson titles looked up in DataHolder ahead of the message
 * text, and the send time is formatted below it. add appends a message and refreshes the list.
 */
package net.melmetia.nevvon.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import net.melmetia.nevvon.R
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.model.Message

class ConversationListAdapter(private val context: Context, private val conversation:ArrayList<Message>) : BaseAdapter() {

    private val inflater: LayoutInflater
    /**
     * Day first and a 24-hour clock, in the device's default locale and time zone.
     */
    private val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm")

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Appends to the same list passed to the constructor, so the caller's list grows too.
     */
    fun add(msg: Message) {
        conversation.add(msg)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return conversation.size
    }

    override fun getItem(position: Int): Any {
        return conversation[position]
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the id; since add only appends, a message keeps its position and
        // so its id.
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        // Must stay below getViewTypeCount: 0 for own messages, 1 for the other party's.
        return if (conversation[position].isMine) 0 else 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val message = getItem(position) as Message
        var view = convertView
        val holder: ViewHolder

        // The layout is picked from isMine only when a row is inflated. A recycled row keeps the
        // layout it was first inflated with, which getItemViewType makes the same kind.
        if (view == null) {
            if (message.isMine) {
                view = inflater.inflate(R.layout.my_message, parent, false)
                holder = ViewHolder()
                holder.mBody = view!!.findViewById<CustomTextView>(R.id.my_message_body)
                holder.mSendDate = view.findViewById<CustomTextView>(R.id.my_message_send_time)
                view.tag = holder
            } else {
                view = inflater.inflate(R.layout.their_message, parent, false)
                holder = ViewHolder()
                holder.mAvatar = view!!.findViewById<RoundedImageView>(R.id.their_msg_avatar)
                holder.mBody = view.findViewById<CustomTextView>(R.id.their_msg_body)
                holder.mSendDate = view.findViewById<CustomTextView>(R.id.their_msg_send_time)
                view.tag = holder
            }
        } else {
            holder = view.tag as ViewHolder
        }

        // Only rows inflated from their_message set mAvatar, so no image is loaded for own
        // messages.
        if(holder.mAvatar!=null){
            Picasso.get().load(message.imgUrl).into(holder.mAvatar)
        }

        val textBuilder = StringBuilder()
        // Link ids arrive as strings, with the literal "null" marking an absent link; any other
        // value must parse as an Int, or toInt throws NumberFormatException. If the DataHolder
        // list is still null or has no match, that line is simply left out.
        if(message.courseId != "null"){
            DataHolder.courses?.let {
                val course = it.firstOrNull {item -> item.id == message.courseId.toInt() }
                if (course != null) {
                    textBuilder.append("Course: ${course.name}" + "\n")
                }
            }

        }
        if(message.moduleId != "null"){
            DataHolder.modules?.let {
                val module = it.firstOrNull {item -> item.id == message.moduleId.toInt() }
                if (module != null) {
                    textBuilder.append("Module: ${module.title}" + "\n")
                }
            }
        }
        if(message.lessonId != "null"){
            DataHolder.lessons?.let {
                val lesson = it.firstOrNull {item -> item.id == message.lessonId.toInt() }
                if (lesson != null) {
                    textBuilder.append("Lesson: ${lesson.title}" + "\n")
                }
            }
        }

        // With courseId "3" matching a course named Math and no module or lesson, the body is
        // "Course: Math", a blank line, then the description. With no links the description stands
        // alone.
        if(textBuilder.toString().isNotEmpty()){
            textBuilder.append("\n")
        }
        textBuilder.append(message.description)

        holder.mBody.text = textBuilder.toString()
        // A message without a send time shows "..." in place of the date.
        holder.mSendDate.text = if (message.sendTime != null) formatter.format(message.sendTime) else "..."
        return view
    }

    private class ViewHolder {
        var mAvatar: RoundedImageView?=null
        lateinit var mBody: CustomTextView
        lateinit var mSendDate: CustomTextView
    }
}
