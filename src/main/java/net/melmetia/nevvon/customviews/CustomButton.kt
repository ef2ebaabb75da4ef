/*
 * Centers the button's text and swaps its typeface for one of three fonts loaded from the app's
 * assets. The choice depends on the style of the typeface the button already has after the
 * superclass constructor has run. Bold is checked first, so a bold-italic button gets the semibold
 * font and loses its italic.
 */
package net.melmetia.nevvon.customviews

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button

class CustomButton : Button {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): super(context, attrs, defStyle){
        createView()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        createView()
    }

    private fun createView(){
        gravity = Gravity.CENTER
        // Anything neither bold nor italic falls through to the regular font.
        if (typeface.isBold)
            typeface = Typeface.createFromAsset(context.assets, "Gilroy-Semibold.otf")
        else if(typeface.isItalic)
            typeface = Typeface.createFromAsset(context.assets, "Gilroy-RegularItalic.otf")
        else
            typeface = Typeface.createFromAsset(context.assets, "Gilroy-Regular.otf")
    }
}
