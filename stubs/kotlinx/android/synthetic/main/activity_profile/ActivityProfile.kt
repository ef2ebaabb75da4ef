// Stand-in for Kotlin Android Extensions (cannot run with Maven): the activity_profile views that
// ProfileActivity reads as properties.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import com.skydoves.powerspinner.PowerSpinnerView
import net.melmetia.nevvon.R

/**
 * Each getter calls findViewById on every read, unlike Kotlin Android Extensions, whose synthetic
 * properties on an Activity keep found views in a per-activity cache.
 */
val Activity.profile_back_img: ImageView get() = findViewById(R.id.profile_back_img)
val Activity.profile_edit_btn: Button get() = findViewById(R.id.profile_edit_btn)
val Activity.profile_logout_btn: Button get() = findViewById(R.id.profile_logout_btn)
val Activity.profile_img_btn: ImageButton get() = findViewById(R.id.profile_img_btn)
val Activity.profile_img: ImageView get() = findViewById(R.id.profile_img)
val Activity.profile_lang_spinner: PowerSpinnerView get() = findViewById(R.id.profile_lang_spinner)
val Activity.profile_name_field: EditText get() = findViewById(R.id.profile_name_field)
val Activity.profile_last_name_field: EditText get() = findViewById(R.id.profile_last_name_field)
val Activity.profile_email_field: EditText get() = findViewById(R.id.profile_email_field)
val Activity.profile_phone_field: EditText get() = findViewById(R.id.profile_phone_field)
val Activity.profile_birthday_field: EditText get() = findViewById(R.id.profile_birthday_field)
val Activity.profile_ssn_field: EditText get() = findViewById(R.id.profile_ssn_field)
val Activity.profile_address_street_field: EditText get() = findViewById(R.id.profile_address_street_field)
val Activity.profile_address_city_field: EditText get() = findViewById(R.id.profile_address_city_field)
val Activity.profile_address_state_field: EditText get() = findViewById(R.id.profile_address_state_field)
val Activity.profile_address_country_field: EditText get() = findViewById(R.id.profile_address_country_field)
val Activity.profile_address_zip_field: EditText get() = findViewById(R.id.profile_address_zip_field)
