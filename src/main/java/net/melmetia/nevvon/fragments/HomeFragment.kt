/*
 * Drives the home screen: it gets the user validated by SSN or phone number, loads that user's
 * organizations, courses, modules and lessons, and then builds the course list, the quick-start
 * slider, the continue-watching row and the downloaded-lessons row. Network calls go through
 * WSLauncher, and every reply comes back to result() keyed by an operation name. The replies chain
 * in order: VALIDATE_SSN, then GET_ORGANIZATIONS, then GET_COURSES, then one COURSE request per
 * course. Parsed data is kept in the shared holder objects (DataHolder, AgenciesHolder,
 * FavoritesHolder, ModuleHolder and others), and drawHomeFragment() reads only from them.
 * onResume() skips the network when agencies and courses are already cached, and the click
 * callbacks open detail screens or start certificate downloads.
 */
package net.melmetia.nevvon.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.hbb20.CountryCodePicker
import java.text.SimpleDateFormat
import java.util.Date
import net.melmetia.nevvon.DownloadedDetailActivity
import net.melmetia.nevvon.MainActivity
import net.melmetia.nevvon.ModuleDetailActivity
import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils
import net.melmetia.nevvon.adapters.HomeImgAdapter
import net.melmetia.nevvon.customviews.AutoAddTextWatcher
import net.melmetia.nevvon.customviews.ContWatchLayout
import net.melmetia.nevvon.customviews.CoursesLayout
import net.melmetia.nevvon.customviews.CustomButton
import net.melmetia.nevvon.customviews.DownloadedLayout
import net.melmetia.nevvon.downloads.CertDlService
import net.melmetia.nevvon.downloads.DirectoryHelper
import net.melmetia.nevvon.helpers.AgenciesHolder
import net.melmetia.nevvon.helpers.ContWatchHolder
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.DownloadsHolder
import net.melmetia.nevvon.helpers.FavoritesHolder
import net.melmetia.nevvon.helpers.ModuleHolder
import net.melmetia.nevvon.model.Agency
import net.melmetia.nevvon.model.Course
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.model.Module
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the click listener for every view it creates and as the WSLauncher delegate, so one
 * instance handles both clicks and server replies. It also takes callbacks from the course,
 * continue-watching, slider and downloaded layouts, which all get `this` when drawHomeFragment()
 * builds them.
 */
class HomeFragment : Fragment(), View.OnClickListener, MDelegate, CoursesLayout.OnModuleClickListener, ContWatchLayout.OnCWLessonClickListener, HomeImgAdapter.OnClickHomeSlideListener, DownloadedLayout.OnDownloadedLessonClickListener {

    /**
     * Set in onCreateView(); the fragment must be hosted by MainActivity or the cast there throws.
     */
    private lateinit var mActivity: MainActivity
    private lateinit var mUtils: Utils
    private lateinit var mTabBar: TabLayout
    /**
     * Counts how many wrong entries are left before the contact dialog appears. The popup handler
     * and the VALIDATE_SSN reply both decrement it, and both reset it to 4 after showing the
     * dialog.
     */
    private var mSSNTries = 4
    private lateinit var mSlider: ViewPager
    private lateinit var mTutBtn: ImageView
    private lateinit var mCoursesScrollLayout: LinearLayout
    private lateinit var mSSNPopup: RelativeLayout
    private lateinit var mSSNPopupField: EditText
    private lateinit var mCCPSelector: CountryCodePicker

