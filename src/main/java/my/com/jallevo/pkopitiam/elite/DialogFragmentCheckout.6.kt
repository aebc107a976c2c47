package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.graphics.drawable.Animatable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import my.com.jallevo.handleredc.HandlerEDC
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checkout dialog. It saves the order, then shows a completion dialog. Cash finishes at once,
 * while any other method charges through the payment terminal first.
 */
class DialogFragmentCheckout : DialogFragment() {

    companion object {
        /**
         * This is the only place parentResultCallback is set. A fragment built any other way
         * throws when the complete button reads the lateinit callback.
         */
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCheckout {
            val frag = DialogFragmentCheckout()
            frag.parentResultCallback = parentResultCallback
            return frag
        }
    }

    internal lateinit var activity: Activity
    private lateinit var button1: MaterialCardView
    private lateinit var button2: MaterialCardView
    private lateinit var handlerHelper: HandlerHelper
    private lateinit var parentResultCallback: PResultCallback

    /**
     * Only the exact value "CASH" takes the immediate-completion path. Every other value goes
     * through the terminal.
     */
    private var selectedMethod: String = "CASHLESS"
    private var selectedCashlessMethod: String = ""
    private var authorizeAction: String = ""
    private var userId: String = ""
    private var username: String = ""
    private var printNoOfCopies: Int = 1
    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""
    private var pos_ip_address: String = ""
    private var pos_port: String = ""
    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""
    /**
     * "YES" forces the cash path in completeDialog, whatever method was picked.
     */
    private var isForfeitedApplied: String = "NO"
    private var docNo: String = ""

