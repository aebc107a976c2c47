package my.com.jallevo.pkopitiam.elite

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

/**
 * Order screen with category tabs over a pager, a cart list, and discount and checkout actions. It
 * is its own PResultCallback, so results from the dialogs it opens come back here.
 */
class FragmentPosOrder : Fragment(), PResultCallback {

    internal lateinit var context: Context
    private lateinit var myResultCallback: PResultCallback
    private lateinit var handlerHelper: HandlerHelper

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var cartAdapter: CartAdapter

    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null

    private var categoryArrayList: ArrayList<CategoryArrayList> = arrayListOf()
    private var cartArrayList: ArrayList<CartArrayList> = arrayListOf()

    private lateinit var fragmentFrame: ConstraintLayout
    private lateinit var loadingProgress: LinearProgressIndicator
    private lateinit var tabLayout: TabLayout
    private lateinit var mainContainer: ViewPager2
    private lateinit var posView: LinearLayout
    private lateinit var productOptionSideSheet: FrameLayout
    private lateinit var closeSideSheetButton: MaterialButton
    private lateinit var seatBuzzer: TextView
    private lateinit var seatBuzzerButton: MaterialCardView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var withItemFrame: RelativeLayout
    private lateinit var subTotal: TextView
    private lateinit var subTotalCurrency: TextView
    private lateinit var discount: TextView
    private lateinit var discountCurrency: TextView
    private lateinit var serviceCharge: TextView
    private lateinit var serviceChargeCurrency: TextView
    private lateinit var tax: TextView
    private lateinit var taxCurrency: TextView
    private lateinit var totalAmt: TextView
    private lateinit var totalAmtCurrency: TextView
    private lateinit var totalRoundedAmt: TextView
    private lateinit var totalRoundedAmtCurrency: TextView
    private lateinit var cartRecyclerView: RecyclerView
    private lateinit var checkoutButton: TextView
    private lateinit var discountCard: MaterialCardView

    private var discountPerc: Double = 0.0

