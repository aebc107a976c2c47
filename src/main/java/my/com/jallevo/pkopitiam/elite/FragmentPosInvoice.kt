/*
 * Shows the invoices stored in the local POS database and lets the user narrow them by date range,
 * status and payment type, or look them up by document number. Every filter control writes its
 * choice into a field and calls retrieveInvoice, which builds a SQL WHERE clause from all the
 * filter fields. It refills the one invoice list that the adapter also holds, then redraws it.
 * Tapping a row opens DialogFragmentInvoiceView with this fragment as the callback. A "BACK"
 * result, or onResume, reloads the list by search when the search box has text and by the filters
 * when it is empty.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own PResultCallback, so the invoice dialog it opens can report back and trigger a
 * reload.
 */
class FragmentPosInvoice : Fragment(), PResultCallback {
    /**
     * Set in onCreateView; being lateinit, any read before that point throws.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    lateinit var dateRange: EditText
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var handlerHelper: HandlerHelper
    private lateinit var invoiceAdapter: InvoiceAdapter
    private lateinit var invoiceRecyclerView: RecyclerView
    private lateinit var myResultCallback: PResultCallback
    private lateinit var paymentType: MaterialAutoCompleteTextView
    private lateinit var search: EditText
    private lateinit var searchInputlayout: TextInputLayout
    private var serviceChargePercentage: Double = 0.0
    private lateinit var status: MaterialAutoCompleteTextView
    private var taxPercentage: Double = 0.0
    /**
     * Kept as yyyy-MM-dd text because retrieveInvoice splices these straight into the SQL bounds
     * with a start-of-day or end-of-day time added.
     */
    var searchDateStart = ""
    var searchDateEnd = ""
    /**
     * Holds the dropdown text exactly as shown; the value "ALL" means the matching filter is
     * skipped.
     */
    private var statusSelected = ""
    private var methodSelected = ""
    /**
     * The adapter keeps this same instance, so it must only be cleared and refilled in place;
     * assigning a new list would leave the adapter showing stale rows.
     */
    private val invoiceArrayList: ArrayList<InvoiceArrayList> = ArrayList<InvoiceArrayList>()
    private var userId = ""
    private var username = ""
    private var authorizePassword = ""
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var bluetoothPrinter = ""
    private var networkPrinterList = ""
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    /**
     * Rebuilt by retrieveUsers and filled with the passwords that count as admin.
     */
    private val adminList: ArrayList<String> = ArrayList()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_pos_invoice, null)
        // Stored so the adapter can hand this callback to the dialog it opens.
        myResultCallback = this
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)
        fragmentFrame = view.findViewById(R.id.fragment_frame)

        dateRange = view.findViewById(R.id.date_range)
        dateRange.setOnClickListener {
            val now                    = Calendar.getInstance()
            // Opens with today as both ends; the picker reports each end as milliseconds at
            // midnight UTC.
            val dateRangePicker = MaterialDatePicker.Builder.dateRangePicker().setTitleText("Select invoice dates").setSelection(
                Pair(now.timeInMillis, now.timeInMillis)).build()

            dateRangePicker.show(childFragmentManager, "DATE")

            dateRangePicker.addOnPositiveButtonClickListener { selection ->
                val startDate = Date(selection.first)
                val endDate = Date(selection.second)

                val format = SimpleDateFormat("yyyy-MM-dd")
                // Formatting in UTC keeps the picked day intact; in a zone such as UTC-5, local
                // formatting would turn midnight UTC into the previous evening and print the day
                // before.
                format.timeZone = TimeZone.getTimeZone("UTC")
                searchDateStart = format.format(startDate)
                searchDateEnd = format.format(endDate)

                dateRange.setText("From "+searchDateStart+" Until "+searchDateEnd)

                // Reloads at once with the new range and the current status and payment filters.
                retrieveInvoice()

            }
        }

        // This default has no zone set, so "today" is the device's local date, unlike the UTC
        // formatting used for picker results.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        searchDateStart = sdf.format(Date())
        searchDateEnd = sdf.format(Date())
        dateRange.setText("From "+searchDateStart+" Until "+searchDateEnd)

        status = view.findViewById(R.id.status)
        // Apart from "ALL", the chosen word becomes the literal STATUS value in the query.
        val items : Array<String> = arrayOf("ALL","COMPLETED","REJECTED")
        status.setSimpleItems(items)
        status.setOnItemClickListener { adapterView, view, i, l ->
            statusSelected = status.text.toString()
            retrieveInvoice()

        }
        // Passing false to setText fills the field without filtering the dropdown, so all options
        // stay listed.
        statusSelected = "ALL"
        status.setText(statusSelected, false)

        paymentType = view.findViewById(R.id.payment_type)
        val ptype : Array<String> = arrayOf("ALL","CASH","CASHLESS","VOUCHER")
        paymentType.setSimpleItems(ptype)
        paymentType.setOnItemClickListener { adapterView, view, i, l ->
            methodSelected = paymentType.text.toString()
            retrieveInvoice()

        }
        methodSelected = "ALL"
        paymentType.setText(methodSelected, false)

        search = view.findViewById(R.id.search)
        // Only the search action runs the document-number search, but the listener returns true,
        // so it consumes every editor action.
        search.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    handlerHelper.utilities.hideKeyboardFrom(search)
                    searchInvoice()
                }
            }
            true
        }


        searchInputlayout = view.findViewById(R.id.til03)
        // The end icon clears the query and falls back to the filtered listing, which is the same
        // path onResume takes when the box is empty.
        searchInputlayout.setEndIconOnClickListener {
            search.setText("")
            retrieveInvoice()

        }

        val layoutParams            = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        invoiceRecyclerView = view.findViewById(R.id.recycler_view)
        invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity ,this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        invoiceRecyclerView.layoutManager = verticalLayoutManager
        invoiceRecyclerView.adapter = invoiceAdapter

        // The profile and admin list load once per view creation, not on each resume.
        retrieveProfile()
        retrieveUsers()

        // The host is cast to ActivityMain, so this fragment throws ClassCastException under any
        // other activity; the service calls run only when mService is set.
        if ((activity as ActivityMain).mService != null) {
            (activity as ActivityMain).mService!!.logTest()
            (activity as ActivityMain).mService!!.orderScreen(false)
        }



        return view
    }

    private fun retrieveProfile() {
        val posDB                   = handlerHelper.getDatabase(getString(R.string.pos_db))
        //SETTING
        val checkCursor: Cursor?    = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            if (checkCursor.getCount() > 0 && checkCursor.moveToFirst()) {
                device_id               = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                device_name             = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id                = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                taxApply               = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                if(taxApply == "YES"){
                    taxPercentage        = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                }

                serviceChargeApply                 = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if(serviceChargeApply == "YES") {
                    serviceChargePercentage         = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                }

                authorizePassword               = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                bluetoothPrinter               = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                networkPrinterList               = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))


            }

            checkCursor.close()

        }

        //USER
        val userCursor: Cursor?     = posDB?.getData("select * from user")
        if (userCursor != null) {
            if (userCursor.getCount() > 0 && userCursor.moveToFirst()) {
                userId =                userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                username =              userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))


            }

            userCursor.close()

        }

        // Closes the database only after both cursors are closed.
        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    /**
     * The first admin entry is the md5 of a string resource. After it come the stored password
     * values of users whose position is "ADMIN", added without further hashing. JSONArray throws
     * if users.json does not hold a JSON array.
     */
    private fun retrieveUsers() {
        adminList.clear()
        val usersString                 = handlerHelper.files.readFile("ALL_DATA", "users.json")
        adminList.add(handlerHelper.utilities.md5(resources.getString(R.string.pcloud_pass)))
        val tempArray = JSONArray(usersString)
        for (i in 0 until tempArray.length()) {
            val userObject : JSONObject = tempArray.getJSONObject(i)
            if(userObject.getString("position") == "ADMIN"){
                adminList.add(userObject.getString("password"))
            }
        }

    }

    /**
     * For the statuses COMPLETED and CASHLESS, the clause becomes CREATED_DATE >= 'start 00:00:00'
     * and CREATED_DATE <= 'end 23:59:59' and STATUS = 'COMPLETED' and REQUIRE_SETTLEMENT = 'YES'.
     * The bounds are text literals, so this is a true range only when CREATED_DATE is stored in
     * the same yyyy-MM-dd HH:mm:ss text form.
     */
    fun retrieveInvoice(){
        invoiceArrayList.clear()

        var wherecls                = " CREATED_DATE >= '${searchDateStart} 00:00:00'  and CREATED_DATE <= '${searchDateEnd} 23:59:59' "
        Log.d("TEST", wherecls)
        if(statusSelected != "ALL"){
            wherecls                    += " and STATUS = '${statusSelected}' "
        }else{
            // With "ALL", every status except NEW is shown.
            wherecls                    += " and STATUS <> 'NEW' "
        }

        if(methodSelected != "ALL"){
            // In SQL, NULL <> 'YES' does not hold, so rows whose REQUIRE_SETTLEMENT is NULL match
            // neither CASH nor CASHLESS.
            if(methodSelected == "CASH") {
                wherecls                += " and REQUIRE_SETTLEMENT <> 'YES' "

            }else if(methodSelected == "CASHLESS"){
                wherecls                += " and REQUIRE_SETTLEMENT = 'YES' "

            }else{
                // Any other method, meaning VOUCHER, filters on a positive voucher amount whatever
                // the settlement flag, so a row can match both VOUCHER and CASH.
                wherecls                += " and cast(VOUCHER_AMOUNT as decimal) > 0 "

            }
        }

        val posDB                   = handlerHelper.getDatabase(getString(R.string.pos_db))
        // A null cursor or a null database leaves the list empty, and the adapter still redraws it
        // as empty.
        val listCursor: Cursor?     = posDB?.getData("select * from invoice where " + wherecls + " ")
        if (listCursor != null) {
            if (listCursor.getCount() > 0 && listCursor.moveToFirst()) {
                do {
                    invoiceArrayList.add(InvoiceArrayList(listCursor.getString(listCursor.getColumnIndexOrThrow("ID")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))))

                } while (listCursor.moveToNext())
            }
            listCursor.close()

        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        // The whole list was replaced, so the whole adapter is redrawn.
        invoiceAdapter.notifyDataSetChanged()

    }

    /**
     * Ignores the date, status and payment filters and matches document numbers containing the
     * typed text anywhere. Empty text gives '%%', which matches every invoice, including NEW ones.
     */
    private fun searchInvoice(){
        invoiceArrayList.clear()

        // quotes are doubled so the typed text stays inside the SQL string literal
        val searchArgs              = search.text.toString().replace("'", "''")
        val posDB                   = handlerHelper.getDatabase(getString(R.string.pos_db))
        val listCursor: Cursor?     = posDB?.getData("select * from invoice  where DOC_NO like '%" + searchArgs + "%' ")
        if (listCursor != null) {
            if (listCursor.getCount() > 0 && listCursor.moveToFirst()) {
                do {
                    invoiceArrayList.add(InvoiceArrayList(listCursor.getString(listCursor.getColumnIndexOrThrow("ID")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")),
                        listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))))

                } while (listCursor.moveToNext())
            }
            listCursor.close()

        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        invoiceAdapter.notifyDataSetChanged()

    }

    /**
     * Reloading here picks up changes made while the fragment was hidden and keeps whichever mode,
     * search or filter, the search box implies.
     */
    override fun onResume() {
        super.onResume()

        if(search.text.toString() != ""){
            searchInvoice()
        }else {
            retrieveInvoice()
        }
    }

    override fun sendResultValue(value: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    /**
     * Only "BACK" from the dialog triggers a reload; every other string is ignored.
     */
    override fun sendResultValue(value: String) {

        if(value.equals("BACK")){
            if(search.text.toString() != ""){
                searchInvoice()
            }else {
                retrieveInvoice()
            }
         }
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }

    /**
     * Each field is the raw column text from the invoice table, so the amount and date are shown
     * exactly as stored.
     */
    class InvoiceArrayList(var id: String, var docNo: String, var docDate: String, var amount: String, var status: String, var uploadStatus: String)

    /**
     * dataSet is the fragment's list itself, so the fragment's clear and add calls followed by
     * notifyDataSetChanged are what update the rows.
     */
    private class InvoiceAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) :
        RecyclerView.Adapter<InvoiceAdapter.MyViewHolder>() {
        private var dataSet: ArrayList<InvoiceArrayList>

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice, parent, false)) {

            var card: MaterialCardView?             = itemView.findViewById(R.id.action_card)
            var docno: TextView?                    =  itemView.findViewById(R.id.document_no)
            var date: TextView?                     =  itemView.findViewById(R.id.datetime)
            var amount: TextView?                     =  itemView.findViewById(R.id.amount)
            var status: TextView?                     =  itemView.findViewById(R.id.status)
            var uploadStatus: TextView?                     =  itemView.findViewById(R.id.upload_status)
            // Captured when the holder is created, before any binding recolours it, so a recycled
            // row can return to the layout's own colour.
            val defaultUploadColor                          = uploadStatus?.textColors

        }

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater: LayoutInflater    = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.docno?.text = dataSet[position].docNo
            holder.date?.text = dataSet[position].docDate
            holder.amount?.text = dataSet[position].amount
            holder.status?.text = dataSet[position].status
            // Both branches set a colour because holders are recycled; setting only one would let
            // a REJECTED red stick to a reused row.
            if(dataSet[position].status == "REJECTED"){
                holder.status?.setTextColor(context.resources.getColor(R.color.primary))
            }else{
                holder.status?.setTextColor(context.resources.getColor(R.color.blue))

            }
            holder.uploadStatus?.text = dataSet[position].uploadStatus
            // Only the value "YES" is blue; any other upload status gets back the captured default
            // colour.
            if(dataSet[position].uploadStatus == "YES"){
                holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
            }else{
                holder.uploadStatus?.setTextColor(holder.defaultUploadColor)
            }


            holder.card?.setOnClickListener {
                // The position is captured when the row is bound, and the fragment is cast to
                // FragmentPosInvoice, which throws if any other fragment was passed in.
                val dataBottomDialogFragment = DialogFragmentInvoiceView.newInstance((fragment as FragmentPosInvoice).myResultCallback, dataSet[position].id)
                dataBottomDialogFragment.show((fragment as FragmentPosInvoice).childFragmentManager, "INVOICE_VIEW")

            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }
        /**
         * Gives the same value as getItemCount.
         */
        val count: Int
            get() = dataSet.size
    }
}
