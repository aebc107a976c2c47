/*
 * Runs a point-of-sale ordering screen: the fragment sets up category, product and cart lists plus
 * a cart side sheet, and ProductAdapter opens a bottom sheet on each product tap where quantity,
 * variations and a remark are chosen. onCreateView wires the views and then asks for the category
 * list and the current order. ProductAdapter reaches back into the fragment through a cast to
 * FragmentPosOrder to share its remarkStr. Each tap builds a new sheet whose quantity and total
 * live in local variables shared by its listeners, and add-to-cart passes their values at that
 * moment, with both variation lists and the toggle group, to AddToCartClickListener.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.sidesheet.SideSheetBehavior
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lateinit view fields below are assigned in onCreateView, so reading them before it runs
 * throws UninitializedPropertyAccessException.
 */
class FragmentPosOrder : Fragment(),
    PResultCallback {
    private lateinit var orderCategoryRecyclerview: RecyclerView
    private lateinit var orderProductsRecyclerview: RecyclerView
    /**
     * Starts empty; onCreateView requests the category list only while it is still empty.
     */
    private var categoryId = ""
    private lateinit var cartRecyclerview: RecyclerView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        // The cast throws ClassCastException if the attaching context is not an Activity.
        this.activity = context as Activity
        // A new HandlerHelper is created on every attach, replacing any earlier one.
        handlerHelper = HandlerHelper()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pos_order, container, false)

        // Set up submenu for Order
        orderCategoryRecyclerview = view.findViewById(R.id.order_category_recyclerview)
        orderProductsRecyclerview = view.findViewById(R.id.order_products_recyclerview)

        // RecyclerView holding the items in the cart
        cartRecyclerview = view.findViewById(R.id.cart_recyclerview)

        // Create cart offcanvas
        val sideSheet = view.findViewById<FrameLayout>(R.id.cartSheet)
        val behavior = SideSheetBehavior.from(sideSheet)
        // The cart sheet starts hidden and may be hidden again after it is opened.
        behavior.state = SideSheetBehavior.STATE_HIDDEN
        behavior.isHideable = true
        // Width is 40% of the screen, truncated by toInt; for example a 1080 px wide screen gives
        // 432 px.
        sideSheet.layoutParams.width = ((context!!.resources.displayMetrics.widthPixels)*0.4).toInt()
        // SideSheetBehavior.from returns the behavior already attached to the view, so this field
        // holds the same object as behavior above.
        standardSideSheetBehavior = SideSheetBehavior.from(sideSheet)

        posView = view.findViewById(R.id.posView)

        val buttonShowCart = view.findViewById<MaterialButton>(R.id.button_show_cart)
        buttonShowCart.setOnClickListener {
            // Opening the cart also hides posView, so the two do not show at the same time.
            behavior.state = SideSheetBehavior.STATE_EXPANDED
            posView.visibility = View.GONE
        }

        // Load category and products
        if (categoryId == "") {
            retrieveCategoriesList()
        }

        // Set only when the RecyclerView has no layout manager yet, giving a grid of four columns.
        if (orderProductsRecyclerview.layoutManager == null) {
            orderProductsRecyclerview.layoutManager = GridLayoutManager(view.context, 4)
        }

        // Set up order
        retrieveCurrentOrder()

        return view
    }

    /**
     * Being nested rather than inner, the adapter reaches the fragment only through the fragment
     * parameter; the casts to FragmentPosOrder below throw if any other fragment type is passed.
     */
    class ProductAdapter(
        private val list: ArrayList<ProductArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ProductAdapter.MyViewHolder>() {

        /**
         * Code, name and price are shown as the stored strings; the safe calls skip any holder
         * view that is null. The click listener keeps the position from this bind.
         */
        override fun onBindViewHolder(
            holder: MyViewHolder,
            position: Int
        ) {
            val code = holder.code
            code?.text = dataSet[position].code
            val name = holder.name
            name?.text = dataSet[position].name
            val price = holder.price
            price?.text = dataSet[position].price

            // Every tap builds a new sheet with new local state, so quantity restarts at "0" and
            // both variation lists are rebuilt.
            holder.card?.setOnClickListener {
                var quantity = "0"
                var total = 0.00
                val addonArrayList: ArrayList<VariationArrayList> = arrayListOf()
                val instructionArrayList: ArrayList<VariationArrayList> = arrayListOf()

                // Total is quantity × price. The chosen variations are stored with their own
                // var_amount, which the cart adds to it. Example: price "4.50", quantity 2 gives
                // 9.00. Because quantity is rebuilt with Double.toString, it reads "1.0" rather
                // than "1" after the first tap.
                fun calculateTotal(quantityItem: String) {
                    quantity = quantityItem
                    total = quantity.toDouble() * dataSet[position].price.toDouble()
                }

                // Load sheet
                val inflater = fragment.layoutInflater
                // Inflated without a parent because setContentView below gives the view its
                // container.
                val dialogView = inflater.inflate(R.layout.sheet_product, null)
                val sheet = BottomSheetDialog(context, R.style.RoundedCornersDialog)
                sheet.setContentView(dialogView)

                // Assign the value
                val categoryName = dialogView.findViewById<TextView>(R.id.category_name)
                // For example code "A1", name "Kopi" and id 12 give "A1 - Kopi (12)".
                categoryName.text = "${dataSet[position].code} - ${dataSet[position].name} (${dataSet[position].id})"
                val quantityInfo = dialogView.findViewById<TextView>(R.id.quantity_info)
                quantityInfo.text = quantity
                val amountInfo = dialogView.findViewById<TextView>(R.id.amount_info)
                amountInfo.text = String.format("%.2f", total)
                val toggleButton = dialogView.findViewById<MaterialButtonToggleGroup>(R.id.toggle_button)

                // Quantity controls
                val plusButton = dialogView.findViewById<MaterialCardView>(R.id.plus)
                plusButton.setOnClickListener {
                    // From "0" this gives "1.0", then "2.0"; with price "4.50" the amount shows
                    // 4.50, then 9.00.
                    calculateTotal(quantity.toDouble().plus(1).toString())
                    quantityInfo.text = quantity
                    amountInfo.text = String.format("%.2f", total)
                }
                val minusButton = dialogView.findViewById<MaterialCardView>(R.id.minus)
                minusButton.setOnClickListener {
                    // Keeps quantity from going negative: "1.0" steps down to "0.0", and from "0"
                    // or "0.0" the tap is ignored.
                    if (quantity.toDouble() < 1.0) {
                        return@setOnClickListener
                    }
                    calculateTotal(quantity.toDouble().minus(1).toString())
                    quantityInfo.text = quantity
                    amountInfo.text = String.format("%.2f", total)
                }

                // Add onclick action listener - remark addon
                val customizeRemark = dialogView.findViewById<TextView>(R.id.customize_remark)
                customizeRemark.setOnClickListener {
                    // Passes the fragment's current remarkStr and this TextView to addRemark.
                    addRemark((fragment as FragmentPosOrder).remarkStr, customizeRemark)
                }

                // Set up the recyclerview
                if (dataSet[position].variationList.length() > 0 ) {
                    // Addon rows exist only for products with variations; the list is left empty
                    // otherwise.
                    val cartAddonRecyclerview = dialogView.findViewById<RecyclerView>(R.id.addon_cartlist_recyclerview)
                    cartAddonRecyclerview.isNestedScrollingEnabled = false
                    cartAddonRecyclerview.setHasFixedSize(true)
                    cartAddonRecyclerview.layoutManager =
                        LinearLayoutManager(context)
                    for (i in 0 until (dataSet[position].variationList.length())) {
                        // Each variation must hold "vcode", "vname" and "vprice"; a missing key
                        // makes JSONObject lookup throw JSONException.
                        val tempObject = dataSet[position].variationList.getJSONObject(i)
                        val varObject = JSONObject()
                        varObject.put("var_code", tempObject["vcode"])
                        varObject.put("var_name", tempObject["vname"])
                        varObject.put("var_price", tempObject["vprice"])
                        varObject.put("var_quantity", "0")
                        varObject.put("var_amount", String.format("%.2f", 0.0))
                        // Each row starts at quantity 0 and carries only code, name, price and
                        // quantity.
                        addonArrayList.add(
                            VariationArrayList(
                                varObject["var_code"].toString(),
                                varObject["var_name"].toString(),
                                varObject["var_price"].toString(),
                                varObject["var_quantity"].toString().toInt(),
                            )
                        )
                    }
                    val adapter = VariationAdapter(
                        addonArrayList,
                        context,
                        activity,
                        fragment
                    )
                    cartAddonRecyclerview.adapter = adapter
                }

                if (dataSet[position].variationList.length() > 0 ) {
                    val buttonInstruction = dialogView.findViewById<MaterialButton>(R.id.button_instruction)
                    // The instruction button is enabled only when the product has variations.
                    buttonInstruction.isEnabled = true
                    // Instruction rows are built only on the first tap, so rows are never appended
                    // to instructionArrayList twice.
                    buttonInstruction.setOnClickListener{
                        // Set up the recyclerview
                        val cartInstructionRecyclerview = dialogView.findViewById<RecyclerView>(R.id.instruction_cartlist_recyclerview)
                        // These lines run on every tap, before the guard below, so a new layout
                        // manager is set each time while the adapter stays.
                        cartInstructionRecyclerview.isNestedScrollingEnabled = false
                        cartInstructionRecyclerview.setHasFixedSize(true)
                        cartInstructionRecyclerview.layoutManager =
                            LinearLayoutManager(context)
                        if (instructionArrayList.isNotEmpty()) return@setOnClickListener
                        for (i in 0 until (dataSet[position].variationList.length())) {
                            val tempObject = dataSet[position].variationList.getJSONObject(i)
                            val varObject = JSONObject()
                            varObject.put("var_code", tempObject["vcode"])
                            varObject.put("var_name", tempObject["vname"])
                            varObject.put("var_price", tempObject["vprice"])
                            varObject.put("var_quantity", "0")
                            varObject.put("var_amount", String.format("%.2f", 0.0))
                            // Instruction rows come from the same variationList as the addon rows,
                            // but as separate objects, so quantities chosen in one list do not
                            // change the other.
                            instructionArrayList.add(
                                VariationArrayList(
                                    varObject["var_code"].toString(),
                                    varObject["var_name"].toString(),
                                    varObject["var_price"].toString(),
                                    varObject["var_quantity"].toString().toInt(),
                                )
                            )
                        }
                        val adapter = VariationAdapter(
                            instructionArrayList,
                            context,
                            activity,
                            fragment
                        )
                        cartInstructionRecyclerview.adapter = adapter
                    }
                }

                // First render with quantity "0", which shows 0.00.
                calculateTotal(quantity)
                quantityInfo.text = quantity
                amountInfo.text = String.format("%.2f", total)

                val remarkText = dialogView.findViewById<TextView>(R.id.item_remark)
                // Shows remarkStr as it is when the sheet opens.
                remarkText.text = (fragment as FragmentPosOrder).remarkStr

                // Looked up on the dialog after setContentView; if the button is not found, the
                // safe call leaves add-to-cart unwired.
                val successBtn = sheet.findViewById<MaterialButton>(R.id.add_to_cart)
                // quantity and total are captured variables, so the values passed are those at the
                // moment add-to-cart is tapped; this is the ProductAdapter.
                successBtn?.setOnClickListener { AddToCartClickListener(quantity, this, position, total, remarkText, addonArrayList, instructionArrayList, toggleButton).onClick(it) }

                val addonRecyclerview = dialogView.findViewById<RecyclerView>(R.id.addon_cartlist_recyclerview)
                val instructionRecyclerview = dialogView.findViewById<RecyclerView>(R.id.instruction_cartlist_recyclerview)
                // Checked before the listener is added, so this first check does not run it and
                // both lists keep the visibility set in the layout.
                toggleButton.check(R.id.button_addon)
                toggleButton.addOnButtonCheckedListener { group, checkedId, isChecked ->
                    if (isChecked) {
                        // Only the newly checked button acts; events with isChecked false change
                        // nothing.
                        when (checkedId) {
                            R.id.button_addon -> {
                                instructionRecyclerview.visibility = View.GONE
                                addonRecyclerview.visibility = View.VISIBLE
                            }
                            R.id.button_instruction -> {
                                addonRecyclerview.visibility = View.GONE
                                instructionRecyclerview.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                sheet.show()
            }
        }
    }
}
