/*
 * Asks the user whether to save or discard, through a modal fragment with save, discard and close
 * buttons. newInstance stores the cancellable flag in the arguments, and onCreateDialog wraps
 * initView's layout in an AlertDialog with a transparent window. initView reads the flag back and
 * wires the buttons. Save and discard report to the listener set through setListener and then
 * dismiss.
 */
package net.melmetia.nevvon.customviews

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import net.melmetia.nevvon.R

class SavePopupDialogFragment : DialogFragment(), DialogInterface.OnKeyListener {

    companion object {
        val TAG: String = SavePopupDialogFragment::class.java.simpleName
        private const val CANCELLABLE = "SavePopupDialogIsCancellable"

        fun newInstance(cancellable: Boolean = false): SavePopupDialogFragment {
            val f = SavePopupDialogFragment()
            val args = Bundle()
            args.putBoolean(CANCELLABLE, cancellable)
            f.arguments = args

            return f
        }
    }

    /**
     * This stays false until initView reads the arguments, which happens inside the builder chain
     * after the builder's setCancelable call.
     */
    private var mCancellable = false

    private var mListener: SavePopupDialogListener? = null

    private lateinit var mSaveBtn: Button
    private lateinit var mDiscardBtn: CustomButton
    private lateinit var mCloseBtn: ImageButton

    fun setListener(listener: SavePopupDialogListener) {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = AlertDialog.Builder(requireActivity())
            .setCancelable(mCancellable)
            .setView(initView())
            .create()
        // Applies the flag loaded from the arguments, because the builder's own setCancelable call
        // used the default false.
        d.setCancelable(mCancellable)
        isCancelable = mCancellable
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return d
    }

    private fun initView(): View {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_save_popup_dialog, null)

        arguments?.let { bundle ->
            mCancellable = bundle.getBoolean(CANCELLABLE)
        }

        mCloseBtn = view.findViewById(R.id.save_popup_dialog_close_btn)
        // Unlike save and discard, close dismisses without calling the listener, so the caller is
        // told of neither choice.
        mCloseBtn.setOnClickListener { dismiss() }

        mSaveBtn = view.findViewById(R.id.save_popup_dialog_save_btn)
        mSaveBtn.setOnClickListener {
            mListener?.onSaveButtonClick()
            dismiss()
        }

        mDiscardBtn = view.findViewById(R.id.save_popup_dialog_discard_btn)
        mDiscardBtn.setOnClickListener {
            mListener?.onDiscardButtonClick()
            dismiss()
        }

        return view
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }
}
