/*
 * Shows how many locally stored records still wait for upload (completed invoices, confirmed
 * settlements, confirmed closings and rejected items), lets the user mark one day's records to be
 * sent again, and runs a manual upload from the pos database to the server. The upload button
 * pauses the auto-sync service when its stored status is RUNNING. Then manualSyncAsyncV2 counts
 * pending rows, builds one JSON body per row and posts invoices, settlements, closings and
 * rejected items in that order, one request at a time, on an IO coroutine. A row is set to
 * UPLOAD_STATUS 'YES' only when the server reply says so, and each reply that carries an upload
 * status is appended to upload_log.json. The UI callbacks and that coroutine share context,
 * activity, handlerHelper and uploadJob, and onDestroy uses uploadJob to cancel a running upload
 * before closing the database.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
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
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Fragment with no constructor arguments; newInstance in the companion only calls this
 * constructor. The fields below hold views found in onCreateView, the profile read by
 * retrieveProfile and the date chosen for re-sync. onCreateView therefore has to run before any
 * button handler or count refresh touches them.
 */
class ChildFragmentCloudSyncNew : Fragment() {
    /**
     * Set from requireContext in onCreateView. The upload coroutine later reads it from its IO
     * thread for preferences, Toasts and the service calls. Reading it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context
    /**
     * Set from requireActivity in onCreateView. The upload coroutine uses its runOnUiThread to
     * move Toasts, count refreshes and dialog dismissal back to the main thread.
     */
    internal lateinit var activity: Activity
    private lateinit var fragmentFrame : FrameLayout
    /**
     * These four TextViews show the pending counts. checkDataForSync overwrites their text, and a
     * view keeps its layout text until a count row has been read.
     */
    private lateinit var totalUnsyncInvoices : TextView
    private lateinit var totalUnsyncSettlement : TextView
    private lateinit var totalUnsyncClosing : TextView
    private lateinit var totalUnsyncRejectedItem : TextView
    /**
     * Picking a date writes the yyyy-MM-dd text here, and markDataForSync clears it again.
     */
    lateinit var selectedDate : EditText
    private lateinit var buttonMark : MaterialButton
    private lateinit var buttonUpload : MaterialButton
    /**
     * Built in onCreateView. It supplies the pos database through getDatabase and closeDatabase,
     * and getFiles for reading and writing upload_log.json.
     */
    private lateinit var handlerHelper: HandlerHelper
    /**
     * Holds the job launched by manualSyncAsyncV2 so that onDestroy can cancel it. It stays null
     * until the first upload starts, and after that it keeps the last job even once that job has
     * finished.
     */
    private var uploadJob: Job? = null

    /**
     * Action texts handed to ServiceAutoSync.startService. PAUSE_AUTOSYNC is sent before a manual
     * upload, and RESUME_AUTOSYNC when the upload ends or the fragment is destroyed mid-upload.
     */
    private val RESUME_AUTOSYNC = "RESUME_AUTOSYNC"
    private val PAUSE_AUTOSYNC = "PAUSE_AUTOSYNC"

    /**
     * The picked day as yyyy-MM-dd. The empty string means no day is picked, and the mark button
     * then shows a Toast instead of the confirmation dialog.
     */
    var selectedDateStr = ""

