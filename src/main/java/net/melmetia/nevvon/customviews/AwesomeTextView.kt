/*
 * A TextView that centers its text and draws it with the FontAwesome.otf font from the app's
 * assets. Every constructor chain ends in the call that applies both, so XML and code creation
 * behave alike.
 */
package net.melmetia.nevvon.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AwesomeTextView : TextView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle) {
        createView()
    }
    constructor(context: Context, attr: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attr, defStyle, defStyleRes) {
        createView()
    }


    private fun createView() {
        gravity = Gravity.CENTER
        typeface = Typeface.createFromAsset(context.assets, "FontAwesome.otf")
    }
}
