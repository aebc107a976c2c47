/*
 * The main point-of-sale screen. A navigation rail swaps screens into one content frame, and the
 * order screen is blocked while invoices from earlier days are still unsettled. Profile data from
 * users.json and the setting and user tables decides which rail items are shown and which
 * passwords can open the cash drawer. A drawer request goes straight through for an admin and
 * otherwise passes a password prompt before the Bluetooth printer is asked to open it. Signing
 * out, and a stop that is not a rotation, clear the signed-in user and end the activity.
 */
package my.com.jallevo.pkopitiam.elite

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigationrail.NavigationRailView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PTestBluetooth

import org.json.JSONArray
import org.json.JSONObject

class ActivityMain : BaseActivity() {
    /**
     * Built first in onCreate, because every database, file and md5 call in this class goes
     * through it, onDestroy included.
     */
    private lateinit var handlerHelper: HandlerHelper


    private lateinit var openDrawer: MaterialCardView
    private lateinit var signOut: MaterialCardView
    private lateinit var contentFrame: FrameLayout
    private lateinit var navigationRail: NavigationRailView

    /**
     * Filled only by getPreviousUnSettleInvoice, and only when the count query returns a row;
     * otherwise it keeps its last value.
     */
    private var unsettleInvoices = 0
    var fm: FragmentManager = supportFragmentManager
    /**
     * The screen picked by the latest rail selection. The delayed transaction reads this field
     * when it runs, not when it is posted.
     */
    var fragment: Fragment? = null
    /**
     * When true, the next onStop only resets it to false instead of finishing the activity.
     */
    var fromIntent = false
    private var selectedMenuId = 0

    /**
     * "ADMIN" skips both the drawer password prompt and the hiding of rail items.
     */
    private var userPosition = ""
    /**
     * Each VIEW_ flag in it counts as granted only when its value is exactly "YES".
     */
    private var accessList  = JSONObject()
    /**
     * The action waiting on a password. Only "OPEN_DRAWER" is acted on, and it is cleared before
     * the drawer is opened.
     */
    private var authorizeAction = ""
    /**
     * Compared with the md5 of the typed password, so it has to be stored in that same hashed
     * form.
     */
    private var authorizePassword = ""
    /**
     * Re-created by each prompt; checkAuthorize dismisses it, so it must only be reached from that
     * prompt.
     */
    private lateinit var authorizeDialog: AlertDialog

    /**
     * Password hashes that always pass authorization, next to the stall password.
     */
    private val adminList: ArrayList<String> = arrayListOf()

    /**
     * The drawer is opened only when this is "BLUETOOTH" and bluetoothPrinter is not empty.
     */
    private var mainPrintType = ""
    private var bluetoothPrinter = ""

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handlerHelper = HandlerHelper(this, this)
        // init and check permission
        handlerHelper.checkPermission()

        // start auto sync and auto backup services
        ServiceAutoSync.startService(this)
        ServiceAutoBackup.startService(this)
        contentFrame = findViewById(R.id.content_frame)
        navigationRail = findViewById(R.id.navigation_rail)
        // The listener's return value decides whether the rail marks the tapped item as selected.
        navigationRail.setOnItemSelectedListener { menuItem ->
            var fragChange = true
            when (menuItem.itemId) {
                R.id.dashboard -> {
                    Log.d("TEST", "DASHBOARD")
                    fragment = FragmentDashboard()
                }

                R.id.pos_invoice -> {
                    Log.d("TEST", "POS INVOICE")
                    fragment = FragmentPosInvoice()
                }

                R.id.pos_order -> {
                    // The count is refreshed on every tap. For example, with 2 stale invoices the
                    // toast shows, the rail jumps to settlement, and false is returned so the
                    // order item stays unselected.
                    getPreviousUnSettleInvoice()

                    if (unsettleInvoices > 0) {
                        Toast.makeText(this, "Please settle off previous unsettle settlement before creating new order", Toast.LENGTH_SHORT).show()
                        // Setting selectedItemId runs this listener again for settlement, and that
                        // second run loads the settlement screen.
                        navigationRail.selectedItemId = R.id.settlement
                        fragChange = false
                    } else {
                        Log.d("TEST", "POS ORDER")
                        fragment = FragmentPosOrder()
                    }
                }

                R.id.reports -> {
                    Log.d("TEST", "REPORT")
                    fragment = FragmentReport()
                }

                R.id.setting -> {
                    Log.d("TEST", "SETTING")
                    fragment = FragmentSetting()
                }

                R.id.settlement -> {
                    Log.d("TEST", "SETTLEMENT")
                    fragment = FragmentSettlement()
                }

                R.id.shift_close -> {
                    Log.d("TEST", "SHIFT CLOSING")
                    fragment = FragmentShiftClosing()
                }
            }

            if (fragChange) {
                val handler = Handler(Looper.getMainLooper())
                // The replace happens 150 ms later. If two taps land inside that window, both
                // posted runnables commit whichever fragment was chosen last.
                handler.postDelayed(
                    {
                        val ft: FragmentTransaction = fm.beginTransaction()
                        ft.replace(contentFrame.id, fragment!!)
                        ft.commit()
                    }, 150
                )
            }

            fragChange
        }

