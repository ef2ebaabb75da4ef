package net.melmetia.nevvon.customviews

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Inserts the text at each of the given positions as the user types past them. Positions count
 * the characters without this watcher's own insertions, so typing "5551234567" with "(" at 0,
 * ")" at 4 and " " at 5 and 8 reads "(555) 123 4567".
 */
class AutoAddTextWatcher(private val editText: EditText, private val text: String,
                         private val positions: ArrayList<Int>) : TextWatcher {

    private var mDeleting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        mDeleting = count > after
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (mDeleting) return
        for ((index, position) in positions.withIndex()) {
            val at = position + index * text.length
            if (s.length > at && !s.startsWith(text, at)) {
                editText.removeTextChangedListener(this)
                s.insert(at, text)
                editText.addTextChangedListener(this)
                editText.setSelection(s.length)
            }
        }
    }
}
