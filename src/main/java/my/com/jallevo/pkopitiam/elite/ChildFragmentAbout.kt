/*
 * Shows an about screen that displays a device identifier taken from the first row of the setting
 * table, copies it to the clipboard on tap, and opens a log dialog. It also puts a settings editor
 * behind a password prompt. onCreateView wires the buttons and then calls retrieveProfile.
 * authorizeDialogPrompt opens generalSettingDialog only when the typed text matches a string
 * resource. Saving settings writes them through HandlerDocument, stops the presentation service
 * and relaunches the splash activity.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class ChildFragmentAbout : Fragment() {

    /**
     * Built in onCreateView from the captured activity and context; retrieveProfile uses it, so it
     * must be assigned before that call.
     */
    private lateinit var handlerHelper: HandlerHelper
    private lateinit var deviceID: TextView
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var generalSettingButton: ImageButton
    private lateinit var logButton: ImageButton
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    /**
     * Stays empty when the database or cursor is null or the table has no rows, so the TextView
     * then shows an empty string.
     */
    private var device_id = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent means the container's layout parameters are not applied to
        // the root view.
        val view = inflater.inflate(R.layout.fragment_about, null)

        context = requireContext()
        activity = requireActivity()

        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        generalSettingButton = view.findViewById(R.id.general_setting_button)
        generalSettingButton.setOnClickListener {
            authorizeDialogPrompt()
        }
        logButton = view.findViewById(R.id.log_button)
        logButton.setOnClickListener {
            val dataBottomDialogFragment = DialogFragmentLog.newInstance()
            // Shown through childFragmentManager, so the dialog is managed by this fragment rather
            // than by the activity.
            dataBottomDialogFragment.show(childFragmentManager, "LOG_VIEW")
        }

        deviceID = view.findViewById(R.id.device_id)
        deviceID.setOnClickListener {
            // Copies whatever text the view currently holds, which is the device_id value written
            // by retrieveProfile.
            val textToCopy = deviceID.text

            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("text", textToCopy)
            clipboardManager.setPrimaryClip(clipData)

            Toast.makeText(context, "Device ID copied to clipboard", Toast.LENGTH_LONG).show()

        }

        // Runs after deviceID is found, because retrieveProfile writes its result into that view.
        retrieveProfile()

        return view
    }

    private fun retrieveProfile() {

        // If getDatabase returns null, the safe call below also yields null and the cursor block
        // is skipped.
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        val checkCursor: Cursor? = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            checkCursor.apply {
                // Only the first row is read, so any further rows are ignored.
                // getColumnIndexOrThrow throws if the DEVICE_ID column is absent.
                if (count > 0 && moveToFirst()) {
                    device_id = getString(getColumnIndexOrThrow("DEVICE_ID"))
                }
            }

            checkCursor.close()
        }

        deviceID.text = device_id

        // Closes the database by name after the read, whether or not a row was found.
        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    // ask for the super admin password before opening the general setting dialog
    private fun authorizeDialogPrompt() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater: LayoutInflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_superadmin, null)

        dialogBuilder.setView(view)
        // The dialog cannot be closed with back or an outside tap, so only Cancel or a matching
        // password closes it.
        dialogBuilder.setCancelable(false)

        val authorizeDialog = dialogBuilder.create()
        authorizeDialog.show()

        val passText = view.findViewById<EditText>(R.id.password_text)

        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {

            // Needs an exact match. A wrong entry leaves the prompt open and shows a toast, so the
            // user can retry.
            if (passText.text.toString() == resources.getString(R.string.pcloud_pass)) {
                authorizeDialog.dismiss()
                generalSettingDialog()
            } else {
                Toast.makeText(context, "Invalid super admin login password. Please key in again", Toast.LENGTH_SHORT).show()
            }

        }

        buttonCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }
    }

    // show general setting dialog
    private fun generalSettingDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater: LayoutInflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_initial_setting, null)

        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()
        dialog.show()

        val generalUrl = view.findViewById<EditText>(R.id.general_url)
        val apiVersion = view.findViewById<EditText>(R.id.api_version)
        val senderEmail = view.findViewById<EditText>(R.id.sender_email)
        val senderPassword = view.findViewById<EditText>(R.id.sender_password)

        // Each field is prefilled from this preference file, and a missing key shows an empty
        // field.
        val sharedPreference: SharedPreferences = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        generalUrl.setText(sharedPreference.getString("general_url", ""))
        apiVersion.setText(sharedPreference.getString("api_version", ""))
        senderEmail.setText(sharedPreference.getString("sender_email", ""))
        senderPassword.setText(sharedPreference.getString("sender_email_pass", ""))

        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {

            // Only the URL and API version are required, and the email fields may be blank. A
            // value of a single space counts as filled and passes this check.
            if (generalUrl.text.toString() == "" || apiVersion.text.toString() == ""){
                Toast.makeText(context, "Url & Api fields cannot be empty", Toast.LENGTH_SHORT).show()
            } else {
                // Uses the same key names that were read from the preferences above to prefill the
                // form.
                val dataValue = ContentValues()
                dataValue.put("general_url", generalUrl.text.toString())
                dataValue.put("api_version", apiVersion.text.toString())
                dataValue.put("sender_email", senderEmail.text.toString())
                dataValue.put("sender_email_pass", senderPassword.text.toString())
                HandlerDocument.writeGeneralSetting(context, dataValue)

                Toast.makeText(context, "General Setting updated. Restarting application", Toast.LENGTH_SHORT).show()

                // stop service first
                val serviceBindIntent = Intent(context, ScreenPresentationService::class.java)
                // The service is stopped before the splash activity is started and this activity
                // is finished, so the app restarts from the splash screen.
                activity.stopService(serviceBindIntent)

                val intent = Intent(context, ActivitySplash::class.java)
                startActivity(intent)
                activity.finish()

                // Dismissed last, after finish() has been requested on the activity.
                dialog.dismiss()
            }

        }

        buttonCancel.setOnClickListener{
            dialog.dismiss()
        }

    }

    companion object {
        /**
         * Returns a fresh instance without an arguments bundle; all state is loaded in
         * onCreateView.
         */
        fun newInstance(): ChildFragmentAbout {
            return ChildFragmentAbout()
        }
    }

}