        openDrawer = findViewById(R.id.open_drawer)
        // An admin opens the drawer at once. Any other user must first enter the stall password or
        // an admin password.
        openDrawer.setOnClickListener {
            authorizeAction = "OPEN_DRAWER"
            if (userPosition == "ADMIN") {
                authorizeAction = ""
                openDrawerAsync()
            } else {
                authorizeDialogPrompt(ContentValues())
            }
        }

        signOut = findViewById(R.id.sign_out)
        signOut.setOnClickListener {
            Log.d("TEST", "Sign Out")
            val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to sign out")
            dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                dialog.dismiss()

                // Runs only after the user confirms; Cancel leaves the session untouched.
                signingout()
            }

            dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }

            val dialog = dialogBuilder.create()
            dialog.show()
        }

        createExternalFolder()
        getPreviousUnSettleInvoice()
        // Must come after navigationRail is looked up, because it hides menu items on it.
        retrieveProfile()

        // The dashboard is added only when the frame holds no restored screen yet.
        fragment = fm.findFragmentById(contentFrame.id)
        if (fragment == null) {
            fragment = FragmentDashboard()
            val ft: FragmentTransaction = fm.beginTransaction()
            ft.add(contentFrame.id, fragment!!)
            ft.commit()
        }
    }

    /**
     * Empties the user table so no one stays signed in, then returns to the splash screen and
     * finishes this one.
     */
    private fun signingout() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val user_db_name = "user"
        posDB?.deleteAll(user_db_name)
        handlerHelper.closeDatabase(getString(R.string.pos_db))

        val act_enter = Intent(this, ActivitySplash::class.java)
        startActivity(act_enter)
        finish()
    }

    private fun getPreviousUnSettleInvoice() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val formatter3 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val todayDate = formatter3.format(Date())

        // COALESCE makes NULL and empty SETTLEMENT_DOC_NO both count as unsettled. DOC_DATE is
        // compared as text with today's yyyy-MM-dd, which sorts in calendar order, so today's
        // invoices are never counted.
        val checkCursor = posDB?.getData("select count(*) as total_count from invoice " +
                " where REQUIRE_SETTLEMENT = 'YES' " +
                " and COALESCE(SETTLEMENT_DOC_NO, '') = '' " +
                " and DOC_DATE < '" + todayDate + "' ")

        if (checkCursor != null) {
            if (checkCursor.count > 0) {
                if (checkCursor.moveToFirst()) {
                    unsettleInvoices = checkCursor.getString(checkCursor.getColumnIndexOrThrow("total_count")).toInt()
                }
            }

            checkCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    private fun createExternalFolder() {
        if (checkPermission()) {
            // The backup folder sits at the root of external storage. It is only created when
            // storage access is granted, and a failed mkdir is ignored.
            val file = File(Environment.getExternalStorageDirectory().toString() + "/PKOPITIAM_BACKUP")
            if (!file.exists()) {
                file.mkdir()
            }
        }
    }

    private fun checkPermission(): Boolean {
        val result: Int
        // From Android 11 on, all-files access is required. Before that, both the read and the
        // write permission must be granted.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            result = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val result1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun retrieveProfile() {
        adminList.clear()
        adminList.add(handlerHelper.utilities.md5(resources.getString(R.string.pcloud_pass)))
        val usersString = handlerHelper.files.readFile("ALL_DATA", "users.json")
        adminList.add(handlerHelper.utilities.md5(resources.getString(R.string.pcloud_pass)))

        // JSONArray throws unless users.json holds a JSON array. The ADMIN passwords taken from it
        // are compared as stored with the md5 of typed input.
        var tempArray = JSONArray(usersString)
        var userObject: JSONObject
        var tempI = 0
        while (tempI < tempArray.length()) {
            userObject = tempArray.getJSONObject(tempI)

            if (userObject.getString("position") == "ADMIN") {
                adminList.add(userObject.getString("password"))
            }

            tempI++
        }

        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Only the first setting row is read, for the stall password and the printer fields.
        val checkCursor = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            if (checkCursor.count > 0) {
                if (checkCursor.moveToFirst()) {
                    authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                    mainPrintType = checkCursor.getString(checkCursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                }
            }

            checkCursor.close()
        }

        // Only the first user row is used as the signed-in user.
        var userCursor = posDB?.getData("select * from user")
        if (userCursor != null) {
            if (userCursor.count > 0) {
                if (userCursor.moveToFirst()) {
                    userPosition = userCursor.getString(userCursor.getColumnIndexOrThrow("U_POSITION"))
                    accessList = JSONObject(userCursor.getString(userCursor.getColumnIndexOrThrow("ACCESS_LIST")))
                }
            }
            userCursor.close()
        }

        // hide navigation items not granted by the access list; admins see every item
        if (userPosition != "ADMIN") {
            // getString throws when a key is missing, so a non-admin access list must hold all six
            // VIEW_ keys.
            val menuNav = navigationRail.menu
            if (accessList.getString("VIEW_DASHBOARD") != "YES") {
                menuNav.findItem(R.id.dashboard).isVisible = false
            }
            if (accessList.getString("VIEW_INVOICE_LIST") != "YES") {
                menuNav.findItem(R.id.pos_invoice).isVisible = false
            }
            if (accessList.getString("VIEW_SETTLEMENT") != "YES") {
                menuNav.findItem(R.id.settlement).isVisible = false
            }
            if (accessList.getString("VIEW_SHIFT_CLOSING") != "YES") {
                menuNav.findItem(R.id.shift_close).isVisible = false
            }
            if (accessList.getString("VIEW_REPORTS") != "YES") {
                menuNav.findItem(R.id.reports).isVisible = false
            }
            if (accessList.getString("VIEW_GENERAL") != "YES") {
                menuNav.findItem(R.id.setting).isVisible = false
            }
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it or pressing back, so only the two
     * buttons close it. A wrong password leaves it open for another try.
     */
    private fun authorizeDialogPrompt(contentValues: ContentValues) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
        val inflater = this.layoutInflater
        val view = inflater.inflate(R.layout.dialog_authorizer, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        authorizeDialog = dialogBuilder.create()
        authorizeDialog.show()

        val passText: EditText = view.findViewById(R.id.password_text)
        val buttonSave: MaterialButton = view.findViewById(R.id.button_save)
        val buttonCancel: MaterialButton = view.findViewById(R.id.button_cancel)
        buttonSave.setOnClickListener {
            checkAuthorize(passText.text.toString(), contentValues)
        }
        buttonCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }
    }

    private fun checkAuthorize(password: String, contentValues: ContentValues) {
        val pass = handlerHelper.utilities.md5(password)

        // Passes when the hash matches the stall password or any hash in adminList.
        if (pass != authorizePassword && !adminList.contains(pass)) {
            Toast.makeText(this, "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Authorization Success", Toast.LENGTH_SHORT).show()

            if (authorizeAction == "OPEN_DRAWER") {
                authorizeAction = ""
                openDrawerAsync()
            }

            authorizeDialog.dismiss()
        }
    }

    private fun openDrawerAsync() {
        // With any other printer setup, nothing happens and no message is shown.
        if (mainPrintType == "BLUETOOTH" && bluetoothPrinter != "") {
            val lifeCycleScope = CoroutineScope(Dispatchers.IO)

            // Launch coroutine to open the cash drawer in background
            lifeCycleScope.launch {
                // Runs on an IO thread, so the Bluetooth work does not block the screen.
                val printDrawer = PTestBluetooth(this@ActivityMain, this@ActivityMain)
                printDrawer.initDrawer(bluetoothPrinter)
            }
            val dialog = Dialog(this, R.style.RoundedCornersDialog)
            dialog.setContentView(R.layout.dialog_cash_drawer_in_progress)
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            dialog.setCancelable(false)
            dialog.show()

            // The full-screen progress dialog always closes after 3 seconds. It does not wait for
            // the drawer command to finish, and onTick does nothing.
            val timer1 = object: CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    dialog.dismiss()
                }
            }

            timer1.start()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        Log.d("MAIN", "ONPAUSE")
        super.onPause()
    }

    /**
     * Leaving the app ends the session: a stop that is not a rotation finishes the activity, which
     * leads to onDestroy clearing the user. fromIntent lets exactly one stop through without this.
     */
    override fun onStop() {
        super.onStop()

        // A rotation stops the screen only to recreate it, so the session goes on.
        if (fromIntent) {
            fromIntent = false
        } else if (!isChangingConfigurations) {
            finish()
        }
    }

    override fun onDestroy() {
        Log.d("MAIN", "ONDESTROY")
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val user_db_name = "user"
        // The user and the incomplete order stay for the screen that a rotation recreates.
        if (!isChangingConfigurations) posDB?.deleteAll(user_db_name)
        handlerHelper.closeDatabase(getString(R.string.pos_db))

        // Stops the service held in mService when mBound is set, on rotation as well as on a real
        // close.
        if (mBound && mService != null) {
            mService!!.stopSelf()
        }

        if (!isChangingConfigurations) HandlerDocument.removeIncompleteOrder(this)

        // Both services are stopped on every destroy; onCreate starts them again when a rotation
        // recreates the screen.
        ServiceAutoSync.stopService(this)
        ServiceAutoBackup.stopService(this)

        super.onDestroy()
    }
}
