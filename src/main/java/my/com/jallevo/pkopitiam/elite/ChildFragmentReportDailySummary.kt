/*
 * Shows a sales summary for one chosen day, with the window shifted by the stall's cutoff times,
 * and lets the user email or print it. onCreateView wires the views and the five list adapters,
 * then calls retrieveProfile, which loads device, printer and cutoff settings from the POS
 * database. onResume then calls retrieveInvoice, which queries the window's invoices and voided
 * items, fills the backing lists, writes the totals to the screen, and rebuilds preparedData for
 * the email button and printData for printDailySummary. Each adapter holds the same list object
 * the fragment fills, so a refresh ends with notifyDataSetChanged on all five.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PSummaryReportBluetooth
import my.com.jallevo.pkopitiam.elite.print.PSummaryReportNetwork
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fragment that owns the report state; the settings fields are filled once per view by
 * retrieveProfile, and the lists and JSON payloads are rebuilt by every retrieveInvoice call.
 */
class ChildFragmentReportDailySummary: Fragment() {

    /**
     * Both are assigned at the start of onCreateView, so any use before the view is created throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerHelper: HandlerHelper

    private lateinit var fragmentFrame: FrameLayout
    /**
     * Public, like selectedDateStr below, so code outside this class can show and change the
     * picked date.
     */
    lateinit var selectedDate: EditText
    /**
     * Day in yyyy-MM-dd form that retrieveInvoice reads when it builds the report window; set it
     * before calling retrieveInvoice.
     */
    var selectedDateStr = ""
    private lateinit var reportDatetime: TextView
    private lateinit var buttonEmail: MaterialButton
    private lateinit var buttonPrint: MaterialButton
    private lateinit var totalBeforeDiscount: TextView
    private lateinit var totalDiscount: TextView
    private lateinit var totalAfterDiscount: TextView
    private lateinit var totalServiceCharge: TextView
    private lateinit var totalTax: TextView
    private lateinit var totalAfterTax: TextView
    private lateinit var totalRounding: TextView
    private lateinit var totalRounded: TextView
    private lateinit var totalCashless: TextView
    private lateinit var totalCash: TextView
    private lateinit var totalVoucher: TextView
    private lateinit var invoiceRecyclerView: RecyclerView
    private lateinit var invoiceAdapter: InvoiceAdapter
    /**
     * Backing list shared by reference with invoiceAdapter; it is cleared and refilled in place
     * rather than replaced, so the adapter keeps seeing it.
     */
    private val invoiceArrayList = ArrayList<InvoiceArrayList>()

    private lateinit var rejectedRecyclerView: RecyclerView
    private lateinit var rejectedAdapter: RejectedAdapter
    private val rejectedArrayList = ArrayList<InvoiceArrayList>()
    private lateinit var voidItemRecyclerView: RecyclerView
    private lateinit var voidItemAdapter: VoidItemAdapter
    private val voidItemArrayList = ArrayList<VoidItemArrayList>()
    private lateinit var checkoutUserRecyclerView: RecyclerView
    private lateinit var checkoutUserAdapter: CheckoutUserAdapter
    private val checkoutUserArrayList = ArrayList<CheckoutUserArrayList>()
    private lateinit var breakdownRecyclerView: RecyclerView
    private lateinit var breakdownAdapter: BreakdownAdapter
    private val breakdownArrayList = ArrayList<BreakdownArrayList>()

    private var userId = ""
    private var username = ""

    /**
     * Loaded by retrieveProfile from the setting table; tax and service-charge rates stay 0.0
     * unless their matching apply flag reads "YES".
     */
    private var serviceChargePercentage = 0.0
    private var taxPercentage = 0.0
    private var discountPercentage = 0.0
    private var authorizePassword = ""
    private var taxApply = "NO"
    private var serviceChargeApply = "NO"
    /**
     * "BLUETOOTH" selects the Bluetooth printer in printDailySummary; any other value, including
     * an empty one, takes the network branch.
     */
    private var mainPrintType = ""
    private var bluetoothPrinter = ""
    private var networkPrinter = ""
    private var networkPrinterList = ""
    private var printNoOfCopies = 1
    private var bluetoothPrintJobOrder = "NO"
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""

    private var pos_ip_address = ""
    private var pos_port = ""
    private var paysys_ip_address = ""
    private var paysys_port = ""
    /**
     * Used when the stored cutoff columns are empty, which gives a plain midnight-to-midnight day;
     * only the hour of the start time decides whether the window crosses into another day.
     */
    private var cutoff_time_start = "00:00:00"
    private var cutoff_time_end = "23:59:59"
    /**
     * Email payload: labelled totals plus breakdown and user arrays, handed to
     * DialogFragmentEmailPreview by the email button.
     */
    private var preparedData = JSONObject()
    /**
     * Print payload; an empty object makes printDailySummary do nothing, because it checks for the
     * "title" key that only retrieveInvoice sets.
     */
    private var printData = JSONObject()

