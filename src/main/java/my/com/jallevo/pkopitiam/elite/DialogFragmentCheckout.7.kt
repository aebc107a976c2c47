package my.com.jallevo.pkopitiam.elite

import android.util.Log
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.print.PInvoiceBluetooth
import my.com.jallevo.pkopitiam.elite.print.PInvoiceNetwork
import my.com.jallevo.pkopitiam.elite.print.PJobOrderBluetooth
import my.com.jallevo.pkopitiam.elite.print.PJobOrderNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DialogFragmentCheckout : DialogFragment() {

    private lateinit var totalPaymentAmt: TextView
    private lateinit var payableAmt: TextView
    private lateinit var voucherAmt: TextView
    private lateinit var handlerHelper: HandlerHelper
    private var selectedMethod = "CASHLESS"
    private var voucherUseArrayList = ArrayList<VoucherUseArrayList>()
    private var userId = ""
    private var username = ""
    private var mainPrintType = ""
    private var bluetoothPrinter = ""
    private var networkPrinter = ""
    private var networkPrinterList = ""
    private var printJobOrderFromMain = "NO"
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    private var docNo = ""
    private var isForfeitedApplied = "NO"

    /**
     * Prints `total` invoice copies on an IO coroutine, so this returns before printing ends. A
     * total of 0 or less prints no invoice. An empty printer address skips that printer silently.
     */
    private fun printOrder(total: Int, reprint: String = "NO", openDrawer: Boolean = false) {

        val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            if (mainPrintType == "BLUETOOTH") {
                for (i in 1 .. total) {
                    if (bluetoothPrinter != "") {
                        val printInvoice = PInvoiceBluetooth(context, activity)
                        printInvoice.initPrint(docNo, bluetoothPrinter, openDrawer)
                    }
                }
            } else {
                for (i in 1 .. total) {
                    if (networkPrinter != "") {
                        val printInvoice = PInvoiceNetwork(context, activity)
                        printInvoice.initPrint(docNo, networkPrinter, openDrawer)
                    }
                }
            }

            // Job orders go out only on a first print. A reprint repeats invoices alone.
            if (reprint == "NO") {
                // print job order
                if (printJobOrderFromMain == "YES") {
                    if (bluetoothPrinter != "") {
                        if (mainPrintType == "BLUETOOTH") {
                            val printJobOrder = PJobOrderBluetooth(context, activity)
                            val result = printJobOrder.initPrint(docNo, bluetoothPrinter)
                            Log.w("JOB ORDER", "PRINT: ${if (result) true else false}")
                        } else {
                            val printJobOrder = PJobOrderNetwork(context, activity)
                            val result = printJobOrder.initPrint(docNo, networkPrinter)
                            Log.w("JOB ORDER", "PRINT: ${if (result) true else false}")
                        }
                    }
                } else {
                    // Otherwise each entry in the JSON printer list gets one job order at its
                    // printer_ip_address.
                    if (networkPrinterList != "") {
                        val networkPrinterArray = JSONArray(networkPrinterList)
                        for (i in 0 until networkPrinterArray.length()) {
                            val networkPrinterObject = networkPrinterArray.getJSONObject(i)
                            val networkIP = networkPrinterObject.getString("printer_ip_address")
                            networkPrinterObject.getString("printer_name")
                            val printJobOrder = PJobOrderNetwork(context, activity)
                            printJobOrder.initPrint(docNo, networkIP)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the order from the saved cart and the amounts shown on screen. On a JSONException the
     * fields already put are kept and the part-filled object is returned. A missing cart file
     * fails at `!!` with a NullPointerException. Unparsable amount text throws
     * NumberFormatException. Neither of these is caught here.
     */
    private fun prepareOrder(): JSONObject {


        val tempObject = JSONObject()
        val formatter3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
        try {
            val cartObject = JSONObject(cartString!!)
            tempObject.put("stall_id", stall_id)
            tempObject.put("device_id", device_id)
            tempObject.put("device_name", device_name)
            tempObject.put("userId", userId)
            tempObject.put("username", username)
            // table_buzzer is optional in the cart and defaults to an empty string. The other cart
            // fields are required.
            tempObject.put("table_buzzer", if (cartObject.has("table_buzzer")) cartObject.getString("table_buzzer") else "")
            tempObject.put("before_discount_amount", cartObject.getString("before_discount_amount"))
            tempObject.put("discount_by_percentage", cartObject.getString("discount_by_percentage"))
            tempObject.put("discount_by_amount", cartObject.getString("discount_by_amount"))
            tempObject.put("discount_amount", cartObject.getString("discount_amount"))
            tempObject.put("after_discount_amount", cartObject.getString("after_discount_amount"))
            tempObject.put("service_charge_amount", cartObject.getString("service_charge_amount"))
            tempObject.put("before_discount_amount", cartObject.getString("before_discount_amount"))
            tempObject.put("tax_amount", cartObject.getString("tax_amount"))
            tempObject.put("total_amount", cartObject.getString("total_amount"))
            tempObject.put("rounding_amount", cartObject.getString("rounding_amount"))
            tempObject.put("total_amount_rounded", cartObject.getString("total_amount_rounded"))

            val totalAmountRounded = cartObject.getString("total_amount_rounded").toDouble()

            tempObject.put("voucher_amount", voucherAmt.text.toString())

            val voucherAmount = voucherAmt.text.toString().toDouble()
            val voucherAmountStr = voucherAmt.text.toString()
            var forfeitedAmount = "0.00"

            // The voucher value above the bill is forfeited. For example, voucher 50.00 on a
            // rounded total of 42.30 forfeits 7.70. isForfeitedApplied is only ever set to YES
            // here.
            if (voucherAmount > totalAmountRounded) {
                isForfeitedApplied = "YES"
                val tempForfeitedAmount = voucherAmount - totalAmountRounded
                forfeitedAmount = String.format("%.2f", tempForfeitedAmount)
            }
            tempObject.put("forfeited_amount", forfeitedAmount)

            val payableAmount = payableAmt.text.toString().toDouble()
            val ttlPayment = totalPaymentAmt.text.toString().toDouble()
            val ttlPaymentStr = totalPaymentAmt.text.toString()

            tempObject.put("total_payment", ttlPaymentStr)

            // abs keeps the change non-negative whichever side is larger. Payable 42.30 with 50.00
            // paid gives 7.70, and with 40.00 paid it gives 2.30.
            val changeAmountStr = String.format("%.2f", abs(payableAmount - ttlPayment))
            tempObject.put("change_amount", changeAmountStr)
            tempObject.put("items", cartObject.getJSONArray("items"))

            // PAYMENTS
            val tempPaymentArray = JSONArray()

            val tempVPaymentObject = JSONObject()
            val infoList = JSONArray()

            // A single VOUCHER payment covers all vouchers used. Its amount is the on-screen
            // voucher total, and each voucher is listed in payment_info_list. No entry is added
            // when no voucher was used.
            if (voucherUseArrayList.size > 0) {
                for (i in 0 until voucherUseArrayList.size) {
                    val infoObject = JSONObject()
                    infoObject.put("voucher_id", voucherUseArrayList[i].id)
                    infoObject.put("voucher_code", voucherUseArrayList[i].code)
                    infoObject.put("voucher_name", voucherUseArrayList[i].name)
                    infoObject.put("voucher_type", voucherUseArrayList[i].type)
                    infoObject.put("voucher_group", voucherUseArrayList[i].group)
                    infoObject.put("voucher_amount", String.format("%.2f", voucherUseArrayList[i].amount))
                    infoObject.put("voucher_ref_no", voucherUseArrayList[i].refNo)
                    infoList.put(infoObject)
                }
                tempVPaymentObject.put("payment_type", "VOUCHER")
                tempVPaymentObject.put("payment_name", "Voucher(s)")
                tempVPaymentObject.put("payment_amount", voucherAmountStr)
                tempVPaymentObject.put("payment_change_amount", "0.00")
                tempVPaymentObject.put("payment_forfeited_amount", forfeitedAmount)
                tempVPaymentObject.put("payment_cashless_type", "")
                // Each payment entry stamps its own time, so entries in one order can differ
                // slightly.
                tempVPaymentObject.put("payment_datetime", formatter3.format(Date()))
                tempVPaymentObject.put("payment_info_list", infoList)
                tempVPaymentObject.put("payment_status", "APPROVED")
                tempPaymentArray.put(tempVPaymentObject)
            }

            // Check selected method
            if (selectedMethod == "CASH") {
                val tempPaymentObject = JSONObject()
                tempPaymentObject.put("payment_type", "CASH")
                tempPaymentObject.put("payment_name", "Cash")
                tempPaymentObject.put("payment_amount", ttlPaymentStr)
                tempPaymentObject.put("payment_change_amount", changeAmountStr)
                tempPaymentObject.put("payment_forfeited_amount", "0.00")
                tempPaymentObject.put("payment_cashless_type", "")
                tempPaymentObject.put("payment_datetime", formatter3.format(Date()))
                // For cash this is an empty string, not an array.
                tempPaymentObject.put("payment_info_list", "")
                tempPaymentObject.put("payment_status", "APPROVED")
                tempPaymentArray.put(tempPaymentObject)
            }

            tempObject.put("payments", tempPaymentArray)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return tempObject
    }
}
