/*
 * Exercises MainActivity's bottom tabs: search, favourites, messages, help with its pro-help form,
 * and the tutorial dialog. Each test starts from home(), which signs a new user in and lets the
 * test seed the backend through setUp. It then starts MainActivity and waits for the six lessons
 * to load. Tab switches and list taps idle the main looper so their effects are visible at once,
 * while backend answers are waited for. stubList reaches private lists in BackendStub by
 * reflection, so tests can seed conversations and read the contact requests it recorded.
 */
package net.melmetia.nevvon

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.ModuleHolder
import net.melmetia.nevvon.model.Faq
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.stubs.backend.BackendStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    /**
     * Runs everything queued on the main looper now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A fresh user whose number is on record, signed in; MainActivity once its courses are loaded. */
    private fun home(tutorialSeen: Boolean = true, setUp: (String) -> Unit = {}): MainActivity {
        val token = signedIn(newUser())
        // The ssn is set on the user's record before MainActivity starts.
        backendCall("POST", "/app/me", JSONObject().put("ssn", "123456789"), token)
        // setUp runs before MainActivity starts, so whatever it adds appears in the first load.
        setUp(token)
        // Passing false leaves the tutorial unseen, so it is shown on start.
        appUtils().mTutorialFlag = tutorialSeen
        val main = startMain()
        waitUntil(what = "courses") { DataHolder.lessons?.size == 6 }
        return main
    }

    private fun MainActivity.tab(id: Int) = apply { findViewById<BottomNavigationView>(R.id.navigation_view).selectedItemId = id; idle() }
    /**
     * Lesson rows are keyed by id and FAQ rows by title; a row of any other type fails the cast.
     */
    private fun ListView.titles() = (0 until adapter.count).map { (adapter.getItem(it) as? Lesson)?.id ?: (adapter.getItem(it) as Faq).title }
    private fun ListView.tap(pos: Int) { performItemClick(null, pos, 0); idle() }
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Reads a private BackendStub field by name. The list returned is the one the object holds, so
     * additions reach its answers and the requests it recorded can be read.
     */
    private fun <T> stubList(name: String) =
        @Suppress("UNCHECKED_CAST") (BackendStub::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Backend.stub) as MutableList<T>)

    @Test
    fun searchFiltersLessonsAndOpensUnlockedOnes() {
        val main = home().tab(R.id.navigation_favorites)   // no favourites yet
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.favorites_label).visibility)
        main.tab(R.id.navigation_search)
        val list = main.findViewById<ListView>(R.id.results_listview)
        main.type(R.id.search_field, "HAND")   // titles and module "Hand Hygiene", any case
        waitUntil { list.titles() == listOf(101, 102) }
        main.type(R.id.search_field, "protective")   // module name only
        waitUntil { list.titles() == listOf(103, 104) }
        // An unlocked result starts ModuleDetailActivity with its lesson id and selects its
        // module, 12 for lesson 103.
        list.tap(0)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(ModuleDetailActivity::class.java.name, open.component!!.className)
        assertEquals(103, open.getIntExtra("lesson_id", 0))
        assertEquals(12, ModuleHolder.selectedModule!!.id)
        list.tap(1)   // 104 is locked
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.locked_lesson_message), shadowOf(dialog).message)
        // A locked lesson only shows the alert and starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        main.type(R.id.search_field, "")
        // An empty query clears the results instead of listing everything.
        waitUntil { list.adapter.count == 0 }
        main.findViewById<View>(R.id.search_help_btn).performClick(); idle()
        // The help button swaps the container to ProHelpFragment.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container_view) is net.melmetia.nevvon.fragments.ProHelpFragment)
    }

    @Test
    fun favoritesListAndOpenTheFavouriteLessons() {
        // Lesson 103 is made a favourite before MainActivity starts, so the tab lists it and hides
        // the empty label.
        val main = home { backendCall("POST", "/app/lessons/103/favorite", JSONObject().put("value", true), it) }.tab(R.id.navigation_favorites)
        assertEquals(View.GONE, main.findViewById<View>(R.id.favorites_label).visibility)
        val list = main.findViewById<ListView>(R.id.favorites_listview)
        assertEquals(listOf(103), list.titles())
        list.tap(0)
        assertEquals(103, shadowOf(main).nextStartedActivity.getIntExtra("lesson_id", 0))
        assertEquals(12, ModuleHolder.selectedModule!!.id)
    }

    @Test
    fun messagesShowUnreadBadgeMarkReadAndSend() {
        val main = home {
            val uid = appUtils().mUserId
            // two conversations from the agency, 3 unread messages (the user's own reply is read)
            fun msg(from: String, read: String = "") = """{"id":0,"author":"${if (from == "agency") "Ana Torres" else "Me"}","from":"$from","text":"Hi","sent_at":"2024-03-04 09:15:00"$read}"""
            val mine = msg("provider", ",\"read_at\":\"2024-03-04 10:00:00\"")
            // Both conversations are added while holding Backend.stub's lock.
            synchronized(Backend.stub) {
                stubList<JSONObject>("conversations") += JSONObject("""{"id":1,"user_id":$uid,"course_id":1,"messages":[$mine,${msg("agency")}]}""")
                stubList<JSONObject>("conversations") += JSONObject("""{"id":2,"user_id":$uid,"course_id":2,"messages":[${msg("agency")},${msg("agency")}]}""")
            }
        }
        val badge = main.findViewById<TextView>(R.id.messages_badge)
        waitUntil(what = "badge") { badge.visibility == View.VISIBLE }
        assertEquals("3", badge.text.toString())
        val list = main.tab(R.id.navigation_messages).findViewById<ListView>(R.id.msg_listview)
        assertEquals(2, list.adapter.count)
        list.tap(0)
        // Opening the first conversation marks its one unread message as read, so the badge drops
        // from 3 to 2.
        waitUntil(what = "mark-as-read") { badge.text.toString() == "2" }
        fun unreadMark(pos: Int) = list.adapter.getView(pos, null, list).findViewById<View>(R.id.message_item_read_label).visibility
        // The first row loses its unread mark while the second keeps it.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(unreadMark(0), unreadMark(1)))
        val conv = follow(main, ConversationActivity::class.java)
        assertEquals("Ana Torres", conv.findViewById<TextView>(R.id.interlocutor_name).text.toString())
        val msgs = conv.findViewById<ListView>(R.id.messages_view)
        fun mine(pos: Int) = msgs.adapter.getView(pos, null, msgs).findViewById<View>(R.id.my_message_body) != null
        // The user's own message is laid out with my_message_body; the agency's message has none.
        assertEquals(listOf(true, false), (0 until msgs.adapter.count).map { mine(it) })
        val field = conv.findViewById<EditText>(R.id.message_field)
        val token = appUtils().mAuthToken
        // the next load of the conversations holds it
        fun stored() = backendCall("GET", "/app/me/conversations", token = token).second!!.getJSONArray("data").getJSONObject(0).getJSONArray("messages")
        // Blank text is not sent, so the list keeps its two messages.
        field.setText("   ")
        conv.findViewById<View>(R.id.send_message_btn).performClick()
        assertEquals(2, msgs.adapter.count)
        field.setText("See you tomorrow")
        conv.findViewById<View>(R.id.send_message_btn).performClick()
        // A real message clears the field and is added at once as the user's own row.
        assertEquals("", field.text.toString())
        assertEquals(3, msgs.adapter.count)
        assertTrue(mine(2))
        // The backend copy arrives later, so the test waits for it.
        waitUntil(what = "stored message") { stored().length() == 3 }
        assertEquals("See you tomorrow", stored().getJSONObject(2).getString("text"))
        // Twelve more messages make fifteen. Scrolling to index 14 shows the last rows, and every
        // reused visible row must still be laid out as the user's own.
        repeat(12) { field.setText("More $it"); conv.findViewById<View>(R.id.send_message_btn).performClick() }
        msgs.setSelection(14); idle() // scrolled down, the rows are reused
        assertTrue((0 until msgs.childCount).all { msgs.getChildAt(it).findViewById<View>(R.id.my_message_body) != null })
    }

    @Test
    fun helpFaqsFilterAndProHelpQuestion() {
        val main = home().tab(R.id.navigation_help)
        val list = main.findViewById<ListView>(R.id.faqs_listview)
        // The help tab lists five FAQs once they load.
        waitUntil(what = "faqs") { list.adapter?.count == 5 }
        main.type(R.id.help_search_field, "OFFLINE")
        // FAQ search ignores case.
        waitUntil { list.titles() == listOf("Can I watch lessons offline?") }

        main.findViewById<View>(R.id.pro_help_btn).performClick(); idle()
        val question = main.findViewById<EditText>(R.id.pro_help_question_field)
        val contacts = stubList<JSONObject>("contacts")
        val sent = contacts.size
        // Sending with an empty question only puts the required hint on the field, and no contact
        // is recorded.
        main.findViewById<View>(R.id.pro_help_send_btn).performClick(); idle()
        assertEquals("This field is required", question.hint.toString())
        assertEquals(sent, contacts.size)

        // Topic 4, then module 1 and lesson 1 of the first course, give the regarding text and the
        // ids 1, 12 and 104 sent with the question.
        main.findViewById<Spinner>(R.id.pro_help_topics_spinner).setSelection(4); idle()
        main.findViewById<Spinner>(R.id.pro_help_modules_spinner).setSelection(1); idle()
        main.findViewById<Spinner>(R.id.pro_help_lessons_spinner).setSelection(1); idle()
        question.setText("How long are gloves safe?")
        main.findViewById<View>(R.id.pro_help_send_btn).performClick()
        waitUntil(what = "success dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val entry = contacts.last()
        assertEquals("The lesson's material", entry.getString("regarding"))
        assertEquals("""{"course":1,"module":12,"lesson":104}""", entry.getJSONObject("data").toString())
        // Closing the success dialog clears the question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals("", question.text.toString())
        // another course: its first module and lesson are shown and sent
        main.findViewById<Spinner>(R.id.pro_help_courses_spinner).setSelection(1); idle()
        question.setText("And dementia?")
        main.findViewById<View>(R.id.pro_help_send_btn).performClick()
        // contacts has grown by two in all, one for each question sent.
        waitUntil(what = "second question") { contacts.size == sent + 2 }
        assertEquals("""{"course":2,"module":21,"lesson":201}""", contacts.last().getJSONObject("data").toString())
        assertEquals("What is dementia?", main.findViewById<Spinner>(R.id.pro_help_lessons_spinner).selectedItem)
    }

    @Test
    fun tutorialShowsUntilGotItAndFromTheHomeSlide() {
        val main = home(tutorialSeen = false)
        fun tutorials() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.tutorial_gotit_btn) != null }
        val tut: Dialog = tutorials().single()
        // Two taps on next reach the last page, which shows the got-it view.
        repeat(2) { tut.findViewById<View>(R.id.tutorial_next_btn).performClick(); idle() }
        assertEquals(View.VISIBLE, tut.findViewById<View>(R.id.tutorial_gotit_view).visibility)
        tut.findViewById<View>(R.id.tutorial_gotit_btn).performClick()
        assertFalse(tut.isShowing)
        // Got it stores the tutorial as seen, so the new MainActivity started next does not show
        // it again and the count stays at one.
        assertTrue(appUtils().mTutorialFlag)
        startMain()
        assertEquals(1, tutorials().size)
        // the last home slide opens it on demand
        val slider = main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.home_viewpager)
        slider.currentItem = slider.adapter!!.count - 1; idle()
        slider.getChildAt(0).findViewById<View>(R.id.home_slider_item_btn).performClick()
        // The last home slide's button opens a second tutorial dialog.
        assertEquals(2, tutorials().size)
    }
}
