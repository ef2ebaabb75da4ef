package net.melmetia.nevvon.customviews

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import java.util.Calendar

class DatePickerFragment : DialogFragment() {

    /**
     * Set only through newInstance. An instance created any other way, such as the one Android
     * recreates after a rotation, has no listener, and its dialog reports no date.
     */
    private var mListener: DatePickerDialog.OnDateSetListener? = null

    companion object {
        fun newInstance(listener: DatePickerDialog.OnDateSetListener) = DatePickerFragment().apply { mListener = listener }
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Opens on today's date in the default time zone. Calendar.MONTH is zero-based, as
        // DatePickerDialog expects.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        return DatePickerDialog(activity, mListener, year, month, day)
    }
}
