/*
 * Shows a product analysis report built from completed invoices in a chosen date range, grouped by
 * category, then product, then variation, with quantity and amount totals. onCreateView calls
 * retrieveProfile first, which loads the cutoff times and printer settings that later steps read.
 * onResume then calls retrieveInvoice, which queries the POS database and refills the shared
 * itemArrayList that ItemAdapter renders. retrieveInvoice also rebuilds preparedData, whose
 * "items" array the email and print buttons pass on. When the cutoff start hour is from 1 to 23,
 * both the query and the printed range move one edge of the selected dates by a day.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PProductAnalysisBluetooth
import my.com.jallevo.pkopitiam.elite.print.PProductAnalysisNetwork

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the settings from retrieveProfile and the last report built by retrieveInvoice. Both
 * buttons read that report, so it reflects the last retrieveInvoice run.
 */
class ChildFragmentReportProductAnalysis: Fragment() {

    private lateinit var fragmentFrame: FrameLayout

    /**
     * Set in onCreateView from requireContext and requireActivity; reading it before onCreateView
     * runs throws, because it is lateinit.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var handlerHelper: HandlerHelper

    private lateinit var recyclerView: RecyclerView
    /**
     * Dates in yyyy-MM-dd form, set to today in onCreateView. retrieveInvoice and
     * printProductAnalysis both read them and shift them by the cutoff rule, without writing the
     * shifted values back here.
     */
    var searchDateStart: String = ""
    var searchDateEnd: String = ""
    /**
     * Clicking this field opens the date range picker; onCreateView sets its text to the unshifted
     * start and end dates.
     */
    lateinit var dateRange: EditText
    /**
     * Shows the shifted range with cutoff times that retrieveInvoice actually queried, which can
     * differ by a day from the dateRange text.
     */
    private lateinit var reportDatetime: TextView

    private lateinit var buttonPrint: MaterialButton
    private lateinit var buttonEmail: MaterialButton

    /**
     * Flat list of display rows. The adapter keeps this same instance, so retrieveInvoice clears
     * and refills it in place rather than assigning a new list.
     */
    private var itemArrayList: ArrayList<ItemArrayList> = ArrayList()
    /**
     * Starts empty and gains an "items" array only when retrieveInvoice runs. printProductAnalysis
     * reads that key with getJSONArray, which throws if the key is absent.
     */
    private var preparedData: JSONObject = JSONObject()

    // PROFILE
    private var userId: String = ""
    private var username: String = ""
    private var authorizePassword: String = ""

    /**
     * Flags compared with the exact text "YES"; the matching percentage is parsed from the setting
     * row only when its flag equals "YES" and otherwise stays 0.0.
     */
    private var serviceChargeApply: String = "NO"
    private var taxApply: String = "NO"
    private var discountPercentage: Double = 0.0
    private var serviceChargePercentage: Double = 0.0
    private var taxPercentage: Double = 0.0

    // PRINTER SETTINGS
    private var mainPrintType: String = ""
    private var bluetoothPrinter: String = ""
    private var networkPrinter: String = ""
    private var networkPrinterList: String = ""
    /**
     * Parsed with toInt from the setting row's PRINT_NO_OF_COPIES text; stays 1 when there is no
     * setting row.
     */
    private var printNoOfCopies: Int = 1
    private var bluetoothPrintJobOrder: String = "NO"

    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""

    private var pos_ip_address: String = ""
    private var pos_port: String = ""
    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""

    /**
     * Cutoff times in HH:mm:ss form. The defaults cover a whole calendar day, and retrieveProfile
     * replaces each one only with a non-empty database value. The hour part of the start drives
     * the one-day range shift.
     */
    private var cutoff_time_start: String = "00:00:00"
    private var cutoff_time_end: String = "23:59:59"

    // ADAPTER
    private lateinit var itemAdapter: ChildFragmentReportProductAnalysis.ItemAdapter

