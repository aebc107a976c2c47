/*
 * Shows a point-of-sale dashboard with the staff name, the database size and free storage, the
 * sales for the current trading window split into cashless, cash and voucher, rejected invoices,
 * the last confirmed settlement and shift closing, and the counts of invoices still open.
 * onCreateView binds every view and calls retrieveProfile once, which loads the user and the stall
 * cutoff times from the pos database. onResume then runs the three refresh methods each time the
 * fragment comes back to the front. retrieveTodaySales reads the cutoff fields that
 * retrieveProfile fills, and the fragment lifecycle runs onCreateView before onResume, so the
 * window is known before the first query. Each database method gets the database through
 * HandlerHelper, closes every cursor it opens, and closes the database again before it returns.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FragmentDashboard : Fragment() {

    /**
     * Set once in onCreateView from requireContext and requireActivity, so any method called
     * before the view is created would hit an uninitialised lateinit.
     */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var context: Context
    @SuppressLint("StaticFieldLeak")
    internal lateinit var activity: Activity

    @SuppressLint("StaticFieldLeak")
    private lateinit var fragmentFrame: FrameLayout
    @SuppressLint("StaticFieldLeak")
    private lateinit var handlerHelper: HandlerHelper
    @SuppressLint("StaticFieldLeak")
    private lateinit var dbSize: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var storageSize: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var staffName: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var amountFigureLayout: LinearLayout
    @SuppressLint("StaticFieldLeak")
    private lateinit var storageClearedDatetime: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var lastBackupDatetime: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var lastRestoreDatetime: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var cashlessSalesCount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var cashlessSalesAmount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var cashSalesCount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var cashSalesAmount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var voucherCount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var voucherAmount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var totalSalesCount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var totalSalesAmount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var totalRejectedCount: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var lastSettlement: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var unsettleInvoices: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var lastShiftClose: TextView
    @SuppressLint("StaticFieldLeak")
    private lateinit var unCloseInvoices: TextView

    /**
     * Profile fields stay at these empty defaults when the user table has no row or the database
     * cannot be opened.
     */
    private var userId: String = ""
    private var username: String = ""
    private var userPosition: String = ""
    private var accessList: JSONObject = JSONObject()
    /**
     * The defaults span one whole calendar day. A blank value in the setting table keeps the
     * default, because retrieveProfile only replaces a value that is not empty.
     */
    private var cutoff_time_start: String = "00:00:00"
    private var cutoff_time_end: String = "23:59:59"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout is inflated with no parent, so it is not attached here and the root's layout_
        // attributes are not resolved against a container; the fragment manager attaches the
        // returned view.
        val view = inflater.inflate(R.layout.fragment_dashboard, null)

        context =  requireContext()
        activity = requireActivity()

        // The helper is built from this fragment's activity and context, and every later database
        // and formatting call goes through it.
        handlerHelper = HandlerHelper(
            activity,
            context)

        fragmentFrame = view.findViewById<View>(R.id.fragment_frame) as FrameLayout
        staffName = view.findViewById<View>(R.id.staff_name) as TextView
        dbSize = view.findViewById<View>(R.id.database_size) as TextView
        storageSize = view.findViewById<View>(R.id.available_size) as TextView
        amountFigureLayout = view.findViewById<View>(R.id.amount_figure_layout) as LinearLayout

        storageClearedDatetime = view.findViewById<View>(R.id.storage_cleared_datetime) as TextView
        lastBackupDatetime = view.findViewById<View>(R.id.storage_backup_datetime) as TextView
        lastRestoreDatetime = view.findViewById<View>(R.id.storage_restored_datetime) as TextView
        cashlessSalesCount = view.findViewById<View>(R.id.cashless_count) as TextView
        cashlessSalesAmount = view.findViewById<View>(R.id.total_cashless_amount) as TextView
        cashSalesCount = view.findViewById<View>(R.id.cash_count) as TextView
        cashSalesAmount = view.findViewById<View>(R.id.total_cash_amount) as TextView
        voucherCount = view.findViewById<View>(R.id.voucher_count) as TextView
        voucherAmount = view.findViewById<View>(R.id.total_voucher_amount) as TextView
        totalSalesCount = view.findViewById<View>(R.id.sales_count) as TextView
        totalSalesAmount = view.findViewById<View>(R.id.total_sales_amount) as TextView
        totalRejectedCount = view.findViewById<View>(R.id.rejected_sales_count) as TextView

        lastSettlement = view.findViewById<View>(R.id.last_settlement) as TextView
        unsettleInvoices = view.findViewById<View>(R.id.unsettle_invoices) as TextView
        lastShiftClose = view.findViewById<View>(R.id.last_shift_close) as TextView
        unCloseInvoices = view.findViewById<View>(R.id.unclose_invoices) as TextView

        // Runs before onResume, so the cutoff times and the visibility of the amount panel are set
        // before the first sales query.
        retrieveProfile()

        // The host must be an ActivityMain or these casts throw ClassCastException; the service
        // calls are skipped while mService is null.
        if((activity as ActivityMain).mService != null) {
            (activity as ActivityMain).mService!!.logTest()
            (activity as ActivityMain).mService!!.orderScreen(false)
        }

        return view
    }

    private fun retrieveProfile() {

        // A null database makes every query below yield null through ?., so the cursor blocks are
        // skipped and the fields keep their defaults.
        val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Only the first row of the user table is read, whatever the number of rows.
        val userCursor = posDB?.getData("select * from user")
        if(userCursor != null) {
            userCursor.apply {
                if (count > 0) {
                    if (moveToFirst()) {
                        userId = getString(getColumnIndexOrThrow("USER_ID"))
                        username = getString(getColumnIndexOrThrow("NAME"))
                        userPosition = getString(getColumnIndexOrThrow("U_POSITION"))
                        // The ACCESS_LIST column must hold JSON object text, or the JSONObject
                        // constructor throws a JSONException.
                        accessList = JSONObject(getString(getColumnIndexOrThrow("ACCESS_LIST")))
                    }
                }
                close()
            }
        }

        val checkCursor = posDB?.getData("select * from setting")
        if(checkCursor != null) {
            checkCursor.apply {
                if (count > 0) {
                    if (moveToFirst()) {
                        // The column is read twice. An empty string leaves the default cutoff in
                        // place.
                        if (getString(getColumnIndexOrThrow("STALL_CUTOFF_TIME_START")) != "") {
                            cutoff_time_start = getString(getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))
                        }
                        if (getString(getColumnIndexOrThrow("STALL_CUTOFF_TIME_END")) != "") {
                            cutoff_time_end = getString(getColumnIndexOrThrow("STALL_CUTOFF_TIME_END"))
                        }
                    }
                }
                close()
            }
        }

        staffName.text = username

        // The amount panel is hidden unless the position is ADMIN or the access list grants
        // VIEW_DASHBOARD_AMOUNT_FIGURE as YES. For any other position the key must be present,
        // because JSONObject.getString throws when a key is absent.
        if(userPosition != "ADMIN" && accessList.getString("VIEW_DASHBOARD_AMOUNT_FIGURE") != "YES") {
            amountFigureLayout.visibility = View.GONE
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Free space is the sum of available bytes on the data partition and, when external memory is
     * available and not emulated on that same partition, the external storage.
     */
    private fun retrieveCurrentStorageCondition() {

        // File.length returns 0 when the database file does not exist, so a missing database shows
        // as a zero size.
        val dbFile = context.getDatabasePath(this.resources.getString(R.string.pos_db))
        Log.d("DATABASEPATH", dbFile.absolutePath)

        val dbFileSize = dbFile.length()
        Log.d("SIZE", dbFileSize.toString())

        dbSize.text = handlerHelper.utilities.formatSize(dbFileSize)

        // Long arithmetic is used because free space easily passes the Int range, for example
        // 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
        var availableStorageSize:Long = 0

        val path: File = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize: Long = stat.blockSizeLong
        val availableBlocks: Long = stat.availableBlocksLong
        availableStorageSize += (blockSize * availableBlocks)

        // These vals shadow the outer ones, so the second partition's free space is added without
        // touching the first result.
        if(handlerHelper.utilities.externalMemoryAvailable() && !Environment.isExternalStorageEmulated()) {
            val path: File = Environment.getExternalStorageDirectory()
            val stat = StatFs(path.path)
            val blockSize: Long = stat.blockSizeLong
            val availableBlocks: Long = stat.availableBlocksLong
            availableStorageSize += (blockSize * availableBlocks)
        }

        storageSize.text = handlerHelper.utilities.formatSize(availableStorageSize)

        // When a key has never been stored, the dash is shown in its place.
        val sharedPreference = context.getSharedPreferences("STORAGE_DATETIME", Context.MODE_PRIVATE)

        storageClearedDatetime.text = sharedPreference.getString("CLEARED", "-")
        lastBackupDatetime.text = sharedPreference.getString("BACKUP", "-")
        lastRestoreDatetime.text = sharedPreference.getString("RESTORE", "-")
    }

    private fun retrieveTodaySales() {

        val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        val formatter3 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Today's date comes from the device clock and default time zone, and it is the anchor for
        // both ends of the sales window.
        val tempDate = formatter3.format(Date())
        var todayDate = tempDate

        var startDate = todayDate
        var endDate = todayDate

        // Only the hour of the start cutoff decides which day each end falls on. A value without a
        // numeric hour before the first colon makes toInt throw NumberFormatException.
        val cutoff_arr = cutoff_time_start.split(":").toTypedArray()
        val cutoof_hour = cutoff_arr[0].toInt()

        // A start hour of 1 to 12 pushes the end to tomorrow: start 06:00:00 and end 05:59:59 on
        // day D gives D 06:00:00 to D+1 05:59:59. Before that hour, the start moves to yesterday
        // instead. A start hour of 13 to 23 moves the start to yesterday, or from that hour on the
        // end to tomorrow. Hour 0 keeps both ends on day D.
        if(cutoof_hour in 1..12) {
            // Time between 1.00 am to 12.59 pm
            var tempDate = formatter3.parse(todayDate)
            // The current hour is read as HH, 00 to 23, and compared with the cutoff hour.
            if(SimpleDateFormat("HH", Locale.getDefault()).format(Date()).toInt() < cutoof_hour) {
                tempDate = handlerHelper.utilities.minusDays(tempDate, 1)
                startDate = formatter3.format(tempDate!!)
            } else {
                tempDate = handlerHelper.utilities.addDays(tempDate, 1)
                endDate = formatter3.format(tempDate!!)
            }
        }else if(cutoof_hour in 13..23) {
            // Time between 1.00 pm to 11.59 pm
            var tempDate = formatter3.parse(todayDate)
            // With start 18:00:00 and end 17:59:59 on day D, at 20:00 the window is D 18:00:00 to
            // D+1 17:59:59, and at 09:00 it is D-1 18:00:00 to D 17:59:59.
            if(SimpleDateFormat("HH", Locale.getDefault()).format(Date()).toInt() >= cutoof_hour) {
                tempDate = handlerHelper.utilities.addDays(tempDate, 1)
                endDate = formatter3.format(tempDate!!)
            } else {
                tempDate = handlerHelper.utilities.minusDays(tempDate, 1)
                startDate = formatter3.format(tempDate!!)
            }
        }

        // These totals add only the cashless and cash buckets. Voucher invoices are not added
        // again, since any completed voucher invoice with a non-null REQUIRE_SETTLEMENT already
        // falls into one of those two buckets.
        var ttlSalesCount = 0
        var ttlSalesAmount = 0.00

        // SQLite compares CREATED_DATE as text, so the window matches time order only when dates
        // are stored zero-padded as yyyy-MM-dd HH:mm:ss. Rows whose REQUIRE_SETTLEMENT is NULL
        // match neither = 'YES' nor <> 'YES', so they appear in neither bucket.
        val cashlessCursor = posDB?.getData("""
            select 
                count(*) as cashless_count, 
                ifnull(sum(PAY_AMOUNT-CHANGE_AMOUNT),0.00) as cashless_amount, 
                ifnull(sum(TOTAL_AMOUNT_ROUNDED),0.00) as total_amount 
            from invoice 
            where REQUIRE_SETTLEMENT = 'YES' 
            and STATUS = 'COMPLETED' 
            and CREATED_DATE >= '$startDate $cutoff_time_start' and CREATED_DATE <= '$endDate $cutoff_time_end' 
            """
        )
        if(cashlessCursor != null) {
            cashlessCursor.apply {
                if(count > 0) {
                    if(moveToFirst()) {
                        cashlessSalesCount.text = getString(getColumnIndexOrThrow("cashless_count"))
                        val tempCount = getString(getColumnIndexOrThrow("cashless_amount")).toDouble()
                        // Formatted to two decimals in the default locale, so 12.5 shows as 12.50.
                        cashlessSalesAmount.text = String.format("%.2f", tempCount)

                        ttlSalesCount += getString(getColumnIndexOrThrow("cashless_count")).toInt()
                        // The overall total sums TOTAL_AMOUNT_ROUNDED, while the bucket shows paid
                        // minus change. An invoice paid with 20.00 and given 9.95 change adds
                        // 10.05 to its bucket but its rounded total to the overall figure, so the
                        // two can differ.
                        ttlSalesAmount += getString(getColumnIndexOrThrow("total_amount")).toDouble()
                    }
                }
                close()
            }
        }

        val cashCursor = posDB?.getData("""
            select 
                count(*) as cash_count, 
                ifnull(sum(PAY_AMOUNT-CHANGE_AMOUNT),0.00) as cash_amount, 
                ifnull(sum(TOTAL_AMOUNT_ROUNDED),0.00) as total_amount 
            from invoice 
            where REQUIRE_SETTLEMENT <> 'YES' 
            and STATUS = 'COMPLETED' 
            and CREATED_DATE >= '$startDate $cutoff_time_start' and CREATED_DATE <= '$endDate $cutoff_time_end' 
            """
        )
        if(cashCursor != null) {
            cashCursor.apply {
                if(count > 0) {
                    if(moveToFirst()) {
                        cashSalesCount.text = getString(getColumnIndexOrThrow("cash_count"))
                        val tempCount = getString(getColumnIndexOrThrow("cash_amount")).toDouble()
                        cashSalesAmount.text = String.format("%.2f", tempCount)

                        ttlSalesCount += getString(getColumnIndexOrThrow("cash_count")).toInt()
                        ttlSalesAmount += getString(getColumnIndexOrThrow("total_amount")).toDouble()
                    }
                }
                close()
            }
        }

        // The CAST gives a numeric comparison, so only invoices with a positive voucher amount are
        // counted. They are counted whatever their settlement flag is.
        val voucherCursor = posDB?.getData("""
            select 
                count(*) as v_count, 
                ifnull(sum(VOUCHER_AMOUNT),0.00) as v_amount 
            from invoice 
            where CAST(ifnull(VOUCHER_AMOUNT,0.00) as decimal) > 0 
            and STATUS = 'COMPLETED' 
            and CREATED_DATE >= '$startDate $cutoff_time_start' and CREATED_DATE <= '$endDate $cutoff_time_end' 
            """
        )
        if(voucherCursor != null) {
            voucherCursor.apply {
                if(count > 0) {
                    if(moveToFirst()) {
                        voucherCount.text = getString(getColumnIndexOrThrow("v_count"))
                        val tempCount = getString(getColumnIndexOrThrow("v_amount")).toDouble()
                        voucherAmount.text = String.format("%.2f", tempCount)
                    }
                }
                close()
            }
        }

        // Rejected invoices are only counted, with no amount, and they never feed the overall
        // sales totals.
        val rejectedCursor = posDB?.getData("""
            select 
                count(*) as count 
            from invoice 
            where STATUS = 'REJECTED' 
            and CREATED_DATE >= '$startDate $cutoff_time_start' and CREATED_DATE <= '$endDate $cutoff_time_end' 
            """
        )
        if(rejectedCursor != null) {
            rejectedCursor.apply {
                if(count > 0) {
                    if(moveToFirst()) {
                        totalRejectedCount.text = getString(getColumnIndexOrThrow("count"))
                    }
                }
                close()
            }
        }

        totalSalesCount.text = ttlSalesCount.toString()
        totalSalesAmount.text = String.format("%.2f", ttlSalesAmount)

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    private fun retrieveLastSettlementClosing() {

        val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        // The highest ID among confirmed settlements is taken as the latest one, whatever its
        // CREATED_DATE.
        val lastSettlementCursor = posDB?.getData("""
            select * from settlement 
            where STATUS = 'CONFIRMED' 
            order by ID desc limit 1 
            """
        )
        if(lastSettlementCursor != null) {
            lastSettlementCursor.apply {
                // No confirmed row shows a dash. A null cursor leaves whatever text the view
                // already had.
                if(count > 0 && moveToFirst()) {

                    val formatter2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val formatter3 = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault())
                    // CREATED_DATE must parse as yyyy-MM-dd HH:mm:ss or parse throws
                    // ParseException. It is shown in 12-hour form, so 14:05:00 becomes 02:05 PM in
                    // an English locale.
                    val createdDate = formatter2.parse(getString(getColumnIndexOrThrow("CREATED_DATE")))
                    val createdDateStr = formatter3.format(createdDate!!)

                    val docNo = getString(getColumnIndexOrThrow("DOC_NO"))
                    val posUser = getString(getColumnIndexOrThrow("POS_USER_NAME"))

                    lastSettlement.text = "Performed on $createdDateStr with Doc No. #$docNo by $posUser"

                }else{
                    lastSettlement.text = "-"
                }
                close()
            }
        }

        // This follows the same pattern as the settlement lookup, applied to the closing table and
        // the shift close view.
        val lastShiftCloseCursor = posDB?.getData("""
            select * from closing 
            where STATUS = 'CONFIRMED' 
            order by ID desc limit 1 
            """
        )
        if(lastShiftCloseCursor != null) {
            lastShiftCloseCursor.apply {
                if(count > 0 && moveToFirst()) {

                    val formatter2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val formatter3 = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault())
                    val createdDate = formatter2.parse(getString(getColumnIndexOrThrow("CREATED_DATE")))
                    val createdDateStr = formatter3.format(createdDate!!)

                    val docNo = getString(getColumnIndexOrThrow("DOC_NO"))
                    val posUser = getString(getColumnIndexOrThrow("POS_USER_NAME"))

                    lastShiftClose.text = "Performed on $createdDateStr with Doc No. #$docNo by $posUser"

                }else{
                    lastShiftClose.text = "-"
                }
                close()
            }
        }

        // This count has no date window and covers every settlement-type invoice ever recorded.
        // coalesce treats a NULL and an empty SETTLEMENT_DOC_NO alike as not yet settled.
        val totalUnsettleCursor = posDB?.getData("""
            select 
                count(*) as count 
            from invoice 
            where REQUIRE_SETTLEMENT = 'YES' 
            and coalesce(SETTLEMENT_DOC_NO, '') = '' 
            """
        )
        if(totalUnsettleCursor != null) {
            totalUnsettleCursor.apply {
                if(count > 0) {
                    if(moveToFirst()) {
                        unsettleInvoices.text = getString(getColumnIndexOrThrow("count"))
                    }
                }
                close()
            }
        }

        // This is the counterpart for non-settlement invoices: those with no CLOSING_DOC_NO have
        // not been included in a shift closing.
        val totalUncloseCursor = posDB?.getData("""
            select 
                count(*) as count 
            from invoice 
            where REQUIRE_SETTLEMENT <> 'YES' 
            and coalesce(CLOSING_DOC_NO, '') = '' 
            """
        )
        if(totalUncloseCursor != null) {
            totalUncloseCursor.apply {
                if(count > 0) {
                    if(moveToFirst()) {
                        unCloseInvoices.text = getString(getColumnIndexOrThrow("count"))
                    }
                }
                close()
            }
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Every return to this fragment refreshes the figures. The storage read needs no database, and
     * the two later methods each open and close the database on their own, so their order does not
     * matter.
     */
    override fun onResume() {
        super.onResume()

        retrieveCurrentStorageCondition()
        retrieveTodaySales()
        retrieveLastSettlementClosing()
    }

}
