/*
 * Shows one shift-closing record as a read-only, full-screen dialog and lets the user reprint it.
 * onCreateView binds the views and attaches two RecyclerViews to lists the fragment owns, then
 * calls retrieveProfile and retrieveClosing. Each of those opens the pos database through
 * HandlerHelper and closes it when done. retrieveClosing fills the header TextViews from the
 * closing row, turns its cash JSON into counted rows and loads each linked invoice, then refreshes
 * both adapters. printClosing picks the Bluetooth or network printer from the settings that
 * retrieveProfile read, and a fixed timer closes the progress dialog without waiting for the print
 * job.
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
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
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
import my.com.jallevo.pkopitiam.elite.print.PClosingBluetooth
import my.com.jallevo.pkopitiam.elite.print.PClosingNetwork

import org.json.JSONArray

/**
 * Build instances through newInstance so that the document number is also held in the fragment
 * arguments.
 */
class DialogFragmentClosingView : DialogFragment() {

	/**
	 * Assigned at the start of onCreateView and passed to the adapters and printer classes, so
	 * reading it earlier throws UninitializedPropertyAccessException.
	 */
	internal lateinit var activity: Activity
	internal lateinit var context: Context

	private lateinit var docNo: TextView
	private lateinit var docDate: TextView
	private lateinit var createdDate: TextView
	private lateinit var status: TextView
	private lateinit var uploadStatus: TextView
	private lateinit var initialCash: TextView
	private lateinit var closingCash: TextView
	private lateinit var totalSales: TextView
	private lateinit var totalCashSales: TextView
	private lateinit var totalVoucherSales: TextView
	private lateinit var totalDifference: TextView
	private lateinit var totalForfeited: TextView
	private lateinit var closeButton : MaterialButton
	private lateinit var printButton : MaterialButton
	private lateinit var nestedScrollView: NestedScrollView

	private lateinit var handlerHelper: HandlerHelper

	private lateinit var countedRecyclerView: RecyclerView
	private lateinit var invoiceRecyclerView: RecyclerView

	private lateinit var countedAdapter: CountedAdapter
	private lateinit var invoiceAdapter: InvoiceAdapter

	/**
	 * The adapters keep a reference to this same list, so retrieveClosing clears and refills it in
	 * place instead of replacing it, then notifies the adapter.
	 */
	private var countedArrayList : ArrayList<CountedArrayList> = ArrayList()
	private var invoiceArrayList : ArrayList<InvoiceArrayList> = ArrayList()

