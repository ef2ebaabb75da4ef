// Stand-in for Kotlin Android Extensions (cannot run with Maven): the activity_conversation views
// that ConversationActivity reads as properties.
package kotlinx.android.synthetic.main.activity_conversation

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import net.melmetia.nevvon.R

val Activity.interlocutor_name: TextView get() = findViewById(R.id.interlocutor_name)
val Activity.messages_view: ListView get() = findViewById(R.id.messages_view)
val Activity.message_field: EditText get() = findViewById(R.id.message_field)
