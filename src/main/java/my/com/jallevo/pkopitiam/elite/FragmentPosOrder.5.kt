package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentPosOrder : Fragment(), PResultCallback {

    // Service charge variables
    private var serviceChargeApply = "NO"
    private var serviceChargePercentage = 0.0

    // Tax variables
    private var taxApply = "NO"
    private var taxPercentage = 0.0

    // Seat buzzer variables
    private var selectedSeatBuzzer = ""
    private var tableTagArrayList = ArrayList<TableTagArrayList>()

    private lateinit var handlerHelper: HandlerHelper

    private fun tableTagDialog() {

        val alertDialog = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_table_tag, null)
        alertDialog.setView(dialogView)
        // The dialog cannot be dismissed from outside, so only the three buttons close it.
        alertDialog.setCancelable(false)
        val dialog = alertDialog.create()
        dialog.show()

        val tableTagRecyclerView: RecyclerView
        val tableTagAdapter: TableTagAdapter
        var gridLayoutManager: GridLayoutManager

        tableTagRecyclerView = dialogView.findViewById(R.id.table_recycler_view)
        tableTagAdapter = TableTagAdapter(tableTagArrayList,context,activity,this)
        gridLayoutManager = GridLayoutManager(context, 8)
        tableTagRecyclerView.layoutManager = gridLayoutManager
        tableTagRecyclerView.adapter = tableTagAdapter

        val buttonSave: MaterialButton = dialogView.findViewById(R.id.button_save)
        val buttonRemove: MaterialButton = dialogView.findViewById(R.id.button_remove)
        val buttonCancel: MaterialButton = dialogView.findViewById(R.id.button_cancel)

        buttonSave.setOnClickListener {

            // An empty tag means none is selected, so Save is refused until one is chosen.
            if (selectedSeatBuzzer == "") {
                Toast.makeText(context,"Please select one(1) table tagging",Toast.LENGTH_SHORT).show()
            }
            else {
                addTableTag()
                dialog.dismiss()
            }
        }

        buttonRemove.setOnClickListener {
            // Removing writes an empty table_buzzer rather than deleting the key.
            selectedSeatBuzzer = ""
            addTableTag()
            dialog.dismiss()
        }

        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun addTableTag() {

        // Read temp sales data
        val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")

        // Existing cart fields are kept and only table_buzzer is replaced. An empty file starts a
        // new cart holding just the tag.
        if (cartString != "") {
            val cartObject = JSONObject(cartString)
            cartObject.put("table_buzzer", selectedSeatBuzzer)
            handlerHelper.files.writeFile("SALES","temp_sales_1.json",cartObject.toString())
        }
        else {
            val cartObject = JSONObject()
            cartObject.put("table_buzzer", selectedSeatBuzzer)
            handlerHelper.files.writeFile("SALES","temp_sales_1.json",cartObject.toString())
        }

        // Runs after the write so it reads the file with the new tag.
        retrieveCurrentOrder()
    }

    private fun calculateCurrentOrder() {
        var itemArray: JSONArray
        var variationArray: JSONArray

        // Variable to be used to calculate sales data
        var tempSubTotal = 0.0
        var tempDiscount = 0.0
        var tempServiceCharge = 0.0
        var tempTax = 0.0
        var tempTotalAmt: Double
        var tempTotalRounding: Double
        var tempTotalRounded: Double
        var discountByPercentage = 0.0
        var discountByAmount = 0.0
        var roundingStr = ""

        // Read temp sales data
        val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
        Log.d("TEST", cartString)

        // An empty file leaves the cart untouched and nothing is written.
        if (cartString != "") {
            try {
                val cartObject = JSONObject(cartString)

                // Discounts are read only when "items" exists. Without it, subtotal and discounts
                // stay 0 and the saved discount fields are overwritten with 0.00.
                if (cartObject.has("items")) {
                    itemArray = cartObject.getJSONArray("items")

                    if (cartObject.has("discount_by_percentage")) {
                        discountByPercentage = cartObject.getString("discount_by_percentage").toDouble()
                    }

                    if (cartObject.has("discount_by_amount")) {
                        discountByAmount = cartObject.getString("discount_by_amount").toDouble()
                    }

                    if (itemArray.length() > 0) {
                        for (i in 0 until itemArray.length()) {
                            val item = itemArray.getJSONObject(i)

                            tempSubTotal += item.getString("product_amount").toDouble()

                            variationArray = item.getJSONArray("product_variations")
                            for (k in 0 until variationArray.length()) {
                                val variation = variationArray.getJSONObject(k)

                                tempSubTotal += variation.getString("var_amount").toDouble()
                            }
                        }
                    }
                    else {
                        // An emptied cart drops any stored discount, so it is saved back as 0.00.
                        discountByPercentage = 0.0
                        discountByAmount = 0.0
                    }
                }

                //******************************
                // Calculate total sales amount
                //******************************

                // Before Discount and Service Charged Amount
                // Get discount by percentage and by amount
                val tempDiscPercentage = String.format("%.2f", tempSubTotal / 100 * discountByPercentage).toDouble()
                // The percentage discount is rounded to cents before it is added to the total
                // discount. For example, 10% of 20.00 gives 2.00.
                tempDiscount += tempDiscPercentage

                // After Discount and Service Charged Amount
                var tempAfterDiscount = tempSubTotal - tempDiscPercentage
                // The fixed discount is taken after the percentage one, so the percentage always
                // applies to the full subtotal. For example, 20.00 - 2.00 - 1.00 = 17.00.
                tempDiscount += discountByAmount
                tempAfterDiscount -= discountByAmount

                // Calculate service charge
                Log.d("IS SERVICE CHARGEABLE", serviceChargeApply)
                if (serviceChargeApply == "YES") {
                    // Service charge and tax are both computed on the after-discount amount, so
                    // tax is not charged on the service charge. For example, at 17.00 a 10% charge
                    // is 1.70 and a 6% tax is 1.02, giving a total of 19.72.
                    val tempSCPerAmt = String.format("%.2f", tempAfterDiscount / 100 * serviceChargePercentage).toDouble()
                    tempServiceCharge = tempSCPerAmt
                }

                // Calculate tax
                Log.d("IS TAXABLE", taxApply)
                if (taxApply == "YES") {
                    val tempTaxPerAmt = String.format("%.2f", tempAfterDiscount / 100 * taxPercentage).toDouble()
                    tempTax = tempTaxPerAmt
                }

                // Get final total calculation
                tempTotalAmt = tempAfterDiscount + tempServiceCharge + tempTax

                // Rounding computation
                tempTotalRounded = handlerHelper.utilities.roundingCent(tempTotalAmt)
                // The result is negative when the total was rounded down.
                tempTotalRounding = tempTotalRounded - tempTotalAmt
                if (tempTotalAmt > tempTotalRounded) roundingStr = "-"

                Log.d("Rounding", tempTotalRounding.toString())

                cartObject.put("before_discount_amount", String.format("%.2f", tempSubTotal))
                cartObject.put("discount_by_percentage", String.format("%.2f", discountByPercentage))
                cartObject.put("discount_by_amount", String.format("%.2f", discountByAmount))
                cartObject.put("discount_amount", String.format("%.2f", tempDiscount))
                cartObject.put("after_discount_amount", String.format("%.2f", tempAfterDiscount))
                cartObject.put("service_charge_amount",  String.format("%.2f", tempServiceCharge))
                cartObject.put("tax_amount", String.format("%.2f", tempTax))

                // Total amount before rounded
                cartObject.put("total_amount", String.format("%.2f", tempTotalAmt))
                // The sign is stored as a "-" prefix on the absolute value. For example, 19.72
                // rounded to 19.70 is saved as "-0.02".
                cartObject.put("rounding_amount", roundingStr+String.format("%.2f", Math.abs(tempTotalRounding)))
                cartObject.put("total_amount_rounded",  String.format("%.2f", tempTotalRounded))

                handlerHelper.files.writeFile("SALES","temp_sales_1.json",cartObject.toString())
            }
            catch (e: JSONException) {
                // JSON errors, including a missing product_amount or product_variations, skip the
                // write, so the file stays as it was.
                e.printStackTrace()
            }
        }
    }

}