    /**
     * The invoice row is the source of truth here. Displayed amounts and later updates are read
     * back from the database, not from prepareOrder().
     */
    private fun completeDialog() {
        val tempDataObject = prepareOrder()

        // The current docNo is passed in and the returned one kept. An empty result is treated as
        // a failed save.
        docNo = HandlerDocument.writeOrder(context, docNo, tempDataObject)
        if(docNo != "") {

            // A forfeited amount means the payment is settled in cash, so no terminal sale is
            // started.
            if(isForfeitedApplied == "YES") {
                selectedMethod = "CASH"
            }

            var posDB: HandlerDatabase? = null
            posDB =  handlerHelper.getDatabase(getString(R.string.pos_db))
            val invoiceCursor = posDB?.getData("select * from invoice where DOC_NO = '$docNo' ")
            if(invoiceCursor != null && invoiceCursor.count > 0 && invoiceCursor.moveToFirst()) {

                val dialog = Dialog(context, R.style.RoundedCornersDialog)
                dialog.setContentView(R.layout.dialog_checkout_complete)
                dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                // The dialog is not cancelable, so it closes only through its buttons. Each button
                // closes the database first.
                dialog.setCancelable(false)
                dialog.show()

                val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation) as ImageView
                val transactionLoading = dialog.findViewById<LinearLayout>(R.id.transaction_loading) as LinearLayout
                val paidAmountText = dialog.findViewById<TextView>(R.id.dialog_paid_amount) as TextView
                val changeAmountText = dialog.findViewById<TextView>(R.id.dialog_change_amount) as TextView
                val forfeitedAmountText = dialog.findViewById<TextView>(R.id.dialog_forfeited_amount) as TextView
                val statusText = dialog.findViewById<TextView>(R.id.dialog_status) as TextView
                paidAmountText.text = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                changeAmountText.text = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CHANGE_AMOUNT"))
                forfeitedAmountText.text = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT"))
                if(selectedMethod == "CASH") {
                    statusText.text = "COMPLETED"
                } else {
                    statusText.text = "AWAITING PAYMENT"
                }

                val dialogCancelButton = dialog.findViewById<MaterialButton>(R.id.cancel_button) as MaterialButton
                // A cash sale is already final, so there is nothing to cancel.
                if(selectedMethod == "CASH") {
                    dialogCancelButton.visibility = View.GONE
                }
                dialogCancelButton.setOnClickListener {

                    handlerHelper.closeDatabase(getString(R.string.pos_db))

                    dialog.dismiss()
                }
                val dialogCompleteButton = dialog.findViewById<MaterialButton>(R.id.complete_button) as MaterialButton
                // The parent is told "CHECKOUT_COMPLETED" before this fragment dismisses itself as
                // well as the inner dialog.
                dialogCompleteButton.setOnClickListener {
                    handlerHelper.closeDatabase(getString(R.string.pos_db))

                    dialog.dismiss()
                    parentResultCallback.sendResultValue("CHECKOUT_COMPLETED")
                    dismiss()
                }
                val dialogOverwriteButton = dialog.findViewById<MaterialButton>(R.id.overwrite_approve_button) as MaterialButton
                // authorizeAction must be set before the prompt opens, since the prompt is given
                // only an empty ContentValues.
                dialogOverwriteButton.setOnClickListener {
                    handlerHelper.closeDatabase(getString(R.string.pos_db))

                    dialog.dismiss()

                    authorizeAction = "OVERRIDE_ACTION"
                    authorizeDialogPrompt(ContentValues())
                }

                val dialogReprintButton = dialog.findViewById<MaterialButton>(R.id.reprint_receipt) as MaterialButton
                dialogReprintButton.setOnClickListener {
                    // A reprint is one copy, flagged with "YES". The first print uses
                    // printNoOfCopies.
                    printOrder(1, "YES")
                }

                if(selectedMethod == "CASH") {
                    if((activity as ActivityMain).mService != null) {
                        (activity as ActivityMain).mService?.finalizeScreen(true)
                    }

                    transactionLoading.visibility = View.GONE
                    animatedTick.visibility = View.VISIBLE

                    dialogCompleteButton.isEnabled = true
                    statusText.text = "COMPLETED"

                    animatedTick.setImageResource(R.drawable.check_icon_animation)
                    // Get instance of Vector Drawable from ImageView
                    val drawable = animatedTick.drawable as Animatable
                    drawable.start()

                    // The temporary sales file is cleared only once the sale is complete. On the
                    // cashless path that happens only after approval.
                    handlerHelper.getFiles().clearFile("SALES", "temp_sales_1.json")

                    // The invoice is queried again to get its ID for the status update. This
                    // cursor shadows the outer one and is closed here.
                    val invoiceCursor = posDB?.getData("select * from invoice where DOC_NO = '$docNo' ")
                    if (invoiceCursor != null && invoiceCursor.count > 0 && invoiceCursor.moveToFirst()) {
                        val contentRecord = ContentValues()
                        contentRecord.put("STATUS", "COMPLETED")
                        if (posDB != null) {
                            posDB.updateData("invoice", contentRecord, invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID")))
                        }
                    }
                    invoiceCursor?.close()

                    if(HandlerNetwork.isInternetAvailable(context)) {
                        HandlerUpload.uploadSales(context, docNo)
                    }

                    printOrder(printNoOfCopies, "NO", true)
                    dialogReprintButton.visibility = View.VISIBLE
                } else {
                    if(selectedCashlessMethod == "CARD") {
                        if((activity as ActivityMain).mService != null) {
                            (activity as ActivityMain).mService?.changeInstruction("Please proceed with payment by card with either pin or contactless")
                        }
                    } else {
                        if((activity as ActivityMain).mService != null) {
                            (activity as ActivityMain).mService?.changeInstruction("Please proceed with payment with your choice of e-wallet")
                        }
                    }
                    animatedTick.visibility = View.GONE
                    transactionLoading.visibility = View.VISIBLE
                    // saleTransaction runs a network exchange with the terminal, so it runs off
                    // the main thread. Every view change below goes through runOnUiThread.
                    var lifecycleScope = CoroutineScope(Dispatchers.IO)
                    lifecycleScope.launch {
                        // Card sales use "CP". Every other cashless method, such as e-wallet, uses
                        // "QR".
                        val edcPayment: String = if (selectedCashlessMethod == "CARD") "CP" else "QR"

                        val cursor = posDB?.getData("select * from invoice where DOC_NO = '$docNo' ")
                        if (cursor != null) {
                            if (cursor.count > 0 && cursor.moveToFirst()) {
                                // toInt throws NumberFormatException if either port is empty or
                                // not numeric.
                                val instance = HandlerEDC(pos_ip_address, pos_port.toInt(), paysys_ip_address, paysys_port.toInt())

                                var payAmount = cursor.getString(cursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                                // The decimal point is stripped, so "12.50" becomes "1250". This
                                // matches the amount in cents only when PAY_AMOUNT always has two
                                // decimals, because "12.5" would become "125".
                                payAmount = payAmount.replace(".", "")

                                Log.w("Transaction", "Amount: $payAmount")
                                val response = instance.saleTransaction(payAmount, edcPayment)
                                Log.w("Transaction", response.toString())

                                // "YES" is treated as approved. Any other status shows the failure
                                // state with the terminal's message.
                                if (response.getString("status") == "YES") {
                                    if(response.has("log")) {
                                        var log = response.getString("log")
                                        // Each line of the terminal log goes to logcat. The whole
                                        // log is also stored in paysys_log with UPLOAD_STATUS
                                        // "NO".
                                        val logArray = log.split("\n").toTypedArray()
                                        for(logStr in logArray) {
                                            Log.w("LOG", logStr)
                                        }

                                        val log_db_name = "paysys_log"
                                        val logValues = ContentValues()
                                        logValues.put("DOC_TYPE", "SALES_TRANSACTION")
                                        logValues.put("DOC_NO", docNo)
                                        logValues.put("LOG", log)
                                        logValues.put("STORE_ID", stall_id)
                                        logValues.put("DEVICE_ID", device_id)
                                        logValues.put("DEVICE_NAME", device_name)
                                        logValues.put("POS_USER_ID", userId)
                                        logValues.put("POS_USER_NAME", username)
                                        logValues.put("UPLOAD_STATUS", "NO")
                                        posDB?.insertData(log_db_name, logValues)
                                    }

                                    var payment_info_object = response.getJSONObject("data")
                                    if(selectedCashlessMethod == "CARD") {
                                        // If card_type has no entry in CARD_TYPE, the lookup is
                                        // null. org.json's put with a null value removes the key,
                                        // so card_type_name is then absent.
                                        val cardTypeName = HandlerEDC.CARD_TYPE[payment_info_object.getString("card_type")]
                                        payment_info_object.put("card_type_name", cardTypeName)
                                    }

                                    var payment_info_list = JSONArray()
                                    payment_info_list.put(payment_info_object)

                                    // Earlier payment entries are kept, and the approved cashless
                                    // entry is appended. Its change and forfeited amounts are zero
                                    // because the terminal charged the exact pay amount.
                                    val paymentModeJsonString = cursor.getString(cursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                                    val paymentModeJson = JSONArray(paymentModeJsonString)

                                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    var tempPaymentObject = JSONObject()
                                    tempPaymentObject.put("payment_type", "CASHLESS")
                                    tempPaymentObject.put("payment_name", "Cashless")
                                    tempPaymentObject.put("payment_amount", cursor.getString(cursor.getColumnIndexOrThrow("PAY_AMOUNT")))
                                    tempPaymentObject.put("payment_change_amount", "0.00")
                                    tempPaymentObject.put("payment_forfeited_amount", "0.00")
                                    tempPaymentObject.put("payment_cashless_type", selectedCashlessMethod)
                                    tempPaymentObject.put("payment_datetime", formatter.format(Date()))
                                    tempPaymentObject.put("payment_info_list", payment_info_list)
                                    tempPaymentObject.put("payment_status", "APPROVED")
                                    paymentModeJson.put(tempPaymentObject)

                                    val contentRecord = ContentValues()
                                    contentRecord.put("PAYMENT_MODE_JSON", paymentModeJson.toString())
                                    // A completed cashless invoice is also flagged as needing
                                    // settlement.
                                    contentRecord.put("REQUIRE_SETTLEMENT", "YES")
                                    contentRecord.put("STATUS", "COMPLETED")
                                    if(posDB != null) {
                                        posDB!!.updateData("invoice", contentRecord, cursor.getString(cursor.getColumnIndexOrThrow("ID")))
                                    }

                                    handlerHelper.getFiles().clearFile("SALES", "temp_sales_1.json")

                                    activity.runOnUiThread {
                                        if((activity as ActivityMain).mService != null) {
                                            (activity as ActivityMain).mService?.finalizeScreen(true)
                                        }

                                        transactionLoading.visibility = View.GONE
                                        animatedTick.visibility = View.VISIBLE
                                        // Once approved, the sale can no longer be cancelled from
                                        // this dialog.
                                        dialogCancelButton.isEnabled = false
                                        dialogCompleteButton.isEnabled = true
                                        statusText.text = "COMPLETED"

                                        animatedTick.setImageResource(R.drawable.check_icon_animation)
                                        // Get instance of Vector Drawable from ImageView
                                        val drawable = animatedTick.drawable as Animatable
                                        drawable.start()

                                        dialogReprintButton.visibility = View.VISIBLE
                                        Toast.makeText(context, "Transaction approved", Toast.LENGTH_SHORT).show()
                                    }


                                    // The upload and the print still run on the IO thread, after
                                    // the UI update has been posted.
                                    if (HandlerNetwork.isInternetAvailable(context)) {
                                        HandlerUpload.uploadSales(context, docNo)
                                    }
                                    printOrder(printNoOfCopies)
                                } else {
                                    var message = response.getString("message")

                                    activity.runOnUiThread {
                                        // On failure, completion is blocked. The user can only
                                        // cancel or request an override.
                                        dialogCompleteButton.isEnabled = false
                                        dialogCompleteButton.visibility = View.GONE
                                        dialogCancelButton.isEnabled = true
                                        dialogOverwriteButton.isEnabled = true
                                        dialogOverwriteButton.visibility = View.VISIBLE
                                        statusText.text = "FAILED"
                                        Toast.makeText(
                                            context,
                                            "Error :" + message + ". Please cancel and try again or perform order approval override.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                            // This closes only the coroutine's own cursor, after either outcome.
                            cursor.close()
                        } else {
                            // The invoice was confirmed before launch. This branch covers getData
                            // returning null inside the coroutine.
                            activity.runOnUiThread {
                                Toast.makeText(context, "Invoice not found. Please contract vendor", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            // The outer cursor is closed right after the coroutine launches. The coroutine does
            // not use it.
            invoiceCursor?.close()
        } else {
            // Nothing is shown or charged when the order could not be written.
            Toast.makeText(context, "Error: Unable to save order. Please contact vendor", Toast.LENGTH_SHORT).show()
        }
    }
}
