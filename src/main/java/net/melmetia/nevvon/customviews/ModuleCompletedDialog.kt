/*
 * Builds and shows a dialog announcing that a module is finished, with a message naming the module
 * and a continue button. Each show overload fills in defaults and ends in the four-argument
 * version. That version inflates the layout, builds a new Dialog and stores it in mDialog,
 * replacing any earlier one. The class is itself the click listener, so continue dismisses
 * whichever dialog was shown last.
 */
package net.melmetia.nevvon.customviews

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import com.makeramen.roundedimageview.RoundedImageView
import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils

class ModuleCompletedDialog: View.OnClickListener{

    private lateinit var mDialog: Dialog
    private var mViejuner: RoundedImageView? = null
    private lateinit var mDesc: CustomTextView
    private lateinit var mContBtn: CustomButton

    private var mUtils: Utils? = null

    /**
     * This getter is backed by a lateinit field, so reading it before any show call throws
     * UninitializedPropertyAccessException.
     */
    val dialog: Dialog
        get() = mDialog

    fun show(context: Context): Dialog {
        return show(context, null, false)
    }

    fun show(context: Context, moduleName: CharSequence?, cancelable: Boolean): Dialog {
        return show(context, moduleName, cancelable, null)
    }

    fun show(context: Context, moduleName: CharSequence?, cancelable: Boolean,
             cancelListener: DialogInterface.OnCancelListener?): Dialog {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.module_completed_layout, null)
        mUtils = Utils(context)
        mViejuner = view.findViewById(R.id.end_module_viejuner)
        mDesc = view.findViewById(R.id.module_completed_desc)
        // The module name is placed between the two string resources, separated by spaces; a null
        // name leaves an empty slot, which gives two spaces in a row.
        mDesc.text = "${context.resources.getString(R.string.completed_desc)} ${moduleName ?: ""} ${context.resources.getString(R.string.completed_desc_mod)}"
        mContBtn = view.findViewById(R.id.continue_button)
        mContBtn.setOnClickListener(this)
        mDialog = Dialog(context, R.style.NewDialog)
        mDialog.setContentView(view)
        mDialog.setCancelable(cancelable)
        mDialog.setOnCancelListener(cancelListener)
        mDialog.show()
        return mDialog
    }

    override fun onClick(v: View?) {
        if(v != null) {
            when(v.id) {
                R.id.continue_button -> {
                    mDialog.dismiss()
                }
            }
        }
    }
}
