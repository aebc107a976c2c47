/*
 * Builds a sales summary for a chosen date range from the local POS database, shows it as totals
 * and five lists, and can send it to a printer or an email preview. onCreateView wires the views,
 * adapters and buttons, then loads device and stall settings through retrieveProfile. onResume and
 * each date-range pick call retrieveInvoice, which widens the range by the stall's cutoff times,
 * queries the invoice and item_rejected tables, and rebuilds the lists, labels and JSON payloads
 * in one pass. The five ArrayLists are shared by reference with their adapters, so retrieveInvoice
 * clears and refills them and then notifies the adapters. preparedData feeds the email button, and
 * printData feeds printMonthlySummary, which hands it to a Bluetooth or network printer class on
 * an IO coroutine.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PSummaryReportBluetooth
import my.com.jallevo.pkopitiam.elite.print.PSummaryReportNetwork
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The order of calls matters here: onCreateView must run retrieveProfile before any
 * retrieveInvoice call, because the cutoff times it loads decide the query window. The Android
 * lifecycle keeps that order, since onCreateView always runs before onResume.
 */
class ChildFragmentReportMonthlySummary : Fragment() {
    /**
     * Both are set in onCreateView from requireContext and requireActivity. Reading either one
     * before the view is created throws UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var fragmentFrame: FrameLayout
    /**
     * This field serves as the label and as the tap target that opens the range picker. Its text
     * is copied into the email payload as "Transaction Date", so the email shows the dates the
     * user picked, not the window widened by the cutoff.
     */
    lateinit var dateRange : EditText

    private lateinit var totalBeforeDiscount : TextView
    private lateinit var totalDiscount : TextView
    private lateinit var totalAfterDiscount : TextView
    private lateinit var totalServiceCharge : TextView
    private lateinit var totalTax : TextView
    private lateinit var totalAfterTax : TextView
    private lateinit var totalRounding : TextView
    private lateinit var totalRounded : TextView
    private lateinit var totalCashless : TextView
    private lateinit var totalCash : TextView
    private lateinit var totalVoucher : TextView
    private lateinit var reportDatetime : TextView

    private lateinit var invoiceAdapter : InvoiceAdapter
    private lateinit var invoiceRecyclerView: RecyclerView

    private lateinit var rejectedAdapter : RejectedAdapter
    private lateinit var rejectedRecyclerView: RecyclerView

    private lateinit var voidItemAdapter : VoidItemAdapter
    private lateinit var voidItemRecyclerView: RecyclerView

    private lateinit var checkoutUserAdapter : CheckoutUserAdapter
    private lateinit var checkoutUserRecyclerView: RecyclerView

    private lateinit var breakdownAdapter : BreakdownAdapter
    private lateinit var breakdownRecyclerView: RecyclerView

    private lateinit var buttonEmail : MaterialButton
    private lateinit var buttonPrint : MaterialButton

    /**
     * These hold "yyyy-MM-dd" strings for the user's chosen first and last day. They start as
     * today's date and are replaced only by OnDateRangeSelected. retrieveInvoice reads them but
     * never writes them, so the cutoff shift does not build up over repeated runs.
     */
    var searchDateStart = ""
    var searchDateEnd = ""
    /**
     * Each list is handed to its adapter as the same object, not a copy. It must therefore be
     * cleared and refilled in place; assigning a new list here would leave the adapter showing the
     * old one.
     */
    private val invoiceArrayList = ArrayList<InvoiceArrayList>()
    private val rejectedArrayList = ArrayList<InvoiceArrayList>()
    private val voidItemArrayList = ArrayList<VoidItemArrayList>()
    private val checkoutUserArrayList = ArrayList<CheckoutUserArrayList>()
    private val breakdownArrayList = ArrayList<BreakdownArrayList>()

    /**
     * These are read from the first row of the user table by retrieveProfile.
     */
    private var userId = ""
    private var username = ""
    private var authorizePassword = ""

    /**
     * These come from the setting table. The two percentages stay 0.0 unless their matching flag
     * reads exactly "YES".
     */
    private var serviceChargeApply = "NO"
    private var serviceChargePercentage = 0.0
    private var taxApply = "NO"
    private var taxPercentage = 0.0
    private var discountPercentage = 0.0
    /**
     * This value picks the print route. "BLUETOOTH" uses bluetoothPrinter, and every other value,
     * including empty, uses networkPrinter.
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
     * The defaults span a full calendar day. retrieveProfile replaces them only with non-empty
     * values, and retrieveInvoice expects the "HH:mm:ss" layout because it takes the hour as the
     * text before the first colon.
     */
    private var cutoff_time_start = "00:00:00"
    private var cutoff_time_end = "23:59:59"

