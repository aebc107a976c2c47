/*
 * Lists confirmed closing records from the local POS database for a chosen date range, widened by
 * the stall cutoff time read from settings. onCreateView builds the screen, defaults the range to
 * today and calls retrieveProfile to load the user and cutoff times. retrieveClosing then runs on
 * every resume and after each date-range pick. It refills the one list the adapter also reads,
 * then shows or hides the empty label. Tapping a row opens a dialog for that document number.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

/**
 * Holds the range strings, cutoff times and result list as fields, so retrieveClosing always works
 * from the latest picker choice and settings.
 */
class ChildFragmentReportClosingTransaction : Fragment() {

    internal lateinit var context: Context
    internal lateinit var activity: Activity


    private lateinit var handlerHelper: HandlerHelper

    private lateinit var fragmentFrame: FrameLayout

    private lateinit var noClosing: TextView
    private lateinit var closingRecyclerView: RecyclerView
    private lateinit var closingAdapter: ClosingAdapter
    /**
     * The adapter keeps this same list object, so clearing and filling it here changes what the
     * RecyclerView shows once it is notified.
     */
    private val closingArrayList = ArrayList<ClosingArrayList>()

    lateinit var dateRange: EditText

    /**
     * Both dates are 'yyyy-MM-dd' strings without a time; the cutoff times are added only when the
     * query is built.
     */
    var searchDateStart = ""
    var searchDateEnd = ""

