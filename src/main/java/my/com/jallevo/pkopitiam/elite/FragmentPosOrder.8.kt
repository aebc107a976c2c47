package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.sidesheet.SideSheetBehavior

/**
 * Order-taking fragment. Its views and side sheet behaviour are read directly by the nested
 * ProductAdapter, which Kotlin allows because a nested class can see the outer class's private
 * members.
 */
class FragmentPosOrder : Fragment(), PResultCallback {

    @JvmField
    var context: Context? = null
    @JvmField
    var activity: Activity? = null

    private lateinit var posView: LinearLayout

    private lateinit var productOptionSideSheet: FrameLayout

    /**
     * Nullable, yet openSelectedProductSide dereferences it with !!, so it must be assigned before
     * any product is tapped or that call throws.
     */
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null

    /**
     * Passed to addRemark each time the remark button is pressed on the side sheet.
     */
    private var remarkStr: String = ""

    /**
     * Lists products and opens the option side sheet for the chosen one. The fragment must be a
     * FragmentPosOrder, or opening the sheet does nothing.
     */
    class ProductAdapter(
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment,
        private var dataSet: ArrayList<ProductArrayList>
    ) : RecyclerView.Adapter<ProductAdapter.MyViewHolder>() {

        // Fills the product option side sheet for the product at [position], wires its keypad,
        // variation lists, remark and add-to-cart actions, then shows the sheet.
        private fun openSelectedProductSide(position: Int) {
            // Variables
            var totalQuantity = "1"
            // standardPrice is the unit price and stays fixed while the sheet is open. totalAmount
            // starts at one unit because the quantity starts at "1".
            var standardPrice = dataSet[position].price.toDouble()
            var totalAmount = dataSet[position].price.toDouble()

            // All side sheet work sits behind this check, so any other Fragment type leaves the
            // sheet closed and nothing changes.
            if (fragment is FragmentPosOrder) {
                // Side Sheet Views
                val selectedProductCode: TextView = fragment.productOptionSideSheet.findViewById(R.id.selected_product_code)
                val selectedProductName: TextView = fragment.productOptionSideSheet.findViewById(R.id.selected_product_name)
                val selectedProductPriceCurrency: TextView = fragment.productOptionSideSheet.findViewById(R.id.selected_product_price_currency)
                val selectedProductPrice: TextView = fragment.productOptionSideSheet.findViewById(R.id.selected_product_price)

                val quantityText: EditText = fragment.productOptionSideSheet.findViewById(R.id.quantity_text)

                val button0: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_0)
                val button1: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_1)
                val button2: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_2)
                val button3: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_3)
                val button4: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_4)
                val button5: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_5)
                val button6: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_6)
                val button7: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_7)
                val button8: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_8)
                val button9: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_9)
                val buttonDot: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_dot)
                val buttonClear: MaterialCardView = fragment.productOptionSideSheet.findViewById(R.id.custom_button_clear)

                // Variation Array List
                val addonArrayList = arrayListOf<VariationArrayList>()
                val instructionArrayList = arrayListOf<VariationArrayList>()

                // Variation Json Array
                val variationJsonArray = dataSet[position].variationList
                // org.json getString throws if a key is missing, so every variation needs
                // category, code, name and price.
                for (i in 0 until variationJsonArray.length()) {
                    // Variation Json Object
                    val variationJsonObject = variationJsonArray.getJSONObject(i)

                    // Only the exact string "ADDON" makes an add-on. Any other category, including
                    // different case, goes to the instruction list.
                    if (variationJsonObject.getString("category") == "ADDON") {
                        addonArrayList.add(
                            VariationArrayList(
                                variationJsonObject.getString("code"),
                                variationJsonObject.getString("name"),
                                variationJsonObject.getString("price"),
                                0
                            )
                        )
                    } else {
                        instructionArrayList.add(
                            VariationArrayList(
                                variationJsonObject.getString("code"),
                                variationJsonObject.getString("name"),
                                variationJsonObject.getString("price"),
                                0
                            )
                        )
                    }

                }

                // Add-on Recycler View
                val addonRecyclerview: RecyclerView = fragment.productOptionSideSheet.findViewById(R.id.addon_recycler_view)
                // Grid Layout Variables
                val addonAdapter = VariationAdapter(addonArrayList, context, activity, fragment)
                val gridLayoutManager = GridLayoutManager(context, 2)
                addonRecyclerview.layoutManager = gridLayoutManager
                // Turns off the default item animations for this list.
                addonRecyclerview.itemAnimator = null
                addonRecyclerview.adapter = addonAdapter

                // Instruction Recycler View
                val instructionRecyclerview: RecyclerView = fragment.productOptionSideSheet.findViewById(R.id.instruction_recycler_view)
                // Grid Layout Variables
                val instructionAdapter = VariationAdapter(instructionArrayList, context, activity, fragment)
                val gridLayoutManager2 = GridLayoutManager(context, 2)
                instructionRecyclerview.layoutManager = gridLayoutManager2
                instructionRecyclerview.itemAnimator = null
                instructionRecyclerview.adapter = instructionAdapter

                // Toggle Group switching between the variation lists
                val toggleButton: MaterialButtonToggleGroup = fragment.productOptionSideSheet.findViewById(R.id.toggle_button)
                // Buttons can be checked together, and both lists are shown when they are. The
                // listener acts only when a button becomes checked, so unchecking one leaves both
                // lists' visibility as it was.
                toggleButton.addOnButtonCheckedListener { group, checkedId, isChecked ->
                    if (isChecked) {
                        if (group.checkedButtonIds.contains(R.id.instruction_button) && group.checkedButtonIds.contains(R.id.addon_button)) {
                            instructionRecyclerview.visibility = View.VISIBLE
                            addonRecyclerview.visibility = View.VISIBLE
                        } else if (group.checkedButtonIds.contains(R.id.instruction_button)) {
                            instructionRecyclerview.visibility = View.VISIBLE
                            addonRecyclerview.visibility = View.GONE
                        } else if (group.checkedButtonIds.contains(R.id.addon_button)) {
                            instructionRecyclerview.visibility = View.GONE
                            addonRecyclerview.visibility = View.VISIBLE
                        }
                    }

                }

                // Text View Variables
                val remarkText: TextView = fragment.productOptionSideSheet.findViewById(R.id.remark)

                // Button Variables
                val addRemarkButton: MaterialButton = fragment.productOptionSideSheet.findViewById(R.id.add_remark)
                val addToCartButton: MaterialButton = fragment.productOptionSideSheet.findViewById(R.id.add_to_cart_button)

                // UI Data Binding
                selectedProductCode.setText(dataSet[position].code)
                selectedProductName.setText(dataSet[position].name)
                selectedProductPrice.setText(String.format("%.2f", standardPrice))
                // Resets the keypad display to the starting quantity each time the sheet opens,
                // since the same views are reused for every product.
                quantityText.setText(totalQuantity as CharSequence?)
                remarkText.setText("")

                // Each digit key works on the string totalQuantity and then recomputes totalAmount
                // as quantity × unit price. Without a dot, the whole part takes at most four
                // digits: "1234" ignores further digits and leaves both the text and the amount
                // unchanged.
                button0.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 0
                            if (totalQuantity.length <= 3) {
                                // A lone "0" is replaced rather than appended to, so the quantity
                                // never gets a leading zero: "0" then 5 gives "5", not "05".
                                if (totalQuantity == "0") {
                                    totalQuantity = "0"
                                } else {
                                    totalQuantity += "0"
                                }
                                // The integer branch does not round. For example, "12" at a unit
                                // price of 3.50 gives 42.0.
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            // Once a dot is present, the text after it is the fraction. "12."
                            // splits into "12" and an empty string, so index 1 always exists.
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            // Caps the fraction at three digits. A fourth digit is dropped, but
                            // the amount is still recomputed and the text still refreshed.
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "0"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            // The decimal branch rounds to two places through a formatted string.
                            // For example, "0.333" at 2.00 gives 0.666, which is stored as 0.67.
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                // Keys 1 to 9 follow the same rules as 0, except that pressing them on "0"
                // replaces it with their own digit.
                button1.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 1
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "1"
                                } else {
                                    totalQuantity += "1"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "1"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button2.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 2
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "2"
                                } else {
                                    totalQuantity += "2"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "2"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button3.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 3
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "3"
                                } else {
                                    totalQuantity += "3"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "3"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button4.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 4
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "4"
                                } else {
                                    totalQuantity += "4"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "4"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button5.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 5
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "5"
                                } else {
                                    totalQuantity += "5"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "5"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button6.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 6
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "6"
                                } else {
                                    totalQuantity += "6"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "6"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button7.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 7
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "7"
                                } else {
                                    totalQuantity += "7"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "7"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button8.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 8
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "8"
                                } else {
                                    totalQuantity += "8"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "8"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                button9.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 9
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "9"
                                } else {
                                    totalQuantity += "9"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "9"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format("%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                // The dot is added only once. A second press just recomputes the amount from the
                // current text. A trailing dot such as "12." still parses as 12.0.
                buttonDot.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // .
                            totalQuantity += "."
                        }
                    }
                    totalAmount = totalQuantity.toDouble() * standardPrice
                    quantityText.setText(totalQuantity)
                }

                // Clear sets the quantity to "0", which makes the amount 0.0. The add-to-cart step
                // still gets whatever value is current when it is clicked.
                buttonClear.setOnClickListener {
                    totalQuantity = "0"
                    totalAmount = totalQuantity.toDouble() * standardPrice
                    quantityText.setText(totalQuantity)
                }

                // Remark
                addRemarkButton.setOnClickListener {
                    // Reads the fragment's remarkStr at click time, not when the sheet was filled.
                    addRemark(fragment.remarkStr, remarkText)
                }

                // Add To Cart, using the quantity and amount current at the time of the click
                addToCartButton.setOnClickListener {
                    // The two variation lists passed here are the same objects the
                    // VariationAdapters were given. The toggle group is passed along with them.
                    AddToCartClickListener(
                        totalQuantity, this, position, totalAmount, remarkText, addonArrayList, instructionArrayList, toggleButton).onClick(it)
                }

                // Side Sheet Variables
                fragment.posView.visibility = View.GONE

                // posView is hidden before the sheet is expanded, so the product grid and the
                // sheet are not shown together. This line throws if standardSideSheetBehavior was
                // never set.
                fragment.standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