    private var authorizeAction = ""
    private var position = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pos_order_new, null)
        context = requireContext()
        activity = requireActivity()
        // Kept as a field so listeners hand the fragment, not the lambda, to the dialogs.
        myResultCallback = this
        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        loadingProgress = view.findViewById(R.id.loading_progress)
        tabLayout = view.findViewById(R.id.tab_layout)
        mainContainer = view.findViewById(R.id.container)

        categoryAdapter = CategoryAdapter(categoryArrayList, context, activity, this)
        mainContainer.adapter = categoryAdapter

        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = categoryAdapter.getPageTitle(position)
            tab.icon = ContextCompat.getDrawable(context, categoryAdapter.getPageIcon(position))
            mainContainer.setCurrentItem(tab.position, true)
        }


        // The pager adapter is set before this point. TabLayoutMediator.attach() throws if the
        // ViewPager2 has no adapter.
        val tabLayoutMediator = TabLayoutMediator(tabLayout, mainContainer, tabConfigurationStrategy)
        tabLayoutMediator.attach()
        posView = view.findViewById(R.id.pos_view)
        productOptionSideSheet = view.findViewById(R.id.product_option_side_sheet)
        // productOptionSideSheet must be a direct child of a CoordinatorLayout, or
        // SideSheetBehavior.from throws.
        standardSideSheetBehavior = SideSheetBehavior.from(productOptionSideSheet as FrameLayout)
        // The sheet cannot be dragged shut, so the close button is the only way out. The button
        // also restores posView.
        standardSideSheetBehavior!!.isDraggable = false
        closeSideSheetButton = view.findViewById(R.id.close_side_sheet)
        closeSideSheetButton.setOnClickListener {
            posView.visibility = View.VISIBLE
            standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_HIDDEN
        }

        seatBuzzer = view.findViewById(R.id.seat_buzzer)
        seatBuzzerButton = view.findViewById(R.id.seat_buzzer_card)

        seatBuzzerButton.setOnClickListener {
            tableTagDialog()
        }

        noItemFrame = view.findViewById(R.id.no_item_frame)
        withItemFrame = view.findViewById(R.id.with_item_frame)
        subTotal = view.findViewById(R.id.subtotal)
        subTotalCurrency = view.findViewById(R.id.subtotal_currency)
        discount = view.findViewById(R.id.discount)
        discountCurrency = view.findViewById(R.id.discount_currency)
        serviceCharge = view.findViewById(R.id.service_charge)
        serviceChargeCurrency = view.findViewById(R.id.service_charge_currency)
        tax = view.findViewById(R.id.tax)
        taxCurrency = view.findViewById(R.id.tax_currency)
        totalAmt = view.findViewById(R.id.total)
        totalAmtCurrency = view.findViewById(R.id.total_currency)
        totalRoundedAmt = view.findViewById(R.id.total_rounded)
        totalRoundedAmtCurrency = view.findViewById(R.id.total_rounded_currency)


        val params =
            RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        cartRecyclerView = view.findViewById(R.id.cart_recycler_view)
        cartAdapter = CartAdapter(cartArrayList, context, activity, this)
        val orientation = LinearLayoutManager.VERTICAL
        val verticalLayoutManager = LinearLayoutManager(context, orientation, false)
        cartRecyclerView.layoutManager = verticalLayoutManager
        cartRecyclerView.adapter = cartAdapter

        discountCard = view.findViewById(R.id.discount_card)

        discountCard.setOnClickListener {
            val jsonStr: String = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
            Log.w("JSONSTR", jsonStr)
            // An empty read means there is no saved cart, so it is treated the same as a cart with
            // no "items".
            if (jsonStr != "") {

                val cartOrder = JSONObject(jsonStr)
                // The saved cart must have an "items" key before a discount is allowed.
                if (cartOrder.has("items")) {
                    var disAmount = "0.00"
                    var disPercentage = "0.00"
                    try {
                        val cartOrder = JSONObject(jsonStr)
                        if (cartOrder.has("discount_by_percentage")) {
                            // disAmount holds the stored percentage and disPercentage the stored
                            // amount. They go into DISCOUNT_PERCENTAGE and DISCOUNT_AMOUNT in that
                            // order.
                            disAmount = cartOrder.getString("discount_by_percentage")
                        }
                        if (cartOrder.has("discount_by_amount")) {
                            disPercentage = cartOrder.getString("discount_by_amount")
                        }
                        // If no percentage is stored, or it is "0.00", the percentage falls back
                        // to discountPerc with two decimals, e.g. 12.5 becomes "12.50".
                        if (disAmount == "0.00") disAmount = String.format("%.2f", discountPerc)
                        val contentValues = ContentValues()
                        contentValues.put("DISCOUNT_PERCENTAGE", disAmount)
                        contentValues.put("DISCOUNT_AMOUNT", disPercentage)
                        authorizeAction = "DISCOUNT"

                        // ADMIN skips authorization and goes straight to the discount dialog.
                        // authorizeAction is cleared so no discount action is left pending. Every
                        // other position keeps "DISCOUNT" and must pass the authorize prompt
                        // first.
                        if (position == "ADMIN") {
                            authorizeAction = ""
                            discountDialog(
                                contentValues.get("DISCOUNT_PERCENTAGE").toString(),
                                contentValues.get("DISCOUNT_AMOUNT").toString()
                            )
                        } else {
                            authorizeDialogPrompt(contentValues)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(context, "Please add item to cart before making discount", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(context, "Please add item to cart before making discount", Toast.LENGTH_SHORT).show()
            }
        }

        checkoutButton = view.findViewById(R.id.checkout_button)
        checkoutButton.setOnClickListener {
            // The checkout gate uses the in-memory cart list, not the saved file. The file is read
            // only to check the amount.
            if (cartArrayList.size > 0) {
                val jsonStr: String = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
                try {
                    val cartOrder = JSONObject(jsonStr)
                    // A missing "after_discount_amount" throws JSONException. That is caught, and
                    // no dialog or message is shown.
                    val afterDiscountAmount = cartOrder.getString("after_discount_amount")

                    // A discount larger than the subtotal makes this negative, and checkout is
                    // blocked. Exactly zero is still allowed through.
                    if (afterDiscountAmount.toDouble() < 0) {
                        Toast.makeText(context, "Cart amount cannot be less than zero(0).", Toast.LENGTH_SHORT).show()
                    } else {
                        // myResultCallback is this fragment, so the checkout dialog reports back
                        // here.
                        val dataBottomDialogFragment = DialogFragmentCheckout.newInstance(myResultCallback)
                        dataBottomDialogFragment.show(childFragmentManager, "CHECKOUT_SCREEN")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                Toast.makeText(context, "Please add item before placing order", Toast.LENGTH_SHORT).show()

            }
        }
        retrieveProfile()
        retrieveUsers()
        retrieveProductData()
        // The host must be ActivityMain, or this cast throws. The service calls run only when
        // mService is bound at this point.
        if ((activity as ActivityMain).mService != null) {
            (activity as ActivityMain).mService!!.logTest()
            (activity as ActivityMain).mService!!.changeInstruction("May I have your order please")

        }
        return view
    }

}
