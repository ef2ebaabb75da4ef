/*
 * Replaces the text view's typeface with one of three asset fonts chosen by the style it already
 * has after the superclass constructor has run. Bold is tested before italic, so bold-italic text
 * gets the semibold font. Unlike CustomButton, this leaves gravity alone.
 */
package net.melmetia.nevvon.customviews

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView

class CustomTextView : TextView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): super(context, attrs, defStyle){
        createView()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes){
        createView()
    }

    private fun createView(){
        if (typeface.isBold)
            typeface = Typeface.createFromAsset(context.assets, "Gilroy-Semibold.otf")
        else if(typeface.isItalic)
            typeface = Typeface.createFromAsset(context.assets, "Gilroy-RegularItalic.otf")
        else
            typeface = Typeface.createFromAsset(context.assets, "Gilroy-Regular.otf")
    }
}