    //CLASS
    class ItemArrayList(var isHeader: Boolean, var isCategory: Boolean, var categoryName: String, var isProduct: Boolean, var productName: String, var productQuantity: String, var productAmount: String, var isVariation: Boolean, var variationName: String, var variationQuantity: String, var variationAmount: String, var isSubTotal: Boolean, var subTotalQuantity: String, var subTotalAmount: String, var isTotal: Boolean, var totalQuantity: String, var totalAmount: String)
    /**
     * Groups product rows under one category; total accumulates product quantities and amount
     * accumulates product amounts.
     */
    class CategoryArrayList (var categoryCode: String, var categoryName: String, var productList: ArrayList<ProductArrayList>, var total: Double, var amount: Double)
    class ProductArrayList (var productCode: String, var productName: String, var quantity: Double, var amount: Double, var variationList: ArrayList<VariationArrayList>)
    /**
     * Quantity is an Int because var_quantity is parsed with Integer.parseInt.
     */
    class VariationArrayList (var variationCode: String, var variationName: String, var quantity: Int, var amount: Double)
    class SubTotalArrayList (var quantity: Int, var amount: Double)

    /**
     * Order matters here: context, activity and handlerHelper are set before any listener or query
     * can use them. retrieveProfile runs last, before onResume, so the cutoff times are loaded
     * before retrieveInvoice builds its query.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.child_fragment_report_product_analysis, null)

        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)

        // Fragment Frame
        fragmentFrame = view.findViewById<FrameLayout>(R.id.fragment_frame)

        reportDatetime = view.findViewById(R.id.report_datetime)
        dateRange = view.findViewById(R.id.date_range)
        /**
         * Each click builds a fresh range picker with today preselected as both start and end.
         */
        dateRange.setOnClickListener {
            val now = Calendar.getInstance()
            val dateRangePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select invoice dates")
                    .setSelection(
                        androidx.core.util.Pair(
                            now.getTimeInMillis(),
                            now.getTimeInMillis()
                        )
                    )
                    .build()
            dateRangePicker.show(childFragmentManager, "DATE")
            // The listener is registered after show, which still works because it only fires when
            // the user confirms a selection later. The callback receives this fragment.
            dateRangePicker.addOnPositiveButtonClickListener(ProductAnalysisRangeCallback(this))
        }
        /**
         * Same yyyy-MM-dd pattern that the cutoff shift parses and the invoice query compares
         * against, so the search dates must keep this shape.
         */
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        searchDateStart = formatter.format(Date())
        searchDateEnd = formatter.format(Date())

        dateRange.setText("From $searchDateStart Until $searchDateEnd")

        buttonEmail = view.findViewById(R.id.email_button)
        buttonEmail.setOnClickListener {
            // The email preview receives preparedData as it stands at click time, that is, the
            // report from the most recent retrieveInvoice call.
            val dataBottomDialogFragment =
                DialogFragmentEmailProductPreview.newInstance(
                    "Product Analysis",
                    preparedData
                )
            dataBottomDialogFragment.show(childFragmentManager, "EMAIL_VIEW")
        }
        buttonPrint = view.findViewById(R.id.print_button)
        buttonPrint.setOnClickListener {
            printProductAnalysis()
        }


        // RECYCLER VIEW AREA
        val itemListViewParam =
            RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        /**
         * A fresh list is made before the adapter is created, so the fragment and the adapter
         * share this one instance from here on.
         */
        itemArrayList = ArrayList()
        recyclerView = view.findViewById(R.id.recycler_view)
        itemAdapter = ItemAdapter(itemArrayList, context, activity)

        val verticalLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = verticalLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = itemAdapter

        /**
         * Fills the cutoff times and printer fields that retrieveInvoice and printProductAnalysis
         * read.
         */
        retrieveProfile()