    /**
     * Profile values that retrieveProfile fills from the first row of setting and user. Until
     * then, or when those tables are empty, they keep the defaults written here. The two
     * percentages are read only when the matching apply flag is "YES".
     */
    private var serviceChargePercentage = 0.0
    private var taxPercentage = 0.0
    private var userId = ""
    private var username = ""
    private var authorizePassword = ""
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var bluetoothPrinter = ""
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
     * Sets context, activity and handlerHelper first, because the listeners wired below and
     * retrieveProfile at the end all use them. The layout is inflated without a parent, and the
     * profile is read once per view creation. The counts are filled in onResume, not here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.child_fragment_cloud_sync, null)
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity,context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        totalUnsyncInvoices = view.findViewById(R.id.total_unsync_invoices)
        totalUnsyncSettlement = view.findViewById(R.id.total_unsync_settlement)
        totalUnsyncClosing = view.findViewById(R.id.total_unsync_closing)
        totalUnsyncRejectedItem = view.findViewById(R.id.total_unsync_rejected_item)
        selectedDate = view.findViewById(R.id.selected_date)
        // Each tap builds and shows a fresh MaterialDatePicker in this fragment's
        // childFragmentManager. The listener is added after show and still fires, because it only
        // runs when the user confirms a day.
        selectedDate.setOnClickListener {
            val datePicker = MaterialDatePicker.Builder.datePicker().build()
            datePicker.show(childFragmentManager,"DatePicker")
            datePicker.addOnPositiveButtonClickListener { selection ->
                // The picker returns the selected day as UTC milliseconds
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Formatting in UTC keeps the calendar day the picker chose. In a zone behind UTC,
                // the same midnight-UTC instant would print as the previous day.
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                selectedDateStr = formatter.format(Date(selection))
                // selectedDateStr and the EditText are set together, so the shown text and the
                // value used by markDataForSync match.
                selectedDate.setText(selectedDateStr)
            }
        }
        buttonMark = view.findViewById(R.id.mark_button)
        buttonMark.setOnClickListener {
            // The check is on the stored string, not on the EditText, so text typed straight into
            // the field is not used for marking.
            if(selectedDateStr != "") {
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("You are about to mark this date to re-sync")
                // Proceed runs markDataForSync on the main thread. The four update statements and
                // the count refresh therefore run right after the dialog is dismissed.
                dialogBuilder.setPositiveButton("Proceed", DialogInterface.OnClickListener { dialog, whichButton ->
                    dialog.dismiss()
                    markDataForSync()
                })
                dialogBuilder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                    dialog.dismiss()
                })
                // Cancel only dismisses the dialog and changes no state. The upload confirmation
                // below follows the same pattern.
                val dialog: AlertDialog = dialogBuilder.create()
                dialog.show()
            } else {
                Toast.makeText(context,"Please mark a date for resync", Toast.LENGTH_SHORT).show()
            }
        }

        buttonUpload = view.findViewById(R.id.upload_button)
        // The upload asks for confirmation first, and Proceed decides from the AUTO_SYNC
        // preferences whether the upload may start.
        buttonUpload.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to sync transaction data")
            dialogBuilder.setPositiveButton("Proceed", DialogInterface.OnClickListener { dialog, whichButton ->
                dialog.dismiss()

                // The status key is read with "" as its default. A missing key and a stored empty
                // value therefore both block the upload and show the Toast below.
                var syncStatus = context.getSharedPreferences("AUTO_SYNC", Context.MODE_PRIVATE).getString("status", "")

                if (syncStatus != "") {

                    // Only a RUNNING service is paused; with any other non-empty status the upload
                    // starts without a pause message. manualSyncAsyncV2 sends RESUME_AUTOSYNC on
                    // its no-network, error and finishing paths whether or not a pause was sent.
                    if (syncStatus == "RUNNING") {
                        ServiceAutoSync.startService(context, PAUSE_AUTOSYNC)
                    }

                    // Returns as soon as the coroutine is launched. The dialog it shows stays up
                    // until that coroutine reports back on the UI thread.
                    manualSyncAsyncV2()

                } else {
                    // On this path no upload starts and nothing is sent to the service.
                    Toast.makeText(context, "Auto-sync service not started. Please restart app and retry", Toast.LENGTH_SHORT).show()
                }


            })
            dialogBuilder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, whichButton ->
                dialog.dismiss()
            })
            val dialog: AlertDialog = dialogBuilder.create()
            dialog.show()
        }

        // Runs on each view creation, so a changed setting row is picked up whenever the view is
        // rebuilt.
        retrieveProfile()
        return view
    }

    private fun retrieveProfile() {
        var posDb = handlerHelper.getDatabase(getString(R.string.pos_db))
        var poscursor: Cursor? = posDb?.getData("select * from setting")
        poscursor?.let {
            // The count > 0 check covers an empty table. With no row, the fields keep their
            // defaults and the cursor is still closed below.
            if(it.count > 0 && it.moveToFirst()) {
                this.device_id = it.getString(it.getColumnIndexOrThrow("DEVICE_ID"))
                this.device_name = it.getString(it.getColumnIndexOrThrow("DEVICE_NAME"))
                this.stall_id = it.getString(it.getColumnIndexOrThrow("STALL_ID"))
                this.taxApply = it.getString(it.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                // Example: STALL_TAX_APPLIED "YES" with STALL_TAX_PERCENTAGE "6" sets
                // taxPercentage to 6.0. With "NO", the percentage column is not read and
                // taxPercentage keeps its current value.
                if(taxApply == "YES") {
                    this.taxPercentage = it.getString(it.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                }
                this.serviceChargeApply = it.getString(it.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if(serviceChargeApply == "YES") {
                    this.serviceChargePercentage = it.getString(it.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                }
                this.authorizePassword = it.getString(it.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                this.bluetoothPrinter = it.getString(it.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                this.networkPrinterList = it.getString(it.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                this.bluetoothPrintJobOrder = it.getString(it.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                // Stored as text and converted here: "2" gives 2 copies, and an empty string
                // throws NumberFormatException.
                this.printNoOfCopies = it.getString(it.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
                this.pos_ip_address = it.getString(it.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                this.pos_port = it.getString(it.getColumnIndexOrThrow("POS_PORT"))
                this.paysys_ip_address = it.getString(it.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                this.paysys_port = it.getString(it.getColumnIndexOrThrow("PAYSYS_PORT"))
            }
            // Closed whether or not a row was read.
            it.close()
        }

        // Uses the same posDb handle. If getDatabase returned null, both queries are skipped
        // through the ?. calls and only closeDatabase runs.
        var posuserCursor: Cursor? = posDb?.getData("select * from user")

        posuserCursor?.let {
            if(it.count > 0 && it.moveToFirst()) {
                this.userId = it.getString(it.getColumnIndexOrThrow("USER_ID"))
                this.username = it.getString(it.getColumnIndexOrThrow("NAME"))
            }
            it.close()
        }

        // Runs after both cursors have been closed.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Refreshes the four pending counts shown on screen. It is called from onResume, after
     * marking, and from the upload callbacks on the UI thread, which can run after the fragment is
     * detached. It therefore returns at once when the fragment is not added, since resources
     * throws IllegalStateException on a detached fragment.
     */
    private fun checkDataForSync() {
        if (!isAdded) return
        // Each query below is a count(*) without grouping, which yields exactly one row, so
        // moveToFirst succeeds on a normal result.
        var posDb = handlerHelper.getDatabase(resources.getString(R.string.pos_db))
        // CHECK INVOICE DUE TO SYNC
        posDb?.let { db ->
            var totalSales: Cursor? = db.getData("select count(*) as count from invoice where STATUS = 'COMPLETED' and UPLOAD_STATUS <> 'YES' ")
            // Pending invoices here are those with STATUS 'COMPLETED'. The upload query in
            // manualSyncAsyncV2 selects STATUS <> 'NEW' instead, so invoices with other statuses
            // are uploaded without being counted on this screen.
            totalSales?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    totalUnsyncInvoices.text = it.getString(it.getColumnIndexOrThrow("count"))
                }
                it.close()
            }
        }

        // CHECK SETTLEMENT DUE TO SYNC
        posDb?.let { db ->
            var totalSales: Cursor? = db.getData("select count(*) as count from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            // Settlements are counted once they are CONFIRMED and not yet marked 'YES', which
            // matches the settlement upload query.
            totalSales?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    totalUnsyncSettlement.text = it.getString(it.getColumnIndexOrThrow("count"))
                }
                it.close()
            }
        }

        // CHECK CLOSING DUE TO SYNC
        posDb?.let { db ->
            var totalSales: Cursor? = db.getData("select count(*) as count from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            // Closings use the same filter as their upload query.
            totalSales?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    totalUnsyncClosing.text = it.getString(it.getColumnIndexOrThrow("count"))
                }
                it.close()
            }
        }

        // CHECK REJECTED ITEM SYNC
        posDb?.let { db ->
            var totalSales: Cursor? = db.getData("select count(*) as count from item_rejected where UPLOAD_STATUS <> 'YES' ")
            // Rejected items have no status filter, so any row not marked 'YES' counts. In SQL,
            // NULL <> 'YES' is not true, so a row whose UPLOAD_STATUS is NULL is neither counted
            // here nor picked up by the upload queries.
            totalSales?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    totalUnsyncRejectedItem.text = it.getString(it.getColumnIndexOrThrow("count"))
                }
                it.close()
            }
        }
    }

    /**
     * Sets UPLOAD_STATUS back to 'NO' and stamps MODIFIED_DATE for the picked day's invoices,
     * settlements and closings, matched on DOC_DATE, and for its rejected items, matched by date
     * prefix. The next upload then picks these rows up again if they also pass that query's status
     * filter. Afterwards it clears the picked date and refreshes the counts.
     */
    private fun markDataForSync() {
        var posDb = handlerHelper.getDatabase(resources.getString(R.string.pos_db))

        // MODIFIED_DATE uses the device's default time zone, unlike the UTC formatting of the
        // picked day.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = Date()
        val currentDatetime = formatter.format(date)

        // MARK DATA INVOICE FOR SYNC
        var sqlupdate = "update invoice " +
                " set " +
                " UPLOAD_STATUS = 'NO', " +
                " MODIFIED_DATE = '$currentDatetime' " +
                " where " +
                " DOC_DATE = '${selectedDateStr}' "
        // DOC_DATE is compared as text, so it matches only when stored in the same yyyy-MM-dd form
        // as selectedDateStr. Invoices of any STATUS on that day are reset, but a 'NEW' invoice is
        // still excluded by the upload query.
        posDb?.updateData(sqlupdate)

        // MARK DATA SETTLEMENT FOR SYNC
        sqlupdate = "update settlement " +
                " set " +
                " UPLOAD_STATUS = 'NO', " +
                " MODIFIED_DATE = '$currentDatetime' " +
                " where " +
                " DOC_DATE = '${selectedDateStr}' "
        // Settlements of that day are reset whatever their STATUS, though only CONFIRMED ones are
        // counted and uploaded afterwards.
        posDb?.updateData(sqlupdate)

        // MARK DATA CLOSING FOR SYNC
        sqlupdate = "update closing " +
                " set " +
                " UPLOAD_STATUS = 'NO', " +
                " MODIFIED_DATE = '$currentDatetime' " +
                " where " +
                " DOC_DATE = '${selectedDateStr}' "
        // Closings follow the same rule: every closing of that day is reset, and only CONFIRMED
        // ones are counted and sent.
        posDb?.updateData(sqlupdate)

        // MARK DATA REJECTED ITEM FOR SYNC
        sqlupdate = "update item_rejected " +
                " set " +
                " UPLOAD_STATUS = 'NO', " +
                " MODIFIED_DATE = '$currentDatetime' " +
                " where " +
                " REJECTED_DATETIME like '${selectedDateStr}%' "
        // item_rejected has no DOC_DATE, so rows are matched by REJECTED_DATETIME, the time the
        // line was voided, starting with the yyyy-MM-dd text. Any time on that day matches.
        posDb?.updateData(sqlupdate)

        // Clearing the date means a second tap on the mark button asks for a new date instead of
        // re-marking the same day.
        selectedDateStr = ""
        selectedDate.setText(selectedDateStr)
        // The counts rise by the rows just reset, as far as those rows match the count filters.
        checkDataForSync()
    }

    /**
     * Collects the keys of pending invoices, settlements, closings and rejected items. For each
     * key it calls the matching HandlerUpload method while the network check passes, then closes
     * the database. The progress dialog closes on a timer rather than from upload results. The
     * timer allows 10000 ms per collected key, or a fixed 10000 ms when nothing was pending. When
     * it fires, it shows "Sync Completed", resumes the auto-sync service and refreshes the counts.
     */
    private fun manualSyncAsync() {
        // Milliseconds allowed per record when working out how long the dialog stays up.
        val mSecPerTrans = 10000
        var hasDataToUpload = false
        var totalTransaction = 0
        var totalMillis = 0

        // Without a connection, only a Toast is shown: no dialog appears and no resume message is
        // sent.
        if(HandlerNetwork.isInternetAvailable(context)) {
            var dialogA = Dialog(context, R.style.RoundedCornersDialog);
            dialogA.setContentView(R.layout.dialog_upload_in_progress);
            dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The dialog cannot be dismissed by the user and stays up until the delayed callback
            // at the end closes it.
            dialogA.setCancelable(false)
            dialogA.show()

            // Invoices, settlements and closings are collected by DOC_NO, and rejected items by
            // ID.
            var invoiceList: ArrayList<String> = ArrayList<String>()
            var settlementList: ArrayList<String> = ArrayList<String>()
            var closingList: ArrayList<String> = ArrayList<String>()
            var itemRejectedList: ArrayList<String> = ArrayList<String>()

            // One handle serves all four queries and the upload calls, and it is closed after the
            // upload calls return.
            var posDb = handlerHelper.getDatabase(resources.getString(R.string.pos_db))


            // GET ALL INVOICE DUE TO UPLOAD
            var invoiceCursor: Cursor? = posDb?.getData("select * from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' ")
            // Uses STATUS <> 'NEW', the same filter as manualSyncAsyncV2, not the 'COMPLETED'
            // filter of checkDataForSync.
            invoiceCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        invoiceList.add(it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                    } while (it.moveToNext())
                }
                it.close()
            }
            //CHECK AND UPLOAD EACH INVOICE
            if(invoiceList.size > 0) {
                Log.d("AUTOSYNC","INVOICE")
                hasDataToUpload = true

                    // chunked(5) splits the keys into lists of at most five, so 12 keys give lists
                    // of 5, 5 and 2. The inner forEach still calls them one after another in the
                    // original order, so the grouping does not change which calls are made.
                    for (thisList in invoiceList.chunked(5)) {

                        thisList.forEach { docNo ->
                            if (HandlerNetwork.isInternetAvailable(context)) {
                                // The connection is checked again before each call, and a key
                                // skipped while offline is not sent in this run.
                                HandlerUpload.uploadSales(context, docNo)
                            }
                        }
                    }

            }

            // GET ALL SETTLEMENT DUE TO UPLOAD
            var settlementCursor: Cursor? = posDb?.getData("select * from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            settlementCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        settlementList.add(it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                    } while (it.moveToNext())
                }
                it.close()
            }
            //CHECK AND UPLOAD EACH SETTLEMENT
            if(settlementList.size > 0) {
                Log.d("AUTOSYNC","SETTLEMENT")
                hasDataToUpload = true

                    for (thisList in settlementList.chunked(5)) {

                        thisList.forEach { docNo ->
                            if (HandlerNetwork.isInternetAvailable(context)) {
                                HandlerUpload.uploadSettlement(context, docNo)
                            }
                        }
                    }

            }

            // GET ALL CLOSING DUE TO UPLOAD
            var closingCursor: Cursor? = posDb?.getData("select * from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            closingCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        closingList.add(it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                    } while (it.moveToNext())
                }
                it.close()
            }
            //CHECK AND UPLOAD EACH CLOSING
            if(closingList.size > 0) {
                Log.d("AUTOSYNC","CLOSING")
                hasDataToUpload = true

                    for (thisList in closingList.chunked(5)) {

                        thisList.forEach { docNo ->
                            if (HandlerNetwork.isInternetAvailable(context)) {
                                HandlerUpload.uploadClosing(context, docNo)
                            }
                        }
                    }

            }

            // GET ALL ITEM REJECTED DUE TO UPLOAD
            var rejectedItemCursor: Cursor? = posDb?.getData("select * from item_rejected where UPLOAD_STATUS <> 'YES' ")
            rejectedItemCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        itemRejectedList.add(it.getString(it.getColumnIndexOrThrow("ID")))
                    } while (it.moveToNext())
                }
                it.close()
            }
            //CHECK AND UPLOAD EACH ITEM REJECTED
            if(itemRejectedList.size > 0) {
                Log.d("AUTOSYNC","REJECTED ITEM")
                hasDataToUpload = true

                    for (thisList in itemRejectedList.chunked(5)) {

                        thisList.forEach { id ->
                            if (HandlerNetwork.isInternetAvailable(context)) {
                                HandlerUpload.uploadRejectedItem(context, id)
                            }
                        }
                    }
            }

            // Closed after all four lists are built and the upload calls have returned.
            handlerHelper.closeDatabase(resources.getString(R.string.pos_db))

            // Example: 3 invoices, 1 settlement, 0 closings and 2 rejected items give 6 records.
            // totalMillis is then 60000, and the dialog stays up for one minute.
            totalTransaction += invoiceList.size
            totalTransaction += closingList.size
            totalTransaction += settlementList.size
            totalTransaction += itemRejectedList.size

            totalMillis = (mSecPerTrans * totalTransaction)

            // The two branches differ only in their delay.
            if(hasDataToUpload) {
                val handler = Handler(Looper.getMainLooper())
                // The callback runs on the main thread after the delay, even if the view is gone
                // by then; checkDataForSync returns early when the fragment is no longer added.
                handler.postDelayed({
                    Toast.makeText(context, "Sync Completed", Toast.LENGTH_SHORT).show()
                    ServiceAutoSync.startService(
                        context,
                        RESUME_AUTOSYNC
                    )
                    checkDataForSync()
                    dialogA.dismiss()
                }, totalMillis.toLong())
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    Toast.makeText(context, "Sync Completed", Toast.LENGTH_SHORT).show()
                    ServiceAutoSync.startService(
                        context,
                        RESUME_AUTOSYNC
                    )
                    checkDataForSync()
                    dialogA.dismiss()
                }, 10000)
            }

        } else {
            Toast.makeText(context, "Currently there is no network connection. Please try again", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a non-cancellable progress dialog, checks the network, then launches one IO coroutine.
     * The coroutine counts pending rows and, when there are any, uploads invoices, settlements,
     * closings and rejected items in that order. For each kind, it reads every pending row into a
     * HashMap of JSON bodies keyed by row ID, then posts them one at a time. A row is marked 'YES'
     * when the reply's upload.status is "YES", and the reply is appended to upload_log.json. An
     * empty reply cancels the job.
     */
    private fun manualSyncAsyncV2() {
        // Shown before the network check, so the no-network branch below has to dismiss it too.
        var dialogA = Dialog(context, R.style.RoundedCornersDialog)
        dialogA.setContentView(R.layout.dialog_upload_in_progress)
        dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Not cancellable, so back press and outside taps do not close it; it closes when the code
        // dismisses it.
        dialogA.setCancelable(false)
        dialogA.show()

        if(HandlerNetwork.isInternetAvailable(context)) {
            // Exceptions thrown inside the launched block do not reach this catch, because launch
            // returns before the block runs; they go to the CoroutineExceptionHandler instead. The
            // catch covers failures while building the scope and launching.
            try {
                // This scope is created here, and its job is kept so that onDestroy can cancel it.
                // Its work runs on IO threads, so every Toast, count refresh and dialog dismiss
                // inside it goes through runOnUiThread.
                val lifeCycleScope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
                    e.printStackTrace()
                    // Receives uncaught exceptions from the upload job, such as JSONException from
                    // a malformed column or reply, or NullPointerException from a !! on a null
                    // cursor. CancellationException from this.cancel() or from onDestroy is not
                    // passed here, so a cancelled job shows no error Toast.
                    activity.runOnUiThread {
                        Toast.makeText(context, "Error uploading data. ${e}", Toast.LENGTH_SHORT).show()
                        checkDataForSync()
                        dialogA.dismiss()
                        ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
                    }
                })
                // Saved so that onDestroy can cancel the job and wait for it before closing the
                // database.
                uploadJob = lifeCycleScope.launch {

                    // The database stays open for the whole job, and onDestroy closes it once the
                    // job has completed.
                    var posDb = handlerHelper.getDatabase(resources.getString(R.string.pos_db))
                    var hasDataToUpload = false
                    var totalTransaction = 0

                    // Each count query returns one row, and the four counts are added up. Example:
                    // 2 invoices, 0 settlements, 1 closing and 3 rejected items give
                    // totalTransaction 6, so the upload path runs. With 0, the job skips straight
                    // to the completion block at its end.
                    var invoiceCursor: Cursor? = posDb?.getData("select count(*) as count from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' ")
                    invoiceCursor?.let {
                        if(it.count > 0 && it.moveToFirst()) {
                            do {
                                // The count comes back through getString and is converted with
                                // toInt.
                                totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                            } while (it.moveToNext())
                        }
                        it.close()
                    }

                    var settlementCursor: Cursor? = posDb?.getData("select count(*) as count from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
                    settlementCursor?.let {
                        if(it.count > 0 && it.moveToFirst()) {
                            do {
                                totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                            } while (it.moveToNext())
                        }
                        it.close()
                    }

                    var closingCursor: Cursor? = posDb?.getData("select count(*) as count from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
                    closingCursor?.let {
                        if(it.count > 0 && it.moveToFirst()) {
                            do {
                                totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                            } while (it.moveToNext())
                        }
                        it.close()
                    }

                    var itemRejectedCursor: Cursor? = posDb?.getData("select count(*) as count from item_rejected where UPLOAD_STATUS <> 'YES' ")
                    itemRejectedCursor?.let {
                        if(it.count > 0 && it.moveToFirst()) {
                            do {
                                totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                            } while (it.moveToNext())
                        }
                        it.close()
                    }

                    // A single pending row of any kind is enough to run all four sections;
                    // sections with no pending rows post nothing.
                    if(totalTransaction > 0) {
                        hasDataToUpload = true
                    }

                    // With nothing pending, none of the four sections runs and the job goes
                    // directly to "Manual upload completed".
                    if(hasDataToUpload) {
                        activity.runOnUiThread {
                            Toast.makeText(context, "Start Uploading", Toast.LENGTH_SHORT).show()
                        }

                        // The URL parts come from GENERAL_SETTING, and each falls back to a string
                        // resource. general_url, api_version and the script name are joined with
                        // no separator added, so the stored values must carry their own slashes.
                        // The same prefix is rebuilt for each of the four kinds.
                        var sharedPref = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)

                        var thisUrl = sharedPref.getString("general_url", context.resources.getString(R.string.url_address))+sharedPref.getString("api_version", context.resources.getString(
                            R.string.url_version))+"upload_sales.php"
                        var postData : JSONObject
                        // Keyed by invoice row ID, which is what updateData receives after a
                        // successful upload. A HashMap keeps no insertion order, so invoices are
                        // posted in the hash order of their IDs, not in cursor order.
                        var listOfHeader : HashMap<String,JSONObject> = HashMap<String,JSONObject>()
                        // Uses the same filter as the count above, but this query, not the count,
                        // decides which invoices are sent.
                        var invCursor: Cursor? = posDb?.getData("select * from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' ")
                        invCursor?.let {
                            if(it.count > 0 && it.moveToFirst()) {
                                do {
                                    // A new body is built for each row, and the map keeps a
                                    // reference to each one.
                                    postData = JSONObject()

                                    // The row ID is read as text; it becomes the key used when
                                    // marking the row as uploaded.
                                    var invHeaderID = it.getString(it.getColumnIndexOrThrow("ID"))
                                    postData.put("created_date",it.getString(it.getColumnIndexOrThrow("CREATED_DATE")))
                                    postData.put("document_no", it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                                    postData.put("document_date", it.getString(it.getColumnIndexOrThrow("DOC_DATE")))
                                    postData.put("store_id", it.getString(it.getColumnIndexOrThrow("STORE_ID")))
                                    postData.put("device_id", it.getString(it.getColumnIndexOrThrow("DEVICE_ID")))
                                    postData.put("device_name", it.getString(it.getColumnIndexOrThrow("DEVICE_NAME")))
                                    postData.put("pos_user_id", it.getString(it.getColumnIndexOrThrow("USER_ID")))
                                    postData.put("pos_user_name", it.getString(it.getColumnIndexOrThrow("USER_NAME")))
                                    postData.put("status", it.getString(it.getColumnIndexOrThrow("STATUS")))
                                    postData.put("before_discount_amount", it.getString(it.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT")))
                                    postData.put("discount_by_percentage", it.getString(it.getColumnIndexOrThrow("DISCOUNT_BY_PERCENTAGE")))
                                    postData.put("discount_by_amount", it.getString(it.getColumnIndexOrThrow("DISCOUNT_BY_AMOUNT")))
                                    postData.put("discount_amount", it.getString(it.getColumnIndexOrThrow("DISCOUNT_AMOUNT")))
                                    postData.put("after_discount_amount", it.getString(it.getColumnIndexOrThrow("AFTER_DISCOUNT_AMOUNT")))
                                    postData.put("service_charge_amount", it.getString(it.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT")))
                                    postData.put("tax_amount", it.getString(it.getColumnIndexOrThrow("TAX_MOUNT")))
                                    postData.put("total_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_AMOUNT")))
                                    postData.put("rounding_amount",  it.getString(it.getColumnIndexOrThrow("ROUNDING_AMOUNT")))
                                    postData.put("total_rounded_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                                    postData.put("voucher_amount", it.getString(it.getColumnIndexOrThrow("VOUCHER_AMOUNT")))
                                    postData.put("pay_amount", it.getString(it.getColumnIndexOrThrow("PAY_AMOUNT")))
                                    postData.put("change_amount", it.getString(it.getColumnIndexOrThrow("CHANGE_AMOUNT")))
                                    postData.put("forfeited_amount", it.getString(it.getColumnIndexOrThrow("FORFEITED_AMOUNT")))
                                    postData.put("table_buzzer", it.getString(it.getColumnIndexOrThrow("TABLE_BUZZER")))
                                    postData.put("rejected_remark", it.getString(it.getColumnIndexOrThrow("REJECTED_REMARK")))
                                    // PAYMENT_MODE_JSON must hold a JSON array. An empty or
                                    // non-array value throws JSONException, which ends the whole
                                    // job through the exception handler before any invoice is
                                    // posted.
                                    var paymentData = JSONArray(it.getString(it.getColumnIndexOrThrow("PAYMENT_MODE_JSON")))
                                    postData.put("payment_mode_json", paymentData)

                                    // CHECK INVOICE ITEM
                                    var listOfItem : JSONArray = JSONArray()
                                    // Read from the outer invoice cursor, since the nested let
                                    // that renames it starts on the next lines. Items are found by
                                    // HEADER_DOC_NO equal to this invoice's DOC_NO.
                                    var itemSqlCls = "HEADER_DOC_NO = '${it.getString(it.getColumnIndexOrThrow("DOC_NO"))}' "
                                    var itemCursor: Cursor? = posDb?.getData("select * from invoice_item where ${itemSqlCls}")
                                    // Inside this let, it is the item cursor. For an invoice with
                                    // no items, moveToFirst is false and an empty item_json array
                                    // is sent.
                                    itemCursor?.let {
                                        if(it.moveToFirst()) {
                                            do {
                                                var thisItem = JSONObject()
                                                thisItem.put("category_id", it.getString(it.getColumnIndexOrThrow("CATEGORY_ID")))
                                                thisItem.put("product_id", it.getString(it.getColumnIndexOrThrow("PRODUCT_ID")))
                                                thisItem.put("product_code", it.getString(it.getColumnIndexOrThrow("PRODUCT_CODE")))
                                                thisItem.put("product_name", it.getString(it.getColumnIndexOrThrow("PRODUCT_NAME")))
                                                thisItem.put("unit_price", it.getString(it.getColumnIndexOrThrow("UNIT_PRICE")))
                                                thisItem.put("total_quantity", it.getString(it.getColumnIndexOrThrow("TOTAL_QUANTITY")))
                                                thisItem.put("total_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_AMOUNT")))
                                                thisItem.put("total_variation_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_VARIATION_AMOUNT")))
                                                thisItem.put("final_amount", it.getString(it.getColumnIndexOrThrow("FINAL_AMOUNT")))
                                                thisItem.put("remark", it.getString(it.getColumnIndexOrThrow("REMARK")))
                                                // VARIATION_LIST must also parse as a JSON array, or
                                                // the job ends through the exception handler.
                                                var variationList = JSONArray(it.getString(it.getColumnIndexOrThrow("VARIATION_LIST")))
                                                thisItem.put("variations_json", variationList)

                                                listOfItem.put(thisItem)
                                            } while (it.moveToNext())
                                        }
                                    }
                                    // Closed after the let; a null cursor skips both the let and
                                    // the close.
                                    itemCursor?.close()
                                    // The items array is added even when it is empty.
                                    postData.put("item_json", listOfItem)


                                    // CHECK INVOICE LOGS
                                    var listOfLog : JSONArray = JSONArray()
                                    // Only logs not yet uploaded are sent. They are marked 'YES'
                                    // by DOC_NO after a successful invoice upload.
                                    var logSqlCls = "DOC_NO = '${it.getString(it.getColumnIndexOrThrow("DOC_NO"))}' and UPLOAD_STATUS <> 'YES' "
                                    var logCursor: Cursor? = posDb?.getData("select * from paysys_log where ${logSqlCls}")
                                    logCursor?.let {
                                        if(it.moveToFirst()) {
                                            do {
                                                var thisLog = JSONObject()
                                                var log = it.getString(it.getColumnIndexOrThrow("LOG"))
                                                // Single quotes are removed before encoding, and the
                                                // text is then Base64 encoded with NO_WRAP so the
                                                // value has no line breaks. Example: a 4-byte log
                                                // becomes 8 Base64 characters, because each group of
                                                // 3 bytes takes 4 characters and the last group is
                                                // padded.
                                                var cleanLog = log.replace("'","")
                                                var base64Log : String

                                                try {
                                                    val bytes = cleanLog.toByteArray(charset("UTF-8"))
                                                    base64Log = Base64.encodeToString(bytes, Base64.NO_WRAP)
                                                } catch (e: UnsupportedEncodingException) {
                                                    // On this exception the log is sent as an empty
                                                    // string, and the log row is still included.
                                                    e.printStackTrace()
                                                    base64Log = ""
                                                }

                                                thisLog.put("doc_type", it.getString(it.getColumnIndexOrThrow("DOC_TYPE")))
                                                thisLog.put("doc_no", it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                                                thisLog.put("log", base64Log)
                                                thisLog.put("store_id", it.getString(it.getColumnIndexOrThrow("STORE_ID")))
                                                thisLog.put("device_id", it.getString(it.getColumnIndexOrThrow("DEVICE_ID")))
                                                thisLog.put("device_name", it.getString(it.getColumnIndexOrThrow("DEVICE_NAME")))
                                                thisLog.put("pos_user_id", it.getString(it.getColumnIndexOrThrow("POS_USER_ID")))
                                                thisLog.put("pos_user_name", it.getString(it.getColumnIndexOrThrow("POS_USER_NAME")))
                                                listOfLog.put(thisLog)
                                            } while (it.moveToNext())
                                        }
                                    }
                                    logCursor?.close()
                                    postData.put("log_json", listOfLog)

                                    // A repeated ID replaces the earlier body in the map.
                                    listOfHeader.put(invHeaderID,postData)

                                } while (it.moveToNext())
                            }

                            it.close()
                        }

                        // Posts one invoice at a time: each async is awaited right away, so
                        // requests never overlap. The async blocks run on Dispatchers.IO, which
                        // they inherit from the scope.
                        listOfHeader.forEach { (key, value) ->
                            var docNo = value.getString("document_no")

                            var async = async {
                                // invoiceUploadResponse receives this fragment, the URL and the
                                // body. Its result is indexed, and element 1 is used as the reply
                                // text.
                                invoiceUploadResponse(this@ChildFragmentCloudSyncNew, thisUrl,value)
                            }
                            // await suspends until the request finishes. It is also where a
                            // cancellation from onDestroy or from an earlier empty reply takes
                            // effect.
                            var results = async.await()
                            // An empty reply text is treated as a network failure.
                            var message = results[1]

                            Log.w("TEST NETWORK",message)
                            if(message != "") {
                                // The reply must be a JSON object with an "upload" object holding
                                // "status". A missing key throws JSONException and ends the job
                                // through the handler.
                                var resultJson = JSONObject(message)
                                var uploadJson = resultJson.getJSONObject("upload")
                                var uploadStatus = uploadJson.getString("status")
                                // Any status other than "YES" leaves the invoice and its logs
                                // pending for the next run, but the reply is still written to the
                                // log file.
                                if(uploadStatus == "YES") {
                                    var updateData = ContentValues()
                                    updateData.put("UPLOAD_STATUS","YES")
                                    // ContentValues with UPLOAD_STATUS 'YES' is applied to the
                                    // invoice row whose ID is the map key.
                                    posDb?.updateData("invoice", updateData, key)

                                    // Matches the UPLOAD_STATUS filter used when the logs were
                                    // read, so these logs are not sent again with a later upload
                                    // of the same DOC_NO.
                                    posDb?.updateData("update paysys_log set UPLOAD_STATUS = 'YES' where DOC_NO = '${docNo}' ")
                                }

                                // The whole log file is read, parsed as a JSON array, extended by
                                // one reply and written back, so it grows by one entry per logged
                                // reply. Content that is not a JSON array makes JSONArray throw,
                                // which ends the job.
                                var logName = "upload_log.json"
                                var allLog = handlerHelper.getFiles().readFile(
                                    "ALL_DATA",
                                    logName
                                )
                                // An empty read starts a new array that holds just this reply.
                                if (allLog != "") {
                                    var jAllLog = JSONArray(allLog)
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                } else {
                                    var jAllLog = JSONArray()
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                }
                            } else {
                                // On the UI thread, tells the user, refreshes the counts, closes
                                // the dialog and resumes the service before the job is cancelled.
                                activity.runOnUiThread {
                                    Toast.makeText(context, "Error Uploading. Network unstable. Please retry again", Toast.LENGTH_SHORT).show()
                                    checkDataForSync()
                                    dialogA.dismiss()
                                    ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
                                }
                                // this is the launch scope, so cancel marks the whole upload job
                                // cancelled. The loop is not left at once: the next async/await
                                // throws CancellationException, which ends the job before the
                                // remaining posts and the final completion block. If no later
                                // async call follows, the code keeps running to the end of the
                                // block.
                                this.cancel()
                            }
                        }

                        //----------------------------SETTLEMENT UPLOAD -----------------------------------------------

                        var thisUrlSettlement = sharedPref.getString("general_url", context.resources.getString(R.string.url_address))+sharedPref.getString("api_version", context.resources.getString(
                            R.string.url_version))+"upload_settlement.php"
                        // thisUrlSettlement is built the same way with upload_settlement.php.
                        // Settlement bodies are keyed by row ID and gathered before any settlement
                        // is posted.
                        var postDataSettlement : JSONObject
                        var listOfSettlement : HashMap<String,JSONObject> = HashMap<String,JSONObject>()
                        var sttCursor: Cursor? = posDb?.getData("select * from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
                        sttCursor?.let {
                            if(it.count > 0 && it.moveToFirst()) {
                                do {
                                    postDataSettlement = JSONObject()

                                    var sttID = it.getString(it.getColumnIndexOrThrow("ID"))

                                    var batchJson : JSONArray = JSONArray()
                                    // An empty BATCH_JSON is sent as an empty array; any other
                                    // value must parse as a JSON array.
                                    var batch = it.getString(it.getColumnIndexOrThrow("BATCH_JSON"))
                                    if(batch != "") {
                                        batchJson = JSONArray(it.getString(it.getColumnIndexOrThrow("BATCH_JSON")))
                                    }

                                    postDataSettlement.put("created_date",it.getString(it.getColumnIndexOrThrow("CREATED_DATE")))
                                    postDataSettlement.put("document_no", it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                                    postDataSettlement.put("document_date", it.getString(it.getColumnIndexOrThrow("DOC_DATE")))
                                    postDataSettlement.put("store_id", it.getString(it.getColumnIndexOrThrow("STORE_ID")))
                                    postDataSettlement.put("device_id", it.getString(it.getColumnIndexOrThrow("DEVICE_ID")))
                                    postDataSettlement.put("device_name", it.getString(it.getColumnIndexOrThrow("DEVICE_NAME")))
                                    postDataSettlement.put("pos_user_id", it.getString(it.getColumnIndexOrThrow("POS_USER_ID")))
                                    postDataSettlement.put("pos_user_name", it.getString(it.getColumnIndexOrThrow("POS_USER_NAME")))
                                    postDataSettlement.put("total_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_AMOUNT")))
                                    postDataSettlement.put("batch_json", batchJson)
                                    postDataSettlement.put("status", it.getString(it.getColumnIndexOrThrow("STATUS")))

                                    // GET SETTLEMENT REQUEST LIST
                                    var listOfReq : JSONArray = JSONArray()
                                    // Settlement items are joined by SETTLEMENT_DOC_NO equal to
                                    // the settlement's DOC_NO.
                                    var reqSqlCls = "SETTLEMENT_DOC_NO = '${it.getString(it.getColumnIndexOrThrow("DOC_NO"))}' "
                                    var reqCursor: Cursor? = posDb?.getData("select * from settlement_item where ${reqSqlCls}")
                                    reqCursor?.let {
                                        if(it.moveToFirst()) {
                                            do {
                                                var thisReq = JSONObject()
                                                thisReq.put("response", it.getString(it.getColumnIndexOrThrow("RESPONSE")))
                                                thisReq.put("host_no", it.getString(it.getColumnIndexOrThrow("HOST_NO")))
                                                thisReq.put("status_code", it.getString(it.getColumnIndexOrThrow("STATUS_CODE")))
                                                thisReq.put("batch_number", it.getString(it.getColumnIndexOrThrow("BATCH_NO")))
                                                thisReq.put("batch_count", it.getString(it.getColumnIndexOrThrow("BATCH_COUNT")))
                                                thisReq.put("batch_amount", it.getString(it.getColumnIndexOrThrow("BATCH_AMOUNT")))
                                                listOfReq.put(thisReq)
                                            } while (it.moveToNext())
                                        }
                                    }
                                    // If getData returned null, !! throws NullPointerException and
                                    // the job ends through the exception handler.
                                    reqCursor!!.close()
                                    postDataSettlement.put("item_json", listOfReq)

                                    // GET SETTLEMENT INVOICE LIST
                                    var listOfInv : JSONArray = JSONArray()
                                    // Lists the DOC_NO of each invoice tied to this settlement,
                                    // whatever that invoice's own STATUS or UPLOAD_STATUS.
                                    var invSqlCls = "SETTLEMENT_DOC_NO = '${it.getString(it.getColumnIndexOrThrow("DOC_NO"))}' "
                                    var invCursor: Cursor? = posDb?.getData("select * from invoice where ${invSqlCls}")
                                    invCursor?.let {
                                        if(it.moveToFirst()) {
                                            do {
                                                var thisInv = it.getString(it.getColumnIndexOrThrow("DOC_NO"))
                                                listOfInv.put(thisInv)
                                            } while (it.moveToNext())
                                        }
                                    }
                                    invCursor!!.close()
                                    postDataSettlement.put("invoices", listOfInv)

                                    // CHECK SETTLEMENT LOGS
                                    var listOfLog : JSONArray = JSONArray()
                                    // Unlike the invoice logs, the settlement log text is sent as
                                    // stored, without removing quotes and without Base64 encoding.
                                    var logSqlCls = "DOC_NO = '${it.getString(it.getColumnIndexOrThrow("DOC_NO"))}' and UPLOAD_STATUS <> 'YES' "
                                    var logCursor: Cursor? = posDb?.getData("select * from paysys_log where ${logSqlCls}")
                                    logCursor?.let {
                                        if(it.moveToFirst()) {
                                            do {
                                                var thisLog = JSONObject()
                                                var log = it.getString(it.getColumnIndexOrThrow("LOG"))

                                                thisLog.put("doc_type", it.getString(it.getColumnIndexOrThrow("DOC_TYPE")))
                                                thisLog.put("doc_no", it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                                                thisLog.put("log", log)
                                                thisLog.put("store_id", it.getString(it.getColumnIndexOrThrow("STORE_ID")))
                                                thisLog.put("device_id", it.getString(it.getColumnIndexOrThrow("DEVICE_ID")))
                                                thisLog.put("device_name", it.getString(it.getColumnIndexOrThrow("DEVICE_NAME")))
                                                thisLog.put("pos_user_id", it.getString(it.getColumnIndexOrThrow("POS_USER_ID")))
                                                thisLog.put("pos_user_name", it.getString(it.getColumnIndexOrThrow("POS_USER_NAME")))
                                                listOfLog.put(thisLog)
                                            } while (it.moveToNext())
                                        }
                                    }
                                    logCursor!!.close()
                                    postDataSettlement.put("log_json", listOfLog)

                                    // Keyed by settlement row ID, which is used for the update
                                    // after a successful post.
                                    listOfSettlement.put(sttID,postDataSettlement)

                                } while (it.moveToNext())
                            }

                            it.close()
                        }

                        // Follows the same one-at-a-time pattern as the invoices, using
                        // settlementUploadResponse. An empty reply cancels the job as above.
                        listOfSettlement.forEach() { (key,value) ->
                            var docNo = value.getString("document_no")

                            var async = async {
                                settlementUploadResponse(this@ChildFragmentCloudSyncNew, thisUrlSettlement,value)
                            }
                            var results = async.await()
                            var message = results[1]

                            Log.w("TEST NETWORK",message)
                            if(message != "") {
                                var resultJson = JSONObject(message)
                                var uploadJson = resultJson.getJSONObject("upload")
                                var uploadStatus = uploadJson.getString("status")

                                if(uploadStatus == "YES") {
                                    var updateData = ContentValues()
                                    updateData.put("UPLOAD_STATUS","YES")
                                    // Marks the settlement by its row ID; its pending paysys_log
                                    // rows are marked on the next line.
                                    posDb?.updateData("settlement", updateData, key)

                                    posDb?.updateData("update paysys_log set UPLOAD_STATUS = 'YES' where DOC_NO = '${docNo}' ")
                                }

                                var logName = "upload_log.json"
                                var allLog = handlerHelper.getFiles().readFile(
                                    "ALL_DATA",
                                    logName
                                )
                                if (allLog != "") {
                                    var jAllLog = JSONArray(allLog)
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                } else {
                                    var jAllLog = JSONArray()
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                }
                            } else {
                                activity.runOnUiThread {
                                    Toast.makeText(context, "Error Uploading. Network unstable. Please retry again", Toast.LENGTH_SHORT).show()
                                    checkDataForSync()
                                    dialogA.dismiss()
                                    ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
                                }
                                this.cancel()
                            }

                        }

                        //----------------------------CLOSING UPLOAD -----------------------------------------------
                        var thisUrlClosing = sharedPref.getString("general_url", context.resources.getString(R.string.url_address))+sharedPref.getString("api_version", context.resources.getString(
                            R.string.url_version))+"upload_closing.php"
                        // thisUrlClosing uses upload_closing.php. Closing bodies carry a linked
                        // invoice list but no log list.
                        var postDataClosing : JSONObject
                        var listOfClosing : HashMap<String,JSONObject> = HashMap<String,JSONObject>()
                        var clsCursor: Cursor? = posDb?.getData("select * from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
                        clsCursor?.let {
                            if(it.count > 0 && it.moveToFirst()) {
                                do {
                                    postDataClosing = JSONObject()

                                    var clsID = it.getString(it.getColumnIndexOrThrow("ID"))

                                    // CASH_DATA and MODE_DATA have no empty check, unlike
                                    // BATCH_JSON, so an empty or non-array value throws
                                    // JSONException and ends the job.
                                    var cashReconArray = JSONArray(it.getString(it.getColumnIndexOrThrow("CASH_DATA")))
                                    var modeReconArray = JSONArray(it.getString(it.getColumnIndexOrThrow("MODE_DATA")))

                                    postDataClosing.put("created_date",it.getString(it.getColumnIndexOrThrow("CREATED_DATE")))
                                    postDataClosing.put("document_no", it.getString(it.getColumnIndexOrThrow("DOC_NO")))
                                    postDataClosing.put("document_date", it.getString(it.getColumnIndexOrThrow("DOC_DATE")))
                                    postDataClosing.put("store_id", it.getString(it.getColumnIndexOrThrow("STORE_ID")))
                                    postDataClosing.put("device_id", it.getString(it.getColumnIndexOrThrow("DEVICE_ID")))
                                    postDataClosing.put("device_name", it.getString(it.getColumnIndexOrThrow("DEVICE_NAME")))
                                    postDataClosing.put("pos_user_id", it.getString(it.getColumnIndexOrThrow("POS_USER_ID")))
                                    postDataClosing.put("pos_user_name", it.getString(it.getColumnIndexOrThrow("POS_USER_NAME")))
                                    postDataClosing.put("cash_data", cashReconArray)
                                    postDataClosing.put("mode_data", modeReconArray)
                                    postDataClosing.put("initial_cash", it.getString(it.getColumnIndexOrThrow("INITIAL_CASH")))
                                    postDataClosing.put("closing_cash", it.getString(it.getColumnIndexOrThrow("CLOSING_CASH")))
                                    postDataClosing.put("total_sales", it.getString(it.getColumnIndexOrThrow("TOTAL_SALES")))
                                    postDataClosing.put("total_difference", it.getString(it.getColumnIndexOrThrow("TOTAL_DIFFERENCE")))
                                    postDataClosing.put("total_cash", it.getString(it.getColumnIndexOrThrow("TOTAL_CASH")))
                                    postDataClosing.put("total_non_cash", it.getString(it.getColumnIndexOrThrow("TOTAL_NON_CASH")))
                                    postDataClosing.put("total_forfeited", it.getString(it.getColumnIndexOrThrow("TOTAL_FORFEITED")))
                                    postDataClosing.put("status", it.getString(it.getColumnIndexOrThrow("STATUS")))

                                    // GET CLOSING INVOICE LIST
                                    var listOfInv : JSONArray = JSONArray()
                                    // Invoices are linked to a closing by CLOSING_DOC_NO.
                                    var invSqlCls = "CLOSING_DOC_NO = '${it.getString(it.getColumnIndexOrThrow("DOC_NO"))}' "
                                    var invCursor: Cursor? = posDb?.getData("select * from invoice where ${invSqlCls}")
                                    invCursor?.let {
                                        if(it.moveToFirst()) {
                                            do {
                                                var thisInv = it.getString(it.getColumnIndexOrThrow("DOC_NO"))
                                                listOfInv.put(thisInv)
                                            } while (it.moveToNext())
                                        }
                                    }
                                    invCursor!!.close()
                                    postDataClosing.put("invoices", listOfInv)


                                    listOfClosing.put(clsID,postDataClosing)

                                } while (it.moveToNext())
                            }

                            it.close()
                        }

                        // Follows the same pattern. A successful closing marks only the closing
                        // row, with no paysys_log update.
                        listOfClosing.forEach() { (key,value) ->

                            var async = async {
                                closingUploadResponse(this@ChildFragmentCloudSyncNew, thisUrlClosing,value)
                            }
                            var results = async.await()
                            var message = results[1]

                            Log.w("TEST NETWORK",message)
                            if(message != "") {
                                var resultJson = JSONObject(message)
                                var uploadJson = resultJson.getJSONObject("upload")
                                var uploadStatus = uploadJson.getString("status")
                                if(uploadStatus == "YES") {
                                    var updateData = ContentValues()
                                    updateData.put("UPLOAD_STATUS","YES")
                                    posDb?.updateData("closing", updateData, key)
                                }
                                var logName = "upload_log.json"
                                var allLog = handlerHelper.getFiles().readFile(
                                    "ALL_DATA",
                                    logName
                                )
                                if (allLog != "") {
                                    var jAllLog = JSONArray(allLog)
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                } else {
                                    var jAllLog = JSONArray()
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                }
                            } else {
                                activity.runOnUiThread {
                                    Toast.makeText(context, "Error Uploading. Network unstable. Please retry again", Toast.LENGTH_SHORT).show()
                                    checkDataForSync()
                                    dialogA.dismiss()
                                    ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
                                }
                                this.cancel()
                            }

                        }

                        //----------------------------REJECTED ITEM UPLOAD -----------------------------------------------
                        var thisUrlRejected = sharedPref.getString("general_url", context.resources.getString(R.string.url_address))+sharedPref.getString("api_version", context.resources.getString(
                            R.string.url_version))+"upload_rejected_item.php"
                        // thisUrlRejected uses upload_rejected_item.php. Each rejected item is
                        // sent as its own request, with no nested item or log lists.
                        var postDataRejected : JSONObject
                        var listOfRejected : HashMap<String,JSONObject> = HashMap<String,JSONObject>()
                        var rejCursor: Cursor? = posDb?.getData("select * from item_rejected where UPLOAD_STATUS <> 'YES' ")
                        rejCursor?.let {
                            if(it.count > 0 && it.moveToFirst()) {
                                do {
                                    postDataRejected = JSONObject()

                                    var rejID = it.getString(it.getColumnIndexOrThrow("ID"))

                                    // rejected_id carries the same ID that keys the map and marks
                                    // the row.
                                    postDataRejected.put("rejected_id",  it.getString(it.getColumnIndexOrThrow("ID")))
                                    postDataRejected.put("store_id", it.getString(it.getColumnIndexOrThrow("STORE_ID")))
                                    postDataRejected.put("device_id", it.getString(it.getColumnIndexOrThrow("DEVICE_ID")))
                                    postDataRejected.put("device_name", it.getString(it.getColumnIndexOrThrow("DEVICE_NAME")))
                                    postDataRejected.put("pos_user_id", it.getString(it.getColumnIndexOrThrow("POS_USER_ID")))
                                    postDataRejected.put("pos_user_name", it.getString(it.getColumnIndexOrThrow("POS_USER_NAME")))
                                    postDataRejected.put("category_id", it.getString(it.getColumnIndexOrThrow("CATEGORY_ID")))
                                    postDataRejected.put("product_id", it.getString(it.getColumnIndexOrThrow("PRODUCT_ID")))
                                    postDataRejected.put("product_code", it.getString(it.getColumnIndexOrThrow("PRODUCT_CODE")))
                                    postDataRejected.put("product_name", it.getString(it.getColumnIndexOrThrow("PRODUCT_NAME")))
                                    postDataRejected.put("unit_price", it.getString(it.getColumnIndexOrThrow("UNIT_PRICE")))
                                    postDataRejected.put("total_quantity", it.getString(it.getColumnIndexOrThrow("TOTAL_QUANTITY")))
                                    postDataRejected.put("total_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_AMOUNT")))
                                    postDataRejected.put("total_variation_amount", it.getString(it.getColumnIndexOrThrow("TOTAL_VARIATION_AMOUNT")))
                                    postDataRejected.put("final_amount", it.getString(it.getColumnIndexOrThrow("FINAL_AMOUNT")))
                                    postDataRejected.put("remark", it.getString(it.getColumnIndexOrThrow("REMARK")))
                                    postDataRejected.put("rejected_datetime", it.getString(it.getColumnIndexOrThrow("REJECTED_DATETIME")))
                                    postDataRejected.put("rejected_reason", it.getString(it.getColumnIndexOrThrow("REJECTED_REASON")))
                                    // VARIATION_LIST must parse as a JSON array here too.
                                    var listOfRejectedVar = JSONArray(it.getString(it.getColumnIndexOrThrow("VARIATION_LIST")))
                                    postDataRejected.put("variations_json", listOfRejectedVar)

                                    listOfRejected.put(rejID,postDataRejected)

                                } while (it.moveToNext())
                            }

                            it.close()
                        }

                        // Follows the same pattern, using rejectedUploadResponse.
                        listOfRejected.forEach() { (key,value) ->
                            var async = async {
                                rejectedUploadResponse(this@ChildFragmentCloudSyncNew, thisUrlRejected,value)
                            }
                            var results = async.await()
                            var message = results[1]

                            Log.w("TEST NETWORK",message)
                            if(message != "") {
                                var resultJson = JSONObject(message)
                                var uploadJson = resultJson.getJSONObject("upload")
                                var uploadStatus = uploadJson.getString("status")
                                if(uploadStatus == "YES") {
                                    var updateData = ContentValues()
                                    updateData.put("UPLOAD_STATUS","YES")
                                    // Marks the item_rejected row by its ID.
                                    posDb?.updateData("item_rejected", updateData, key)
                                }
                                var logName = "upload_log.json"
                                var allLog = handlerHelper.getFiles().readFile(
                                    "ALL_DATA",
                                    logName
                                )
                                if (allLog != "") {
                                    var jAllLog = JSONArray(allLog)
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                } else {
                                    var jAllLog = JSONArray()
                                    jAllLog.put(resultJson)
                                    handlerHelper.getFiles().writeFile("ALL_DATA",logName, jAllLog.toString())
                                }
                            } else {
                                activity.runOnUiThread {
                                    Toast.makeText(context, "Error Uploading. Network unstable. Please retry again", Toast.LENGTH_SHORT).show()
                                    checkDataForSync()
                                    dialogA.dismiss()
                                    ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
                                }
                                this.cancel()
                            }
                        }
                    }

                    // Reached after all four sections, or at once when nothing was pending. It
                    // shows the completion Toast, dismisses the dialog and resumes the service on
                    // the UI thread.
                    activity.runOnUiThread {
                        Toast.makeText(context, "Manual upload completed", Toast.LENGTH_SHORT).show()
                        checkDataForSync()
                        dialogA.dismiss()
                        ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
                    }

                }
            } catch (e : Exception) {
                // This path already runs on the UI thread, so the Toast and dismiss are called
                // directly.
                e.printStackTrace()
                Toast.makeText(context, "Error uploading data. ${e}", Toast.LENGTH_SHORT).show()
                checkDataForSync()
                dialogA.dismiss()
                ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
            }
        } else {
            // Dismisses the dialog shown above and resumes the service that the upload button may
            // have paused.
            dialogA.dismiss()
            ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
            Toast.makeText(context, "Currently there is no network connection. Please try again", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Counts pending rows the same way as manualSyncAsyncV2, then hands the whole upload to
     * HandlerUpload.uploadAllData in one call. The progress dialog closes on a timer rather than
     * from upload results. totalMillis, at 5000 ms per row, is only logged: 7 pending rows log
     * 35000 while the dialog waits a fixed 120000 ms. With nothing pending, the dialog waits 10000
     * ms and no upload call is made.
     */
    @Throws(JSONException::class)
    private fun manualUploadV2() {
        var dialogA = Dialog(context, R.style.RoundedCornersDialog)
        dialogA.setContentView(R.layout.dialog_upload_in_progress)
        dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialogA.setCancelable(false)
        dialogA.show()

        val mSecPerTrans = 5000
        var hasDataToUpload = false
        var totalTransaction = 0
        var totalMillis = 0

        if(HandlerNetwork.isInternetAvailable(context)) {
            // The database is used only for the four counts and is closed before the upload call,
            // which receives just the context.
            var posDb = handlerHelper.getDatabase(resources.getString(R.string.pos_db))
            // CHECK INVOICE
            var invoiceCursor: Cursor? = posDb?.getData("select count(*) as count from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' ")
            invoiceCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                    } while (it.moveToNext())
                }
                it.close()
            }

            // CHECK SETTLEMENT
            var settlementCursor: Cursor? = posDb?.getData("select count(*) as count from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            settlementCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                    } while (it.moveToNext())
                }
                it.close()
            }

            // CHECK CLOSING
            var closingCursor: Cursor? = posDb?.getData("select count(*) as count from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' ")
            closingCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                    } while (it.moveToNext())
                }
                it.close()
            }

            // CHECK ITEM REJECTED
            var rejectedItemCursor: Cursor? = posDb?.getData("select count(*) as count from item_rejected where UPLOAD_STATUS <> 'YES' ")
            rejectedItemCursor?.let {
                if(it.count > 0 && it.moveToFirst()) {
                    do {
                        totalTransaction += it.getString(it.getColumnIndexOrThrow("count")).toInt()
                    } while (it.moveToNext())
                }
                it.close()
            }

            handlerHelper.closeDatabase(resources.getString(R.string.pos_db))

            if(totalTransaction > 0) {
                hasDataToUpload = true
            }

            totalMillis = (mSecPerTrans * totalTransaction)

            if(hasDataToUpload) {
                Log.e("TOTAL MS",totalMillis.toString())
                // Called on the main thread; HandlerUpload decides which pending rows it sends.
                HandlerUpload.uploadAllData(context)
                val handler = Handler(Looper.getMainLooper())
                // 120000 ms is two minutes; the dialog closes then, whatever state the upload is
                // in.
                handler.postDelayed({
                    Toast.makeText(context, "Sync Completed", Toast.LENGTH_SHORT).show()
                    ServiceAutoSync.startService(
                        context,
                        RESUME_AUTOSYNC
                    )
                    checkDataForSync()
                    dialogA.dismiss()
                }, 120000)
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    Toast.makeText(context, "Sync Completed", Toast.LENGTH_SHORT).show()
                    ServiceAutoSync.startService(
                        context,
                        RESUME_AUTOSYNC
                    )
                    checkDataForSync()
                    dialogA.dismiss()
                }, 10000)
            }
        } else {
            // No RESUME_AUTOSYNC is sent on this branch, unlike the matching branch of
            // manualSyncAsyncV2.
            dialogA.dismiss()
            Toast.makeText(context, "Currently there is no network connection. Please try again", Toast.LENGTH_SHORT).show()
        }
    }



    companion object {
        /**
         * Returns a new fragment on each call, with nothing put in its arguments.
         */
        fun newInstance() = ChildFragmentCloudSyncNew()
    }

    /**
     * The counts are refreshed on every resume, so returning to the screen shows current numbers.
     */
    override fun onResume() {
        super.onResume()
        checkDataForSync()
    }

    /**
     * The pos database is closed when the fragment is destroyed, or once a running upload has
     * stopped. This relies on handlerHelper having been set in onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Read while the fragment is still attached, because the completion handler below may run
        // later on the thread that finishes the job.
        val dbName = resources.getString(R.string.pos_db)
        val job = uploadJob
        // A job that is still running is cancelled. Cancellation takes effect at its next await,
        // and the database work in between does not check for it, so the database is closed from
        // invokeOnCompletion once the job has really finished. A completed job, or no job at all,
        // lets the database close at once.
        if (job != null && !job.isCompleted) {
            job.cancel()
            // After cancellation the job may end without reaching its own resume calls, so the
            // service is resumed here.
            ServiceAutoSync.startService(context, RESUME_AUTOSYNC)
            job.invokeOnCompletion { handlerHelper.closeDatabase(dbName) }
        } else {
            handlerHelper.closeDatabase(dbName)
        }
    }
}
