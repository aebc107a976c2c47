package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.res.ColorStateList
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checkout dialog. Covers the override-order dialog, the overwrite action that
 * records a cashless payment on an invoice, and the payment method button
 * styling and amount handling.
 */
class DialogFragmentCheckout : androidx.fragment.app.DialogFragment() {

    internal lateinit var activity: Activity
    private lateinit var parentResultCallback: PResultCallback
    private var printNoOfCopies = 1

    private lateinit var handlerHelper: HandlerHelper
    private var selectedMethod: String = "CASHLESS"
    private var paymentAmtStr = ""
    private var docNo= ""
    private lateinit var methodCashless: com.google.android.material.button.MaterialButton
    private lateinit var methodCash: com.google.android.material.button.MaterialButton
    private lateinit var cashlessLayout: LinearLayout
    private lateinit var cashLayout: LinearLayout
    private lateinit var checkoutButton: com.google.android.material.button.MaterialButton
    private lateinit var totalPaymentAmt: TextView
    private lateinit var payableAmt: TextView
    private var paymentAmt = 0.00
    private var selectedCashlessMethod = ""



    @SuppressLint("InflateParams", "Recycle")
    private fun overwriteOrderDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_overwrite_order, null)
        dialogBuilder.setView(dialogView)
        // Not cancelable, so the dialog only closes through the Close or Cancel buttons.
        dialogBuilder.setCancelable(false)

        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        val traceText = dialogView.findViewById<EditText>(R.id.trace_no)
        val ooLinear = dialogView.findViewById<LinearLayout>(R.id.oo_linear)
        val buttonReprint = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_reprint)
        val buttonSave = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_save)
        val buttonClose = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_close)
        val buttonCancel = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_cancel)


        buttonReprint.setOnClickListener {
            printOrder(1, "YES")
        }
        buttonSave.setOnClickListener {
            // Only an empty field is rejected; a trace made of spaces passes.
            if (traceText.text.toString() == ""){
                Toast.makeText(context, "Please fill in trace no", Toast.LENGTH_SHORT).show()
            } else {
                // Disabled before the overwrite because each run appends another cashless entry to
                // the invoice; the button is never re-enabled here, and hiding Cancel leaves Close
                // as the way out.
                buttonSave.isEnabled = false
                performOverwrite(traceText.text.toString())
                ooLinear.visibility = View.VISIBLE
                buttonCancel.visibility = View.GONE
            }

        }
        buttonClose.setOnClickListener{
            alertDialog.dismiss()
            // The parent is told checkout completed before this fragment dismisses itself.
            parentResultCallback.sendResultValue("CHECKOUT_COMPLETED")
            this.dismiss()
        }
        buttonCancel.setOnClickListener{
            alertDialog.dismiss()
        }
    }
    private fun performOverwrite(transactionTrace: String) {
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Quotes are doubled so the document number stays a literal in the query
        val invoiceRecord = posDB?.getData("select * from invoice where DOC_NO = '${docNo.replace("'", "''")}' ")
        // With no matching invoice row, nothing is written, uploaded or printed, but the database
        // is still closed below.
        if (invoiceRecord != null) {
            if (invoiceRecord.count > 0) {
                if (invoiceRecord.moveToFirst()) {


                    // set JSONObject
                    val payment_info_object = JSONObject()
                    // Only the trace number and card type name carry values; the other keys are
                    // written as empty strings.
                    payment_info_object.put("response", "")
                    payment_info_object.put("card_number", "")
                    payment_info_object.put("expiry_date", "")
                    payment_info_object.put("status_code", "")
                    payment_info_object.put("approval_code", "")
                    payment_info_object.put("rrn", "")
                    payment_info_object.put("transaction_trace", transactionTrace)
                    payment_info_object.put("batch_number", "")
                    payment_info_object.put("host_no", "")
                    payment_info_object.put("terminal_id", "")
                    payment_info_object.put("merchant_id", "")
                    payment_info_object.put("aid", "")
                    payment_info_object.put("tc", "")
                    payment_info_object.put("cardholder_name", "")
                    payment_info_object.put("card_type", "")
                    payment_info_object.put(
                        "card_type_name",
                        selectedCashlessMethod
                    )

                    val payment_info_list = JSONArray()
                    payment_info_list.put(payment_info_object)


                    // Append an approved cashless entry to the invoice's payment mode JSON
                    val paymentModeString = invoiceRecord.getString(invoiceRecord.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                    // PAYMENT_MODE_JSON must hold JSON array text, or this constructor throws
                    // JSONException.
                    val paymentModeJson = JSONArray(paymentModeString)
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val strDate = formatter.format(Date())

                    val tempPaymentObject = JSONObject()
                    tempPaymentObject.put("payment_type", "CASHLESS")
                    tempPaymentObject.put("payment_name", "Cashless")
                    // Records the invoice's full PAY_AMOUNT as paid, not a remaining balance.
                    tempPaymentObject.put("payment_amount", invoiceRecord.getString(invoiceRecord.getColumnIndexOrThrow("PAY_AMOUNT")))
                    tempPaymentObject.put("payment_change_amount", "0.00")
                    tempPaymentObject.put("payment_forfeited_amount", "0.00")
                    tempPaymentObject.put("payment_cashless_type", selectedCashlessMethod)
                    tempPaymentObject.put("payment_datetime", strDate)
                    tempPaymentObject.put("payment_info_list", payment_info_list)
                    tempPaymentObject.put("payment_status", "APPROVED")

                    // Appended, so earlier payment entries on the invoice are kept.
                    paymentModeJson.put(tempPaymentObject)

                    val values = ContentValues()
                    values.put("PAYMENT_MODE_JSON", paymentModeJson.toString())
                    values.put("REQUIRE_SETTLEMENT", "YES")
                    values.put("STATUS", "COMPLETED")

                    posDB?.updateData(
                        "invoice",
                        values,
                        invoiceRecord.getString(invoiceRecord.getColumnIndexOrThrow("ID"))
                    )

                    val files = handlerHelper.getFiles()
                    // Cleared only after the invoice update has been issued.
                    files.clearFile("SALES", "temp_sales_1.json")

                    // The service call and toast touch the UI, so they are posted to the UI
                    // thread.
                    activity.runOnUiThread {

                        // The screen is finalized only when the service exists; otherwise it is
                        // skipped.
                        if ((activity as ActivityMain).mService != null) {
                            val mService = (activity as ActivityMain).mService!!
                            mService.finalizeScreen(true)
                        }

                        Toast.makeText(
                            context,
                            "Sales Order Override Completed",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // Without a connection the sale is not uploaded from here.
                    if (HandlerNetwork.isInternetAvailable(context)) {
                        //if there's internet connection
                        HandlerUpload.uploadSales(
                            context,
                            docNo
                        )
                    }

                    // Normal print uses the configured copy count; Reprint always prints one copy
                    // with "YES".
                    printOrder(printNoOfCopies)
                }
            }
        }


        // Runs on every path, whether or not the invoice was found.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Both buttons are dimmed first, then only the selected one is darkened; any other method
     * value leaves both dimmed and the layouts unchanged.
     */
    private fun setPaymentMethod(){
        methodCashless.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCashless.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCashless.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35)))

        methodCash.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCash.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCash.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35)))

        if (selectedMethod == "CASHLESS"){
            methodCashless.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCashless.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCashless.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))
            // Cashless pays exactly the payable amount, copied as text.
            totalPaymentAmt.text = payableAmt.text.toString()
            cashLayout.visibility = View.GONE
            cashlessLayout.visibility = View.VISIBLE
            // Checkout stays disabled until a cashless method has been picked.
            if(selectedCashlessMethod == ""){
                checkoutButton.isEnabled = false
            } else {
                checkoutButton.isEnabled = true
            }
        } else if (selectedMethod == "CASH"){
            methodCash.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCash.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCash.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))

            // Switching to cash clears any amount already entered.
            paymentAmtStr = ""
            paymentAmt = 0.00
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            cashlessLayout.visibility = View.GONE
            cashLayout.visibility = View.VISIBLE
            checkoutButton.isEnabled = false
            checkoutButton.isEnabled = paymentAmt >= payableAmt.text.toString().toDouble()
        }


    }




}