    /**
     * Both objects are replaced on every retrieveInvoice. printData has a "title" key only after
     * at least one run, and printMonthlySummary relies on that.
     */
    private var preparedData = JSONObject()
    private var printData = JSONObject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without a parent, so layout params from the root element are not
        // applied against the container.
        var view = inflater.inflate(R.layout.child_fragment_report_monthly_summary, null)
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)
        fragmentFrame = view.findViewById<FrameLayout>(R.id.fragment_frame)

        reportDatetime = view.findViewById(R.id.report_datetime)
        dateRange = view.findViewById(R.id.date_range)
        dateRange.setOnClickListener {
            // The picker opens with today selected as both ends of the range. Its result arrives
            // through OnDateRangeSelected, which also starts the reload.
            val now: Calendar = Calendar.getInstance()
            val dateRangePicker: MaterialDatePicker<androidx.core.util.Pair<Long, Long>> =
                MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select invoice dates")
                    .setSelection(Pair(now.timeInMillis, now.timeInMillis))
                    .build()
            dateRangePicker.show(childFragmentManager, "DATE")
            dateRangePicker.addOnPositiveButtonClickListener(
                OnDateRangeSelected()
            )
        }

        // This pattern has no explicit time zone, so the first load uses today's date in the
        // device's default zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        searchDateStart = sdf.format(Date())
        searchDateEnd = sdf.format(Date())
        var date_range = "From ${searchDateStart} Until ${searchDateEnd}"
        dateRange.setText(date_range)

        buttonEmail = view.findViewById(R.id.email_button)
        // The preview gets whatever preparedData holds when the button is tapped, which is the
        // result of the latest retrieveInvoice run.
        buttonEmail.setOnClickListener {
            val dataBottomDialogFragment: DialogFragmentEmailPreview = DialogFragmentEmailPreview.newInstance("Monthly Summary", preparedData)
            dataBottomDialogFragment.show(childFragmentManager, "EMAIL_VIEW")
        }
        buttonPrint = view.findViewById(R.id.print_button)
        buttonPrint.setOnClickListener {
            printMonthlySummary()
        }

        totalBeforeDiscount = view.findViewById(R.id.total_before_discount)
        totalDiscount = view.findViewById(R.id.total_discount)
        totalAfterDiscount = view.findViewById(R.id.total_after_discount)
        totalServiceCharge = view.findViewById(R.id.total_service_charge)
        totalTax = view.findViewById(R.id.total_tax)
        totalAfterTax = view.findViewById(R.id.total_after_tax)
        totalRounding = view.findViewById(R.id.total_rounding)
        totalRounded = view.findViewById(R.id.total_rounded)

        totalCashless = view.findViewById(R.id.total_cashless)
        totalCash = view.findViewById(R.id.total_cash)
        totalVoucher = view.findViewById(R.id.total_voucher)

        var lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

        invoiceRecyclerView = view.findViewById(R.id.recycler_view)
        // Each adapter gets the fragment's own list object. This sharing is what makes
        // notifyDataSetChanged in retrieveInvoice enough to refresh the screen.
        invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity, this)
        var linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        invoiceRecyclerView.layoutManager = linearLayoutManager
        invoiceRecyclerView.adapter = invoiceAdapter



        rejectedRecyclerView = view.findViewById(R.id.rejected_recycler_view)
        rejectedAdapter = RejectedAdapter(rejectedArrayList, context, activity, this)
        var linearLayoutManager2 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rejectedRecyclerView.layoutManager = linearLayoutManager2
        rejectedRecyclerView.adapter = rejectedAdapter

        voidItemRecyclerView = view.findViewById(R.id.voided_recycler_view)
        voidItemAdapter = VoidItemAdapter(voidItemArrayList, context, activity, this)
        var linearLayoutManager3 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        voidItemRecyclerView.layoutManager = linearLayoutManager3
        voidItemRecyclerView.adapter = voidItemAdapter

        checkoutUserRecyclerView = view.findViewById(R.id.user_recycler_view)
        checkoutUserAdapter = CheckoutUserAdapter(checkoutUserArrayList, context, activity, this)
        var linearLayoutManager4 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        checkoutUserRecyclerView.layoutManager = linearLayoutManager4
        checkoutUserRecyclerView.adapter = checkoutUserAdapter

        breakdownRecyclerView = view.findViewById(R.id.breakdown_recycler_view)
        breakdownAdapter = BreakdownAdapter(breakdownArrayList, context, activity, this)
        var linearLayoutManager5 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        breakdownRecyclerView.layoutManager = linearLayoutManager5
        breakdownRecyclerView.adapter = breakdownAdapter

        // Only the settings load here. The first retrieveInvoice call comes from onResume, after
        // the cutoff times have been set.
        retrieveProfile()

        return view
    }

    private fun retrieveProfile() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val userCursor: Cursor? = posDB?.getData("select * from user")
        if (userCursor != null) {
            // Only the first row is used, even if the table holds more.
            if (userCursor.count > 0 && userCursor.moveToFirst()) {
                userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
            }
            userCursor.close()
        }
        val checkCursor: Cursor? = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
                device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                // The tax and service charge percentages are read only when their flag is "YES",
                // so a blank percentage column is tolerated when the flag is off.
                if (taxApply == "YES") {
                    taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                }
                serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if (serviceChargeApply == "YES") {
                    serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                }
                // The default discount is parsed whatever the flags say, so this column must
                // always hold a number.
                discountPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_DEFAULT_DISCOUNT")).toDouble()
                authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                mainPrintType = checkCursor.getString(checkCursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                networkPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                networkPrinterList = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                bluetoothPrintJobOrder = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
                pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
                paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                // An empty cutoff column keeps the default, so a stall with no cutoff set reports
                // whole calendar days.
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START")) != "") {
                    cutoff_time_start = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))
                }
                if (checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END")) != "") {
                    cutoff_time_end = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END"))
                }
            }
            checkCursor.close()
        }

        // Both cursors are closed before this point, so the database can be released.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Converts the picker's range into the two search dates and reloads the report.
     */
    private inner class OnDateRangeSelected : MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>> {

        override fun onPositiveButtonClick(selection: androidx.core.util.Pair<Long, Long>) {
            // The old values are cleared first, so the fields never keep a stale date.
            searchDateStart = ""
            searchDateEnd = ""

            // The picker hands back UTC milliseconds
            val cGMT: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            val locale = Locale.getDefault()
            val formatter4 = SimpleDateFormat("yyyy-MM-dd", locale)
            formatter4.timeZone = cGMT.timeZone
            // Both ends of the selection are force-unwrapped, so a null bound throws instead of
            // producing an empty date.
            cGMT.timeInMillis = selection?.first!!
            searchDateStart = formatter4.format(cGMT.time)

            cGMT.timeInMillis = selection?.second!!
            searchDateEnd = formatter4.format(cGMT.time)

            var date_range = "From ${searchDateStart} Until ${searchDateEnd}"
            dateRange.setText(date_range)

            // This runs the full rebuild right away, so the lists, totals and both payloads match
            // the new range.
            retrieveInvoice()

        }
    }

    /**
     * Does nothing until retrieveInvoice has filled printData. Otherwise it shows a blocking
     * "printing" dialog, starts the print job off the main thread, and closes the dialog on a
     * fixed three-second timer. The timer does not wait for the printer, and the dialog also
     * appears when the chosen printer name is empty and nothing is sent.
     */
    private fun printMonthlySummary() {
        if (printData.has("title")) {
            var dia1 = Dialog(context, R.style.RoundedCornersDialog)
            dia1.setContentView(R.layout.dialog_printing_in_progress)
            val window1: Window = dia1.window!!
            window1.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            // The dialog cannot be cancelled, so PrintDialogTimer is the only thing that closes
            // it.
            dia1.setCancelable(false)
            dia1.show()

            // Each tap creates a new scope on the IO dispatcher. The printer classes therefore do
            // their I/O off the UI thread, and the job is not tied to the dialog or to the
            // fragment.
            val lifeCycleScope = CoroutineScope(Dispatchers.IO)
            lifeCycleScope.launch {
                // Only the exact value "BLUETOOTH" selects Bluetooth; every other print type falls
                // through to the network printer.
                if (mainPrintType == "BLUETOOTH") {
                    if (bluetoothPrinter != "") {
                        val printSummaryReportBluetooth  = PSummaryReportBluetooth (context, activity)
                        printSummaryReportBluetooth .initPrint(bluetoothPrinter, printData)
                    }
                } else {
                    if (networkPrinter != "") {
                        val printSummaryReportNetwork = PSummaryReportNetwork(context, activity)
                        printSummaryReportNetwork.initPrint(networkPrinter, printData)
                    }
                }
            }

            // The timer starts right after the launch returns, so the three seconds count from the
            // tap, not from the end of printing.
            var printDialogTimer = PrintDialogTimer(dia1)
            printDialogTimer.start()
        }
    }

    /**
     * This timer runs for 3000 ms and ticks every 1000 ms. The ticks do nothing, and only onFinish
     * acts, by dismissing the dialog it was given.
     */
    private inner class PrintDialogTimer(var dialog: Dialog) : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            dialog.dismiss()
        }
    }

    /**
     * Rebuilds the whole report for searchDateStart to searchDateEnd, shifted by the cutoff. It
     * sums completed invoices into the totals, splits their payments by type, groups amounts by
     * POS user and by settlement or closing document, and fills the rejected and voided lists from
     * their own queries. It then writes the labels, replaces preparedData and printData, and
     * notifies every adapter. It must run on the main thread, because it sets view text and
     * notifies adapters directly.
     */
    fun retrieveInvoice() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        // The lists are cleared before the queries run. An empty result then shows empty lists
        // instead of the previous range's rows.
        invoiceArrayList.clear()
        rejectedArrayList.clear()
        voidItemArrayList.clear()
        checkoutUserArrayList.clear()
        breakdownArrayList.clear()

        // New objects replace the old ones instead of being cleared. A preview or print already
        // holding the old object keeps its data unchanged.
        printData = JSONObject()
        preparedData = JSONObject()
        var prepareObject =JSONObject()

        // All totals start at 0.0, so a range with no completed invoices shows "0.00" everywhere.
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

        // The per-user totals are stored as text. The first invoice keeps the column's raw string,
        // and later ones are re-added and reformatted to two decimals.
        var transactionByUser = HashMap<String, String>()

        var completedSalesArray = JSONArray()
        var rejectedSalesArray = JSONArray()
        var voidItemArray = JSONArray()

        val locale = Locale.getDefault()
        val formatter3 = SimpleDateFormat("yyyy-MM-dd", locale)

        // These are local copies, so the cutoff shift below never changes the user's chosen dates.
        var startDate = searchDateStart
        var endDate = searchDateEnd

        // Only the hour of the start cutoff matters. "00:00:00" gives 0, which matches neither
        // branch, so the window stays from the first day 00:00:00 to the last day at
        // cutoff_time_end.
        var cutoof_hour = cutoff_time_start.split(":")[0].toInt()

        // A morning cutoff extends the range into the next day, an afternoon cutoff starts it a day earlier
        if (cutoof_hour in 1..12) {
            // Example: picking days D1 to D2 with a 06:00:00 to 05:59:59 cutoff moves endDate to
            // D2+1, giving the window D1 06:00:00 to D2+1 05:59:59.
            var tempDate = formatter3.parse(searchDateEnd)
            var tempDate1 = handlerHelper.getUtilities().addDays(tempDate, 1)
            endDate = formatter3.format(tempDate1!!)
        } else if (cutoof_hour in 13..23) {
            // Example: with an 18:00:00 to 17:59:59 cutoff, startDate moves back to D1−1, giving
            // the window D1−1 18:00:00 to D2 17:59:59.
            var tempDate = formatter3.parse(searchDateStart)
            var tempDate1 = handlerHelper.getUtilities().minusDays(tempDate, 1)
            startDate = formatter3.format(tempDate1!!)
        }
        // The label shows the shifted window actually queried, which can differ from the dateRange
        // text.
        reportDatetime.setText("Report from ${startDate} ${cutoff_time_start} until ${endDate} ${cutoff_time_end}")

        // This map is keyed by settlement or closing document number and holds the summed rounded
        // totals of that document's invoices.
        var breakdownMap = HashMap<String, Double>()
        val itemArray = JSONArray()

        // CREATED_DATE is compared as text against "yyyy-MM-dd HH:mm:ss" bounds, so the range is
        // correct only when the column uses that same zero-padded layout. Both ends are inclusive.
        val listCursor: Cursor? = posDB?.getData("select *  from invoice " +
                " where STATUS = 'COMPLETED' " +
                " and CREATED_DATE >= '${startDate} ${cutoff_time_start}' and CREATED_DATE <= '${endDate} ${cutoff_time_end}' ")
        if (listCursor != null) {
            if (listCursor.count > 0 && listCursor.moveToFirst()) {
                do {
                    var itemObject = JSONObject()

                    // Every money column is stored as text and parsed per row. A non-numeric value
                    // throws and stops the rebuild with the cursor still open.
                    tempTotalBeforeDiscount += listCursor.getString(listCursor.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT")).toDouble()
                    tempTotalDiscount += listCursor.getString(listCursor.getColumnIndexOrThrow("DISCOUNT_AMOUNT")).toDouble()
                    tempTotalAfterDiscount += listCursor.getString(listCursor.getColumnIndexOrThrow("AFTER_DISCOUNT_AMOUNT")).toDouble()
                    tempTotalServiceCharge += listCursor.getString(listCursor.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT")).toDouble()
                    tempTotalTax += listCursor.getString(listCursor.getColumnIndexOrThrow("TAX_MOUNT")).toDouble()
                    tempTotalAfterTax += listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT")).toDouble()
                    tempTotalRounding += listCursor.getString(listCursor.getColumnIndexOrThrow("ROUNDING_AMOUNT")).toDouble()
                    tempTotalRounded += listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()

                    var tempPayAmt = listCursor.getString(listCursor.getColumnIndexOrThrow("PAY_AMOUNT")).toDouble()
                    var tempChangeAmt = listCursor.getString(listCursor.getColumnIndexOrThrow("CHANGE_AMOUNT")).toDouble()

                    var tempTtlInvoice = tempPayAmt - tempChangeAmt

                    var paymentModeString = listCursor.getString(listCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                    // PAYMENT_MODE_JSON must parse as a JSON array. An empty array adds nothing to
                    // the cash, cashless or voucher totals.
                    var paymentModeArray = JSONArray(paymentModeString)

                    // The list row takes CREATED_DATE as its date and TOTAL_AMOUNT_ROUNDED as its
                    // amount, and leaves totalAmount empty.
                    invoiceArrayList.add(
                        InvoiceArrayList(
                            listCursor.getString(listCursor.getColumnIndexOrThrow("ID")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                            "",
                            listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")),
                            listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))
                        )
                    )

                    itemObject.put("Doc No", listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")))
                    itemObject.put("Date", listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_DATE")))
                    if (listCursor.getString(listCursor.getColumnIndexOrThrow("REQUIRE_SETTLEMENT")) == "YES") {
                        itemObject.put("Payment Mode", "Cashless")
                    } else {
                        itemObject.put("Payment Mode", "Cash")
                    }
                    itemObject.put("Amount", listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                    itemObject.put("Status", listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")))
                    itemObject.put("Datetime", listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")))
                    itemArray.put(itemObject)

                    // Each payment line adds amount minus change minus forfeited to its type's
                    // total. For example, 50.00 paid as "CASH" with 7.50 change and 0 forfeited
                    // adds 42.50 to cash. Any other payment_type is counted in none of the three
                    // totals.
                    for (i in 0 until paymentModeArray.length()) {
                        var paymentModeObject = paymentModeArray.getJSONObject(i)
                        var tempPaymentTtl = paymentModeObject.getString("payment_amount").toDouble() -
                                paymentModeObject.getString("payment_change_amount").toDouble() -
                                paymentModeObject.getString("payment_forfeited_amount").toDouble()
                        if (paymentModeObject.getString("payment_type") == "VOUCHER") {
                            voucherTotal += tempPaymentTtl
                        } else if (paymentModeObject.getString("payment_type") == "CASH") {
                            cashTotal += tempPaymentTtl
                        } else if (paymentModeObject.getString("payment_type") == "CASHLESS") {
                            cashlessTotal += tempPaymentTtl
                        }
                    }

                    var posUser = listCursor.getString(listCursor.getColumnIndexOrThrow("USER_NAME"))
                    if (transactionByUser.containsKey(posUser)) {
                        var tTotal = transactionByUser.get(posUser)!!.toDouble() + listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()
                        transactionByUser.put(posUser, "%.2f".format(Locale.ROOT, tTotal))
                    } else {
                        transactionByUser.put(posUser, listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                    }

                    // Each completed invoice also goes into the printed "sales" array as its doc
                    // number and rounded total.
                    var completedSalesObject = JSONObject()
                    completedSalesObject.put("doc_no", listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")))
                    completedSalesObject.put("total_amount", listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                    completedSalesArray.put(completedSalesObject)

                    // Invoices that need settlement are grouped under SETTLEMENT_DOC_NO, and all
                    // others under CLOSING_DOC_NO. Two invoices of 12.00 and 8.50 with the same
                    // settlement number leave 20.50 under that key.
                    var requiredSettlement = listCursor.getString(listCursor.getColumnIndexOrThrow("REQUIRE_SETTLEMENT"))
                    var settlementNo = listCursor.getString(listCursor.getColumnIndexOrThrow("SETTLEMENT_DOC_NO"))
                    var closingNo = listCursor.getString(listCursor.getColumnIndexOrThrow("CLOSING_DOC_NO"))
                    var tempAmtRounded = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble()
                    if (requiredSettlement == "YES") {
                        if (breakdownMap.containsKey(settlementNo)) {
                            var tempAmount = breakdownMap.get(settlementNo)!!
                            tempAmount = tempAmount + tempAmtRounded + 0.0
                            breakdownMap.put(settlementNo, tempAmount)
                        } else {
                            var tempAmount = 0.0
                            tempAmount = tempAmount + tempAmtRounded + 0.0
                            breakdownMap.put(settlementNo, tempAmount)
                        }
                    } else {
                        if (breakdownMap.containsKey(closingNo)) {
                            var tempAmount = breakdownMap.get(closingNo)!!
                            tempAmount = tempAmount + tempAmtRounded + 0.0
                            breakdownMap.put(closingNo, tempAmount)
                        } else {
                            var tempAmount = 0.0
                            tempAmount = tempAmount + tempAmtRounded + 0.0
                            breakdownMap.put(closingNo, tempAmount)
                        }
                    }

                } while (listCursor.moveToNext())
            }
            // The cursor is closed only here, after every row has been read.
            listCursor.close()
        }

        // Rejected sales and voided items of the same window, for their own lists only.
        val windowArgs = arrayOf("$startDate $cutoff_time_start", "$endDate $cutoff_time_end")
        // This query uses bound arguments with the same inclusive window. `use` closes the cursor
        // even if a column lookup throws, and its rows fill only the rejected list, not the
        // totals.
        posDB?.readableDatabase?.rawQuery("select * from invoice where STATUS = ? and CREATED_DATE >= ? and CREATED_DATE <= ?", arrayOf("REJECTED") + windowArgs)?.use {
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
        // Voided items are filtered by REJECTED_DATETIME, not CREATED_DATE, with the same text
        // comparison and the same window bounds.
        posDB?.readableDatabase?.rawQuery("select * from item_rejected where REJECTED_DATETIME >= ? and REJECTED_DATETIME <= ?", windowArgs)?.use {
            while (it.moveToNext()) {
                voidItemArrayList.add(VoidItemArrayList(
                    it.getString(it.getColumnIndexOrThrow("PRODUCT_CODE")),
                    it.getString(it.getColumnIndexOrThrow("PRODUCT_NAME")),
                    it.getString(it.getColumnIndexOrThrow("FINAL_AMOUNT")),
                    it.getString(it.getColumnIndexOrThrow("POS_USER_NAME"))
                ))
            }
        }

        // Each breakdown entry is written three ways: as a list row, as a print object with
        // snake_case keys, and as an email object with display labels.
        var printBreakdownArray = JSONArray()
        var emailBreakdownArray = JSONArray()

        // HashMap iteration order is not defined, so breakdown rows, and user rows below, can
        // appear in any order rather than by document number or name.
        for ((key, value) in breakdownMap) {
            breakdownArrayList.add(
                BreakdownArrayList(
                    key,
                    "%.2f".format(value),
                )
            )
            var breakdownObject = JSONObject()
            breakdownObject.put("doc_no", key)
            breakdownObject.put("total_amount", "%.2f".format(value))
            printBreakdownArray.put(breakdownObject)

            var breakdownObject2 = JSONObject()
            breakdownObject2.put("Settlement/Closing", key)
            breakdownObject2.put("Amount", "%.2f".format(value))
            emailBreakdownArray.put(breakdownObject2)
        }

        // The on-screen totals use "%.2f" with the default locale, so the decimal separator
        // follows the device language.
        totalBeforeDiscount.setText("%.2f".format(tempTotalBeforeDiscount))
        totalDiscount.setText("%.2f".format(tempTotalDiscount))
        totalAfterDiscount.setText("%.2f".format(tempTotalAfterDiscount))
        totalServiceCharge.setText("%.2f".format(tempTotalServiceCharge))
        totalTax.setText("%.2f".format(tempTotalTax))
        totalAfterTax.setText("%.2f".format(tempTotalAfterTax))
        totalRounding.setText("%.2f".format(tempTotalRounding))
        totalRounded.setText("%.2f".format(tempTotalRounded))

        totalCashless.setText("%.2f".format(cashlessTotal))
        totalCash.setText("%.2f".format(cashTotal))
        totalVoucher.setText("%.2f".format(voucherTotal))

        // The keys here are display labels for the email preview. The print payload below holds
        // the same figures under snake_case keys.
        prepareObject.put("Transaction Date", dateRange.getText().toString())
        prepareObject.put("Total Before Discount", "%.2f".format(tempTotalBeforeDiscount))
        prepareObject.put("Total Discount", "%.2f".format(tempTotalDiscount))
        prepareObject.put("Total After Discount", "%.2f".format(tempTotalAfterDiscount))
        prepareObject.put("Total Service Charge", "%.2f".format(tempTotalServiceCharge))
        prepareObject.put("Total Tax", "%.2f".format(tempTotalTax))
        prepareObject.put("Total After Tax", "%.2f".format(tempTotalAfterTax))
        prepareObject.put("Total Rounding", "%.2f".format(tempTotalRounding))
        prepareObject.put("Total (Rounded)", "%.2f".format(tempTotalRounded))

        prepareObject.put("Total Cashless", "%.2f".format(cashlessTotal))
        prepareObject.put("Total Cash", "%.2f".format(cashTotal))
        prepareObject.put("Total Voucher", "%.2f".format(voucherTotal))

        // preparedData is set to the same object that is still being filled. The "breakdown" and
        // "users" entries added further down therefore also reach the email preview.
        preparedData = prepareObject

        // Writing "title" here is what later allows printMonthlySummary to print.
        printData.put("title", "Monthly Summary")
        // The printed range is the shifted query window, with times, rather than the picked dates.
        printData.put("date_from", startDate + " " + cutoff_time_start)
        printData.put("date_to", endDate + " " + cutoff_time_end)
        printData.put("before_discount_total", "%.2f".format(tempTotalBeforeDiscount))
        printData.put("discount_total", "%.2f".format(tempTotalDiscount))
        printData.put("after_discount_total", "%.2f".format(tempTotalAfterDiscount))
        printData.put("service_charge_total", "%.2f".format(tempTotalServiceCharge))
        printData.put("tax_total", "%.2f".format(tempTotalTax))
        printData.put("after_tax_total", "%.2f".format(tempTotalAfterTax))
        printData.put("rounding_total", "%.2f".format(tempTotalRounding))
        printData.put("rounded_total", "%.2f".format(tempTotalRounded))
        printData.put("cashless_total", "%.2f".format(cashlessTotal))
        printData.put("cash_total", "%.2f".format(cashTotal))
        printData.put("voucher_total", "%.2f".format(voucherTotal))

        var printUserArray = JSONArray()
        var emailUserArray = JSONArray()

        // Every user row is written to the list and to both the print and email arrays, so all
        // three show the same figures.
        for ((key, value) in transactionByUser) {
            checkoutUserArrayList.add(
                CheckoutUserArrayList(
                    key,
                    value,
                )
            )
            var transactionByUserObject = JSONObject()
            transactionByUserObject.put("pos_user_name", key)
            transactionByUserObject.put("total_amount", value)
            printUserArray.put(transactionByUserObject)

            var transactionByUserObject2 = JSONObject()
            transactionByUserObject2.put("User", key)
            transactionByUserObject2.put("Amount", value)
            emailUserArray.put(transactionByUserObject2)
        }

        // These are the arrays the printer classes receive; "rejected" and "void_items" carry
        // whatever their arrays hold at this point.
        printData.put("breakdown", printBreakdownArray)
        printData.put("users", printUserArray)
        printData.put("sales", completedSalesArray)
        printData.put("rejected", rejectedSalesArray)
        printData.put("void_items", voidItemArray)

        prepareObject.put("breakdown", emailBreakdownArray)
        prepareObject.put("users", emailUserArray)

        // The adapters hold the refilled lists, so a full data-set change is enough to redraw
        // every row.
        invoiceAdapter.notifyDataSetChanged()
        rejectedAdapter.notifyDataSetChanged()
        voidItemAdapter.notifyDataSetChanged()
        checkoutUserAdapter.notifyDataSetChanged()

        breakdownAdapter.notifyDataSetChanged()

        // The database is released only after the last query, so the rejected and voided reads
        // above still have an open handle.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Rebuilds on every resume, so returning to this screen always shows current database contents
     * for the stored range.
     */
    override fun onResume() {
        super.onResume()
        retrieveInvoice()
    }

    /**
     * This is one row of the invoice or rejected list. The fragment fills docDate with the created
     * datetime, amount with the rounded total, and leaves totalAmount empty.
     */
    class InvoiceArrayList (
        var id : String,
        var docNo : String,
        var docDate : String,
        var amount : String,
        var totalAmount : String,
        var status : String,
        var uploadStatus : String,
    )


    /**
     * Binds the fragment's invoice list to list_invoice_2 rows and colours the status and
     * upload-status text.
     */
    private class InvoiceAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<InvoiceAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<InvoiceArrayList>()

        init {
            // The field points to the caller's list object, so changes made through the fragment
            // show up here without a new adapter.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.docno?.setText(dataSet[position].docNo)
            holder.date?.setText(dataSet[position].docDate)
            holder.amount?.setText(dataSet[position].amount)
            holder.totalAmount?.setText(dataSet[position].totalAmount)
            holder.status?.setText(dataSet[position].status)
            // "REJECTED" is drawn in the primary colour, and every other status in blue.
            if (dataSet[position].status == "REJECTED") {
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            } else {
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }
            holder.uploadStatus?.setText(dataSet[position].uploadStatus)
            // Only "YES" is shown in blue. Other values get the layout's own colour again.
            if (dataSet[position].uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                holder.uploadStatus?.setTextColor(holder.uploadStatusColors)
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * This property reports the same number as getItemCount.
         */
        val count: Int
            get() = dataSet.size

        /**
         * This holder finds every view once per inflated row. A view missing from the layout stays
         * null, and the safe calls in onBindViewHolder skip it.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_2, parent, false)) {
            var card: MaterialCardView?
            var docno: TextView?
            var date: TextView?
            var amount: TextView?
            var totalAmount: TextView?
            var status: TextView?
            var uploadStatus: TextView?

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
             * This line is declared after the init block, so it runs after uploadStatus is
             * assigned and captures the layout's original colours. Recycled rows need them
             * restored once a "YES" row has turned the text blue.
             */
            val uploadStatusColors = uploadStatus?.textColors

        }

    }


    /**
     * This adapter matches InvoiceAdapter row for row, but shows the rejected list. Its rows are
     * all REJECTED, so the status text takes the primary colour.
     */
    private class RejectedAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<RejectedAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<InvoiceArrayList>()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RejectedAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return RejectedAdapter.MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: RejectedAdapter.MyViewHolder, position: Int) {
            holder.docno?.setText(dataSet[position].docNo)
            holder.date?.setText(dataSet[position].docDate)
            holder.amount?.setText(dataSet[position].amount)
            holder.totalAmount?.setText(dataSet[position].totalAmount)
            holder.status?.setText(dataSet[position].status)
            if (dataSet[position].status == "REJECTED") {
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            } else {
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }
            holder.uploadStatus?.setText(dataSet[position].uploadStatus)
            // The colour is reset on every bind, so a recycled row never keeps blue from an
            // earlier item.
            if (dataSet[position].uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                holder.uploadStatus?.setTextColor(holder.uploadStatusColors)
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        val count: Int
            get() = dataSet.size

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_2, parent, false)) {
            var card: MaterialCardView?
            var docno: TextView?
            var date: TextView?
            var amount: TextView?
            var totalAmount: TextView?
            var status: TextView?
            var uploadStatus: TextView?

            init {
                card = itemView.findViewById(R.id.action_card)
                docno = itemView.findViewById(R.id.document_no)
                date = itemView.findViewById(R.id.datetime)
                amount = itemView.findViewById(R.id.amount)
                totalAmount = itemView.findViewById(R.id.total_amount)
                status = itemView.findViewById(R.id.status)
                uploadStatus = itemView.findViewById(R.id.upload_status)
            }
            val uploadStatusColors = uploadStatus?.textColors

        }

    }


    /**
     * This is one voided item row, with values copied as text from the item_rejected table.
     */
    class VoidItemArrayList (
        var code: String,
        var name: String,
        var amount: String,
        var posUsername : String,
    )


    /**
     * Binds voided items to list_invoice_item_summary rows, setting text only and no colours.
     */
    private class VoidItemAdapter(private val list: ArrayList<VoidItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<VoidItemAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<VoidItemArrayList>()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoidItemAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return VoidItemAdapter.MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: VoidItemAdapter.MyViewHolder, position: Int) {
            holder.code?.setText(dataSet[position].code)
            holder.name?.setText(dataSet[position].name)
            holder.posUserName?.setText(dataSet[position].posUsername)
            holder.amount?.setText(dataSet[position].amount)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        val count: Int
            get() = dataSet.size

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_item_summary, parent, false)) {
            var card: MaterialCardView?
            var code: TextView?
            var name: TextView?
            var posUserName: TextView?
            var amount: TextView?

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
     * This is one per-user row; amount is the text stored in transactionByUser.
     */
    class CheckoutUserArrayList (
        var name : String,
        var amount : String,
    )


    /**
     * Binds the per-user totals to list_checkout_user rows.
     */
    private class CheckoutUserAdapter(private val list: ArrayList<CheckoutUserArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<CheckoutUserAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<CheckoutUserArrayList>()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckoutUserAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return CheckoutUserAdapter.MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: CheckoutUserAdapter.MyViewHolder, position: Int) {
            holder.name?.setText(dataSet[position].name)
            holder.amount?.setText(dataSet[position].amount)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        val count: Int
            get() = dataSet.size

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_checkout_user, parent, false)) {
            var card: MaterialCardView?
            var name: TextView?
            var amount: TextView?

            init {
                card = itemView.findViewById(R.id.action_card)
                name = itemView.findViewById(R.id.name)
                amount = itemView.findViewById(R.id.amount)
            }

        }

    }


    /**
     * This is one breakdown row: the settlement or closing document number and its summed amount,
     * already formatted to two decimals.
     */
    class BreakdownArrayList (
        var name : String,
        var amount : String,
    )


    /**
     * Binds the settlement and closing breakdown to list_breakdown rows.
     */
    private class BreakdownAdapter(private val list: ArrayList<BreakdownArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<BreakdownAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<BreakdownArrayList>()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreakdownAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return BreakdownAdapter.MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: BreakdownAdapter.MyViewHolder, position: Int) {
            holder.name?.setText(dataSet[position].name)
            holder.amount?.setText(dataSet[position].amount)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        val count: Int
            get() = dataSet.size

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_breakdown, parent, false)) {
            var card: MaterialCardView?
            var name: TextView?
            var amount: TextView?

            init {
                card = itemView.findViewById(R.id.action_card)
                name = itemView.findViewById(R.id.name)
                amount = itemView.findViewById(R.id.amount)
            }

        }

    }

}