    /**
     * Builds the view, binds every widget and list, and loads settings. It does not query
     * invoices; that happens in onResume, which runs after this, so the cutoff times are already
     * loaded when the report is built.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val fragmentView: View = inflater.inflate(R.layout.child_fragment_report_daily_summary,null)

        // Stored before the adapters are built, because each adapter is given this context and
        // activity.
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = fragmentView.findViewById(R.id.fragment_frame)
        reportDatetime = fragmentView.findViewById(R.id.report_datetime)
        selectedDate = fragmentView.findViewById(R.id.selected_date)
        // Opens a Material date picker on each tap; a new picker and a new listener are created
        // every time.
        selectedDate.setOnClickListener {
            val datePicker = MaterialDatePicker.Builder.datePicker().build()
            datePicker.show(childFragmentManager,"DatePicker")
            // Reload the report for the picked date
            datePicker.addOnPositiveButtonClickListener(DailySummaryDateCallback(this))
        }

        // The default date is today on the device clock, in the same yyyy-MM-dd form the SQL
        // window strings are built from.
        val dF = SimpleDateFormat("yyyy-MM-dd")
        selectedDateStr = dF.format(Date())
        selectedDate.setText(selectedDateStr)

        buttonEmail = fragmentView.findViewById(R.id.email_button)
        // Passes the current preparedData, which is empty until retrieveInvoice has run at least
        // once.
        buttonEmail.setOnClickListener {
            val dataBottomDialogFragment = DialogFragmentEmailPreview.newInstance("Daily Summary", preparedData)
            dataBottomDialogFragment.show(childFragmentManager, "EMAIL_VIEW")
        }
        buttonPrint = fragmentView.findViewById(R.id.print_button)
        // Printing uses whatever printData the last retrieveInvoice built, so it reflects the date
        // on screen only after that refresh.
        buttonPrint.setOnClickListener {
            printDailySummary()
        }

        totalBeforeDiscount = fragmentView.findViewById(R.id.total_before_discount)
        totalDiscount = fragmentView.findViewById(R.id.total_discount)
        totalAfterDiscount = fragmentView.findViewById(R.id.total_after_discount)
        totalServiceCharge = fragmentView.findViewById(R.id.total_service_charge)
        totalTax = fragmentView.findViewById(R.id.total_tax)
        totalAfterTax = fragmentView.findViewById(R.id.total_after_tax)
        totalRounding = fragmentView.findViewById(R.id.total_rounding)
        totalRounded = fragmentView.findViewById(R.id.total_rounded)
        totalCashless = fragmentView.findViewById(R.id.total_cashless)
        totalCash = fragmentView.findViewById(R.id.total_cash)
        totalVoucher = fragmentView.findViewById(R.id.total_voucher)

        var layoutParams: RecyclerView.LayoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        // The five lists below are set up the same way: each gets a vertical LinearLayoutManager
        // and an adapter over its shared backing list.
        invoiceRecyclerView = fragmentView.findViewById(R.id.recycler_view)
        invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity, this)
        var linearLayoutManager = LinearLayoutManager(
            context!!,
            LinearLayoutManager.VERTICAL,
            false
        )
        invoiceRecyclerView.layoutManager = linearLayoutManager
        invoiceRecyclerView.adapter = invoiceAdapter

        rejectedRecyclerView = fragmentView.findViewById(R.id.rejected_recycler_view)
        rejectedAdapter = RejectedAdapter(rejectedArrayList, context, activity, this)
        var linearLayoutManager2 = LinearLayoutManager(
            context!!,
            LinearLayoutManager.VERTICAL,
            false
        )
        rejectedRecyclerView.layoutManager = linearLayoutManager2
        rejectedRecyclerView.adapter = rejectedAdapter

        voidItemRecyclerView = fragmentView.findViewById(R.id.voided_recycler_view)
        voidItemAdapter = VoidItemAdapter(voidItemArrayList, context, activity, this)
        var linearLayoutManager3 = LinearLayoutManager(
            context!!,
            LinearLayoutManager.VERTICAL,
            false
        )
        voidItemRecyclerView.layoutManager = linearLayoutManager3
        voidItemRecyclerView.adapter = voidItemAdapter

        checkoutUserRecyclerView = fragmentView.findViewById(R.id.user_recycler_view)
        checkoutUserAdapter = CheckoutUserAdapter(checkoutUserArrayList, context, activity, this)
        var linearLayoutManager4 = LinearLayoutManager(
            context!!,
            LinearLayoutManager.VERTICAL,
            false
        )
        checkoutUserRecyclerView.layoutManager = linearLayoutManager4
        checkoutUserRecyclerView.adapter = checkoutUserAdapter

        breakdownRecyclerView = fragmentView.findViewById(R.id.breakdown_recycler_view)
        breakdownAdapter = BreakdownAdapter(breakdownArrayList, context, activity, this)
        var linearLayoutManager5 = LinearLayoutManager(
            context!!,
            LinearLayoutManager.VERTICAL,
            false
        )
        breakdownRecyclerView.layoutManager = linearLayoutManager5
        breakdownRecyclerView.adapter = breakdownAdapter


        // Must run before retrieveInvoice, which reads the cutoff times loaded here.
        retrieveProfile()


        return fragmentView
    }

    private fun retrieveProfile() {

        // The handle may be null, in which case both queries are skipped through the safe calls
        // and every field keeps its default.
        var posdbHandler: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Only the first row is read; any further users are ignored.
        var userCursor: Cursor? = posdbHandler?.getData("select * from user")
        if (userCursor != null) {
            if (userCursor.count>0) {
                if(userCursor.moveToFirst()){
                    userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                    username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
                }
            }
            userCursor.close()
        }

        var checkCursor: Cursor? = posdbHandler?.getData("select * from setting")
        if (checkCursor != null) {
            if (checkCursor.count>0) {
                if(checkCursor.moveToFirst()){
                    device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                    taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // The rate is parsed only when tax is applied, so an empty rate column is
                    // tolerated while the flag is not "YES".
                    if (taxApply == "YES" ) {
                        taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if (serviceChargeApply == "YES") {
                        serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }
                    // Unlike the tax and service-charge rates, the default discount is parsed
                    // without a flag check, so this column must hold a number.
                    discountPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_DEFAULT_DISCOUNT")).toDouble()
                    authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    mainPrintType = checkCursor.getString(checkCursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                    networkPrinterList = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    bluetoothPrintJobOrder = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    // Parsed with toInt, so a value such as "1.0" throws NumberFormatException.
                    printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()


                    pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                    // An empty column keeps the "00:00:00" default, so the window still has valid
                    // bounds.
                    if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START")) != "") {
                        cutoff_time_start = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))
                    }
                    if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END")) != "") {
                        cutoff_time_end = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END"))
                    }
                }
            }
            checkCursor.close()
        }

        // Closed here and reopened by retrieveInvoice, which keeps the handle open only while each
        // method runs.
        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    /**
     * Sends printData to the configured printer on a background IO coroutine while a full-screen,
     * non-cancellable dialog is shown.
     */
    private fun printDailySummary(){
        // The "title" key is present only after retrieveInvoice has built the payload, so this
        // acts as the "report is ready" check.
        if (printData.has("title")) {
            val progressDialog = Dialog(context, R.style.RoundedCornersDialog)
            progressDialog.setContentView(R.layout.dialog_printing_in_progress)
            progressDialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            progressDialog.setCancelable(false)
            progressDialog.show()
            // A new scope is made on each tap and is not tied to the fragment lifecycle, so the
            // print job can keep running after the fragment is gone.
            val lifeCycleScope = CoroutineScope(Dispatchers.IO)
            lifeCycleScope.launch {
                // An empty printer name in either branch skips printing silently, while the dialog
                // is still shown and timed out.
                if (mainPrintType == "BLUETOOTH") {
                    if (bluetoothPrinter != "") {
                        val printSummaryReport = PSummaryReportBluetooth(context!!, activity!!)
                        printSummaryReport.initPrint(bluetoothPrinter,printData)
                    }
                } else {
                    if (networkPrinter != "") {
                        val printSummaryReport = PSummaryReportNetwork(context!!, activity!!)
                        printSummaryReport.initPrint(networkPrinter, printData)
                    }
                }
            }
            // Dismisses the progress dialog when the countdown ends
            val timer = object: CountDownTimer(3000, 1000) {
                // Nothing happens per tick; only the end of the countdown matters.
                override fun onTick(millisUntilFinished: Long) {
                }

                // Closes the dialog after about three seconds whatever the print job's state,
                // because the coroutine does not report back to it.
                override fun onFinish() {
                    progressDialog.dismiss()
                }
            }
            timer.start()
        }
    }

