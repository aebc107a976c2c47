/*
 * Shows the invoices still waiting for settlement and settles them, either through HandlerEDC or
 * by an override that skips it. onCreateView wires the list and the two buttons and loads the
 * device, printer and user settings once with retrieveProfile(). onResume() then fills the list
 * with retrieveInvoice(), which also clears docNo and resets the total text. Confirm writes a
 * settlement document, then on an IO coroutine asks HandlerEDC to settle, stores its log, batch
 * and one settlement_item row per data entry, tags the listed invoices with the settlement number,
 * uploads when online and prints. Override does the same invoice tagging on the main thread
 * against the newest unconfirmed settlement row, with an empty batch.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.handleredc.HandlerEDC
import my.com.jallevo.handleredc.settlementTransaction
import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import my.com.jallevo.pkopitiam.elite.print.PSettlementBluetooth
import my.com.jallevo.pkopitiam.elite.print.PSettlementNetwork

import org.json.JSONArray
import org.json.JSONObject

class FragmentSettlement : Fragment() {

    /**
     * One list row, with every field kept as the string read from the invoice table; id is the row
     * ID later passed to updateData when invoices are tagged with a settlement number.
     */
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
    )

    /**
     * Both are set in onCreateView from requireActivity() and requireContext(); because they are
     * lateinit, any method that runs before that throws.
     */
    internal lateinit var activity: Activity
    internal lateinit var context: Context
    private lateinit var handlerHelper: HandlerHelper

    private lateinit var fragmentFrame: FrameLayout

    private lateinit var noItemText: TextView
    private lateinit var totalAmountText: TextView

    /**
     * The adapter is built with this same instance and reads it directly, so it must only be
     * cleared and refilled in place; assigning a new list here would leave the adapter showing the
     * old one.
     */
    private var invoiceArrayList = ArrayList<InvoiceArrayList>()
    private lateinit var invoiceRecyclerView: RecyclerView
    private lateinit var invoiceAdapter: InvoiceAdapter

    private lateinit var confirmSettlement: MaterialButton
    private lateinit var overrideSettlement: MaterialButton

    /**
     * Read from the setting table only when STALL_TAX_APPLIED or STALL_SC_APPLIED is "YES";
     * otherwise they stay 0.0.
     */
    private var serviceChargePercentage = 0.0
    private var taxPercentage = 0.0

    private var totalAmount = 0.0

    private var userId = ""
    private var username = ""
    private var authorizePassword = ""

    private var serviceChargeApply = "NO"
    private var taxApply = "NO"

    /**
     * printSettlement() uses the Bluetooth printer only when this is "BLUETOOTH"; any other value,
     * including an empty one, takes the network printer path.
     */
    private var mainPrintType = ""
    private var bluetoothPrinter = ""
    private var networkPrinter = ""
    private var networkPrinterList = ""

    /**
     * Filled by retrieveProfile(). The two port strings are parsed with toInt() inside the
     * settlement coroutine, so an empty or non-numeric port throws there and ends in the exception
     * handler's "Settlement Failed" toast.
     */
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    private var pos_ip_address = ""
    private var pos_port = ""
    private var paysys_ip_address = ""
    private var paysys_port = ""

    /**
     * Number of the settlement being worked on. retrieveInvoice() and retrieveSettlement() clear
     * it, overrideSettlement() sets it from the newest unconfirmed row, and proceedSettlement()
     * replaces it with the number returned by HandlerDocument.writeSettlement().
     */
    private var docNo = ""
    private var docNoStr = ""

    /**
     * Binds each InvoiceArrayList entry to a list_invoice_2 row. It keeps the list by reference,
     * so the changes retrieveInvoice() makes appear only after notifyDataSetChanged().
     */
    private class InvoiceAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<InvoiceAdapter.MyViewHolder>() {

        private var dataSet = list

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_2, parent, false)) {

            /**
             * Each lookup is nullable, so a layout lacking one of these IDs leaves that field null
             * and its binding is skipped instead of failing.
             */
            var card: MaterialCardView? = itemView.findViewById(R.id.action_card)
            var docno: TextView? = itemView.findViewById(R.id.document_no)
            var date: TextView? = itemView.findViewById(R.id.datetime)
            var amount: TextView? = itemView.findViewById(R.id.amount)
            var totalAmount: TextView? = itemView.findViewById(R.id.total_amount)
            var status: TextView? = itemView.findViewById(R.id.status)
            var uploadStatus: TextView? = itemView.findViewById(R.id.upload_status)
            /**
             * Captured once, when the holder is created and before any bind has recolored it, so
             * it stays the layout's default color even after the holder is reused for other rows.
             */
            val uploadStatusColor = uploadStatus?.textColors

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * Every bind sets both the text and the color of status and upload status, so a reused
         * holder never keeps the colors of the row it showed before.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.docno?.text = dataSet[position].docNo
            holder.date?.text = dataSet[position].docDate
            holder.amount?.text = dataSet[position].amount
            holder.totalAmount?.text = dataSet[position].totalAmount
            holder.status?.text = dataSet[position].status
            // Only the exact string "REJECTED" gets the primary color; every other status,
            // including an empty one, is shown in blue.
            if (dataSet[position].status == "REJECTED") {
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            } else{
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }
            holder.uploadStatus?.text = dataSet[position].uploadStatus
            // Blue is set only for "YES"; other values get the layout's original text color.
            if (dataSet[position].uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                holder.uploadStatus?.setTextColor(holder.uploadStatusColor)
            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Returns the same count as getItemCount().
         */
        fun getCount(): Int {
            return dataSet.size
        }

    }

    /**
     * Builds the view, wires the list and both buttons, and loads settings with retrieveProfile().
     * The list itself is not loaded here; onResume() calls retrieveInvoice() once the view exists.
     */
    @SuppressLint("MissingInflatedId")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_settlement, null)

        // Set before anything below, since HandlerHelper, the adapter and both dialog builders use
        // them.
        context = requireContext()
        activity = requireActivity()

        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        noItemText = view.findViewById(R.id.no_item_text)
        totalAmountText = view.findViewById(R.id.total_amount)

        var layoutParams: RecyclerView.LayoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

        invoiceRecyclerView = view.findViewById(R.id.recycler_view)
        // Passes invoiceArrayList itself, which retrieveInvoice() later fills in place.
        invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity, this)

        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        invoiceRecyclerView.layoutManager = verticalLayoutManager
        invoiceRecyclerView.adapter = invoiceAdapter

        confirmSettlement = view.findViewById(R.id.confirm_settlement)
        // Nothing runs until the user chooses Proceed in the warning dialog.
        confirmSettlement.setOnClickListener {

            var dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to confirm settlement")

            // The warning is dismissed first, then proceedSettlement() opens its own full-screen
            // progress dialog.
            dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                dialog.dismiss()
                proceedSettlement()
            }

            dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }

            val alertDialog = dialogBuilder.create()
            alertDialog.show()

        }

        overrideSettlement = view.findViewById(R.id.override_settlement)
        overrideSettlement.setOnClickListener {

            var dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to perform override settlement")

            // overrideSettlement() runs synchronously here, so the warning stays on screen until
            // its database work, upload call, print launch and list refresh have returned.
            dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                overrideSettlement()
                dialog.dismiss()
            }

            dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }

            val alertDialog = dialogBuilder.create()
            alertDialog.show()

        }
        // Unlike the confirm button, which retrieveInvoice() enables only when the list has rows,
        // override stays enabled even with an empty list.
        overrideSettlement.isEnabled = true

        // Must run before either settlement path, because both read the device, stall, user,
        // printer and address fields it fills.
        retrieveProfile()

        return view

    }

    private fun retrieveProfile() {

        var checkCursor: Cursor? = null

        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        checkCursor = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            if(checkCursor.count > 0 && checkCursor.moveToFirst()) {

                device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))

                taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                if (taxApply == "YES") {
                    taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                }

                serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if (serviceChargeApply == "YES") {
                    serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                }

                authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                mainPrintType = checkCursor.getString(checkCursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                networkPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                networkPrinterList = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))

                pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
                paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))

            }
            // Closed inside the null check, so a null cursor needs no close.
            checkCursor.close()
        }

        // Reuses the same open database handle; it is closed only once, after both queries.
        checkCursor = posDB?.getData("select * from user")
        if (checkCursor != null) {
            if(checkCursor.count > 0 && checkCursor.moveToFirst()) {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USER_ID"))
                username = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NAME"))
            }
            checkCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    /**
     * Runs on the main thread without contacting the terminal. It marks the most recent settlement
     * row (highest ID) as confirmed, with an empty batch, unless that row is confirmed already.
     */
    private fun overrideSettlement() {

        // Reset first so that, when no settlement row exists or the latest is confirmed already,
        // the upload and the print receive an empty document number.
        docNo = ""

        var ordercls = ""
        var listCursor: Cursor? = null

        // Only the row with the highest ID is considered, so an older unconfirmed settlement is
        // never overridden while a newer row exists.
        ordercls = " order by ID desc limit 1 "
        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        listCursor = posDB?.getData("select * from settlement ${ordercls} ")

        if (listCursor != null) {
            // The STATUS check comes last, so it is read only after moveToFirst() has placed the
            // cursor on a row.
            if (listCursor.count > 0 && listCursor.moveToFirst() && listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")) != "CONFIRMED") {
                docNo = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                val stlID = listCursor.getString(listCursor.getColumnIndexOrThrow("ID"))

                val formatter3: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val createdDate = formatter3.format(Date())

                // Tags every invoice currently in the list, rejected ones included, using the IDs
                // loaded by the last retrieveInvoice(); invoices added to the table since then are
                // not in the list and are not tagged.
                for (i in 0 until invoiceArrayList.size) {
                    val invID = invoiceArrayList.get(i).id

                    //UPDATE INVOICE DATA
                    val invoice_db_name = "invoice"
                    val invoice_db_insert = ContentValues()

                    invoice_db_insert.put("SETTLEMENT_DOC_NO", docNo)

                    invoice_db_insert.put("MODIFIED_DATE", createdDate)

                    posDB?.updateData(invoice_db_name, invoice_db_insert, invID)
                }

                var ttlAmt = 0.0
                // The total is recomputed from every invoice carrying this number, including ones
                // tagged earlier. Rejected invoices are tagged but, as on the screen and in Confirm,
                // not counted. For example, 12.50 rounded minus a 2.00 voucher adds 10.50, and no
                // matching invoices gives 0.00.
                val invoiceCursor = posDB?.getData("select * from invoice where SETTLEMENT_DOC_NO = '${docNo}' ")
                if (invoiceCursor != null && invoiceCursor.moveToFirst()) {
                    do {
                        var ttlAmtTemp = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble() - invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("VOUCHER_AMOUNT")).toDouble()
                        if (invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("STATUS")) != "REJECTED") ttlAmt = ttlAmt + ttlAmtTemp
                    } while (invoiceCursor.moveToNext())
                }
                invoiceCursor?.close()

                // Nothing is requested from HandlerEDC, so the stored batch is an empty JSON
                // array, written as [].
                val batchJson = JSONArray()

                //Save Settlement data to DB
                var header_db_insert = ContentValues()

                header_db_insert.put("BATCH_JSON", batchJson.toString())

                // Stored as text with two decimals in the default locale, so 10.5 becomes 10.50.
                header_db_insert.put("TOTAL_AMOUNT", "%.2f".format(ttlAmt))
                header_db_insert.put("STATUS", "CONFIRMED")
                header_db_insert.put("UPLOAD_STATUS", "NO")

                posDB?.updateData("settlement", header_db_insert, stlID)

            }
            listCursor.close()
        }

        // The database is closed before the upload and print calls, which receive only the
        // document number.
        handlerHelper.closeDatabase(getString(R.string.pos_db))

        if (HandlerNetwork.isInternetAvailable(context)) {
            HandlerUpload.uploadSettlement(context, docNo)
        }

        // Runs even when no row qualified, in which case docNo is empty. The print is launched on
        // its own coroutine and is not awaited.
        printSettlement(docNo)

        // Refreshes the list; the invoices just tagged now have a settlement number and drop out
        // of the query. This also clears docNo.
        retrieveInvoice()

        Toast.makeText(context, "Settlement Override Completed", Toast.LENGTH_SHORT).show()

    }

    /**
     * Confirms a settlement through HandlerEDC. The settlement document is written first on the
     * main thread and the progress dialog is shown; the HandlerEDC call and all later database
     * updates run on an IO coroutine, which reports back through runOnUiThread.
     */
    private fun proceedSettlement() {

        var lifeCycleScope: CoroutineScope
        val prepareSettlementData = prepareSettlement()

        // After a failed attempt docNo still holds the returned number, so retrying on the same
        // screen passes it in again; only retrieveInvoice() clears it.
        docNo = HandlerDocument.writeSettlement(
            context,
            docNo,
            prepareSettlementData
        )

        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_transaction_settlement)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Back presses and outside touches cannot close it, so only the cancel or complete buttons
        // dismiss it.
        dialog.setCancelable(false)
        dialog.show()

        val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation)
        val transactionLoading = dialog.findViewById<LinearLayout>(R.id.transaction_loading)
        val message = dialog.findViewById<TextView>(R.id.message)

        val dialogCancelButton = dialog.findViewById<MaterialButton>(R.id.cancel_button)
        // Dismissing does not cancel the coroutine, which keeps running and still updates the
        // database.
        dialogCancelButton.setOnClickListener {
            dialog.dismiss()
        }

        val dialogCompleteButton = dialog.findViewById<MaterialButton>(R.id.complete_button)
        // Reloads the list before closing, so the invoices just tagged disappear from the screen.
        dialogCompleteButton.setOnClickListener {

            retrieveInvoice()
            dialog.dismiss()

        }

        // Starts in the loading state; the success branch swaps to the animated tick.
        animatedTick.visibility = View.GONE
        transactionLoading.visibility = View.VISIBLE

        // Copies docNo and the invoice IDs before the coroutine starts, so a retrieveInvoice()
        // from onResume() clearing these fields during the HandlerEDC call does not change which
        // settlement row and invoices are updated.
        val docNo = this.docNo
        val invoiceIds = invoiceArrayList.map { it.id }
        // Tracks whether the coroutine holds the database open, so the exception handler closes it
        // only when a failure happens between opening and closing.
        var settlementDbOpen = false
        // A new scope on Dispatchers.IO, not tied to the fragment's lifecycle. Any exception in
        // the coroutine, such as a bad port, a missing JSON key or a failed number parse, lands
        // here: it is logged, the database is closed if open, and the cancel button and a failure
        // toast are shown on the UI thread.
        lifeCycleScope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Log.w("SETTLEMENT", "${e.message}")
            if (settlementDbOpen) handlerHelper.closeDatabase(context.getString(R.string.pos_db))
            activity.runOnUiThread {
                dialogCancelButton.isEnabled = true
                Toast.makeText(context, "Settlement Failed", Toast.LENGTH_SHORT).show()
            }
        })

        lifeCycleScope.launch {

            // Built from the four address and port fields loaded by retrieveProfile().
            val handlerEDC = HandlerEDC(pos_ip_address, pos_port.toInt(), paysys_ip_address, paysys_port.toInt())
            val response: JSONObject = handlerEDC.settlementTransaction()

            // getString throws when the response has no status key; any value other than "YES"
            // shows the response's message instead.
            if (response.getString("status") == "YES"){

                var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
                settlementDbOpen = true

                // The log is optional. When present, each newline-separated line is written to
                // Logcat and the whole text is stored once in paysys_log, tagged with this
                // settlement number and the device and user fields.
                if (response.has("log")) {

                    var logArray = response.getString("log").split("\n")
                    for (log in logArray) {
                        Log.w("LOG", "${log}")
                    }

                    //Save Settlement log to DB
                    var log_db_insert = ContentValues()
                    log_db_insert.put("DOC_TYPE", "SETTLEMENT")
                    log_db_insert.put("DOC_NO", docNo)
                    log_db_insert.put("LOG",  response.getString("log"))
                    log_db_insert.put("STORE_ID", stall_id)
                    log_db_insert.put("DEVICE_ID", device_id)
                    log_db_insert.put("DEVICE_NAME", device_name)
                    log_db_insert.put("POS_USER_ID", userId)
                    log_db_insert.put("POS_USER_NAME", username)
                    log_db_insert.put("UPLOAD_STATUS", "NO")

                    posDB?.insertData("paysys_log", log_db_insert)

                }

                // Read after the log is saved, so a response without a data array still leaves its
                // log row, and the exception handler then closes the database.
                val dataArray: JSONArray = response.getJSONArray("data")

                var listCursor: Cursor?
                listCursor = posDB?.getData("select * from settlement where DOC_NO = '${docNo}' ")
                if (listCursor != null) {
                    if (listCursor.count > 0 && listCursor.moveToFirst()) {

                        val stlID = listCursor.getString(listCursor.getColumnIndexOrThrow("ID"))

                        //Save Settlement data to DB
                        var header_db_insert = ContentValues()

                        // The whole data array is stored as the batch, alongside the rows inserted
                        // for each entry below.
                        header_db_insert.put("BATCH_JSON", dataArray.toString())

                        header_db_insert.put("STATUS", "CONFIRMED")
                        header_db_insert.put("UPLOAD_STATUS", "NO")

                        posDB?.updateData("settlement", header_db_insert, stlID)

                        val arrayLength = dataArray.length()
                        for (n in 0 until arrayLength) {
                            // Get current json object
                            val dataObject = dataArray.getJSONObject(n)
                            // Each entry wraps its fields in a nested data object; a missing key
                            // throws and ends in the exception handler after the header update
                            // above has already been written.
                            val childData = dataObject.getJSONObject("data")

                            val response = childData.getString("response")
                            val host_no = childData.getString("host_no")
                            val status_code= childData.getString("status_code")
                            val batch_number = childData.getString("batch_number")
                            val batch_count = childData.getString("batch_count")
                            val batch_amount = childData.getString("batch_amount")

                            // Amount comes in cents
                            val batchAmount = batch_amount.replaceFirst("^0+(?!$)", "").toInt()
                            // For example, a batch_amount of "000000012550" parses to 12550 cents
                            // and is stored as 125.50. toInt() throws on non-numeric text or
                            // values beyond the Int range.
                            val batchAmountDouble = batchAmount/100.0

                            //Save Settlement item data to DB
                            val item_db_name = "settlement_item"
                            val item_db_insert = ContentValues()

                            item_db_insert.put("SETTLEMENT_DOC_NO", docNo)
                            item_db_insert.put("RESPONSE", response)
                            item_db_insert.put("HOST_NO", host_no)
                            item_db_insert.put("STATUS_CODE", status_code)
                            item_db_insert.put("BATCH_NO", batch_number)
                            item_db_insert.put("BATCH_COUNT", batch_count)
                            item_db_insert.put("BATCH_AMOUNT", "%.2f".format(batchAmountDouble))

                            posDB?.insertData(item_db_name, item_db_insert)

                        }

                        val formatter3: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val createdDate = formatter3.format(Date())

                        // Tags the invoices listed when Confirm was pressed, rejected ones
                        // included, through the IDs captured before launch.
                        for (i in 0 until invoiceIds.size) {
                            val invID = invoiceIds.get(i)

                            //UPDATE INVOICE DATA
                            val invoice_db_name = "invoice"
                            val invoice_db_insert = ContentValues()

                            invoice_db_insert.put("SETTLEMENT_DOC_NO", docNo)

                            invoice_db_insert.put("MODIFIED_DATE", createdDate)

                            posDB?.updateData(invoice_db_name, invoice_db_insert, invID)
                        }

                    }
                    listCursor.close()
                }

                // Closed and the flag cleared before the upload, so a later exception does not
                // close the database a second time.
                handlerHelper.closeDatabase(getString(R.string.pos_db))
                settlementDbOpen = false
                // Upload is tried only when HandlerNetwork reports connectivity; otherwise the
                // settlement row keeps the UPLOAD_STATUS "NO" written above.
                if (HandlerNetwork.isInternetAvailable(context)) {
                    HandlerUpload.uploadSettlement(context, docNo)
                }
                // The number is passed explicitly, so the print uses this settlement's number.
                printSettlement(docNo)

                // Views may only be touched on the main thread, so the success state is applied
                // through runOnUiThread.
                activity.runOnUiThread {

                    transactionLoading.visibility = View.GONE
                    animatedTick.visibility = View.VISIBLE

                    // From here the only way out is Complete, which reloads the list before
                    // dismissing.
                    dialogCancelButton.isEnabled = false
                    dialogCompleteButton.isEnabled = true

                    message.text = "Settlement Completed"
                    animatedTick.setImageResource(R.drawable.check_icon_animation)

                    // The image resource must be an Animatable drawable; the cast below throws
                    // otherwise, outside the coroutine's exception handler.
                    val drawable = animatedTick.drawable
                    (drawable as Animatable).start()

                    Toast.makeText(context, "Settlement Completed", Toast.LENGTH_SHORT).show()

                }

            } else {

                // Nothing is written to the database on this path, and docNo keeps the number from
                // HandlerDocument.writeSettlement().
                activity.runOnUiThread {
                    dialogCancelButton.isEnabled = true
                    Toast.makeText(context, "${response.getString("message")}", Toast.LENGTH_SHORT).show()
                }

            }

        }

    }

    /**
     * Builds the settlement header handed to HandlerDocument.writeSettlement(): stall, device and
     * user fields, the displayed total, and status NEW.
     */
    private fun prepareSettlement(): JSONObject {

        var tempObject = JSONObject()

        tempObject.put("stall_id", stall_id)
        tempObject.put("device_id", device_id)
        tempObject.put("device_name", device_name)
        tempObject.put("userId", userId)
        tempObject.put("username", username)
        // Uses the on-screen text, so the value is whatever the last retrieveInvoice() displayed.
        tempObject.put("total_amount", totalAmountText.text.toString())
        tempObject.put("status", "NEW")

        return tempObject
    }

    /**
     * Inserts a new settlement header when docNo is empty, or else updates the total and modified
     * date of the row with that number; when no row has that number, nothing is written.
     */
    private fun writeSettlement() {

        var listCursor: Cursor?

        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        if (docNo == ""){

            //New
            val DID = device_id.takeLast(4)
            // The three formatters give the document number stamp, the document date and the
            // creation timestamp, each from its own Date() call.
            val formatter1: SimpleDateFormat = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val formatter2: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val formatter3: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The number is STL- followed by the last four characters of device_id (the whole id
            // if it is shorter) and a 12-digit yyMMddHHmmss stamp; a device_id ending in 2345
            // gives STL-2345 plus the stamp.
            docNo = "STL-${DID}${formatter1.format(Date())}"
            val docDate = formatter2.format(Date())
            val createdDate = formatter3.format(Date())

            //Save Document Header data to DB
            var header_db_name = "settlement"
            var header_db_insert = ContentValues()

            header_db_insert.put("DOC_NO", docNo)
            header_db_insert.put("DOC_DATE", docDate)
            header_db_insert.put("STORE_ID", stall_id)
            header_db_insert.put("DEVICE_ID", device_id)
            header_db_insert.put("DEVICE_NAME", device_name)
            header_db_insert.put("POS_USER_ID", userId)
            header_db_insert.put("POS_USER_NAME", username)

            header_db_insert.put("TOTAL_AMOUNT", totalAmountText.text.toString())

            header_db_insert.put("CREATED_DATE", createdDate)
            header_db_insert.put("STATUS", "NEW")
            header_db_insert.put("UPLOAD_STATUS", "NO")

            posDB?.insertData(header_db_name, header_db_insert)

        } else {

            listCursor = posDB?.getData("select * from settlement where DOC_NO = '${docNo}' ")
            if (listCursor != null) {
                if (listCursor.count > 0 && listCursor.moveToFirst()) {
                    val settlementID = listCursor.getString(listCursor.getColumnIndexOrThrow("ID"))

                    //Update Document Header data to DB
                    val formatter3: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val createdDate = formatter3.format(Date())

                    var header_db_insert = ContentValues()
                    header_db_insert.put("TOTAL_AMOUNT", totalAmountText.text.toString())

                    header_db_insert.put("MODIFIED_DATE", createdDate)

                    posDB?.updateData("settlement", header_db_insert, settlementID)
                }
                listCursor.close()
            }

        }

        handlerHelper.closeDatabase(resources.getString(R.string.pos_db))

    }

    /**
     * Launches printing of documentNo on an IO coroutine and returns at once; callers do not wait
     * for the print. Nothing prints when the chosen printer field is empty.
     */
    private fun printSettlement(documentNo: String) {

        var lifeCycleScope: CoroutineScope

        lifeCycleScope = CoroutineScope(Dispatchers.IO)

        lifeCycleScope.launch {

            // A Bluetooth main type with an empty Bluetooth printer prints nothing; it does not
            // fall back to the network printer.
            if (mainPrintType == "BLUETOOTH") {

                if (bluetoothPrinter != "") {

                    var printSettlement = PSettlementBluetooth(context, activity)
                    val status = printSettlement.initPrint(documentNo, bluetoothPrinter)

                    Log.w("SHIFT CLOSING", "PRINT: ${status}")

                }

            } else {

                if (networkPrinter != "") {

                    var printSettlement = PSettlementNetwork(context, activity)
                    val status = printSettlement.initPrint(documentNo, networkPrinter)

                    Log.w("SHIFT CLOSING", "PRINT: ${status}")

                }

            }

        }

    }

    /**
     * Finds the number of a settlement that is still NEW and not uploaded, and resets the
     * displayed total to 0.00. When several rows match, only the first row returned counts; when
     * none does, docNo stays empty.
     */
    private fun retrieveSettlement() {

        docNo = ""
        totalAmount = 0.0
        totalAmountText.text = "0.00"

        var wherecls = " STATUS = 'NEW'  and UPLOAD_STATUS = 'NO' "
        var listCursor: Cursor? = null

        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        listCursor = posDB?.getData("select * from settlement where ${wherecls} ")

        if (listCursor != null) {
            if (listCursor.count > 0 && listCursor.moveToFirst()) {
                // The break exits after the first row, so the loop reads one row at most.
                do {
                    docNo = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                    break
                } while (listCursor.moveToNext())
            }
            listCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        Log.w("TEST", "STL #${docNo}")

    }

    /**
     * Reloads the invoices that need settlement, sums the non-rejected totals, and refreshes the
     * list, the total text, the confirm button and the empty message.
     */
    private fun retrieveInvoice() {

        // Because docNo is cleared first, the query selects invoices whose SETTLEMENT_DOC_NO is
        // null or empty.
        docNo = ""

        invoiceArrayList.clear()
        totalAmount = 0.0

        // Invoices in status NEW are left out, as are those whose REQUIRE_SETTLEMENT is not 'YES'.
        var wherecls = " STATUS <> 'NEW' and REQUIRE_SETTLEMENT = 'YES' "
        if (docNo != "") {
            wherecls = "${wherecls} and SETTLEMENT_DOC_NO = '${docNo}' "
        } else {
            wherecls = "${wherecls} and coalesce(SETTLEMENT_DOC_NO, '') = '' "
        }

        var listCursor: Cursor? = null

        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        listCursor = posDB?.getData("select * from invoice where ${wherecls} ")

        if (listCursor != null) {
            if (listCursor.count > 0 && listCursor.moveToFirst()) {
                do {
                    // Both branches add an identical row and differ only in the total. For
                    // example, 7.20 with a 0.20 voucher plus 5.00 with a 0.00 voucher gives 12.00,
                    // while a rejected 8.00 invoice adds nothing.
                    if (listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")) != "REJECTED") {

                        invoiceArrayList.add(
                            InvoiceArrayList(
                                id = listCursor.getString(listCursor.getColumnIndexOrThrow("ID")),
                                docNo = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")),
                                docDate = listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")),
                                amount = listCursor.getString(listCursor.getColumnIndexOrThrow("PAY_AMOUNT")),
                                totalAmount = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                                changeAmount = listCursor.getString(listCursor.getColumnIndexOrThrow("CHANGE_AMOUNT")),
                                forfeitedAmount = listCursor.getString(listCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT")),
                                status = listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")),
                                uploadStatus = listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS")),
                            )
                        )

                        // Rejected invoices are listed but not counted in the total
                        var ttlAmtTemp = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")).toDouble() - listCursor.getString(listCursor.getColumnIndexOrThrow("VOUCHER_AMOUNT")).toDouble()
                        totalAmount = totalAmount + ttlAmtTemp

                    } else {
                        invoiceArrayList.add(
                            InvoiceArrayList(
                                id = listCursor.getString(listCursor.getColumnIndexOrThrow("ID")),
                                docNo = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")),
                                docDate = listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")),
                                amount = listCursor.getString(listCursor.getColumnIndexOrThrow("PAY_AMOUNT")),
                                totalAmount = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                                changeAmount = listCursor.getString(listCursor.getColumnIndexOrThrow("CHANGE_AMOUNT")),
                                forfeitedAmount = listCursor.getString(listCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT")),
                                status = listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")),
                                uploadStatus = listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS")),
                            )
                        )

                    }
                } while (listCursor.moveToNext())
            }
            listCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        // This text, formatted in the default locale, is what prepareSettlement() and writeSettlement()
        // send as the total amount.
        totalAmountText.text = "%.2f".format(totalAmount)

        // Enabled whenever any row exists, even when every row is rejected and the total is 0.00.
        confirmSettlement.isEnabled = invoiceArrayList.size > 0

        if (invoiceArrayList.size == 0) {
            noItemText.visibility = View.VISIBLE
        } else {
            noItemText.visibility = View.GONE
        }

        // Needed because the adapter shares invoiceArrayList, which was cleared and refilled in
        // place.
        invoiceAdapter.notifyDataSetChanged()

    }

    /**
     * Runs after onCreateView and on every return to the fragment, so the list and total are
     * rebuilt and docNo is cleared each time.
     */
    override fun onResume() {
        super.onResume()
        retrieveInvoice()
    }

}
