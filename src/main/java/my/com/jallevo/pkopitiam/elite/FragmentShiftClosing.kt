/*
 * Runs the end-of-shift cash-up: it lists invoices not yet tied to a closing, or tied to the
 * current draft, totals their takings, and lets the user enter an opening float and a count for
 * each coin and note. The counts live in TextViews, which act as the shared state that countTotal,
 * getCashData and prepareClosing read back. onResume calls retrieveDraft before retrieveInvoice,
 * because the draft sets docNo and zeroes totals that the invoice query then uses. Saving builds a
 * JSON closing, stores it via HandlerDocument, stamps the listed invoices with the returned docNo,
 * uploads when online and prints confirmed closings in the background.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import my.com.jallevo.pkopitiam.elite.print.PClosingBluetooth
import my.com.jallevo.pkopitiam.elite.print.PClosingNetwork

import org.json.JSONArray
import org.json.JSONObject

/**
 * All closing state lives in this fragment's fields and views; the database is the only place it
 * persists between visits, and onResume rebuilds the screen from it.
 */
class FragmentShiftClosing : Fragment() {

    //Global
    internal lateinit var context: Context
    /**
     * Set together with context in onCreateView; both are passed on to HandlerHelper, the invoice
     * adapter, the dialogs and the print classes.
     */
    internal lateinit var activity: Activity
    /**
     * Opens and closes the database named by R.string.pos_db. Each method that opens it pairs
     * getDatabase with closeDatabase on the same name before returning, so no handle is kept
     * between calls.
     */
    private lateinit var handlerHelper: HandlerHelper

    private lateinit var fragmentFrame: FrameLayout
    /**
     * Made visible only when invoiceArrayList is empty after retrieveInvoice, and hidden
     * otherwise.
     */
    private lateinit var noItemText: TextView
    /**
     * Shows totalCashs, the pay-minus-change sum over non-rejected listed invoices, formatted to
     * two decimals.
     */
    private lateinit var totalAmountText: TextView
    /**
     * Holds the sum of all eleven denomination amounts as written by countTotal. prepareClosing
     * parses this text as the closing cash, so it must always contain a number; retrieveDraft
     * resets it to "0.00".
     */
    private lateinit var totalCountedAmountText: TextView
    private lateinit var invoiceRecyclerView: RecyclerView
    private lateinit var invoiceAdapter: InvoiceAdapter
    /**
     * The one list shared with invoiceAdapter by reference. retrieveInvoice clears and refills it
     * in place and then notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one. proceedShiftClosing stamps every entry with the closing number, and
     * prepareClosing sums payment modes from it.
     */
    private val invoiceArrayList = ArrayList<InvoiceArrayList>()
    private lateinit var saveDraft: MaterialButton
    private lateinit var confirmShiftClose: MaterialButton

    private lateinit var initialCard: MaterialCardView
    private lateinit var initialCash: TextView
    /**
     * Each denomination has three views: the card opens the count dialog, the Total text holds the
     * piece count as typed, and the Amount text holds count times face value with two decimals.
     * getCashData saves both texts and retrieveDraft restores them, while countTotal sums only the
     * Amount texts.
     */
    private lateinit var oneCentCard : MaterialCardView
    private lateinit var oneCentTotal : TextView
    private lateinit var oneCentAmount : TextView
    private lateinit var fiveCentCard : MaterialCardView
    private lateinit var fiveCentTotal : TextView
    private lateinit var fiveCentAmount : TextView
    private lateinit var tenCentCard : MaterialCardView
    private lateinit var tenCentTotal : TextView
    private lateinit var tenCentAmount : TextView
    private lateinit var twentyCentCard : MaterialCardView
    private lateinit var twentyCentTotal : TextView
    private lateinit var twentyCentAmount : TextView
    private lateinit var fiftyCentCard : MaterialCardView
    private lateinit var fiftyCentTotal : TextView
    private lateinit var fiftyCentAmount : TextView
    private lateinit var oneDollarCard : MaterialCardView
    private lateinit var oneDollarTotal : TextView
    private lateinit var oneDollarAmount : TextView
    private lateinit var fiveDollarCard : MaterialCardView
    private lateinit var fiveDollarTotal : TextView
    private lateinit var fiveDollarAmount : TextView
    private lateinit var tenDollarCard : MaterialCardView
    private lateinit var tenDollarTotal : TextView
    private lateinit var tenDollarAmount : TextView
    private lateinit var twentyDollarCard : MaterialCardView
    private lateinit var twentyDollarTotal : TextView
    private lateinit var twentyDollarAmount : TextView
    private lateinit var fiftyDollarCard : MaterialCardView
    private lateinit var fiftyDollarTotal : TextView
    private lateinit var fiftyDollarAmount : TextView
    private lateinit var hundredDollarCard : MaterialCardView
    private lateinit var hundredDollarTotal : TextView
    private lateinit var hundredDollarAmount : TextView

    /**
     * Sum of pay minus change over non-rejected invoices listed by retrieveInvoice, which resets
     * it before each reload. The expected drawer cash in prepareClosing is this plus the opening
     * float.
     */
    private var totalCashs: Double = 0.00
    /**
     * Sum of VOUCHER_AMOUNT over the non-rejected listed invoices; reset by retrieveInvoice.
     */
    private var totalNonCash: Double = 0.00
    /**
     * Sum of FORFEITED_AMOUNT over the non-rejected listed invoices; reset by retrieveInvoice.
     */
    private var totalForfeited: Double = 0.00
    /**
     * Sum of TOTAL_AMOUNT_ROUNDED. retrieveInvoice adds to it without zeroing it, so it stays
     * correct only because retrieveDraft zeroes it first at both places the two are called.
     */
    private var totalSales: Double = 0.00

    //Store Profile
    private var userId: String = ""
    /**
     * Filled with NAME from the first row of the user table in retrieveProfile; stays empty if
     * that table has no rows.
     */
    private var username: String = ""
    private var authorizePassword: String = ""
    private var serviceChargePercentage: Double = 0.0
    private var serviceChargeApply: String = "NO"
    private var taxPercentage: Double = 0.0
    private var taxApply: String = "NO"
    /**
     * printClosing uses Bluetooth only when this equals "BLUETOOTH"; any other value, including
     * empty, selects the network printer.
     */
    private var mainPrintType = ""
    /**
     * An empty printer name makes printClosing skip printing for that printer type.
     */
    private var bluetoothPrinter = ""
    private var networkPrinter = ""
    private var networkPrinterList  = ""

