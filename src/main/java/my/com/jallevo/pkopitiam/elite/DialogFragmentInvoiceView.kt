/*
 * Shows one stored sales invoice full-screen, filled from the local POS database, and lets staff
 * print it or reject it. onCreateView binds the views and then runs retrieveProfile, retrieveUsers
 * and retrieveInvoice in that order. Those calls fill fields that the click handlers later read:
 * printer settings, the user's position, the admin password hashes, the settlement flag and the
 * payment details. The reject button leads to a reason dialog, behind a password prompt for
 * non-admins. Saving a reason rewrites the invoice row as REJECTED, uploads it when online and
 * reloads the view. The two nested adapters draw the payment and item lists that retrieveInvoice
 * refills in place.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.handleredc.HandlerEDC
import my.com.jallevo.handleredc.refundTransaction
import my.com.jallevo.handleredc.voidTransaction
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import my.com.jallevo.pkopitiam.elite.print.PInvoiceBluetooth

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.ArrayList

/**
 * Runs as a non-cancellable full-screen dialog (see onCreateDialog). In this class the way out is
 * the close button, which sends "BACK" to parentResultCallback before dismissing.
 */
class DialogFragmentInvoiceView : DialogFragment() {

    companion object {
        /**
         * The callback is held only in a field, while invoiceID goes both into the field and into
         * the arguments Bundle. After the system recreates the dialog, the ID therefore survives
         * but the callback must be found again in onCreateView.
         */
        fun newInstance(parentResultCallback: PResultCallback, invoiceID: String): DialogFragmentInvoiceView {
            val f = DialogFragmentInvoiceView()
            f.parentResultCallback = parentResultCallback
            f.invoiceID = invoiceID
            val args = Bundle()
            // The key "invoiceID" must match the one read back in onCreateView.
            args.putString("invoiceID", invoiceID)
            f.arguments = args
            return f
        }
    }

    /**
     * The order of steps here matters. The activity, context and handlerHelper fields must be set
     * before any retrieve call. Both adapters must exist before retrieveInvoice calls
     * notifyDataSetChanged. rejectButton must be bound before retrieveInvoice may hide it for an
     * already rejected invoice.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null root, so the layout's root is not measured against the container;
        // the dialog window itself is forced to full screen elsewhere.
        val view = inflater.inflate(R.layout.dialog_fragment_invoice_view, null)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        // Later methods, including coroutine bodies running on IO threads, read these two fields
        // rather than calling requireActivity or requireContext again.
        activity = requireActivity()
        context = requireContext()

        handlerHelper = HandlerHelper(activity, context)

        // A dialog that the system recreates gets its invoice from the arguments, and reports to
        // the invoice list that shows it.
        arguments?.let { invoiceID = it.getString("invoiceID", invoiceID) }
        // When newInstance did not set the callback, the dialog must be hosted as a child of a
        // fragment implementing PResultCallback. A missing parent or one of another type makes
        // this cast throw, so the view is never created.
        if (!::parentResultCallback.isInitialized) parentResultCallback = parentFragment as PResultCallback

        // Gives the lateinit authorizeDialog a value before any prompt exists.
        // authorizeDialogPrompt replaces it with the dialog actually shown, and checkAuthorize
        // dismisses that one.
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        authorizeDialog = dialogBuilder.create()

        nestedScrollView = view.findViewById(R.id.nsv_02)
        ewalletWarning = view.findViewById(R.id.ewallet_warning)
        docNo = view.findViewById(R.id.doc_no)
        docDate = view.findViewById(R.id.doc_date)
        createdDate = view.findViewById(R.id.created_date)
        staffName = view.findViewById(R.id.staff_name)
        requireSettlement = view.findViewById(R.id.require_settlement)
        settlementDocNo = view.findViewById(R.id.settlement_doc_no)
        closingDocNo = view.findViewById(R.id.closing_doc_no)
        status = view.findViewById(R.id.status)
        uploadStatus = view.findViewById(R.id.upload_status)
        subtotal = view.findViewById(R.id.subtotal)
        discountByPercentage = view.findViewById(R.id.discount_by_percentage)
        discountByAmount = view.findViewById(R.id.discount_by_amount)
        discountAmount = view.findViewById(R.id.discount_amount)
        serviceChargeAmount = view.findViewById(R.id.service_charge_amount)
        taxAmount = view.findViewById(R.id.tax_amount)
        totalAmount = view.findViewById(R.id.total_amount)
        roundingAmount = view.findViewById(R.id.rounding_amount)
        roundedAmount = view.findViewById(R.id.rounded_amount)
        voucherAmount = view.findViewById(R.id.voucher_amount)
        paymentAmount = view.findViewById(R.id.pay_amount)
        changeAmount = view.findViewById(R.id.change_amount)
        forfeitedAmount = view.findViewById(R.id.forfeited_amount)

        val mLayoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        paymentRecyclerView = view.findViewById(R.id.payment_recycler_view)
        // Each adapter keeps the same list instance that retrieveInvoice clears and refills, so
        // notifyDataSetChanged is all a refresh needs. Neither list field is ever reassigned.
        paymentAdapter = PaymentAdapter(paymentArrayList, context, activity, this)
        val verticalLayoutManager1 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        paymentRecyclerView.layoutManager = verticalLayoutManager1
        paymentRecyclerView.adapter = paymentAdapter

        itemRecyclerView = view.findViewById(R.id.item_recycler_view)
        itemAdapter = ItemAdapter(itemArrayList, context, activity, this)
        val verticalLayoutManager2 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager2
        itemRecyclerView.adapter = itemAdapter

        closeButton = view.findViewById(R.id.close_button)
        // Nothing is returned to the callback except the fixed string "BACK"; a rejection is not
        // reported through it.
        closeButton.setOnClickListener {
            parentResultCallback.sendResultValue("BACK")
            dismiss()
        }

        printButton = view.findViewById(R.id.print_button)
        printButton.setOnClickListener {
            // All copies run one after another inside a single IO coroutine, so the click returns
            // at once. The count comes from PRINT_NO_OF_COPIES. With 2, the loop 1..2 prints
            // twice; with 0 or a negative value the range is empty and nothing prints.
            CoroutineScope(Dispatchers.IO).launch {
                for (i in 1..printNoOfCopies) {
                    printInvoice()
                }
            }
        }

        rejectButton = view.findViewById(R.id.reject_button)
        rejectButton.setOnClickListener {
            // position is U_POSITION from the first row of the user table. An "ADMIN" user goes
            // straight to the reason dialog; anyone else must first pass the password prompt.
            // authorizeAction is set on both paths because rejectReasonDialog acts only when it
            // holds "REJECT_TRANSACTION".
            when (position) {
                "ADMIN" -> {
                    authorizeAction = "REJECT_TRANSACTION"
                    rejectReasonDialog()
                }
                else -> {
                    authorizeAction = "REJECT_TRANSACTION"
                    authorizeDialogPrompt(ContentValues())
                }
            }
        }

        // Settings and users are loaded before the invoice. The reject handler depends on
        // position, and the password check depends on adminList.
        retrieveProfile()
        retrieveUsers()
        retrieveInvoice()

        return view
    }

    /**
     * The prompt cannot be dismissed by back or by tapping outside. Save may be pressed any number
     * of times: a wrong password leaves the prompt open for another try, and only Cancel or a
     * correct password closes it.
     */
    private fun authorizeDialogPrompt(contentValues: ContentValues) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_authorizer, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        authorizeDialog = dialogBuilder.create()
        authorizeDialog.show()

