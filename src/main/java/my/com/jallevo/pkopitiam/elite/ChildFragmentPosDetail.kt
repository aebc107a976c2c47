/*
 * Shows the stall, tax, printer and payment-terminal settings stored in the local pos database,
 * and lets staff test the authorize password, print test pages, check the Paysys terminal link and
 * re-sync settings from the server. On each resume, onResume loads the admin password list and
 * then retrieveProfile, which fills the views and the member copies of settings; the test and sync
 * buttons later read those copies. The cash-transaction switch writes the
 * cash_transaction_no_password preference at once for an ADMIN user, and otherwise only after the
 * authorize dialog accepts a password. authorizeAction carries state between the switch listener,
 * the dialog and setChecked calls made in code, and "RETURN" tells the listener to skip exactly
 * one change. Sync posts to sync_data.php on an IO coroutine, then either stores the new settings
 * and reloads, or clears the setting table and opens ActivityActivation.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.handleredc.HandlerEDC
import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PTestBluetooth
import my.com.jallevo.pkopitiam.elite.print.PTestNetwork

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment for the POS detail page. It keeps no saved-instance state: every field is refilled from
 * the database, files and preferences in onResume.
 */
class ChildFragmentPosDetail : Fragment()
{
    companion object {
        /**
         * Passes no arguments and sets none, because all content is read in onResume rather than
         * from a Bundle.
         */
        fun newInstance(): ChildFragmentPosDetail {
            return ChildFragmentPosDetail()
        }
    }

    /**
     * These member properties take precedence over Fragment's own context and activity properties,
     * so every use of context or activity in this class reads these fields. onCreateView sets
     * them, and any read before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var handlerHelper: HandlerHelper
    /**
     * Kept as a field so checkAuthorize can dismiss the dialog opened by
     * authorizeDialogPrompt(contentValues). Each new prompt replaces the reference.
     */
    private lateinit var authorizeDialog: AlertDialog

    private lateinit var testPassword: MaterialButton
    private lateinit var testPrint: MaterialButton
    private lateinit var testTerminalConnection: MaterialButton
    private lateinit var downloadButton: MaterialButton

    /**
     * userId, username and position come from the first row of the user table. position decides
     * whether the cash switch needs a password.
     */
    private var userId = ""
    private var username = ""
    private var position = ""
    /**
     * Holds the stored md5 value of the stall password, which is compared with the md5 of what the
     * user types. It is never compared with plain text.
     */
    private var authorizePassword = ""
    /**
     * The setting table stores these flags as the strings "YES" or "NO", and only the exact value
     * "YES" counts as applied.
     */
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var mainPrintType = ""
    private var bluetoothPrinter = ""
    private var networkPrinter = ""
    /**
     * JSON array text in which each element has printer_ip_address and printer_name. An empty
     * string means there are no job-order printers, and both retrieveProfile and testPrintAsync
     * skip parsing in that case.
     */
    private var networkPrinterList = ""
    /**
     * Parsed from a string column with toInt, so text that is not a number throws
     * NumberFormatException in retrieveProfile.
     */
    private var printNoOfCopies = 1
    private var printJobOrderFromMain = "NO"

    /**
     * device_id and stall_id identify this device in the sync request body. The pos and paysys
     * address and port fields stay strings, and the ports are converted with toInt only when the
     * terminal test runs.
     */
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    private var pos_ip_address = ""
    private var pos_port = ""
    private var paysys_ip_address = ""
    private var paysys_port = ""

    /**
     * Each percentage keeps its previous value (0.00 at first) whenever its applied flag is not
     * "YES", because retrieveProfile assigns it only in the "YES" case. The discount has no flag
     * and is always read.
     */
    private var taxPercentage = 0.00
    private var serviceChargePercentage = 0.00
    private var discountPercentage = 0.00

