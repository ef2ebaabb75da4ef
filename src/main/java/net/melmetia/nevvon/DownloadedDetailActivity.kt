/*
 * Plays a downloaded lesson offline: it loads the lesson's local story_html5.html into a WebView
 * and, through a JavaScript bridge, stores each TinCan statement the page emits in the local
 * database. Lesson data comes from DownloadsHolder, where selectedLesson sets the titles and first
 * URL and lessonsJsonArray fills a list that can switch the current lesson. Fullscreen works by
 * moving the player layout between the activity's frame and a fullscreen Dialog, driven by
 * orientation changes. Lifecycle work (wake lock, the Utils.isOfflinePlayer flag, reloading the
 * URL) runs in onStart/onStop above API 23 and in onResume/onPause at or below it.
 */
package net.melmetia.nevvon

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.util.Util

import net.melmetia.nevvon.adapters.DloadDetailRecyclerViewAdapter
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.helpers.DownloadsHolder
import net.melmetia.nevvon.helpers.StatementsService
import net.melmetia.nevvon.helpers.TinCanInterface
import net.melmetia.nevvon.sqlite.NevvonDataBase
import net.melmetia.nevvon.sqlite.Statement

import org.json.JSONObject

import java.io.File

class DownloadedDetailActivity : AppCompatActivity(), View.OnClickListener,
    TinCanInterface.TinCanInterfaceListener {
    // video player
    private var mWakeLock: PowerManager.WakeLock? = null
    /**
     * Set true while the player layout sits in the fullscreen dialog; onStart/onResume read it to
     * reopen the dialog, since stopping dismisses it.
     */
    private var mExoPlayerFullscreen = false
    private var mTincanPlayerFullscreen = false
    private var mFullScreenDialog: Dialog? = null
    private var mFullscreenBtn: ImageButton? = null
    private var mPlayerControls: LinearLayout? = null
    private var mPlayerControlsLayout: LinearLayout? = null
    private var mHideControlsBtn: Button? = null
    private var mShowControlsBtn: ImageButton? = null
    private var mDb: NevvonDataBase? = null

    /**
     * Every entry of DownloadsHolder.lessonsJsonArray, in array order; empty when that array is
     * null or empty.
     */
    private lateinit var mLessons: ArrayList<JSONObject>
    /**
     * The lesson now shown; file_path, tincan_params and tincan_endpoint are read from it on each
     * load, path check and statement.
     */
    private lateinit var mLesson: JSONObject
    /**
     * Rebuilt whenever mLesson changes and loaded again on every start or resume.
     */
    private lateinit var mProvUrl: String
    private lateinit var mUtils: Utils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_detail)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Created here but held only between acquire in onStart/onResume and release in
        // onStop/onPause, so the CPU keeps running while the lesson is visible.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nevvon:DloadDetailLock")

        mUtils = Utils(this)
        Utils.isOfflinePlayer = true

        mFullscreenBtn = findViewById(R.id.dload_detail_tincan_player_fullscreen)
        mHideControlsBtn = findViewById(R.id.dload_detail_tincan_player_controls_hide_button)
        mShowControlsBtn = findViewById(R.id.dload_detail_tincan_player_show_button)
        mPlayerControls = findViewById(R.id.dload_detail_tincan_player_controls)

        // Throws if no lesson was selected before this activity opened.
        mLesson = DownloadsHolder.selectedLesson!!
        val lessonsJsonArray = DownloadsHolder.lessonsJsonArray
        val mLessonsArr = ArrayList<JSONObject>()
        if (!(lessonsJsonArray == null || lessonsJsonArray.length() <= 0)) {
            for (i in 0 until lessonsJsonArray.length()) {
                lessonsJsonArray.getJSONObject(i).let {
                    mLessonsArr.add(it)
                }
            }
        }
        mLessons = mLessonsArr

        // recyclerview with options in case there is more than one download
        findViewById<RecyclerView>(R.id.dloaded_detail_lessons_slider).apply {
            // Tapping a row calls configureViewForItem, which swaps the lesson in place without
            // restarting the activity.
            layoutManager = LinearLayoutManager(this@DownloadedDetailActivity, LinearLayoutManager.VERTICAL, false)
            // specify an adapter
            adapter = DloadDetailRecyclerViewAdapter(mLessons, object : DloadDetailRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(item: JSONObject) {
                    configureViewForItem(item)
                }
            })
        }

        findViewById<ImageView>(R.id.dload_detail_back_img).setOnClickListener(this@DownloadedDetailActivity)

        findViewById<CustomTextView>(R.id.dload_detail_agency_title_label).text = "${mLesson.getString("agency_name")} - ${mLesson.getString("course_name")}"
        findViewById<CustomTextView>(R.id.dload_detail_module_title_label).text = mLesson.getString("module_name")
        findViewById<CustomTextView>(R.id.dloaded_detail_lesson_title).text = mLesson.getString("lesson_name")
        findViewById<CustomTextView>(R.id.dload_detail_tincan_player_lesson_title).text = mLesson.getString("lesson_name")

        mProvUrl = "file:///${mLesson.getString("file_path")}/story_html5.html?" +
                "${mLesson.getString("tincan_params")}&os=android"

        mFullscreenBtn!!.setOnClickListener(this@DownloadedDetailActivity)
        mHideControlsBtn!!.setOnClickListener(this@DownloadedDetailActivity)
        mShowControlsBtn!!.setOnClickListener(this@DownloadedDetailActivity)

        findViewById<WebView>(R.id.dload_detail_webView).isClickable = true
        findViewById<WebView>(R.id.dload_detail_webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.dload_detail_webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.dload_detail_webView).settings.allowFileAccessFromFileURLs = true
        findViewById<WebView>(R.id.dload_detail_webView).settings.allowUniversalAccessFromFileURLs = true
        // File requests whose path resolves outside the current lesson folder get a text/plain
        // response with no data instead of the file; other schemes pass through unchanged.
        findViewById<WebView>(R.id.dload_detail_webView).webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember", "DEPRECATION")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                if (url != null) {
                    val uri = Uri.parse(url)
                    if ("file".equals(uri.scheme, ignoreCase = true) && !isInsideLessonFolder(uri)) {
                        return WebResourceResponse("text/plain", "UTF-8", null)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }
        findViewById<WebView>(R.id.dload_detail_webView).webChromeClient = WebChromeClient()

        // The page reaches TinCanInterface as the JavaScript object "Nevvon"; this activity is its
        // listener for onStatementArrives and onLessonEnd.
        findViewById<WebView>(R.id.dload_detail_webView).addJavascriptInterface(TinCanInterface(this@DownloadedDetailActivity, this@DownloadedDetailActivity), "Nevvon");

        // db init 4 statements
        mDb = NevvonDataBase.getInstance(this)
    }

    override fun onStart() {
        super.onStart()
        // Only one of onStart and onResume does this work, chosen by API level, so the wake lock
        // is acquired once per visible period and released by the matching onStop or onPause.
        if (Util.SDK_INT > 23) {
            // The dialog is kept across stops, as it may still hold the player views.
            if (mFullScreenDialog == null) initFullscreenDialog()
            mWakeLock!!.acquire()
            Utils.isOfflinePlayer = true
            if (mExoPlayerFullscreen) openFullScreenDialog()
            // Reloading on every start restarts the lesson page from mProvUrl.
            findViewById<WebView>(R.id.dload_detail_webView).loadUrl(mProvUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        if (Util.SDK_INT <= 23) {
            // The dialog is kept across stops, as it may still hold the player views.
            if (mFullScreenDialog == null) initFullscreenDialog()
            mWakeLock!!.acquire()
            Utils.isOfflinePlayer = true
            if (mExoPlayerFullscreen) openFullScreenDialog()
            findViewById<WebView>(R.id.dload_detail_webView).loadUrl(mProvUrl)
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            mWakeLock!!.release()
            Utils.isOfflinePlayer = false
            if (mFullScreenDialog != null) mFullScreenDialog!!.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            mWakeLock!!.release()
            Utils.isOfflinePlayer = false
            if (mFullScreenDialog != null) mFullScreenDialog!!.dismiss()
        }
    }

    /**
     * Changes the lesson title labels and URL but leaves the agency and module labels from the
     * first lesson.
     */
    private fun configureViewForItem(item: JSONObject) {
        mLesson = item
        findViewById<CustomTextView>(R.id.dloaded_detail_lesson_title).text = mLesson.getString("lesson_name")
        findViewById<CustomTextView>(R.id.dload_detail_tincan_player_lesson_title).text = mLesson.getString("lesson_name")

        mProvUrl = "file:///${mLesson.getString("file_path")}/story_html5.html?" +
                "${mLesson.getString("tincan_params")}&os=android"
        findViewById<WebView>(R.id.dload_detail_webView).loadUrl(mProvUrl)
    }

    /**
     * Canonical paths collapse "..", so with file_path "sdcard/l1" the path
     * "/sdcard/l1/../l2/a.js" becomes "/sdcard/l2/a.js" and is rejected. The separator suffix also
     * rejects sibling folders: "/sdcard/l10/a.js" does not start with "/sdcard/l1/". Any error,
     * such as a missing file_path, counts as outside.
     */
    private fun isInsideLessonFolder(uri: Uri): Boolean {
        return try {
            val path = uri.path ?: return false
            val base = File(File.separator, mLesson.getString("file_path")).canonicalFile
            val target = File(File.separator, path).canonicalFile
            target.path == base.path || target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.dload_detail_back_img -> {
                onBackPressed()
            }
            // Only the orientation is requested here; moving the player in or out of the dialog
            // happens in onConfigurationChanged when the new orientation arrives.
            R.id.dload_detail_tincan_player_fullscreen -> {
                //we'll set the orientation based on the current state - if we are already fullscreen, we'll return to portrait; else, go to landscape
                if (mExoPlayerFullscreen) this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            R.id.dload_detail_tincan_player_controls_hide_button -> {
                mPlayerControls!!.visibility = View.GONE
                mShowControlsBtn!!.visibility = View.VISIBLE
            }
            R.id.dload_detail_tincan_player_show_button -> {
                mPlayerControls!!.visibility = View.VISIBLE
                mShowControlsBtn!!.visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * A null body is ignored. A missing "id" throws JSONException, and nothing is stored if the
     * database is null. Statements stay in the database until StatementsService sends them.
     */
    override fun onStatementArrives(body: JSONObject?) {
        body?.let { statementBody ->
            val statement = Statement()
            statement.endpoint = mLesson.getString("tincan_endpoint")
            statement.statementID = statementBody.getString("id")
            statement.bodyStr = statementBody.toString()
            mDb?.statementDao()?.also { statementDao ->
                statementDao.insert(statement)
            }
        }
    }

    /**
     * Offline, nothing is sent; the stored statements wait for a later lesson end with a
     * connection.
     */
    override fun onLessonEnd(body: JSONObject?) {
        if (mUtils.isDeviceConnected()) {
            startService(StatementsService.getStatementsService(this@DownloadedDetailActivity))
        }
    }

    /**
     * Landscape opens the fullscreen dialog and portrait closes it; other orientation values
     * change nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Checks the orientation of the screen to toggle the fullscreen player
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) openFullScreenDialog()
        else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) closeFullScreenDialog()
    }

    /**
     * In fullscreen the player views live in the dialog's window, so lookups fall back to it.
     */
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id) ?: mFullScreenDialog?.findViewById<T>(id) as T

    /**
     * Back in fullscreen first moves the player back into the activity, then lets the dialog close
     * as usual.
     */
    private fun initFullscreenDialog() {
        mFullScreenDialog = object : Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onBackPressed() {
                if (mExoPlayerFullscreen) closeFullScreenDialog()
                super.onBackPressed()
            }
        }
    }

    /**
     * The player is taken from its current parent before being added to the dialog, since a view
     * with a parent cannot be added again. Setting the orientation to USER afterwards lets
     * rotating the device back to portrait leave fullscreen.
     */
    private fun openFullScreenDialog() {
        // The player is held here, as a detached view can no longer be found by id.
        val mPlayer = findViewById<RelativeLayout>(R.id.dload_detail_tincan_player)
        (mPlayer.parent as ViewGroup).removeView(mPlayer)
        mFullScreenDialog?.addContentView(mPlayer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        mExoPlayerFullscreen = true
        mTincanPlayerFullscreen = true
        mFullScreenDialog?.show()
        mFullscreenBtn!!.setImageResource(R.drawable.fullscreen_off_icon)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * The player is found through the dialog fallback in findViewById, while the target frame is
     * still in the activity layout.
     */
    private fun closeFullScreenDialog() {
        val mPlayer = findViewById<RelativeLayout>(R.id.dload_detail_tincan_player)
        (mPlayer.parent as ViewGroup).removeView(mPlayer)
        (findViewById<FrameLayout>(R.id.dload_detail_player_frame)).addView(mPlayer)
        mExoPlayerFullscreen = false
        mTincanPlayerFullscreen = false
        mFullScreenDialog?.dismiss()
        mFullscreenBtn!!.setImageResource(R.drawable.fullscreen_icon)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

}
