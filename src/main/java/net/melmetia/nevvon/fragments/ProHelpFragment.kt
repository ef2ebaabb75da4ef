/*
 * Builds a help form that shows the user's name, email and phone, lets them pick a topic and, for
 * the last topic, a course, module and lesson, then posts the question as JSON. onCreateView finds
 * the views, fills the spinners from DataHolder and gives each spinner its own listener. Choosing
 * a course rebuilds the module and lesson lists, and choosing a module rebuilds the lessons. These
 * listeners share mCourse, mModule, mLesson and the local lists they capture. onClick checks the
 * question and sends it through WSLauncher, and result shows a success dialog or a toast and then
 * hides the loading dialog.
 */
package net.melmetia.nevvon.fragments

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import net.melmetia.nevvon.MainActivity
import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils
import net.melmetia.nevvon.customviews.CustomButton
import net.melmetia.nevvon.customviews.CustomTextView
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.model.Course
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.model.Module
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Handles clicks for the header and the send button, and receives the post reply as an MDelegate;
 * each spinner's selections go to a separate anonymous listener instead of this class.
 */
class ProHelpFragment : Fragment(), AdapterView.OnItemSelectedListener, View.OnClickListener, MDelegate {

    private lateinit var mActivity: MainActivity
    /**
     * Order matters: the last entry is the only one that reveals the course pickers, and onClick
     * compares its exact text to decide whether to attach course data, so the list and that check
     * must change together.
     */
    private val mTopicsSpinnerList: ArrayList<String> = arrayListOf(
        "Something is wrong with my app",
        "Working for multiple agencies",
        "Entering my SSN",
        "The curriculum",
        "The lesson's material"
    )
    /**
     * Assigned only by the topic spinner's listener; reading it in onClick before that listener
     * has reported a selection throws, because the property is lateinit.
     */
    private lateinit var mTopic: String
    private lateinit var mCourse: Course
    /**
     * Null when the chosen course has no modules; it is then sent as a null module id.
     */
    private var mModule: Module? = null
    /**
     * onCreateView never assigns this; only the course, module and lesson listeners set it.
     */
    private var mLesson: Lesson? = null