    private lateinit var stallCode: TextView
    private lateinit var stallName: TextView
    private lateinit var stallAddress: TextView
    private lateinit var stallContact: TextView
    private lateinit var stallEmail: TextView
    private lateinit var taxApplicable: TextView
    private lateinit var taxPerc: TextView
    private lateinit var serviceChargeApplicable: TextView
    private lateinit var serviceChargePerc: TextView
    private lateinit var discountPerc: TextView
    private lateinit var dailyCutoffTime: TextView
    private lateinit var cashTransactionSpecialPassword: MaterialSwitch
    private lateinit var mainPrinterType: TextView
    private lateinit var mainBluetoothPrinter: TextView
    private lateinit var mainNetworkPrinter: TextView
    private lateinit var noOfCopies: TextView
    private lateinit var printFromMainPrinter: TextView
    private lateinit var printerListLayout: LinearLayout
    private lateinit var posIpAddress: TextView
    private lateinit var posPort: TextView
    private lateinit var paysysTerminalAddress: TextView
    private lateinit var paysysTerminalPort: TextView
    /**
     * Takes one of three values: "" when idle, "CASH_TRANSACTION" while a non-admin change waits
     * for authorization, and "RETURN" to make the switch listener ignore the next change made in
     * code and reset the value to "".
     */
    private var authorizeAction = ""
    /**
     * Holds md5 values that checkAuthorize accepts in addition to authorizePassword. retrieveUsers
     * rebuilds it on each resume.
     */
    private val adminList = ArrayList<String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        val view =  inflater.inflate(R.layout.child_fragment_pos_detail, null)
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)
        fragmentFrame = view.findViewById(R.id.fragment_frame)

        stallCode = view.findViewById(R.id.stall_code)
        stallName = view.findViewById(R.id.stall_name)
        stallAddress = view.findViewById(R.id.stall_address)
        stallContact = view.findViewById(R.id.stall_contact)
        stallEmail = view.findViewById(R.id.stall_email)
        taxApplicable = view.findViewById(R.id.tax_applicable)
        taxPerc = view.findViewById(R.id.tax_percentage)
        serviceChargeApplicable = view.findViewById(R.id.service_charge_applicable)
        serviceChargePerc = view.findViewById(R.id.service_charge_percentage)
        discountPerc = view.findViewById(R.id.discount_percentage)
        dailyCutoffTime = view.findViewById(R.id.cutoff_time)
        mainPrinterType = view.findViewById(R.id.printer_type)
        mainBluetoothPrinter = view.findViewById(R.id.bluetooth_printer)
        mainNetworkPrinter = view.findViewById(R.id.network_printer)
        noOfCopies = view.findViewById(R.id.no_of_copies)
        printFromMainPrinter = view.findViewById(R.id.bluetooth_print_job_order)
        printerListLayout = view.findViewById(R.id.job_order_printer_list)
        posIpAddress = view.findViewById(R.id.pos_ip_address)
        posPort = view.findViewById(R.id.pos_port)
        paysysTerminalAddress = view.findViewById(R.id.terminal_ip_address)
        paysysTerminalPort = view.findViewById(R.id.terminal_port)

        cashTransactionSpecialPassword = view.findViewById(R.id.cash_transaction_special_password)
        // Fires both for user taps and for setChecked calls made in code. The "RETURN" guard keeps
        // the changes made in code from being saved or from opening a password prompt.
        cashTransactionSpecialPassword.setOnCheckedChangeListener { buttonView, isChecked ->
            if (authorizeAction == "RETURN") {
                authorizeAction = ""
            } else {
                // ADMIN users change the preference with no password. Any other position must pass
                // the authorize dialog first.
                if (position == "ADMIN") {
                    if (isChecked) {
                        val sharedPreference = context?.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
                        var editor = sharedPreference?.edit()
                        editor?.putBoolean("cash_transaction_no_password", true)
                        editor?.apply()
                    } else {
                        val sharedPreference = context?.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
                        var editor = sharedPreference?.edit()
                        editor?.putBoolean("cash_transaction_no_password", false)
                        editor?.apply()
                    }
                } else {
                    // Marks the pending action so checkAuthorize knows which preference to write,
                    // and so Cancel knows it must flip the switch back.
                    authorizeAction = "CASH_TRANSACTION"

                    // Carries the state the user asked for. For example, turning the switch on
                    // stores IS_AUTHORIZE=true, which checkAuthorize writes on success and Cancel
                    // reverses.
                    val contentValues = ContentValues()
                    contentValues.put("IS_AUTHORIZE", isChecked)
                    authorizeDialogPrompt(contentValues)
                }
            }
        }

        testPassword = view.findViewById(R.id.password_test_button)
        // This test checks only the stall authorize password. Admin passwords from adminList are
        // not tried here.
        testPassword.setOnClickListener()
        {
            authorizeDialogPrompt()
        }

        testPrint = view.findViewById(R.id.printer_test_button)
        testPrint.setOnClickListener()
        {
            testPrintAsync()
        }

        testTerminalConnection = view.findViewById(R.id.paysys_test_button)
        testTerminalConnection.setOnClickListener()
        {
            // All four values must be non-empty before testing. Otherwise pos_port.toInt() or
            // paysys_port.toInt() in testPaysysConnectionAsync would throw on empty text.
            if (pos_ip_address == "" || pos_port == "" || paysys_ip_address == "" || paysys_port == "") {
                Toast.makeText(context, "Paysys integration not complete. Please setup at backend and resync before testing", Toast.LENGTH_SHORT).show()
            } else {
                testPaysysConnectionAsync()
            }
        }

        downloadButton = view.findViewById(R.id.download_button)
        downloadButton.setOnClickListener()
        {
            retrieveDataAsync()
        }

        return view
    }

    /**
     * Copies the first row of the setting table into fields and views, then the first user row,
     * then the switch state from preferences. It opens the pos database by name and closes it by
     * the same name at the end.
     */
    private fun retrieveProfile()
    {
        // Clears the job-order printer rows first, so repeated resumes or a sync reload do not
        // append duplicates.
        printerListLayout.removeAllViews()

        val posDbName = getString(R.string.pos_db)
        val posDB = handlerHelper.getDatabase(posDbName)

        // Only the first row is read. If the table is empty, every field and view keeps its
        // earlier value.
        val checkCursor = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            if(checkCursor.count > 0) {
                if (checkCursor.moveToFirst()) {
                    device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                    taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    if (taxApply == "YES")
                        taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if (serviceChargeApply == "YES")
                        serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    discountPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_DEFAULT_DISCOUNT")).toDouble()

                    authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                    mainPrintType = checkCursor.getString(checkCursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                    networkPrinterList = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    printJobOrderFromMain = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

                    pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))

                    stallCode.text = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CODE"))
                    stallName.text = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                    stallAddress.text = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                    stallContact.text = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                    stallEmail.text = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                    taxApplicable.text = taxApply
                    // Formats with two decimals, so a stored 6 shows as "6.00%".
                    taxPerc.text = String.format("%.2f", taxPercentage) + "%"
                    serviceChargeApplicable.text = serviceChargeApply
                    serviceChargePerc.text = String.format("%.2f", serviceChargePercentage) + "%"
                    discountPerc.text = String.format("%.2f", discountPercentage) + "%"
                    dailyCutoffTime.text = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))

                    mainPrinterType.text = mainPrintType
                    mainBluetoothPrinter.text = bluetoothPrinter
                    mainNetworkPrinter.text = networkPrinter
                    noOfCopies.text = printNoOfCopies.toString()
                    printFromMainPrinter.text = printJobOrderFromMain

                    // Adds one bold 16sp TextView per printer. For example, the array
                    // [{"printer_ip_address":A,"printer_name":B}] gives a single row "• A (B)".
                    // Text that is not valid JSON throws JSONException here.
                    if (networkPrinterList != "") {
                        val networkPrinterArray = JSONArray(networkPrinterList)
                        for (i in 0 until networkPrinterArray.length()) {
                            val networkPrinterObject = networkPrinterArray.getJSONObject(i)
                            val newTextView = TextView(context)
                            newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                            newTextView.setTextColor(context.getColor(R.color.black70))
                            newTextView.setTypeface(null, Typeface.BOLD)
                            newTextView.text = "• " + networkPrinterObject.getString("printer_ip_address") + " (" + networkPrinterObject.getString("printer_name") + ")"
                            printerListLayout.addView(newTextView)
                        }
                    }

                    posIpAddress.text = pos_ip_address
                    posPort.text = pos_port

                    paysysTerminalAddress.text = paysys_ip_address
                    paysysTerminalPort.text = paysys_port
                }
            }
            checkCursor.close()
        }

        // Only the first user row is taken. position from this row drives the ADMIN check in the
        // switch listener.
        val userCursor = posDB?.getData("select * from user")
        if (userCursor != null) {
            if(userCursor.count > 0) {
                if (userCursor.moveToFirst()) {
                    userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                    username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
                    position = userCursor.getString(userCursor.getColumnIndexOrThrow("U_POSITION"))
                }
            }
            userCursor.close()
        }

        val sharedPreference = context?.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        val cashTransactionNoPassword = sharedPreference?.getBoolean("cash_transaction_no_password", false)
        // Showing the stored value is no change by the user, so the listener lets it pass.
        if (cashTransactionSpecialPassword.isChecked != cashTransactionNoPassword) authorizeAction = "RETURN"
        // The preference read above falls back to false when the key is missing, so on first use
        // the switch shows unchecked.
        cashTransactionSpecialPassword.setChecked(cashTransactionNoPassword!!)

        // Closes by name, matching the getDatabase call at the top of this method.
        val posDbNameForClose = getString(R.string.pos_db)
        handlerHelper.closeDatabase(posDbNameForClose)
    }

    /**
     * Rebuilds adminList from scratch. Its first entry is the md5 of the pcloud_pass resource
     * string, followed by the stored password value of every users.json entry whose position is
     * exactly ADMIN.
     */
    private fun retrieveUsers() {
        adminList.clear()
        val usersString = handlerHelper.getFiles().readFile("ALL_DATA", "users.json")
        val utilities = handlerHelper.getUtilities()
        adminList.add(utilities.md5(resources.getString(R.string.pcloud_pass)))
        // The file text must parse as a JSON array. JSONArray throws JSONException otherwise, and
        // nothing here catches it, so the exception would reach onResume.
        val tempArray = JSONArray(usersString)
        for (i in 0 until tempArray.length()) {
            val userObject = tempArray.getJSONObject(i)
            if (userObject.getString("position") == "ADMIN") {
                adminList.add(userObject.getString("password"))
            }
        }
    }

    /**
     * Opens the password dialog for a pending switch change. It cannot be dismissed by tapping
     * outside or pressing back, so the user must press Save or Cancel, and only Cancel rolls the
     * switch back.
     */
    private fun authorizeDialogPrompt(contentValues: ContentValues) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater

        val view = inflater.inflate(R.layout.dialog_authorizer, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)

        authorizeDialog = dialogBuilder.create()
        authorizeDialog.show()

        val passText = view.findViewById<EditText>(R.id.password_text)
        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener() {
            // A wrong password leaves the dialog open, so the user can try again.
            checkAuthorize(passText.text.toString(), contentValues)
        }

        buttonCancel.setOnClickListener() {
            val areEqual = authorizeAction == "CASH_TRANSACTION"
            if (areEqual) {
                if (contentValues.containsKey("IS_AUTHORIZE")) {
                    authorizeAction = "RETURN"
                    // Sets the switch back to the opposite of the requested state. "RETURN" is set
                    // first so the listener ignores this change and does not open a new prompt.
                    cashTransactionSpecialPassword.setChecked(!contentValues.getAsBoolean("IS_AUTHORIZE"))
                }
            }

            authorizeDialog.dismiss()
        }
    }

    /**
     * Accepts either the stall password or any admin entry by comparing md5 values. Only on
     * success does it write the preference and close the dialog.
     */
    private fun checkAuthorize(password: String, contentValues: ContentValues) {
        val pass = handlerHelper.getUtilities().md5(password)

        if(!(pass == authorizePassword || adminList.contains(pass))) {
            Toast.makeText(context, "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT).show()

        } else {
            Toast.makeText(context, "Authorization Success", Toast.LENGTH_SHORT).show()

            // authorizeAction is not reset after success. The listener sets it again on the next
            // non-admin tap.
            if (authorizeAction == "CASH_TRANSACTION") {
                if (contentValues.containsKey("IS_AUTHORIZE")) {
                    val isAuthorize = contentValues.getAsBoolean("IS_AUTHORIZE")
                    if (isAuthorize) {
                        val sharedPreference = context?.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
                        var editor = sharedPreference?.edit()
                        editor?.putBoolean("cash_transaction_no_password", true)
                        editor?.apply()
                    } else {
                        val sharedPreference = context?.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
                        var editor = sharedPreference?.edit()
                        editor?.putBoolean("cash_transaction_no_password", false)
                        editor?.apply()
                    }
                }
            }

            authorizeDialog.dismiss()
        }
    }

    /**
     * Standalone test dialog with its own local dialog reference. It compares only against
     * authorizePassword and changes no settings.
     */
    private fun authorizeDialogPrompt() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater

        val view = inflater.inflate(R.layout.dialog_authorizer, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()
        dialog.show()

        val passText = view.findViewById<EditText>(R.id.password_text)
        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener() {
            val password = passText.text.toString()

            val pass = handlerHelper.getUtilities().md5(password)
            if (pass == authorizePassword) {
                Toast.makeText(context, "Authorization Test Success", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } else {
                Toast.makeText(context, "Authorization Test Failed. Incorrect Password.", Toast.LENGTH_SHORT).show()
            }
        }

        buttonCancel.setOnClickListener() {
            dialog.dismiss()
        }
    }

    /**
     * Starts the printing on an IO coroutine and, at the same time, shows a blocking dialog. The
     * dialog closes after a fixed 5000 ms, whether or not the printing has finished.
     */
    private fun testPrintAsync() {
        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch {
            // Any main type other than BLUETOOTH goes to the network printer. An empty address
            // skips the receipt printer but still runs the job-order printers below.
            if (mainPrintType == "BLUETOOTH") {
                if (bluetoothPrinter != "") {
                    val printTest = PTestBluetooth(context, activity)
                    printTest.initPrint(bluetoothPrinter)
                }
            } else {
                if (networkPrinter != "") {
                    val printTest = PTestNetwork(context, activity)
                    printTest.initPrint(networkPrinter,"Receipt Network Printer")
                }
            }

            // Sends one test page to each job-order printer in turn, in array order, labelled with
            // its printer_name.
            if (networkPrinterList != "") {
                val networkPrinterArray = JSONArray(networkPrinterList)
                for (i in 0 until networkPrinterArray.length()) {
                    val networkPrinterObject = networkPrinterArray.getJSONObject(i)
                    val networkIP = networkPrinterObject.getString("printer_ip_address")
                    val networkName = networkPrinterObject.getString("printer_name")
                    val printNTest = PTestNetwork(context, activity)
                    printNTest.initPrint(networkIP,networkName)
                }
            }
        }

        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_printing_in_progress)
        val window = dialog.window
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        // The timer runs 5000 ms with a tick every 1000 ms. Only onFinish acts, and it closes the
        // progress dialog.
        val timer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // No action on each tick
            }

            override fun onFinish() {
                dialog.dismiss()
            }
        }

        timer.start()
    }

    /**
     * Shows a blocking dialog, then runs the terminal test on an IO coroutine using the address
     * and port fields loaded by retrieveProfile.
     */
    private fun testPaysysConnectionAsync() {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_connection_testing)
        val window = dialog.window
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch {
            val handlerEDC = HandlerEDC(pos_ip_address, pos_port.toInt(), paysys_ip_address, paysys_port.toInt())
            val response = handlerEDC.testConnection()
            Log.w("Transaction", response.toString())
            // A description is shown only when status is "YES". For any other status the dialog
            // closes with no message.
            if (response.getString("status") == "YES") {
                val responseObj = response.getJSONObject("data")
                val statusCode = responseObj.getString("status_code")
                // Turns the terminal's status_code into readable text, which is posted to the UI
                // thread because toasts need the main looper.
                val statusCodeComment = handlerEDC.getStatusCodeDescription(statusCode)
                activity.runOnUiThread(java.lang.Runnable {
                    Toast.makeText(context, statusCodeComment, Toast.LENGTH_LONG).show()
                })
            }

            dialog.dismiss()
        }
    }

    /**
     * Posts device_id, stall_id and the args value "POS" to the sync endpoint. On success it saves
     * the returned settings and reloads the screen; on an inactive activation it clears the
     * settings and sends the user to activation.
     */
    private fun retrieveDataAsync() {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_retrieving_in_progress)
        val window = dialog.window
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val posDbName = getString(R.string.pos_db)
        val posDB = handlerHelper.getDatabase(posDbName)

        // Get final url API
        val sharedPreference = context?.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        // Preferences can override the default host and version. The three parts are joined with
        // no separator, so each stored value must end in whatever the next part needs.
        val host = sharedPreference?.getString("general_url", resources.getString(R.string.url_address))
        val version = sharedPreference?.getString("api_version", resources.getString(R.string.url_version))
        val file = "sync_data.php"

        val url = host + version + file

        // Create JSONObject for request
        val postData = JSONObject()
        postData.put("device_id", device_id)
        postData.put("stall_id", stall_id)
        postData.put("args", "POS")

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch(Dispatchers.IO) {
            val handlerApi = handlerHelper.getApi()
            var response = handlerApi.httpPost(url, postData)

            // Element 1 of the httpPost result is parsed as the response body. A body that is not
            // JSON, or one missing activation or all_data, ends in the JSONException branch.
            val responseContent = response[1]

            try {
                val responseMainObj = JSONObject(responseContent)

                val activation = responseMainObj.getJSONObject("activation")
                val activationStatus = activation.getString("status")

                if (activationStatus == "YES") {
                    // Written on the IO thread before the UI update, so retrieveProfile on the UI
                    // thread reads the new settings.
                    HandlerDocument.writePosSetting(context, responseMainObj.getJSONObject("all_data"))

                    activity.runOnUiThread(Runnable {
                        dialog.dismiss()

                        Toast.makeText(context, "Setting Synchronization Completed", Toast.LENGTH_SHORT).show()
                        // retrieveProfile ends with closeDatabase for the same pos database name,
                        // so this path closes the database there rather than here.
                        retrieveProfile()
                    })
                } else {
                    // An inactive device loses its stored settings before it is sent to the
                    // activation screen.
                    posDB?.deleteAll("setting")

                    val posDbNameForClose = resources.getString(R.string.pos_db)
                    handlerHelper.closeDatabase(posDbNameForClose)

                    val handler = android.os.Handler(Looper.getMainLooper())
                    // Waits 1000 ms on the main looper before showing the server message, opening
                    // ActivityActivation and finishing the host activity.
                    handler.postDelayed({
                        dialog.dismiss()

                        Toast.makeText(context, activation.getString("message"), Toast.LENGTH_SHORT).show()
                        val intent = Intent(context, ActivityActivation::class.java)
                        startActivity(intent)
                        activity.finish()
                    }, 1000)
                }
            } catch (e: JSONException) {
                // Closes the database opened at the start of this method, then reports the failure
                // on the UI thread.
                handlerHelper.closeDatabase(posDbName)

                activity.runOnUiThread(Runnable {
                    dialog.dismiss()

                    Toast.makeText(context, "Setting Synchronization Failed", Toast.LENGTH_SHORT).show()
                })

                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on every return to this screen. Admins are loaded first, then the profile, so both the
     * password checks and the displayed settings reflect the latest stored data.
     */
    override fun onResume() {
        super.onResume()
        retrieveUsers()
        retrieveProfile()
    }
}