    /**
     * Device and stall identity read from the setting table; they are copied into the closing
     * JSON, and the last four characters of device_id feed the document number in writeClosing.
     */
    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""
    private var pos_ip_address: String = ""
    private var pos_port: String = ""
    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""

    /**
     * Document number of the closing being edited. Empty means none yet, and retrieveInvoice then
     * lists only unstamped invoices. retrieveDraft sets it from a DRAFT row, and
     * proceedShiftClosing replaces it with the number HandlerDocument.writeClosing returns.
     */
    private var docNo = ""
    /**
     * Binds views and listeners and loads the profile once; invoices and any draft are loaded in
     * onResume, which runs after this, so every view field is bound before anything writes to it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_shift_closing, null)

        // requireContext and requireActivity throw if the fragment is not attached; they are kept
        // in fields for the dialogs, the database helper and the printers.
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        totalAmountText = view.findViewById(R.id.total_amount)
        totalCountedAmountText = view.findViewById(R.id.total_counted_amount)

        // Recycler view layoutManager
        val recyclerViewParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        invoiceRecyclerView = view.findViewById(R.id.recycler_view)
        // The adapter receives the same invoiceArrayList instance, which is how later reloads
        // reach the screen without passing data again.
        invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        invoiceRecyclerView.layoutManager = verticalLayoutManager
        invoiceRecyclerView.adapter = invoiceAdapter

        saveDraft = view.findViewById(R.id.save_draft)
        // Both buttons ask for confirmation first; only Proceed calls proceedShiftClosing, and
        // Cancel leaves all state untouched. A draft passes true, so the closing gets status DRAFT
        // and is not printed.
        saveDraft.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to save draft on shift closing")
            dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
                proceedShiftClosing(true)
                dialog.dismiss()
            }
            dialogBuilder.setNegativeButton("Cancel") { dialog, _->
                dialog.dismiss()
            }
            val dialog = dialogBuilder.create()
            dialog.show()
        }
        confirmShiftClose = view.findViewById(R.id.confirm_shift_close)
        // Calls proceedShiftClosing with its default false, giving status CONFIRMED and starting a
        // print.
        confirmShiftClose.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to confirm shift closing")
            dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
                proceedShiftClosing()
                dialog.dismiss()
            }
            dialogBuilder.setNegativeButton("Cancel") { dialog, _->
                dialog.dismiss()
            }
            val dialog = dialogBuilder.create()
            dialog.show()
        }
        // Must run here, before onResume, since retrieveDraft and retrieveInvoice write into the
        // denomination views bound by this call.
        initCashTransaction(view)

        retrieveProfile()

        return view
    }
    /**
     * Reads the first row of the setting table into the profile fields and the first row of the
     * user table into userId and username. Extra rows are ignored; a null database, a null cursor
     * or an empty table leaves the defaults. getColumnIndexOrThrow throws if a named column is
     * missing.
     */
    private fun retrieveProfile () {
        //region retrieve stall details
        var temp_db_name = getString(R.string.pos_db)
        val pos_db = handlerHelper.getDatabase(temp_db_name)
        val select = "select * from setting"
        var check: Cursor? = null
        if (pos_db != null) {
            check = pos_db.getData(select)
        }
        if (check != null) {
            if (check.count > 0) {
                if (check.moveToFirst()) {
                    device_id = check.getString(check.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = check.getString(check.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = check.getString(check.getColumnIndexOrThrow("STALL_ID"))

                    taxApply = check.getString(check.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // Compared exactly, so a flag such as "yes" in lower case leaves the
                    // percentage at 0.0.
                    if (taxApply == "YES") {
                        taxPercentage = check.getString(check.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = check.getString(check.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if (serviceChargeApply == "YES") {
                        serviceChargePercentage = check.getString(check.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }
                    authorizePassword = check.getString(check.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                    mainPrintType = check.getString(check.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter = check.getString(check.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinter = check.getString(check.getColumnIndexOrThrow("NETWORK_PRINTER"))
                    networkPrinterList = check.getString(check.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))

                    pos_ip_address = check.getString(check.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = check.getString(check.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = check.getString(check.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = check.getString(check.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            check.close()
        }
        // The run block lets the second query reuse the names select and check; it uses the same
        // open database, which is closed once after both queries.
        run {
            val select = "select * from user"
            var check: Cursor? = null
            if (pos_db != null) {
                check = pos_db.getData(select)
            }
            if (check != null) {
                if (check.count > 0) {
                    if (check.moveToFirst()) {
                        userId = check.getString(check.getColumnIndexOrThrow("USER_ID"))
                        username = check.getString(check.getColumnIndexOrThrow("NAME"))
                    }
                }
                check.close()
            }
        }
        val temp_db_name2 = getString(R.string.pos_db)
        handlerHelper.closeDatabase(temp_db_name2)
        //endregion
    }
    /**
     * Binds the opening-float card and the eleven denomination cards. Each card passes a display
     * name and a face-value string; the string must match a branch of the when in
     * cashTransactionDialog exactly, for example "0.10" and not "0.1", or saving the dialog
     * changes nothing.
     */
    private fun initCashTransaction(view: View) {
        initialCard = view.findViewById(R.id.initial_card)
        initialCash = view.findViewById(R.id.inital_cash)
        initialCard.setOnClickListener {
            initialCashDialog()
        }
        oneCentCard = view.findViewById(R.id.one_cent_card)
        oneCentTotal = view.findViewById(R.id.one_cent_total)
        oneCentAmount = view.findViewById(R.id.one_cent_amount)
        oneCentCard.setOnClickListener {
            cashTransactionDialog("1 Cent", "0.01")
        }
        fiveCentCard = view.findViewById(R.id.five_cent_card)
        fiveCentTotal = view.findViewById(R.id.five_cent_total)
        fiveCentAmount = view.findViewById(R.id.five_cent_amount)
        fiveCentCard.setOnClickListener {
            cashTransactionDialog("5 Cent", "0.05")
        }
        tenCentCard = view.findViewById(R.id.ten_cent_card)
        tenCentTotal = view.findViewById(R.id.ten_cent_total)
        tenCentAmount = view.findViewById(R.id.ten_cent_amount)
        tenCentCard.setOnClickListener {
            cashTransactionDialog("10 Cent", "0.10")
        }
        twentyCentCard = view.findViewById(R.id.twenty_cent_card)
        twentyCentTotal = view.findViewById(R.id.twenty_cent_total)
        twentyCentAmount = view.findViewById(R.id.twenty_cent_amount)
        twentyCentCard.setOnClickListener {
            cashTransactionDialog("20 Cent", "0.20")
        }
        fiftyCentCard = view.findViewById(R.id.fifty_cent_card)
        fiftyCentTotal = view.findViewById(R.id.fifty_cent_total)
        fiftyCentAmount = view.findViewById(R.id.fifty_cent_amount)
        fiftyCentCard.setOnClickListener {
            cashTransactionDialog("50 Cent", "0.50")
        }
        oneDollarCard = view.findViewById(R.id.one_dollar_card)
        oneDollarTotal = view.findViewById(R.id.one_dollar_total)
        oneDollarAmount = view.findViewById(R.id.one_dollar_amount)
        oneDollarCard.setOnClickListener {
            cashTransactionDialog("1 Dollar", "1.00")
        }
        fiveDollarCard = view.findViewById(R.id.five_dollar_card)
        fiveDollarTotal = view.findViewById(R.id.five_dollar_total)
        fiveDollarAmount = view.findViewById(R.id.five_dollar_amount)
        fiveDollarCard.setOnClickListener {
            cashTransactionDialog("5 Dollar", "5.00")
        }
        tenDollarCard = view.findViewById(R.id.ten_dollar_card)
        tenDollarTotal = view.findViewById(R.id.ten_dollar_total)
        tenDollarAmount = view.findViewById(R.id.ten_dollar_amount)
        tenDollarCard.setOnClickListener {
            cashTransactionDialog("10 Dollar", "10.00")
        }
        twentyDollarCard = view.findViewById(R.id.twenty_dollar_card)
        twentyDollarTotal = view.findViewById(R.id.twenty_dollar_total)
        twentyDollarAmount = view.findViewById(R.id.twenty_dollar_amount)
        twentyDollarCard.setOnClickListener {
            cashTransactionDialog("20 Dollar", "20.00")
        }
        fiftyDollarCard = view.findViewById(R.id.fifty_dollar_card)
        fiftyDollarTotal = view.findViewById(R.id.fifty_dollar_total)
        fiftyDollarAmount = view.findViewById(R.id.fifty_dollar_amount)
        fiftyDollarCard.setOnClickListener {
            cashTransactionDialog("50 Dollar", "50.00")
        }
        hundredDollarCard = view.findViewById(R.id.hundred_dollar_card)
        hundredDollarTotal = view.findViewById(R.id.hundred_dollar_total)
        hundredDollarAmount = view.findViewById(R.id.hundred_dollar_amount)
        hundredDollarCard.setOnClickListener {
            cashTransactionDialog("100 Dollar", "100.00")
        }
    }
    /**
     * Sets the starting cash in the drawer, which prepareClosing adds to the expected cash when
     * working out the difference. The dialog closes only through its buttons.
     */
    private fun initialCashDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_initial_cash, null)

        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        dialog.show()

        val totalCash = view.findViewById<EditText>(R.id.total_cash)
        // Prefilled so that saving without typing sets the float to "0.00".
        totalCash.setText("0.00")

        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            if(totalCash.text.toString() != "") {
                var tempTotal = totalCash.text.toString().toDouble()
                initialCash.text = String.format("%.2f", tempTotal)
                dialog.dismiss()
            } else {
                Toast.makeText(context, "Please key in an amount", Toast.LENGTH_SHORT).show()
            }
        }
        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }
    @SuppressLint("SetTextI18n")
    private fun cashTransactionDialog(name: String, defaultAmount: String) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_cash_transaction, null)

        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        dialog.show()

        val totalName = view.findViewById<TextView>(R.id.total_name)
        totalName.text = name
        val totalCountNumber = view.findViewById<EditText>(R.id.total_count_number)
        // Prefilled with "0" so that saving without typing clears that denomination to zero.
        totalCountNumber.setText("0")

        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            // Only empty text is rejected; toInt throws on anything that is not a whole number,
            // such as "1.5".
            if(totalCountNumber.text.toString() != "") {
                var amt = 0.00
                // The face value is chosen by string match; a string with no branch falls through,
                // nothing is updated, and the dialog just closes.
                when (defaultAmount) {
                    "0.01" -> {
                        amt = totalCountNumber.text.toString().toInt() * 0.01
                        oneCentTotal.text = totalCountNumber.text.toString()
                        oneCentAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "0.05" -> {
                        amt = totalCountNumber.text.toString().toInt() * 0.05
                        fiveCentTotal.text = totalCountNumber.text.toString()
                        fiveCentAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "0.10" -> {
                        amt = totalCountNumber.text.toString().toInt() * 0.1
                        tenCentTotal.text = totalCountNumber.text.toString()
                        tenCentAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "0.20" -> {
                        amt = totalCountNumber.text.toString().toInt() * 0.2
                        twentyCentTotal.text = totalCountNumber.text.toString()
                        twentyCentAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "0.50" -> {
                        amt = totalCountNumber.text.toString().toInt() * 0.5
                        fiftyCentTotal.text = totalCountNumber.text.toString()
                        fiftyCentAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "1.00" -> {
                        amt = totalCountNumber.text.toString().toInt() * 1.0
                        oneDollarTotal.text = totalCountNumber.text.toString()
                        oneDollarAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "5.00" -> {
                        amt = totalCountNumber.text.toString().toInt() * 5.0
                        fiveDollarTotal.text = totalCountNumber.text.toString()
                        fiveDollarAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "10.00" -> {
                        amt = totalCountNumber.text.toString().toInt() * 10.0
                        tenDollarTotal.text = totalCountNumber.text.toString()
                        tenDollarAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "20.00" -> {
                        amt = totalCountNumber.text.toString().toInt() * 20.0
                        twentyDollarTotal.text = totalCountNumber.text.toString()
                        twentyDollarAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "50.00" -> {
                        amt = totalCountNumber.text.toString().toInt() * 50.0
                        fiftyDollarTotal.text = totalCountNumber.text.toString()
                        fiftyDollarAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                    "100.00" -> {
                        amt = totalCountNumber.text.toString().toInt() * 100.0
                        hundredDollarTotal.text = totalCountNumber.text.toString()
                        hundredDollarAmount.text = String.format("%.2f", amt)
                        countTotal()
                    }
                }
                dialog.dismiss()
            } else {
                Toast.makeText(context, "Please key in an amount", Toast.LENGTH_SHORT).show()
            }
        }
        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }
    @SuppressLint("SetTextI18n")
    private fun countTotal() {
        var tempTotal = oneCentAmount.text.toString().toDouble() +
                fiveCentAmount.text.toString().toDouble() +
                tenCentAmount.text.toString().toDouble() +
                twentyCentAmount.text.toString().toDouble() +
                fiftyCentAmount.text.toString().toDouble() +
                oneDollarAmount.text.toString().toDouble() +
                fiveDollarAmount.text.toString().toDouble() +
                tenDollarAmount.text.toString().toDouble() +
                twentyDollarAmount.text.toString().toDouble() +
                fiftyDollarAmount.text.toString().toDouble() +
                hundredDollarAmount.text.toString().toDouble()
        totalCountedAmountText.text = String.format("%.2f", tempTotal)
    }
    /**
     * Performs the whole save, in order: build the JSON, store it, show the result dialog, stamp
     * invoices, upload, print. The store happens before the dialog is shown, so the dialog opens
     * directly in its finished state with the cancel button hidden.
     */
    private fun proceedShiftClosing(isDraft: Boolean = false) {
        var tempDataObject = prepareClosing(isDraft)
        // HandlerDocument.writeClosing receives the current docNo, empty for a new closing, and
        // its return value becomes docNo, which the stamping, upload and print below all use.
        docNo = HandlerDocument.writeClosing(context, docNo, tempDataObject)
        val dialog = Dialog(
            context,
            R.style.RoundedCornersDialog
        )

        dialog.setContentView(R.layout.dialog_transaction_closing)
        val window = dialog.window
        // Stretches the result dialog to fill the screen; the !! assumes the dialog has a window.
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog.setCancelable(false)
        dialog.show()

        val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation)
        val transactionLoading = dialog.findViewById<LinearLayout>(R.id.transaction_loading)
        val message = dialog.findViewById<TextView>(R.id.message)

        val dialogCancelButton = dialog.findViewById<MaterialButton>(R.id.cancel_button)
        dialogCancelButton.setOnClickListener {
            dialog.dismiss()
        }
        val dialogCompleteButton = dialog.findViewById<MaterialButton>(R.id.complete_button)
        // Completing reloads the screen: retrieveDraft first resets docNo and the totals and picks
        // up any remaining DRAFT row, then retrieveInvoice lists invoices for that docNo. If no
        // DRAFT row remains, docNo becomes empty and the invoices just stamped drop out of the
        // list.
        dialogCompleteButton.setOnClickListener {
            retrieveDraft()
            retrieveInvoice()
            dialog.dismiss()
        }

        // The dialog is switched to its finished layout straight away; the steps below run on the
        // main thread before the user can press anything.
        transactionLoading.visibility = View.GONE
        animatedTick.visibility = View.VISIBLE
        dialogCancelButton.isEnabled = false
        dialogCancelButton.visibility = View.GONE
        dialogCompleteButton.isEnabled = true

        //CHECK CLOSING
        val temp_db_name = getString(R.string.pos_db)
        val pos_db = handlerHelper.getDatabase(temp_db_name)
        var check: Cursor? = null
        // Invoices are stamped only if a closing row with this docNo now exists in the table.
        val select = "select * from closing where DOC_NO = '" + docNo + "' "
        if (pos_db != null) {
            check = pos_db.getData(select)
        }

        if (check != null) {
            if (check.count > 0) {
                if (check.moveToFirst()) {
                    val formatter3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // All invoices stamped in this pass share one MODIFIED_DATE, taken once before
                    // the loop.
                    val createdDate: String = formatter3.format(Date())
                    // Every entry in invoiceArrayList, rejected ones included, gets CLOSING_DOC_NO
                    // set to docNo, matched by its ID. Saving a draft again restamps the same
                    // invoices, and retrieveInvoice finds them again through docNo.
                    for (i in 0 until invoiceArrayList.size) {
                        val invID = invoiceArrayList[i].id
                        val values = ContentValues()
                        val invoice_db_name = "invoice"

                        values.put("CLOSING_DOC_NO", docNo)
                        values.put("MODIFIED_DATE", createdDate)

                        pos_db?.updateData(invoice_db_name, values, invID)
                    }
                }
            }
            check.close()
        }
        val db_name = getString(R.string.pos_db)
        handlerHelper.closeDatabase(db_name)

        //UPLOAD ONLINE
        if (HandlerNetwork.isInternetAvailable(context)) {
            HandlerUpload.uploadClosing(context, docNo)
        }

        //BLUETOOTH & NETWORK PRINT
        printClosing(isDraft)

        var draft = ""
        if(isDraft) {
            draft = "Draft "
        }
        message.text = "Closing "+draft+" Completed"
        animatedTick.setImageResource(R.drawable.check_icon_animation)
        (animatedTick.drawable as Animatable).start()

        Toast.makeText(context, "Closing "+draft+" Completed", Toast.LENGTH_SHORT).show()

    }
    /**
     * Builds the closing as JSON without touching the database. Modes are summed over non-rejected
     * invoices: CASH payments minus each invoice's change, VOUCHER payments minus its forfeited
     * amount, and other payment types are ignored. Example: 20.00 cash with 4.50 change plus a
     * 10.00 voucher with 2.00 forfeited gives CASH 15.50 and VOUCHER 8.00. Every amount is stored
     * as a two-decimal string.
     */
    private fun prepareClosing(isDraft: Boolean = false): JSONObject {
        val tempObject = JSONObject()
        val orderDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val orderDatetimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        val cashArray = getCashData()

        //Mode Count
        var modeArray = JSONArray()
        var modeCashAmount = 0.00
        var modeVoucherAmount = 0.00
        for (i in 0 until invoiceArrayList.size) {
            if (invoiceArrayList[i].status != "REJECTED") {
                var tempModeArray = this.invoiceArrayList[i].paymentMode
                for (k in 0 until tempModeArray.length()) {
                    var tempModeObject = tempModeArray.getJSONObject(k)
                    Log.w("TEST", tempModeObject.toString())

                    if (tempModeObject.getString("payment_type") == "VOUCHER") {
                        modeVoucherAmount += tempModeObject.getString("payment_amount").toDouble()
                    } else if (tempModeObject.getString("payment_type") == "CASH") {
                        modeCashAmount += tempModeObject.getString("payment_amount").toDouble()
                    }
                }
                modeCashAmount -= invoiceArrayList[i].changeAmount.toDouble()
                modeVoucherAmount -= invoiceArrayList[i].forfeitedAmount.toDouble()
            }
        }

        val modeCashData = JSONObject()
        modeCashData.put("code", "CASH")
        modeCashData.put("name", "Cash")
        modeCashData.put("amount", String.format("%.2f", modeCashAmount))
        modeArray.put(modeCashData)
        val modeVoucherData = JSONObject()
        modeVoucherData.put("code", "VOUCHER")
        modeVoucherData.put("name", "Voucher(s)")
        modeVoucherData.put("amount", String.format("%.2f", modeVoucherAmount))
        modeArray.put(modeVoucherData)

        // Both view texts are parsed here, so they must hold numbers when a save is started.
        val initialCash1 = initialCash.text.toString().toDouble()
        val closingCash = totalCountedAmountText.text.toString().toDouble()
        // The difference is counted cash minus expected cash, where expected is the float plus net
        // cash takings. Example: counted 165.50, float 150.00 and totalCashs 15.50 give 0.00; a
        // result below zero means less was counted than expected.
        val totalDifference = closingCash - (totalCashs+initialCash1)

        // retrieveDraft later looks for closing rows whose STATUS is DRAFT, so only the draft
        // button yields a closing that can be reopened.
        var status = "CONFIRMED"
        if (isDraft) {
            status = "DRAFT"
        }

        tempObject.put("stall_id", stall_id)
        tempObject.put("device_id", device_id)
        tempObject.put("device_name", device_name)
        tempObject.put("userId", userId)
        tempObject.put("username", username)
        tempObject.put("cash_data", cashArray)
        tempObject.put("mode_data", modeArray)
        tempObject.put("initial_cash", String.format("%.2f", initialCash1))
        tempObject.put("closing_cash", String.format("%.2f", closingCash))
        tempObject.put("total_sales", String.format("%.2f", totalSales))
        tempObject.put("total_difference", String.format("%.2f", totalDifference))
        tempObject.put("total_cash", String.format("%.2f", totalCashs))
        tempObject.put("total_non_cash", String.format("%.2f", totalNonCash))
        tempObject.put("total_forfeited", String.format("%.2f", totalForfeited))
        tempObject.put("status", status)
        return tempObject
    }
    /**
     * Writes the closing row directly. With a blank docNo it creates a new number: "STL-", then
     * the last four characters of device_id (the whole id if it is shorter), then a yyMMddHHmmss
     * timestamp. With a four-character tail that is 16 characters after the prefix. Unlike
     * prepareClosing, its mode totals include rejected invoices and are not netted of change or
     * forfeited amounts.
     */
    private fun writeClosing(isDraft: Boolean = false) {
        val db_name = getString(R.string.pos_db)
        // The database opened here stays open for the whole method and is closed at the end on
        // both the insert and the update path.
        val pos_db = handlerHelper.getDatabase(db_name)
        val cashArray = getCashData()

        var modeArray = JSONArray()
        var modeCashAmount = 0.00
        var modeVoucherAmount = 0.00
        for (i in 0 until invoiceArrayList.size) {
            var tempModeArray = this.invoiceArrayList[i].paymentMode
            for (k in 0 until tempModeArray.length()) {
                var tempModeObject = tempModeArray.getJSONObject(k)
                Log.w("TEST", tempModeObject.toString())

                if (tempModeObject.getString("payment_type") == "VOUCHER") {
                    modeVoucherAmount += tempModeObject.getString("payment_amount").toDouble()
                } else if (tempModeObject.getString("payment_type") == "CASH") {
                    modeCashAmount += tempModeObject.getString("payment_amount").toDouble()
                }
            }
        }
        val modeCashData = JSONObject()
        modeCashData.put("code", "CASH")
        modeCashData.put("name", "Cash")
        modeCashData.put("amount", String.format("%.2f", modeCashAmount))
        modeArray.put(modeCashData)
        val modeVoucherData = JSONObject()
        modeVoucherData.put("code", "VOUCHER")
        modeVoucherData.put("name", "Voucher(s)")
        modeVoucherData.put("amount", String.format("%.2f", modeVoucherAmount))
        modeArray.put(modeVoucherData)

        val initialCash1 = initialCash.text.toString().toDouble()
        val closingCash = totalCountedAmountText.text.toString().toDouble()
        val totalDifference = closingCash - (totalCashs+initialCash1)

        var status = "CONFIRMED"
        if (isDraft) {
            status = "DRAFT"
        }

        // An empty docNo means there is no row yet, so a new row is inserted with a generated
        // number; otherwise the existing row with that DOC_NO is looked up and updated.
        if(docNo == "") {
            val dID: String = device_id.takeLast(4)
            val formatter = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val formatter2 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val formatter3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            docNo = "STL-"+dID+formatter.format(Date())
            val docDate: String = formatter2.format(Date())
            val createdDate: String = formatter3.format(Date())

            val header_db_name = "closing"
            val header_db_insert = ContentValues()
            header_db_insert.put("DOC_NO", docNo)
            header_db_insert.put("DOC_DATE", docDate)
            header_db_insert.put("CASH_DATA", cashArray.toString())
            header_db_insert.put("MODE_DATA", modeArray.toString())
            header_db_insert.put("INITIAL_CASH", String.format("%.2f", initialCash1))
            header_db_insert.put("CLOSING_CASH", String.format("%.2f", closingCash))
            header_db_insert.put("TOTAL_SALES", String.format("%.2f", totalSales))
            header_db_insert.put("TOTAL_DIFFERENCE", String.format("%.2f", totalDifference))
            header_db_insert.put("TOTAL_CASH", String.format("%.2f", totalCashs))
            header_db_insert.put("TOTAL_NON_CASH", String.format("%.2f", totalNonCash))
            header_db_insert.put("TOTAL_FORFEITED", String.format("%.2f", totalForfeited))
            header_db_insert.put("STORE_ID", stall_id)
            header_db_insert.put("DEVICE_ID", device_id)
            header_db_insert.put("DEVICE_NAME", device_name)
            header_db_insert.put("POS_USER_ID", userId)
            header_db_insert.put("POS_USER_NAME", username)
            header_db_insert.put("CREATED_DATE", createdDate)
            header_db_insert.put("STATUS", status)
            // UPLOAD_STATUS starts as "NO", and the update path below sets it back to "NO" as
            // well.
            header_db_insert.put("UPLOAD_STATUS", "NO")
            pos_db?.insertData(header_db_name, header_db_insert)
        } else {
            //CHECK CLOSING
            var check: Cursor? = null
            val select = "select * from closing where DOC_NO = '" + docNo + "' "
            if (pos_db != null) {
                check = pos_db.getData(select)
            }

            if (check != null) {
                if (check.count > 0) {
                    if (check.moveToFirst()) {
                        // The row is then updated by its ID column, not by DOC_NO.
                        val closingID = check.getString(check.getColumnIndexOrThrow("ID"))

                        val formatter3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val createdDate: String = formatter3.format(Date())

                        val values = ContentValues()
                        val closing_db_name = "closing"

                        values.put("CASH_DATA", cashArray.toString())
                        values.put("MODE_DATA", modeArray.toString())
                        values.put("INITIAL_CASH", String.format("%.2f", initialCash1))
                        values.put("CLOSING_CASH", String.format("%.2f", closingCash))
                        values.put("TOTAL_SALES", String.format("%.2f", totalSales))
                        values.put("TOTAL_DIFFERENCE", String.format("%.2f", totalDifference))
                        values.put("TOTAL_CASH", String.format("%.2f", totalCashs))
                        values.put("TOTAL_NON_CASH", String.format("%.2f", totalNonCash))
                        values.put("TOTAL_FORFEITED", String.format("%.2f", totalForfeited))
                        values.put("STATUS", status)
                        values.put("UPLOAD_STATUS", "NO")
                        values.put("MODIFIED_DATE", createdDate)

                        pos_db?.updateData(closing_db_name, values, closingID)
                    }
                }
                check.close()
            }
        }
        val temp_db_name2 = resources.getString(R.string.pos_db)
        handlerHelper.closeDatabase(temp_db_name2)
    }
    /**
     * Snapshots the eleven denominations in a fixed order, from 1 cent up to 100. Counts and
     * amounts are copied as view text, so they are strings. The code values must stay identical to
     * the branches in retrieveDraft, which matches on them to restore the views; nothing here
     * reads value back.
     */
    private fun getCashData (): JSONArray {
        var tempArray = JSONArray()

        var tempObject1 = JSONObject()
        tempObject1.put("code", "1_CENT")
        tempObject1.put("name", "1 Cent")
        tempObject1.put("value", "0.01")
        tempObject1.put("total_counted", oneCentTotal.text.toString())
        tempObject1.put("total_amount", oneCentAmount.text.toString())
        tempArray.put(tempObject1)
        var tempObject2 = JSONObject()
        tempObject2.put("code", "5_CENT")
        tempObject2.put("name", "5 Cent")
        tempObject2.put("value", "0.05")
        tempObject2.put("total_counted", fiveCentTotal.text.toString())
        tempObject2.put("total_amount", fiveCentAmount.text.toString())
        tempArray.put(tempObject2)
        var tempObject3 = JSONObject()
        tempObject3.put("code", "10_CENT")
        tempObject3.put("name", "10 Cent")
        tempObject3.put("value", "0.10")
        tempObject3.put("total_counted", tenCentTotal.text.toString())
        tempObject3.put("total_amount", tenCentAmount.text.toString())
        tempArray.put(tempObject3)
        var tempObject4 = JSONObject()
        tempObject4.put("code", "20_CENT")
        tempObject4.put("name", "20 Cent")
        tempObject4.put("value", "0.20")
        tempObject4.put("total_counted", twentyCentTotal.text.toString())
        tempObject4.put("total_amount", twentyCentAmount.text.toString())
        tempArray.put(tempObject4)
        var tempObject5 = JSONObject()
        tempObject5.put("code", "50_CENT")
        tempObject5.put("name", "50 Cent")
        tempObject5.put("value", "0.50")
        tempObject5.put("total_counted", fiftyCentTotal.text.toString())
        tempObject5.put("total_amount", fiftyCentAmount.text.toString())
        tempArray.put(tempObject5)
        var tempObject6 = JSONObject()
        // Note codes use RINGGIT and names use "RM", while the fields read are named dollar;
        // retrieveDraft matches these codes, not the names.
        tempObject6.put("code", "1_RINGGIT")
        tempObject6.put("name", "RM 1")
        tempObject6.put("value", "1.00")
        tempObject6.put("total_counted", oneDollarTotal.text.toString())
        tempObject6.put("total_amount", oneDollarAmount.text.toString())
        tempArray.put(tempObject6)
        var tempObject7 = JSONObject()
        tempObject7.put("code", "5_RINGGIT")
        tempObject7.put("name", "RM 5")
        tempObject7.put("value", "5.00")
        tempObject7.put("total_counted", fiveDollarTotal.text.toString())
        tempObject7.put("total_amount", fiveDollarAmount.text.toString())
        tempArray.put(tempObject7)
        var tempObject8 = JSONObject()
        tempObject8.put("code", "10_RINGGIT")
        tempObject8.put("name", "RM 10")
        tempObject8.put("value", "10.00")
        tempObject8.put("total_counted", tenDollarTotal.text.toString())
        tempObject8.put("total_amount", tenDollarAmount.text.toString())
        tempArray.put(tempObject8)
        var tempObject9 = JSONObject()
        tempObject9.put("code", "20_RINGGIT")
        tempObject9.put("name", "RM 20")
        tempObject9.put("value", "20.00")
        tempObject9.put("total_counted", twentyDollarTotal.text.toString())
        tempObject9.put("total_amount", twentyDollarAmount.text.toString())
        tempArray.put(tempObject9)
        var tempObject10 = JSONObject()
        tempObject10.put("code", "50_RINGGIT")
        tempObject10.put("name", "RM 50")
        tempObject10.put("value", "50.00")
        tempObject10.put("total_counted", fiftyDollarTotal.text.toString())
        tempObject10.put("total_amount", fiftyDollarAmount.text.toString())
        tempArray.put(tempObject10)
        var tempObject11 = JSONObject()
        tempObject11.put("code", "100_RINGGIT")
        tempObject11.put("name", "RM 100")
        tempObject11.put("value", "100.00")
        tempObject11.put("total_counted", hundredDollarTotal.text.toString())
        tempObject11.put("total_amount", hundredDollarAmount.text.toString())
        tempArray.put(tempObject11)
        return tempArray
    }
    @SuppressLint("SetTextI18n")
    private fun retrieveDraft() {
        docNo = ""
        totalForfeited = 0.00
        totalNonCash = 0.00
        totalCashs = 0.00
        totalSales = 0.00
        totalAmountText.text = "0.00"
        totalCountedAmountText.text = "0.00"
        initialCash.text = "0.00"
        oneCentTotal.text = "0"
        oneCentAmount.text = "0.00"
        fiveCentTotal.text = "0"
        fiveCentAmount.text = "0.00"
        tenCentTotal.text = "0"
        tenCentAmount.text = "0.00"
        twentyCentTotal.text = "0"
        twentyCentAmount.text = "0.00"
        fiftyCentTotal.text = "0"
        fiftyCentAmount.text = "0.00"
        oneDollarTotal.text = "0"
        oneDollarAmount.text = "0.00"
        fiveDollarTotal.text = "0"
        fiveDollarAmount.text = "0.00"
        tenDollarTotal.text = "0"
        tenDollarAmount.text = "0.00"
        twentyDollarTotal.text = "0"
        twentyDollarAmount.text = "0.00"
        fiftyDollarTotal.text = "0"
        fiftyDollarAmount.text = "0.00"
        hundredDollarTotal.text = "0"
        hundredDollarAmount.text = "0.00"
        val wherecls = " STATUS = 'DRAFT' "

        //CHECK CLOSING
        val db_name = getString(R.string.pos_db)
        val pos_db = handlerHelper.getDatabase(db_name)
        var listCheck: Cursor? = null
        val listSelect = "select * from closing where " + wherecls + " "

        if (pos_db != null) {
            listCheck = pos_db.getData(listSelect)
        }

        if (listCheck != null) {
            if (listCheck.count > 0) {
                // When more than one DRAFT row exists, only the first row the cursor returns is
                // used.
                if (listCheck.moveToFirst()) {
                    docNo = listCheck.getString(listCheck.getColumnIndexOrThrow("DOC_NO"))

                    initialCash.text = listCheck.getString(listCheck.getColumnIndexOrThrow("INITIAL_CASH"))

                    var cashDataStr = listCheck.getString(listCheck.getColumnIndexOrThrow("CASH_DATA"))

                    // A malformed CASH_DATA string makes the JSONArray constructor throw; an
                    // unknown code is skipped, and a code that is absent leaves that denomination
                    // at zero.
                    var cashArray = JSONArray(cashDataStr)
                    for (i in 0 until cashArray.length()) {
                        var cashObject = cashArray.getJSONObject(i)

                        when(cashObject.getString("code")) {
                            "1_CENT" -> {
                                oneCentTotal.text = cashObject.getString("total_counted")
                                oneCentAmount.text = cashObject.getString("total_amount")
                            }
                            "5_CENT" -> {
                                fiveCentTotal.text = cashObject.getString("total_counted")
                                fiveCentAmount.text = cashObject.getString("total_amount")
                            }
                            "10_CENT" -> {
                                tenCentTotal.text = cashObject.getString("total_counted")
                                tenCentAmount.text = cashObject.getString("total_amount")
                            }
                            "20_CENT" -> {
                                twentyCentTotal.text = cashObject.getString("total_counted")
                                twentyCentAmount.text = cashObject.getString("total_amount")
                            }
                            "50_CENT" -> {
                                fiftyCentTotal.text = cashObject.getString("total_counted")
                                fiftyCentAmount.text = cashObject.getString("total_amount")
                            }
                            "1_RINGGIT" -> {
                                oneDollarTotal.text = cashObject.getString("total_counted")
                                oneDollarAmount.text = cashObject.getString("total_amount")
                            }
                            "5_RINGGIT" -> {
                                fiveDollarTotal.text = cashObject.getString("total_counted")
                                fiveDollarAmount.text = cashObject.getString("total_amount")
                            }
                            "10_RINGGIT" -> {
                                tenDollarTotal.text = cashObject.getString("total_counted")
                                tenDollarAmount.text = cashObject.getString("total_amount")
                            }
                            "20_RINGGIT" -> {
                                twentyDollarTotal.text = cashObject.getString("total_counted")
                                twentyDollarAmount.text = cashObject.getString("total_amount")
                            }
                            "50_RINGGIT" -> {
                                fiftyDollarTotal.text = cashObject.getString("total_counted")
                                fiftyDollarAmount.text = cashObject.getString("total_amount")
                            }
                            "100_RINGGIT" -> {
                                hundredDollarTotal.text = cashObject.getString("total_counted")
                                hundredDollarAmount.text = cashObject.getString("total_amount")
                            }
                        }
                    }
                    // CLOSING_CASH is not read back; the counted total is rebuilt from the
                    // restored amounts.
                    countTotal()
                }
            }
            listCheck.close()
        }

        val db_name2 = getString(R.string.pos_db)
        handlerHelper.closeDatabase(db_name2)

        Log.w("TEST", "STL #"+docNo)
    }

    /**
     * Prints only confirmed closings; for a draft it returns at once. The print runs in a new
     * CoroutineScope on Dispatchers.IO, so this returns before printing finishes, and the print
     * result is only logged.
     */
    private fun printClosing(isDraft: Boolean) {
        if (!isDraft) {
            val lifeCycleScope = CoroutineScope(Dispatchers.IO)
            lifeCycleScope.launch {
                if (mainPrintType == "BLUETOOTH") {
                    if (bluetoothPrinter != "") {
                        var printClosing = PClosingBluetooth(context, activity)
                        var print = printClosing.initPrint(docNo, bluetoothPrinter)
                        Log.w("SHIFT CLOSING", "PRINT: "+print)
                    }
                } else {
                    if (networkPrinter != "") {
                        var printClosing = PClosingNetwork(context, activity)
                        var print = printClosing.initPrint(docNo, networkPrinter)
                        Log.w("SHIFT CLOSING", "PRINT: "+print)
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun retrieveInvoice() {
        invoiceArrayList.clear()
        totalCashs = 0.00
        totalNonCash = 0.00
        totalForfeited = 0.00

        //INVOICE
        var wherecls = " STATUS <> 'NEW' and REQUIRE_SETTLEMENT <> 'YES' "
        // Under SQL rules a NULL STATUS or REQUIRE_SETTLEMENT makes its <> test unknown, so such
        // rows are not returned; coalesce turns a NULL CLOSING_DOC_NO into an empty string so the
        // unstamped test still matches it.
        if (docNo != "") {
            wherecls += " and CLOSING_DOC_NO = '"+docNo+"' "
        } else {
            wherecls += " and coalesce(CLOSING_DOC_NO, '') = '' "
        }
        val db_name1 = getString(R.string.pos_db)
        val pos_db1 = handlerHelper.getDatabase(db_name1)
        var listCheck: Cursor? = null
        val listSelect = "select * from invoice where " + wherecls + " "

        if (pos_db1 != null) {
            listCheck = pos_db1.getData(listSelect)
        }

        if (listCheck != null) {
            if (listCheck.count > 0) {
                if (listCheck.moveToFirst()) {
                    do {
                        if(listCheck.getString(listCheck.getColumnIndexOrThrow("STATUS")) != "REJECTED")
                        {
                            // totalSales is added to here without being zeroed in this method;
                            // retrieveDraft does that beforehand.
                            totalSales += listCheck.getString(listCheck.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()
                            totalNonCash += listCheck.getString(listCheck.getColumnIndexOrThrow("VOUCHER_AMOUNT")).toDouble()
                            totalForfeited += listCheck.getString(listCheck.getColumnIndexOrThrow("FORFEITED_AMOUNT")).toDouble()

                            // The net amount is pay minus change, e.g. 50.00 paid with 12.30
                            // change gives "37.70"; every non-rejected invoice adds it to
                            // totalCashs whatever its payment types.
                            val tempPayAmt = listCheck.getString(listCheck.getColumnIndexOrThrow("PAY_AMOUNT")).toDouble()
                            val tempChangeAmt = listCheck.getString(listCheck.getColumnIndexOrThrow("CHANGE_AMOUNT")).toDouble()
                            val tempAmount = tempPayAmt - tempChangeAmt
                            val paymentModeString = listCheck.getString(listCheck.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                            // PAYMENT_MODE_JSON must parse as a JSON array; prepareClosing later
                            // reads payment_type and payment_amount from its objects.
                            val paymentModeArray = JSONArray(paymentModeString)

                            invoiceArrayList.add(
                                InvoiceArrayList(
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("ID")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("DOC_NO")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("CREATED_DATE")),
                                    String.format("%.2f", tempAmount),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("CHANGE_AMOUNT")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("FORFEITED_AMOUNT")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("STATUS")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("UPLOAD_STATUS")),
                                    paymentModeArray
                                )
                            )
                            totalCashs += tempAmount
                        } else {
                            // Rejected invoices get the same kind of list entry, so they appear in
                            // the list with status REJECTED, but no total changes.
                            val tempPayAmt = listCheck.getString(listCheck.getColumnIndexOrThrow("PAY_AMOUNT")).toDouble()
                            val tempChangeAmt = listCheck.getString(listCheck.getColumnIndexOrThrow("CHANGE_AMOUNT")).toDouble()
                            val tempAmount = tempPayAmt - tempChangeAmt
                            val paymentModeString = listCheck.getString(listCheck.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                            val paymentModeArray = JSONArray(paymentModeString)

                            invoiceArrayList.add(
                                InvoiceArrayList(
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("ID")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("DOC_NO")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("CREATED_DATE")),
                                    String.format("%.2f", tempAmount),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("CHANGE_AMOUNT")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("FORFEITED_AMOUNT")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("STATUS")),
                                    listCheck.getString(listCheck.getColumnIndexOrThrow("UPLOAD_STATUS")),
                                    paymentModeArray
                                )
                            )
                        }
                    } while (listCheck.moveToNext())
                }
            }
            listCheck.close()
        }
        val db_name = getString(R.string.pos_db)
        handlerHelper.closeDatabase(db_name)

        // Only the invoice cash total is shown here; the counted total lives in its own view.
        totalAmountText.text = String.format("%.2f", totalCashs)
        if(invoiceArrayList.size == 0) {
            noItemText.visibility = View.VISIBLE
        } else {
            noItemText.visibility = View.GONE
        }
        // Whole-list refresh, since the list was cleared and refilled in place.
        invoiceAdapter.notifyDataSetChanged()
    }
    /**
     * Reloads on every resume, not only the first, so returning to this screen picks up new
     * invoices and the latest draft; counts not yet saved as a draft are replaced by the draft's
     * values or by zero.
     */
    override fun onResume() {
        super.onResume()

        retrieveDraft()
        retrieveInvoice()
    }
    /**
     * Shows invoiceArrayList rows using list_invoice_2. It keeps the fragment's own list instance,
     * so the fragment changes the data and then calls notifyDataSetChanged.
     */
    private class InvoiceAdapter(
        private val list: ArrayList<InvoiceArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<InvoiceAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<InvoiceArrayList>()

        init {
            // dataSet becomes the passed list itself, replacing the empty list created above.
            dataSet = list
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // The holder fields are nullable because findViewById returns null when the layout
            // lacks a view; the ?. calls skip any such view.
            holder.docno?.text = dataSet[position].docNo
            holder.date?.text = dataSet[position].docDate
            holder.amount?.text = dataSet[position].amount
            holder.totalAmount?.text = dataSet[position].totalAmount
            holder.status?.text = dataSet[position].status
            // Both branches set a status colour on every bind, so a recycled row never keeps the
            // colour of the invoice it showed before.
            if (dataSet[position].status == "REJECTED") {
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            } else {
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }
            holder.uploadStatus?.text = dataSet[position].uploadStatus
            // A YES upload status is shown in blue; any other status uses the layout's colour.
            if (dataSet[position].uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                holder.uploadStatusColors?.let { holder.uploadStatus?.setTextColor(it) }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        fun getCount(): Int {
            return dataSet.size
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_2, parent, false)) {
            var card: MaterialCardView? = null
            var docno: TextView? = null
            var date: TextView? = null
            var amount: TextView? = null
            var totalAmount: TextView? = null
            var status: TextView? = null
            var uploadStatus: TextView? = null
            var uploadStatusColors: ColorStateList? = null

            init {

                // itemView refers to the view object within MyViewHolder.
                // findViewById searches the layouts from the list_invoice_2 resource file.
                card = itemView.findViewById(R.id.action_card)
                docno = itemView.findViewById(R.id.document_no)
                date = itemView.findViewById(R.id.datetime)
                amount = itemView.findViewById(R.id.amount)
                totalAmount = itemView.findViewById(R.id.total_amount)
                status = itemView.findViewById(R.id.status)
                uploadStatus = itemView.findViewById(R.id.upload_status)
                // Captures the layout's original upload-status colours once per holder, so binding
                // a non-YES row can undo blue left on a recycled view by an earlier YES row.
                uploadStatusColors = uploadStatus?.textColors
            }
        }
    }
    class InvoiceArrayList(
        var id: String,
        var docNo: String,
        var docDate: String,
        var amount: String,
        var totalAmount: String,
        var changeAmount: String,
        var forfeitedAmount: String,
        var status: String,
        var uploadStatus: String,
        var paymentMode: JSONArray
    )
}