    /**
     * Rebuilds the whole report for selectedDateStr. It works out the cutoff window, sums the
     * COMPLETED invoices in it, groups them by settlement or closing document and by POS user,
     * lists rejected invoices and voided items in the same window, then updates the views and both
     * JSON payloads. It runs on the calling thread and touches views, so it must be called on the
     * main thread.
     */
    fun retrieveInvoice(){
        var posdbHandler: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Everything is reset first so that repeated calls, such as one on each onResume, do not
        // add up totals or duplicate rows.
        invoiceArrayList.clear()
        rejectedArrayList.clear()
        voidItemArrayList.clear()
        checkoutUserArrayList.clear()
        breakdownArrayList.clear()
        // Fresh objects rather than cleared ones, so a reference taken by an earlier email dialog
        // keeps its old data.
        printData = JSONObject()
        preparedData = JSONObject()

        var prepareObject = JSONObject()
        var tempTotalBeforeDiscount = 0.0
        var tempTotalDiscount = 0.0
        var tempTotalAfterDiscount = 0.0
        var tempTotalServiceCharge = 0.0
        var tempTotalTax = 0.0
        var tempTotalAfterTax = 0.0
        var tempTotalRounding = 0.0
        var tempTotalRounded = 0.0
        var cashlessTotal = 0.0
        var cashTotal = 0.0
        var voucherTotal = 0.0
        // Maps a settlement or closing document number to the summed rounded totals of its
        // invoices.
        var breakdownMap: HashMap<String, Double> = HashMap()
        // Maps a POS user name to that user's summed rounded total, kept as a two-decimal string.
        var transactionByUser: HashMap<String, String> = HashMap()

        var itemArray = JSONArray()
        var completed_sales_array = JSONArray()
        var rejected_sales_array = JSONArray()
        var void_item_array = JSONArray()
        var breakdown_array = JSONArray()


        // The parse and format below use the same pattern, so the shifted date comes back in the
        // same yyyy-MM-dd form.
        var locale = Locale.getDefault()
        val formatter3 = SimpleDateFormat("yyyy-MM-dd", locale)
        var startDate = selectedDateStr
        var endDate = selectedDateStr

        // Only the hour of the start cutoff is used; "06:30:00" gives 6. A start time without a
        // numeric hour part throws here.
        var cutoof_hour = cutoff_time_start.split(":")[0].toInt()
        Log.w("CUTOFF_DATE", cutoof_hour.toString())
        // A start hour from 1 to 12 means the business day runs past midnight. For day D with
        // cutoffs 06:00:00 to 05:59:59, the window is D 06:00:00 to D+1 05:59:59.
        if (cutoof_hour in 1..12) {
            var tempDate = formatter3.parse(startDate)
            tempDate = handlerHelper.utilities.addDays(tempDate, 1)
            endDate = formatter3.format(tempDate!!)
        } else if (cutoof_hour in 13..23) {
            var tempDate = formatter3.parse(startDate)
            tempDate = handlerHelper.utilities.minusDays(tempDate, 1)
            startDate = formatter3.format(tempDate!!)
        }

        // Shows the exact bounds used by the queries below, so the user can see how the cutoff
        // shifted the day.
        reportDatetime.text = "Report from $startDate $cutoff_time_start until $endDate $cutoff_time_end"

        // Bounds are built as "date time" strings and compared with CREATED_DATE as text,
        // inclusive at both ends.
        var listCursor: Cursor? = posdbHandler?.getData("select * " +
                " from invoice " +
                " where STATUS = 'COMPLETED' " +
                " and CREATED_DATE >= '" + startDate + " " + cutoff_time_start + "' and CREATED_DATE <= '" + endDate + " " + cutoff_time_end + "' ")
        // An empty result leaves every total at 0.0, the lists empty, and printData still gets its
        // title, so printing an empty summary is allowed.
        if (listCursor != null) {
            if (listCursor.count>0) {
                if(listCursor.moveToFirst()){
                    do {
                        var itemObject = JSONObject()
                        // Each amount column is stored as text and parsed per row; a blank or
                        // non-numeric value throws and stops the whole refresh.
                        tempTotalBeforeDiscount += listCursor.getString(listCursor.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT")).toDouble()
                        tempTotalDiscount += listCursor.getString(listCursor.getColumnIndexOrThrow("DISCOUNT_AMOUNT")).toDouble()
                        tempTotalAfterDiscount += listCursor.getString(listCursor.getColumnIndexOrThrow("AFTER_DISCOUNT_AMOUNT")).toDouble()
                        tempTotalServiceCharge += listCursor.getString(listCursor.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT")).toDouble()
                        tempTotalTax += listCursor.getString(listCursor.getColumnIndexOrThrow("TAX_MOUNT")).toDouble()
                        tempTotalAfterTax += listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT")).toDouble()
                        tempTotalRounding += listCursor.getString(listCursor.getColumnIndexOrThrow("ROUNDING_AMOUNT")).toDouble()
                        tempTotalRounded += listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()
                        val tempPayAmt = listCursor.getString(listCursor.getColumnIndexOrThrow("PAY_AMOUNT")).toDouble()
                        val tempChangeAmt = listCursor.getString(listCursor.getColumnIndexOrThrow("CHANGE_AMOUNT")).toDouble()
                        var tempTotalAmount = tempPayAmt - tempChangeAmt

                        // Every completed invoice must hold a JSON array here; the payment-mode
                        // totals below come from it rather than from the invoice's own amounts.
                        val paymentModeJson = listCursor.getString(listCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                        val paymentModeJsonArray = JSONArray(paymentModeJson)

                        // Rows map ID, DOC_NO, CREATED_DATE, TOTAL_AMOUNT_ROUNDED, an empty fifth
                        // field, STATUS and UPLOAD_STATUS into the row object's fields in that
                        // order, so docDate holds the creation time and amount holds the rounded
                        // total.
                        invoiceArrayList.add(InvoiceArrayList(
                            listCursor.getString(listCursor.getColumnIndexOrThrow("ID")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                            "",
                            listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))
                        ))
                        itemObject.put("Doc No", listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")))
                        itemObject.put("Date", listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_DATE")))
                        // The email row's payment label depends only on REQUIRE_SETTLEMENT, not on
                        // the payment-mode array used for the cash and cashless totals.
                        if (listCursor.getString(listCursor.getColumnIndexOrThrow("REQUIRE_SETTLEMENT")) == "YES") {
                            itemObject.put("Payment Mode", "Cashless")
                        } else {
                            itemObject.put("Payment Mode", "Cash")
                        }
                        itemObject.put("Amount", listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                        itemObject.put("Status", listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")))
                        itemObject.put("Datetime", listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")))
                        itemArray.put(itemObject)

                        // Each payment entry adds its net amount to one bucket; types other than
                        // VOUCHER, CASH and CASHLESS are counted in none of them.
                        for (i in 0 until paymentModeJsonArray.length()) {
                            val paymentModeObject = paymentModeJsonArray.getJSONObject(i)
                            // Net paid is amount minus change minus forfeited. For a CASH entry of
                            // 20.00 with 4.50 change and 0 forfeited, 15.50 is added to cashTotal.
                            var tempPaymentTtl = (paymentModeObject.getString("payment_amount").toDouble() - paymentModeObject.getString("payment_change_amount").toDouble() - paymentModeObject.getString("payment_forfeited_amount").toDouble())
                            if (paymentModeObject.getString("payment_type") == "VOUCHER") {
                                voucherTotal += tempPaymentTtl
                            } else if (paymentModeObject.getString("payment_type") == "CASH") {
                                cashTotal += tempPaymentTtl
                            } else if (paymentModeObject.getString("payment_type") == "CASHLESS") {
                                cashlessTotal += tempPaymentTtl
                            }
                        }

                        // Users are grouped by exact name string, so names that differ only in
                        // case or spacing become separate rows.
                        val posUserName = listCursor.getString(listCursor.getColumnIndexOrThrow("USER_NAME"))
                        // A repeat user is parsed, added to and reformatted with Locale.ROOT so
                        // the stored string stays parseable. A first value of "12.5" followed by
                        // 3.25 becomes "15.75". A first-only user keeps the raw column text.
                        if (transactionByUser.containsKey(posUserName)) {
                            var tTotal = transactionByUser[posUserName]!!.toDouble()
                            tTotal += listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()
                            transactionByUser.put(posUserName, String.format(Locale.ROOT, "%.2f", tTotal))
                        } else {
                            transactionByUser.put(posUserName, listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                        }

                        val completeSalesObject = JSONObject()
                        completeSalesObject.put("doc_no", listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")))
                        completeSalesObject.put("total_amount", listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                        completed_sales_array.put(completeSalesObject)

                        // Cashless invoices are grouped by settlement document and others by
                        // closing document. An invoice whose key column holds null is grouped
                        // under a null key.
                        val requireSettlement =
                            listCursor.getString(listCursor.getColumnIndexOrThrow("REQUIRE_SETTLEMENT"))
                        val settlementNo =
                            listCursor.getString(listCursor.getColumnIndexOrThrow("SETTLEMENT_DOC_NO"))
                        val closingDocNo =
                            listCursor.getString(listCursor.getColumnIndexOrThrow("CLOSING_DOC_NO"))
                        var totalAmount =
                            listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()
                        // Two settled invoices of 10.00 and 5.50 with the same settlement number
                        // end as a single entry of 15.50.
                        if (requireSettlement == "YES") {
                            if (breakdownMap.containsKey(settlementNo)) {
                                var amount = breakdownMap[settlementNo]
                                amount = (amount!! + totalAmount + 0.00)
                                breakdownMap.put(settlementNo, amount)
                            } else {
                                var amount = 0.00
                                amount = (amount + totalAmount + 0.00)
                                breakdownMap.put(settlementNo, amount)
                            }
                        } else {
                            if (breakdownMap.containsKey(closingDocNo)) {
                                var amount = breakdownMap[closingDocNo]
                                amount = (amount!!.toDouble() + totalAmount + 0.00)
                                breakdownMap.put(closingDocNo, amount)
                            } else {
                                var amount = 0.00
                                amount = (amount + totalAmount + 0.00)
                                breakdownMap.put(closingDocNo, amount)
                            }
                        }

                    }while(listCursor.moveToNext())
                }
            }
            listCursor.close()
        }

        // Rejected sales and voided items of the same window, for their own lists only.
        val windowArgs = arrayOf("$startDate $cutoff_time_start", "$endDate $cutoff_time_end")
        // Parameterised query; prepending "REJECTED" gives the three arguments in placeholder
        // order: status, window start, window end. use closes the cursor, and these rows go only
        // to the rejected list, not into any total.
        posdbHandler?.readableDatabase?.rawQuery("select * from invoice where STATUS = ? and CREATED_DATE >= ? and CREATED_DATE <= ?", arrayOf("REJECTED") + windowArgs)?.use {
            while (it.moveToNext()) {
                rejectedArrayList.add(InvoiceArrayList(
                    it.getString(it.getColumnIndexOrThrow("ID")),
                    it.getString(it.getColumnIndexOrThrow("DOC_NO")),
                    it.getString(it.getColumnIndexOrThrow("CREATED_DATE")),
                    it.getString(it.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                    "",
                    it.getString(it.getColumnIndexOrThrow("STATUS")),
                    it.getString(it.getColumnIndexOrThrow("UPLOAD_STATUS"))
                ))
            }
        }
        // Voided items are matched on REJECTED_DATETIME against the same window strings, so they
        // follow the same cutoff rules as invoices.
        posdbHandler?.readableDatabase?.rawQuery("select * from item_rejected where REJECTED_DATETIME >= ? and REJECTED_DATETIME <= ?", windowArgs)?.use {
            while (it.moveToNext()) {
                voidItemArrayList.add(VoidItemArrayList(
                    it.getString(it.getColumnIndexOrThrow("PRODUCT_CODE")),
                    it.getString(it.getColumnIndexOrThrow("PRODUCT_NAME")),
                    it.getString(it.getColumnIndexOrThrow("FINAL_AMOUNT")),
                    it.getString(it.getColumnIndexOrThrow("POS_USER_NAME"))
                ))
            }
        }


        // One pass over the grouping map feeds the on-screen list, the print array and the email
        // array. All three follow HashMap iteration order, not invoice order.
        var email_breakdown_array = JSONArray()
        // Each value is formatted to two decimals only here; the map itself holds raw sums.
        for (key in breakdownMap) {
            breakdownArrayList.add(BreakdownArrayList(
                key.key,
                String.format("%.2f",key.value)
            ))
            var breakdownObject = JSONObject()
            breakdownObject.put("doc_no", key.key)
            breakdownObject.put("total_amount", String.format("%.2f",key.value))
            breakdown_array.put(breakdownObject)

            var breakdownObject2 = JSONObject()
            breakdownObject2.put("Settlement/Closing", key.key)
            breakdownObject2.put("Amount", String.format("%.2f",key.value))
            email_breakdown_array.put(breakdownObject2)
        }
        // On-screen totals use the device's default locale for formatting, as do the payload
        // strings below.
        totalBeforeDiscount.text = String.format("%.2f",tempTotalBeforeDiscount)
        totalDiscount.text = String.format("%.2f",tempTotalDiscount)
        totalAfterDiscount.text = String.format("%.2f",tempTotalAfterDiscount)
        totalServiceCharge.text = String.format("%.2f",tempTotalServiceCharge)
        totalTax.text = String.format("%.2f",tempTotalTax)
        totalAfterTax.text = String.format("%.2f",tempTotalAfterTax)
        totalRounding.text = String.format("%.2f",tempTotalRounding)
        totalRounded.text = String.format("%.2f",tempTotalRounded)
        totalCashless.text = String.format("%.2f",cashlessTotal)
        totalCash.text = String.format("%.2f",cashTotal)
        totalVoucher.text = String.format("%.2f",voucherTotal)

        // Labels here become the visible keys of the email preview, while printData uses
        // snake_case keys for the print classes.
        prepareObject.put("Transaction Date", selectedDateStr)
        prepareObject.put("Total Before Discount", String.format("%.2f",tempTotalBeforeDiscount))
        prepareObject.put("Total Discount", String.format("%.2f",tempTotalDiscount))
        prepareObject.put("Total After Discount", String.format("%.2f",tempTotalAfterDiscount))
        prepareObject.put("Total Service Charge", String.format("%.2f",tempTotalServiceCharge))
        prepareObject.put("Total Tax", String.format("%.2f",tempTotalTax))
        prepareObject.put("Total After Tax", String.format("%.2f",tempTotalAfterTax))
        prepareObject.put("Total Rounding", String.format("%.2f",tempTotalRounding))
        prepareObject.put("Total (Rounded)", String.format("%.2f",tempTotalRounded))
        prepareObject.put("Total Cashless", String.format("%.2f",cashlessTotal))
        prepareObject.put("Total Cash", String.format("%.2f",cashTotal))
        prepareObject.put("Total Voucher", String.format("%.2f",voucherTotal))

        // preparedData points to this same object, so the breakdown and users arrays added to
        // prepareObject further down also appear in preparedData.
        preparedData = prepareObject

        // Setting "title" is what lets printDailySummary proceed; the window bounds are passed as
        // full "date time" strings.
        printData.put("title","Daily Summary")
        printData.put("date_from", "$startDate $cutoff_time_start")
        printData.put("date_to", "$endDate $cutoff_time_end")
        printData.put("before_discount_total", String.format("%.2f",tempTotalBeforeDiscount))
        printData.put("discount_total", String.format("%.2f",tempTotalDiscount))
        printData.put("after_discount_total", String.format("%.2f",tempTotalAfterDiscount))
        printData.put("service_charge_total", String.format("%.2f",tempTotalServiceCharge))
        printData.put("tax_total", String.format("%.2f",tempTotalTax))
        printData.put("after_tax_total", String.format("%.2f",tempTotalAfterTax))
        printData.put("rounding_total", String.format("%.2f",tempTotalRounding))
        printData.put("rounded_total", String.format("%.2f",tempTotalRounded))
        printData.put("cashless_total", String.format("%.2f",cashlessTotal))
        printData.put("cash_total", String.format("%.2f",cashTotal))
        printData.put("voucher_total", String.format("%.2f",voucherTotal))
        // User totals feed three places in one pass: the checkout list and separate print and
        // email arrays with different key names.
        var print_user_array = JSONArray()
        var email_user_array = JSONArray()
        // Values are the two-decimal or raw strings built above, copied as they are with no
        // further formatting.
        for (key in transactionByUser) {
            checkoutUserArrayList.add(CheckoutUserArrayList(
                key.key,
                key.value
            ))
            var userObj = JSONObject()
            userObj.put("pos_user_name", key.key)
            userObj.put("total_amount", key.value)
            print_user_array.put(userObj)

            var userObj2 = JSONObject()
            userObj2.put("User", key.key)
            userObj2.put("Amount", key.value)
            email_user_array.put(userObj2)
        }
        // The print payload carries arrays under these five keys; "rejected" and "void_items" are
        // filled from JSON arrays built in this method, while the on-screen rejected and voided
        // lists come from the separate queries above.
        printData.put("breakdown", breakdown_array)
        printData.put("users", print_user_array)
        printData.put("sales", completed_sales_array)
        printData.put("rejected", rejected_sales_array)
        printData.put("void_items", void_item_array)

        prepareObject.put("breakdown", email_breakdown_array)
        prepareObject.put("users", email_user_array)

        // Full refreshes are needed because the backing lists were cleared and refilled in place,
        // with no per-item change notices.
        invoiceAdapter.notifyDataSetChanged()
        rejectedAdapter.notifyDataSetChanged()
        voidItemAdapter.notifyDataSetChanged()
        checkoutUserAdapter.notifyDataSetChanged()
        breakdownAdapter.notifyDataSetChanged()

        // Closed at the end, so the cursors opened above must all be finished by this point; the
        // two use blocks and the explicit close ensure that.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Refreshes the report each time the fragment returns to the foreground, after onCreateView
     * has loaded the settings.
     */
    override fun onResume() {
        super.onResume()
        retrieveInvoice()
    }



    /**
     * List of completed invoices. It reads the fragment's list directly and colours the status and
     * upload status per row.
     */
    private class InvoiceAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<InvoiceAdapter.MyViewHolder>() {
        /**
         * Replaced in init by the list passed in, so the adapter and the fragment share one list.
         */
        private var dataSet = ArrayList<InvoiceArrayList>()

        val count: Int
            get() = dataSet.size

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): InvoiceAdapter.MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return InvoiceAdapter.MyViewHolder(layoutInflater, parent)
        }

        /**
         * Every colour is set on each bind, including the reset branches, because recycled holders
         * keep the colours of their previous row.
         */
        override fun onBindViewHolder(holder: InvoiceAdapter.MyViewHolder , position: Int) {
            holder.docno?.text = dataSet[position].docNo
            holder.date?.text = dataSet[position].docDate
            holder.amount?.text = dataSet[position].amount
            holder.totalAmount?.text = dataSet[position].totalAmount
            holder.status?.text = dataSet[position].status
            // "REJECTED" shows in the primary colour and any other status in blue; the completed
            // query makes the blue branch the one used here.
            if (dataSet[position].status == "REJECTED") {
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            } else {
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }
            holder.uploadStatus?.text = dataSet[position].uploadStatus
            if (dataSet[position].uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                // Rows not marked "YES" get back the text colours the layout started with, which
                // were saved when the holder was created.
                holder.uploadStatusColors?.let { holder.uploadStatus?.setTextColor(it) }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.count()
        }

        /**
         * Inflates list_invoice_2 and looks up its views once per holder; any view missing from
         * the layout stays null, and its binds are skipped through the safe calls.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_invoice_2,
            parent, false)) {
            var card: MaterialCardView? = null
            var docno: TextView? = null
            var date: TextView? = null
            var amount: TextView? = null
            var totalAmount: TextView? = null
            var status: TextView? = null
            var uploadStatus: TextView? = null
            /**
             * Read in init right after uploadStatus is found, before any bind changes it, so it
             * holds the layout's default colours.
             */
            var uploadStatusColors: ColorStateList? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                docno = itemView.findViewById(R.id.document_no)
                date = itemView.findViewById(R.id.datetime)
                amount = itemView.findViewById(R.id.amount)
                totalAmount = itemView.findViewById(R.id.total_amount)
                status = itemView.findViewById(R.id.status)
                uploadStatus = itemView.findViewById(R.id.upload_status)
                uploadStatusColors = uploadStatus?.textColors

            }

        }

    }
    /**
     * Plain row holder for invoices, shared by the completed and rejected lists.
     */
    class InvoiceArrayList {
        var id: String = ""
        var docNo: String = ""
        var docDate: String = ""
        var amount: String = ""
        var totalAmount: String = ""
        var status: String = ""
        var uploadStatus: String = ""
        constructor(id: String, docNo: String, docDate: String, amount: String, totalAmount: String, status: String, uploadStatus: String){
            this.id = id
            this.docNo = docNo
            this.docDate = docDate
            this.amount = amount
            this.totalAmount = totalAmount
            this.status = status
            this.uploadStatus = uploadStatus
        }

    }

    /**
     * Same binding as InvoiceAdapter for the rejected-invoice list; here status is "REJECTED", so
     * it shows in the primary colour.
     */
    private class RejectedAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<RejectedAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<InvoiceArrayList>()

        val count: Int
            get() = dataSet.size

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RejectedAdapter.MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return RejectedAdapter.MyViewHolder(layoutInflater, parent)
        }

        override fun onBindViewHolder(holder: RejectedAdapter.MyViewHolder , position: Int) {
            holder.docno?.text = dataSet[position].docNo
            holder.date?.text = dataSet[position].docDate
            holder.amount?.text = dataSet[position].amount
            holder.totalAmount?.text = dataSet[position].totalAmount
            holder.status?.text = dataSet[position].status
            if (dataSet[position].status == "REJECTED") {
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            } else {
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }
            holder.uploadStatus?.text = dataSet[position].uploadStatus
            if (dataSet[position].uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                // Resets to the holder's saved default colours; see the uploadStatusColors
                // property below for when it is captured.
                holder.uploadStatus?.setTextColor(holder.uploadStatusColors)
            }
        }

        override fun getItemCount(): Int {
            return dataSet.count()
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_invoice_2,
            parent, false)) {
            var card: MaterialCardView? = null
            var docno: TextView? = null
            var date: TextView? = null
            var amount: TextView? = null
            var totalAmount: TextView? = null
            var status: TextView? = null
            var uploadStatus: TextView? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                docno = itemView.findViewById(R.id.document_no)
                date = itemView.findViewById(R.id.datetime)
                amount = itemView.findViewById(R.id.amount)
                totalAmount = itemView.findViewById(R.id.total_amount)
                status = itemView.findViewById(R.id.status)
                uploadStatus = itemView.findViewById(R.id.upload_status)

            }
            /**
             * Property initialisers and init blocks run in declaration order, so this runs after
             * init has set uploadStatus and captures its original colours.
             */
            val uploadStatusColors = uploadStatus?.textColors

        }
    }

    /**
     * List of voided items from item_rejected, showing code, name, POS user and amount.
     */
    private class VoidItemAdapter(private val list: ArrayList<VoidItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<VoidItemAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<VoidItemArrayList>()

        val count: Int
            get() = dataSet.size

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): VoidItemAdapter.MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return VoidItemAdapter.MyViewHolder(layoutInflater, parent)
        }

        /**
         * Plain text binds with no colour changes, so recycled holders need no reset.
         */
        override fun onBindViewHolder(holder: VoidItemAdapter.MyViewHolder , position: Int) {
            holder.code?.text = dataSet[position].code
            holder.name?.text = dataSet[position].name
            holder.posUserName?.text = dataSet[position].posUsername
            holder.amount?.text = dataSet[position].amount
        }

        override fun getItemCount(): Int {
            return dataSet.count()
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_invoice_item_summary,
            parent, false)) {
            var card: MaterialCardView? = null
            var code: TextView? = null
            var name: TextView? = null
            var posUserName: TextView? = null
            var amount: TextView? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                posUserName = itemView.findViewById(R.id.pos_user_name)
                amount = itemView.findViewById(R.id.amount)
            }

        }
    }
    /**
     * Row holder for a voided item; the constructor order is code, name, amount, user, while the
     * bind shows user before amount.
     */
    class VoidItemArrayList {
        var code: String = ""
        var name: String = ""
        var amount: String = ""
        var posUsername: String = ""
        constructor(code: String, name: String, amount: String, posUsername: String){
            this.code = code
            this.name = name
            this.amount = amount
            this.posUsername = posUsername
        }

    }

    /**
     * List of per-user totals built from the transactionByUser map in retrieveInvoice.
     */
    private class CheckoutUserAdapter(private val list: ArrayList<CheckoutUserArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<CheckoutUserAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<CheckoutUserArrayList>()

        val count: Int
            get() = dataSet.size

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CheckoutUserAdapter.MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return CheckoutUserAdapter.MyViewHolder(layoutInflater, parent)
        }

        override fun onBindViewHolder(holder: CheckoutUserAdapter.MyViewHolder , position: Int) {
            holder.name?.text = dataSet[position].name
            holder.amount?.text = dataSet[position].amount
        }

        override fun getItemCount(): Int {
            return dataSet.count()
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_checkout_user,
            parent, false)) {
            var card: MaterialCardView? = null
            var name: TextView? = null
            var amount: TextView? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                name = itemView.findViewById(R.id.name)
                amount = itemView.findViewById(R.id.amount)
            }

        }
    }
    /**
     * Name and two-decimal amount string for one POS user.
     */
    class CheckoutUserArrayList {
        var name: String = ""
        var amount: String = ""
        constructor(name: String, amount: String){
            this.name = name
            this.amount = amount
        }

    }

    /**
     * List of settlement or closing document totals, in the map's iteration order.
     */
    private class BreakdownAdapter(private val list: ArrayList<BreakdownArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment): RecyclerView.Adapter<BreakdownAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<BreakdownArrayList>()

        val count: Int
            get() = dataSet.size

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BreakdownAdapter.MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return BreakdownAdapter.MyViewHolder(layoutInflater, parent)
        }

        override fun onBindViewHolder(holder: BreakdownAdapter.MyViewHolder , position: Int) {
            holder.name?.text = dataSet[position].name
            holder.amount?.text = dataSet[position].amount
        }

        override fun getItemCount(): Int {
            return dataSet.count()
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_breakdown,
            parent, false)) {
            var card: MaterialCardView? = null
            var name: TextView? = null
            var amount: TextView? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                name = itemView.findViewById(R.id.name)
                amount = itemView.findViewById(R.id.amount)
            }

        }
    }
    /**
     * Document number and two-decimal total for one settlement or closing group.
     */
    class BreakdownArrayList {
        var name: String = ""
        var amount: String = ""
        constructor(name: String, amount: String){
            this.name = name
            this.amount = amount
        }

    }
}
