/*
 * Shows one settlement record in a full-screen dialog that the user cannot cancel: its header, its
 * batches and its invoices, plus a button that prints it. The dialog is built with newInstance,
 * which stores the document number. onCreateView then wires the views and two adapters over lists
 * the fragment owns, and loads data in order. retrieveProfile copies device, printer and user
 * settings from the setting and user tables into fields. retrieveSettlement fills the header and
 * both lists from the settlement, settlement_item and invoice tables. The print button later reads
 * the printer fields, so retrieveProfile must have run before printSettlement.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PSettlementBluetooth
import my.com.jallevo.pkopitiam.elite.print.PSettlementNetwork

import org.json.JSONArray

/**
 * The dialog only reads the database; nothing shown here writes a row.
 */
class DialogFragmentSettlementView : DialogFragment() {

    companion object {
        fun newInstance(docNoStr: String): DialogFragmentSettlementView {
            val f = DialogFragmentSettlementView()
            // Every query and both print paths key on the document number. It is kept in the
            // arguments too, so a dialog that the system recreates reads it again in onCreateView.
            f.docNoStr = docNoStr
            val args = Bundle()
            args.putString("docNoStr", docNoStr)
            f.arguments = args
            return f
        }
    }

    /**
     * Both are assigned in onCreateView. Reading them earlier, for example from a click before the
     * view exists, throws UninitializedPropertyAccessException.
     */
    internal lateinit var activity: Activity
    internal lateinit var context: Context

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var nestedScrollView: NestedScrollView

    private lateinit var closeButton: MaterialButton
    private lateinit var printButton: MaterialButton

    private lateinit var docNo: TextView
    private lateinit var docDate: TextView
    private lateinit var createdDate: TextView
    private lateinit var status: TextView
    private lateinit var uploadStatus: TextView
    private lateinit var totalAmount: TextView