        return view
    }

    private fun retrieveProfile() {
        // POS DB - START
        var posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        // RETRIEVE USER DATA
        val cursorUser: Cursor? = posDB?.getData("select * from user")
        // The safe call on posDB yields a null cursor when getDatabase returns null, and the whole
        // block is then skipped.
        if (cursorUser != null) {
            // Only the first row is read, even if the table holds more.
            if (cursorUser.count > 0 && cursorUser.moveToFirst()) {
                userId = cursorUser.getString(cursorUser.getColumnIndexOrThrow("USER_ID"))
                username = cursorUser.getString(cursorUser.getColumnIndexOrThrow("NAME"))
            }
            cursorUser.close()
        }

        // RETRIEVE SETTING DATA
        val cursorCheckRegister: Cursor? = posDB?.getData("select * from setting")

        if (cursorCheckRegister != null) {
            if (cursorCheckRegister.count > 0 && cursorCheckRegister.moveToFirst()) {
                device_id =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("DEVICE_ID"))
                device_name =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_ID"))
                taxApply =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                // The comparison is case sensitive, so "yes" leaves taxPercentage at 0.0.
                if (taxApply == "YES") {
                    taxPercentage =
                        cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE"))
                            .toDouble()
                }
                serviceChargeApply =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if (serviceChargeApply == "YES") {
                    serviceChargePercentage =
                        cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_SC_PERCENTAGE"))
                            .toDouble()
                }
                // Unlike tax and service charge, the discount is always parsed, with no applied
                // flag guarding it.
                discountPercentage =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_DEFAULT_DISCOUNT"))
                        .toDouble()
                authorizePassword =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                mainPrintType =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                bluetoothPrinter =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                networkPrinter =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("NETWORK_PRINTER"))
                networkPrinterList =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                bluetoothPrintJobOrder =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                printNoOfCopies =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("PRINT_NO_OF_COPIES"))
                        .toInt()
                pos_ip_address =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                pos_port =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("POS_PORT"))
                paysys_ip_address =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                paysys_port =
                    cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("PAYSYS_PORT"))
                // An empty column keeps the default cutoff time. A non-empty value must start with
                // an hour before its first colon, because the shift code parses that part with
                // parseInt.
                if (cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START")) != "") {
                    cutoff_time_start =
                        cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))
                }
                if (cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END")) != "") {
                    cutoff_time_end =
                        cursorCheckRegister.getString(cursorCheckRegister.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END"))
                }
            }
            cursorCheckRegister.close()
        }


        // POS DB - END
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Shows a blocking progress dialog, sends the current report to the configured printer on a
     * background coroutine, and closes the dialog after a fixed five seconds. The timer closes the
     * dialog whether or not the print has finished.
     */
    private fun printProductAnalysis() {

        val printingDialog = Dialog(context, R.style.RoundedCornersDialog)
        printingDialog.setContentView(R.layout.dialog_printing_in_progress)
        printingDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Not cancelable, so only the countdown timer below closes the dialog.
        printingDialog.setCancelable(false)
        printingDialog.show()

        // The printer work runs on Dispatchers.IO, so the button handler returns at once and the
        // timer starts right away.
        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch {
            // When neither printer is configured, nothing is sent, but the dialog still shows for
            // the full five seconds.
            if (bluetoothPrinter != "" || networkPrinter != "") {
                val printData = JSONObject()

                // shift the date range by a day when the cutoff does not start at midnight
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                var newstartDate: String = ""
                var newendDate: String = ""
                newstartDate = searchDateStart
                newendDate = searchDateEnd
                // Only the hour before the first colon counts. With start 06:00:00 and end
                // 05:59:59, searching day D to D gives D 06:00:00 to D+1 05:59:59. With start
                // 18:00:00, it gives D-1 18:00:00 to D at the end time. Hour 0 leaves both dates
                // as they are.
                val cutoof_hour = Integer.parseInt(cutoff_time_start.split(":")[0])
                Log.w("CUTOFF", cutoof_hour.toString())
                // This block must stay in step with the same shift in retrieveInvoice, so that the
                // printed range matches the range that was queried.
                if (cutoof_hour >= 1 && cutoof_hour < 13) {
                    newendDate = formatter.format(
                        handlerHelper.getUtilities()
                            .addDays(formatter.parse(searchDateEnd), 1)!!
                    )
                } else if (cutoof_hour >= 13 && cutoof_hour < 24) {
                    newstartDate = formatter.format(
                        handlerHelper.getUtilities()
                            .minusDays(formatter.parse(searchDateStart), 1)!!
                    )
                }

                // The printer receives the full start and end timestamps, each being a date plus a
                // cutoff time, separated by a space.
                printData.put("date_from", newstartDate + " " + cutoff_time_start)
                printData.put("date_to", newendDate + " " + cutoff_time_end)
                // Reuses the rows built by retrieveInvoice, so the printout matches what is on
                // screen.
                printData.put("items", preparedData.getJSONArray("items"))

                // Only the exact value "BLUETOOTH" picks the Bluetooth printer; any other value
                // goes to the network branch. If the chosen branch's printer is empty, nothing
                // prints, even when the other printer is set.
                if (mainPrintType == "BLUETOOTH") {
                    if (bluetoothPrinter != "") {
                        val printProductAnalysis = PProductAnalysisBluetooth(context, activity)
                        printProductAnalysis.initPrint(bluetoothPrinter, printData)
                    }
                } else {
                    if (networkPrinter != "") {
                        val printProductAnalysis = PProductAnalysisNetwork(context, activity)
                        printProductAnalysis.initPrint(networkPrinter, printData)
                    }

                }
            }
        }

        // set printing progress dismiss
        val printTimer: CountDownTimer = object : CountDownTimer(5 * 1000, 1 * 1000) {
            override fun onTick(milliSecondsUntilFinished: Long) {}
            // Runs once, 5000 ms after start; the one-second ticks do nothing.
            override fun onFinish() {
                printingDialog.dismiss()
            }
        }
        printTimer.start()

    }

    /**
     * Rebuilds the whole report on the caller's thread. It reads the category list from a file,
     * then loops over each completed invoice in the shifted range and each of its items, adding
     * them into category, product and variation groups. It then flattens those groups into display
     * rows and a JSON copy of them. It closes the POS database at the end.
     */
    fun retrieveInvoice(){
        var posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Clearing the list and replacing preparedData stop repeated calls, such as one on every
        // resume, from stacking duplicate rows.
        itemArrayList.clear()
        preparedData = JSONObject()

        // The first row is always the column header, so even an empty range shows the header
        // followed by a zero total.
        itemArrayList.add(ItemArrayList(true, false, "", false, "", "", "", false, "", "", "", false, "", "", false, "", ""))

        // shift the date range by a day when the cutoff does not start at midnight
        val locale = Locale.getDefault()
        val formatter = SimpleDateFormat("yyyy-MM-dd", locale)
        var newstartDate: String = ""
        var newendDate: String = ""
        newstartDate = searchDateStart
        newendDate = searchDateEnd
        val cutoof_hour = Integer.parseInt(cutoff_time_start.split(":")[0])
        if (cutoof_hour >= 1 && cutoof_hour < 13) {
            newendDate = formatter.format(handlerHelper.getUtilities().addDays(formatter.parse(searchDateEnd),1)!!)
        } else if (cutoof_hour >= 13 && cutoof_hour < 24) {
            newstartDate = formatter.format(handlerHelper.getUtilities().minusDays(formatter.parse(searchDateStart),1)!!)
        }

        // Shows the range actually queried, which is why it uses the shifted dates rather than the
        // raw search dates.
        reportDatetime.text = "Report from $newstartDate $cutoff_time_start until $newendDate $cutoff_time_end"

        // get category
        val categoryHashMap = HashMap<String, androidx.core.util.Pair<String, String>>()
        // categories.json must hold a JSON array of objects with id, code and name. It is keyed by
        // id, and a later duplicate id replaces an earlier one.
        var categoryRawData = handlerHelper.getFiles()
            .readFile("ALL_DATA", "categories.json")
        val categoryResult: JSONArray = JSONArray(categoryRawData)
        for (i in 0 until categoryResult.length()) {
            val jsonObject = categoryResult.getJSONObject(i)
            categoryHashMap.put(jsonObject.getString("id"), androidx.core.util.Pair(jsonObject.getString("code"),jsonObject.getString("name")))
        }

        // Categories are kept in the order they first appear in the invoice items, and the report
        // rows follow that order.
        val categoryArrayList = ArrayList<CategoryArrayList>()
        // Both bounds are inclusive and are written in the same yyyy-MM-dd HH:mm:ss form. Only
        // invoices whose STATUS is exactly COMPLETED are counted.
        val cursorInvoice: Cursor? =
            posDB?.getData(
                "select *  from invoice  where STATUS = 'COMPLETED'  and CREATED_DATE >= '" + newstartDate + " " + cutoff_time_start +"' and CREATED_DATE <= '"+ newendDate + " " + cutoff_time_end +"' "
            )
        if(cursorInvoice != null) {
            if (cursorInvoice.count > 0) {
                if (cursorInvoice.moveToFirst()) {
                    do {
                        val headerDocNo = cursorInvoice.getString(cursorInvoice.getColumnIndexOrThrow("DOC_NO"))

                        val cursorInvoiceItem: Cursor? =
                            posDB?.getData("select * from invoice_item where HEADER_DOC_NO = '" + headerDocNo + "' ")
                        if (cursorInvoiceItem != null) {
                            if (cursorInvoiceItem.count > 0) {
                                if (cursorInvoiceItem.moveToFirst()) {
                                    do {
                                        var categoryId = cursorInvoiceItem.getString(cursorInvoiceItem.getColumnIndexOrThrow("CATEGORY_ID"))
                                        // Items point to categories by id, but grouping below
                                        // matches on the category code. Two ids that share a code
                                        // are merged into one group, which keeps the name of the
                                        // first one seen.
                                        var categoryDetailHashMap = categoryHashMap.get(categoryId)
                                        // Find out if category exists in ArrayList
                                        var categoryIndex = -1
                                        for (i in 0 until categoryArrayList.size) {
                                            // Every CATEGORY_ID must exist in categories.json; if
                                            // it does not, the map lookup is null and the !!
                                            // throws.
                                            if(categoryArrayList[i].categoryCode == categoryDetailHashMap!!.first){
                                                categoryIndex = i
                                                break
                                            }
                                        }
                                        if(categoryIndex == -1){
                                            val productArrayList = ArrayList<ProductArrayList>()
                                            categoryArrayList.add(CategoryArrayList(categoryDetailHashMap!!.first,categoryDetailHashMap!!.second,productArrayList, 0.0, 0.0))
                                            categoryIndex = categoryArrayList.size - 1
                                        }

                                        // Products are matched by code within their category only.
                                        // A repeated code keeps the name from its first
                                        // occurrence.
                                        var productCode = cursorInvoiceItem.getString(cursorInvoiceItem.getColumnIndexOrThrow("PRODUCT_CODE"))
                                        var productName = cursorInvoiceItem.getString(cursorInvoiceItem.getColumnIndexOrThrow("PRODUCT_NAME"))
                                        var productQuantity = 0.0
                                        productQuantity += cursorInvoiceItem.getString(cursorInvoiceItem.getColumnIndexOrThrow("TOTAL_QUANTITY")).toDouble()
                                        var productAmount = 0.0
                                        productAmount += cursorInvoiceItem.getString(cursorInvoiceItem.getColumnIndexOrThrow("TOTAL_AMOUNT")).toDouble()
                                        var var_list = cursorInvoiceItem.getString(cursorInvoiceItem.getColumnIndexOrThrow("VARIATION_LIST"))

                                        var variationArray = JSONArray()
                                        // An empty VARIATION_LIST means the item has no
                                        // variations. Otherwise it must be a JSON array of objects
                                        // with var_code, var_name, var_quantity and var_amount.
                                        if(var_list != ""){
                                            variationArray = JSONArray(var_list)
                                        }

                                        // Find out if product exists in ArrayList
                                        var productIndex = -1
                                        for (i in 0 until categoryArrayList[categoryIndex].productList.size) {
                                            if(categoryArrayList[categoryIndex].productList[i].productCode == productCode){
                                                productIndex = i
                                                break
                                            }
                                        }

                                        // A new product starts with this item's totals; a repeat
                                        // adds to them. For example, items of quantity 2 and
                                        // amount 7.00 and of quantity 1 and amount 3.50 give 3.0
                                        // and 10.50.
                                        if(productIndex == -1){
                                            // variation
                                            val variationArrayList = ArrayList<VariationArrayList>()

                                            categoryArrayList[categoryIndex].productList.add(
                                                ProductArrayList(
                                                    productCode,
                                                    productName,
                                                    productQuantity,
                                                    productAmount,
                                                    variationArrayList
                                                )
                                            )
                                            productIndex = categoryArrayList[categoryIndex].productList.size - 1

                                        }else{
                                            categoryArrayList[categoryIndex].productList[productIndex].quantity += productQuantity
                                            categoryArrayList[categoryIndex].productList[productIndex].amount += productAmount
                                        }

                                        // This is the product's own list object, so the additions
                                        // below change the product directly; the assignment after
                                        // the loop stores the same reference back.
                                        var addOnArray = categoryArrayList[categoryIndex].productList[productIndex].variationList
                                        // if variation existed update else add new
                                        if(variationArray.length() > 0) {
                                            for(j in 0 until variationArray.length()){
                                                var variationCode = variationArray.getJSONObject(j).getString("var_code")
                                                var variationName = variationArray.getJSONObject(j).getString("var_name")
                                                // var_quantity is parsed as a whole number, so a
                                                // value such as "1.5" throws NumberFormatException.
                                                var variationQuantity = Integer.parseInt(variationArray.getJSONObject(j).getString("var_quantity"))
                                                var variationAmount = variationArray.getJSONObject(j).getString("var_amount").toDouble()
                                                // Find out if ad-ons exists in ArrayList
                                                var variationIndex = -1
                                                for (i in 0 until addOnArray.size) {
                                                    if(addOnArray[i].variationCode == variationArray.getJSONObject(j).getString("var_code")){
                                                        variationIndex = i
                                                        break
                                                    }
                                                }

                                                // Variations are summed across all invoices for this
                                                // product, keyed by var_code. A repeat also
                                                // overwrites the name with the latest one seen.
                                                if(variationIndex == -1) {
                                                    addOnArray.add(
                                                        VariationArrayList(
                                                            variationCode,
                                                            variationName,
                                                            variationQuantity,
                                                            variationAmount
                                                        )
                                                    )
                                                }else{
                                                        addOnArray[variationIndex].variationCode = variationCode
                                                        addOnArray[variationIndex].variationName = variationName
                                                        addOnArray[variationIndex].quantity += variationQuantity
                                                        addOnArray[variationIndex].amount += variationAmount
                                                }
                                            }
                                        }
                                        categoryArrayList[categoryIndex].productList[productIndex].variationList = addOnArray


                                        // Category totals add only the product item figures;
                                        // variation quantities and amounts are never added to the
                                        // subtotals or the grand total.
                                        categoryArrayList[categoryIndex].total += productQuantity
                                        categoryArrayList[categoryIndex].amount += productAmount

                                    } while (cursorInvoiceItem.moveToNext())
                                }
                            }
                            cursorInvoiceItem.close()
                        }
                    } while (cursorInvoice.moveToNext())
                }
            }
            cursorInvoice.close()
        }

        // The grand total is the sum of the category subtotals, so it leaves out variation figures
        // in the same way.
        var totalQuantitySum = 0.0
        var totalAmount = 0.0
        for (i in 0 until categoryArrayList.size){
            // Row order is one category row, then each product row followed by its variation rows,
            // then that category's subtotal row, and after all categories a single total row.
            itemArrayList.add(ItemArrayList(false, true, categoryArrayList[i].categoryName, false, "", "", "", false, "", "", "", false, "", "", false, "", ""))
            for(j in 0 until categoryArrayList[i].productList.size){
                // Quantities use Double.toString, so 3 shows as "3.0". Amounts use %.2f in the
                // default locale, so the decimal separator follows the device locale.
                itemArrayList.add(ItemArrayList(false, false, "", true, categoryArrayList[i].productList[j].productName, categoryArrayList[i].productList[j].quantity.toString(), String.format("%.2f", categoryArrayList[i].productList[j].amount), false, "", "", "", false, "", "", false, "", ""))
                for(k in 0 until categoryArrayList[i].productList[j].variationList.size){
                    itemArrayList.add(ItemArrayList(false, false, "", false, "", "", "", true, categoryArrayList[i].productList[j].variationList[k].variationName, categoryArrayList[i].productList[j].variationList[k].quantity.toString(), String.format("%.2f", categoryArrayList[i].productList[j].variationList[k].amount), false, "", "", false, "", ""))
                }
            }
            itemArrayList.add(ItemArrayList(false, false, "", false, "", "", "", false, "", "", "", true, categoryArrayList[i].total.toString(), String.format("%.2f", categoryArrayList[i].amount), false, "", ""))
            totalQuantitySum += categoryArrayList[i].total
            totalAmount += categoryArrayList[i].amount
        }
        itemArrayList.add(ItemArrayList(false, false, "", false, "", "", "", false, "", "", "", false, "", "", true, totalQuantitySum.toString(), String.format("%.2f", totalAmount)))

        // Each row becomes a four-element array of row type, label, quantity and amount. The print
        // and email paths read this array, and category rows leave the last two elements empty.
        val newItems = JSONArray()
        for(item in itemArrayList){
            if(item.isHeader){
                val item_json = JSONArray()
                item_json.put("HEADER")
                item_json.put("Product Name")
                item_json.put("Quantity")
                item_json.put("Amount")
                newItems.put(item_json)
            }else if(item.isCategory){
                val item_json = JSONArray()
                item_json.put("CATEGORY")
                item_json.put(item.categoryName)
                item_json.put("")
                item_json.put("")
                newItems.put(item_json)
            }else if(item.isProduct){
                val item_json = JSONArray()
                item_json.put("PRODUCT")
                item_json.put(item.productName)
                item_json.put(item.productQuantity)
                item_json.put(item.productAmount)
                newItems.put(item_json)
            }else if(item.isVariation){
                val item_json = JSONArray()
                item_json.put("VARIATION")
                item_json.put(item.variationName)
                item_json.put(item.variationQuantity)
                item_json.put(item.variationAmount)
                newItems.put(item_json)
            }else if(item.isSubTotal){
                val item_json = JSONArray()
                item_json.put("SUBTOTAL")
                item_json.put("Sub-Total")
                item_json.put(item.subTotalQuantity)
                item_json.put(item.subTotalAmount)
                newItems.put(item_json)
            }else if(item.isTotal){
                val item_json = JSONArray()
                item_json.put("TOTAL")
                item_json.put("Total")
                item_json.put(item.totalQuantity)
                item_json.put(item.totalAmount)
                newItems.put(item_json)
            }
        }

        preparedData.put("items", newItems)

        // The adapter holds the same list that was refilled above, so a full refresh is enough to
        // show the new rows.
        itemAdapter.notifyDataSetChanged()
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * The report is rebuilt on every resume, so returning to this screen re-runs the queries with
     * the current search dates.
     */
    override fun onResume() {
        super.onResume()
        retrieveInvoice()
    }

    /**
     * Uses a single layout that holds all six row frames and shows exactly one of them per row.
     * Its filter keeps rows whose product name contains the search text.
     */
    private class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity): RecyclerView.Adapter<ChildFragmentReportProductAnalysis.ItemAdapter.MyViewHolder>(), Filterable {
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_analysis_report_item, parent, false)) {
            var headerFrame: LinearLayout? = itemView.findViewById(R.id.header_frame)

            var categoryFrame: LinearLayout? = itemView.findViewById(R.id.category_frame)
            var categoryName: TextView? = itemView.findViewById(R.id.category_name)

            var productFrame: LinearLayout? = itemView.findViewById(R.id.product_frame)
            var productName: TextView? = itemView.findViewById(R.id.product_name)
            var productQuantity: TextView? = itemView.findViewById(R.id.product_quantity)
            var productAmount: TextView? = itemView.findViewById(R.id.product_amount)

            var varFrame: LinearLayout? = itemView.findViewById(R.id.addon_frame)
            var varName: TextView? = itemView.findViewById(R.id.addon_name)
            var varQuantity: TextView? = itemView.findViewById(R.id.addon_quantity)
            var varAmount: TextView? = itemView.findViewById(R.id.addon_amount)

            var subTotalFrame: LinearLayout? = itemView.findViewById(R.id.subtotal_frame)
            var subTotalQuantity: TextView? = itemView.findViewById(R.id.subtotal_quantity)
            var subTotalAmount: TextView? = itemView.findViewById(R.id.subtotal_amount)

            var totalFrame: LinearLayout? = itemView.findViewById(R.id.total_frame)
            var totalQuantity: TextView? = itemView.findViewById(R.id.total_quantity)
            var totalAmount: TextView? = itemView.findViewById(R.id.total_amount)
        }

        private var dataSet: ArrayList<ItemArrayList> = ArrayList()

        /**
         * dataSet starts as the very list the fragment refills, so notifyDataSetChanged shows new
         * rows without a new adapter.
         */
        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildFragmentReportProductAnalysis.ItemAdapter.MyViewHolder {
            return ChildFragmentReportProductAnalysis.ItemAdapter.MyViewHolder(LayoutInflater.from(parent.context),parent)
        }

        /**
         * retrieveInvoice sets exactly one flag per row. Each branch sets the visibility of all
         * six frames, because a recycled holder may still show the frame from its previous row.
         */
        override fun onBindViewHolder(holder: ChildFragmentReportProductAnalysis.ItemAdapter.MyViewHolder, position: Int) {
            if (dataSet[position].isHeader) {
                holder.headerFrame?.visibility = View.VISIBLE

                holder.categoryFrame?.visibility = View.GONE
                holder.productFrame?.visibility = View.GONE
                holder.varFrame?.visibility = View.GONE
                holder.subTotalFrame?.visibility = View.GONE
                holder.totalFrame?.visibility = View.GONE
            }

            if (dataSet[position].isCategory) {
                holder.categoryName?.text = dataSet[position].categoryName

                holder.headerFrame?.visibility = View.GONE

                holder.categoryFrame?.visibility = View.VISIBLE
                holder.productFrame?.visibility = View.GONE
                holder.varFrame?.visibility = View.GONE
                holder.subTotalFrame?.visibility = View.GONE
                holder.totalFrame?.visibility = View.GONE
            }

            if (dataSet[position].isProduct) {
                holder.productName?.text = dataSet[position].productName
                holder.productQuantity?.text = dataSet[position].productQuantity
                holder.productAmount?.text = dataSet[position].productAmount

                holder.headerFrame?.visibility = View.GONE

                holder.categoryFrame?.visibility = View.GONE
                holder.productFrame?.visibility = View.VISIBLE
                holder.varFrame?.visibility = View.GONE
                holder.subTotalFrame?.visibility = View.GONE
                holder.totalFrame?.visibility = View.GONE
            }

            if (dataSet[position].isSubTotal) {
                holder.subTotalQuantity?.text = dataSet[position].subTotalQuantity
                holder.subTotalAmount?.text = dataSet[position].subTotalAmount

                holder.headerFrame?.visibility = View.GONE

                holder.categoryFrame?.visibility = View.GONE
                holder.productFrame?.visibility = View.GONE
                holder.varFrame?.visibility = View.GONE
                holder.subTotalFrame?.visibility = View.VISIBLE
                holder.totalFrame?.visibility = View.GONE
            }

            if (dataSet[position].isVariation) {
                // Variation names get a "Var: " prefix only on screen; the JSON rows keep the bare
                // name.
                holder.varName?.text = "Var: "+dataSet[position].variationName
                holder.varQuantity?.text = dataSet[position].variationQuantity
                holder.varAmount?.text = dataSet[position].variationAmount

                holder.headerFrame?.visibility = View.GONE

                holder.categoryFrame?.visibility = View.GONE
                holder.productFrame?.visibility = View.GONE
                holder.varFrame?.visibility = View.VISIBLE
                holder.subTotalFrame?.visibility = View.GONE
                holder.totalFrame?.visibility = View.GONE
            }

            if (dataSet[position].isTotal) {
                holder.totalQuantity?.text = dataSet[position].totalQuantity
                holder.totalAmount?.text = dataSet[position].totalAmount

                holder.headerFrame?.visibility = View.GONE

                holder.categoryFrame?.visibility = View.GONE
                holder.productFrame?.visibility = View.GONE
                holder.varFrame?.visibility = View.GONE
                holder.subTotalFrame?.visibility = View.GONE
                holder.totalFrame?.visibility = View.VISIBLE
            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * An empty constraint restores the full list. Otherwise the match is a
                 * case-insensitive substring match using Locale.ROOT. Only product rows can match
                 * a non-empty search, because every other row has an empty productName. A null
                 * constraint becomes the text "null" here, not an empty string.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val charSearch = constraint.toString()
                    if (charSearch.isEmpty()) {
                        dataSet = list
                    } else {
                        val result = ArrayList<ItemArrayList>()
                        for (row in list) {
                            if (row.productName.lowercase(Locale.ROOT).contains(charSearch.lowercase(Locale.ROOT))) {
                                Log.d("Search", charSearch)
                                result.add(row)
                            }
                        }
                        dataSet = result
                    }

                    val filterResults = FilterResults()
                    filterResults.values = dataSet
                    return filterResults
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Replaces dataSet with the filtered list. From then on the adapter shows that
                    // list until a later filter pass with an empty constraint sets dataSet back to
                    // the full list.
                    dataSet = results?.values as ArrayList<ItemArrayList>
                    notifyDataSetChanged()
                }
            }
        }

    }


}
