/*
 * Shows an activation screen that displays the device's Android ID, posts it to a server check
 * endpoint, and on a "YES" answer stores the activation in a local settings table before
 * restarting at ActivitySplash. The gear button opens a password-gated dialog where the server
 * URL, API version and sender mail details are edited and saved under the GENERAL_SETTING
 * preferences. Saving those settings and a successful activation both stop
 * ScreenPresentationService, relaunch ActivitySplash and finish this activity. The network call
 * runs on an IO coroutine, and its UI changes are posted back to the main thread.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONException
import org.json.JSONObject

class ActivityActivation : BaseActivity() {
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_activation
    }

    /**
     * Delay in milliseconds between storing a successful activation and restarting. 3500 ms is
     * three and a half seconds.
     */
    private val SPLASH_TIME_OUT = 3500
    private lateinit var generalSettingButton: ImageButton
    private lateinit var deviceCode:TextView
    private lateinit var activationCode:EditText
    private lateinit var activationButton:MaterialButton
    private lateinit var progressBar:LinearProgressIndicator

    private lateinit var handlerHelper: HandlerHelper

    /**
     * Set in onCreate from Settings.Secure.ANDROID_ID. It is posted as device_id, and on success
     * it is stored as both the activation code and the device id.
     */
    @SuppressLint("HardwareIds")
    private var androidID:String=""

    @SuppressLint("HardwareIds")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handlerHelper = HandlerHelper(this, this)

        // When drawing over other apps is not allowed, this opens the system overlay-permission
        // screen for this package with request code 20. Setup below continues without waiting for
        // the result.
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + this.packageName))
            startActivityForResult(intent, 20)
        }

        generalSettingButton = this.findViewById(R.id.general_setting_button)!!
        generalSettingButton.setOnClickListener {
            authorizeDialogPrompt()
        }

        handlerHelper.checkPermission()

        // Must run before the two views below are filled, and before any click can reach
        // sendActivationSync, since both read androidID.
        androidID = Settings.Secure.getString(contentResolver,Settings.Secure.ANDROID_ID)

        progressBar = this.findViewById(R.id.progress_bar)

        deviceCode = this.findViewById(R.id.device_code)!!
        deviceCode.text = androidID

        activationCode = this.findViewById(R.id.activation_code)!!
        // The activation field is prefilled with the same ID, so the empty check on click passes
        // unless the user clears it. The request itself posts androidID, not the field's text.
        activationCode.setText(androidID)


        activationButton = this.findViewById(R.id.button_activate)!!
        activationButton.setOnClickListener {
            // Only an exactly empty string is rejected, so whitespace alone passes.
            if(activationCode.text.toString()==""){
                Toast.makeText(this, "Please key in the activation code.", Toast.LENGTH_SHORT).show()
            }else{
                sendActivationSync()
            }
        }
    }

    /**
     * Opens a non-cancelable dialog that unlocks generalSettingDialog only when the typed text
     * exactly equals the pcloud_pass string resource. A wrong entry shows a toast and leaves the
     * dialog open.
     */
    private fun authorizeDialogPrompt() {
        val dialogBuilder = AlertDialog.Builder(this,R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_superadmin, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val authorizeDialog=dialogBuilder.create()
        authorizeDialog.show()

        var passText = view.findViewById<EditText>(R.id.password_text)
        var buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        var buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            if (passText.text.toString()==this.resources.getString(R.string.pcloud_pass)){
                authorizeDialog.dismiss()
                generalSettingDialog()
            }else{
                Toast.makeText(this, "Invalid super admin login password. Please key in again", Toast.LENGTH_SHORT).show()
            }
        }

        buttonCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }


    }

    /**
     * Fields are prefilled from GENERAL_SETTING, and an absent key shows as an empty string.
     */
    private fun generalSettingDialog(){

        val dialogBuilder = AlertDialog.Builder(this,R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_initial_setting, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        dialog.show()

        var generalUrl = view.findViewById<EditText>(R.id.general_url)
        var apiVersion = view.findViewById<EditText>(R.id.api_version)
        var senderEmail = view.findViewById<EditText>(R.id.sender_email)
        var senderPassword = view.findViewById<EditText>(R.id.sender_password)
        val sharedPreference = this.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        generalUrl.setText(sharedPreference.getString("general_url",""))
        apiVersion.setText(sharedPreference.getString("api_version",""))
        senderEmail.setText(sharedPreference.getString("sender_email",""))
        senderPassword.setText(sharedPreference.getString("sender_email_pass",""))

        var buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        var buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            // URL and API version are required, while sender email and password may be left blank.
            if(generalUrl.text.toString()!="" && apiVersion.text.toString()!=""){

                val dataValue = ContentValues()
                dataValue.put("general_url", generalUrl.text.toString())
                dataValue.put("api_version", apiVersion.text.toString())
                dataValue.put("sender_email", senderEmail.text.toString())
                dataValue.put("sender_email_pass", senderPassword.text.toString())
                // The four values go under the same keys that are read when this dialog opens and
                // when the activation URL is built.
                HandlerDocument.writeGeneralSetting(this, dataValue)

                Toast.makeText(this, "General Setting updated. Restarting application", Toast.LENGTH_SHORT).show()

                // The service is stopped before ActivitySplash is launched, so the restart does
                // not keep the running service instance.
                val serviceBindIntent = Intent(this, ScreenPresentationService::class.java)
                this.stopService(serviceBindIntent)

                val intent = Intent(this, ActivitySplash::class.java)
                startActivity(intent)
                finish()

                dialog.dismiss()

            }else{
                Toast.makeText(this, "Url & Api fields cannot be empty", Toast.LENGTH_SHORT).show()
            }

        }

        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }

    }

    /**
     * Disables the button and shows the progress bar until the coroutine finishes. The reset at
     * the end runs whatever the outcome.
     */
    private fun sendActivationSync(){

        progressBar.visibility = View.VISIBLE
        activationButton.isEnabled=false

        val sharedPreference = this.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        // Built by plain concatenation, each part falling back to its string resource only when
        // the key is absent, not when it is empty. For example, "base/" + "v2/" gives
        // "base/v2/check_activation.php".
        val urlStr = sharedPreference.getString("general_url",this.resources.getString(R.string.url_address)) +
                            sharedPreference.getString("api_version",this.resources.getString(R.string.url_version)) +
                            "check_activation.php"

        val postData =  JSONObject()
        postData.put("device_id",androidID)

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch(Dispatchers.IO) {
            val result = handlerHelper.api.httpPost(urlStr,postData)
            // Index 1 of the httpPost result is taken as the response body.
            val contentStr = result[1]
            try {
                // Expects an "activation" object holding status and message, plus a top-level
                // stall_id. A missing key or a non-JSON body throws JSONException, which is caught
                // below, so nothing is stored or shown.
                val contentObject = JSONObject(contentStr).getJSONObject("activation")
                val contentObject_main = JSONObject(contentStr)

                // Only the exact string "YES" counts as activated. Any other status shows the
                // server's message in a toast.
                if(contentObject.getString("status")=="YES"){

                    val stallId = contentObject_main.getString("stall_id")

                    val setting_db_name = "setting"
                    val db_name = this@ActivityActivation.getString(R.string.pos_db)
                    // If posDB is null, the safe call skips the insert, but the delayed restart is
                    // still scheduled.
                    val posDB = handlerHelper.getDatabase(db_name)
                    val setting_db_insert = ContentValues()
                    setting_db_insert.put("ACTIVATION_CODE", androidID)
                    setting_db_insert.put("DEVICE_ID", androidID)
                    setting_db_insert.put("STALL_ID", stallId)
                    posDB?.insertData(setting_db_name,setting_db_insert)
                    handlerHelper.closeDatabase(getString(R.string.pos_db))
                    // Posted to the main looper because the toast and the activity switch need the
                    // UI thread. The restart fires SPLASH_TIME_OUT milliseconds after the row is
                    // written.
                    Handler(Looper.getMainLooper()).postDelayed({
                        //go to next page

                        Toast.makeText(this@ActivityActivation, "Activation Completed. Restarting application.", Toast.LENGTH_SHORT).show()

                        val serviceBindIntent = Intent(this@ActivityActivation, ScreenPresentationService::class.java)
                        this@ActivityActivation.stopService(serviceBindIntent)

                        val intent = Intent(this@ActivityActivation,ActivitySplash::class.java)
                        startActivity(intent)
                        finish()

                    }, SPLASH_TIME_OUT.toLong())

                }else{
                    runOnUiThread {
                        Toast.makeText(this@ActivityActivation, contentObject.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: JSONException) {
                // A parse error only prints a stack trace. The reset below still runs.
                e.printStackTrace()
            }
            // Runs on every path. On success it runs before the delayed restart fires, so the
            // button is briefly enabled again.
            runOnUiThread {
                activationButton.isEnabled=true
                progressBar.visibility = View.GONE
            }
        }
    }
}
