/*
 * Shows the saved crash log in a full-screen dialog and copies it on tap. onCreateDialog builds a
 * transparent, non-cancelable window with a slide-in animation. onCreateView inflates the content,
 * wires the close button and reads crashlog.txt under ALL_LOG through HandlerHelper's file helper.
 * onStart sets the window to match the parent again. Back presses and outside touches do not
 * cancel it; the close button dismisses it.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class DialogFragmentLog : DialogFragment() {
    companion object {
        fun newInstance(): DialogFragmentLog {
            val f =  DialogFragmentLog()

            return f
        }
    }

    internal lateinit var activity: Activity
    internal lateinit var context: Context

    private lateinit var handlerHelper: HandlerHelper

    private lateinit var closeButton: MaterialButton
    private lateinit var logText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_fragment_log, null)
        // A transparent root lets the transparent window background set in onCreateDialog show
        // through.
        rootView.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        activity = requireActivity()
        context = requireContext()

        // HandlerHelper is built here because it needs the activity and context captured just
        // above.
        handlerHelper = HandlerHelper(activity, context)

        closeButton = rootView.findViewById(R.id.close_button)

        closeButton.setOnClickListener {
            dismiss()
        }

        logText = rootView.findViewById(R.id.log_text)
        // A tap anywhere on the log text copies the whole of it.
        logText.setOnClickListener {
            copyTextToClipboard()
        }

        // The file is read each time the view is created, so the text shows the log as it stood
        // when the dialog opened.
        val logs = handlerHelper.getFiles().readTextFile("ALL_LOG", "crashlog.txt")
        logText.text = logs

        return rootView
    }

    private fun copyTextToClipboard() {
        val textToCopy = logText.text
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "text" is only the clip's label. The copied content is whatever the TextView holds at
        // tap time.
        val clip = ClipData.newPlainText("text", textToCopy)
        clipboard.setPrimaryClip(clip)

        // Show feedback that the text was copied
        Toast.makeText(context, "Text copied to clipboard", Toast.LENGTH_LONG).show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.setCancelable(false)
        // Both flags are set because DialogFragment applies its own isCancelable to its dialog,
        // which would override the dialog's setting.
        isCancelable = false
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight

        return dialog
    }


    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog, so the resize is skipped
        // then.
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // Repeats the MATCH_PARENT size from onCreateDialog once the dialog starts.
            dialog.window!!.setLayout(width, height)
        }
    }
}
