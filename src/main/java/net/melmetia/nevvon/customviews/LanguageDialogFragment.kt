/*
 * Shows a modal language dialog with a message, one labelled main button and, in some cases, a
 * close button. newInstance packs the message, the label and the cancellable flag into the
 * fragment arguments. onCreateDialog builds an AlertDialog around initView, which reads those
 * arguments back into fields and wires up the buttons. A listener set through setListener is told
 * when the main button is pressed, and then the dialog dismisses itself.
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
import java.util.Locale

class LanguageDialogFragment : DialogFragment(), DialogInterface.OnKeyListener {

    companion object {
        val TAG: String = LanguageDialogFragment::class.java.simpleName
        private const val MSG_STR = "LanguageDialogMessageString"
        private const val MAIN_BTN = "LanguageDialogMainButtonString"
        private const val CANCELLABLE = "LanguageDialogIsCancellable"

        /**
         * Values go into the arguments bundle rather than into fields, because the fragment keeps
         * its arguments when it is recreated; cancellable defaults to false.
         */
        fun newInstance(msg: String, mainBtn: String, cancellable: Boolean = false): LanguageDialogFragment {
            val f = LanguageDialogFragment()
            val args = Bundle()
            args.putString(MSG_STR, msg)
            args.putString(MAIN_BTN, mainBtn)
            args.putBoolean(CANCELLABLE, cancellable)
            f.arguments = args

            return f
        }
    }

    /**
     * This fallback text is shown when the arguments lack a message or label, or hold null for one
     * of them.
     */
    private var mMsg: String = "Dialog Message"
    private var mMainStr: String = "Main Button String"
    private var mCancellable = false

    /**
     * The listener is held only in memory, so a recreated fragment has a null listener until
     * setListener is called again, and its main button then only dismisses.
     */
    private var mListener: LanguageDialogListener? = null

    private lateinit var mDialogMessage: CustomTextView
    private lateinit var mDialogMainButtonTV: CustomTextView
    private lateinit var mDialogMainButton: Button
    private lateinit var mCloseBtn: ImageButton

    fun setListener(listener: LanguageDialogListener) {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = AlertDialog.Builder(requireActivity())
            .setCancelable(mCancellable)
            .setView(initView())
            .create()
        // The builder's setCancelable above ran before initView read the arguments, so it saw the
        // default false; this call and the next apply the loaded flag to both the dialog and the
        // fragment.
        d.setCancelable(mCancellable)
        isCancelable = mCancellable
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return d
    }

    private fun initView(): View {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_language_dialog, null)

        arguments?.let { bundle ->
            mMsg = bundle.getString(MSG_STR) ?: "Dialog Message"
            mMainStr = bundle.getString(MAIN_BTN) ?: "Main Button String"
            mCancellable = bundle.getBoolean(CANCELLABLE)
        }

        // For example, a cancellable dialog labelled "OK" compares as "ok" and hides the button,
        // while one labelled "Continue" shows it.
        mCloseBtn = view.findViewById(R.id.language_dialog_close_btn)
        // The close button is only shown for cancellable dialogs whose main button isn't a plain "ok"
        mCloseBtn.visibility = if (mCancellable && mMainStr.lowercase(Locale.getDefault()) != "ok") View.VISIBLE else View.GONE
        mCloseBtn.setOnClickListener {
            dismiss()
        }

        mDialogMessage = view.findViewById(R.id.language_dialog_message)
        mDialogMessage.text = mMsg

        mDialogMainButtonTV = view.findViewById(R.id.language_dialog_main_btn_lbl)
        mDialogMainButtonTV.text = mMainStr

        mDialogMainButton = view.findViewById(R.id.language_dialog_main_btn)
        // The listener is notified if one is set, and the dialog is dismissed either way.
        mDialogMainButton.setOnClickListener {
            mListener?.onMainButtonClick()
            dismiss()
        }

        return view
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }
}
