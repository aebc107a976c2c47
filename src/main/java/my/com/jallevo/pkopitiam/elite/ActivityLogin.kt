/*
 * Lets a user in by password and gives a super-admin route into the general settings. onCreate
 * wires both buttons and then calls retrieveUsers, which fills userArray and passwordList. On
 * login, the typed text is hashed with md5 and looked up in passwordList. A match copies that user
 * into the POS database's user table and opens ActivityMain after a delay. The settings button
 * first asks for the super-admin password in authorizeDialogPrompt, and its save restarts the app
 * through ActivitySplash.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.google.android.material.button.MaterialButton

import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONArray
import org.json.JSONObject

class ActivityLogin : BaseActivity() {

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var generalSettingButton: ImageButton
    private lateinit var password: EditText
    private lateinit var loginButton: MaterialButton
    private val SPLASH_TIME_OUT = 1000
    /**
     * Maps an md5 password hash to a position in userArray. retrieveUsers fills both together,
     * using 0 for the built-in super admin and i + 1 for the i-th entry of users.json.
     */
    private val passwordList = HashMap<String, Int>()
    private var userArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlerHelper = HandlerHelper(this, this)
        generalSettingButton = findViewById(R.id.general_setting_button)
        generalSettingButton.setOnClickListener(View.OnClickListener {
            authorizeDialogPrompt()
        })

        password = findViewById(R.id.password)
        loginButton = findViewById(R.id.button_login)
        loginButton.setOnClickListener(View.OnClickListener {
            if (password.text.toString() == "") {
                Toast.makeText(this, "Please key in password", Toast.LENGTH_SHORT).show()
            } else {
                // Stored passwords are md5 hashes, so the typed text is hashed the same way before
                // the lookup. A miss falls through to the 'does not exist' toast.
                val passwordKey = handlerHelper.utilities.md5(password.text.toString())
                if (passwordList.containsKey(passwordKey)) {
                    Log.d("TEST", passwordList.get(passwordKey).toString())
                    Log.d("TEST", userArray.length().toString())
                    // The index comes from passwordList, and both collections are built in the
                    // same retrieveUsers call, so it is always within userArray.
                    val userObject: JSONObject = userArray.getJSONObject(passwordList.get(passwordKey)!!)
                    // Password hash is left out of the log
                    Log.d("TEST", JSONObject(userObject.toString()).apply { remove("password") }.toString())
                    val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
                    val user_db_name = "user"
                    // The user table is emptied first so it holds only the user logging in now. If
                    // getDatabase returns null, both the delete and the insert are skipped and the
                    // login still goes ahead.
                    posDB?.deleteAll(user_db_name)
                    val user_db_insert = ContentValues()
                    // getString and getJSONObject throw JSONException when name, id, position or
                    // access_list is missing, so every user object needs all four.
                    user_db_insert.put("NAME", userObject.getString("name"))
                    user_db_insert.put("USER_ID", userObject.getString("id"))
                    user_db_insert.put("U_POSITION", userObject.getString("position"))
                    user_db_insert.put("ACCESS_LIST", userObject.getJSONObject("access_list").toString())
                    posDB?.insertData(user_db_name, user_db_insert)

                    handlerHelper.closeDatabase(getString(R.string.pos_db));

                    // Disabling the button keeps extra taps during the delay from writing the user
                    // row again and queuing more ActivityMain launches.
                    loginButton.isEnabled = false
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            Toast.makeText(this, "Welcome back!", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this, ActivityMain::class.java)
                            startActivity(intent)
                            this.finish()
                        },
                        SPLASH_TIME_OUT.toLong()
                    )
                } else {
                    Toast.makeText(this, "User password does not exist.", Toast.LENGTH_SHORT).show()
                }
            }
        })
        retrieveUsers()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun getLayoutResourceId(): Int {
        return R.layout.activity_login
    }

    /**
     * The dialog is not cancelable, so it closes only through Save on a match or through Cancel.
     */
    private fun authorizeDialogPrompt() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_superadmin, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val authorizeDialog = dialogBuilder.create()
        authorizeDialog.show()
        val passText = view.findViewById<EditText>(R.id.password_text)
        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)
        // The typed text is compared as plain text with the pcloud_pass string resource, whereas
        // the login path compares md5 hashes.
        buttonSave.setOnClickListener(View.OnClickListener { v: View? ->
            if (passText.text.toString() == resources.getString(R.string.pcloud_pass)) {
                authorizeDialog.dismiss()
                generalSettingDialog()
            } else {
                Toast.makeText(this, "Invalid super admin login password. Please key in again", Toast.LENGTH_SHORT).show()
            }
        })
        buttonCancel.setOnClickListener(View.OnClickListener { v: View? -> authorizeDialog.dismiss() })
    }

    /**
     * Fields are prefilled from the GENERAL_SETTING shared preferences. The URL and API version
     * must be non-empty, while the sender email and its password may be left blank.
     */
    private fun generalSettingDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_initial_setting, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        dialog.show()
        val generalUrl = view.findViewById<EditText>(R.id.general_url)
        val apiVersion = view.findViewById<EditText>(R.id.api_version)
        val senderEmail = view.findViewById<EditText>(R.id.sender_email)
        val senderPassword = view.findViewById<EditText>(R.id.sender_password)
        val sharedPreference = getSharedPreferences("GENERAL_SETTING", MODE_PRIVATE)
        generalUrl.setText(sharedPreference.getString("general_url", ""))
        apiVersion.setText(sharedPreference.getString("api_version", ""))
        senderEmail.setText(sharedPreference.getString("sender_email", ""))
        senderPassword.setText(sharedPreference.getString("sender_email_pass", ""))
        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)
        buttonSave.setOnClickListener(View.OnClickListener { v: View? ->
            if (generalUrl.text.toString() != "" && apiVersion.text.toString() != "") {
                val dataValue = ContentValues()
                dataValue.put("general_url", generalUrl.text.toString())
                dataValue.put("api_version", apiVersion.text.toString())
                dataValue.put("sender_email", senderEmail.text.toString())
                dataValue.put("sender_email_pass", senderPassword.text.toString())
                // After writing the settings, the presentation service is stopped and
                // ActivitySplash is started so the app goes through its start again. Finishing
                // keeps this screen out of the back stack.
                HandlerDocument.writeGeneralSetting(this, dataValue)
                Toast.makeText(this, "General Setting updated. Restarting application", Toast.LENGTH_SHORT).show()
                val serviceBindIntent = Intent(this, ScreenPresentationService::class.java)
                stopService(serviceBindIntent)
                val intent = Intent(this, ActivitySplash::class.java)
                startActivity(intent)
                finish()
                dialog.dismiss()
            } else {
                Toast.makeText(this, "Url & Api fields cannot be empty", Toast.LENGTH_SHORT).show()
            }
        })
        buttonCancel.setOnClickListener(View.OnClickListener { v: View? -> dialog.dismiss() })
    }

    /**
     * Rebuilds both collections from scratch: the super admin goes in at index 0, then each
     * users.json object at i + 1, keyed by its stored password.
     */
    private fun retrieveUsers() {
        passwordList.clear()
        userArray = JSONArray()
        val  usersString = handlerHelper.files.readFile("ALL_DATA", "users.json")
        val superAdminObject = JSONObject()
        val tempObject = JSONObject()
        superAdminObject.put("id", "0")
        superAdminObject.put("name", resources.getString(R.string.pcloud_name))
        // The hash comes from the same resource the settings dialog checks, so that password also
        // logs in as the ADMIN user with an empty access_list.
        superAdminObject.put("password", handlerHelper.utilities.md5(resources.getString(R.string.pcloud_pass)))
        superAdminObject.put("position", "ADMIN")
        superAdminObject.put("access_list", tempObject)
        userArray.put(superAdminObject)
        passwordList.put(handlerHelper.utilities.md5(resources.getString(R.string.pcloud_pass)), 0)

        // users.json must hold a JSON array of objects that each have a password string; otherwise
        // the JSONArray constructor or getString throws.
        val tempArray = JSONArray(usersString)
        val length = tempArray.length()
        for (i in 0 until length) {
            val userObject = tempArray.getJSONObject(i)
            userArray.put(userObject)
            // A later user with the same hash replaces the earlier map entry, including the super
            // admin's. For example, if file entries 0 and 2 share a hash, the key ends up pointing
            // to index 3.
            passwordList.put(userObject.getString("password"), i + 1)
        }

    }



}