    private lateinit var batchRecyclerView: RecyclerView
    /**
     * This same ArrayList instance is handed to BatchAdapter. retrieveSettlement therefore refills
     * it in place and only notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private val batchArrayList = ArrayList<BatchArrayList>()
    private lateinit var batchAdapter: DialogFragmentSettlementView.BatchAdapter

    private lateinit var invoiceRecyclerView: RecyclerView
    private val invoiceArrayList = ArrayList<InvoiceArrayList>()
    private lateinit var invoiceAdapter: DialogFragmentSettlementView.InvoiceAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null root the layout's own layout_ width and height are ignored, so the window
        // size set in onCreateDialog and onStart decides the dialog size.
        val view: View = inflater.inflate(R.layout.dialog_fragment_settlement_view, null)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        // These are captured before the helper and adapters are built, because all of them take
        // the activity and context as constructor arguments.
        activity = requireActivity()
        context = requireContext()
        handlerHelper = HandlerHelper(activity, context)

        // The default argument keeps the current field value when the key is absent, so a missing
        // argument does not blank a number set by newInstance.
        arguments?.let { docNoStr = it.getString("docNoStr", docNoStr) }

        nestedScrollView = view.findViewById(R.id.nsv_02)

        closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener {

            dismiss()
        }

        printButton = view.findViewById(R.id.print_button)
        printButton.setOnClickListener {
            printSettlement()
        }

        docNo = view.findViewById(R.id.doc_no) as TextView
        docDate = view.findViewById(R.id.doc_date) as TextView
        createdDate = view.findViewById(R.id.created_date) as TextView
        status = view.findViewById(R.id.status) as TextView
        uploadStatus = view.findViewById(R.id.upload_status) as TextView
        totalAmount = view.findViewById(R.id.total_amount) as TextView

        val lParams1: RecyclerView.LayoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        batchRecyclerView = view.findViewById(R.id.batch_recycler_view)
        // Each adapter gets the fragment's own list, so later notifyDataSetChanged calls show
        // whatever retrieveSettlement loaded.
        batchAdapter = BatchAdapter(batchArrayList, context, activity!!, this)
        val verticalLayoutManager1 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        batchRecyclerView.layoutManager = verticalLayoutManager1
        batchRecyclerView.adapter = batchAdapter

        invoiceRecyclerView = view.findViewById(R.id.recycler_view)
        invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity!!, this)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        invoiceRecyclerView.layoutManager = verticalLayoutManager
        invoiceRecyclerView.adapter = invoiceAdapter

        // Each call opens the pos database through the helper and closes it before returning, so
        // the two calls do not share an open handle.
        retrieveProfile()
        retrieveSettlement()
        return view
    }

    /**
     * Only the first row of the setting table and of the user table is read. When a table is empty
     * or returns no cursor, every field keeps its declared default. getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is missing.
     */
    private fun retrieveProfile() {

        val posDbName: String = getString(R.string.pos_db)

        var posDB: HandlerDatabase? = handlerHelper.getDatabase(posDbName)

        var checkCursor: Cursor? = posDB?.getData("select * from setting")

        if (checkCursor != null) {

            if (checkCursor.count > 0) {
                if (checkCursor.moveToFirst()) {

                    device_id   = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id    = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))

                    taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // A percentage is parsed only when its flag is exactly "YES"; any other value,
                    // such as "yes", leaves it at 0.0. A non-numeric percentage throws
                    // NumberFormatException.
                    if(taxApply == "YES") taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()

                    serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if(serviceChargeApply == "YES") serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()

                    authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                    mainPrintType  = checkCursor.getString(checkCursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter  = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))

                    networkPrinter  = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                    networkPrinterList  = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))

                    bluetoothPrintJobOrder = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))

                    // Parsed with toInt, so a value such as "2.0" or "" throws
                    // NumberFormatException instead of falling back to the default of 1.
                    printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

                    pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))

                    paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))

                }
            }

            checkCursor.close()
        }

        // The cursor variable is reused for the user table; only the first row's USER_ID and NAME
        // are kept.
        checkCursor = posDB?.getData("select * from user")

        if (checkCursor != null) {

            if (checkCursor.count > 0) {
                if (checkCursor.moveToFirst()) {
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USER_ID"))
                    username = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NAME"))
                }
            }

            checkCursor.close()
        }

        // The database is closed by name only after both cursors have been closed.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Shows a full-screen progress dialog that cannot be cancelled, runs the print on a background
     * coroutine, and dismisses the progress dialog on a timer. The timer and the coroutine are not
     * linked, so the dialog closes after 7 seconds whether the print has finished, failed or is
     * still running.
     */
    private fun printSettlement() {


        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_printing_in_progress)
        dialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        // A new scope on the IO dispatcher keeps the blocking print call off the main thread.
        // Nothing here cancels it, so it runs to its end even if this fragment is dismissed.
        val lifeCycleScope = CoroutineScope (Dispatchers.IO)
        lifeCycleScope.launch {

            // Only the exact string "BLUETOOTH" picks the Bluetooth path. Any other value,
            // including the empty default, goes to the network branch.
            if(mainPrintType == "BLUETOOTH") {

                // An empty printer name skips printing silently: nothing is logged, and the
                // progress dialog still shows for the full delay.
                if(bluetoothPrinter != "") {

                    val printSettlement: PSettlementBluetooth = PSettlementBluetooth(context, activity)

                    val print = printSettlement.initPrint(docNoStr, bluetoothPrinter)

                    // The boolean result is only logged under the SETTLEMENT tag; the user sees no
                    // difference between success and failure.
                    Log.w("SETTLEMENT", "PRINT: ${if(!print) {"false"} else {"true"}}")
                }
            } else {

                if(networkPrinter != "") {

                    val printSettlement: PSettlementNetwork = PSettlementNetwork(context, activity)

                    val print = printSettlement.initPrint(docNoStr, networkPrinter)

                    Log.w("SETTLEMENT", "PRINT: ${if(!print) {"false"} else {"true"}}")
                }

            }
        }

        // Close the progress dialog after a fixed delay
        object : CountDownTimer(7000, 1000) {
            /**
             * onTick fires about every 1000 ms and does nothing; only onFinish, about 7000 ms
             * after start, matters.
             */
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                dialog.dismiss()
            }
        }.start()

    }

    /**
     * The lists are cleared first, so calling this again replaces the rows instead of appending
     * duplicates. Child rows are loaded only when a settlement header row is found. With no
     * header, both lists stay empty and the header TextViews keep their layout text.
     */
    private fun retrieveSettlement() {

        invoiceArrayList.clear()
        batchArrayList.clear()

        val posDbName: String = getString(R.string.pos_db)

        val posDB = handlerHelper.getDatabase(posDbName)

        // Escape quotes so the document number stays a single SQL literal
        val docNoSql = docNoStr.replace("'", "''")

        var listCursor: Cursor? = posDB?.getData("select * from settlement where DOC_NO = '${docNoSql}' ")
        if (listCursor != null) {

            if (listCursor.count > 0 && listCursor.moveToFirst()) {
                docNo.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                docDate.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_DATE"))
                createdDate.text = listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE"))
                status.text = listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS"))
                // Only REJECTED changes the colour. Every other status keeps the colour from the
                // layout.
                if (listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")) == "REJECTED")
                    status.setTextColor(resources.getColor(R.color.primary))

                uploadStatus.text = listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))
                if (listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS")) == "YES")
                    uploadStatus.setTextColor(resources.getColor(R.color.blue))

                totalAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))

                // Each settlement_item row for this document becomes one batch row. BATCH_COUNT
                // goes through toInt and back to text, so "05" shows as "5" and a non-integer
                // value throws NumberFormatException.
                var settlementCursor: Cursor? = posDB?.getData("select * from settlement_item where SETTLEMENT_DOC_NO = '${docNoSql}' ")
                if (settlementCursor != null) {

                    if (settlementCursor.count > 0 && settlementCursor.moveToFirst()) {
                        do {

                            var batchNo = settlementCursor.getString(settlementCursor.getColumnIndexOrThrow("BATCH_NO"))
                            var batchCount = settlementCursor.getString(settlementCursor.getColumnIndexOrThrow("BATCH_COUNT")).toInt()
                            var batchAmount = settlementCursor.getString(settlementCursor.getColumnIndexOrThrow("BATCH_AMOUNT"))

                            batchArrayList.add(
                                BatchArrayList(
                                    batchNo,
                                    batchCount.toString(),
                                    batchAmount
                                )
                            )

                        } while (settlementCursor.moveToNext())

                    }

                    settlementCursor.close()
                }

                var invoiceCursor: Cursor? = posDB?.getData("select * from invoice where SETTLEMENT_DOC_NO = '${docNoSql}' ")
                if (invoiceCursor != null) {

                    if (invoiceCursor.count > 0 && invoiceCursor.moveToFirst()) {
                        do {

                            // The shown amount is what was paid minus the change given. For
                            // example, PAY_AMOUNT 50.00 and CHANGE_AMOUNT 12.30 give 37.7, which
                            // is formatted as "37.70". Kotlin's format uses the default locale, so
                            // the decimal separator can differ by device.
                            val tempPayAmt = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAY_AMOUNT")).toDouble()
                            val tempChangeAmt = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CHANGE_AMOUNT")).toDouble()
                            val tempAmount = tempPayAmt - tempChangeAmt

                            val paymentModeString   = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                            // A value that is not a JSON array throws JSONException. The array is
                            // stored on the item, but InvoiceAdapter does not display it.
                            val paymentModeArray    = JSONArray(paymentModeString)

                            invoiceArrayList.add(
                                InvoiceArrayList(
                                    invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID")),
                                    invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO")),
                                    invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CREATED_DATE")),
                                    "%.2f".format(tempAmount),
                                    invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                                    invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("STATUS")),
                                    invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("UPLOAD_STATUS")),
                                    paymentModeArray
                                )
                            )


                        } while (invoiceCursor.moveToNext())

                    }

                    invoiceCursor.close()
                }
            }

            listCursor.close()
        }

        // Both adapters are notified only once, after both loops, so each list is rebound in full
        // a single time.
        batchAdapter.notifyDataSetChanged()
        invoiceAdapter.notifyDataSetChanged()

        // Reports the scroll view as the parent's focused child once the lists have changed.
        val parent = nestedScrollView.parent
        parent.requestChildFocus(nestedScrollView, nestedScrollView)

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * The fields below are filled by newInstance, onCreateView and retrieveProfile; the values
     * written here are what remains when no database row supplies one.
     */
    private var docNoStr: String = ""
    private var userId: String = ""
    private var username: String = ""

    private var authorizePassword: String = ""

    private var serviceChargeApply: String = "NO"
    private var taxApply: String = "NO"
    private var serviceChargePercentage  = 0.00
    private var taxPercentage:  Double = 0.00

    private var mainPrintType: String = ""
    private var bluetoothPrinter: String = ""
    private var networkPrinter: String = ""
    private var networkPrinterList: String = ""
    private var printNoOfCopies: Int = 1

    private var bluetoothPrintJobOrder: String = "NO"

    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""

    private var pos_ip_address: String = ""
    private var pos_port: String = ""

    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""

    private var isRequiredSettlement: String = "YES"
    private var settlementNo: String = ""
    private var edcHostNo: String = ""
    private var edcTransactionTrace: String = ""
    private var edcAmount: String = ""

    /**
     * The cancelable flag is set on the dialog and on the fragment. DialogFragment copies its own
     * flag onto the dialog later, so setting it only on the dialog would not hold. The transparent
     * window background lets the layout's own background show. Full-screen size and the slide
     * animation are set on the window here.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireContext(), this.theme)

        dialog.setCancelable(false)
        setCancelable(false)

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight
        return dialog

    }

    /**
     * The full-screen size is applied again once the dialog is started and its window exists.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            dialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        }
    }


    /**
     * Holds display-ready text for one batch row: its number, its count and its amount.
     */
    class BatchArrayList (
        var no: String,
        var total: String,
        var amount: String
    )

    /**
     * Binds batch rows from the list it is given. The context, activity and fragment parameters
     * are stored but not read here.
     */
    private class BatchAdapter(
        private val list: ArrayList<BatchArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment

    ) :

        RecyclerView.Adapter<DialogFragmentSettlementView.BatchAdapter.MyViewHolder>() {

        private var dataSet = arrayListOf<BatchArrayList>()

        init {
            // This assigns a reference, not a copy, so dataSet is the fragment's batchArrayList
            // itself.
            dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
            inflater.inflate(R.layout.list_settlement_batch, parent, false)
        ) {
            var batch: TextView? = null
            var total: TextView? = null
            var amount: TextView? = null

            init {

                batch = itemView.findViewById(R.id.batch)
                total = itemView.findViewById(R.id.total)
                amount = itemView.findViewById(R.id.amount)

            }

        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DialogFragmentSettlementView.BatchAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return DialogFragmentSettlementView.BatchAdapter.MyViewHolder(inflater, parent)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        fun getCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: DialogFragmentSettlementView.BatchAdapter.MyViewHolder, position: Int) {

            // The batch number gets a "#" prefix, so "12" shows as "#12".
            holder.batch?.text = "#" + dataSet.get(position).no
            holder.total?.text = dataSet.get(position).total
            holder.amount?.text = dataSet.get(position).amount

        }
    }

    /**
     * amount holds the net paid minus change, already formatted to two decimals; totalAmount is
     * the rounded total text exactly as stored.
     */
    class InvoiceArrayList (
        var id: String,
        var docNo: String,
        var docDate: String,
        var amount: String,
        var totalAmount: String,

        var status: String,
        var uploadStatus: String,

        var paymentMode: JSONArray
    )

    /**
     * Binds invoice rows. Unlike the batch adapter, it sets text colours on every bind.
     */
    private class InvoiceAdapter(
        private val list: ArrayList<InvoiceArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment

    ) :

        RecyclerView.Adapter<DialogFragmentSettlementView.InvoiceAdapter.MyViewHolder>() {

        private var dataSet = arrayListOf<InvoiceArrayList>()

        init {
            dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
            inflater.inflate(R.layout.list_invoice_2, parent, false)
        ) {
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
             * Kotlin runs property initializers and init blocks in declaration order, so
             * uploadStatus is already found when this runs. It captures the layout's original text
             * colours once for each holder, before any bind changes them.
             */
            val uploadStatusColor = uploadStatus?.textColors

        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DialogFragmentSettlementView.InvoiceAdapter.MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return DialogFragmentSettlementView.InvoiceAdapter.MyViewHolder(inflater, parent)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        fun getCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: DialogFragmentSettlementView.InvoiceAdapter.MyViewHolder, position: Int) {

            holder.docno?.text = dataSet.get(position).docNo
            holder.date?.text = dataSet.get(position).docDate

            holder.amount?.text = dataSet.get(position).amount
            holder.totalAmount?.text = dataSet.get(position).totalAmount

            holder.status?.text = dataSet.get(position).status

            // Both branches set a colour, so a recycled row never keeps the colour from the
            // invoice it showed before.
            if(dataSet.get(position).status == "REJECTED") {

                holder.status?.setTextColor(context.resources.getColor(R.color.primary))

            } else {
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))
            }

            holder.uploadStatus?.text = dataSet.get(position).uploadStatus

            if(dataSet.get(position).uploadStatus == "YES") {
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            } else {
                // Puts back the colours captured when the holder was created, undoing any blue
                // left from an earlier bind of this recycled row.
                holder.uploadStatus?.setTextColor(holder.uploadStatusColor)
            }

        }
    }

}