    /**
     * Must be assigned by the host before any module is clicked; reading it uninitialised throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mListener: OnHomeModuleSelected
    /**
     * Holds the slides for the quick-start pager: one unfinished lesson per course, then a
     * placeholder lesson with id 0 for the tutorial. drawHomeFragment() replaces it with a new
     * list on each draw.
     */
    var mQSLessons = ArrayList<Lesson>()
    /**
     * Parses course due dates in the form the server returns, for example "2030-01-31 23:59:59".
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var certCheckCourseId = 0
    private val WS_URL = WSLauncher.URL

    companion object {
        /**
         * Takes no arguments, so every instance starts with empty state and is filled in by
         * onResume().
         */
        fun newInstance() : HomeFragment {
            return HomeFragment()
        }
    }

    /**
     * Only finds views, wires listeners and sets up the SSN input field; all data loading waits
     * until onResume().
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_home, container, false)
        mActivity = activity as MainActivity
        mUtils = Utils(mActivity)

        mTabBar = view.findViewById(R.id.tab_dots)
        mSlider = view.findViewById(R.id.home_viewpager)
        // TUTORIAL
        mTutBtn = view.findViewById(R.id.home_tutorial_btn)
        mCoursesScrollLayout = view.findViewById(R.id.courses_slider)

        // Ties the dot indicator to the pager, so there is one dot per slide of whatever adapter
        // is set on mSlider.
        mTabBar.setupWithViewPager(mSlider, true)
        // Starts with the empty initial list; drawHomeFragment() later swaps in an adapter built
        // on the new list.
        mSlider.adapter = HomeImgAdapter(requireActivity(), mQSLessons, this)

        mTutBtn.setOnClickListener(this)
        view.findViewById<CustomButton>(R.id.ssn_ok_btn).setOnClickListener(this)

        mSSNPopup = view.findViewById(R.id.ssn_popup)
        mSSNPopupField = view.findViewById(R.id.ssn_popup_field)
        mCCPSelector = view.findViewById(R.id.ssn_popup_ccp)

        view.findViewById<ImageButton>(R.id.ssn_popup_close_btn).setOnClickListener(this)
        view.findViewById<CustomButton>(R.id.ssn_popup_ok_btn).setOnClickListener(this)
        view.findViewById<Button>(R.id.ssn_popup_info_btn).setOnClickListener(this)
        view.findViewById<View>(R.id.dismiss_view).setOnClickListener(this)

        // Three watchers are added to the number field with a character and positions each. The
        // characters they are given, parentheses and spaces, are the same ones validSSN() and the
        // submit branch strip out before checking or sending the value.
        mSSNPopupField.addTextChangedListener(
            AutoAddTextWatcher(mSSNPopupField, "(", arrayListOf(0))
        )
        mSSNPopupField.addTextChangedListener(
            AutoAddTextWatcher(mSSNPopupField, ")", arrayListOf(4))
        )
        mSSNPopupField.addTextChangedListener(
            AutoAddTextWatcher(mSSNPopupField, " ", arrayListOf(5, 8))
        )
        // Tapping the field moves the cursor to the end, so new input is appended after any
        // characters already there.
        mSSNPopupField.setOnClickListener {
            mSSNPopupField.setSelection(mSSNPopupField.text.length)
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // SSN
        if (!(mUtils.mUserSSN.isNullOrBlank())) {
            // A stored SSN takes priority over a stored phone number, and either one hides the
            // popup. If neither is stored, this method changes nothing and the popup keeps its
            // layout visibility.
            mSSNPopup.visibility = View.GONE
            val loadedAgencies = AgenciesHolder.agencies
            val loadedCourses = DataHolder.courses

            // Both caches must hold at least one item to skip the network. The previously chosen
            // agency is restored when one exists, otherwise the first cached agency is used.
            if ((loadedAgencies != null && loadedAgencies.size > 0) && (loadedCourses != null && loadedCourses.size > 0)) {
                mActivity.agenciesList = loadedAgencies
                mActivity.selectedAgency = if (AgenciesHolder.selectedAgency != null)
                    AgenciesHolder.selectedAgency!!
                else
                    loadedAgencies[0]
                drawHomeFragment()
            }
            else {
                // Offline with an empty cache still calls drawHomeFragment(), which then shows
                // only the rows its holders can supply.
                if (mUtils.isDeviceConnected()) {
                    mActivity.showLoadingDialog("Checking your ssn...")
                    // The SSN check sends an empty country code and type "ssn". The phone branch
                    // below sends the stored country code and type "phone" to the same endpoint.
                    val bodyJson = JSONObject()
                    bodyJson.put("country_code", "")
                    bodyJson.put("value", mUtils.mUserSSN)
                    bodyJson.put("type", "ssn")
                    WSLauncher(
                        mActivity,
                        this
                    ).sendPost("/app/me/validate-ssn", "VALIDATE_SSN", null, bodyJson)
                }
                else {
                    drawHomeFragment()
                }
            }
        }
        // PHONE
        else if (!(mUtils.mUserPhone.isNullOrBlank()) && mUtils.mUserPhone!!.isNotEmpty() && !(mUtils.mUserPhone!!.isBlank())) {
            // Same cache-or-validate logic as the SSN branch, but keyed on the stored phone number
            // and its country code.
            mSSNPopup.visibility = View.GONE
            val loadedAgencies = AgenciesHolder.agencies
            val loadedCourses = DataHolder.courses
            if ((loadedAgencies != null && loadedAgencies.size > 0) && (loadedCourses != null && loadedCourses.size > 0)) {
                mActivity.agenciesList = loadedAgencies
                mActivity.selectedAgency = if (AgenciesHolder.selectedAgency != null)
                    AgenciesHolder.selectedAgency!!
                else
                    loadedAgencies[0]
                drawHomeFragment()
            }
            else {
                if (mUtils.isDeviceConnected()) {
                    mActivity.showLoadingDialog(resources.getString(R.string.mpd_ssn))
                    val bodyJson = JSONObject()
                    bodyJson.put("country_code", mUtils.mUserCountryCode)
                    bodyJson.put("value", mUtils.mUserPhone)
                    bodyJson.put("type", "phone")
                    WSLauncher(mActivity, this).sendPost("/app/me/validate-ssn", "VALIDATE_SSN", null, bodyJson)
                }
                else {
                    drawHomeFragment()
                }
            }
        }
    }

    /**
     * Dispatches on view id for every button registered in onCreateView(); unknown ids fall
     * through without effect.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ssn_ok_btn -> {
            }
            R.id.ssn_popup_ok_btn -> {
                // An empty field and a failed validSSN() check are treated alike and both use up
                // one try.
                if (mSSNPopupField.text.isNullOrEmpty() || !validSSN(mSSNPopupField.text.toString())) {
                    // Trace with the starting value 4: four bad entries show the field error and
                    // bring the counter to 0, and the fifth bad entry shows the contact dialog and
                    // resets it to 4.
                    if (mSSNTries > 0) {
                        mSSNPopupField.error = getString(R.string.ssn_invalid)
                        mSSNTries--
                    }
                    else {
                        // The keyboard is hidden before the dialog so it does not cover the dialog
                        // buttons.
                        hideKeyboard(mSSNPopupField)
                        mSSNTries = 4
                        val alert: AlertDialog = AlertDialog.Builder(mActivity)
                            .setTitle("Validation")
                            .setMessage("If you can't get access to your course please contact us.")
                            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                                // No code
                            })
                            .setPositiveButton("Contact", DialogInterface.OnClickListener { dialog, which ->
                                val uri = Uri.parse("https://helpdesk.company.example/support/tickets/new")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                // resolveActivity() returns null when no app can open the link,
                                // and startActivity() would then throw ActivityNotFoundException,
                                // so the call is skipped.
                                if (intent.resolveActivity(mActivity.packageManager) != null) {
                                    startActivity(intent)
                                }
                                dialog.dismiss()
                            })
                        .create()

                        alert.show()
                    }
                }
                else {
                    mActivity.showLoadingDialog(getString(R.string.mpd_ssn))
                    // Sends only digits. For example "(555) 123 4567" becomes "5551234567" and is
                    // paired with the picker's code, such as "+1", as a phone check.
                    var ssn = mSSNPopupField.text.toString().replace(" ", "")
                    ssn = ssn.replace("(", "")
                    ssn = ssn.replace(")", "")
                    val bodyJson = JSONObject()
                    bodyJson.put("country_code", mCCPSelector.selectedCountryCodeWithPlus)
                    bodyJson.put("value", ssn)
                    bodyJson.put("type", "phone")
                    WSLauncher(mActivity, this).sendPost("/app/me/validate-ssn", "VALIDATE_SSN", null, bodyJson)
                    hideKeyboard(mSSNPopupField)
                }
            }
            // Closing the popup by hand hides it and still offers the contact dialog, because the
            // user remains unvalidated.
            R.id.ssn_popup_close_btn -> {
                mSSNPopup.visibility = View.GONE
                val alert: AlertDialog = AlertDialog.Builder(mActivity)
                    .setTitle("Validation")
                    .setMessage("If you can't get access to your course please contact us.")
                    .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                        // No code
                    })
                    .setPositiveButton("Contact", DialogInterface.OnClickListener { dialog, which ->
                        val uri = Uri.parse("https://helpdesk.company.example/support/tickets/new")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        if (intent.resolveActivity(mActivity.packageManager) != null) {
                            startActivity(intent)
                        }
                        dialog.dismiss()
                    })
                    .create()

                alert.show()
            }
            // Tapping outside the popup only hides it; no dialog is shown and no try is used up.
            R.id.dismiss_view -> {
                mSSNPopup.visibility = View.GONE
            }
            // Info dialog with a single button that only closes it.
            R.id.ssn_popup_info_btn -> {
                val dialogBuilder = AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.ssn_info_title))
                    .setMessage(getString(R.string.ssn_info_desc))
                    .setPositiveButton(R.string.ssn_info_btn, DialogInterface.OnClickListener { dialog, id ->
                        // No code
                    })

                dialogBuilder.show()
            }
            R.id.home_tutorial_btn -> {
                mActivity.showTutorial()
            }
        }
    }

    override fun onModuleClick(module: Module) {
        navigateToModuleDetail(module)
    }

    /**
     * Starts the certificate download as a background service. The toast appears before the
     * service has done anything, so it does not confirm success.
     */
    override fun onCertificateButtonClick(courseId: Int, agencyId: Int) {
        Toast.makeText(mActivity, "Certificate download started", Toast.LENGTH_SHORT).show()
        // The organization id comes from the activity's selected agency. For course 12 in agency 3
        // this requests WS_URL + "/app/courses/12/certificate?organization_id=3".
        val urlToDownload: String = "$WS_URL/app/courses/$courseId/certificate?organization_id=${mActivity.selectedAgency.id}"
        // Files go under the download root folder and are named agency_course_cert.pdf, for
        // example "3_12_cert.pdf", so each pair of agency and course has its own file.
        val destinationPath: String = DirectoryHelper.ROOT_DIRECTORY_NAME + "/"
        val destinationFile: String = "${mActivity.selectedAgency.id}_${courseId}_cert.pdf"
        val serviceIntent: Intent = CertDlService.getDownloadService(mActivity, urlToDownload, destinationPath, destinationFile)
        mActivity.startService(serviceIntent)
    }

    /**
     * Passes the module to the host through mListener instead of starting an activity here.
     */
    private fun navigateToModuleDetail(module: Module) {
        mListener.moduleSelected(module)
    }

    /**
     * Finds the lesson's module, then that module's course, in the cached DataHolder lists; both
     * lists must be loaded or the `!!` throws.
     */
    override fun onCWLessonClick(item: Lesson) {
        val selectedModule = DataHolder.modules!!.find {  mod -> mod.id == item.moduleId }
        val selectedCourse = DataHolder.courses!!.find { it.id == selectedModule?.courseId }

        // A blocked course has a due date in the past (see GET_COURSES) and is not opened; the
        // user only gets a notice.
        if (selectedCourse!!.blocked) {
            val alert = AlertDialog.Builder(mActivity)
                .setTitle(R.string.program_blocked_title)
                .setMessage(R.string.program_blocked_text)
                .setNegativeButton(R.string.ok, DialogInterface.OnClickListener { d, w ->
                    // No code
                })
                .create()
            alert.show()
        }
        else {
            // ModuleHolder is cleared before the new module is stored, so ModuleDetailActivity
            // does not see state left by an earlier module. The lesson id extra tells it which
            // lesson to open.
            ModuleHolder.dispose()
            ModuleHolder.selectedModule = selectedModule
            val intent = Intent(mActivity, ModuleDetailActivity::class.java)
            intent.putExtra("lesson_id", item.id)
            startActivity(intent)
        }
    }

    /**
     * The tapped slide is taken from the pager position, which matches an index in mQSLessons
     * because the adapter was built on that list.
     */
    override fun onSlideClick() {
        val selLesson: Lesson = mQSLessons[mSlider.currentItem]
        // Only the tutorial placeholder added in drawHomeFragment() has id 0, so a real lesson
        // takes the module path and the placeholder opens the tutorial.
        if (selLesson.id > 0) {
            val selectedModule = DataHolder.modules!!.find {  module -> module.id == selLesson.moduleId }
            val selectedCourse = DataHolder.courses!!.find { it.id == selectedModule?.courseId }

            if (selectedCourse!!.blocked) {
                val alert = AlertDialog.Builder(mActivity)
                    .setTitle(R.string.program_blocked_title)
                    .setMessage(R.string.program_blocked_text)
                    .setNegativeButton(R.string.ok, DialogInterface.OnClickListener { d, w ->
                        // No code
                    })
                    .create()
                alert.show()
            }
            else {
                ModuleHolder.dispose()
                ModuleHolder.selectedModule = selectedModule
                val intent = Intent(mActivity, ModuleDetailActivity::class.java)
                intent.putExtra("lesson_id", selLesson.id)
                startActivity(intent)
            }
        }
        else {
            mActivity.showTutorial()
        }
    }

    /**
     * The JSON object is handed over through DownloadsHolder rather than the intent, so
     * DownloadedDetailActivity reads it from there.
     */
    override fun onDownloadedLessonClick(item: JSONObject) {
        DownloadsHolder.selectedLesson = item
        val intent = Intent(mActivity, DownloadedDetailActivity::class.java)
        startActivity(intent)
    }

    /**
     * Strips spaces and parentheses and then requires 9 to 15 characters that are all digits.
     * "(555) 123 4567" gives 10 digits and passes; "12345678" is too short; "555-1234567" fails
     * the digit check.
     */
    private fun validSSN(ssn: String): Boolean {
        var finalSSN = ssn.replace(" ", "")
        finalSSN = finalSSN.replace("(", "")
        finalSSN = finalSSN.replace(")", "")
        // `*` also matches an empty string, but the length check below still rejects it.
        val regex = "^[0-9]*$"
        val match = Regex(regex).matches(finalSSN)
        return if (finalSSN.length < 9 || finalSSN.length > 15 || !match) {
            false
        }
        else {
            true
        }
    }

    /**
     * HIDE_NOT_ALWAYS keeps the keyboard open if the user opened it explicitly rather than by
     * focusing the field.
     */
    private fun hideKeyboard(ed: EditText) {
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(ed.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Rebuilds every home row from the holders. It is called from onResume() and once per COURSE
     * reply, so it clears old views first and can run several times while data is still arriving.
     */
    fun drawHomeFragment() {
        mCoursesScrollLayout.removeAllViews()

        mQSLessons = ArrayList()

        if (DataHolder.courses != null && DataHolder.courses!!.size > 0) {
            // Each course gets progress values, a CoursesLayout row, and at most one quick-start
            // lesson.
            DataHolder.courses!!.forEachIndexed { index, course ->
                val modules: ArrayList<Module> = ArrayList(DataHolder.modules!!.filter { it.courseId == course.id })

                modules.forEachIndexed { i, module ->
                    val modLessonsCount = DataHolder.lessons!!.count { it.moduleId == module.id && it.courseId == course.id }
                    val modCompltdLessonsCount = DataHolder.lessons!!.count { it.moduleId == module.id && it.courseId == course.id && it.done }
                    // Module progress is the share of its lessons that are done: 3 of 4 gives 0.75
                    // * 100 = 75. A module with no lessons gives 0f/0 = NaN, and toInt() turns
                    // that into 0.
                    module.percent = ((modCompltdLessonsCount.toFloat() / modLessonsCount) * 100).toInt()
                }

                val totalCourseLessons = DataHolder.lessons!!.count { it.courseId == course.id }
                val doneCourseLessons = DataHolder.lessons!!.count { it.courseId == course.id && it.done }
                // Course progress uses the same formula over all lessons of the course, so it
                // counts lessons rather than averaging the module percentages.
                course.percent = ((doneCourseLessons.toFloat() / totalCourseLessons) * 100).toInt()

                // The row gets the modules with their percent values already filled in and reports
                // module and certificate clicks back to this fragment.
                val cl = CoursesLayout(
                    mActivity,
                    course.id,
                    course.agencyId,
                    course.name,
                    course.percent,
                    course.approved,
                    course.blocked,
                    modules,
                    this
                )

                mCoursesScrollLayout.addView(cl)

                if (DataHolder.modules!!.count { it.courseId == course.id } > 0) {
                    // Picks the first module of the course, in DataHolder order, that is under 100
                    // percent, then that module's first unfinished lesson, as the course's
                    // quick-start slide.
                    val firstNotDoneModule = DataHolder.modules!!.find { mod -> mod.courseId == course.id && mod.percent < 100 }
                    if (firstNotDoneModule != null) {
                        if (DataHolder.lessons!!.count { it.courseId == course.id && it.moduleId == firstNotDoneModule.id } > 0) {
                            val lessToAdd = DataHolder.lessons!!.find {
                                it.courseId == course.id
                                        && it.moduleId == firstNotDoneModule.id
                                        && !it.done
                            }
                            if (lessToAdd != null) {
                                mQSLessons.add(lessToAdd)
                            }
                        }
                    }
                }
            }
        }

        // Placeholder slide with id 0 that onSlideClick() treats as the tutorial; it always goes
        // last, after the per-course lessons.
        val tutLesson = Lesson(0, "", "", "", "", false, "", "", 0, 0, "",  0, "")
        mQSLessons.add(tutLesson)

        // Continue Watching
        var contWatchLessons = ContWatchHolder.lessons
        // The in-memory list is used when it has items; otherwise the cached JSON in mUtils is
        // matched against the loaded lessons.
        if (contWatchLessons != null && contWatchLessons.size > 0) {
            // Only lessons of the currently selected agency are shown, and the row is added only
            // if at least one is left after filtering.
            val filteredLessons = contWatchLessons.filter { it.agencyId == mActivity.selectedAgency.id } as ArrayList<Lesson>

            if (filteredLessons.size > 0) {
                mCoursesScrollLayout.addView(
                    ContWatchLayout(
                        mActivity,
                        getString(R.string.continue_watching),
                        filteredLessons,
                        this
                    )
                )
            }
        }
        else {
            // NO LESSONS BUT CONT WATCH IN CACHE
            if (!mUtils.mContinueWatchingJsonString.isNullOrEmpty()) {
                // Each cached entry must match a loaded lesson on agency, course, module and
                // lesson id, so entries for lessons no longer in DataHolder are dropped.
                val contWatchLessonsArr = JSONArray(mUtils.mContinueWatchingJsonString!!)
                if (contWatchLessonsArr.length() > 0) {
                    for (i in 0 until contWatchLessonsArr.length()) {
                        val cwLessonObj = contWatchLessonsArr.getJSONObject(i)
                        val lesson = DataHolder.lessons?.firstOrNull { it.agencyId == cwLessonObj.getInt("agency_id") && it.courseId == cwLessonObj.getInt("course_id") && it.moduleId == cwLessonObj.getInt("module_id") && it.id == cwLessonObj.getInt("id") }
                        if (lesson != null) {
                            if (contWatchLessons == null)
                                contWatchLessons = ArrayList()

                            contWatchLessons.add(lesson)
                        }
                    }

                    if (contWatchLessons != null) {
                        val filteredLessons = contWatchLessons.filter { it.agencyId == mActivity.selectedAgency.id } as ArrayList<Lesson>

                        if (filteredLessons.size > 0) {
                            mCoursesScrollLayout.addView(
                                ContWatchLayout(
                                    mActivity,
                                    getString(R.string.continue_watching),
                                    filteredLessons,
                                    this
                                )
                            )
                        }
                    }
                }
            }
        }

        // Downloaded
        if (DownloadsHolder.lessonsJsonArray != null) {
            // Downloads from every account on the device share this array, so entries are filtered
            // down to the current user.
            val downloadedLessonsJsonArray = DownloadsHolder.lessonsJsonArray
            if (downloadedLessonsJsonArray != null && downloadedLessonsJsonArray.length() > 0) {
                // Filter by user id
                val filteredJsonArray: ArrayList<JSONObject> = ArrayList()
                for (i in 0 until downloadedLessonsJsonArray.length()) {
                    val downloadObj = downloadedLessonsJsonArray.getJSONObject(i)
                    val userId = downloadObj.getInt("user_id")

                    // mUserId must be set and hold a number; the `!!` and toInt() throw otherwise.
                    if (userId == mUtils.mUserId!!.toInt()) {
                        filteredJsonArray.add(downloadedLessonsJsonArray.getJSONObject(i))
                    }
                }

                // The row is added whenever the array has entries, even if none belong to this
                // user and the filtered list is empty.
                mCoursesScrollLayout.addView(
                    DownloadedLayout(
                        mActivity,
                        "Downloaded lessons",
                        filteredJsonArray,
                        this
                    )
                )
            }
        }

        // Shows either the pager with its dots or the separate tutorial button, never both.
        if (mQSLessons.isEmpty()) {
            mTabBar.visibility = View.GONE
            mSlider.visibility = View.GONE
            mTutBtn.visibility = View.VISIBLE
        }
        else {
            mTabBar.visibility = View.VISIBLE
            mSlider.visibility = View.VISIBLE
            mTutBtn.visibility = View.GONE
            // A new adapter is built on the new list, and setupWithViewPager() from onCreateView()
            // updates the dots to match.
            mSlider.adapter = HomeImgAdapter(mActivity, mQSLessons, this)
        }
    }

    /**
     * Opens a mail composer with the recipients and subject filled in; nothing happens if no app
     * handles mailto.
     */
    private fun sendMailTo(addresses: Array<String>, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO) // it's not ACTION_SEND
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, addresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (intent.resolveActivity(mActivity.packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * The host implements this to open a module chosen in the course list.
     */
    interface OnHomeModuleSelected {
        fun moduleSelected(module: Module)
    }

    /**
     * Handles every WSLauncher reply by its operation name; the order of the chain is set by the
     * requests each branch sends.
     */
    override fun result(response: MResponse) {
        when (response.operation) {
            "GET_ORGANIZATIONS" -> {
                mActivity.hideLoadingDialog()
                // A reply counts as successful only when there is no error flag and the HTTP code
                // is exactly 200.
                if (!response.hasError && response.errorCode == 200) {
                    val result = response.result!!
                    val dataArray = result.getJSONArray("data")
                    val agencies = ArrayList<Agency>()

                    if (dataArray != null && dataArray.length() > 0) {
                        for (i in 0 until dataArray.length()) {
                            val agencyObj = dataArray.getJSONObject(i)
                            val id = agencyObj.getInt("id")
                            val name = agencyObj.getString("name")
                            val colour = agencyObj.getString("colour")
                            val agency = Agency(id, name, colour)
                            agencies.add(agency)
                        }

                        // The first organization in the reply becomes the selected one, and its id
                        // scopes the course request that follows.
                        mActivity.agenciesList = agencies
                        mActivity.selectedAgency = agencies[0]
                        mActivity.showLoadingDialog("")
                        WSLauncher(mActivity, this).sendGet("/app/courses", "GET_COURSES", String.format("?image=false&full=true&organization_id=%d", agencies[0].id))
                    }
                    else {
                        // An empty organization list stops the chain, and the user is asked to get
                        // in touch.
                        val alert = AlertDialog.Builder(mActivity)
                            .setTitle("ATTENTION!")
                            .setMessage("We are so excited you are here, but we cannot find which agency you are assigned to. Please contact us.")
                            .setNegativeButton("Cancel", DialogInterface.OnClickListener { d, w ->
                                // No code
                            })
                            .setPositiveButton("Contact", DialogInterface.OnClickListener { dialog, which ->
                                val uri = Uri.parse("https://helpdesk.company.example/support/tickets/new")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                if (intent.resolveActivity(mActivity.packageManager) != null) {
                                    startActivity(intent)
                                }
                                dialog.dismiss()
                            })
                            .create()

                        alert.show()
                    }
                }
                else {
                    // Any failed or non-200 organization reply is reported as a connectivity
                    // problem.
                    Toast.makeText(
                        mActivity,
                        "Oops, it looks like a connectivity error has occurred. Please check your internet connection and try again.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            "GET_COURSES" -> {
                // Every failure here is dropped without a message, and the loading dialog opened
                // before the request stays up.
                if (!response.hasError && response.errorCode == 200) {
                    val result = response.result!!
                    val dataArray = result.getJSONArray("data")
                    if (dataArray.length() > 0) {
                        // Course, module and lesson lists are reset only when the reply holds
                        // courses, so an empty reply keeps the old data.
                        DataHolder.dispose()
                        DataHolder.courses = ArrayList()
                        DataHolder.modules = ArrayList()
                        DataHolder.lessons = ArrayList()
                        for (i in 0 until dataArray.length()) {
                            val courseObj = dataArray.getJSONObject(i)
                            // The certificate button is enabled only when the course has an
                            // approval object and the download flag is above 0.
                            var certApproved = courseObj.optJSONObject("approved_at") != null

                            var canDownloadCertificate = courseObj.optInt("can_download_certificate_", 0)
                            val dueDate = courseObj.optJSONObject("due_date")
                            var due: Date? = null

                            // Without a due date the course is never blocked.
                            if (dueDate != null) {
                                due = formatter.parse(dueDate.getString("date"))
                            }

                            // A course is blocked once its due date has passed
                            val blocked = due != null && due.compareTo(Date()) < 0
                            // Missing progress falls back to mUtils.getRandomPercent(); the course
                            // is tied to the selected agency, not to a value in the reply.
                            val course = Course(
                                courseObj.getInt("id"),
                                courseObj.getString("name"),
                                courseObj.getString("description"),
                                mActivity.selectedAgency.id,
                                courseObj.optInt("comp_percent", mUtils.getRandomPercent()),
                                certApproved && (canDownloadCertificate > 0),
                                blocked
                            )

                            DataHolder.courses?.add(course)
                            val query = "/app/courses/${course.id}"
                            val params = String.format("?full=true&progress=true&organization_id=%d", mActivity.selectedAgency.id)
                            // One detail request is sent per course, each answered separately
                            // under "COURSE" in the order the server replies.
                            WSLauncher(mActivity, this).sendGet(query, "COURSE", params)
                        }
                        // Messages are requested once all course requests have been sent, without
                        // waiting for their replies.
                        mActivity.getMessages()
                    }
                    else {
                        // No courses: the loading dialog is closed and the user is offered a
                        // prefilled email.
                        mActivity.hideLoadingDialog()
                        val alert = AlertDialog.Builder(mActivity)
                            .setTitle("ATTENTION!")
                            .setMessage(resources.getString(R.string.no_courses))
                            .setNegativeButton("OK", DialogInterface.OnClickListener { d, w ->
                                // No code
                            })
                            .setPositiveButton(resources.getString(R.string.send_mail), DialogInterface.OnClickListener { d, w ->
                                sendMailTo(arrayOf("getintouch@company.example"), resources.getString(R.string.subject))
                                d.dismiss()
                            })
                            .create()
                        alert.show()
                    }
                }
            }
            "COURSE" -> {
                // Adds this course's modules and lessons to DataHolder. A failure or an empty
                // module list adds nothing and triggers no redraw.
                if (!response.hasError && response.errorCode == 200) {
                    val result = response.result!!
                    val data = result.getJSONObject("data")
                    val modulesArray = data.getJSONArray("modules")
                    if (modulesArray.length() > 0) {
                        for (j in 0 until modulesArray.length()) {
                            val modObj = modulesArray.getJSONObject(j)
                            // A module without its own image uses the course image, and its course
                            // id comes from the reply's data object.
                            val module = Module(
                                modObj.getInt("id"),
                                modObj.getString("name"),
                                modObj.getString("description"),
                                modObj.optString("image", data.getString("image")),
                                data.getInt("id"),
                                modObj.optInt("comp_percent", mUtils.getRandomPercent())
                            )
                            val lessonsArray = modObj.getJSONArray("lessons")
                            for (lessonIndex in 0 until lessonsArray.length()) {
                                val lessonObj = lessonsArray.getJSONObject(lessonIndex)
                                val progressObj = lessonObj.getJSONObject("progress")
                                // Lessons are treated as done only when "completed" is 1; comp
                                // feeds both the done flag and the locked-style flag below.
                                val comp = if (progressObj.getString("completed") != null) progressObj.getInt("completed") else 0
                                val durInt = lessonObj.optInt("duration_int", 0)
                                var duration = "00:00"
                                // Seconds become a zero-padded mm:ss string: 125 gives "02:05" and
                                // 3725 gives "62:05". Hours are not split out, and 0 or a missing
                                // value stays "00:00".
                                if (durInt > 0) {
                                    val min: Int = durInt / 60
                                    val sec: Int = durInt % 60

                                    duration = if (min < 10) "0$min" else "$min"
                                    duration += if (sec < 10) ":0$sec" else ":$sec"
                                }
                                // The flag after the module title is true for every lesson after
                                // the first in its module whose progress is 0.
                                val lesson = Lesson(
                                    lessonObj.getInt("id"),
                                    lessonObj.getString("name"),
                                    lessonObj.getString("description"),
                                    duration,
                                    lessonObj.optString("image", data.getString("image")),
                                    lessonObj.optBoolean("has_tincan", false),
                                    lessonObj.optString("tincan_url", ""),
                                    lessonObj.optString("tincan_endpoint", ""),
                                    mActivity.selectedAgency.id,
                                    data.getInt("id"),
                                    data.getString("name"),
                                    module.id,
                                    module.title,
                                    (lessonIndex > 0 && comp == 0),
                                    lessonObj.optBoolean("favorite", false),
                                    lessonObj.optInt("like", 0),
                                    comp == 1
                                )
                                DataHolder.lessons?.add(lesson)

                                // Favorites are gathered across all course replies, and the id
                                // check stops a lesson from being added twice when the same course
                                // arrives again.
                                if (lesson.fav) {
                                    if (FavoritesHolder.lessons == null)
                                        FavoritesHolder.lessons = ArrayList()
                                    if (FavoritesHolder.lessons!!.none { it.id == lesson.id })
                                        FavoritesHolder.lessons!!.add(lesson)
                                }
                            }
                            DataHolder.modules?.add(module)

                            // Redraws once per course reply, after its last module, so the home
                            // screen grows as each course arrives.
                            if (j == modulesArray.length() - 1) {
                                drawHomeFragment()
                                mActivity.hideLoadingDialog()
                            }
                        }
                    }
                }
            }
            "VALIDATE_SSN" -> {
                // The loading dialog is closed first, because every path below either shows the
                // popup, shows a dialog or opens a new loading dialog.
                mActivity.hideLoadingDialog()
                if (!response.hasError && response.errorCode == 200) {
                    if (response.result != null) {
                        // A 200 reply can still carry error=true in its body; that is counted as a
                        // failed attempt and the server's message is shown.
                        if (response.result!!.getBoolean("error")) {
                            // Same try counting as the popup's OK button: the popup is reopened
                            // until the tries run out, then the contact dialog replaces it.
                            if (mSSNTries > 0) {
                                mSSNPopup.visibility = View.VISIBLE
                                mSSNTries--
                                Toast.makeText(mActivity, response.result!!.getString("message"), Toast.LENGTH_LONG).show()
                            }
                            else {
                                mSSNTries = 4
                                val alert: AlertDialog = AlertDialog.Builder(mActivity)
                                    .setTitle("Validation")
                                    .setMessage("If you can't get access to your course please contact us.")
                                    .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                                        // No code
                                    })
                                    .setPositiveButton("Contact", DialogInterface.OnClickListener { dialog, which ->
                                        val uri = Uri.parse("https://helpdesk.company.example/support/tickets/new")
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        if (intent.resolveActivity(mActivity.packageManager) != null) {
                                            startActivity(intent)
                                        }
                                        dialog.dismiss()
                                    })
                                    .create()

                                alert.show()
                            }
                            return
                        }
                    }

                    // When validation was started from onResume, the field is empty and the stored
                    // number is left as it was. The popup's number is stored as the phone it was
                    // validated as, without the characters validSSN strips.
                    if (!mSSNPopupField.text.toString().isBlank()) {
                        mUtils.mUserPhone = mSSNPopupField.text.toString().replace(" ", "").replace("(", "").replace(")", "")
                        mUtils.mUserCountryCode = mCCPSelector.selectedCountryCodeWithPlus
                    }
                    // On success the popup is hidden, the tries counter is set to 5, and the chain
                    // moves on to loading organizations.
                    mSSNPopup.visibility = View.GONE
                    mSSNTries = 5
                    mActivity.showLoadingDialog(getString(R.string.mpd_agencies))
                    // The organizations request returns under "GET_ORGANIZATIONS", which goes on
                    // to request the courses.
                    WSLauncher(mActivity, this).sendGet("/app/me/organizations", "GET_ORGANIZATIONS", null)
                }
                else {
                    // A failed request or a non-200 reply counts as an unknown number and uses up
                    // a try the same way.
                    if (mSSNTries > 0) {
                        mSSNPopup.visibility = View.VISIBLE
                        mSSNTries--
                        Toast.makeText(mActivity, getString(R.string.ssn_not_exists), Toast.LENGTH_LONG).show()
                    }
                    else {
                        mSSNTries = 4
                        val alert: AlertDialog = AlertDialog.Builder(mActivity)
                            .setTitle("Validation")
                            .setMessage("If you can't get access to your course please contact us.")
                            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                                // No code
                            })
                            .setPositiveButton("Contact", DialogInterface.OnClickListener { dialog, which ->
                                val uri = Uri.parse("https://helpdesk.company.example/support/tickets/new")
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                if (intent.resolveActivity(mActivity.packageManager) != null) {
                                    startActivity(intent)
                                }
                                dialog.dismiss()
                            })
                            .create()

                        alert.show()
                    }
                }
            }
        }
    }
}
