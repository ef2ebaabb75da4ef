/*
 * Shows and edits the signed-in user's profile. onCreate requests "/app/me", and result fills the
 * fields from the reply, then asks for the language list. Edits are posted back to the same path.
 * Logout clears the cached user data and every holder. Each server reply comes back through result
 * and is routed by the operation tag given to WSLauncher. The mUtils user fields, mLang and the
 * address fields keep the last loaded or saved values that checkChanges compares with the screen.
 * saveAndExit and mDiscard decide what onBackPressed does after the save popup.
 */
package net.melmetia.nevvon

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile.*
import net.melmetia.nevvon.customviews.DatePickerFragment
import net.melmetia.nevvon.customviews.MyProgressDialog
import net.melmetia.nevvon.customviews.SavePopupDialogFragment
import net.melmetia.nevvon.customviews.SavePopupDialogListener
import net.melmetia.nevvon.helpers.AgenciesHolder
import net.melmetia.nevvon.helpers.ContWatchHolder
import net.melmetia.nevvon.helpers.ConversationsHolder
import net.melmetia.nevvon.helpers.DataHolder
import net.melmetia.nevvon.helpers.DownloadsHolder
import net.melmetia.nevvon.helpers.FavoritesHolder
import net.melmetia.nevvon.helpers.GalleryHolder
import net.melmetia.nevvon.helpers.ModuleHolder
import net.melmetia.nevvon.helpers.PreviewHolder
import net.melmetia.nevvon.helpers.ProfileHolder
import net.melmetia.nevvon.model.Language
import net.melmetia.nevvon.rest.MDelegate
import net.melmetia.nevvon.rest.MResponse
import net.melmetia.nevvon.rest.WSLauncher
import net.melmetia.nevvon.sqlite.NevvonDataBase
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ProfileActivity : AppCompatActivity(), View.OnClickListener, MDelegate, SavePopupDialogListener {
	private val mProgressDialog = MyProgressDialog()
	private lateinit var mUtils: Utils
	/**
	 * Birthday picked in the dialog or parsed back from the shown field; null sends an empty
	 * "dob".
	 */
	private var mSelectedDate: Date? = null
	/**
	 * The server uses yyyy-MM-dd and the screen shows dd/MM/yyyy, so "1990-03-07" from the server
	 * is displayed as "07/03/1990".
	 */
	private val serverFormatter = SimpleDateFormat("yyyy-MM-dd")
	private val showFormatter = SimpleDateFormat("dd/MM/yyyy")
	/**
	 * Locale names in the same order as ProfileHolder.langList, so a spinner index is also an
	 * index into that list.
	 */
	private val mLangStrArray = ArrayList<String>()
	/**
	 * Language as last loaded or saved, compared with ProfileHolder.selectedLang to detect an
	 * unsaved language change.
	 */
	private var mLang: Language? = null
	/**
	 * Street, city, state, country and zip as last loaded or saved; checkChanges compares the
	 * address fields with these.
	 */
	private var mStreet = ""
	private var mCity = ""
	private var mState = ""
	private var mCountry = ""
	private var mZip = ""
	/**
	 * Set only by the save popup, so that a successful EDIT_PROFILE also leaves the screen.
	 */
	private var saveAndExit = false
	/**
	 * Once set by the discard choice, onBackPressed no longer checks for changes.
	 */
	private var mDiscard = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_profile)
		mUtils = Utils(this)

		// The edit button shows only when both the agency list and a selected agency exist.
		if (AgenciesHolder.agencies != null && AgenciesHolder.selectedAgency != null) {
			profile_edit_btn.visibility = View.VISIBLE
		}
		else {
			profile_edit_btn.visibility = View.GONE
		}
		// Every request shows the loading dialog first, and result hides it whatever the
		// operation.
		showLoadingDialog("")
		WSLauncher(this, this).sendGet("/app/me", "GET_PROFILE", null)

		profile_back_img.setOnClickListener(this)
		profile_edit_btn.setOnClickListener(this)
		profile_logout_btn.setOnClickListener(this)
		profile_img_btn.setOnClickListener(this)
		profile_birthday_field.setOnClickListener(this)

		// newIndex indexes ProfileHolder.langList directly, which relies on setupLanguages filling
		// the list and the spinner items in the same order.
		profile_lang_spinner.setOnSpinnerItemSelectedListener { oldIndex: Int, oldItem: String?, newIndex: Int, newItem: String ->
			ProfileHolder.disposeLanguage()
			ProfileHolder.selectedLang = ProfileHolder.langList?.get(newIndex)
		}
		profile_lang_spinner.lifecycleOwner = this

		// When offline, the fields are filled from values cached in Utils. The GET request above
		// has still been sent. The phone field shows the country code and number joined, e.g. "34"
		// and "600000000" give "34600000000".
		if (!mUtils.isDeviceConnected()) {
			if (!mUtils.mUserName.isNullOrEmpty()) {
				profile_name_field.setText(mUtils.mUserName)
			}
			if (!mUtils.mUserFamilyName.isNullOrEmpty()) {
				profile_last_name_field.setText(mUtils.mUserFamilyName)
			}
			if (!mUtils.mUserEmail.isNullOrEmpty()) {
				profile_email_field.setText(mUtils.mUserEmail)
			}
			if (!mUtils.mUserPhone.isNullOrEmpty()) {
				profile_phone_field.setText(String.format("%s%s", mUtils.mUserCountryCode, mUtils.mUserPhone))
			}
			if (!mUtils.mUserBirthday.isNullOrEmpty()) {
				profile_birthday_field.setText(mUtils.mUserBirthday)
			}
			if (!mUtils.mUserSSN.isNullOrEmpty()) {
				profile_ssn_field.setText(mUtils.mUserSSN)
			}
			if (!mUtils.mUserBirthday.isNullOrEmpty()) {
				profile_birthday_field.setText(mUtils.mUserBirthday)
			}
		}
	}

	/**
	 * Handles three cases in order: a new bitmap waiting in GalleryHolder is uploaded; otherwise
	 * the cached base64 image is shown; otherwise the cached image URL is loaded with Picasso.
	 */
	override fun onResume() {
		super.onResume()
		val sentBitmap = GalleryHolder.bitmap
		if (sentBitmap != null) {
			// The image is reduced so that its larger side is at most 320 before it is encoded,
			// which keeps the upload small.
			val bitmap = mUtils.downscaleToMaxAllowedDimension(sentBitmap, 320)
			profile_img.setImageBitmap(bitmap)
			GalleryHolder.dispose()
			ProfileHolder.bitmap = bitmap
			// Convert image to base64
			mUtils.mUserBase64 = mUtils.encodeBase64(bitmap)
			showLoadingDialog(getString(R.string.sending_image))
			val params = JSONObject()
			params.put("email", profile_email_field.text.toString())
			// Only email and image are sent, with the image as a data URI. If encoding gives null,
			// the literal string "null" is sent.
			params.put("image", if (mUtils.mUserBase64 != null) String.format("data:image/gif;base64,%s", mUtils.mUserBase64!!) else "null")
			WSLauncher(this, this).sendPost("/app/me", "EDIT_PROFILE", null, params)
		}
		else if (!mUtils.mUserBase64.isNullOrBlank()) {
			profile_img.setImageBitmap(mUtils.decodeBase64(mUtils.mUserBase64!!))
		} else if (!mUtils.mUserImage.isNullOrBlank()) {
			Picasso.get()
				.load(mUtils.mUserImage)
				.into(profile_img)
		}
	}

	/**
	 * With unsaved changes and no discard yet, the save popup is shown and the screen stays;
	 * otherwise normal back handling runs.
	 */
	override fun onBackPressed() {
		if (!mDiscard && checkChanges()) {
			showSavePopupDialog()
			return
		}
		super.onBackPressed()
	}

	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.profile_back_img -> {
				onBackPressed()
			}
			R.id.profile_edit_btn -> {
				// Cleared so the screen stays open after a save started from this button.
				saveAndExit = false
				saveProfile()
			}
			R.id.profile_logout_btn -> {
				// Cleanup happens in result for the LOGOUT reply, whether the server reports
				// success or not.
				showLoadingDialog(resources.getString(R.string.logout))
				val params = JSONObject()
				WSLauncher(this, this).sendPost("/logout", "LOGOUT", null, params)
			}
			R.id.profile_img_btn -> {
				startActivity(Intent(this, CameraActivity::class.java))
			}
			R.id.profile_birthday_field -> showDatePickerDialog()
		}
	}

	/**
	 * Sends the full profile. Phone and country code come from mUtils, not from the phone field,
	 * which is only filled in code. Language falls back to "EN", and numeral is always 0. The
	 * cached password is required, because the non-null assertions below throw if it is null.
	 */
	private fun saveProfile() {
		val params = JSONObject()
		params.put("email", profile_email_field.text.toString())
		params.put("first_name", profile_name_field.text.toString())
		params.put("last_name", profile_last_name_field.text.toString())
		if (ProfileHolder.selectedLang != null) {
			params.put("language", ProfileHolder.selectedLang!!.code)
		} else {
			params.put("language", "EN")
		}
		params.put("phone", mUtils.mUserPhone)
		params.put("country_code", mUtils.mUserCountryCode)
		params.put("dob", if (mSelectedDate != null) serverFormatter.format(mSelectedDate!!) else "")
		params.put("numeral", 0)
		params.put("street", profile_address_street_field.text.toString())
		params.put("city", profile_address_city_field.text.toString())
		params.put("state", profile_address_state_field.text.toString())
		params.put("country", profile_address_country_field.text.toString())
		params.put("zip", profile_address_zip_field.text.toString())
		params.put("password", mUtils.mUserPasswd!!)
		params.put("password_confirmation", mUtils.mUserPasswd!!)
		WSLauncher(this, this).sendPost("/app/me", "EDIT_PROFILE", null, params)
	}

	/**
	 * DatePickerDialog reports months from 0 and GregorianCalendar takes months from 0, so the
	 * month passes straight through. For example (1990, 2, 7) becomes 07/03/1990.
	 */
	private fun showDatePickerDialog() {
		DatePickerFragment.newInstance(DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
			mSelectedDate = GregorianCalendar(year, month, dayOfMonth).time
			profile_birthday_field.setText(showFormatter.format(mSelectedDate))
		}).show(fragmentManager, "datePicker")
	}

	/**
	 * The popup reports back through onSaveButtonClick or onDiscardButtonClick on this activity.
	 */
	private fun showSavePopupDialog() {
		val modeSaveDialogFragment = SavePopupDialogFragment.newInstance(false)
		modeSaveDialogFragment.setListener(this)
		modeSaveDialogFragment.show(supportFragmentManager, SavePopupDialogFragment.TAG)
	}

	private fun showLoadingDialog(title: String) {
		mProgressDialog.show(this, title)
	}

	private fun hideLoadingDialog() {
		mProgressDialog.dialog?.dismiss()
	}

	/**
	 * Hides the loading dialog first, then acts on the operation tag. Each case needs both
	 * hasError false and errorCode 200 to count as success.
	 */
	override fun result(response: MResponse) {
		hideLoadingDialog()
		when (response.operation) {
			"GET_PROFILE" -> if (!response.hasError && response.errorCode == 200) {
				// email, first_name and last_name are read with getString and throw if missing;
				// the other keys default to "".
				val responseJsonObject = response.result!!.getJSONObject("data")
				val mail: String = responseJsonObject.getString("email")
				val firstName: String = responseJsonObject.getString("first_name")
				val lastName: String = responseJsonObject.getString("last_name")
				val ssn: String = responseJsonObject.optString("ssn", "")
				val countryCode: String = responseJsonObject.optString("country_code", "")
				val phone: String = responseJsonObject.optString("phone", "")
				val image: String = responseJsonObject.optString("image", "")
				val numeral: String = responseJsonObject.optString("numeral", "")
				var street: String = responseJsonObject.optString("street", "")
				var city: String = responseJsonObject.optString("city", "")
				var state: String = responseJsonObject.optString("state", "")
				val country: String = responseJsonObject.optString("country", "")
				var zip: String = responseJsonObject.optString("zip", "")
				val dob: String = responseJsonObject.optString("dob", "")
				profile_email_field.setText(mail)
				mUtils.mUserEmail = mail
				// A JSON null read through org.json getString or optString comes back as the text
				// "null", which is why every value is compared with "null".
				profile_name_field.setText(if (firstName != "null") firstName else "")
				profile_last_name_field.setText(if (lastName != "null") lastName else "")
				mUtils.mUserName = if (firstName != "null") firstName else ""
				mUtils.mUserFamilyName = if (lastName != "null") lastName else ""
				// A missing SSN falls back to the cached SSN, then to placeholder text. Only a
				// real server value replaces the cache.
				profile_ssn_field.setText(if (ssn != "null") ssn else if (!mUtils.mUserSSN.isNullOrEmpty()) mUtils.mUserSSN else "SSN missing")
				if (!ssn.isBlank() && ssn != "null") {
					mUtils.mUserSSN = ssn
				}
				if (!dob.isBlank() && dob != "null") {
					val dobDate: Date? = serverFormatter.parse(dob)
					if (dobDate != null) {
						profile_birthday_field.setText(showFormatter.format(dobDate))
						// The birthday is cached in display format, so checkChanges can compare it
						// with the field text.
						mUtils.mUserBirthday = showFormatter.format(dobDate)
					}
				}
				profile_address_street_field.setText(if (street != "null") street else "")
				mStreet = if (street != "null") street else ""
				profile_address_city_field.setText(if (city != "null") city else "")
				mCity = if (city != "null") city else ""
				profile_address_state_field.setText(if (state != "null") state else "")
				mState = if (state != "null") state else ""
				profile_address_country_field.setText(if (country != "null") country else "")
				mCountry = if (country != "null") country else ""
				profile_address_zip_field.setText(if (zip != "null") zip else "")
				mZip = if (zip != "null") zip else ""
				val langObject: JSONObject? = responseJsonObject.optJSONObject("language")
				if (langObject != null) {
					ProfileHolder.disposeLanguage()
					ProfileHolder.selectedLang = Language(langObject)
					mLang = ProfileHolder.selectedLang
				}
				// The field is rewritten from the cache, so it shows the server date if one came,
				// otherwise the earlier cached one. mSelectedDate is then parsed back from it, so
				// saving without picking a date keeps the birthday.
				profile_birthday_field.setText(if (!mUtils.mUserBirthday.isNullOrEmpty()) mUtils.mUserBirthday else "")
				mSelectedDate = if (profile_birthday_field.text.toString().isEmpty()) null else showFormatter.parse(profile_birthday_field.text.toString())
				// A null phone shows "Phone missing", but the cached phone becomes "", so
				// saveProfile never sends the placeholder.
				profile_phone_field.setText(String.format("%s%s", if (countryCode != "null") countryCode else "", if (phone != "null") phone else "Phone missing"))
				mUtils.mUserPhone = if(phone != "null") phone else ""
				mUtils.mUserCountryCode = if(countryCode != "null") countryCode else ""
				if (image != "null") {
					profile_img.setImageBitmap(mUtils.decodeBase64(image))
					mUtils.mUserBase64 = image
				}
				// Languages are requested only after the profile, so selectedLang is already set
				// when setupLanguages picks the spinner item.
				WSLauncher(this, this).sendGet("/app/me/languages", "GET_LANGUAGES", null)
			}
			"EDIT_PROFILE" -> if (!response.hasError && response.errorCode == 200) {
				mUtils.mUserName = profile_name_field.text.toString()
				mUtils.mUserFamilyName = profile_last_name_field.text.toString()
				mUtils.mUserEmail = if (profile_email_field.text.isNullOrEmpty()) mUtils.mUserEmail else profile_email_field.text.toString()
				mUtils.mUserBirthday = profile_birthday_field.text.toString()
				mStreet = profile_address_street_field.text.toString()
				mCity = profile_address_city_field.text.toString()
				mState = profile_address_state_field.text.toString()
				mCountry = profile_address_country_field.text.toString()
				mZip = profile_address_zip_field.text.toString()
				ProfileHolder.langChanged = (mLang?.code?.toLowerCase(Locale.getDefault()) != ProfileHolder.selectedLang?.code?.toLowerCase(Locale.getDefault()))
				mLang = ProfileHolder.selectedLang
				Toast.makeText(this, "Profile saved!", Toast.LENGTH_SHORT).show()
				// checkChanges now finds no difference, so this back press leaves the screen.
				if(saveAndExit) {
					onBackPressed()
				}
			}
			else {
				// A failed save keeps the user on the screen with the edits in place, even when
				// the save came from the popup.
				Toast.makeText(this, "Profile couldn't be saved. Please, try again.", Toast.LENGTH_LONG).show()
			}
			"GET_LANGUAGES" -> if (!response.hasError && response.errorCode == 200) {
				// A missing or non-array "data" leaves the spinner as it was.
				val languagesArray = response.result?.optJSONArray("data")
				if(languagesArray != null) {
					setupLanguages(languagesArray)
				}
			}
			"LOGOUT" -> {
				if (!response.hasError && response.errorCode == 200) {
					Log.d("PROFILE_ACTIVITY", "Server Logout performed correctly.")
				} else {
					Log.d("PROFILE_ACTIVITY", "Server Logout error.")
				}
				// The cached credentials and user data are cleared, and so are the holders and the
				// database instance, so the next login starts empty.
				mUtils.mAuthToken = null
				mUtils.mDloadToken = null
				mUtils.mUserSSN = null
				mUtils.mUserEmail = null
				mUtils.mUserPasswd = null
				mUtils.mUserId = null
				mUtils.mUserImage = null
				mUtils.mUserBase64 = null
				mUtils.mUserBirthday = null
				mUtils.mContinueWatchingJsonString = null
				mUtils.mUserPhone = null
				mUtils.mUserCountryCode = null
				mUtils.mContactFormUrlStr = null
				AgenciesHolder.dispose()
				ContWatchHolder.dispose()
				DataHolder.dispose()
				FavoritesHolder.dispose()
				GalleryHolder.dispose()
				ConversationsHolder.dispose()
				ModuleHolder.dispose()
				PreviewHolder.dispose()
				ProfileHolder.dispose()
				DownloadsHolder.dispose()
				NevvonDataBase.destroyInstance()
				val returnIntent = Intent(this@ProfileActivity, LoginActivity::class.java)
				// CLEAR_TASK with NEW_TASK removes every activity in the task, so back cannot
				// return to this screen.
				returnIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
				startActivity(returnIntent)
				finish()
			}
		}
	}

	/**
	 * Rebuilds ProfileHolder.langList and appends the names to mLangStrArray in the same loop,
	 * keeping indices aligned. The current language is then selected by matching locale_name.
	 */
	private fun setupLanguages(languagesArray: JSONArray) {
		ProfileHolder.disposeLanguages()
		ProfileHolder.langList = ArrayList<Language>()
		for (i in 0 until languagesArray.length()) {
			val objectItem = languagesArray.getJSONObject(i)
			val language = Language(objectItem)
			ProfileHolder.langList?.add(language)
			mLangStrArray.add(language.locale_name)
		}

		profile_lang_spinner.setItems(mLangStrArray)

		if(ProfileHolder.selectedLang != null) {
			mLang = ProfileHolder.selectedLang
			val index = mLangStrArray.indexOf(ProfileHolder.selectedLang?.locale_name)
			profile_lang_spinner.selectItemByIndex(index)
		}
	}

	/**
	 * Returns true at the first difference found. The language is compared ignoring case and the
	 * birthday as display text; phone, SSN and image are not compared.
	 */
	private fun checkChanges(): Boolean {
		// Return true to display confirmation dialog
		if(mLang?.code?.toLowerCase(Locale.getDefault()) != ProfileHolder.selectedLang?.code?.toLowerCase(Locale.getDefault())) {
			return true
		}
		if(profile_name_field.text.toString() != mUtils.mUserName) {
			return true
		}
		if(profile_last_name_field.text.toString() != mUtils.mUserFamilyName) {
			return true
		}
		if(profile_email_field.text.toString() != mUtils.mUserEmail) {
			return true
		}
		if(profile_birthday_field.text.toString() != mUtils.mUserBirthday) {
			return true
		}
		if(profile_address_street_field.text.toString() != mStreet) {
			return true
		}
		if(profile_address_city_field.text.toString() != mCity) {
			return true
		}
		if(profile_address_state_field.text.toString() != mState) {
			return true
		}
		if(profile_address_country_field.text.toString() != mCountry) {
			return true
		}
		if(profile_address_zip_field.text.toString() != mZip) {
			return true
		}
		return false
	}

	override fun onSaveButtonClick() {
		// Makes the EDIT_PROFILE success path call onBackPressed, which then finds no changes and
		// leaves.
		saveAndExit = true
		saveProfile()
	}

	override fun onDiscardButtonClick() {
		// With mDiscard set, this onBackPressed skips checkChanges and finishes without saving.
		mDiscard = true
		onBackPressed()
	}
}
