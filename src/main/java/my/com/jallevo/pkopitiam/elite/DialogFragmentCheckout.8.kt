package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONException
import org.json.JSONObject

class DialogFragmentCheckout : DialogFragment() {

    private lateinit var handlerHelper: HandlerHelper

    internal lateinit var activity: Activity

    private var parentResultCallback: PResultCallback? = null

    companion object {

        /**
         * The callback is held only on this instance, not in the arguments bundle.
         */
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCheckout {
            val f = DialogFragmentCheckout()
            f.parentResultCallback = parentResultCallback
            return f
        }
    }

    private lateinit var subTotal: TextView
    private lateinit var discount: TextView
    private lateinit var totalRoundedAmt: TextView
    private lateinit var totalAmt: TextView
    private lateinit var serviceCharge: TextView
    private lateinit var tax: TextView
    private lateinit var voucherAmt: TextView
    private lateinit var payableAmt: TextView
    private lateinit var totalPaymentAmt: TextView
    private lateinit var checkoutButton: MaterialButton

    private var paymentAmt = 0.00

    private var selectedMethod: String = "CASHLESS"
    private lateinit var voucherUseAdapter: VoucherUseAdapter
    private var voucherUseArrayList: ArrayList<VoucherUseArrayList> = arrayListOf()

    private fun retrieveCurrentOrder() {
        CoroutineScope(Dispatchers.Default).launch {
            // Cleared first so each resume rebuilds the voucher list instead of appending to it.
            voucherUseArrayList.clear()

            // read temporary json file, update the textview
            val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")

            Log.w("JSONSTR", cartString)

            var totalVoucherAmt = 0.00
            var tempTotalRoundedAmt = 0.00
            var tempPayAmt: Double

            // An empty file means no saved cart, so the amount fields keep their current text.
            if (cartString != "") {

                try {

                    val cartObject = JSONObject(cartString)

                    // This runs on Dispatchers.Default, so every view update is posted to the main
                    // thread.
                    activity.runOnUiThread {

                        if (cartObject.has("before_discount_amount")) {
                            subTotal.text = cartObject.getString("before_discount_amount")
                        }

                        if (cartObject.has("discount_amount")) {
                            discount.text = cartObject.getString("discount_amount")
                        }

                        if (cartObject.has("service_charge_amount")) {
                            serviceCharge.text = cartObject.getString("service_charge_amount")
                        }

                        if (cartObject.has("tax_amount")) {
                            tax.text = cartObject.getString("tax_amount")
                        }

                        if (cartObject.has("total_amount")) {
                            totalAmt.text = cartObject.getString("total_amount")
                        }

                        if (cartObject.has("total_amount_rounded")) {
                            totalRoundedAmt.text = cartObject.getString("total_amount_rounded")
                            tempTotalRoundedAmt = cartObject.getString("total_amount_rounded").toDouble()
                        }

                        if (cartObject.has("voucher_list")) {
                            val voucherArray = cartObject.getJSONArray("voucher_list")
                            for (v in 0 until voucherArray.length()) {
                                val voucherObject = voucherArray.getJSONObject(v)

                                // Voucher amounts are stored as strings and summed after parsing.
                                totalVoucherAmt += voucherObject.getString("amount").toDouble()

                                voucherUseArrayList.add(
                                    VoucherUseArrayList(
                                        voucherObject.getString("id"),
                                        voucherObject.getString("code"),
                                        voucherObject.getString("name"),
                                        voucherObject.getString("type"),
                                        voucherObject.getString("group"),
                                        voucherObject.getString("amount").toDouble(),
                                        voucherObject.getString("ref_no")
                                    )
                                )
                            }
                        }

                        voucherAmt.text = String.format("%.2f", totalVoucherAmt)

                        // Payable is the rounded total less all vouchers, floored at zero, e.g.
                        // 10.00 with 15.00 in vouchers shows 0.00.
                        tempPayAmt = tempTotalRoundedAmt - totalVoucherAmt

                        if (tempPayAmt < 0.00) {
                            tempPayAmt = 0.00
                        }

                        payableAmt.text = String.format("%.2f", tempPayAmt)

                        // For CASHLESS the amount paid always equals the payable amount; other
                        // methods show paymentAmt instead.
                        if (selectedMethod == "CASHLESS") {
                            totalPaymentAmt.text = payableAmt.text.toString()
                        } else {
                            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
                        }
                    }
                } catch (e: JSONException) {
                    // Cart text that is not a JSON object is logged and the fields are left as
                    // they were.
                    e.printStackTrace()
                }
            }

            activity.runOnUiThread {

                voucherUseAdapter.notifyDataSetChanged()

                // The checkout button is enabled only when paymentAmt covers the payable text,
                // e.g. 12.50 due with 0.00 paid stays disabled, and this text must parse as a
                // number.
                checkoutButton.isEnabled = paymentAmt >= payableAmt.text.toString().toDouble()
            }


            // Ask the presentation service, if it is running, to check the order again
            Handler(Looper.getMainLooper()).postDelayed({

                // The host must be ActivityMain, and the service is called only while mService is
                // set.
                if ((activity as ActivityMain).mService != null) {
                    (activity as ActivityMain).mService!!.checkOrder()
                }
            }, 300)
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.setCancelable(false)

        // DialogFragment applies its own cancelable flag to the dialog, so both flags are cleared
        // to block back presses and outside taps.
        isCancelable = false


        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight

        return dialog
    }


    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // The full-screen size is applied again once the dialog is showing.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onResume() {
        // reload the order amounts each time the dialog resumes
        super.onResume()
        retrieveCurrentOrder()
    }
}
