/*
 * Builds one course card in code from the values passed to its constructor and fills it once in
 * createView. It shows the title, then either a completed mark or a progress ring, a certificate
 * button that only appears when the course is approved, and an overlay when the course is blocked.
 * Modules appear in a horizontal list. Module taps and certificate taps go to the
 * OnModuleClickListener given at construction. A tap on the blocked image opens a dialog here.
 * Nothing can update the card after it is built.
 */
package net.melmetia.nevvon.customviews

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.adapters.HomeRecyclerViewAdapter
import net.melmetia.nevvon.model.Module

class CoursesLayout : LinearLayout, View.OnClickListener {

    /**
     * The course id and agency id are stored only so that onClick can pass them to
     * onCertificateButtonClick.
     */
    private var mCourseId: Int = 0
    private var mAgencyId: Int = 0
    private lateinit var mCourseTitle: CustomTextView
    private lateinit var mModulesSlider: RecyclerView
    private lateinit var mProgressBar: CircleProgress
    private lateinit var mCompleted: ImageView
    private lateinit var mDownloadCertificate: ImageButton
    private lateinit var mBlockedImg: ImageView
    private lateinit var mBlockedFilter: ImageView
    /**
     * Both constructors call createView, which assigns this, so any click that arrives later finds
     * it set.
     */
    private lateinit var mListener: OnModuleClickListener

    val density: Float = Resources.getSystem().displayMetrics.density

    /**
     * The overloads generated here and the constructor below all need the course arguments, and
     * none takes just (Context, AttributeSet), so this view can only be built in code, not
     * inflated from XML.
     */
    @JvmOverloads
    constructor(context: Context, id: Int, agencyId: Int, title: String, progress: Int, approved: Boolean,
                blocked: Boolean, modules: ArrayList<Module>, listener: OnModuleClickListener, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr){
        createView(id, agencyId, title, progress, approved, blocked, modules, listener)
    }

    /**
     * The four-argument LinearLayout constructor with defStyleRes exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, id: Int, agencyId: Int, title: String, progress: Int, approved: Boolean,
                blocked: Boolean, modules: ArrayList<Module>, listener: OnModuleClickListener,
                attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        createView(id, agencyId, title, progress, approved, blocked, modules, listener)
    }

    private fun createView(id: Int, agencyId: Int, title: String, progress: Int, approved: Boolean,
                           blocked: Boolean, modules: ArrayList<Module>, listener: OnModuleClickListener) {
        // Inflating with this as root attaches the layout's children to this view, so this must
        // run before the findViewById lookups below or they return nothing.
        inflate(context, R.layout.courses_layout, this)
        mCourseId = id
        mAgencyId = agencyId
        mCourseTitle = findViewById(R.id.course_title_label)
        mModulesSlider = findViewById(R.id.course_slider)
        mCompleted = findViewById(R.id.course_title_completed)
        mProgressBar = findViewById(R.id.course_progress_bar)
        mDownloadCertificate = findViewById(R.id.course_certificate_btn)
        mBlockedImg = findViewById(R.id.course_blocked_img)
        mBlockedFilter = findViewById(R.id.course_blocked_filter)
        mListener = listener
        mDownloadCertificate.setOnClickListener(this)
        mBlockedImg.setOnClickListener(this)
        mCourseTitle.text = title
        // Only exactly 100 counts as complete. For example, 99 shows the ring at 99 with no
        // certificate, and any value above 100 also takes the else branch.
        if(progress == 100) {
            mCompleted.visibility = View.VISIBLE
            mProgressBar.visibility = View.GONE
            mDownloadCertificate.visibility = if (approved) View.VISIBLE else View.GONE
        }
        else {
            mCompleted.visibility = View.GONE
            mProgressBar.visibility = View.VISIBLE
            mProgressBar.setProgress(progress)
            mDownloadCertificate.visibility = View.GONE
        }

        // A blocked course still offers the certificate when approved
        if(blocked){
            mDownloadCertificate.visibility = if (approved) View.VISIBLE else View.GONE
            // Nothing here ever hides these two images, so an unblocked course keeps whatever
            // visibility the layout file gives them.
            mBlockedImg.visibility = View.VISIBLE
            mBlockedFilter.visibility = View.VISIBLE
        }

        mModulesSlider.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Module taps in the adapter go straight to the listener with the tapped Module.
        mModulesSlider.adapter = HomeRecyclerViewAdapter(modules, object : HomeRecyclerViewAdapter.OnItemClickListener{
            override fun onItemClick(item: Module) {
                mListener.onModuleClick(item)
            }
        })
    }

    /**
     * Only the two views registered in createView send clicks here; a null view or any other id
     * does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.course_certificate_btn -> {
                mListener.onCertificateButtonClick(mCourseId, mAgencyId)
            }

            R.id.course_blocked_img -> {
                // The dialog only informs the user; OK dismisses it and the listener is never
                // called for a blocked tap.
                AlertDialog.Builder(context)
                        .setTitle(R.string.program_blocked_title)
                        .setMessage(R.string.program_blocked_text)
                        .setNegativeButton(R.string.ok, { dialogInterface, i: Int ->
                            dialogInterface.dismiss()
                        })
                        .create()
                        .show()
            }
        }
    }

    interface OnModuleClickListener {
        fun onModuleClick(item: Module)
        fun onCertificateButtonClick(courseId: Int, agencyId: Int)
    }
}