	/**
	 * Closing document number used in both SQL queries and in the print call. It stays empty if
	 * neither newInstance nor the arguments supply one.
	 */
	private var docNoStr : String = ""
	private var userId: String = ""
	private var username: String = ""
	private var authorizePassword: String = ""
	/**
	 * These "NO" and 0.00 defaults stay in force when the setting table has no row or the database
	 * cannot be opened.
	 */
	private var serviceChargeApply: String = "NO"
	private var serviceChargePercentage: Double = 0.00
	private var taxApply: String = "NO"
	private var taxPercentage: Double = 0.00
	private var mainPrintType: String = ""
	private var bluetoothPrinter: String = ""
	private var networkPrinter: String = ""
	private var networkPrinterList: String = ""
	/**
	 * Parsed from PRINT_NO_OF_COPIES by retrieveProfile. Text that is not a number makes toInt
	 * throw there.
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

	private var isRequiredSettlement: String = "YES"
	private var settlementNo: String = ""
	private var edcHostNo: String = ""
	private var edcTransactionTrace: String = ""
	private var edcAmount: String = ""

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.dialog_fragment_closing_view, null)
		view.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
		activity = requireActivity()
		context = requireContext()
		handlerHelper = HandlerHelper(activity, context)

		// Reads the number back from the arguments, which survive when the system recreates the
		// fragment with its no-argument constructor. The current field value is the fallback when
		// the key is missing.
		arguments?.let { docNoStr = it.getString("docNoStr", docNoStr) }

		nestedScrollView = view.findViewById(R.id.nsv_02)

		closeButton = view.findViewById(R.id.close_button)
		closeButton.setOnClickListener {
			dismiss()
		}
		printButton = view.findViewById(R.id.print_button)
		printButton.setOnClickListener {
			printClosing()
		}

		docNo = view.findViewById(R.id.doc_no)
		docDate = view.findViewById(R.id.doc_date)
		createdDate = view.findViewById(R.id.created_date)
		status = view.findViewById(R.id.status)
		uploadStatus = view.findViewById(R.id.upload_status)
		initialCash = view.findViewById(R.id.initial_cash)
		closingCash = view.findViewById(R.id.closing_cash)
		totalSales = view.findViewById(R.id.total_sales)
		totalCashSales = view.findViewById(R.id.total_cash)
		totalVoucherSales = view.findViewById(R.id.total_voucher)
		totalDifference = view.findViewById(R.id.total_difference)
		totalForfeited = view.findViewById(R.id.total_forfeited)

		val layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

		countedRecyclerView = view.findViewById(R.id.counted_recycler_view)
		countedAdapter = CountedAdapter(countedArrayList, context, activity, this)
		val verticalLayoutManager1 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
		countedRecyclerView.layoutManager = verticalLayoutManager1
		countedRecyclerView.adapter = countedAdapter

		invoiceRecyclerView = view.findViewById(R.id.recycler_view)
		invoiceAdapter = InvoiceAdapter(invoiceArrayList, context, activity, this)
		val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
		invoiceRecyclerView.layoutManager = verticalLayoutManager
		invoiceRecyclerView.adapter = invoiceAdapter

		// Both calls come after every lateinit view and adapter is assigned, because
		// retrieveClosing writes to the TextViews and notifies the adapters.
		retrieveProfile()
		retrieveClosing()

		return view
	}

	/**
	 * Copies the first row of the setting table and the first row of the user table into fields.
	 * Rows after the first are ignored. A null column value throws when it is assigned to these
	 * non-null String fields.
	 */
	private fun retrieveProfile() {
		// If posDB is null, both cursors are null, every field keeps its default, and
		// closeDatabase is still called below.
		val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))
		val checkCursor: Cursor? = posDB?.getData("select * from setting")
		if (checkCursor != null) {
			if (checkCursor.count > 0) {
				if (checkCursor.moveToFirst()) {
					device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
					device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
					stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
					taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
					// The percentage is parsed only when the flag is exactly "YES". Otherwise
					// taxPercentage keeps its previous value, 0.00 on first use.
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
					bluetoothPrintJobOrder = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
					printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
					pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
					pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
					paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
					paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
				}
			}
			checkCursor.close()
		}

		val userCursor: Cursor? = posDB?.getData("select * from user")
		if (userCursor != null) {
			if (userCursor.count > 0) {
				if (userCursor.moveToFirst()) {
					userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
					username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
				}
			}
			userCursor.close()
		}
		handlerHelper.closeDatabase(getString(R.string.pos_db))
	}

	/**
	 * Shows a non-cancelable progress dialog, starts the print on an IO coroutine and sets a timer
	 * to close the dialog. The coroutine scope is not tied to the fragment, so printing goes on
	 * after the fragment is dismissed.
	 */
	private fun printClosing() {
		val dialog = Dialog(context, R.style.RoundedCornersDialog)
		dialog.setContentView(R.layout.dialog_printing_in_progress)
		val window = dialog.window!!
		window.setLayout(MATCH_PARENT, MATCH_PARENT)
		dialog.setCancelable(false)
		dialog.show()

		val lifeCycleScope = CoroutineScope(Dispatchers.IO)
		lifeCycleScope.launch {
			// Any mainPrintType other than "BLUETOOTH", including an empty one, takes the network
			// path. An empty printer name skips printing, but the progress dialog still shows for
			// the full five seconds.
			if (mainPrintType == "BLUETOOTH") {
				if (bluetoothPrinter != "") {
					val printClosing = PClosingBluetooth(context, activity)
					// The result of initPrint is only logged and is never shown to the user.
					val print = printClosing.initPrint(docNoStr, bluetoothPrinter)
					Log.w("SHIFT CLOSING", "PRINT: $print")
				}
			} else {
				if (networkPrinter != "") {
					val printClosing = PClosingNetwork(context, activity)
					val print = printClosing.initPrint(docNoStr, networkPrinter)
					Log.w("SHIFT CLOSING", "PRINT: $print")
				}
			}
		}

		// Closes the progress dialog after five seconds
		val timer1 = object: CountDownTimer(5000, 1000) {
			override fun onTick(millisUntilFinished: Long) {
			}
			override fun onFinish() {
				dialog.dismiss()
			}
		}
		timer1.start()
	}

	/**
	 * Clears both lists first, so calling this again does not duplicate rows. It then reads only
	 * the first closing row with a matching DOC_NO. Invoices are queried only when that row
	 * exists.
	 */
	private fun retrieveClosing() {
		invoiceArrayList.clear()
		countedArrayList.clear()

		var tempPayAmt : Double
		var tempChangeAmt : Double
		var tempAmount : Double

		val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

		// Quotes are doubled so the document number stays a plain SQL literal
		val safeDocNo = docNoStr.replace("'", "''")

		val listCursor: Cursor? = posDB?.getData("select * from closing where DOC_NO = '${safeDocNo}' ")
		if (listCursor != null) {
			if (listCursor.count > 0) {
				if (listCursor.moveToFirst()) {
					docNo.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
					docDate.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_DATE"))
					createdDate.text = listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE"))
					status.text = listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS"))
					// Only "REJECTED" changes the colour. Any other status keeps the colour set in
					// the layout.
					if (listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")) == "REJECTED") {
						status.setTextColor(resources.getColor(R.color.primary))
					}
					uploadStatus.text = listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))
					if (listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS")) == "YES") {
						uploadStatus.setTextColor(resources.getColor(R.color.blue))
					}
					initialCash.text = listCursor.getString(listCursor.getColumnIndexOrThrow("INITIAL_CASH"))
					closingCash.text = listCursor.getString(listCursor.getColumnIndexOrThrow("CLOSING_CASH"))
					totalSales.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_SALES"))
					totalCashSales.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_CASH"))
					totalVoucherSales.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_NON_CASH"))
					totalDifference.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_DIFFERENCE"))
					totalForfeited.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_FORFEITED"))
					// CASH_DATA must be a JSON array of objects that each have name, total_counted
					// and total_amount. Malformed text or a missing key throws JSONException, and
					// a null column throws on assignment.
					val cashDataStr: String = listCursor.getString(listCursor.getColumnIndexOrThrow("CASH_DATA"))
					val cashDataArray = JSONArray(cashDataStr)
					var idx = 0
					val length = cashDataArray.length()
					while (idx < length) {
						val cashDataObject = cashDataArray.getJSONObject(idx)
						countedArrayList.add(
							CountedArrayList(
								cashDataObject.getString("name"),
								cashDataObject.getString("total_counted"),
								cashDataObject.getString("total_amount")
							)
						)
						idx++
					}

					// Because this query sits inside the closing-row branch, no invoices are
					// listed for a document number that has no closing record.
					val invoiceCursor: Cursor? = posDB?.getData("select * from invoice where CLOSING_DOC_NO = '${safeDocNo}' ")
					if (invoiceCursor != null) {
						if (invoiceCursor.count > 0) {
							if (invoiceCursor.moveToFirst()) {
								do {
									tempPayAmt = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAY_AMOUNT")).toDouble()
									tempChangeAmt = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CHANGE_AMOUNT")).toDouble()
									// The net amount is the amount paid minus the change. For
									// example, PAY_AMOUNT 50.00 and CHANGE_AMOUNT 12.30 give 37.7,
									// shown as "37.70" by the %.2f format.
									tempAmount = tempPayAmt - tempChangeAmt
									val paymentModeString : String = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
									val paymentModeArray : JSONArray = JSONArray(paymentModeString)
									invoiceArrayList.add(
											InvoiceArrayList(
													invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID")),
													invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO")),
													invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CREATED_DATE")),
													String.format("%.2f", tempAmount),
													invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")),
													invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("STATUS")),
													invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("UPLOAD_STATUS")),
												paymentModeArray
											)
									)
								} while (invoiceCursor.moveToNext())
							}
						}
						invoiceCursor.close()
					}
				}
			}
			listCursor.close()
		}

		// Both adapters get one full refresh after every row is added, including the case where
		// nothing was found and the lists stay empty.
		countedAdapter.notifyDataSetChanged()
		invoiceAdapter.notifyDataSetChanged()

		// Runs after the lists are filled and asks the scroll view's parent to treat the scroll
		// view itself as its focused child.
		nestedScrollView.parent.requestChildFocus(nestedScrollView, nestedScrollView)
		// Runs after every cursor is closed. It is also reached when posDB was null.
		handlerHelper.closeDatabase(getString(R.string.pos_db))
	}

	/**
	 * The dialog is made non-cancelable and the fragment's isCancelable is set to false, so back
	 * presses and outside touches do not dismiss it. Only the close button does. The window is
	 * transparent, full-screen and uses the slide-in animation style.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = Dialog(requireContext(), theme)
		dialog.setCancelable(false)
		isCancelable = false
		val width = MATCH_PARENT
		val height = MATCH_PARENT
		val window = dialog.window!!
		window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		window.setLayout(width, height)
		window.attributes.windowAnimations = R.style.DialogSlideInRight
		return dialog
	}
	/**
	 * Applies MATCH_PARENT again on every start, so the window stays full-screen once the dialog
	 * is shown.
	 */
	override fun onStart() {
		super.onStart()
		val dialog : Dialog? = dialog
		if (dialog != null) {
			val width = MATCH_PARENT
			val height = MATCH_PARENT
			dialog.window!!.setLayout(width, height)
		}
	}

	companion object {

		/**
		 * Sets the field for immediate use and also puts the value in the arguments Bundle, which
		 * onCreateView reads back under the same "docNoStr" key.
		 */
		fun newInstance( docNoStr: String): DialogFragmentClosingView {
			val f = DialogFragmentClosingView()
			f.docNoStr = docNoStr
			val args = Bundle()
			args.putString("docNoStr", docNoStr)
			f.arguments = args

			return f
		}
	}

	/**
	 * One cash-count row parsed from CASH_DATA. All three values stay as the strings stored in the
	 * JSON.
	 */
	class CountedArrayList(
		var name : String,
		var total : String,
		var amount : String
	)
	/**
	 * Shows the fragment's counted list by reference, so changes made by retrieveClosing appear
	 * after notifyDataSetChanged. The holder views are nullable, so a missing view id skips that
	 * field instead of crashing.
	 */
	private class CountedAdapter(private val list: ArrayList<CountedArrayList>, private val context: Context, private val activity: Activity,  private val fragment: Fragment): RecyclerView.Adapter<CountedAdapter.MyViewHolder>() {
		private var dataSet: ArrayList<CountedArrayList> = list
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			return MyViewHolder(inflater, parent)
		}
		override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
			holder.name?.text = dataSet[position].name
			holder.total?.text = dataSet[position].total
			holder.amount?.text = dataSet[position].amount
		}
		override fun getItemCount(): Int {
			return dataSet.size
		}
		/**
		 * Returns the same value as getItemCount.
		 */
		val count: Int
			get() {
				return dataSet.size
			}
		class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.list_closing_count, parent, false)) {
			var name : TextView? = itemView.findViewById(R.id.name)
			var total : TextView? = itemView.findViewById(R.id.total)
			var amount : TextView? = itemView.findViewById(R.id.amount)
		}
	}

	/**
	 * One invoice row. amount is the net paid string computed in retrieveClosing, and totalAmount
	 * is the stored TOTAL_AMOUNT_ROUNDED text.
	 */
	class InvoiceArrayList(
		var id : String,
		var docNo : String,
		var docDate : String,
		var amount : String,
		var totalAmount : String,
		var status : String,
		var uploadStatus : String,
		var paymentMode: JSONArray,
	)
	private class InvoiceAdapter(private val list: ArrayList<InvoiceArrayList>, private val context: Context, private val activity: Activity,  private val fragment: Fragment): RecyclerView.Adapter<InvoiceAdapter.MyViewHolder>() {
		private var dataSet: ArrayList<InvoiceArrayList> = list
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			return MyViewHolder(inflater, parent)
		}
		/**
		 * Every branch sets a text colour because holders are recycled. Without the else branches,
		 * a reused holder would keep the colour of the row it showed before.
		 */
		override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
			holder.docno?.text = dataSet[position].docNo
			holder.date?.text = dataSet[position].docDate
			holder.amount?.text = dataSet[position].amount
			holder.totalAmount?.text = dataSet[position].totalAmount
			holder.status?.text = dataSet[position].status
			if (dataSet[position].status == "REJECTED") {
				holder.status?.setTextColor(context.resources.getColor(R.color.primary))
			} else {
				holder.status?.setTextColor(context.resources.getColor(R.color.blue))
			}
			holder.uploadStatus?.text = dataSet[position].uploadStatus
			if (dataSet[position].uploadStatus == "YES") {
				holder.uploadStatus?.setTextColor(context.resources.getColor(R.color.blue))
			} else {
				// Restores the colours captured from the layout when the holder was created,
				// rather than using a fixed colour resource.
				holder.uploadStatus?.setTextColor(holder.uploadStatusColor)
			}
		}
		override fun getItemCount(): Int {
			return dataSet.size
		}
		val count: Int
			get() {
				return dataSet.size
			}
		class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_2, parent, false)) {
			var card: MaterialCardView? = itemView.findViewById(R.id.action_card)
			var docno : TextView? = itemView.findViewById(R.id.document_no)
			var date : TextView? = itemView.findViewById(R.id.datetime)
			var amount : TextView? = itemView.findViewById(R.id.amount)
			var totalAmount : TextView? = itemView.findViewById(R.id.total_amount)
			var status : TextView? = itemView.findViewById(R.id.status)
			var uploadStatus : TextView? = itemView.findViewById(R.id.upload_status)
			/**
			 * Captured at construction, before onBindViewHolder calls setTextColor, so it holds
			 * the layout's original colours for later restoring.
			 */
			val uploadStatusColor = uploadStatus?.textColors
		}
	}
}
