/*
 * Shows how many point-of-sale records are still unsynced and lets the user push them by hand or
 * flag one day's records for re-upload. Counts come from checkDataForSync, which runs on every
 * resume and again after a mark or a sync. Marking needs a day picked first; that choice fills
 * selectedDateStr, and markDataForSync resets UPLOAD_STATUS to 'NO' for that day and then clears
 * the choice. A manual sync sends PAUSE_AUTOSYNC to ServiceAutoSync when the shared preference
 * says it is running, passes each pending record to HandlerUpload, and sends RESUME_AUTOSYNC after
 * a delay scaled to the record count. Each method opens the POS database through HandlerHelper and
 * closes it before returning.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload

/**
 * A fragment with no constructor arguments, so newInstance only wraps the default constructor and
 * needs no Bundle.
 */
class ChildFragmentCloudSync : Fragment() {
    /**
     * Read-only display of the picked day; the value the queries use is kept separately in
     * selectedDateStr.
     */
    internal lateinit var selectedDate : EditText
    private lateinit var buttonMark : MaterialButton
    private lateinit var buttonUpload : MaterialButton
    private lateinit var totalUnsyncInvoices : TextView
    private lateinit var totalUnsyncSettlement : TextView
    private lateinit var totalUnsyncClosing : TextView
    private lateinit var totalUnsyncRejectedItem : TextView
    private lateinit var fragmentFrame : FrameLayout
    private lateinit var handlerHelper : HandlerHelper
    /**
     * Action strings passed to ServiceAutoSync.startService; a manual sync sends the pause action
     * before uploading and the resume action when it finishes.
     */
    private val RESUME_AUTOSYNC = "RESUME_AUTOSYNC"
    private val PAUSE_AUTOSYNC = "PAUSE_AUTOSYNC"
    /**
     * Empty means no day is picked. The mark button checks for this, and markDataForSync puts it
     * back to empty after it runs.
     */
    internal var selectedDateStr : String = ""
    /**
     * Set in onCreateView before any listener can fire. The delayed sync callback uses these
     * fields instead of requireContext, so it can still show its toast after the fragment is
     * detached.
     */
    internal lateinit var context : Context
    internal lateinit var activity : Activity

    /**
     * Filled from the first rows of the setting and user tables by retrieveProfile. The defaults
     * stay in place when a table is empty or, for the two percentages, when the matching APPLIED
     * flag is not "YES".
     */
    private var serviceChargePercentage : Double = 0.0
    private var taxPercentage : Double = 0.0
    private var userId : String = ""
    private var username : String = ""
    private var authorizePassword : String = ""
    private var serviceChargeApply : String = "NO"
    private var taxApply : String = "NO"
    private var bluetoothPrinter : String = ""
    private var networkPrinterList : String = ""
    private var printNoOfCopies : Int = 1
    private var bluetoothPrintJobOrder : String = "NO"
    private var device_id : String = ""
    private var device_name : String = ""
    private var stall_id : String = ""
    private var pos_ip_address : String = ""
    private var pos_port : String = ""
    private var paysys_ip_address : String = ""
    private var paysys_port : String = ""

    companion object{
        fun newInstance() = ChildFragmentCloudSync()
    }