        val passText = view.findViewById<EditText>(R.id.password_text)
        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            checkAuthorize(passText.text.toString(), contentValues)
        }

        buttonCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }
    }

    /**
     * The typed text goes through utilities.md5 and the result must equal one entry of adminList
     * exactly. On success the prompt closes before the reason dialog opens, so only one dialog is
     * on screen.
     */
    private fun checkAuthorize(password: String, contentValues: ContentValues) {
        val pass = handlerHelper.utilities.md5(password)
        if (adminList.contains(pass)) {
            Toast.makeText(context, "Authorization Success", Toast.LENGTH_SHORT).show()

            authorizeDialog.dismiss()

            rejectReasonDialog()
        } else {
            Toast.makeText(context, "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Collects the rejection reason and, for invoices whose REQUIRE_SETTLEMENT is "YES", a
     * rejection type from R.array.cashless_reject_type. The two answers then choose between
     * rejectCashlessWithoutEdc and rejectAndOpenDrawer.
     */
    private fun rejectReasonDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = this.layoutInflater
        val view = inflater.inflate(R.layout.dialog_reject_remark_2, null)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        dialog.show()

        val rejectReasonText = view.findViewById<EditText>(R.id.reason_text)
        val rejectionTypeLayout = view.findViewById<TextInputLayout>(R.id.rejection_type_layout)
        val rejectionType = view.findViewById<AutoCompleteTextView>(R.id.rejection_type)
        val rejectTypeArray = resources.getStringArray(R.array.cashless_reject_type)
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rejectTypeArray)
        rejectionType.setAdapter(adapter)

        // The type field starts hidden and is shown only for settlement invoices.
        // isRequiredSettlement defaults to "YES" until an invoice row is read, so if the row was
        // not found the field still shows and the cashless path is taken.
        rejectionTypeLayout.visibility = View.GONE

        if (isRequiredSettlement == "YES") {
            rejectionTypeLayout.visibility = View.VISIBLE
        }

        val buttonSave = view.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = view.findViewById<MaterialButton>(R.id.button_cancel)
        buttonSave.setOnClickListener {
            // Only a truly empty reason is refused. A reason made only of spaces passes, because
            // the text is not trimmed.
            if (rejectReasonText.text.toString() == "") {
                Toast.makeText(context, "Please do not leave reason blank", Toast.LENGTH_SHORT).show()
            } else {
                val rejectReasonStr = rejectReasonText.text.toString()

                // Any authorizeAction other than "REJECT_TRANSACTION" makes Save do nothing.
                // Clearing it before acting means a further Save needs another press of the reject
                // button first.
                when (authorizeAction) {
                    "REJECT_TRANSACTION" -> {
                        if (isRequiredSettlement == "YES") {
                            // The type is read as the field's current text, so it is whatever the
                            // user picked or typed. Its value becomes the cashless payment_status,
                            // for example the chosen list entry written as-is into
                            // PAYMENT_MODE_JSON.
                            if (rejectionType.text.toString() == "") {
                                Toast.makeText(context, "Please do not leave cashless rejection type empty", Toast.LENGTH_SHORT).show()
                            } else {
                                authorizeAction = ""
                                rejectCashlessWithoutEdc(rejectReasonStr, rejectionType.text.toString())
                                dialog.dismiss()
                            }
                        } else {
                            authorizeAction = ""
                            rejectAndOpenDrawer(rejectReasonStr)
                            dialog.dismiss()
                        }
                    }
                }
            }
        }

        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun retrieveProfile() {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Retrieve setting data
        val checkCursor = posDB?.getData("select * from setting")
        if (checkCursor != null) {
            if (checkCursor.count > 0) {
                if (checkCursor.moveToFirst()) {
                    device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))

                    taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // The percentage column is parsed only when its flag is "YES". With any other
                    // flag its content is never read, and the percentage stays 0.00.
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
                    // The text is parsed as an Int, for example "2" → 2, which then sets how many
                    // times the print button loops.
                    printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

                    // Host and port for the two endpoints are kept as text; edcReject converts the
                    // ports with toInt when it builds HandlerEDC.
                    pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))

                    paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            checkCursor.close()
        }

        // Retrieve user data
        val userCursor = posDB?.getData("select * from user")
        // The first user row decides position, which the reject button checks for "ADMIN". userId
        // and username also label the paysys_log rows written in edcReject.
        if (userCursor != null) {
            if (userCursor.count > 0) {
                if (userCursor.moveToFirst()) {
                    userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                    username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
                    position = userCursor.getString(userCursor.getColumnIndexOrThrow("U_POSITION"))
                }
            }
            userCursor.close()
        }

        // The database is closed by name after each use; retrieveInvoice and the reject methods
        // open it again each time they need it.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Rebuilds adminList from scratch on each call. The first entry is utilities.md5 of the
     * pcloud_pass string resource; every "ADMIN" entry in users.json then adds its "password"
     * value as stored, without hashing it again. Those stored values must therefore already be in
     * the form that utilities.md5 returns, or checkAuthorize never matches them.
     */
    private fun retrieveUsers() {
        adminList.clear()

        val usersString = handlerHelper.files.readFile("ALL_DATA", "users.json")

        adminList.add(handlerHelper.utilities.md5(resources.getString(R.string.pcloud_pass)))
        // Whatever readFile returns must parse as a JSON array. Otherwise JSONException leaves
        // this method uncaught and onCreateView fails.
        val tempArray = JSONArray(usersString)
        val length = tempArray.length()
        for (i in 0 until length) {
            val userObject = tempArray.getJSONObject(i)
            if (userObject.getString("position") == "ADMIN") {
                adminList.add(userObject.getString("password"))
            }
        }
    }

    /**
     * Clears both lists, loads the invoice row whose ID equals invoiceID, fills the header and
     * total views, and parses PAYMENT_MODE_JSON into payment rows and invoice_item rows into item
     * rows. As a side effect it sets invoiceDocNo, docNoStr, isRequiredSettlement and the edc
     * fields that later handlers use. If no row matches, the text views keep their previous text
     * and both lists end up empty.
     */
    private fun retrieveInvoice() {
        paymentArrayList.clear()
        itemArrayList.clear()

        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        val listCursor = posDB?.getData("select * from invoice where ID = '" + invoiceID + "' ")

        if (listCursor != null) {
            if (listCursor.count > 0) {
                if (listCursor.moveToFirst()) {
                    invoiceDocNo = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                    isRequiredSettlement = listCursor.getString(listCursor.getColumnIndexOrThrow("REQUIRE_SETTLEMENT"))
                    settlementNo = listCursor.getString(listCursor.getColumnIndexOrThrow("SETTLEMENT_DOC_NO"))

                    docNoStr = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                    docNo.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                    docDate.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_DATE"))
                    createdDate.text = listCursor.getString(listCursor.getColumnIndexOrThrow("CREATED_DATE"))
                    staffName.text = listCursor.getString(listCursor.getColumnIndexOrThrow("USER_NAME"))
                    requireSettlement.text = listCursor.getString(listCursor.getColumnIndexOrThrow("REQUIRE_SETTLEMENT"))
                    settlementDocNo.text = listCursor.getString(listCursor.getColumnIndexOrThrow("SETTLEMENT_DOC_NO"))
                    closingDocNo.text = listCursor.getString(listCursor.getColumnIndexOrThrow("CLOSING_DOC_NO"))
                    status.text = listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS"))
                    // A rejected invoice loses its reject button, so it cannot be rejected a
                    // second time from this view. This check also runs on the reload that follows
                    // each rejection.
                    if (listCursor.getString(listCursor.getColumnIndexOrThrow("STATUS")) == "REJECTED") {
                        status.setTextColor(resources.getColor(R.color.primary))
                        rejectButton.visibility = View.GONE
                    }
                    uploadStatus.text = listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS"))
                    if (listCursor.getString(listCursor.getColumnIndexOrThrow("UPLOAD_STATUS")) == "YES") {
                        uploadStatus.setTextColor(resources.getColor(R.color.blue))
                    }
                    subtotal.text = listCursor.getString(listCursor.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT"))
                    discountByPercentage.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DISCOUNT_BY_PERCENTAGE"))
                    discountByAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DISCOUNT_BY_AMOUNT"))
                    discountAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("DISCOUNT_AMOUNT"))
                    serviceChargeAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT"))
                    taxAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TAX_MOUNT"))
                    totalAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                    roundingAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("ROUNDING_AMOUNT"))
                    roundedAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED"))
                    voucherAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("VOUCHER_AMOUNT"))
                    paymentAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                    changeAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("CHANGE_AMOUNT"))
                    forfeitedAmount.text = listCursor.getString(listCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT"))

                    // One try covers both the payment parse and the item loading. A JSONException
                    // in any payment stops the remaining payments and skips every item, while rows
                    // already added stay in the lists.
                    try {
                        // RETRIEVE PAYMENT JSON
                        val paymentStr = listCursor.getString(listCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                        val paymentArray = JSONArray(paymentStr)
                        var length = paymentArray.length()
                        for (i in 0 until length) {
                            val paymentObject = paymentArray.getJSONObject(i)
                            var detail = ""

                            // payment_info_list is read as text here; an empty string means the
                            // payment carries no extra info. For each info entry with a
                            // transaction_trace, a line is appended: a trace of 000123 gives
                            // "Trace Number: 000123\n".
                            if (paymentObject.getString("payment_info_list") != "") {
                                val paymentInfoArray = JSONArray(paymentObject.getString("payment_info_list"))
                                val length1 = paymentInfoArray.length()
                                for (p in 0 until length1) {
                                    val paymentInfoObject = paymentInfoArray.getJSONObject(p)
                                    if (paymentInfoObject.has("transaction_trace")) {
                                        detail += "Trace Number: " + paymentInfoObject.getString("transaction_trace") + "\n"
                                    }
                                    // The test is on voucher_code, but voucher_name and
                                    // voucher_ref_no are what get read; if either is absent,
                                    // getString throws and the try above ends the parse.
                                    if (paymentInfoObject.has("voucher_code")) {
                                        detail += "Voucher #" + paymentInfoObject.getString("voucher_name") + " (Ref: " + paymentInfoObject.getString("voucher_ref_no") + ")\n"
                                    }
                                }
                            }
                            // The row title joins name and status, for example payment_name "Card"
                            // with payment_status "PAID" gives "Card - PAID". The amount is shown
                            // as stored text.
                            val name = paymentObject.getString("payment_name") + " - " + paymentObject.getString("payment_status")
                            paymentArrayList.add(PaymentArrayList(name, detail, paymentObject.getString("payment_amount")))

                            // For a CASHLESS payment, payment_info_list must be a real JSON array
                            // holding at least one object, or JSONException ends the parse.
                            // Element 0 is taken as the sale's EDC data. When there are several
                            // CASHLESS payments, the last one processed sets the edc fields.
                            if (paymentObject.getString("payment_type") == "CASHLESS") {
                                val infoListObject = paymentObject.getJSONArray("payment_info_list").getJSONObject(0)
                                // EDC amount is sent without the decimal point
                                edcAmount = paymentObject.getString("payment_amount").replace(".", "")
                                edcHostNo = infoListObject.getString("host_no")
                                edcTransactionTrace = infoListObject.getString("transaction_trace")
                            }
                        }

                        // RETRIEVE ITEM JSON
                        val tempDocNo = listCursor.getString(listCursor.getColumnIndexOrThrow("DOC_NO"))
                        // Items are linked by HEADER_DOC_NO to the invoice's DOC_NO, not to its
                        // ID.
                        val itemCursor = posDB?.getData("select * from invoice_item where HEADER_DOC_NO = '" + tempDocNo + "' ")
                        if (itemCursor != null) {
                            if (itemCursor.count > 0) {
                                if (itemCursor.moveToFirst()) {
                                    do {
                                        // This inner catch covers one row. A VARIATION_LIST that
                                        // is not a JSON array skips just that item, and continue
                                        // in a do-while jumps to the moveToNext test, so later
                                        // rows still load. A non-numeric price, quantity or amount
                                        // throws NumberFormatException, which neither catch
                                        // handles.
                                        try {
                                            val productVariation = JSONArray(itemCursor.getString(itemCursor.getColumnIndexOrThrow("VARIATION_LIST")))
                                            val productCode = itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_CODE"))
                                            val productName = itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_NAME"))
                                            val productPrice = itemCursor.getString(itemCursor.getColumnIndexOrThrow("UNIT_PRICE")).toDouble()
                                            // Two decimals in the device's default locale, for
                                            // example 3.5 → "3.50".
                                            val productPriceText = String.format("%.2f", productPrice)
                                            val productQuantity = itemCursor.getString(itemCursor.getColumnIndexOrThrow("TOTAL_QUANTITY")).toDouble()
                                            val productAmount = itemCursor.getString(itemCursor.getColumnIndexOrThrow("TOTAL_AMOUNT")).toDouble()
                                            val remark = itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK"))

                                            itemArrayList.add(ItemArrayList(productCode, productName, productPriceText.toString(), productQuantity, productAmount, productVariation, remark))
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            continue
                                        }
                                    } while (itemCursor.moveToNext())
                                }
                            }
                            itemCursor.close()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            listCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        paymentAdapter.notifyDataSetChanged()
        itemAdapter.notifyDataSetChanged()

        val parent = nestedScrollView.getParent()
        parent.requestChildFocus(nestedScrollView, nestedScrollView)
    }

    /**
     * Prints total copies when a Bluetooth printer address is set, with a new PInvoiceBluetooth
     * for each copy and invoiceDocNo as the document to print. The work runs on an IO coroutine,
     * and initPrint's result is only logged.
     */
    private fun printOrder(total: Int, reprint: String = "NO") {
        CoroutineScope(Dispatchers.IO).launch {
            if (bluetoothPrinter != "") {
                for (i in 1..total) {
                    val printInvoice = PInvoiceBluetooth(context, activity)
                    val print = printInvoice.initPrint(invoiceDocNo, bluetoothPrinter)
                    Log.w("INVOICE", "PRINT: " + print)
                }
            }
        }
    }

    /**
     * Voids or refunds the card sale through the payment terminal, and only when retrieveInvoice
     * found a CASHLESS payment that filled all three edc fields; otherwise only a toast appears.
     * type "VOID" voids, and any other value refunds. A non-cancellable progress dialog stays up
     * while an IO coroutine calls HandlerEDC. On status "YES" the invoice is rewritten and the
     * dialog switches to a tick with Complete enabled; on any other status Cancel is enabled and
     * the response message is toasted.
     */
    private fun edcReject(type: String, rejectReasonStr: String) {
        if (edcAmount != "" && edcHostNo != "" && edcTransactionTrace != "") {
            val dialog = Dialog(context, R.style.RoundedCornersDialog)
            dialog.setContentView(R.layout.dialog_transaction_reject)
            val window = dialog.window!!
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.setCancelable(false)
            dialog.show()

            val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation)
            val transactionLoading = dialog.findViewById<LinearLayout>(R.id.transaction_loading)
            val message = dialog.findViewById<TextView>(R.id.message)

            val dialogCancelButton = dialog.findViewById<MaterialButton>(R.id.cancel_button)
            dialogCancelButton.setOnClickListener {
                dialog.dismiss()
            }
            val dialogCompleteButton = dialog.findViewById<MaterialButton>(R.id.complete_button)
            // Complete reloads the invoice first, so the view underneath shows the new REJECTED
            // status when the dialog closes.
            dialogCompleteButton.setOnClickListener {
                retrieveInvoice()
                dialog.dismiss()
            }

            animatedTick.visibility = View.GONE
            transactionLoading.visibility = View.VISIBLE
            if (type == "VOID") {
                message.text = "Voiding Transaction. Please wait..."
            } else {
                message.text = "Refunding Transaction. Please wait..."
            }

            CoroutineScope(Dispatchers.IO).launch {
                // Built on the IO thread with both endpoints from the setting table. An empty or
                // non-numeric port makes toInt throw inside the coroutine before any terminal call
                // is made.
                val handlerEDC = HandlerEDC(pos_ip_address, pos_port.toInt(), paysys_ip_address, paysys_port.toInt())
                if (type == "VOID") {
                    // A void needs the host number, the amount without a decimal point and the
                    // original trace number; the refund call further down sends only host and
                    // amount.
                    val response = handlerEDC.voidTransaction(edcHostNo, edcAmount, edcTransactionTrace)
                    if (response.getString("status") ==  "YES" ) {
                        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

                        // The terminal log is written line by line to Logcat and also stored whole
                        // in paysys_log, keyed by the invoice's DOC_NO with doc type SALES_VOID.
                        if (response.has("log")) {
                            val log = response.getString("log")
                            val logArray = log.split("\n").toTypedArray()
                            for (logStr in logArray) {
                                Log.w("LOG", logStr)
                            }

                            val log_db_name = "paysys_log"
                            val value = ContentValues()
                            value.put("DOC_TYPE", "SALES_VOID")
                            value.put("DOC_NO", docNoStr)
                            value.put("LOG", log)
                            value.put("STORE_ID", stall_id)
                            value.put("DEVICE_ID", device_id)
                            value.put("DEVICE_NAME", device_name)
                            value.put("POS_USER_ID", userId)
                            value.put("POS_USER_NAME", username)
                            value.put("UPLOAD_STATUS", "NO")
                            posDB?.insertData(log_db_name, value)
                        }

                        val returnData = response.getJSONObject("data")

                        // The row is read again rather than built from fields, so the update
                        // starts from the PAYMENT_MODE_JSON actually stored.
                        val invoiceCursor = posDB?.getData("select * from invoice where ID = '" + invoiceID + "' ")
                        if (invoiceCursor != null) {
                            if (invoiceCursor.count > 0) {
                                if (invoiceCursor.moveToFirst()) {
                                    val paymentStr = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                                    val newPaymentArray = JSONArray()
                                    val paymentArray = JSONArray(paymentStr)
                                    val length = paymentArray.length()
                                    for (i in 0 until length) {
                                        var paymentObject = paymentArray.getJSONObject(i)
                                        if (paymentObject.getString("payment_type") == "CASHLESS") {
                                            paymentObject.put("payment_status", "VOIDED")

                                            var infoListArray = paymentObject.getJSONArray("payment_info_list")
                                            // The terminal's reply is appended after the existing
                                            // info entries. Element 0, which retrieveInvoice reads
                                            // as the sale's EDC data, therefore stays the original
                                            // sale.
                                            infoListArray.put(returnData)
                                            paymentObject.put("payment_info_list", infoListArray)
                                        }
                                        newPaymentArray.put(paymentObject)
                                    }

                                    val contentValues = ContentValues()
                                    contentValues.put("PAYMENT_MODE_JSON", newPaymentArray.toString())
                                    contentValues.put("REJECTED_REMARK", rejectReasonStr)
                                    contentValues.put("STATUS", "REJECTED")
                                    contentValues.put("UPLOAD_STATUS", "NO")
                                    // Also sets UPLOAD_STATUS back to "NO"; the upload below runs
                                    // only when a connection is available at this moment.
                                    posDB?.updateData("invoice", contentValues, invoiceID)
                                }
                            }
                            invoiceCursor.close()
                        }

                        handlerHelper.closeDatabase(getString(R.string.pos_db))

                        if (HandlerNetwork.isInternetAvailable(context)) {
                            HandlerUpload.uploadSales(context, invoiceDocNo)
                        }

                        // Views may only be changed on the main thread, so every UI step after the
                        // terminal call goes through runOnUiThread. check_icon_animation must give
                        // an Animatable drawable, or the cast throws.
                        activity.runOnUiThread {
                            transactionLoading.visibility = View.GONE
                            animatedTick.visibility = View.VISIBLE
                            dialogCancelButton.isEnabled = false
                            dialogCompleteButton.isEnabled = true
                            message.text = "Cashless transaction successfully voided"
                            animatedTick.setImageResource(R.drawable.check_icon_animation)
                            val drawable = animatedTick.drawable
                            (drawable as Animatable).start()

                            Toast.makeText(context, "Cashless transaction successfully voided", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The progress view stays visible on failure. Only the Cancel button is
                        // enabled so the dialog can be closed.
                        activity.runOnUiThread {
                            dialogCancelButton.isEnabled = true
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else { // for refund
                    // The refund branch follows the void branch step for step, except that no
                    // trace is sent, the log doc type is SALES_REFUND and CASHLESS payments become
                    // REFUNDED.
                    val response = handlerEDC.refundTransaction(edcHostNo, edcAmount)
                    if (response.getString("status") ==  "YES" ) {
                        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))


                        if (response.has("log")) {
                            val log = response.getString("log")
                            val logArray = log.split("\n").toTypedArray()
                            for (logStr in logArray) {
                                Log.w("LOG", logStr)
                            }

                            val log_db_name = "paysys_log"
                            val value = ContentValues()
                            value.put("DOC_TYPE", "SALES_REFUND")
                            value.put("DOC_NO", docNoStr)
                            value.put("LOG", log)
                            value.put("STORE_ID", stall_id)
                            value.put("DEVICE_ID", device_id)
                            value.put("DEVICE_NAME", device_name)
                            value.put("POS_USER_ID", userId)
                            value.put("POS_USER_NAME", username)
                            value.put("UPLOAD_STATUS", "NO")
                            posDB?.insertData(log_db_name, value)
                        }

                        val returnData = response.getJSONObject("data")

                        val invoiceCursor = posDB?.getData("select * from invoice where ID = '" + invoiceID + "' ")
                        if (invoiceCursor != null) {
                            if (invoiceCursor.count > 0) {
                                if (invoiceCursor.moveToFirst()) {
                                    val paymentStr = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                                    val newPaymentArray = JSONArray()
                                    val paymentArray = JSONArray(paymentStr)
                                    val length = paymentArray.length()
                                    for (i in 0 until length) {
                                        var paymentObject = paymentArray.getJSONObject(i)
                                        if (paymentObject.getString("payment_type") == "CASHLESS") {
                                            paymentObject.put("payment_status", "REFUNDED")

                                            var infoListArray = paymentObject.getJSONArray("payment_info_list")
                                            // As in the void branch, the reply goes after element
                                            // 0, so the sale's own EDC entry stays first.
                                            infoListArray.put(returnData)
                                            paymentObject.put("payment_info_list", infoListArray)
                                        }
                                        newPaymentArray.put(paymentObject)
                                    }

                                    val contentValues = ContentValues()
                                    contentValues.put("PAYMENT_MODE_JSON", newPaymentArray.toString())
                                    contentValues.put("REJECTED_REMARK", rejectReasonStr)
                                    contentValues.put("STATUS", "REJECTED")
                                    contentValues.put("UPLOAD_STATUS", "NO")
                                    posDB?.updateData("invoice", contentValues, invoiceID)
                                }
                            }
                            invoiceCursor.close()
                        }

                        handlerHelper.closeDatabase(getString(R.string.pos_db))

                        if (HandlerNetwork.isInternetAvailable(context)) {
                            HandlerUpload.uploadSales(context, invoiceDocNo)
                        }

                        activity.runOnUiThread {
                            transactionLoading.visibility = View.GONE
                            animatedTick.visibility = View.VISIBLE
                            dialogCancelButton.isEnabled = false
                            dialogCompleteButton.isEnabled = true
                            message.text = "Cashless transaction successfully refunded"
                            animatedTick.setImageResource(R.drawable.check_icon_animation)
                            val drawable = animatedTick.drawable
                            (drawable as Animatable).start()

                            Toast.makeText(context, "Cashless transaction successfully refunded", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        activity.runOnUiThread {
                            dialogCancelButton.isEnabled = true
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        } else {
            Toast.makeText(context, "Problem occured when trying to void/refund transaction", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs entirely on the calling thread. The done dialog appears first, then the stored invoice
     * is rewritten: every CASH payment becomes REFUNDED, other payment types keep their status,
     * and the row becomes REJECTED with the reason and UPLOAD_STATUS "NO". If no row matches,
     * nothing is written but the dialog, drawer request, upload attempt and toast still happen.
     */
    private fun rejectAndOpenDrawer(rejectReasonStr: String) {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_action_done)
        val window = dialog.window!!
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation)
        animatedTick.visibility = View.VISIBLE

        val message = dialog.findViewById<TextView>(R.id.message)
        message.text = "Invoice Rejected"

        val dialogClose = dialog.findViewById<MaterialButton>(R.id.close_button)
        dialogClose.setOnClickListener {
            dialog.dismiss()
        }

        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        val invoiceCursor = posDB?.getData("select * from invoice where ID = '" + invoiceID + "' ")
        if (invoiceCursor != null) {
            if (invoiceCursor.count > 0) {
                if (invoiceCursor.moveToFirst()) {
                    val paymentStr = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                    val newPaymentArray = JSONArray()
                    val paymentArray = JSONArray(paymentStr)
                    val length = paymentArray.length()
                    for (i in 0 until length) {
                        var paymentObject = paymentArray.getJSONObject(i)
                        // Only the payment_type "CASH" is matched; a CASHLESS payment in the same
                        // invoice keeps its status on this path.
                        if (paymentObject.getString("payment_type") == "CASH") {
                            paymentObject.put("payment_status", "REFUNDED")
                        }
                        newPaymentArray.put(paymentObject)
                    }

                    val contentValues = ContentValues()
                    contentValues.put("PAYMENT_MODE_JSON", newPaymentArray.toString())
                    contentValues.put("REJECTED_REMARK", rejectReasonStr)
                    contentValues.put("STATUS", "REJECTED")
                    contentValues.put("UPLOAD_STATUS", "NO")
                    posDB?.updateData("invoice", contentValues, invoiceID)
                }
            }
            invoiceCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        // The refunded cash is handed back from the drawer.
        orderOpenDrawer()

        animatedTick.setImageResource(R.drawable.check_icon_animation)
        val drawable = animatedTick.drawable
        (drawable as Animatable).start()

        if (HandlerNetwork.isInternetAvailable(context)) {
            HandlerUpload.uploadSales(context, invoiceDocNo)
        }

        // Reloading hides the reject button, because the row now reads REJECTED.
        retrieveInvoice()

        Toast.makeText(context, "Cash transaction successfully refunded", Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing when no Bluetooth printer address is set. Because the request runs on an IO
     * coroutine, this returns before the drawer command is sent.
     */
    private fun orderOpenDrawer() {
        CoroutineScope(Dispatchers.IO).launch {
            if (bluetoothPrinter != "") {
                val printInvoice = PInvoiceBluetooth(context, activity)
                printInvoice.initDrawer(bluetoothPrinter)
            }
        }
    }

    /**
     * Rejects a settlement invoice without contacting the terminal. The status parameter, which is
     * the rejection type from the reason dialog, becomes the payment_status of every CASHLESS
     * payment, and the invoice is marked REJECTED. Inside this method status means that parameter
     * and not the status TextView field.
     */
    private fun rejectCashlessWithoutEdc(rejectReasonStr: String, status: String) {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_action_done)
        val window = dialog.window!!
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation)
        animatedTick.visibility = View.VISIBLE

        val message = dialog.findViewById<TextView>(R.id.message)
        message.text = "Invoice Rejected"

        val dialogClose = dialog.findViewById<MaterialButton>(R.id.close_button)
        dialogClose.setOnClickListener {
            dialog.dismiss()
        }

        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        val invoiceCursor = posDB?.getData("select * from invoice where ID = '" + invoiceID + "' ")
        if (invoiceCursor != null) {
            if (invoiceCursor.count > 0) {
                if (invoiceCursor.moveToFirst()) {
                    val paymentStr = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                    val newPaymentArray = JSONArray()
                    val paymentArray = JSONArray(paymentStr)
                    val length = paymentArray.length()
                    for (i in 0 until length) {
                        var paymentObject = paymentArray.getJSONObject(i)
                        if (paymentObject.getString("payment_type") == "CASHLESS") {
                            paymentObject.put("payment_status", status)
                        }
                        newPaymentArray.put(paymentObject)
                    }

                    val contentValues = ContentValues()
                    contentValues.put("PAYMENT_MODE_JSON", newPaymentArray.toString())
                    contentValues.put("REJECTED_REMARK", rejectReasonStr)
                    contentValues.put("STATUS", "REJECTED")
                    contentValues.put("UPLOAD_STATUS", "NO")
                    posDB?.updateData("invoice", contentValues, invoiceID)
                }
            }
            invoiceCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))

        animatedTick.setImageResource(R.drawable.check_icon_animation)
        val drawable = animatedTick.drawable
        (drawable as Animatable).start()

        if (HandlerNetwork.isInternetAvailable(context)) {
            HandlerUpload.uploadSales(context, invoiceDocNo)
        }

        retrieveInvoice()

        // The toast ends with the chosen type as typed, for example "Cashless transaction
        // successfully " followed by the list entry picked.
        Toast.makeText(context, "Cashless transaction successfully "+ status, Toast.LENGTH_SHORT).show()
    }

    /**
     * Setting isCancelable on the DialogFragment as well as on the dialog keeps back presses from
     * closing it. The transparent window background lets the layout's own shape show, and the
     * window is sized to full screen with a slide-in animation.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.setCancelable(false)
        isCancelable = false
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight
        return dialog
    }

    /**
     * The full-screen size is applied again once the dialog has started, after the fragment's view
     * is in place, so the window stays MATCH_PARENT in both directions.
     */
    override fun onStart() {
        super.onStart()
        val dialog = getDialog()
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    /**
     * Set in onCreateView; any read before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var activity: Activity
    internal lateinit var context: Context

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var parentResultCallback: PResultCallback

    /**
     * Each list is shared with its adapter and is only cleared and refilled, never replaced.
     */
    private val paymentArrayList: ArrayList<PaymentArrayList> = arrayListOf()
    private val itemArrayList: ArrayList<ItemArrayList> = arrayListOf()

    /**
     * "" means idle. The reject button sets it to "REJECT_TRANSACTION", and it is cleared once a
     * rejection goes ahead.
     */
    private var authorizeAction = ""

    /**
     * ID of the invoice row. It is used in every select on the invoice table and as the key passed
     * to updateData.
     */
    private var invoiceID = "0"
    /**
     * DOC_NO of the loaded invoice. It is passed to uploadSales and initPrint.
     */
    var invoiceDocNo = ""

    private var userId = ""
    private var username = ""
    private var position = ""
    private var authorizePassword = ""
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var taxPercentage = 0.00
    private var serviceChargePercentage = 0.00

    var mainPrintType = ""
    var bluetoothPrinter = ""
    var networkPrinter = ""
    private var networkPrinterList = ""
    /**
     * Stays 1 when the setting table has no row.
     */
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
     * Defaults to "YES" until an invoice row is read, which puts the reason dialog on its cashless
     * path.
     */
    private var isRequiredSettlement = "YES"
    private var settlementNo = ""

    /**
     * These stay empty until retrieveInvoice sees a CASHLESS payment, and edcReject refuses to run
     * while any of them is empty. retrieveInvoice never clears them, so a reload keeps the values
     * found earlier.
     */
    private var edcHostNo = ""
    private var edcTransactionTrace = ""
    private var edcAmount = ""

    /**
     * The same DOC_NO as invoiceDocNo, used as the DOC_NO of paysys_log rows.
     */
    private var docNoStr = ""

    /**
     * Password values compared by checkAuthorize, all in the form utilities.md5 returns; rebuilt
     * by retrieveUsers.
     */
    private val adminList = arrayListOf<String>()

    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var ewalletWarning: TextView
    private lateinit var docNo: TextView
    private lateinit var docDate: TextView
    private lateinit var createdDate: TextView
    private lateinit var staffName: TextView
    private lateinit var requireSettlement: TextView
    private lateinit var settlementDocNo: TextView
    private lateinit var closingDocNo: TextView
    private lateinit var status: TextView
    private lateinit var uploadStatus: TextView
    private lateinit var subtotal: TextView
    private lateinit var discountByPercentage: TextView
    private lateinit var discountByAmount: TextView
    private lateinit var discountAmount: TextView
    private lateinit var serviceChargeAmount: TextView
    private lateinit var taxAmount: TextView
    private lateinit var totalAmount: TextView
    private lateinit var roundingAmount: TextView
    private lateinit var roundedAmount: TextView
    private lateinit var voucherAmount: TextView
    private lateinit var paymentAmount: TextView
    private lateinit var changeAmount: TextView
    private lateinit var forfeitedAmount: TextView
    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var paymentAdapter: PaymentAdapter
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var closeButton: MaterialButton
    private lateinit var printButton: MaterialButton
    private lateinit var rejectButton: MaterialButton

    private lateinit var authorizeDialog: AlertDialog

    /**
     * One payment row as displayed: the title, the multi-line detail built from payment_info_list,
     * and the amount as stored text.
     */
    class PaymentArrayList(var name: String, var detail: String, var amount: String)
    /**
     * productPrice arrives already formatted to two decimals, while quantity and amount stay
     * Double and are formatted when bound. productVariation holds the item's parsed
     * VARIATION_LIST.
     */
    class ItemArrayList(var productCode: String, var productName: String, var productPrice: String, var productQuantity: Double,
                        var productAmount: Double, var productVariation: JSONArray, var remark: String)

    /**
     * dataSet is the very list passed in, so changes made by retrieveInvoice appear after
     * notifyDataSetChanged without handing the adapter a new list.
     */
    private class PaymentAdapter(private val list: ArrayList<PaymentArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<PaymentAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<PaymentArrayList>()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return MyViewHolder(layoutInflater, parent)
        }

        /**
         * Each bind sets all three texts, so a recycled holder never keeps text from an earlier
         * row.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.name?.text = dataSet[position].name
            holder.detail?.text = dataSet[position].detail
            holder.amount?.text = dataSet[position].amount
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Gives the same value as getItemCount.
         */
        val count: Int
            get() = dataSet.size

        /**
         * Inflates list_invoice_payment into the RecyclerView without attaching it, and looks up
         * its three text views once per holder.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_payment, parent, false)) {
            var name: TextView? = null
            var detail: TextView? = null
            var amount: TextView? = null

            init {
                name = itemView.findViewById(R.id.name)
                detail = itemView.findViewById(R.id.detail)
                amount = itemView.findViewById(R.id.amount)
            }
        }
    }

    /**
     * Same sharing as PaymentAdapter: dataSet is the list that retrieveInvoice refills.
     */
    private class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>() {
        private var dataSet = ArrayList<ItemArrayList>()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return MyViewHolder(layoutInflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The Double is shown as Kotlin prints it, so a quantity of 2.0 shows as "X2.0".
            holder.quantity?.text = "X" + dataSet[position].productQuantity
            holder.code?.text = dataSet[position].productCode
            holder.name?.text = dataSet[position].productName
            holder.price?.text = dataSet[position].productPrice
            // Amount to two decimals in the default locale, for example 7.0 → "7.00".
            holder.amount?.text = String.format("%.2f", dataSet[position].productAmount)

            // Both branches set visibility because holders are recycled: a remark of "less sugar"
            // shows "*less sugar", and an empty remark hides the view.
            if (dataSet[position].remark != "") {
                holder.remark?.text = "*" + dataSet[position].remark
                holder.remark?.visibility = View.VISIBLE
            } else {
                holder.remark?.visibility = View.GONE
            }

            // Recycled holders still hold the previous item's variation rows, so these are removed
            // before the current item's rows are added.
            holder.variationLayout?.removeAllViews()
            var length = dataSet[position].productVariation.length()
            for (i in 0 until length) {
                val variationObject = dataSet[position].productVariation.getJSONObject(i)

                // Each variation row is inflated with the fragment's inflater and no parent, then
                // added to variationLayout. A missing var_name, var_quantity or var_amount key
                // makes getString throw during binding.
                val inflater = fragment.layoutInflater
                val cartView = inflater.inflate(R.layout.list_cart_variation, null)

                val variationName: TextView = cartView.findViewById(R.id.var_name)
                val varQuantity: TextView = cartView.findViewById(R.id.var_quantity)
                val varAmountCurrency: TextView = cartView.findViewById(R.id.var_amount_currency)
                val varAmount: TextView = cartView.findViewById(R.id.var_amount)

                variationName.text = variationObject.getString("var_name")
                varQuantity.text = "X" + variationObject.getString("var_quantity")
                // Compared as text, so only exactly "0.00" hides the amount and its currency
                // label; any other text, "0" included, is shown.
                if (variationObject.getString("var_amount") != "0.00") {
                    val varAmt = variationObject.getString("var_amount")
                    varAmount.text = varAmt
                    varAmount.visibility = View.VISIBLE
                    varAmountCurrency.visibility = View.VISIBLE
                } else {
                    varAmount.visibility = View.GONE
                    varAmountCurrency.visibility = View.GONE
                }


                holder.variationLayout?.addView(cartView)
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        val count: Int
            get() = dataSet.size

        /**
         * Inflates list_invoice_item without attaching it, and looks up every child view once per
         * holder so binding does no further lookups.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_invoice_item, parent, false)) {
            var card: MaterialCardView? = null

            var quantity: TextView? = null
            var code: TextView? = null
            var name: TextView? = null
            var amountCurrency: TextView? = null
            var price: TextView? = null
            var amount: TextView? = null
            var remark: TextView? = null
            var variationLayout: LinearLayout? = null

            init {
                card = itemView.findViewById(R.id.action_card)

                quantity = itemView.findViewById(R.id.quantity)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                amountCurrency = itemView.findViewById(R.id.amount_currency)
                price = itemView.findViewById(R.id.price)
                amount = itemView.findViewById(R.id.amount)
                remark = itemView.findViewById(R.id.remark)
                variationLayout = itemView.findViewById(R.id.variation_layout)
            }
        }
    }
}
