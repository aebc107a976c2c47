package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.content.ContentValues
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONException
import org.json.JSONObject

class FragmentPosOrder : Fragment(), PResultCallback {

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var subTotal: TextView

    private var authorizeAction = ""
    private lateinit var authorizeDialog: AlertDialog
    private var userId = ""
    private var username = ""
    private var authorizePassword = ""
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    private var adminList = ArrayList<String>()

    private fun authorizeDialogPrompt(contentValues: ContentValues) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_authorizer, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        authorizeDialog = dialogBuilder.create()

        authorizeDialog.show()

        val passText = dialogView.findViewById<EditText>(R.id.password_text)

        val buttonSave = dialogView.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = dialogView.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            checkAuthorize(passText.text.toString(), contentValues)
        }

        buttonCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }
    }

    // Accepts the authorizer's password or any admin password, compared as MD5 hashes
    private fun checkAuthorize(password: String, contentValues: ContentValues) {
        val pass = handlerHelper.utilities.md5(password)
        if (pass == authorizePassword || adminList.contains(pass)) {
            Toast.makeText(
                context,
                "Authorization Success", Toast.LENGTH_SHORT
            ).show()

            if (authorizeAction == "DISCOUNT") {
                authorizeAction = ""
                discountDialog(
                    contentValues.get("DISCOUNT_PERCENTAGE").toString(),
                    contentValues.get("DISCOUNT_AMOUNT").toString()
                )
            } else if (authorizeAction == "DELETE_ITEM") {
                authorizeAction = ""

                val positionString = contentValues.getAsInteger("position")
                rejectReasonDialog(positionString)
            }
            authorizeDialog.dismiss()
        } else {
            Toast.makeText(
                context,
                "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun discountDialog(discountPercentage: String, discountAmount: String) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_discount, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()

        dialog.show()

        val discountPercentageText = dialogView.findViewById<EditText>(R.id.discount_percentage_text)
        discountPercentageText.setText(discountPercentage)
        discountPercentageText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                val enteredValue = s.toString()
                if (checkNullValues(enteredValue)) {
                    val tempValue = enteredValue.trim { it <= ' ' }.toFloat()

                    if (tempValue > 100) {
                        Toast.makeText(
                            context,
                            "Percentage Value should be Less than 100",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        val discountAmountText = dialogView.findViewById<EditText>(R.id.discount_amount_text)
        discountAmountText.setText(discountAmount)

        val buttonSave = dialogView.findViewById<MaterialButton>(R.id.button_save)
        val buttonRemove = dialogView.findViewById<MaterialButton>(R.id.button_remove)
        val buttonCancel = dialogView.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            val discPerc: Double = discountPercentageText.text.toString().toDouble()
            val discAmt: Double = discountAmountText.text.toString().toDouble()

            if (discPerc > 100) {
                Toast.makeText(
                    context,
                    "Discount Teir 1 Value should be Less than 100",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val tempSubTotal = subTotal.text.toString().toDouble()
                val tempDiscPercentage = (tempSubTotal / 100) * discPerc

                val totalAfterDiscount = tempSubTotal - tempDiscPercentage

                val finaltotal = totalAfterDiscount - discAmt

                if (finaltotal <= 0) {
                    Toast.makeText(
                        context,
                        "Discount applied must not more than Sub-total", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val percentageValue = "%.2f".format(discPerc)
                    val amountValue = "%.2f".format(discAmt)

                    applyDiscount(percentageValue, amountValue)
                    dialog.dismiss()
                }
            }
        }
        buttonRemove.setOnClickListener {
            applyDiscount("0.00", "0.00")
            dialog.dismiss()
        }
        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun applyDiscount(discountPercentage: String, discountAmount: String) {
        val cartString =
            handlerHelper.files.readFile("SALES", "temp_sales_1.json")

        try {
            val cartObject = JSONObject(cartString)

            cartObject.put("discount_by_percentage", discountPercentage)
            cartObject.put("discount_by_amount", discountAmount)

            val cartText = cartObject.toString()

            handlerHelper.files.writeFile(
                "SALES",
                "temp_sales_1.json",
                cartText
            )

            calculateCurrentOrder()

            retrieveCurrentOrder()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun rejectReasonDialog(position: Int) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_reject_remark, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()

        dialog.show()

        val rejectReasonText = dialogView.findViewById<EditText>(R.id.reason_text)

        val buttonSave = dialogView.findViewById<MaterialButton>(R.id.button_save)
        val buttonCancel = dialogView.findViewById<MaterialButton>(R.id.button_cancel)

        buttonSave.setOnClickListener {
            if (rejectReasonText.text.toString() == "") {
                Toast.makeText(
                    context,
                    "Please do not leave reason blank", Toast.LENGTH_SHORT
                ).show()
            } else {
                val rejectReasonStr = rejectReasonText.text.toString()
                deleteItem(position, rejectReasonStr)
                dialog.dismiss()
            }
        }

        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun deleteItem(position: Int, rejectReasonStr: String) {
        val cartString =
            handlerHelper.files.readFile("SALES", "temp_sales_1.json")

        var tempVariationAmt = 0.0

        if (cartString != "") {
            val cartObject = JSONObject(cartString)

            if (cartObject.has("items")) {
                val posDbName = getString(R.string.pos_db)
                val posDB = handlerHelper.getDatabase(posDbName)

                // ITEMS
                val itemArray = cartObject.getJSONArray("items")
                val itemObject = itemArray.getJSONObject(position)

                // Retrieve item details
                val categoryId = itemObject.getString("category_id")
                val productId = itemObject.getString("product_id")
                val productCode = itemObject.getString("product_code")
                val productName = itemObject.getString("product_name")
                val unitPrice = itemObject.getString("product_price")
                val totalQuantity = itemObject.getString("product_quantity")
                val itemTotalAmount = itemObject.getString("product_amount")
                val remark = itemObject.getString("remark")

                // Retrieve variation
                val variation_list = itemObject.getJSONArray("product_variations")
                val variationListLength = variation_list.length()

                for (k in 0 until variationListLength) {
                    val variationObject = variation_list.getJSONObject(k)
                    val varAmount = variationObject.getString("var_amount")

                    tempVariationAmt += varAmount.toDouble()
                }

                val tempSubtotal = itemTotalAmount.toDouble() + tempVariationAmt
                val totalVariationAmount = "%.2f".format(tempVariationAmt)
                val finalAmount = "%.2f".format(tempSubtotal)

                val item_db_name = "item_rejected"
                val item_db_insert = ContentValues()

                item_db_insert.put("STORE_ID", stall_id)
                item_db_insert.put("DEVICE_ID", device_id)
                item_db_insert.put("DEVICE_NAME", device_name)
                item_db_insert.put("POS_USER_ID", userId)
                item_db_insert.put("POS_USER_NAME", username)
                item_db_insert.put("CATEGORY_ID", categoryId)
                item_db_insert.put("PRODUCT_ID", productId)
                item_db_insert.put("PRODUCT_CODE", productCode)
                item_db_insert.put("PRODUCT_NAME", productName)
                item_db_insert.put("UNIT_PRICE", unitPrice)
                item_db_insert.put("TOTAL_QUANTITY", totalQuantity)
                item_db_insert.put("TOTAL_AMOUNT", itemTotalAmount)
                item_db_insert.put("TOTAL_VARIATION_AMOUNT", totalVariationAmount)
                item_db_insert.put("FINAL_AMOUNT", finalAmount)
                item_db_insert.put("REMARK", remark)
                item_db_insert.put("VARIATION_LIST", variation_list.toString())

                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val currentDatetime = formatter.format(Date())

                item_db_insert.put("REJECTED_DATETIME", currentDatetime)
                item_db_insert.put("REJECTED_REASON", rejectReasonStr)
                item_db_insert.put("UPLOAD_STATUS", "NO")

                posDB?.insertData(item_db_name, item_db_insert)

                itemArray.remove(position)
                cartObject.put("items", itemArray)
            }

            val cartText = cartObject.toString()

            handlerHelper.files.writeFile(
                "SALES",
                "temp_sales_1.json",
                cartText
            )
        }

        calculateCurrentOrder()

        retrieveCurrentOrder()
    }

}