    /**
     * Wires the date picker, mark button and upload button, then loads the profile. The counts are
     * not shown here; onResume fills them once the view is on screen.
     */
    override fun onCreateView( inflater : LayoutInflater, container : ViewGroup?, savedInstanceState: Bundle? ) : View?{
        var view : View = inflater.inflate(R.layout.child_fragment_cloud_sync, null)

        // Filled first because HandlerHelper and the listeners below depend on these fields.
        context                 = requireContext()
        activity                = requireActivity()
        handlerHelper           = HandlerHelper(activity,context)
        fragmentFrame           = view.findViewById(R.id.fragment_frame)
        totalUnsyncInvoices     = view.findViewById(R.id.total_unsync_invoices)
        totalUnsyncSettlement   = view.findViewById(R.id.total_unsync_settlement)
        totalUnsyncClosing      = view.findViewById(R.id.total_unsync_closing)
        totalUnsyncRejectedItem = view.findViewById(R.id.total_unsync_rejected_item)
        selectedDate            = view.findViewById(R.id.selected_date)

        selectedDate.setOnClickListener{
            val datePicker = MaterialDatePicker.Builder.datePicker().build()
            datePicker.show( childFragmentManager, "DatePicker")
            datePicker.addOnPositiveButtonClickListener {
                // The picker reports its selection in epoch milliseconds; formatting it as
                // year-month-day gives the form that is compared with DOC_DATE and used as the
                // CREATED_DATE prefix in markDataForSync.
                var dateFormatter : SimpleDateFormat    = SimpleDateFormat("yyyy-MM-dd")
                selectedDateStr = dateFormatter.format(Date( it )).toString()
                selectedDate.setText( selectedDateStr )
            }
        }

        buttonMark      = view.findViewById(R.id.mark_button)
        buttonMark.setOnClickListener{
            // Nothing is marked without a picked day, so the update statements never run with an
            // empty date.
            if( selectedDateStr != "" ){
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("You are about to mark this date to re-sync")
                dialogBuilder.setPositiveButton("Proceed"){ dialogInterface,k ->
                    dialogInterface.dismiss()
                    // Runs only after the user confirms; the dialog is dismissed first so the
                    // count refresh at the end of markDataForSync is not hidden behind it.
                    markDataForSync()
                }
                dialogBuilder.setNegativeButton("Cancel"){ dialogInterface,k -> dialogInterface.dismiss() }
                var dialog : AlertDialog = dialogBuilder.create()
                dialog.show()
            }else{
                Toast.makeText(context,"Please mark a date for resync",Toast.LENGTH_SHORT).show()
            }
        }

        buttonUpload    = view.findViewById(R.id.upload_button)
        buttonUpload.setOnClickListener{
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to sync transaction data")
            dialogBuilder.setPositiveButton("Proceed"){ dialogInterface,k ->
                dialogInterface.dismiss()
                // The auto-sync service is expected to have written its state under key "status".
                // An empty value means the service never reported in, so the sync is refused. A
                // value such as "RUNNING" leads to a pause first, and any other non-empty value
                // goes straight to the manual sync.
                val sync_status = context.getSharedPreferences("AUTO_SYNC",Context.MODE_PRIVATE).getString("status","")
                if( sync_status != "" ){
                    if( sync_status == "RUNNING" ){
                        ServiceAutoSync.startService( context, PAUSE_AUTOSYNC )
                    }
                    manualSyncAsync()
                }else{
                    Toast.makeText(context,"Auto-sync service not started. Please restart app and retry",Toast.LENGTH_SHORT).show()
                }
            }
            dialogBuilder.setNegativeButton("Cancel"){ dialogInterface,k -> dialogInterface.dismiss() }
            var dialog : AlertDialog = dialogBuilder.create()
            dialog.show()
        }
        // Runs on every view creation, so the profile fields always match the current setting row.
        retrieveProfile()
        return view
    }
    @SuppressLint("SetTextI18n", "Range")
    private fun retrieveProfile(){
        var database : HandlerDatabase?  = handlerHelper.getDatabase(getString(R.string.pos_db))
        var dbCursor : Cursor?          = database?.getData("select * from setting")

        // A null cursor (no database from HandlerHelper) or an empty table leaves every field at
        // its previous value.
        if( dbCursor != null ){
            if( dbCursor.count > 0 ){
                if( dbCursor.moveToFirst() ){
                    device_id        = dbCursor.getString(dbCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name      = dbCursor.getString(dbCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id         = dbCursor.getString(dbCursor.getColumnIndexOrThrow("STALL_ID"))

                    taxApply      = dbCursor.getString(dbCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // The percentage is only read when the flag is exactly "YES", so its column
                    // may hold non-numeric text while the tax is off.
                    if( taxApply == "YES" ){
                        taxPercentage = dbCursor.getString( dbCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE") ).toDouble()
                    }

                    serviceChargeApply      = dbCursor.getString(dbCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if( serviceChargeApply == "YES" ){
                        serviceChargePercentage = dbCursor.getString( dbCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE") ).toDouble()
                    }

                    authorizePassword           = dbCursor.getString(dbCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    bluetoothPrinter            = dbCursor.getString( dbCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER") )
                    networkPrinterList          = dbCursor.getString( dbCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST") )
                    bluetoothPrintJobOrder      = dbCursor.getString( dbCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER") )
                    printNoOfCopies             = dbCursor.getString( dbCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

                    pos_ip_address = dbCursor.getString(dbCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port       = dbCursor.getString(dbCursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = dbCursor.getString(dbCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port       = dbCursor.getString(dbCursor.getColumnIndexOrThrow("PAYSYS_PORT"))

                }
            }

            dbCursor.close()
        }

        // Reuses the same open database for the user table; it is closed only once, after both
        // reads.
        dbCursor = database?.getData("select * from user")
        if( dbCursor != null ){
            if( dbCursor.count > 0 ){
                if( dbCursor.moveToFirst() ){
                    userId      = dbCursor.getString(dbCursor.getColumnIndexOrThrow("USER_ID"))
                    username    = dbCursor.getString(dbCursor.getColumnIndexOrThrow("NAME"))
                }
            }

            dbCursor.close()
        }


        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Runs four count queries and writes each result into its TextView. A label is only
     * overwritten when its cursor exists and has a row, so a missing database leaves the last
     * shown numbers in place.
     */
    @SuppressLint("Range")
    private fun checkDataForSync(){
        var posDatabase      = handlerHelper.getDatabase( resources.getString(R.string.pos_db))
        // Only COMPLETED invoices are counted here, while manualSyncAsync uploads every invoice
        // whose STATUS is not 'NEW'. The shown total can therefore be lower than the number
        // uploaded.
        var queryString = "select count(*) as count from invoice where STATUS = 'COMPLETED' and UPLOAD_STATUS <> 'YES' "
        var dbCursor : Cursor? = posDatabase?.getData(queryString)
        if( dbCursor != null ){
            // count(*) always returns one row, so this guard only matters when moveToFirst fails.
            if( dbCursor.count > 0 && dbCursor.moveToFirst() ){
                totalUnsyncInvoices.text = dbCursor.getString( dbCursor.getColumnIndexOrThrow("count") )
            }

            dbCursor.close()
        }

        queryString = "select count(*) as count from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' "
        dbCursor = posDatabase?.getData(queryString)
        if( dbCursor != null ){
            if( dbCursor.count > 0 && dbCursor.moveToFirst() ){
                totalUnsyncSettlement.text = dbCursor.getString( dbCursor.getColumnIndexOrThrow("count") )
            }

            dbCursor.close()
        }

        queryString = "select count(*) as count from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' "
        dbCursor = posDatabase?.getData(queryString)
        if( dbCursor != null ){
            if( dbCursor.count > 0 && dbCursor.moveToFirst() ){
                totalUnsyncClosing.text = dbCursor.getString( dbCursor.getColumnIndexOrThrow("count") )
            }

            dbCursor.close()
        }

        // Rejected items are not filtered by STATUS, only by UPLOAD_STATUS.
        queryString = "select count(*) as count from item_rejected where UPLOAD_STATUS <> 'YES' "
        dbCursor = posDatabase?.getData(queryString)
        if( dbCursor != null ){
            if( dbCursor.count > 0 && dbCursor.moveToFirst() ){
                totalUnsyncRejectedItem.text = dbCursor.getString( dbCursor.getColumnIndexOrThrow("count") )
            }

            dbCursor.close()
        }


        handlerHelper.closeDatabase( resources.getString(R.string.pos_db))

    }

    /**
     * Resets UPLOAD_STATUS to 'NO' and stamps MODIFIED_DATE on every record of the picked day in
     * all four tables. This makes them fall under the 'UPLOAD_STATUS <> YES' filters used by the
     * counts and the sync. Records that were already unsynced are stamped as well.
     */
    private fun markDataForSync(){
        var posDatabase      = handlerHelper.getDatabase( resources.getString(R.string.pos_db))
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentDatetime = formatter.format(Date())
        // currentDatetime is computed once, so all four tables get the same modification time.
        var queryString = "update invoice  set  UPLOAD_STATUS = 'NO',  MODIFIED_DATE = '" + currentDatetime + "'  where  DOC_DATE = '"+selectedDateStr+"' "
        posDatabase?.updateData(queryString)

        queryString = "update settlement  set  UPLOAD_STATUS = 'NO',  MODIFIED_DATE = '" + currentDatetime + "'  where  DOC_DATE = '"+selectedDateStr+"' "
        posDatabase?.updateData(queryString)

        queryString = "update closing  set  UPLOAD_STATUS = 'NO',  MODIFIED_DATE = '" + currentDatetime + "'  where  DOC_DATE = '"+selectedDateStr+"' "
        posDatabase?.updateData(queryString)

        // item_rejected has no DOC_DATE, so the day is matched as a prefix. A CREATED_DATE holding
        // the day followed by a time part still matches the pattern.
        queryString = "update item_rejected  set  UPLOAD_STATUS = 'NO',  MODIFIED_DATE = '" + currentDatetime + "'  where  CREATED_DATE like '"+selectedDateStr+"%' "
        posDatabase?.updateData(queryString)

        handlerHelper.closeDatabase( resources.getString(R.string.pos_db))

        // Clearing the choice means the next mark needs a new pick, because the mark button
        // rejects an empty selectedDateStr.
        selectedDateStr = ""
        selectedDate.setText(selectedDateStr)

        // Called after closeDatabase because checkDataForSync opens and closes the database
        // itself.
        checkDataForSync()
    }

    /**
     * Collects the keys of every pending record per table, hands each one to HandlerUpload, and
     * keeps a full-screen progress dialog up for a fixed time. It does not wait on any reply from
     * the uploads. The dialog can only be closed by the delayed callback at the end.
     */
    private fun manualSyncAsync(){
        // milliseconds to wait per pending transaction before closing the progress dialog
        val mSecPerTrans : Int = 5000

        // Without a connection, nothing is queried and no dialog is shown, and auto-sync is
        // resumed straight away.
        if( HandlerNetwork.isInternetAvailable(context) ){
            // Set once any of the four lists is non-empty; it picks the delay branch at the end.
            var hasDataToUpload : Boolean = false
            val dialogA = Dialog(context, R.style.RoundedCornersDialog)
            dialogA.setContentView(R.layout.dialog_upload_in_progress)
            // Full-screen and not cancelable, so the user cannot start another mark or sync while
            // this one is counted down.
            dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialogA.setCancelable(false)
            dialogA.show()

            var invoiceList = ArrayList<String>()
            var settlementList = ArrayList<String>()
            var closingList = ArrayList<String>()
            var itemRejectedList = ArrayList<String>()
            val db: HandlerDatabase? = handlerHelper.getDatabase( resources.getString(R.string.pos_db))

            // Invoices are selected by STATUS <> 'NEW', so any status other than NEW is uploaded,
            // not only COMPLETED.
            var countCursor: Cursor? = db?.getData("select * from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' ")
            if (countCursor != null) {
                if (countCursor.count > 0) {
                    if (countCursor.moveToFirst()) {
                        do {
                            // Invoices, settlements and closings are keyed by DOC_NO; rejected
                            // items are keyed by ID further down.
                            invoiceList.add( countCursor.getString(countCursor.getColumnIndexOrThrow("DOC_NO")) )
                        } while (countCursor.moveToNext())
                    }
                }
                countCursor.close()
            }

            if( invoiceList.size > 0 ){
                Log.d("AUTOSYNC","INVOICE")
                hasDataToUpload = true
                // chunked(5) splits, for example, 12 keys into groups of 5, 5 and 2. The groups
                // are still walked one after another in order, so every key is visited once.
                var chunk_size = 5
                var lists = invoiceList.chunked(chunk_size)

                lists.forEach { chunk ->

                    chunk.map { item ->
                        if( HandlerNetwork.isInternetAvailable(context) ){
                            // Connectivity is checked again before each record. A record skipped
                            // here because the network dropped stays unsynced, but it still counts
                            // toward the wait time below.
                            HandlerUpload.uploadSales( context, item )
                        }
                    }

                }
            }

            countCursor = db?.getData("select * from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            if (countCursor != null) {
                if (countCursor.count > 0) {
                    if (countCursor.moveToFirst()) {
                        do {
                            settlementList.add( countCursor.getString(countCursor.getColumnIndexOrThrow("DOC_NO")) )
                        } while (countCursor.moveToNext())
                    }
                }
                countCursor.close()
            }

            if( settlementList.size > 0 ){
                Log.d("AUTOSYNC","SETTLEMENT")
                hasDataToUpload = true
                var chunk_size = 5
                var lists = settlementList.chunked(chunk_size)

                lists.forEach { chunk ->

                    chunk.map { item ->
                        if( HandlerNetwork.isInternetAvailable(context) ){
                            HandlerUpload.uploadSettlement( context, item )
                        }
                    }

                }
            }

            countCursor = db?.getData("select * from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            if (countCursor != null) {
                if (countCursor.count > 0) {
                    if (countCursor.moveToFirst()) {
                        do {
                            closingList.add( countCursor.getString(countCursor.getColumnIndexOrThrow("DOC_NO")) )
                        } while (countCursor.moveToNext())
                    }
                }
                countCursor.close()
            }

            if( closingList.size > 0 ){
                Log.d("AUTOSYNC","CLOSING")
                hasDataToUpload = true
                var chunk_size = 5
                var lists = closingList.chunked(chunk_size)

                lists.forEach { chunk ->

                    chunk.map { item ->
                        if( HandlerNetwork.isInternetAvailable(context) ){
                            HandlerUpload.uploadClosing( context, item )
                        }
                    }

                }
            }

            countCursor = db?.getData("select * from item_rejected where UPLOAD_STATUS <> 'YES' ")
            if (countCursor != null) {
                if (countCursor.count > 0) {
                    if (countCursor.moveToFirst()) {
                        do {
                            // ID is used here because rejected items are uploaded by row id
                            // instead of a document number.
                            itemRejectedList.add( countCursor.getString(countCursor.getColumnIndexOrThrow("ID")) )
                        } while (countCursor.moveToNext())
                    }
                }
                countCursor.close()
            }

            if( itemRejectedList.size > 0 ){
                Log.d("AUTOSYNC","REJECTED ITEM")
                hasDataToUpload = true
                var chunk_size = 5
                var lists = itemRejectedList.chunked(chunk_size)

                lists.forEach { chunk ->

                    chunk.map { item ->
                        if( HandlerNetwork.isInternetAvailable(context) ){
                            HandlerUpload.uploadRejectedItem( context, item )
                        }
                    }

                }
            }

            // Closed after all four queries so the cursors above share one open database.
            handlerHelper.closeDatabase( resources.getString(R.string.pos_db))

            // The wait scales with the number of keys found. For example, 3 invoices, 1 settlement
            // and 0 closings or rejected items give 4 × 5000 = 20000 ms before the dialog closes.
            var total_transaction = 0
            total_transaction = total_transaction + invoiceList.size
            total_transaction = total_transaction + closingList.size
            total_transaction = total_transaction + settlementList.size
            total_transaction = total_transaction + itemRejectedList.size
            val wait_millis = mSecPerTrans * total_transaction
            // Both branches run the same callback on the main thread; they differ only in the
            // delay, which is the computed wait or a fixed 10000 ms when nothing was pending.
            if( hasDataToUpload ){
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    Toast.makeText( context,"Sync Completed", Toast.LENGTH_SHORT).show()
                    ServiceAutoSync.startService( context, RESUME_AUTOSYNC )
                    // By the time the delay ends the fragment may be detached; checkDataForSync
                    // reads resources and view fields, so it is skipped then. The toast, the
                    // resume call and the dismiss still run.
                    if( isAdded ){
                        checkDataForSync()
                    }
                    dialogA.dismiss()
                }, wait_millis.toLong())
            }else{
                // With no pending records the dialog still stays up for 10 seconds before
                // auto-sync is resumed.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    Toast.makeText( context,"Sync Completed", Toast.LENGTH_SHORT).show()
                    ServiceAutoSync.startService( context, RESUME_AUTOSYNC )
                    if( isAdded ){
                        checkDataForSync()
                    }
                    dialogA.dismiss()
                }, 10000)
            }
        }else{
            Toast.makeText( context,"Currently there is no network connection. Please try again", Toast.LENGTH_SHORT).show()
            ServiceAutoSync.startService( context, RESUME_AUTOSYNC )
        }
    }

    /**
     * Refreshes the counts each time the fragment comes back to the foreground, including the
     * first time it is shown.
     */
    override fun onResume(){
        super.onResume()
        checkDataForSync()
    }
}