    private var userId = ""
    private var username = ""
    /**
     * These defaults cover a whole calendar day and are replaced only by non-blank values from the
     * setting table.
     */
    private var cutoff_time_start = "00:00:00"
    private var cutoff_time_end = "23:59:59"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.child_fragment_report_closing_transaction, null)
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        dateRange = view.findViewById(R.id.date_range)
        // The picker opens with today as both start and end, and a new picker is built on every
        // tap.
        dateRange.setOnClickListener {
            val now = Calendar.getInstance()
            val dateRangePicker: MaterialDatePicker<androidx.core.util.Pair<Long, Long>> =
                MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select invoice dates")
                    .setSelection(
                        androidx.core.util.Pair(
                            now.timeInMillis,
                            now.timeInMillis
                        )
                    ).build()
            dateRangePicker.show(childFragmentManager, "DATE")
            dateRangePicker.addOnPositiveButtonClickListener { selection ->
                val startDateLong = selection.first
                val endDateLong = selection.second
                val startDate = Date(startDateLong!!)
                val endDate = Date(endDateLong!!)
                val format = SimpleDateFormat("yyyy-MM-dd")
                // MaterialDatePicker reports each selected day as midnight UTC in milliseconds, so
                // formatting in UTC keeps the chosen day from shifting in time zones behind UTC.
                format.timeZone = TimeZone.getTimeZone("UTC")
                searchDateStart = format.format(startDate)
                searchDateEnd = format.format(endDate)
                dateRange.setText("From $searchDateStart Until $searchDateEnd")
                // The list is requeried at once so it matches the new range.
                retrieveClosing()
            }
        }

        // The first range is today by the device's default time zone, before any picker choice.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        searchDateStart = sdf.format(Date())
        searchDateEnd = sdf.format(Date())
        dateRange.setText("From $searchDateStart Until $searchDateEnd")

        noClosing = view.findViewById(R.id.no_document)

        val params = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        closingRecyclerView = view.findViewById(R.id.recycler_view)
        closingAdapter = ClosingAdapter(closingArrayList, context, activity, this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        closingRecyclerView.layoutManager = verticalLayoutManager
        closingRecyclerView.adapter = closingAdapter

        // This runs before onResume calls retrieveClosing, so the cutoff times are already loaded
        // when the first query is built.
        retrieveProfile()

        return view
    }

    /**
     * Only the first row of the user and setting tables is read; an empty table leaves the current
     * values. The database is closed again at the end.
     */
    private fun retrieveProfile() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        var cursor: Cursor?
        cursor = posDB?.getData("select * from user")
        cursor?.let {
            if (it.count > 0) {
                if (it.moveToFirst()) {
                    userId = it.getString(it.getColumnIndexOrThrow("USER_ID"))
                    username = it.getString(it.getColumnIndexOrThrow("NAME"))
                }
            }
            it.close()
        }

        cursor = posDB?.getData("select * from setting")
        cursor?.let {
            if (cursor!!.count > 0) {
                if (cursor.moveToFirst()) {
                    // A blank setting leaves the default cutoff in place.
                    if (cursor.getString(cursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START")) != "") {
                        cutoff_time_start =
                            cursor.getString(cursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))
                    }
                    if (cursor.getString(cursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END")) != "") {
                        cutoff_time_end =
                            cursor.getString(cursor.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END"))
                    }
                }
            }
            cursor.close()
        }
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Builds the actual time window from the selected dates and the cutoff times, then reloads the
     * list and its empty state.
     */
    internal fun retrieveClosing() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        var cursor: Cursor?

        closingArrayList.clear()

        val locale = Locale.getDefault()
        val formatter3 = SimpleDateFormat("yyyy-MM-dd", locale)
        var startDate = searchDateStart
        var endDate = searchDateEnd

        val cutoff_arr = cutoff_time_start.split(":").toTypedArray()
        // Only the hour of the start cutoff chooses the shift; toInt throws if that part is not a
        // number.
        var cutoof_hour = cutoff_arr[0].toInt()

        // A morning cutoff extends the range into the next day, an afternoon one starts it on the previous day
        if (cutoof_hour in 1..12) {
            var tempDate = formatter3.parse(searchDateEnd)
            tempDate = handlerHelper.utilities.addDays(tempDate, 1)
            endDate = formatter3.format(tempDate!!)
        } else if (cutoof_hour in 13..23) {
            var tempDate = formatter3.parse(searchDateStart)
            tempDate = handlerHelper.utilities.minusDays(tempDate, 1)
            startDate = formatter3.format(tempDate!!)
        }

        // The bounds are compared with CREATED_DATE as 'yyyy-MM-dd HH:mm:ss' text, and only rows
        // with STATUS CONFIRMED are kept.
        cursor =
            posDB?.getData("select *  from closing  where STATUS = 'CONFIRMED'  and CREATED_DATE >= '${startDate} ${cutoff_time_start}' and CREATED_DATE <= '${endDate} ${cutoff_time_end}' ")
        cursor?.let {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        closingArrayList.add(
                            ClosingArrayList(
                                cursor.getString(cursor.getColumnIndexOrThrow("ID")),
                                cursor.getString(cursor.getColumnIndexOrThrow("DOC_NO")),
                                cursor.getString(cursor.getColumnIndexOrThrow("CREATED_DATE")),
                                cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_SALES")),
                                cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_DIFFERENCE")),
                            )
                        )
                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
        }

        // The label shows only when the query found no rows, including when the database or cursor
        // is null.
        if (closingArrayList.size == 0) {
            noClosing.visibility = View.VISIBLE
        } else {
            noClosing.visibility = View.GONE
        }

        // A full refresh is needed because the list was cleared and refilled in place.
        closingAdapter.notifyDataSetChanged()

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Rerunning the query here refreshes the list each time the fragment comes back into view.
     */
    override fun onResume() {
        super.onResume()
        retrieveClosing()
    }

    /**
     * Binds each closing row to a card, and the fragment reference lets row taps open dialogs
     * through its child fragment manager.
     */
    private class ClosingAdapter(
        private val list: java.util.ArrayList<ClosingArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) :
        RecyclerView.Adapter<ClosingAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<ClosingArrayList>()

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
            inflater.inflate(R.layout.list_closing, parent, false)
        ) {
            var card: MaterialCardView?
            var docno: TextView?
            var date: TextView?
            var salesAmount: TextView?
            var amount: TextView?

            init {
                card = itemView.findViewById(R.id.action_card)
                docno = itemView.findViewById(R.id.doc_no)
                date = itemView.findViewById(R.id.datetime)
                salesAmount = itemView.findViewById(R.id.sales_amount)
                amount = itemView.findViewById(R.id.amount)
            }
        }

        init {
            // dataSet is the fragment's list itself, not a copy, which is why changes made in
            // retrieveClosing reach this adapter.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.docno?.text = dataSet[position].docNo
            holder.date?.text = dataSet[position].docDate
            holder.salesAmount?.text = dataSet[position].salesAmount
            holder.amount?.text = dataSet[position].amount

            // The listener captures the bind-time position and passes that row's document number
            // to DialogFragmentClosingView.
            holder.card?.setOnClickListener {
                val dataBottomDialogFragment =
                    DialogFragmentClosingView.newInstance(dataSet[position].docNo)
                dataBottomDialogFragment.show(
                    fragment.childFragmentManager,
                    "CLOSING_VIEW"
                )
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Returns the same count as getItemCount.
         */
        fun getCount(): Int {
            return dataSet.size
        }
    }

    /**
     * Holds one closing row's columns as strings exactly as read from the cursor, without parsing
     * numbers or dates.
     */
    class ClosingArrayList {

        var id: String = ""
        var docNo: String = ""
        var docDate: String = ""
        var salesAmount: String = ""
        var amount: String = ""

        /**
         * The parameter order matches the cursor columns read in retrieveClosing: ID, DOC_NO,
         * CREATED_DATE, TOTAL_SALES, TOTAL_DIFFERENCE.
         */
        constructor(
            id: String,
            docNo: String,
            docDate: String,
            salesAmount: String,
            amount: String
        ) {
            this.docNo = docNo
            this.id = id
            this.docDate = docDate
            this.salesAmount = salesAmount
            this.amount = amount
        }
    }
}
