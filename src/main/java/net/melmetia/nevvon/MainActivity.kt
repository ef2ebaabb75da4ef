/*
 * MainActivity is the bottom-navigation shell: it swaps tab fragments into one container and
 * receives every WSLauncher reply it starts, branching in result on the operation tag. onCreate
 * may register the push token and always requests the profile. That reply requests languages and
 * selects the home tab, which opens the first fragment. Course, module, lesson, conversation and
 * favourite data is parsed into singleton holders, and the current fragment is redrawn from them.
 * A DownloadManager completion receiver maps each finished file back to its lesson, unzips it and
 * adds a JSON record. onPause and onDestroy save those records to mUtils, and the next onCreate
 * reloads them.
 */
package net.melmetia.nevvon

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.io.BufferedInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.zip.ZipFile

import net.melmetia.nevvon.customviews.ContactFormDialog
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.customviews.LanguageDialogFragment
import net.melmetia.nevvon.customviews.LanguageDialogListener
import net.melmetia.nevvon.customviews.MyProgressDialog
import net.melmetia.nevvon.customviews.TutorialDialog
import net.melmetia.nevvon.downloads.DownloadObject
import net.melmetia.nevvon.fragments.FavoritesFragment
import net.melmetia.nevvon.fragments.HelpFragment
import net.melmetia.nevvon.fragments.HomeFragment
import net.melmetia.nevvon.fragments.MessagesFragment
import net.melmetia.nevvon.fragments.ProHelpFragment
import net.melmetia.nevvon.fragments.SearchFragment
import net.melmetia.nevvon.helpers.AgenciesHolder
import net.melmetia.nevvon.helpers.BottomNavigationViewHelper
import net.melmetia.nevvon.helpers.CertDownloadsHolder
import net.melmetia.nevvon.helpers.ConversationsHolder
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.DownloadsHolder
import net.melmetia.nevvon.helpers.FavoritesHolder
import net.melmetia.nevvon.helpers.ModuleHolder
import net.melmetia.nevvon.helpers.ProfileHolder
import net.melmetia.nevvon.helpers.StatementsService
import net.melmetia.nevvon.model.Agency
import net.melmetia.nevvon.model.Conversation
import net.melmetia.nevvon.model.Course
import net.melmetia.nevvon.model.Language
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.model.Message
import net.melmetia.nevvon.model.Module
import net.melmetia.nevvon.pushnot.MyFirebaseMessagingService
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import net.melmetia.nevvon.sqlite.NevvonDataBase

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), HomeFragment.OnHomeModuleSelected, HelpFragment.OnProHelpClickListener, SearchFragment.OnSearchHelpClickListener, MyFirebaseMessagingService.OnNotificationReceivedListener, LanguageDialogListener, MDelegate {

    /**
     * The fragment last passed to openFragment. Back handling, goToHome and the redraw steps in
     * result check its type. It is first assigned when the GET_PROFILE reply selects the home tab,
     * because that selection runs the navigation listener.
     */
    private lateinit var mActualFragment: Fragment
    private val mProgressDialog = MyProgressDialog()
    private lateinit var mUtils: Utils
    private val mTutorialDialog = TutorialDialog()
    private val mContactFormDialog = ContactFormDialog()
    /**
     * Parses the server's date-time strings for course due dates and message send times. onCreate
     * sets it to UTC so those strings are read as UTC.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Set through the selectedAgency setter. Its id is sent as organization_id on course requests
     * and stored in every Course, Lesson and Message built in result, so it must be set before any
     * of those requests or replies.
     */
    lateinit var mSelectedAgency: Agency
    private lateinit var mMsgCount: CustomTextView
    /**
     * serverFormatter reads the profile birthday and showFormatter writes it back out, so
     * "1990-04-07" becomes "07/04/1990".
     */
    private val serverFormatter = SimpleDateFormat("yyyy-MM-dd")
    private val showFormatter = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Id of the pending notification from GET_NOTIFICATION. While it is non-null,
     * onMainButtonClick posts an acknowledgement. A successful ACK_NOTIFICATION reply sets it back
     * to null.
     */
    private var langNotId: String? = null
    /**
     * A value of 1 means the notification asks for a profile update. The language dialog is then
     * not cancellable, and its main button opens ProfileActivity and resets this flag to 0.
     */
    private var langUpdateProfileFlag = 0

    lateinit var mAgencies: ArrayList<Agency>

    /**
     * Each tab selection builds a new fragment instance. Home, Search and Help get this activity
     * as their listener, so their module and pro-help callbacks land here. An unknown item id
     * returns false, so the bar does not change its selection.
     */
    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    val homeFragment = HomeFragment.newInstance()
                    homeFragment.mListener = this@MainActivity
                    openFragment(homeFragment)
                }
                R.id.navigation_search -> {
                    val searchFragment = SearchFragment.newInstance()
                    searchFragment.mListener = this@MainActivity
                    openFragment(searchFragment)
                }
                R.id.navigation_favorites -> {
                    openFragment(FavoritesFragment.newInstance())
                }
                R.id.navigation_messages -> {
                    openFragment(MessagesFragment.newInstance())
                }
                R.id.navigation_help -> {
                    val helpFragment = HelpFragment.newInstance()
                    helpFragment.mListener = this@MainActivity
                    openFragment(helpFragment)
                }
                else -> return false
            }
            return true
        }
    }

    /**
     * Receives DownloadManager completions. If the download id matches a pending DownloadObject,
     * the file is handled as a lesson package. Any other completion is handled as a certificate.
     */
    private val onDownloadComplete = object: BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // The extra defaults to -1 when missing, so the id > -1 test below rejects such
            // broadcasts.
            val id = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val downloads = DownloadsHolder.downloads
            if(id > -1 && downloads != null) {
                val download = downloads.find { it.downloadID == id }
                if(download != null) {
                    // The file name carries five ids joined by underscores: user, agency, course,
                    // module, lesson. For example, "12_3_45_6_78" gives user 12, agency 3, course
                    // 45, module 6 and lesson 78.
                    val args = download.fileName.split("_")
                    val userId = args[0].toInt()
                    val agencyId = args[1].toInt()
                    val agency = AgenciesHolder.agencies!!.find { a -> a.id == agencyId }
                    val courseId = args[2].toInt()
                    // Each lookup also matches the parent ids parsed above, so a module or lesson
                    // is found only under the course and agency named in the file name.
                    val course = DataHolder.courses!!.find { c -> c.id == courseId && c.agencyId == agencyId }
                    val moduleId = args[3].toInt()
                    val module = DataHolder.modules!!.find { m -> m.id == moduleId && m.courseId == courseId }
                    val lessonId = args[4].toInt()
                    val lesson = DataHolder.lessons!!.find { l -> l.id == lessonId && l.moduleId == moduleId && l.courseId == courseId && l.agencyId == agencyId }
                    Toast.makeText(this@MainActivity, "${lesson!!.title} - download complete", Toast.LENGTH_LONG).show()
                    // onCreate normally creates this array; the check covers the case where it is
                    // still null.
                    if(DownloadsHolder.lessonsJsonArray == null) {
                        DownloadsHolder.lessonsJsonArray = JSONArray()
                    }
                    // This record is kept in DownloadsHolder.lessonsJsonArray. onPause and
                    // onDestroy save it as mUtils.mDownloadedLessonsJsonString, and the next
                    // onCreate parses it back.
                    val lessonJobj = JSONObject()
                    lessonJobj.put("user_id", userId)
                    lessonJobj.put("agency_id", agencyId)
                    lessonJobj.put("agency_name", agency!!.name)
                    lessonJobj.put("course_id", courseId)
                    lessonJobj.put("course_name", course!!.name)
                    lessonJobj.put("module_id", moduleId)
                    lessonJobj.put("module_name", module!!.title)
                    lessonJobj.put("lesson_id", lessonId)
                    lessonJobj.put("lesson_name", lesson.title)
                    lessonJobj.put("tincan_params", download.tincanParams)
                    lessonJobj.put("tincan_endpoint", download.tincanEndpoint)
                    lessonJobj.put("duration", download.duration)
                    // The archive sits under the app's external Downloads directory in
                    // NEVVON_DOWNLOADS. It is extracted into the sibling folder "<fileName>_dir",
                    // and that folder path is stored as file_path. unzip deletes the archive
                    // afterwards.
                    val downloadFile = File("${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/NEVVON_DOWNLOADS/${download.fileName}")
                    unzip(downloadFile, "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/NEVVON_DOWNLOADS/${download.fileName}_dir")
                    lessonJobj.put("file_path", "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/NEVVON_DOWNLOADS/${download.fileName}_dir")
                    DownloadsHolder.lessonsJsonArray!!.put(lessonJobj)
                    // Removing the entry means a later broadcast with the same id is not matched
                    // again. The return skips the certificate branch below.
                    downloads.remove(download)
                    return
                }
            }
            // Reached when the id is -1, no pending list exists, or no pending download matches
            // the id.
            Toast.makeText(this@MainActivity, "Certificate download complete", Toast.LENGTH_LONG).show()
            CertDownloadsHolder.dispose()
        }
    }

    /**
     * On every connectivity broadcast, starts the service intent from
     * StatementsService.getStatementsService, but only if mUtils reports the device as connected.
     */
    private val onConnectionChanged = object: BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if(mUtils.isDeviceConnected()) {
                startService(StatementsService.getStatementsService(this@MainActivity))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mUtils = Utils(this)

        // Must run before any reply is parsed, so that due dates and send times are read as UTC.
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        // The device token is sent only when both an auth token and a push token are stored; os is
        // sent as 1.
        if(!mUtils.mAuthToken.isNullOrBlank() && !mUtils.mPushToken.isNullOrBlank()) {
            val params = JSONObject()
            params.put("device_token", mUtils.mPushToken)
            params.put("os", 1)
            WSLauncher(this, this).sendPost("/device-token", "SET_DEV_TOKEN", null, params)
        }

        // The reply handler for this request selects the home tab, which opens the first fragment
        // and assigns mActualFragment.
        WSLauncher(this, this).sendGet("/app/me", "GET_PROFILE", null)

        // Registers this activity for push callbacks; onDestroy removes it.
        MyFirebaseMessagingService.setListener(this)

        // The pending-download list starts empty for each activity instance. Earlier lesson
        // records are restored from the saved string, and an empty string means none.
        DownloadsHolder.downloads = ArrayList<DownloadObject>()
        DownloadsHolder.lessonsJsonArray = if(mUtils.mDownloadedLessonsJsonString != "") JSONArray(mUtils.mDownloadedLessonsJsonString) else JSONArray()

        // Both receivers are registered here and unregistered in onDestroy, so the two places must
        // stay paired.
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        registerReceiver(onConnectionChanged, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        val navView = this.findViewById<BottomNavigationView>(R.id.navigation_view)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        BottomNavigationViewHelper.disableShiftMode(navView)

        // Inflates the unread-count badge into the bottom item at child index 1 of the menu view.
        // The index has to match the tab the badge belongs to.
        val menuView = navView.getChildAt(0) as BottomNavigationMenuView
        val itemView = menuView.getChildAt(1) as BottomNavigationItemView
        val v = LayoutInflater.from(this).inflate(R.layout.custom_messages_layout, menuView, false)
        itemView.addView(v)
        mMsgCount = v.findViewById(R.id.messages_badge)
        // The badge stays hidden until setupMsgBadge counts at least one unread message.
        mMsgCount.visibility = View.GONE

        this.findViewById<Button>(R.id.profile_button).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@MainActivity, ProfileActivity::class.java)
                    startActivity(intent)
                }
            }
        )

        this.findViewById<Button>(R.id.agencies_dropdown_btn).setOnClickListener(AgencyToggleClickListener(this))
    }

    override fun onResume() {
        super.onResume()

        // The tutorial shows on each resume until mUtils.mTutorialFlag is true.
        if(!mUtils.mTutorialFlag) {
            showTutorial()
        }

        val wsLauncher = WSLauncher(this, this)

        // Asks for a pending notification on every resume. The reply may open the language dialog.
        wsLauncher.sendGet("/app/me/notification", "GET_NOTIFICATION", null);

        // After a language change elsewhere, the flag is cleared and courses are reloaded. This
        // needs mSelectedAgency to be set already.
        if(ProfileHolder.langChanged) {
            ProfileHolder.langChanged = false
            wsLauncher.sendGet("/app/courses", "GET_COURSES", String.format("?image=false&full=true&organization_id=%d", mSelectedAgency.id))
        }

        // Picks the profile picture in this order: the in-memory ProfileHolder bitmap, then the
        // stored base64 image, then the image URL loaded by Picasso. If none exists, the
        // placeholder shows and the image view is cleared.
        if(ProfileHolder.bitmap != null) {
            this.findViewById<ImageView>(R.id.profile_placeholder_img).visibility = View.GONE
            this.findViewById<RoundedImageView>(R.id.profile_btn_image).setImageBitmap(ProfileHolder.bitmap)
            this.findViewById<RoundedImageView>(R.id.profile_btn_image).visibility = View.VISIBLE
        } else {
            if(!mUtils.mUserBase64.isNullOrBlank()) {
                this.findViewById<ImageView>(R.id.profile_placeholder_img).visibility = View.GONE
                this.findViewById<RoundedImageView>(R.id.profile_btn_image).setImageBitmap(mUtils.decodeBase64(mUtils.mUserBase64!!))
                this.findViewById<RoundedImageView>(R.id.profile_btn_image).visibility = View.VISIBLE
            } else {
                if(!mUtils.mUserImage.isNullOrBlank()) {
                    this.findViewById<ImageView>(R.id.profile_placeholder_img).visibility = View.GONE
                    Picasso.get().load(mUtils.mUserImage).into(this.findViewById<RoundedImageView>(R.id.profile_btn_image))
                    this.findViewById<RoundedImageView>(R.id.profile_btn_image).visibility = View.VISIBLE
                } else {
                    this.findViewById<ImageView>(R.id.profile_placeholder_img).visibility = View.VISIBLE
                    this.findViewById<RoundedImageView>(R.id.profile_btn_image).visibility = View.GONE
                    this.findViewById<RoundedImageView>(R.id.profile_btn_image).setImageBitmap(null)
                }
            }
        }
    }

    override fun onPause() {
        // Saves the lesson records only when there is at least one. An empty array leaves the
        // earlier saved string unchanged.
        if(DownloadsHolder.lessonsJsonArray != null && DownloadsHolder.lessonsJsonArray!!.length() > 0) {
            mUtils.mDownloadedLessonsJsonString = DownloadsHolder.lessonsJsonArray!!.toString()
        }
        super.onPause()
    }

    override fun onDestroy() {
        if(DownloadsHolder.lessonsJsonArray != null && DownloadsHolder.lessonsJsonArray!!.length() > 0) {
            mUtils.mDownloadedLessonsJsonString = DownloadsHolder.lessonsJsonArray!!.toString()
        }
        // Unregisters the receivers registered in onCreate, then releases the database instance
        // and the push listener.
        unregisterReceiver(onDownloadComplete)
        unregisterReceiver(onConnectionChanged)
        NevvonDataBase.destroyInstance()
        MyFirebaseMessagingService.removeListener(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // From ProHelp, the default back action pops the back stack. Any other fragment except
        // Home goes to the home tab, and from Home the activity finishes.
        if(mActualFragment is ProHelpFragment) {
            super.onBackPressed()
        } else {
            if(mActualFragment !is HomeFragment) {
                goToHome()
            } else {
                finish()
            }
        }
    }

    /**
     * Records the fragment, then replaces the container's content. Each transaction is added to
     * the back stack, so the default back action can pop it.
     */
    private fun openFragment(fragment: Fragment) {
        mActualFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container_view, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun showLoadingDialog(title: String) {
        mProgressDialog.show(this, title)
    }

    fun hideLoadingDialog() {
        // The dialog is null if it was never shown, and then nothing is dismissed.
        mProgressDialog.dialog?.dismiss()
    }

    /**
     * The setter stores the list, reveals the agency bar and replaces AgenciesHolder's list,
     * disposing the old one first.
     */
    var agenciesList: ArrayList<Agency>
        get() = mAgencies
        set(list) {
        mAgencies = list
        findViewById<LinearLayout>(R.id.main_agencies_layout).visibility = View.VISIBLE
        AgenciesHolder.disposeAgencies()
        AgenciesHolder.agencies = list
    }

    /**
     * The setter stores the agency, writes its name into the label and replaces AgenciesHolder's
     * selection after disposing the old one.
     */
    var selectedAgency: Agency
        get() = mSelectedAgency
        set(agency) {
        mSelectedAgency = agency

        findViewById<CustomTextView>(R.id.main_agency_label).text = agency.name
        AgenciesHolder.disposeSelectedAgency()
        AgenciesHolder.selectedAgency = agency
    }

    fun showTutorial() {
        mTutorialDialog.show(this)
    }

    fun showContactForm() {
        mContactFormDialog.show(this)
    }

    /**
     * Sets the blocked flag on the cached course and redraws Home if it is showing. An unknown id
     * changes nothing.
     */
    internal fun blockCourse(course_id: Int, blocked: Boolean) {
        val course = DataHolder.courses!!.find { c -> c.id == course_id }
        if(course != null) {
            course.blocked = blocked
            val actualFragment = mActualFragment
            if(actualFragment is HomeFragment) {
                actualFragment.drawHomeFragment()
            }
        }
    }

    /**
     * Drops the course from DataHolder.courses only; its modules and lessons stay cached. Home is
     * redrawn if it is showing.
     */
    internal fun removeCourse(course_id: Int) {
        val course = DataHolder.courses!!.find { c -> c.id == course_id }
        if(course != null) {
            DataHolder.courses!!.remove(course)
            val actualFragment = mActualFragment
            if(actualFragment is HomeFragment) {
                actualFragment.drawHomeFragment()
            }
        }
    }

    /**
     * Fetches a course only when it is not cached. The loading dialog shown here is hidden by the
     * GET_SINGLE_COURSE reply, whether it succeeds or fails.
     */
    internal fun addCourse(course_id: Int) {
        val course = DataHolder.courses!!.find { c -> c.id == course_id }
        if(course == null) {
            showLoadingDialog("")
            val wsLauncher = WSLauncher(this, this)
            wsLauncher.sendGet("/app/courses/$course_id", "GET_SINGLE_COURSE", String.format("?full=true&progress=true&organization_id=%d", mSelectedAgency.id))
        }
    }

    /**
     * Runs only once courses exist. It clears the cached conversations, and the CONVERSATIONS
     * reply rebuilds them.
     */
    fun getMessages() {
        if(DataHolder.courses != null) {
            ConversationsHolder.dispose()
            val wsLauncher = WSLauncher(this, this)
            wsLauncher.sendGet("/app/me/conversations", "CONVERSATIONS", null)
        }
    }

    fun setupMsgBadge() {
        val conversations = ConversationsHolder.conversations
        // Sums unread messages over all conversations, or uses -1 when none are cached, so the
        // badge hides. Conversations with 2 and 1 unread give "3".
        val unreadMessages = if(conversations != null) conversations.sumBy { c -> c.messages.count { m -> !m.isRead } } else -1
        if(unreadMessages > 0) {
            mMsgCount.visibility = View.VISIBLE
            mMsgCount.text = "$unreadMessages"
        } else {
            mMsgCount.visibility = View.GONE
        }
    }

    fun goToHome() {
        if(mActualFragment !is HomeFragment) {
            // Setting selectedItemId runs the navigation listener, which builds and opens a new
            // HomeFragment.
            this.findViewById<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.navigation_home
        }
    }

    private fun sendMailTo(addresses: Array<String>, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // ACTION_SENDTO with a mailto: URI targets mail apps only. If no app resolves the
            // intent, nothing is started.
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, addresses)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun unzip(zipFile: File, targetPath: String) {
        // mkdir makes only the last folder level; its parent is the folder that already holds the
        // archive.
        File(targetPath).mkdir()
        // The trailing separator makes the prefix test exact. Without it, an entry resolving into
        // "/x/a_dir2" would pass for target "/x/a_dir".
        val targetDirPath = File(targetPath).canonicalPath + File.separator
        ZipFile(zipFile).use { with(it) {
            entries().asSequence().forEach { entry ->
                val entryPath = entry.name
                val entryDestination = File(targetPath, entryPath)
                // only extract entries that resolve inside the target directory
                if (!entryDestination.canonicalPath.startsWith(targetDirPath)) {
                    // Entries whose path resolves outside the target folder are skipped, and the
                    // loop continues with the next entry.
                    return@forEach
                }
                // Creates any nested folders that the entry needs. Directory entries write nothing
                // themselves; their folders appear when a file inside them is written.
                entryDestination.parentFile.mkdirs()
                // if the entry is a file, extract it
                if (!entry.isDirectory) {
                    // Copies the entry through buffered streams, and use closes both streams even
                    // if the copy throws.
                    BufferedInputStream(getInputStream(entry)).use { input ->
                        entryDestination.outputStream().buffered(1024).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        } }

        //Remove Zip
        zipFile.delete()
    }

    private fun showLangDialog(msg: String, msg_btn: String, cancellable: Boolean = false) {
        // The dialog reports its main button back through onMainButtonClick, because this activity
        // is its listener.
        val langDialog = LanguageDialogFragment.newInstance(msg, msg_btn, cancellable)
        langDialog.setListener(this)
        langDialog.show(supportFragmentManager, LanguageDialogFragment.TAG)
    }

    //LISTENERS
    //on ProHelp click listener from HelpFragment
    override fun clickOnProHelp() {
        openFragment(ProHelpFragment.newInstance())
    }

    //on ProHelp click listener from SearchFragment
    override fun clickOnSearchProHelp() {
        openFragment(ProHelpFragment.newInstance())
    }

    //on notification received listener from firebase listener
    override fun notificationReceived(type: String?, course_id: String?, message: String?) {
        // The push service may call this off the main thread, so every branch posts its UI work
        // with runOnUiThread. Course events need both a type and a course id, and an unknown type
        // does nothing. A missing type or course id is treated as a message event, which reloads
        // conversations.
        if(type != null && course_id != null) {
            when(type) {
                "before" -> {
                    // The "before" type shows only a dialog with the pushed text; the cached
                    // course data is not changed.
                    runOnUiThread(object: Runnable {
                        override fun run() {
                            AlertDialog.Builder(this@MainActivity).setTitle("Courses").apply {
                                setMessage(message!!).setPositiveButton(R.string.ok, NotificationDismissListener)
                                create().show()
                            }
                        }
                    })

                }
                "expired" -> runOnUiThread(RemoveCourseRunnable(this, message, course_id))
                "edited" -> runOnUiThread(AddCourseRunnable(this, message, course_id))
                "blocked" -> runOnUiThread(BlockCourseRunnable(this, message, course_id))
                "unblocked" -> runOnUiThread(UnblockCourseRunnable(this, message, course_id))
            }
        } else {
            //messages notification, on the UI thread that reads the holder
            runOnUiThread { getMessages() }
        }
    }

    //on module selected
    override fun moduleSelected(module: Module) {

        // A module with no cached lessons gets a warning and is not opened.
        val lessonsCount = DataHolder.lessons!!.count { l -> l.moduleId == module.id }

        if(lessonsCount > 0) {
            // The course must be cached. If it is blocked, a dialog is shown instead of the
            // module.
            val course = DataHolder.courses!!.find { c -> c.id == module.courseId }!!
            if(course.blocked) {
                android.app.AlertDialog.Builder(this).apply {
                    setTitle(R.string.program_blocked_title)
                    setMessage(R.string.program_blocked_text)
                    setNegativeButton(R.string.ok, ProgramBlockedDismissListener)
                    create().show()
                }
            } else {
                // ModuleHolder is reset, then holds the chosen module for ModuleDetailActivity to
                // read.
                ModuleHolder.dispose()
                ModuleHolder.selectedModule = module
                val intent = Intent(this, ModuleDetailActivity::class.java)
                startActivity(intent)
            }
        } else {
            //no lessons warn
            AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.attention))
                setMessage(getString(R.string.no_lessons_warn))
                setNegativeButton("OK", NoLessonsDismissListener)
                create().show()
            }
        }
    }

    override fun onMainButtonClick() {
        // The acknowledgement is sent only while a notification id is pending, and its reply
        // clears the pending state.
        if(langNotId != null) {
            val wsLauncher = WSLauncher(this, this)
            wsLauncher.sendPost("/app/me/notification/$langNotId/ack", "ACK_NOTIFICATION", null, JSONObject())
        }

        // When a profile update was required, the flag is reset to 0 before ProfileActivity opens,
        // so a second click does not open it again.
        if(langUpdateProfileFlag == 1) {
            langUpdateProfileFlag = 0
            val profileIntent = Intent(this, ProfileActivity::class.java)
            startActivity(profileIntent)
        }
    }

    //response from ws manager
    override fun result(response: MResponse) {
        // The branch is chosen by the operation string passed to sendGet or sendPost. A reply
        // counts as a failure when hasError is set or the code is not 200, and most failures are
        // dropped without notice.
        when(response.operation) {
            "SET_DEV_TOKEN" -> {
                if(response.hasError || response.errorCode != 200) {
                    Log.d("PUSH NOTIFICATIONS", "ERROR REGISTERING DEVICE TOKEN")
                } else {
                    Log.d("PUSH NOTIFICATIONS", "DEVICE TOKEN REGISTERED")
                }
            }

            "GET_COURSES" -> {
                if (response.hasError || response.errorCode != 200) {

                } else {

                    val json = response.result!!

                    // A non-empty list wipes and rebuilds the course, module and lesson caches. An
                    // empty list shows a no-courses dialog, and the caches keep their old content.
                    val courses = json.getJSONArray("data")
                    if (courses.length() > 0) {
                        DataHolder.dispose()
                        DataHolder.courses = ArrayList()
                        DataHolder.modules = ArrayList()
                        DataHolder.lessons = ArrayList()
                        // Each course is cached at once with no modules, and a COURSE request is
                        // then fired to fill in its modules and lessons.
                        for (i in 0..(courses.length() - 1)) {
                            val courseObj = courses.getJSONObject(i)

                            // The certificate flag passed to Course is true only when approved_at
                            // is an object and the download field is above 0.
                            val isApproved = courseObj.optJSONObject("approved_at") != null
                            val canDownload = courseObj.optInt("can_download_certificate_", 0)
                            // A course counts as expired when its due date parses to a time before
                            // now. A missing due_date object means not expired.
                            val dueDate = if (courseObj.optJSONObject("due_date") != null) formatter.parse(
                                courseObj.optJSONObject("due_date").getString("date")
                            ) else null
                            val isExpired =
                                dueDate != null && dueDate.compareTo(Date()) < 0

                            val course = Course(
                                courseObj.getInt("id"),
                                courseObj.getString("name"),
                                courseObj.getString("description"),
                                mSelectedAgency.id,
                                courseObj.optInt("comp_percent", mUtils.getRandomPercent()),
                                isApproved && canDownload > 0,
                                isExpired
                            )

                            DataHolder.courses?.add(course)

                            val wsLauncher = WSLauncher(this, this)
                            wsLauncher.sendGet("/app/courses/${course.id}", "COURSE", String.format("?full=true&progress=true&organization_id=%d", mSelectedAgency.id))
                        }
                        // Runs after the loop, so DataHolder.courses is already non-null and the
                        // conversations request goes out.
                        getMessages()
                    } else {
                        // Hides the loading dialog before showing the no-courses dialog.
                        hideLoadingDialog()
                        AlertDialog.Builder(this).apply {
                            setTitle("ATTENTION!")
                            setMessage(resources.getString(R.string.no_courses))
                            setNegativeButton("OK", NoCoursesDismissListener)
                            setPositiveButton(
                                resources.getString(R.string.send_mail),
                                object: DialogInterface.OnClickListener {

                                    // Opens a mail composer to the fixed contact address with the
                                    // subject string, then closes the dialog.
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        val mailto = arrayOf("contact@company.example")
                                        val subject = resources.getString(R.string.subject)
                                        sendMailTo(mailto, subject)

                                        dialog!!.dismiss()
                                    }
                                })
                            create().show()
                        }
                    }
                }
            }

            "GET_LANGUAGES" -> {
                if(response.hasError || response.errorCode != 200) {

                } else {
                    val res = response.result
                    if(res != null) {
                        // Replaces ProfileHolder's language list only when a data array is
                        // present.
                        val languages =  res.optJSONArray("data")
                        if(languages != null) {
                            ProfileHolder.disposeLanguages()
                            ProfileHolder.langList = ArrayList()
                            for (i in 0..(languages.length() - 1)) {
                                val lang = Language(languages.getJSONObject(i))
                                ProfileHolder.langList?.add(lang)
                            }
                        }
                    }
                }
            }

            "CONVERSATIONS" -> {
                if(!response.hasError && response.errorCode == 200) {
                    // Replies are appended to the cached list. getMessages clears that list before
                    // asking, so a reply arriving after that clear leads to no duplicates.
                    if(ConversationsHolder.conversations == null) {
                        ConversationsHolder.conversations = ArrayList()
                    }
                    val json = response.result!!
                    val conversations = json.getJSONArray("data")
                    if(conversations.length() > 0) {
                        for(i in 0..(conversations.length() - 1)) {
                            val conversationObj = conversations.getJSONObject(i)
                            val messages = ArrayList<Message>()
                            val jMessages = conversationObj.getJSONArray("messages")
                            if(jMessages.length() > 0) {
                                for(j in 0..(jMessages.length() - 1)) {
                                    val messageObj = jMessages.getJSONObject(j)
                                    // The send time is parsed when sent_at is an object; otherwise
                                    // it is null.
                                    val sentAt = if(messageObj.optJSONObject("sent_at") != null) formatter.parse(messageObj.optJSONObject("sent_at").getString("date")) else null
                                    // A message counts as read when read_at is an object.
                                    val readAt = messageObj.optJSONObject("read_at")
                                    val from = messageObj.getString("from")
                                    // When data is the text "null", the course, module and lesson
                                    // fields fall back to the string "null".
                                    val data = if(messageObj.getString("data") != "null") messageObj.getJSONObject("data") else null
                                    // The ninth argument is true only for messages whose from
                                    // field equals "provider".
                                    val message = Message(
                                        messageObj.getInt("id"),
                                        messageObj.getString("author"),
                                        messageObj.getString("text"),
                                        messageObj.getString("image"),
                                        mSelectedAgency.id,
                                        data?.getString("course") ?: "null",
                                        data?.getString("module") ?: "null",
                                        data?.getString("lesson") ?: "null",
                                        from == "provider",
                                        sentAt,
                                        messageObj.optString("sent_at_str", null),
                                        readAt != null
                                    )
                                    messages.add(message)
                                }
                            }

                            val conversation = Conversation(
                                conversationObj.getInt("id"),
                                conversationObj.getString("course_id"),
                                messages
                            )
                            ConversationsHolder.conversations?.add(conversation)
                        }
                    }

                    // Redraws the list if Messages is showing, then refreshes the unread badge.
                    val actualFragment = mActualFragment
                    if(actualFragment is MessagesFragment) {
                        actualFragment.drawMessagesFragment()
                    }

                    setupMsgBadge()
                }
            }

            "GET_NOTIFICATION" -> {
                if(!response.hasError && response.errorCode == 200) {
                    val res = response.result
                    if(res != null) {
                        val data = res.optJSONObject("data")
                        if(data != null) {
                            // A blank notification_id shows no dialog.
                            langNotId = data.optString("notification_id", "")
                            val title = data.optString("title", "Languages")
                            val msg = data.optString("message", "")
                            langUpdateProfileFlag = data.optInt("update_profile_required", 0)
                            // When no button text is sent, the default is "Go to Profile" if a
                            // profile update is required, otherwise "Ok".
                            val btnMsg = data.optString("button_message", if(langUpdateProfileFlag == 1) "Go to Profile" else "Ok")

                            // The dialog text is the title, a blank line, then the message. The
                            // dialog is cancellable unless a profile update is required.
                            if(!langNotId!!.isBlank()) {
                                val message = "${title}\n\n${msg}"
                                showLangDialog(message, btnMsg, langUpdateProfileFlag != 1)
                            }
                        }
                    }
                }
            }

            "ACK_NOTIFICATION" -> {
                if(response.hasError || response.errorCode != 200) {
                    Log.d("ACK NOTIFICATION", "NOTIFICATION ACK ERROR!!!")
                } else {
                    // A successful acknowledgement clears the pending id and the profile flag.
                    langNotId = null
                    langUpdateProfileFlag = 0
                    val message = response.result?.optString("message", "Notification has been acknowledged!!")
                }
            }

            "GET_SINGLE_COURSE" -> {
                // On failure, only the loading dialog from addCourse is hidden.
                if(response.hasError || response.errorCode != 200) {
                    hideLoadingDialog()
                } else {

                    val json = response.result!!

                    val courseObj = json.getJSONObject("data")

                    val isApproved = courseObj.optJSONObject("approved_at") != null
                    val canDownload = courseObj.optInt("can_download_certificate_", 0)
                    val dueDate = if (courseObj.optJSONObject("due_date") != null) formatter.parse(
                        courseObj.optJSONObject("due_date").getString("date")
                    ) else null
                    val isExpired =
                        dueDate != null && dueDate.compareTo(Date()) < 0

                    val course = Course(
                        courseObj.getInt("id"),
                        courseObj.getString("name"),
                        courseObj.getString("description"),
                        mSelectedAgency.id,
                        courseObj.optInt("comp_percent", mUtils.getRandomPercent()),
                        isApproved && canDownload > 0,
                        isExpired
                    )
                    // Adds the course and then its modules and lessons, without clearing the
                    // existing caches.
                    DataHolder.courses?.add(course)
                    val modulesObj = courseObj.getJSONArray("modules")
                    if(modulesObj.length() > 0) {
                        for(j in 0..(modulesObj.length() - 1)) {
                            val moduleObj = modulesObj.getJSONObject(j)
                            val module = Module(
                                moduleObj.getInt("id"),
                                moduleObj.getString("name"),
                                moduleObj.getString("description"),
                                moduleObj.optString("image", courseObj.getString("image")),
                                courseObj.getInt("id"),
                                moduleObj.optInt("comp_percent", mUtils.getRandomPercent())
                            )
                            // Lessons are cached before their module is added. Favourites are
                            // copied into FavoritesHolder, with no duplicate ids.
                            val lessonsObj = moduleObj.getJSONArray("lessons")
                            if(lessonsObj.length() > 0) {
                                for(l in 0..(lessonsObj.length() - 1)) {
                                    val lessonObj = lessonsObj.getJSONObject(l)
                                    val progressObj = lessonObj.getJSONObject("progress")
                                    // Progress comes from the lesson's completed value; 1 means
                                    // done.
                                    val progress = if(progressObj.getString("completed") != null) progressObj.getInt("completed") else 0
                                    // The positive duration_int is split by 60 into a quotient and
                                    // a remainder, and each part is zero-padded below 10. So 125
                                    // gives "2:5", which becomes "02:05", and 6000 gives "100:00".
                                    // A value of 0 or a missing value gives "00:00".
                                    val duration = if(lessonObj.optInt("duration_int", 0) > 0) {
                                        val durationStr = "${lessonObj.optInt("duration_int", 0) / 60}:${lessonObj.optInt("duration_int", 0) % 60}"
                                        val arr = durationStr.split(":").toMutableList()
                                        arr[0] = if(arr[0].toInt() < 10) "0${arr[0]}" else arr[0]
                                        arr[1] = if(arr[1].toInt() < 10) "0${arr[1]}" else arr[1]
                                        "${arr[0]}:${arr[1]}"
                                    } else {
                                        "00:00"
                                    }
                                    // The fifteenth argument is true for each lesson after the
                                    // first in its module whose own completed value is 0. The last
                                    // argument is true only when completed is 1.
                                    val lesson = Lesson(
                                        lessonObj.getInt("id"),
                                        lessonObj.getString("name"),
                                        lessonObj.getString("description"),
                                        duration,
                                        lessonObj.optString("image", courseObj.getString("image")),
                                        lessonObj.optBoolean("has_tincan", false),
                                        lessonObj.optString("tincan_url", ""),
                                        lessonObj.optString("tincan_endpoint", ""),
                                        mSelectedAgency.id,
                                        courseObj.getInt("id"),
                                        courseObj.getString("name"),
                                        module.id,
                                        module.title,
                                        l > 0 && progress == 0,
                                        lessonObj.optBoolean("favorite", false),
                                        lessonObj.optInt("like", 0),
                                        progress == 1
                                    )

                                    DataHolder.lessons?.add(lesson)

                                    //add to favorites
                                    if(lesson.fav) {
                                        if(FavoritesHolder.lessons == null) {
                                            FavoritesHolder.lessons = ArrayList()
                                        }
                                        // A lesson is added to favourites only when no favourite
                                        // with the same id exists.
                                        if(FavoritesHolder.lessons!!.find { l -> l.id == lesson.id } == null) {
                                            FavoritesHolder.lessons!!.add(lesson)
                                        }
                                    }
                                }
                            }

                            DataHolder.modules?.add(module)

                            // After the last module, Home is redrawn if it is showing and the
                            // loading dialog is hidden.
                            if(j == modulesObj.length() - 1) {
                                val actualFragment = mActualFragment
                                if(actualFragment is HomeFragment) {
                                    actualFragment.drawHomeFragment()
                                }
                                hideLoadingDialog()
                            }
                        }
                    } else {
                        // A course with no modules still hides the loading dialog.
                        hideLoadingDialog()
                    }
                }
            }

            "GET_PROFILE" -> {
                // Text fields are compared against the literal "null", which is treated as absent.
                // The SSN becomes null, phone and country code become empty, and the name becomes
                // "Name" unless both parts are present.
                if(!response.hasError && response.errorCode == 200) {
                    val json = response.result!!

                    val profileJSON = json.getJSONObject("data")

                    val socialSsn = profileJSON.optString("ssn", "")
                    val phone = profileJSON.optString("phone", "")
                    val countryCode = profileJSON.optString("country_code", "")
                    val image = profileJSON.optString("image", "")
                    val name = profileJSON.optString("first_name", "")
                    val surname = profileJSON.optString("last_name", "")
                    val birthday = profileJSON.optString("dob", "")


                    mUtils.mUserSSN = if(socialSsn != "null") socialSsn else null
                    mUtils.mUserPhone = if(phone != "null") phone else ""
                    mUtils.mUserCountryCode = if(countryCode != "null") countryCode else ""
                    mUtils.mUserName = if(name != "null" && surname != "null") "$name $surname" else "Name"

                    // The image string is stored as base64 and shown at once. onResume decodes the
                    // same stored value on later resumes.
                    if(image != "null") {
                        mUtils.mUserBase64 = image
                        this.findViewById<ImageView>(R.id.profile_placeholder_img).visibility = View.GONE
                        this.findViewById<RoundedImageView>(R.id.profile_btn_image).setImageBitmap(
                            mUtils.decodeBase64(mUtils.mUserBase64!!)
                        )
                        this.findViewById<RoundedImageView>(R.id.profile_btn_image).visibility = View.VISIBLE
                    }

                    //parse birthday
                    if (birthday.isNotBlank() && birthday != "null") {
                        // Reformats the birthday only when it parses; "null" or a blank value
                        // leaves the stored birthday as it was.
                        val parseDate = serverFormatter.parse(birthday)
                        if (parseDate != null) {
                            mUtils.mUserBirthday = showFormatter.format(parseDate)
                        }
                    }

                    //language
                    val langObj = profileJSON.optJSONObject("language")
                    // Replaces the selected language only when the profile includes a language
                    // object.
                    if (langObj != null) {
                        val language = Language(
                            langObj
                        )
                        ProfileHolder.disposeLanguage()
                        ProfileHolder.selectedLang = language
                    }

                    //Languages
                    val wsLauncher = WSLauncher(this, this)
                    // The language list is requested only after a successful profile reply.
                    wsLauncher.sendGet("/app/me/languages", "GET_LANGUAGES", null);
                }

                // Runs on success and on failure, so the home tab opens either way.
                this.findViewById<BottomNavigationView>(R.id.navigation_view).selectedItemId = R.id.navigation_home
            }

            "COURSE" -> {
                // Fills in the modules and lessons of a course already cached by GET_COURSES.
                // Nothing is cleared here; rebuilding is left to GET_COURSES.
                if(response.hasError || response.errorCode != 200) {

                } else {
                    val jsonRes = response.result!!
                    val courseObj = jsonRes.getJSONObject("data")
                    val modulesObj = courseObj.getJSONArray("modules")
                    // A course with no modules causes no redraw and does not hide the loading
                    // dialog.
                    if (modulesObj.length() > 0) {
                        for (j in 0..(modulesObj.length() - 1)) {
                            val moduleObj = modulesObj.getJSONObject(j)
                            val module = Module(
                                moduleObj.getInt("id"),
                                moduleObj.getString("name"),
                                moduleObj.getString("description"),
                                moduleObj.optString("image", courseObj.getString("image")),
                                courseObj.getInt("id"),
                                moduleObj.optInt("comp_percent", mUtils.getRandomPercent())
                            )
                            val lessonsObj = moduleObj.getJSONArray("lessons")
                            if (lessonsObj.length() > 0) {
                                for (l in 0..(lessonsObj.length() - 1)) {
                                    val lessonObj = lessonsObj.getJSONObject(l)
                                    val progressObj = lessonObj.getJSONObject("progress")
                                    val progress = if (progressObj.getString("completed") != null) progressObj.getInt(
                                        "completed"
                                    ) else 0
                                    val duration = if (lessonObj.optInt("duration_int", 0) > 0) {
                                        val durationStr =
                                            "${lessonObj.optInt("duration_int", 0) / 60}:${lessonObj.optInt(
                                                "duration_int",
                                                0
                                            ) % 60}"
                                        val arr = durationStr.split(":").toMutableList()
                                        arr[0] = if (arr[0].toInt() < 10) "0${arr[0]}" else arr[0]
                                        arr[1] = if (arr[1].toInt() < 10) "0${arr[1]}" else arr[1]
                                        "${arr[0]}:${arr[1]}"
                                    } else {
                                        "00:00"
                                    }
                                    val lesson = Lesson(
                                        lessonObj.getInt("id"),
                                        lessonObj.getString("name"),
                                        lessonObj.getString("description"),
                                        duration,
                                        lessonObj.optString("image", courseObj.getString("image")),
                                        lessonObj.optBoolean("has_tincan", false),
                                        lessonObj.optString("tincan_url", ""),
                                        lessonObj.optString("tincan_endpoint", ""),
                                        mSelectedAgency.id,
                                        courseObj.getInt("id"),
                                        courseObj.getString("name"),
                                        module.id,
                                        module.title,
                                        l > 0 && progress == 0,
                                        lessonObj.optBoolean("favorite", false),
                                        lessonObj.optInt("like", 0),
                                        progress == 1
                                    )

                                    DataHolder.lessons?.add(lesson)

                                    //add to favorites
                                    if (lesson.fav) {
                                        if (FavoritesHolder.lessons == null) {
                                            FavoritesHolder.lessons = ArrayList()
                                        }
                                        if (FavoritesHolder.lessons!!.find { l -> l.id == lesson.id } == null) {
                                            FavoritesHolder.lessons!!.add(lesson)
                                        }
                                    }
                                }
                            }

                            DataHolder.modules?.add(module)

                            // Each course reply redraws Home after its last module, so Home is
                            // redrawn once per course that has modules.
                            if (j == modulesObj.length() - 1) {
                                val actualFragment = mActualFragment
                                if (actualFragment is HomeFragment) {
                                    actualFragment.drawHomeFragment()
                                }
                                hideLoadingDialog()
                            }
                        }
                    }
                }
            }
        }
    }
}
