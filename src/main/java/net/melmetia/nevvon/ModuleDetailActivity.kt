/*
 * Shows one module's lessons and plays the chosen lesson's TinCan content in a WebView, keeping
 * progress, like, favorite and continue-watching state in step with the server and the shared
 * holders. onCreate narrows the global lesson list to the selected module, picks the starting
 * lesson (the intent's lesson_id, else the lesson after the last done one, else the first), and
 * wires the views and the JavaScript bridge. When onLessonEnd is called, any statement body is
 * uploaded and the lesson is marked done; then setNextLesson advances mActualLesson or, on the
 * last lesson, the module-completed dialog is shown. Setup and teardown are split on SDK level 23
 * between onStart/onStop and onResume/onPause, and rotation moves the player views between the
 * layout and a fullscreen Dialog, which findViewById also searches. Server calls go through
 * WSLauncher with an operation tag that result switches on.
 */
package net.melmetia.nevvon

import android.animation.Animator
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import net.melmetia.nevvon.adapters.LessonsRecyclerViewAdapter
import net.melmetia.nevvon.adapters.PlayerMenuListAdapter
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.customviews.ModuleCompletedDialog
import net.melmetia.nevvon.customviews.MyProgressDialog
import net.melmetia.nevvon.customviews.SequenceLayout
import net.melmetia.nevvon.downloads.DirectoryHelper
import net.melmetia.nevvon.helpers.ContWatchHolder
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.FavoritesHolder
import net.melmetia.nevvon.helpers.ModuleHolder
import net.melmetia.nevvon.helpers.TinCanInterface
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.model.Module
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import org.json.JSONObject

class ModuleDetailActivity : AppCompatActivity(), View.OnClickListener, Player.EventListener, TinCanInterface.TinCanInterfaceListener, MDelegate {


    /**
     * Partial wake lock created in onCreate, acquired where the player is set up and released
     * where it is torn down, so the CPU stays on while the activity is visible.
     */
    private lateinit var mWakeLock : PowerManager.WakeLock

    /**
     * ExoPlayer instance; the volume toggle and the end-of-playback animation dereference it with
     * !!, so those paths need it to be set.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Id of the lesson whose statement onLessonEnd last uploaded; result copies it into the
     * failure log, because the response object does not carry the lesson.
     */
    private var mStatementSentLessonId : Int? = null

    /**
     * Play-when-ready flag copied from the player callback when the next media source is prepared
     * after playback ends.
     */
    private var playWhenReady = true

    private var currentWindow: Int = 0

    private var playbackPosition: Long = 0

    private val STATE_RESUME_WINDOW = "resumeWindow"

    private val STATE_RESUME_POSITION = "resumePosition"

    private val STATE_PLAYER_FULLSCREEN = "playerFullscreen"

    /**
     * One progress dialog reused by showLoadingDialog and hideLoadingDialog.
     */
    private val mProgressDialog = MyProgressDialog()

    /**
     * Shown by onLessonEnd once the last lesson of the module has ended.
     */
    private val mCompletedModuleDialog = ModuleCompletedDialog()

    private lateinit var mPlayerMenuBtn: ImageButton

    private lateinit var mPlayerMenuCloseBtn: ImageButton

    private lateinit var mPlayerMenuLayout: LinearLayout

    private lateinit var mPlayerMenuList: ListView

    private lateinit var mVolBtn: ImageButton

    private lateinit var mFullscreenBtn: ImageButton

    private lateinit var mHideControlsBtn: Button

    private lateinit var mShowControlsBtn: ImageButton

    private lateinit var mPlayerControlsLayout: LinearLayout

    private lateinit var mPlayerLessonEndedLayout: LinearLayout

    private lateinit var mPlayerNextLessonTitle: CustomTextView

    private lateinit var mPlayerNextLessonCountdown: CustomTextView

    private lateinit var mPlayerNextLessonBar: View

    private lateinit var mPlayerControls: LinearLayout

    /**
     * True while the player volume is forced to 0; currentVolume then holds the level that
     * unmuting restores.
     */
    private var mMuteFlag = false

    /**
     * True while the player views sit in the fullscreen dialog; onStart/onResume reopen the dialog
     * when it is still set after a stop.
     */
    private var mExoPlayerFullscreen = false

    /**
     * Set and cleared together with mExoPlayerFullscreen; hidePlayerMenu uses it to decide whether
     * the menu button reappears.
     */
    private var mTincanPlayerFullscreen = false

    /**
     * Created on first start/resume and then kept, because it may still own the player views while
     * it is dismissed.
     */
    private var mFullScreenDialog: Dialog? = null


    /**
     * Index into mLessons of the lesson now shown; like, dislike, favorite and onLessonEnd all act
     * on mLessons[mActualLesson], so it has to stay within 0..mLessons.size-1.
     */
    internal var mActualLesson = 0

    internal lateinit var mModule: Module

