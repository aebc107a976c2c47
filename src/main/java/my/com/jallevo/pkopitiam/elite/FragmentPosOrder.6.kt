package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the cart stored in the SALES temp sales file and reloads it when a checkout result
 * arrives.
 */
class FragmentPosOrder : Fragment(), PResultCallback{
    internal lateinit var activity: Activity
    private lateinit var cartAdapter: CartAdapter
    private lateinit var handlerHelper : HandlerHelper
    private lateinit var noItemFrame: FrameLayout
    private lateinit var withItemFrame: RelativeLayout
    private lateinit var cartRecyclerView: RecyclerView
    private lateinit var checkoutButton: TextView
    private lateinit var seatBuzzer: TextView
    private lateinit var subTotal: TextView
    private lateinit var discount: TextView
    private lateinit var serviceCharge: TextView
    private lateinit var tax: TextView
    private lateinit var totalAmt: TextView
    private lateinit var totalRoundedAmt: TextView
    private var cartArrayList = ArrayList<CartArrayList>()
    private var selectedSeatBuzzer = ""

    /**
     * Reads the file on a background dispatcher. Every view change is posted to the main thread
     * with runOnUiThread.
     */
    private fun retrieveCurrentOrder() {

        val lifeCycleScope = CoroutineScope(Dispatchers.Default)

        lifeCycleScope.launch {
            cartArrayList.clear()
            val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")

            Log.w("JSONSTR", cartString)

            if (cartString != ""){
                try {
                    val cartObject=  JSONObject(cartString)

                    // Totals are shown as the stored strings. A missing total key leaves that
                    // view's previous text, but a missing table_buzzer clears both the label and
                    // selectedSeatBuzzer.
                    activity.runOnUiThread {
                        if (cartObject.has("table_buzzer")){
                            seatBuzzer.text = cartObject.getString("table_buzzer")
                            selectedSeatBuzzer = cartObject.getString("table_buzzer")
                        } else {
                            seatBuzzer.text = ""
                            selectedSeatBuzzer = ""
                        }

                        if (cartObject.has("before_discount_amount")){
                            subTotal.text = cartObject.getString("before_discount_amount")
                        }

                        if (cartObject.has("discount_amount")){
                            discount.text = cartObject.getString("discount_amount")
                        }

                        if (cartObject.has("service_charge_amount")){
                            serviceCharge.text = cartObject.getString("service_charge_amount")
                        }

                        if (cartObject.has("tax_amount")){
                            tax.text = cartObject.getString("tax_amount")
                        }

                        if (cartObject.has("total_amount")){
                            totalAmt.text = cartObject.getString("total_amount")
                        }

                        if (cartObject.has("total_amount_rounded")){
                            totalRoundedAmt.text = cartObject.getString("total_amount_rounded")
                        }
                    }

                    // A missing or empty items array gives the same result as an empty file:
                    // checkout is disabled and the no-item frame is shown.
                    if (cartObject.has("items")){
                        val itemArray: JSONArray = cartObject.getJSONArray("items")

                        if (itemArray.length() > 0){
                            (0 until itemArray.length())
                                .map { itemArray.getJSONObject(it) }
                                .forEach {
                                    // A missing item key makes getString throw JSONException.
                                    // Items already added stay in the list, and the frames keep
                                    // their earlier state.
                                    cartArrayList.add(
                                        CartArrayList(it.getString("category_id"), it.getString("product_id"),
                                            it.getString("product_code"), it.getString("product_name"),
                                            it.getString("product_price"), it.getString("product_quantity").toDouble(),
                                            it.getString("product_amount").toDouble(), it.getJSONArray("product_variations"),
                                            it.getString("remark")))
                                }
                            activity.runOnUiThread {
                                checkoutButton.isEnabled = true
                                noItemFrame.visibility = View.GONE
                                withItemFrame.visibility = View.VISIBLE
                            }
                        } else {
                            activity.runOnUiThread {
                                checkoutButton.isEnabled = false
                                withItemFrame.visibility = View.GONE
                                noItemFrame.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        activity.runOnUiThread {
                            checkoutButton.isEnabled = false
                            withItemFrame.visibility = View.GONE
                            noItemFrame.visibility = View.VISIBLE
                        }
                    }
                } catch (e: JSONException){
                    e.printStackTrace()
                }
            } else {
                activity.runOnUiThread {
                    checkoutButton.isEnabled = false
                    withItemFrame.visibility = View.GONE
                    noItemFrame.visibility = View.VISIBLE
                }
            }

            // Runs on every path, including an empty file, so the adapter always reflects the
            // cleared or refilled list.
            activity.runOnUiThread {
                cartAdapter.notifyDataSetChanged()

                // Guards against scrolling to position -1 when the cart is empty.
                if (cartArrayList.size != 0){
                    cartRecyclerView.smoothScrollToPosition(cartArrayList.size-1)
                }

                // checkOrder runs 300 ms after the refresh. It is skipped if mService is null at
                // that moment.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (((activity as ActivityMain).mService != null)){
                        (activity as ActivityMain).mService!!.checkOrder()
                    }
                }, 300)
            }
        }

    }

    /**
     * True only for non-null values that, after trimming, are neither empty nor "0". For example,
     * " 0 " gives false and "0.00" gives true.
     */
    fun checkNullValues(valueToCheck: String?): Boolean {
        return if (valueToCheck != null){
            valueToCheck.trim().let {
                it != "" && it != "0"
            }
        } else false
    }

    override fun sendResultValue(value: String) {
        // Any other value is ignored.
        if (value == "CHECKOUT_COMPLETED") {
            // Must come before retrieveCurrentOrder, so the reload reads an empty file and shows
            // the empty-cart state.
            handlerHelper.files.clearFile("SALES", "temp_sales_1.json")

            if ((activity as ActivityMain).mService != null){
                (activity as ActivityMain).mService!!.logTest()
                (activity as ActivityMain).mService!!.finalizeScreen(false)
                (activity as ActivityMain).mService!!.changeInstruction("May I have your order please")
            }

            retrieveCurrentOrder()
        }
    }

    override fun sendResultValue(value: java.util.ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun sendResultValue(value: HashMap<String, String>) {
        TODO("Not yet implemented")
    }
}
