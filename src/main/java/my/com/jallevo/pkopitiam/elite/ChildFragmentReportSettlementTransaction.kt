/*
 * Lists confirmed settlement records from the local POS database for a chosen date range, widened
 * by the stall's cutoff times. onCreateView wires the views and the range picker, sets today as
 * the default range and calls retrieveProfile, which loads the user and cutoff settings before
 * onResume first calls retrieveSettlement. retrieveSettlement refills the one list that the
 * adapter also holds, then notifies the adapter. Tapping a row opens a settlement detail dialog
 * keyed by document number.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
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

class ChildFragmentReportSettlementTransaction : Fragment() {

    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerHelper: HandlerHelper

    private lateinit var settlementRecyclerView: RecyclerView
    private lateinit var settlementAdapter: SettlementAdapter
    private lateinit var noSettlement: TextView
    /**
     * The adapter keeps this same instance as its dataSet, so the clear and add calls in
     * retrieveSettlement change what the RecyclerView shows once notifyDataSetChanged runs.
     */
    private val settlementArrayList: ArrayList<SettlementArrayList> = ArrayList()

    /**
     * Plain yyyy-MM-dd strings. They start as today's date in the device's default time zone, and
     * the picker later overwrites them with dates formatted in UTC.
     */
    var searchDateStart = ""
    var searchDateEnd = ""
    lateinit var dateRange: EditText
    private lateinit var fragmentFrame: FrameLayout

    private var userId = ""
    private var username = ""
    /**
     * These defaults cover a whole calendar day and stay in place when the setting row is missing
     * or a cutoff column is empty. Only the hour of the start cutoff decides whether the range is
     * shifted.
     */
    private var cutoff_time_start = "00:00:00"
    private var cutoff_time_end = "23:59:59"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.child_fragment_report_settlement_transaction, null)

        context = requireContext()
        activity = requireActivity()

        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        dateRange = view.findViewById(R.id.date_range)
        dateRange.setOnClickListener{
            val now = Calendar.getInstance()

            // Both ends are preselected as today, in UTC milliseconds as the picker expects.
            val dateRangePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select invoice dates")
                    .setSelection(androidx.core.util.Pair(MaterialDatePicker.todayInUtcMilliseconds(), MaterialDatePicker.todayInUtcMilliseconds()))
                    .build()

            dateRangePicker.show(childFragmentManager, "DATE")

            // Handle the result when a selection is made
            dateRangePicker.addOnPositiveButtonClickListener { selection ->

                val startDateLong = selection.first
                val endDateLong = selection.second

                // For example, in a zone five hours behind UTC, UTC midnight is 19:00 of the
                // previous local day. A default-zone formatter would therefore report the day
                // before the one picked.
                val startDate = Date(startDateLong)
                val endDate = Date(endDateLong)

                // The picker reports UTC-midnight millis, so this formatter uses UTC.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                searchDateStart = sdf.format(startDate)
                searchDateEnd = sdf.format(endDate)

                dateRange.setText("From "+ searchDateStart + " Until " + searchDateEnd)
                // The query runs again right away with the new range, so the user does not have to
                // leave and return.
                retrieveSettlement()
            }
        }

        // This formatter has no explicit zone, so the initial range follows the device clock
        // rather than UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        searchDateStart = sdf.format(Date())
        searchDateEnd = sdf.format(Date())
        dateRange.setText("From "+ searchDateStart + " Until " + searchDateEnd)

        noSettlement = view.findViewById(R.id.no_document)

        val layoutParams: RecyclerView.LayoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        settlementRecyclerView = view.findViewById(R.id.recycler_view)
        settlementAdapter = SettlementAdapter(settlementArrayList, context, activity, this)

        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        settlementRecyclerView.layoutManager = verticalLayoutManager

        settlementRecyclerView.adapter = settlementAdapter

        // This must come before retrieveSettlement, which onResume triggers after onCreateView,
        // because the cutoff times shape the query range.
        retrieveProfile()

        return view
    }

    private fun retrieveProfile() {
        // If no database is returned, the safe calls skip both queries and the default user and
        // cutoff values remain.
        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        var user = posDB?.getData("""select * from user""")
        if (user != null) {
            if (user.count > 0) {
                if (user.moveToFirst()) {
                    // Only the first row of the user table is read.
                    userId = user.getString(user.getColumnIndexOrThrow("USER_ID"))
                    username = user.getString(user.getColumnIndexOrThrow("NAME"))
                }
            }

            user.close()
        }

        var check = posDB?.getData("""select * from setting""")
        if (check != null) {
            if (check.count > 0) {
                if (check.moveToFirst()) {

                    if (check.getString(check.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START")) != "") {
                        cutoff_time_start = check.getString(check.getColumnIndexOrThrow("STALL_CUTOFF_TIME_START"))
                    }

                    if (check.getString(check.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END")) != "") {
                        cutoff_time_end = check.getString(check.getColumnIndexOrThrow("STALL_CUTOFF_TIME_END"))
                    }

                }
            }

            check.close()
        }
        // The database is closed at the end of each method, and each later call opens it again.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    fun retrieveSettlement() {
        var posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Clearing first makes each call replace the earlier results. If the database is
        // unavailable, the list stays empty and the no-settlement message shows.
        settlementArrayList.clear()

        val locale = Locale.getDefault()
        val formatter3 = SimpleDateFormat("yyyy-MM-dd", locale)

        var startDate = searchDateStart
        var endDate = searchDateEnd

        // The start cutoff must begin with an integer hour, for example "06:00:00" gives 6. A
        // non-numeric hour makes toInt throw.
        val cutoff_arr = cutoff_time_start.split(":")
        val cutoof_hour = cutoff_arr[0].toInt()

        // A morning cutoff extends the range into the next day; an afternoon cutoff starts it on the previous day
        if (cutoof_hour in 1..12) {
            // Example for a single selected day D with cutoffs 06:00:00 and 05:59:59: the end
            // moves to D+1, so the query covers D 06:00:00 to D+1 05:59:59. An hour of 0 matches
            // neither branch, so D 00:00:00 to D 23:59:59 stays unchanged. An hour of 18 moves the
            // start to D-1 18:00:00.
            val endDate1 = formatter3.parse(searchDateEnd)
            val endDate2: Date = handlerHelper.utilities.addDays(endDate1, 1)!!
            endDate = formatter3.format(endDate2)
        } else if (13 <= cutoof_hour && cutoof_hour < 24) {
            val startDate1 = formatter3.parse(searchDateStart)
            val startDate2: Date = handlerHelper.utilities.minusDays(startDate1, 1)!!
            startDate = formatter3.format(startDate2)
        }

        // CREATED_DATE is compared as text. The bounds order correctly only if stored values use
        // the same "yyyy-MM-dd HH:mm:ss" layout. The dates and times are joined straight into the
        // SQL.
        val mainQuery = "select * "  +
                " from settlement "  +
                " where STATUS = 'CONFIRMED' " +
                " and CREATED_DATE >= '" + startDate + " " + cutoff_time_start + "'" +
                " and CREATED_DATE <= '" + endDate + " " + cutoff_time_end + "' " +
                ""

        var settlementList = posDB?.getData(mainQuery)
        if (settlementList != null) {
            if (settlementList.count > 0) {
                if (settlementList.moveToFirst()) {
                    do {

                        // Every column is read as a string, so TOTAL_AMOUNT is shown exactly as it
                        // is stored. The argument order must match the SettlementArrayList
                        // constructor: id, docNo, docDate, amount.
                        settlementArrayList.add(
                            SettlementArrayList(
                                settlementList.getString(settlementList.getColumnIndexOrThrow("ID")),
                                settlementList.getString(settlementList.getColumnIndexOrThrow("DOC_NO")),
                                settlementList.getString(settlementList.getColumnIndexOrThrow("CREATED_DATE")),
                                settlementList.getString(settlementList.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                            )
                        )

                    } while (settlementList.moveToNext())
                }
            }

            settlementList.close()
        }

        // The empty message and the list are switched in step, so exactly one of them describes
        // the current result.
        if (settlementArrayList.size == 0) {
            noSettlement.visibility = View.VISIBLE
        } else {
            noSettlement.visibility = View.GONE
        }

        // Every row is rebound, because the list was cleared and rebuilt rather than edited in
        // place.
        settlementAdapter.notifyDataSetChanged()

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Holds one settlement row as display strings taken straight from the cursor.
     */
    class SettlementArrayList (

        var id: String,
        var docNo: String,
        var docDate: String,
        var amount: String

        )

    /**
     * The fragment is kept only so that row clicks can show the detail dialog in its child
     * fragment manager.
     */
    private class SettlementAdapter(
        private val list: ArrayList<SettlementArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) :
        RecyclerView.Adapter<SettlementAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<SettlementArrayList>()

        /**
         * Item views are looked up once when the holder is created, and each bind only sets their
         * text.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.list_settlement, parent, false)) {
            var card: MaterialCardView? = null
            var docno: TextView? = null
            var date: TextView? = null
            var amount: TextView? = null

            init {
                // Find the item's views for later binding
                card = itemView.findViewById(R.id.action_card)
                docno = itemView.findViewById(R.id.doc_no)
                date = itemView.findViewById(R.id.datetime)
                amount = itemView.findViewById(R.id.amount)
            }
        }

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Get the RecyclerView item layout
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            val docno = holder.docno
            docno?.text = dataSet[position].docNo

            val date = holder.date
            date?.text = dataSet[position].docDate

            val amount = holder.amount
            amount?.text = dataSet[position].amount

            val card = holder.card

            // The listener is replaced on every bind and uses the position at bind time. That
            // position stays correct because each change to the list is followed by
            // notifyDataSetChanged, which rebinds all rows.
            card?.setOnClickListener {

                val dataBottomDialogFragment = DialogFragmentSettlementView
                    .newInstance(dataSet[position].docNo)
                // The dialog receives only the document number and is shown under the tag
                // "SETTLEMENT_VIEW".
                dataBottomDialogFragment.show(fragment.childFragmentManager, "SETTLEMENT_VIEW")

            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        fun getCount(): Int {
            return dataSet.size
        }
    }

    /**
     * The query reruns on each resume with the current range, so settlements added while the user
     * was away appear when they return.
     */
    override fun onResume() {
        super.onResume()
        retrieveSettlement()
    }

}