    private lateinit var mCoursesSpinner: Spinner
    private lateinit var mModulesSpinner: Spinner
    private lateinit var mLessonsSpinner: Spinner
    private lateinit var mProHelpHeader: LinearLayout
    private lateinit var mUser: CustomTextView
    private lateinit var mEmail: CustomTextView
    private lateinit var mPhoneField: EditText
    private lateinit var mQuestion: EditText
    private lateinit var mTopicsSpinner: Spinner
    private lateinit var mCoursesLabel: CustomTextView
    private lateinit var mCoursesLayout: RelativeLayout
    private lateinit var mModulesLabel: CustomTextView
    private lateinit var mModulesLayout: RelativeLayout
    private lateinit var mLessonsLabel: CustomTextView
    private lateinit var mLessonsLayout: RelativeLayout
    private lateinit var mUtils: Utils

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_pro_help, container, false)

        // activity!! throws if the fragment is not attached, and the cast requires MainActivity
        // because selectedAgency, goToHome and the loading dialogs come from it.
        mUtils = Utils(activity!!)
        mActivity = activity as MainActivity
        mProHelpHeader = v.findViewById(R.id.pro_help_header)
        mUser = v.findViewById(R.id.pro_help_username_label)
        mEmail = v.findViewById(R.id.pro_help_email_label)
        mPhoneField = v.findViewById(R.id.pro_help_phone_field)
        mTopicsSpinner = v.findViewById(R.id.pro_help_topics_spinner)
        mCoursesLabel = v.findViewById(R.id.pro_help_courses_label)
        mCoursesLayout = v.findViewById(R.id.pro_help_courses_layout)
        mCoursesSpinner = v.findViewById(R.id.pro_help_courses_spinner)
        mModulesLabel = v.findViewById(R.id.pro_help_modules_label)
        mModulesLayout = v.findViewById(R.id.pro_help_modules_layout)
        mModulesSpinner = v.findViewById(R.id.pro_help_modules_spinner)
        mLessonsLabel = v.findViewById(R.id.pro_help_lessons_label)
        mLessonsLayout = v.findViewById(R.id.pro_help_lessons_layout)
        mLessonsSpinner = v.findViewById(R.id.pro_help_lessons_spinner)
        mQuestion = v.findViewById(R.id.pro_help_question_field)
        val questionTxt = v.findViewById<CustomTextView>(R.id.pro_help_question_label)
        val sendBtn = v.findViewById<CustomButton>(R.id.pro_help_send_btn)

        sendBtn.setOnClickListener(this)
        mProHelpHeader.setOnClickListener(this)
        mUser.text = if (mUtils.mUserName.isNullOrEmpty()) "Name missing" else mUtils.mUserName
        mEmail.text = if (mUtils.mUserEmail.isNullOrEmpty()) "email missing" else mUtils.mUserEmail
        // Country code and number are joined with no separator, so "1" and "5551234" show as
        // "15551234".
        mPhoneField.setText(String.format("%s%s", mUtils.mUserCountryCode, mUtils.mUserPhone))

        // Both lists are filled in the same order, so spinner position i is the course at
        // mCourses[i].
        val coursesStringList = ArrayList<String>()
        val mCourses = ArrayList<Course>()
        DataHolder.courses?.forEach {
            coursesStringList.add(it.name)
            mCourses.add(it)
        }

        val mModulesSpinnerList = ArrayList<String>()
        // Requires DataHolder to hold at least one course. An empty list makes the index lookup
        // throw while the view is being built. A course without modules leaves no module chosen.
        mCourse = mCourses[0]
        // DataHolder.modules must be non-null, or the cast to ArrayList throws; the var is
        // captured and reassigned by the course listener so that the module listener reads the
        // current list.
        var mModules = DataHolder.modules?.filter { it.courseId == mCourse.id } as ArrayList<Module>
        mModules.forEach {
            mModulesSpinnerList.add(it.title)
        }

        val mLessonsSpinnerList = ArrayList<String>()
        mModule = mModules.firstOrNull()
        // Lessons must match both the course id and the module id of the first module.
        var mLessons = DataHolder.lessons?.filter { it.courseId== mModule?.courseId && it.moduleId == mModule?.id } as ArrayList<Lesson>
        mLessons.forEach {
            mLessonsSpinnerList.add(it.title)
        }

        val mTopicsAdapter = ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, mTopicsSpinnerList)
        mTopicsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mTopicsSpinner.adapter = mTopicsAdapter
        // The course, module and lesson pickers are only shown for the last topic
        mTopicsSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mTopic = mTopicsSpinnerList[position]
                // With five topics, only position 4, "The lesson's material", takes the else
                // branch and names the selected agency in the label.
                if (position != mTopicsSpinnerList.size - 1){
                    questionTxt.text = getString(R.string.question_to_nevvon)
                }else{
                    questionTxt.text = String.format("%s %s", getString(R.string.question), mActivity.selectedAgency.name)
                }
                // The same last-position test decides visibility for all six picker views, so the
                // pickers appear and disappear together.
                mCoursesLabel.visibility = if(position != mTopicsSpinnerList.size - 1) View.GONE else View.VISIBLE
                mCoursesLayout.visibility = if(position != mTopicsSpinnerList.size - 1) View.GONE else View.VISIBLE
                mModulesLabel.visibility = if(position != mTopicsSpinnerList.size - 1) View.GONE else View.VISIBLE
                mModulesLayout.visibility = if(position != mTopicsSpinnerList.size - 1) View.GONE else View.VISIBLE
                mLessonsLabel.visibility = if(position != mTopicsSpinnerList.size - 1) View.GONE else View.VISIBLE
                mLessonsLayout.visibility = if(position != mTopicsSpinnerList.size - 1) View.GONE else View.VISIBLE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val coursesAdapter = ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, coursesStringList)
        coursesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mCoursesSpinner.adapter = coursesAdapter

        val modulesSpinnerAdapter = ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, mModulesSpinnerList)
        modulesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mModulesSpinner.adapter = modulesSpinnerAdapter

        val lessonsSpinnerAdapter = ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, mLessonsSpinnerList)
        lessonsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mLessonsSpinner.adapter = lessonsSpinnerAdapter

        // The module and lesson title lists are cleared and refilled in place, because each
        // adapter keeps a reference to that same list object; assigning a new list would leave the
        // spinner showing the old titles.
        mCoursesSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                mCourse = mCourses[position]
                mModules = DataHolder.modules?.filter { it.courseId == mCourse.id } as ArrayList<Module>
                mModulesSpinnerList.clear()
                mModules.forEach {
                    mModulesSpinnerList.add(it.title)
                }
                modulesSpinnerAdapter.notifyDataSetChanged()
                // Selecting position 0 does not report a change when 0 was already selected, so
                // this listener sets mModule and the lessons itself instead of waiting for the
                // module listener.
                mModulesSpinner.setSelection(0)
                mModule = mModules.firstOrNull()
                mLessons = DataHolder.lessons?.filter { it.courseId == mModule?.courseId && it.moduleId == mModule?.id } as ArrayList<Lesson>
                mLessonsSpinnerList.clear()
                mLessons.forEach {
                    mLessonsSpinnerList.add(it.title)
                }
                lessonsSpinnerAdapter.notifyDataSetChanged()
                mLessonsSpinner.setSelection(0)
                mLesson = mLessons.firstOrNull()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        mModulesSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull yields null instead of throwing if the position is outside the current
                // module list.
                mModule = mModules.getOrNull(position)
                mLessons = DataHolder.lessons?.filter { it.courseId == mModule?.courseId && it.moduleId == mModule?.id } as ArrayList<Lesson>
                mLessonsSpinnerList.clear()
                mLessons.forEach {
                    mLessonsSpinnerList.add(it.title)
                }
                lessonsSpinnerAdapter.notifyDataSetChanged()
                mLessonsSpinner.setSelection(0)
                mLesson = mLessons.firstOrNull()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        mLessonsSpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Reads the lesson list most recently built by the course or module listener.
                mLesson = mLessons.getOrNull(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }


        return v
    }
    /**
     * These bodies are empty and are only needed for the interface the class declares; selections
     * are handled by the per-spinner listener objects.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
    /**
     * Click targets are told apart by view id.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.pro_help_header -> {
                (activity as MainActivity).goToHome()
            }
            R.id.pro_help_send_btn -> {
                // An empty question only marks the field with a red hint; nothing is sent and no
                // loading dialog is shown.
                if (mQuestion.text.isNullOrEmpty()){
                    mQuestion.setHintTextColor(Color.RED)
                    mQuestion.hint = "This field is required"
                }else{
                    // The loading dialog shown here is hidden in result when the reply arrives.
                    mActivity.showLoadingDialog(getString(R.string.send_form))
                    // Example body: {"regarding":"Entering my
                    // SSN","question":"...","organization_id":7}, with a nested "data" object
                    // holding course, module and lesson ids added only for the lesson topic.
                    val jsonObject = JSONObject()
                    jsonObject.put("regarding", mTopic)
                    jsonObject.put("question", mQuestion.text.toString())
                    jsonObject.put("organization_id", mActivity.selectedAgency.id)

                    if (mTopic == "The lesson's material"){
                        val dataJson = JSONObject()
                        dataJson.put("course", mCourse.id)
                        // org.json's put removes the key when the value is null, so a missing
                        // module or lesson is left out of "data".
                        dataJson.put("module", mModule?.id)
                        dataJson.put("lesson", mLesson?.id)
                        jsonObject.put("data", dataJson)
                    }

                    // The "SEND_CONTACT_FORM" tag must match the branch in result, or the reply is
                    // ignored apart from hiding the loading dialog.
                    WSLauncher(mActivity, this).sendPost("/app/general/contact", "SEND_CONTACT_FORM", null, jsonObject)
                }
            }
        }
    }
    override fun result(response: MResponse) {
        when(response.operation){
            "SEND_CONTACT_FORM" -> {
                // A reply counts as a success only when it has no error and its errorCode equals
                // HTTP 200; every other case gets the toast.
                if (!response.hasError && response.errorCode == HttpURLConnection.HTTP_OK){
                    // Restores the hint colour and text that the empty-question check may have
                    // replaced.
                    mQuestion.setHintTextColor(mActivity.resources.getColor(R.color.nevvon_dark_hint_green))
                    mQuestion.hint = mActivity.resources.getString(R.string.question_hint)
                    val successDialog = AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.send_form_success_title))
                        .setMessage(getString(R.string.send_form_success_msg))
                        .setNegativeButton("OK"){dialog, _ ->
                            mQuestion.setText("")
                            dialog.dismiss()
                        }
                        .create()
                    successDialog.show()
                }
                else{
                    Toast.makeText(mActivity, "Hmm we are trying to send your question but it is not working. Please try again later.", Toast.LENGTH_LONG).show()
                }
            }
        }
        // This runs for every reply, whatever its operation or outcome, so the loading dialog
        // started in onClick is always closed.
        mActivity.hideLoadingDialog()
    }
    companion object {

        /**
         * Takes no arguments; everything the fragment shows comes from Utils, DataHolder and
         * MainActivity when its view is created.
         */
        fun newInstance(): ProHelpFragment {
            return ProHelpFragment()
        }
    }

}