    /**
     * The selected module's lessons in their DataHolder order; the progress bar steps, the lesson
     * list and the player menu all index into this same list.
     */
    internal lateinit var mLessons: ArrayList<Lesson>

    /**
     * Volume saved just before muting so the unmute tap can restore it.
     */
    private var currentVolume = 0f
    internal val WS_URL = WSLauncher.URL
    internal lateinit var mUtils: Utils

    /**
     * URL loaded into the WebView: the lesson's tincanURL with "&os=android" appended, or empty
     * for a lesson without TinCan content, which configureViewForItem treats as already finished.
     */
    private lateinit var mProvUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module_detail)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The tag is the name the wake lock is reported under in system diagnostics.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nevvon:ModuleDetailLock")

        mUtils = Utils(this)

        mPlayerMenuBtn = findViewById(R.id.tincan_player_menu_button)
        mPlayerMenuCloseBtn = findViewById(R.id.tincan_player_close_menu_btn)
        mPlayerMenuLayout = findViewById(R.id.tincan_player_menu_layout)
        mPlayerMenuList = findViewById(R.id.tincan_player_listview)
        mFullscreenBtn = findViewById(R.id.tincan_player_fullscreen)
        mHideControlsBtn = findViewById(R.id.tincan_player_controls_hide_button)
        mShowControlsBtn = findViewById(R.id.tincan_player_show_button)
        mPlayerControls = findViewById(R.id.tincan_player_controls)

        //Lessons of the selected module
        mModule = ModuleHolder.selectedModule!!
        // Keeps only lessons whose module and course match the selected module; the cast works
        // because Kotlin's filter builds an ArrayList, and either !! throws if no module is
        // selected or no lessons are loaded.
        mLessons = DataHolder.lessons!!.filter {lesson ->
            lesson.moduleId == mModule.id && lesson.courseId == mModule.courseId
        } as ArrayList<Lesson>


        // From API 23 storage write access is a runtime permission: the directory is made now if
        // access is already granted, otherwise once onRequestPermissionsResult sees request code
        // 2001 granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                val perms = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
                requestPermissions(perms, 2001)
            } else {
                DirectoryHelper.createDirectory(this)
            }

        }


        //RecyclerView settings
        val recyclerView = findViewById<RecyclerView>(R.id.lessons_slider)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // The adapter shares mLessons, so changing a lesson's done, locked or liked field and
        // calling notifyDataSetChanged is enough to redraw its row.
        val adapter = LessonsRecyclerViewAdapter(mLessons, LessonItemClickListener(this))
        recyclerView.adapter = adapter

        //Timeline cells count
        findViewById<SequenceLayout>(R.id.progress_bar).setCount(mLessons.size - 1)

        //Get progress
        var mLastActiveStep = -1
        // Walks backwards from the end; after previous() returns index k, nextIndex() is k, so
        // this yields the index of the last done lesson, or -1 if none. Example: done flags [true,
        // true, false, false] give previous() at 3, 2, then 1, so the active step is 1.
        val iter = mLessons.listIterator(mLessons.size)
        while (iter.hasPrevious()) {
            if (iter.previous().done) {
                mLastActiveStep = iter.nextIndex()
                break
            }
        }
        findViewById<SequenceLayout>(R.id.progress_bar).setActiveStep(mLastActiveStep)

        //UI events
        findViewById<ImageView>(R.id.back_img).setOnClickListener(this)

        findViewById<CustomTextView>(R.id.module_title_label).text = mModule.title

        // A missing description, an empty one, or the literal text "null" all show as blank.
        findViewById<CustomTextView>(R.id.module_description).text = if (mModule.description.isNullOrEmpty() || mModule.description =="null") "" else mModule.description

        var mActualLessonItem: Lesson

        val mExtras = intent.extras
        // getInt returns 0 when the extra is absent, so 0 or a negative id falls through to the
        // progress-based choice below.
        val mIntentLesson = mExtras?.getInt("lesson_id")?:0
        // The requested lesson is unlocked even if it was locked; !! throws if the id is not one
        // of this module's lessons.
        if (mIntentLesson > 0) {
            val mIntentLessonItem = mLessons.find{it.id == mIntentLesson}
            mIntentLessonItem?.locked = false
            mActualLessonItem = mIntentLessonItem!!
            mActualLesson = mLessons.indexOf(mIntentLessonItem)
            mProvUrl = if (mActualLessonItem.hasTincan) mActualLessonItem.tincanURL+"&os=android" else ""
        } else {
            // Resume from progress: the last lesson flagged done, if any.
            val mDoneLessonItem = mLessons.findLast{it.done}
            if (mDoneLessonItem != null) {

                mActualLessonItem = mDoneLessonItem
                val mDoneLessonIndex = mLessons.indexOf(mDoneLessonItem)
                mActualLesson = mDoneLessonIndex


                //Lessons without TinCan content up to the last done one count as done
                if (mDoneLessonIndex>=0){
                    // Forces done on every lesson without TinCan content from index 0 up to the
                    // last done one, since such lessons send no completion of their own.
                    for (i in 0..mDoneLessonIndex) {
                        if (!mLessons[i].hasTincan) mLessons[i].done = true
                    }
                }

                // The shown title and URL move to the following lesson, but mActualLesson stays on
                // the done one, because onLessonEnd(null) below advances it through setNextLesson.
                // Example: 4 lessons, last done at index 1: title from lesson 2, then
                // setNextLesson moves mActualLesson to 2 and loads lesson 2's URL.
                if (mActualLesson<mLessons.size -1) {
                    mActualLessonItem = mLessons[mActualLesson + 1]
                }
                mProvUrl = if (mActualLessonItem.hasTincan) mActualLessonItem.tincanURL+"&os=android" else ""


                // A null body uploads nothing; it only marks and advances. If the last done lesson
                // is the final one, this shows the module-completed dialog instead.
                onLessonEnd(null)
            }
            else
            {
                // No lesson done yet, so start at the first one; an empty module throws here.
                mActualLessonItem = mLessons[0]
                mProvUrl = if (mLessons[0].hasTincan) mLessons[0].tincanURL+"&os=android" else ""
            }
        }

        findViewById<CustomTextView>(R.id.lesson_title).text = mActualLessonItem.title
        findViewById<CustomTextView>(R.id.tincan_player_lesson_title).text = mActualLessonItem.title
        // liked is 0 for neither, 1 for liked and 2 for disliked; any other value leaves the icons
        // as laid out.
        when (mActualLessonItem.liked) {
            0 -> {
                findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
            }
            1 -> {
                findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_green_icon)
                findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
            }
            2 -> {
                findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_green_icon)
            }
        }

        findViewById<ImageButton>(R.id.lesson_fav_btn).setImageResource(if (mActualLessonItem.fav) R.drawable.fav_green_icon else R.drawable.fav_gray_icon)

        //Continue Watching Storage
        var mAlreadyWatched = ContWatchHolder.lessons
        // Continue watching keeps one entry per course and module: an earlier entry for this
        // module is dropped and the current lesson goes to the front, so the list runs from most
        // recent.
        if (mAlreadyWatched != null) {
            val mAlreadyWatchedFound = mAlreadyWatched.find{it.courseId == mActualLessonItem.courseId && it.moduleId == mActualLessonItem.moduleId
            }
            if (mAlreadyWatchedFound != null) mAlreadyWatched.remove(mAlreadyWatchedFound)
            mAlreadyWatched.add(0, mActualLessonItem)
        } else {
            mAlreadyWatched = arrayListOf(mActualLessonItem)
            // The holder has no list yet, so a new one is created and stored in it.
            ContWatchHolder.lessons = mAlreadyWatched
        }
        // The holder is serialized to JSON and handed to mUtils after every change.
        mUtils.mContinueWatchingJsonString = ContWatchHolder.toJSONString()

        findViewById<Button>(R.id.dload_module_btn).setOnClickListener(this)

        findViewById<ImageButton>(R.id.lesson_like_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.lesson_dislike_btn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.lesson_fav_btn).setOnClickListener(this)

        // Menu rows follow mLessons' order, so the tapped position is the lesson's index;
        // configureViewForItem refuses locked lessons.
        mPlayerMenuList.adapter = PlayerMenuListAdapter(this, mLessons)
        mPlayerMenuList.onItemClickListener =  object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                 configureViewForItem(mLessons[position])

                }

        }

        mFullscreenBtn.setOnClickListener(this)
        // Hidden outside fullscreen; openFullScreenDialog shows it and closeFullScreenDialog hides
        // it again.
        mPlayerMenuBtn.visibility = View.GONE
        mPlayerMenuBtn.setOnClickListener(this)
        mPlayerMenuCloseBtn.setOnClickListener(this)
        mHideControlsBtn.setOnClickListener(this)
        mShowControlsBtn.setOnClickListener(this)


        val mWebView: WebView =  findViewById(R.id.webView)

        mWebView.setClickable(true)
        // The TinCan content runs JavaScript and uses DOM storage, so both are switched on.
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        mWebView.webViewClient = WebViewClient()
        mWebView.webChromeClient = WebChromeClient()
        // Exposes a TinCanInterface to page scripts under the name "Nevvon", with this activity as
        // its listener.
        mWebView.addJavascriptInterface(TinCanInterface(this, this), "Nevvon")

    }


    override fun onStart() {
        super.onStart()
        // Above API 23 the work is done in onStart and undone in onStop; at 23 and below onResume
        // and onPause do it, so each pair runs exactly once per visible period.
        if (Util.SDK_INT > 23) {
            // The dialog is kept across stops, as it may still hold the player views.
            if (mFullScreenDialog == null) initFullscreenDialog()
            initializePlayer()
            // Paired with the release in onStop under the same SDK check.
            mWakeLock.acquire()
            // onStop dismissed the dialog but left the flag set, so fullscreen is restored after
            // returning.
            if (mExoPlayerFullscreen) openFullScreenDialog()
            val mWebView: WebView =  findViewById(R.id.webView)
            // Reloads the current lesson's content each time the activity starts.
            mWebView.loadUrl(mProvUrl)

        }
    }

    override fun onResume() {
        super.onResume()
        // Shown on every resume, including after each return from the background.
        Toast.makeText(this,"Full Screen mode is available! Just flip your screen sideways and it's magic! :)",Toast.LENGTH_LONG).show()
        if (Util.SDK_INT <= 23) {
            // The dialog is kept across stops, as it may still hold the player views.
            if (mFullScreenDialog == null) initFullscreenDialog()
            initializePlayer()
            mWakeLock.acquire()
            if (mExoPlayerFullscreen) openFullScreenDialog()
            val mWebView: WebView =  findViewById(R.id.webView)
            mWebView.loadUrl(mProvUrl)

        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
            mWakeLock.release()
            // Only dismissed, not cleared, so the views it holds survive and the same dialog is
            // reused on resume.
            if (mFullScreenDialog != null) mFullScreenDialog!!.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
            mWakeLock.release()
            if (mFullScreenDialog != null) mFullScreenDialog!!.dismiss()
        }
    }

    /**
     * Switches to a lesson picked from the player menu. A locked lesson only gets an alert and
     * nothing else changes; otherwise mActualLesson, the title, like and favorite icons and
     * continue watching follow the lesson, and its content is loaded.
     */
    fun configureViewForItem(item: Lesson) {
        val mDisableLessonView = findViewById<RelativeLayout>(R.id.next_lesson_view)
        // The next-lesson overlay is hidden whether or not the switch goes ahead.
        mDisableLessonView.visibility = View.GONE
        if (item.locked) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.locked_lesson_title)
                    .setMessage(R.string.locked_lesson_message)
                    .setNegativeButton(R.string.ok, LockedLessonDismissListener)
                    .show()
        } else {
            mActualLesson = mLessons.indexOf(item)
            findViewById<CustomTextView>(R.id.lesson_title).text = item.title
            findViewById<CustomTextView>(R.id.tincan_player_lesson_title).text = item.title
            when (item.liked) {
                0 -> {
                    findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                    findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
                }
                1 -> {
                    findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_green_icon)
                    findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
                }
                2 -> {
                    findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                    findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_green_icon)
                }
            }
            findViewById<ImageButton>(R.id.lesson_fav_btn).setImageResource(if (item.fav) R.drawable.fav_green_icon else R.drawable.fav_gray_icon)

            //Continue Watching Storage
            var mAlreadyWatched = ContWatchHolder.lessons
            if (mAlreadyWatched != null) {
                val mAlreadyWatchedFound = mAlreadyWatched.find{it.courseId == item.courseId && it.moduleId == item.moduleId
                }
                if (mAlreadyWatchedFound != null) mAlreadyWatched.remove(mAlreadyWatchedFound)
                mAlreadyWatched.add(0, item)
            } else {
                mAlreadyWatched = arrayListOf(item)
                ContWatchHolder.lessons = mAlreadyWatched
            }
            mUtils.mContinueWatchingJsonString = ContWatchHolder.toJSONString()

            // After Continue Watching, so a lesson without TinCan content leaves the next lesson
            // that onLessonEnd moves to there, not itself.
            mProvUrl = if (item.hasTincan) item.tincanURL + "&os=android" else ""
            // Empty means no TinCan content: onLessonEnd(null) marks this lesson done and moves to
            // the next one, or shows the completed dialog on the last lesson.
            if (mProvUrl.isEmpty()) {
                onLessonEnd(null)
            } else {
                val mWebView: WebView =  findViewById(R.id.webView)
                mWebView.loadUrl(mProvUrl)
            }
        }
    }

    /**
     * Picks the source type by substring of the URI's last path segment: "mp3" or "mp4" gives a
     * progressive source, "m3u8" gives HLS and anything else DASH. Example: a segment "intro.mp4"
     * takes the first branch. !! throws for a URI with no path segments.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val mUserAgent = Util.getUserAgent(this, applicationContext.applicationInfo.packageName)
        return when {
            uri.lastPathSegment!!.contains("mp3") || uri.lastPathSegment!!.contains("mp4") -> ExtractorMediaSource.Factory(DefaultHttpDataSourceFactory(mUserAgent)).createMediaSource(uri)
            uri.lastPathSegment!!.contains("m3u8") -> HlsMediaSource.Factory(DefaultHttpDataSourceFactory(mUserAgent)).createMediaSource(uri)
            else -> {
                // For DASH, media chunks and the manifest use separate HTTP factories; only the
                // chunk factory gets a bandwidth meter.
                val dashChunkSourceFactory = DefaultDashChunkSource.Factory(
                        DefaultHttpDataSourceFactory("ua", DefaultBandwidthMeter()))
                val manifestDataSourceFactory = DefaultHttpDataSourceFactory(mUserAgent)
                DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory).createMediaSource(uri)
            }
        }
    }

    private fun initializePlayer() {
    }

    private fun releasePlayer() {

    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    /**
     * Logs the cause under the exception's type; any other type is not logged.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
       when (error?.type) {
            ExoPlaybackException.TYPE_SOURCE -> Log.e("ModuleDetailActivity", error.sourceException.localizedMessage)
            ExoPlaybackException.TYPE_RENDERER -> Log.e("ModuleDetailActivity", error.rendererException.localizedMessage)
            ExoPlaybackException.TYPE_UNEXPECTED -> Log.e("ModuleDetailActivity", error.unexpectedException.localizedMessage)
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    override fun onSeekProcessed() {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    /**
     * When playback ends, the controls are swapped for the next-lesson overlay and its bar grows
     * over 3000 ms; when the animation ends the next media is prepared from position 0. Reaching
     * READY swaps the overlay back for the controls.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_ENDED -> {

                //Layout
                mPlayerControlsLayout.visibility = View.GONE
                mPlayerLessonEndedLayout.visibility = View.VISIBLE
                mPlayerNextLessonTitle.text = "(Lesson 2 - COPD)"
                mPlayerNextLessonCountdown.text = "3 sec"
                val system: Resources = Resources.getSystem()
                val metrics = system.displayMetrics
                // The growth is in density-scaled units: e.g. at density 2 outside fullscreen the
                // bar's scaleX grows by 200 × 2 = 400.
                val width = if (mExoPlayerFullscreen) 500 else 200
                mPlayerNextLessonBar.animate().scaleXBy(width * metrics.density).setDuration(3000).setListener(object : Animator.AnimatorListener{
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            //Send Next Lesson
                            playbackPosition = 0
                            currentWindow = player!!.getCurrentWindowIndex()
                            // The callback parameter shadows the field, hence the qualified this.
                            this@ModuleDetailActivity.playWhenReady = playWhenReady
                            player!!.seekTo(currentWindow, playbackPosition)
                            val uriString = "http://media.example/api/copd.mp4"
                            val mediaSource = buildMediaSource(Uri.parse(uriString))
                            // Position is reset to the seek target above, while the existing state
                            // is kept.
                            player!!.prepare(mediaSource, true, false)
                            // The bar is shrunk to 1×1 so the next end of playback starts its
                            // growth from a small size.
                            mPlayerNextLessonBar.setLayoutParams(RelativeLayout.LayoutParams(1, 1))

                        }

                        override fun onAnimationCancel(animation: Animator?) {

                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }


                    }).start();

            }
            Player.STATE_READY ->
            {
                mPlayerLessonEndedLayout.visibility = View.GONE
                mPlayerControlsLayout.visibility = View.VISIBLE
            }
        }
    }

    fun showLoadingDialog (title : String){
        mProgressDialog.show(this, title)
    }

    fun hideLoadingDialog ()
    {
        // Safe to call when no dialog is showing, since a null dialog is skipped.
        mProgressDialog.dialog?.dismiss()
    }

    override fun onClick(view: View?) {

        // The exo_ and tincan_ ids share handlers, so both player layouts respond the same way.
        when (view?.id) {
            R.id.exo_menu_button, R.id.tincan_player_menu_button -> {showPlayerMenu()}
            R.id.exo_close_menu_btn, R.id.tincan_player_close_menu_btn -> {hidePlayerMenu()}
            R.id.tincan_player_controls_hide_button ->
            {
                mPlayerControls.visibility = View.GONE
                mShowControlsBtn.visibility = View.VISIBLE
            }
            R.id.tincan_player_show_button ->
            {
                mPlayerControls.visibility = View.VISIBLE
                mShowControlsBtn.visibility = View.GONE
            }
            R.id.tincan_player_fullscreen, R.id.exo_fullscreen -> {
                //goFullscreen
                if (mExoPlayerFullscreen) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            }
            R.id.exo_vol -> {
                if (mMuteFlag) {
                    mVolBtn.setImageResource(R.drawable.vol_icon)
                    player!!.volume = currentVolume
                } else {
                    mVolBtn.setImageResource(R.drawable.mute_vol_icon)
                    // The current level is saved before zeroing so unmuting restores it rather
                    // than full volume.
                    currentVolume = player!!.volume
                    player!!.volume = 0f
                }
                mMuteFlag = !mMuteFlag
            }
            R.id.back_img ->
            {
                onBackPressed()
            }
            R.id.lesson_like_btn ->
            {
                // Like toggles: 0→1, 1→0, 2→1 (clearing the dislike icon). The icon and list
                // change before the server replies, and result only logs, so a failed post is not
                // rolled back. Example: liked 2, tap like: becomes 1 and posts value 1.
                val mLesson = mLessons[mActualLesson]
                when (mLesson.liked){
                    0 -> {
                        findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_green_icon)
                        mLesson.liked = 1
                    }
                    1 -> {
                        findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                        mLesson.liked = 0
                    }
                    2 -> {
                        findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_green_icon)
                        findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
                        mLesson.liked = 1
                    }
                }
                //Update mark
                findViewById<RecyclerView>(R.id.lessons_slider).adapter?.notifyDataSetChanged()

                //Sending Data
                val mLikePostParamsJSON = JSONObject().apply {
                    put("value", mLesson.liked)
                }

                val launcher = WSLauncher(this, this)

                // The tag MARK_LIKE routes the reply to its branch in result.
                launcher.sendPost("/app/lessons/${mLesson.id}/like", "MARK_LIKE", null, mLikePostParamsJSON)

            }
            R.id.lesson_dislike_btn ->
            {
                // Dislike toggles: 0→2, 1→2 (clearing the like icon), 2→0; both buttons post to
                // the same endpoint with the new value.
                val mLesson = mLessons[mActualLesson]
                when (mLesson.liked) {
                    0 -> {
                        findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_green_icon)
                        mLesson.liked = 2
                    }
                    1 -> {
                        findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_green_icon)
                        findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                        mLesson.liked = 2
                    }
                    2 -> {
                        findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
                        mLesson.liked = 0
                    }
                }
                findViewById<RecyclerView>(R.id.lessons_slider).adapter?.notifyDataSetChanged()

                //Sending Data
                val mLikePostParamsJSON = JSONObject().apply {
                    put("value", mLesson.liked)
                }

                val launcher = WSLauncher(this, this)

                launcher.sendPost("/app/lessons/${mLesson.id}/like", "MARK_LIKE", null, mLikePostParamsJSON)
            }
            R.id.lesson_fav_btn ->
            {
                // Toggles the favorite flag and the lesson's membership in
                // FavoritesHolder.lessons, creating that list on the first add, then posts the new
                // boolean.
                val mLesson = mLessons[mActualLesson]
                if (mLesson.fav) {
                    findViewById<ImageButton>(R.id.lesson_fav_btn).setImageResource(R.drawable.fav_gray_icon)
                    mLesson.fav = false
                    // Removal goes by equality, so it depends on how Lesson compares.
                    FavoritesHolder.lessons?.remove(mLesson)
                } else {
                    findViewById<ImageButton>(R.id.lesson_fav_btn).setImageResource(R.drawable.fav_green_icon)
                    if (FavoritesHolder.lessons == null) FavoritesHolder.lessons = arrayListOf()
                    mLesson.fav = true
                    FavoritesHolder.lessons?.add(mLesson)
                }

                //Sending Data
                val mFavPostParamsJSON = JSONObject().apply {
                    put("value", mLesson.fav)
                }

                val launcher = WSLauncher(this, this)

                launcher.sendPost("/app/lessons/${mLesson.id}/favorite", "MARK_FAVORITES", null, mFavPostParamsJSON)
            }

        }

    }

    /**
     * With a body, the statement is PUT to the lesson's tincanEndpoint plus the statement's id
     * under tag STATEMENTS. Then, before the last lesson, the lesson is marked done and the view
     * advances; on the last lesson it is marked done and the completed dialog is shown. A null
     * body skips the upload.
     */
    override fun onLessonEnd(body: JSONObject?) {

        if (body != null) {
            // Kept for result, which needs the lesson id if this upload fails.
            mStatementSentLessonId = mLessons[mActualLesson].id

            val launcher = WSLauncher(this, this)

            launcher.sendPut(mLessons[mActualLesson].tincanEndpoint+body.getString("id"), "STATEMENTS", null, body)
        }

        if (mActualLesson < mLessons.size-1) {
            // The progress bar only moves the first time a lesson is done, so finishing a lesson
            // again does not change it.
            if (!mLessons[mActualLesson].done) {
                mLessons[mActualLesson].done = true
                //Update Progressbar
                findViewById<SequenceLayout>(R.id.progress_bar).setActiveStep(mActualLesson)
            }

            if (body != null) {
                // A non-null body comes through the JavaScript bridge, whose calls arrive off the
                // UI thread, so the next step is posted to the UI thread; null-body callers are
                // already on it.
                runOnUiThread(LessonEndRunnable(this))
            } else {
                setNextLesson()
            }
        } else {
            if (!mLessons[mActualLesson].done) {
                mLessons[mActualLesson].done = true
                //Update Progressbar
                findViewById<SequenceLayout>(R.id.progress_bar).setActiveStep(mActualLesson)
                // Posted to the UI thread for the same reason, as this branch can also be reached
                // from the bridge.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<RecyclerView>(R.id.lessons_slider).adapter?.notifyDataSetChanged()
                    }
                })
            }

            val mDisableLessonView = findViewById<RelativeLayout>(R.id.next_lesson_view)
            mDisableLessonView.visibility = View.GONE
            // The module name comes from the lesson itself, not from mModule.
            mCompletedModuleDialog.show(this, mLessons[mActualLesson].moduleName, false)
        }
    }

    /**
     * Moves to the lesson after mActualLesson; callers must ensure it is not the last, or the
     * index overflows the list. Resets the next-lesson overlay, refreshes the title and icons,
     * unlocks the lesson and loads its content.
     */
    internal fun setNextLesson() {
        mActualLesson++
        val mNextLesson = mLessons[mActualLesson]
        findViewById<CustomTextView>(R.id.next_lesson_completed_label).text = ""
        findViewById<CustomTextView>(R.id.next_lesson_countdown).text = ""
        findViewById<CustomTextView>(R.id.next_lesson_title).text = ""
        // Duration 0 snaps the countdown bar back to zero width at once.
        findViewById<View>(R.id.next_lesson_bar).animate().scaleX(0f).setDuration(0).start()
        val mDisableLessonView = findViewById<RelativeLayout>(R.id.next_lesson_view)
        mDisableLessonView.visibility = View.GONE

        findViewById<CustomTextView>(R.id.lesson_title).text = mNextLesson.title
        findViewById<CustomTextView>(R.id.tincan_player_lesson_title).text = mNextLesson.title
        when (mNextLesson.liked) {
            0 -> {
                findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
            }
            1 -> {
                findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_green_icon)
                findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_gray_icon)
            }
            2 -> {
                findViewById<ImageButton>(R.id.lesson_like_btn).setImageResource(R.drawable.like_gray_icon)
                findViewById<ImageButton>(R.id.lesson_dislike_btn).setImageResource(R.drawable.dislike_green_icon)
            }
        }
        // Reaching a lesson by completing the previous one unlocks it for later menu taps.
        mNextLesson.locked = false
        findViewById<RecyclerView>(R.id.lessons_slider).adapter?.notifyDataSetChanged()
        findViewById<ImageButton>(R.id.lesson_fav_btn).setImageResource(if (mNextLesson.fav) R.drawable.fav_green_icon else R.drawable.fav_gray_icon)

        //Continue Watching Storage
        var mAlreadyWatched = ContWatchHolder.lessons

        // Same continue-watching update as in onCreate: any entry for this course and module is
        // replaced by this lesson at the front.
        if (mAlreadyWatched != null) {
            val mAlreadyWatchedFound = mAlreadyWatched.find{
                it.courseId == mNextLesson.courseId && it.moduleId == mNextLesson.moduleId
            }
            if (mAlreadyWatchedFound != null) mAlreadyWatched.remove(mAlreadyWatchedFound)
            mAlreadyWatched.add(0, mNextLesson)
        } else {
            mAlreadyWatched = arrayListOf(mNextLesson)
            ContWatchHolder.lessons = mAlreadyWatched
        }
        mUtils.mContinueWatchingJsonString = ContWatchHolder.toJSONString()

        mProvUrl = if (mNextLesson.hasTincan) mNextLesson.tincanURL+"&os=android" else ""
        val mWebView: WebView =  findViewById(R.id.webView)
        // Loads mProvUrl whether or not the lesson has TinCan content.
        mWebView.loadUrl(mProvUrl)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Landscape moves the player views into the fullscreen dialog and portrait moves them
        // back.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> openFullScreenDialog()
            Configuration.ORIENTATION_PORTRAIT -> closeFullScreenDialog()
        }
    }
    /**
     * In fullscreen the player views live in the dialog's window, so lookups fall back to it.
     */
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id) ?: mFullScreenDialog?.findViewById<T>(id) as T

    private fun initFullscreenDialog() {

        // Full-screen black theme without a title bar; the override handles back presses made
        // while the dialog is showing.
        mFullScreenDialog = object : Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onBackPressed() {
                // Moves the views back to the layout before the default back handling dismisses
                // the dialog.
                if (mExoPlayerFullscreen) closeFullScreenDialog()
                super.onBackPressed()
            }
        }
    }


    private fun openFullScreenDialog() {

        // A view with a parent cannot be added elsewhere, so both views are detached first.
        // next_lesson_view is added after the player so it draws on top.
        // They are held here, as a detached view can no longer be found by id.
        val mPlayer = findViewById<RelativeLayout>(R.id.tincan_player)
        val mNextLessonView = findViewById<RelativeLayout>(R.id.next_lesson_view)
        val mPlayerParent = mPlayer.parent as ViewGroup
        mPlayerParent.removeView(mPlayer)
        mPlayerParent.removeView(mNextLessonView)
        // Both views fill the dialog; the adding order keeps the overlay above the player.
        mFullScreenDialog?.addContentView(mPlayer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mFullScreenDialog?.addContentView(mNextLessonView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mExoPlayerFullscreen = true
        mTincanPlayerFullscreen = true
        mFullScreenDialog?.show()
        mPlayerMenuBtn.visibility = View.VISIBLE
        mFullscreenBtn.setImageResource(R.drawable.fullscreen_off_icon)
        // The fullscreen button may have locked landscape; releasing the lock lets rotating back
        // to portrait reach onConfigurationChanged and close the dialog.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
    }

    private fun closeFullScreenDialog() {

        // These lookups succeed while the views sit in the dialog because findViewById also
        // searches it.
        val mPlayer = findViewById<RelativeLayout>(R.id.tincan_player)
        val mNextLessonView = findViewById<RelativeLayout>(R.id.next_lesson_view)
        val mPlayerParent = mPlayer.parent as ViewGroup
        mPlayerParent.removeView(mPlayer)
        mPlayerParent.removeView(mNextLessonView)
        // Re-added in the same order as in the dialog so next_lesson_view stays on top.
        findViewById<FrameLayout>(R.id.player_frame).addView(mPlayer)
        findViewById<FrameLayout>(R.id.player_frame).addView(mNextLessonView)
        mExoPlayerFullscreen = false
        mTincanPlayerFullscreen = false
        mFullScreenDialog?.dismiss()
        mPlayerMenuBtn.visibility = View.GONE
        mFullscreenBtn.setImageResource(R.drawable.fullscreen_icon)
        // The menu button is hidden outside fullscreen, so an open menu is closed to avoid leaving
        // it without a way back.
        if (mPlayerMenuOpen) hidePlayerMenu()
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)

    }

    /**
     * True while the player menu panel is shown; closeFullScreenDialog reads it.
     */
    private var mPlayerMenuOpen = false

    private fun showPlayerMenu() {
        mPlayerMenuBtn.visibility = View.GONE
        mPlayerMenuLayout.visibility = View.VISIBLE
        mPlayerMenuOpen = true
    }

    private fun hidePlayerMenu() {
        mPlayerMenuLayout.visibility = View.GONE
        // The menu button only returns in fullscreen, matching its visibility after
        // open/closeFullScreenDialog.
        if (mTincanPlayerFullscreen) mPlayerMenuBtn.visibility = View.VISIBLE else mPlayerMenuBtn.visibility = View.GONE
        mPlayerMenuOpen = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 2001 is the code used in onCreate; only the first result is checked because a single
        // permission was requested.
        if (requestCode == 2001 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DirectoryHelper.createDirectory(this)
        }
    }

    /**
     * Replies from WSLauncher, dispatched on the operation tag given when the call was sent.
     */
    override fun result(response: MResponse) {
        when (response.operation) {

            "STATEMENTS" -> {
                // Any error flag or status other than 200 counts as failure. Example: a 500 reply
                // to the statement PUT posts a log with the URL, the sent body and the course,
                // module and lesson ids.
                if (response.hasError || (response.errorCode != 200)) {
                    Log.d("MODULEDETAIL","Error marking lesson as done. Sending Log...")
                    // Without the sent parameters there is no body to report, so no log is posted.
                    if (response.paramsSent != null) {
                        val mLogPostParamsJSON = JSONObject().apply {
                            put("status", "error")
                            put("message", "SEND ${response.operation} - Statement upload failed")
                            put("content", JSONObject().apply{
                                put("url", response.service)
                                put("body", response.paramsSent)
                            })
                            put("course_id", mModule.courseId)
                            put("module_id", mModule.id)
                            put("lesson_id", mStatementSentLessonId)
                        }
                        val launcher = WSLauncher(this, this)
                        launcher.sendPost("/app/general/log", "SEND_LOG", null, mLogPostParamsJSON)
                    }
                } else {
                    Log.d("MODULEDETAIL","Lesson marked as done!!!")
                }
            }

            "MARK_LIKE" -> {
                // Like and favorite replies are only logged on success; failures are not reported
                // or reverted.
                if (!response.hasError && response.errorCode == 200) {
                    Log.d("MODULEDETAIL","like option sent!!!")
                }
            }

            "MARK_FAVORITES" -> {
                if (!response.hasError && response.errorCode == 200) {
                    Log.d("MODULEDETAIL","favorite mark sent!!!")
                }
            }


            "SEND_LOG" -> {
                // Outcome of the failure log posted from the STATEMENTS branch; it is only logged
                // locally, so a failed log is not retried.
                if (response.hasError || (response.errorCode != 200)) {
                    Log.d("MODULEDETAIL", "STATEMENTS LOG SEND FAILED")
                } else {
                    Log.d("MODULEDETAIL","STATEMENTS LOG SUCCESFULLY SENT")
                }
            }

        }
    }
}
