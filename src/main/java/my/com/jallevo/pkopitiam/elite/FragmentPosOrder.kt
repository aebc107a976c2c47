/*
 * Takes orders: loads the catalogue into category pages, lets the user set a quantity and
 * variations for one product on a side sheet, and keeps the cart as JSON in the SALES file
 * temp_sales_1.json. Edits to items or discounts read that file, change it and write it back. Then
 * calculateCurrentOrder writes fresh totals into it, and retrieveCurrentOrder reads it on a
 * background coroutine and posts the labels and cart list to the UI thread. retrieveProfile must
 * load the tax and service-charge settings before totals are calculated. Discounts and deletions
 * need the ADMIN position or a password whose MD5 is accepted.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Order screen with category tabs over a pager, a cart list, and discount and checkout actions. It
 * is its own PResultCallback, so results from the dialogs it opens come back here.
 *
 * Shows the cart stored in the SALES temp sales file and reloads it when a checkout result
 * arrives.
 *
 * Order screen with category pages, a product grid per category and the cart list.
 *
 * Order-taking fragment. Its views and side sheet behaviour are read directly by the nested
 * ProductAdapter, which Kotlin allows because a nested class can see the outer class's private
 * members.
 */
class FragmentPosOrder : Fragment(), PResultCallback{
    /**
     * Set from requireContext() and requireActivity() at the start of onCreateView. The toasts,
     * dialogs, adapters and runOnUiThread calls here go through these, so no other method may run
     * before onCreateView.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    /**
     * Role of the logged-in user, copied by retrieveProfile from U_POSITION of the first user row.
     * The discount card and the cart long press skip the password prompt only when it equals
     * "ADMIN" exactly. It stays "" if the user table is empty.
     */
    private var position = ""

    private lateinit var posView: LinearLayout
    private lateinit var cartRecyclerView: RecyclerView
    private lateinit var categoryAdapter:CategoryAdapter
    private lateinit var loadingProgress: LinearProgressIndicator
    private lateinit var withItemFrame: RelativeLayout
    private lateinit var noItemFrame: FrameLayout
    private lateinit var mainContainer: ViewPager2
    /**
     * Holds this fragment and is handed to DialogFragmentCheckout, so the checkout result arrives
     * in sendResultValue(String) below.
     */
    private lateinit var myResultCallback: PResultCallback
    private lateinit var handlerHelper: HandlerHelper
    private lateinit var tabLayout: TabLayout
    private lateinit var fragmentFrame: ConstraintLayout
    private lateinit var cartAdapter:CartAdapter
    private lateinit var totalRoundedAmt: TextView
    private lateinit var productOptionSideSheet: FrameLayout
    /**
     * Assigned in onCreateView and dereferenced with !! by the close button and by ProductAdapter,
     * so the sheet can only be opened or closed after the view exists.
     */
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
    private lateinit var discountCard: MaterialCardView
    private lateinit var discount: TextView
    private lateinit var discountCurrency: TextView
    private lateinit var totalAmt: TextView
    private lateinit var totalAmtCurrency: TextView
    private lateinit var totalRoundedAmtCurrency: TextView
    private lateinit var checkoutButton: TextView
    private lateinit var closeSideSheetButton: MaterialButton
    /**
     * The same list object becomes CategoryAdapter's dataSet. retrieveProductData adds pages by
     * appending here and then notifying that adapter, rather than by giving the adapter a new
     * list.
     */
    private var categoryArrayList = ArrayList<CategoryArrayList>()
    /**
     * Shared by reference with CartAdapter, and retrieveCurrentOrder replaces its contents on the
     * UI thread. The checkout button judges emptiness from its size, so it reflects the last
     * reload rather than the file itself.
     */
    private var cartArrayList = ArrayList<CartArrayList>()
    private lateinit var serviceCharge: TextView
    private lateinit var serviceChargeCurrency: TextView
    /**
     * Parsed from STALL_SC_PERCENTAGE only when serviceChargeApply is "YES"; otherwise it stays
     * 0.0 and calculateCurrentOrder skips the charge anyway.
     */
    private var serviceChargePercentage = 0.0
    private lateinit var tax: TextView
    private lateinit var taxCurrency: TextView
    /**
     * Parsed from STALL_TAX_PERCENTAGE only when taxApply is "YES". It is used as a percentage of
     * the after-discount amount, so 6.0 means six per cent.
     */
    private var taxPercentage = 0.0
    /**
     * Name of the table tag chosen in the table tag dialog. TableTagAdapter writes it on each tap
     * and highlights the card with the same name, and addTableTag stores it as table_buzzer.
     * retrieveCurrentOrder overwrites it from the file, so a tap that was then cancelled is lost
     * on the next reload.
     */
    private var selectedSeatBuzzer = ""
    private lateinit var seatBuzzerButton: MaterialCardView
    private lateinit var seatBuzzer: TextView
    private lateinit var subTotal: TextView
    private lateinit var subTotalCurrency: TextView
    /**
     * Filled from table_tags.json inside the background coroutine of retrieveProductData and
     * handed by reference to TableTagAdapter each time the dialog opens. A dialog opened before
     * loading finishes shows only the tags added so far.
     */
    private var tableTagArrayList = ArrayList<TableTagArrayList>()
    private var radius = 25f
    /**
     * Pending action for the password dialog: "DISCOUNT" from the discount card or "DELETE_ITEM"
     * from a cart long press. checkAuthorize reads it after a correct password and clears it
     * before opening the follow-up dialog. The ADMIN paths clear it too, since they bypass the
     * prompt.
     */
    private var authorizeAction: String = ""
    /**
     * Created by authorizeDialogPrompt and dismissed by checkAuthorize, so checkAuthorize is only
     * reachable after the prompt has been shown at least once.
     */
    private lateinit var authorizeDialog: AlertDialog
    private var userId: String =""
    private var username: String = ""
    /**
     * Compared directly with the MD5 of the typed text in checkAuthorize, so the setting column
     * must hold the hashed form, not the plain password.
     */
    private var authorizePassword: String = ""
    /**
     * These flags are strings starting at "NO", so they are compared by value rather than as
     * booleans.
     *
     * "NO" means no service charge or tax is applied until a setting row says "YES".
     */
    private var serviceChargeApply = "NO"
    /**
     * Same kind of string flag as serviceChargeApply, read from STALL_TAX_APPLIED. Any value other
     * than "YES", including "yes", leaves tax at zero.
     */
    private var taxApply = "NO"
    private var bluetoothPrinter: String = ""
    private var networkPrinterList: String = ""

    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""
    /**
     * Remark of the product currently open on the side sheet. openSelectedProductSide and a
     * successful add to cart reset it to "", and addRemark's Save sets it. It only prefills the
     * remark dialog; the cart line takes its remark from the sheet's remark TextView.
     */
    private var remarkStr: String = ""
    /**
     * Default discount percentage from STALL_DEFAULT_DISCOUNT. The discount card uses it to
     * prefill the dialog only when the cart's stored percentage is "0.00"; for example 5.0 is
     * shown as "5.00". It affects totals only after the user saves the dialog.
     */
    private var discountPerc = 0.00
    /**
     * MD5 hashes that checkAuthorize accepts in addition to authorizePassword. retrieveUsers
     * rebuilds it with the hash of a string resource first, then adds each ADMIN user's password
     * field from users.json as stored.
     */
    private var adminList = ArrayList<String>()

     /**
      * One entry of table_tags.json. name is the value stored as the cart's table_buzzer and
      * compared for the highlight, and code is shown on the card beside it.
      */
     class TableTagArrayList( id: String,code: String,name:String){
         var id: String = id
         var code: String = code
         var name: String = name

    }

    /**
     * Builds the screen in a fixed order. Context, activity and handlerHelper come first since
     * every later step uses them, then the adapters bound to the still-empty shared lists, then
     * the click listeners, and only at the end the profile, users and product loads. The cart is
     * not read here; onResume, which runs after this, calculates and shows it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pos_order_new, null)
        context = requireContext()
        activity = requireActivity()
        myResultCallback = this
        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        loadingProgress = view.findViewById(R.id.loading_progress)
        tabLayout = view.findViewById(R.id.tab_layout)
        mainContainer = view.findViewById(R.id.container)

        // The adapter starts with zero pages. Tabs appear once retrieveProductData appends
        // categories and calls notifyItemRangeInserted on the UI thread.
        categoryAdapter = CategoryAdapter(categoryArrayList, context, activity, this)
        mainContainer.adapter = categoryAdapter

        // The mediator calls this once per page to label its tab with the category name and an
        // icon resource from the adapter. It also moves the pager to that tab's index with a
        // smooth scroll.
        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            tab.text = categoryAdapter.getPageTitle(position)
            tab.icon = ContextCompat.getDrawable(context, categoryAdapter.getPageIcon(position))
            mainContainer.setCurrentItem(tab.position, true)
        }


        val tabLayoutMediator = TabLayoutMediator(tabLayout, mainContainer, tabConfigurationStrategy)
        // After attach the tab count follows the adapter's item count, so the insert notification
        // from retrieveProductData is what creates the tabs.
        tabLayoutMediator.attach()
        posView = view.findViewById(R.id.pos_view)
        productOptionSideSheet = view.findViewById(R.id.product_option_side_sheet)
        standardSideSheetBehavior = SideSheetBehavior.from(productOptionSideSheet)
        // Dragging is off, so the sheet moves only through code: openSelectedProductSide expands
        // it, and the close button and a successful add to cart hide it.
        standardSideSheetBehavior!!.isDraggable = false
        closeSideSheetButton = view.findViewById(R.id.close_side_sheet)
        closeSideSheetButton.setOnClickListener {
            // posView is hidden while the sheet is open. Showing it again here and in
            // AddToCartClickListener keeps the two in step.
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
        // The adapter gets this fragment so its long press can reach authorizeDialogPrompt and
        // rejectReasonDialog after a type check.
        cartAdapter = CartAdapter(cartArrayList, context, activity, this)
        val orientation = LinearLayoutManager.VERTICAL
        val verticalLayoutManager = LinearLayoutManager(context, orientation, false)
        cartRecyclerView.layoutManager = verticalLayoutManager
        cartRecyclerView.adapter = cartAdapter

        discountCard = view.findViewById(R.id.discount_card)

        discountCard.setOnClickListener {
            // A discount needs a cart file that is non-empty and has an "items" key; the other two
            // cases end in the same toast.
            val jsonStr: String = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
            Log.w("JSONSTR", jsonStr)
            if (jsonStr != "") {

                val cartOrder = JSONObject(jsonStr)
                if (cartOrder.has("items")) {
                    // Defaults used when the cart was never recalculated; calculateCurrentOrder
                    // normally writes both keys as two-decimal strings.
                    var storedPercentage = "0.00"
                    var storedAmount = "0.00"
                    try {
                        val cartOrder = JSONObject(jsonStr)
                        if (cartOrder.has("discount_by_percentage")) {
                            storedPercentage = cartOrder.getString("discount_by_percentage")
                        }
                        if (cartOrder.has("discount_by_amount")) {
                            storedAmount = cartOrder.getString("discount_by_amount")
                        }
                        // Only the exact text "0.00" counts as no discount, which is the form
                        // calculateCurrentOrder writes. A stored "10.00" is kept, while "0.00"
                        // with a default of 12.5 becomes "12.50".
                        if (storedPercentage == "0.00") storedPercentage = String.format("%.2f", discountPerc)
                        // The two prefill strings travel in this ContentValues through the
                        // password dialog to checkAuthorize, which reads back the same keys.
                        val contentValues = ContentValues()
                        contentValues.put("DISCOUNT_PERCENTAGE", storedPercentage)
                        contentValues.put("DISCOUNT_AMOUNT", storedAmount)
                        // Set before the role check so the password path knows what to do on
                        // success. The ADMIN path clears it again and opens the dialog directly.
                        authorizeAction = "DISCOUNT"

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
            // Emptiness is judged from cartArrayList, which retrieveCurrentOrder filled on its
            // last run.
            if (cartArrayList.size > 0) {
                val jsonStr: String = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
                try {
                    val cartOrder = JSONObject(jsonStr)
                    // after_discount_amount exists only after calculateCurrentOrder has run. If it
                    // is missing, or the file is empty, a JSONException is thrown and caught, and
                    // the click does nothing more.
                    val afterDiscountAmount = cartOrder.getString("after_discount_amount")

                    // A fixed discount larger than the subtotal makes this negative. Subtotal
                    // 10.00 with 12.00 off gives -2.00 and blocks checkout, while exactly 0.00 is
                    // let through.
                    if (afterDiscountAmount.toDouble() < 0) {
                        Toast.makeText(context, "Cart amount cannot be less than zero(0).", Toast.LENGTH_SHORT).show()
                    } else {
                        // Shown on childFragmentManager with this fragment as callback; on success
                        // the dialog reports "CHECKOUT_COMPLETED" to sendResultValue.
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
        // retrieveProfile has to run before calculateCurrentOrder, which onResume calls, because
        // it reads the tax and service-charge flags and percentages.
        retrieveProfile()
        retrieveUsers()
        retrieveProductData()
        // Assumes the host is ActivityMain; the cast throws ClassCastException under any other
        // activity. A null mService is skipped.
        if ((activity as ActivityMain).mService != null) {
            (activity as ActivityMain).mService!!.logTest()
            (activity as ActivityMain).mService!!.changeInstruction("May I have your order please")

        }
        return view
    }

    // ====================================================================================== //
    //                                     LIFECYCLE FUNCTIONS                                //
    // ====================================================================================== //
    override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()
        // Totals are recalculated into the file first so that the reload which follows shows them.
        // Swapping these two calls would display the previous totals.
        calculateCurrentOrder()
        retrieveCurrentOrder()

    }

    private fun retrieveProfile() {
        val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))
        // If getDatabase returns null, the ?. calls skip both queries and every field keeps its
        // default.
        posDB?.getData("select * from setting")?.also {
            if(it.count > 0 && it.moveToFirst()) {
                device_id = it.getString(it.getColumnIndexOrThrow("DEVICE_ID"))
                device_name = it.getString(it.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id = it.getString(it.getColumnIndexOrThrow("STALL_ID"))
                taxApply = it.getString(it.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                // Compared case-sensitively; only "YES" enables the percentage read.
                if(taxApply == "YES") {
                    taxPercentage = it.getString(it.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                }
                serviceChargeApply = it.getString(it.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if(serviceChargeApply == "YES") {
                    serviceChargePercentage = it.getString(it.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                }
                // Read whatever the flags say; it is used only to prefill the discount dialog.
                discountPerc = it.getString(it.getColumnIndexOrThrow("STALL_DEFAULT_DISCOUNT")).toDouble()
                authorizePassword = it.getString(it.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                bluetoothPrinter = it.getString(it.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                networkPrinterList = it.getString(it.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
            }
            it.close()
        }
        posDB?.getData("select * from user")?.also {
            if(it.count > 0 && it.moveToFirst()) {
                userId = it.getString(it.getColumnIndexOrThrow("USER_ID"))
                username = it.getString(it.getColumnIndexOrThrow("NAME"))
                position = it.getString(it.getColumnIndexOrThrow("U_POSITION"))
            }
            it.close()
        }
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }


    private fun retrieveUsers() {
        // Cleared first so repeated calls do not pile up duplicate hashes.
        adminList.clear()
        val usersString = handlerHelper.getFiles().readFile(
            "ALL_DATA", "users.json")
        adminList.add(handlerHelper.getUtilities().md5(this.resources.getString(R.string.pcloud_pass)))
        // An empty users.json leaves only the resource hash in the list.
        val tempArray = if (usersString != "") JSONArray(usersString) else JSONArray()
        for(i in 0 until tempArray.length()) {
            val userObject = tempArray.getJSONObject(i)
            // Only users whose position is exactly "ADMIN" contribute. Their password field is
            // added unchanged, so it matches only if users.json stores the same MD5 form that
            // checkAuthorize computes.
            if(userObject.getString("position") == "ADMIN") {
               adminList.add(userObject.getString("password"))
            }
        }
    }

    /**
     * Clears both lists on the main thread, parses table tags, categories and products on
     * Dispatchers.Default, and appends the finished category list on the UI thread in one step, so
     * the pager never sees a half-built list. Any exception, such as JSONArray("") throwing for an
     * empty categories.json, only hides the progress bar and leaves no pages.
     */
    private fun retrieveProductData() {

        loadingProgress.visibility = View.VISIBLE

        // CLEAR CURRENT CATEGORY LIST
        categoryArrayList.clear()
        // Table tags are later appended to this list from the background coroutine, not through
        // runOnUiThread.
        tableTagArrayList.clear()

        // LOAD DATA IN BACKGROUND
        val lifeCycleScope = CoroutineScope(Dispatchers.Default)
        lifeCycleScope.launch {
            try {
                // GET ALL TABLE TAGS
                val tableTagString = handlerHelper.getFiles().readFile("ALL_DATA", "table_tags.json")
                // Table tags are optional; an empty file just leaves the list empty.
                if(tableTagString != "") {
                    val tableTagArray = JSONArray(tableTagString)
                    for(i in 0 until tableTagArray.length()) {
                        val tableTagObject = tableTagArray.getJSONObject(i)
                        tableTagArrayList.add(TableTagArrayList(tableTagObject.getString("id"), tableTagObject.getString("code"), tableTagObject.getString("name")))
                    }
                }

                // FILE STRING DATA
                val categoriesString = handlerHelper.getFiles().readFile("ALL_DATA", "categories.json")

                // DATA ARRAY
                val categoriesArray = JSONArray(categoriesString)

                // FILE STRING DATA
                val productsString = handlerHelper.getFiles().readFile("ALL_DATA", "products.json")

                // DATA OBJECT
                val productsObject = JSONObject(productsString)

                // The "ALL" page holds this list. It is created before the loop and filled inside
                // it, so it ends with every product in category order.
                val allProductArrayList = arrayListOf<ProductArrayList>()
                val loadedCategoryList = ArrayList<CategoryArrayList>()
                // Index 0 is always the "ALL" page with id "0"; with 3 categories the pager ends
                // with 4 pages.
                loadedCategoryList.add(
                    CategoryArrayList(
                    "0", "ALL", "All", R.drawable.nut,
                    allProductArrayList
                )
                )

                // ADD ALL CATEGORIES
                for (i in 0 until categoriesArray.length()) {
                    // CATEGORY OBJECT
                    val categoryObject = categoriesArray.getJSONObject(i)
                    // The category id is the key into products.json and is stored on each product
                    // as categoryId.
                    val categoryId = categoryObject.getString("id")

                    // PRODUCTS OF THIS CATEGORY
                    val productArrayList = arrayListOf<ProductArrayList>()

                    // A category with no key in products.json still gets a page, just with an
                    // empty grid.
                    if (productsObject.has(categoryId)) {
                        val productArray = productsObject.getJSONArray(categoryId)
                        for (k in 0 until productArray.length()) {
                            // PRODUCT OBJECT
                            val productObject = productArray.getJSONObject(k)
                            // Two separate ProductArrayList objects are built from the same JSON
                            // object: one for the "ALL" page and one for this category.
                            allProductArrayList.add(
                                ProductArrayList(
                                productObject.getString("id"), productObject.getString("code"),
                                productObject.getString("name"), productObject.getString("price"),
                                productObject.getJSONArray("variation_list"), categoryId
                            )
                            )
                            productArrayList.add(
                                ProductArrayList(
                                productObject.getString("id"), productObject.getString("code"),
                                productObject.getString("name"), productObject.getString("price"),
                                productObject.getJSONArray("variation_list"), categoryId
                            )
                            )
                        }
                    }
                    // CATEGORY LIST
                    loadedCategoryList.add(
                        CategoryArrayList(
                        categoryObject.getString("id"), categoryObject.getString("code"),
                        categoryObject.getString("name"), R.drawable.nut, productArrayList
                    )
                    )
                }
                // NOTIFY DATA ADDED
                activity.runOnUiThread {
                    // Every category, including index 0 ("ALL"), is added and announced at once.
                    val start = categoryArrayList.size
                    // start is 0 after the clear above, so with 4 loaded pages the inserted range
                    // covers indexes 0 to 3.
                    categoryArrayList.addAll(loadedCategoryList)
                    categoryAdapter.notifyItemRangeInserted(start, loadedCategoryList.size)
                    loadingProgress.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Missing keys, bad JSON and file errors all land here.
                e.printStackTrace()
                activity.runOnUiThread {
                    loadingProgress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows a non-cancelable password dialog and keeps it in authorizeDialog so checkAuthorize can
     * close it. The ContentValues is passed unchanged to checkAuthorize. A wrong password leaves
     * the dialog open for another try, and Cancel closes it without clearing authorizeAction.
     */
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
        // Hashes the typed text with handlerHelper.utilities.md5 and compares it with the stall
        // password and each admin hash; the plain text itself is never compared.
        val pass = handlerHelper.utilities.md5(password)
        if (pass == authorizePassword || adminList.contains(pass)) {
            Toast.makeText(
                context,
                "Authorization Success", Toast.LENGTH_SHORT
            ).show()

            // Each action is cleared before its follow-up dialog opens, so one success cannot
            // trigger it twice.
            if (authorizeAction == "DISCOUNT") {
                authorizeAction = ""
                discountDialog(
                    contentValues.get("DISCOUNT_PERCENTAGE").toString(),
                    contentValues.get("DISCOUNT_AMOUNT").toString()
                )
            } else if (authorizeAction == "DELETE_ITEM") {
                authorizeAction = ""

                // CartAdapter stored the cart index as an Integer under "position"; it names an
                // entry of the cart's items array.
                val positionString = contentValues.getAsInteger("position")
                rejectReasonDialog(positionString)
            }
            // Dismissed only on success, after the follow-up dialog has already been shown.
            authorizeDialog.dismiss()
        } else {
            Toast.makeText(
                context,
                "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Both fields are prefilled from the given strings. The watcher only warns when the percentage
     * exceeds 100; Save does the real checks and writes the discount through applyDiscount.
     */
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
                // checkNullValues screens out blank text and "0". Typing "150" shows the warning,
                // while "" and "0" are ignored, and the text itself is never changed.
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
            // Text that does not parse as a number counts as 0.0, so an emptied field means no
            // discount of that kind.
            val discPerc: Double = discountPercentageText.text.toString().toDoubleOrNull() ?: 0.0
            val discAmt: Double = discountAmountText.text.toString().toDoubleOrNull() ?: 0.0

            if (discPerc > 100) {
                Toast.makeText(
                    context,
                    "Discount Teir 1 Value should be Less than 100",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Uses the sub-total label that retrieveCurrentOrder last filled from
                // before_discount_amount, not the file.
                val tempSubTotal = subTotal.text.toString().toDouble()
                // Worked example: sub-total 50.00 at 10 per cent gives 5.00 off and 45.00; taking
                // 3.00 more leaves 42.00, which is positive, so "10.00" and "3.00" are saved.
                val percentageDiscountAmount = (tempSubTotal / 100) * discPerc

                val totalAfterDiscount = tempSubTotal - percentageDiscountAmount

                val finaltotal = totalAfterDiscount - discAmt

                // Tax and service charge play no part in this check, and the result must be
                // strictly positive: 100 per cent off any sub-total gives 0 and is refused.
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
            // Remove writes zeros without any check, which calculateCurrentOrder treats as no
            // discount.
            applyDiscount("0.00", "0.00")
            dialog.dismiss()
        }
        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Read-modify-write of the cart file that changes only the two discount keys, then
     * recalculates and reloads so the labels show the new totals. An empty or malformed file makes
     * JSONObject throw a JSONException, which is caught; nothing is then written or recalculated.
     */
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

    /**
     * Asks for a reason before deleting the cart line at position. Only an exactly empty text is
     * refused, so a reason made of spaces is accepted. Cancel leaves the cart unchanged.
     */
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

    /**
     * Records the removed line in the item_rejected table, then drops it from the cart file.
     * position indexes the items array; it matches the cart list because retrieveCurrentOrder
     * builds that list from the same array in the same order. An empty file skips everything
     * except the recalculation and reload.
     */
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
                // Throws JSONException when position is out of range, for example if the file
                // changed after the list was last loaded.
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

                // Each variation's var_amount already includes its quantity, so the amounts are
                // summed without multiplying.
                for (k in 0 until variationListLength) {
                    val variationObject = variation_list.getJSONObject(k)
                    val varAmount = variationObject.getString("var_amount")

                    tempVariationAmt += varAmount.toDouble()
                }

                // Worked example: product_amount "9.00" with variations "1.00" and "0.50" gives
                // TOTAL_VARIATION_AMOUNT "1.50" and FINAL_AMOUNT "10.50".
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
                // Local date and time of the device in the default time zone.
                val currentDatetime = formatter.format(Date())

                item_db_insert.put("REJECTED_DATETIME", currentDatetime)
                item_db_insert.put("REJECTED_REASON", rejectReasonStr)
                item_db_insert.put("UPLOAD_STATUS", "NO")

                // If getDatabase returned null no row is recorded, but the item is still removed
                // below.
                posDB?.insertData(item_db_name, item_db_insert)

                // JSONArray.remove shifts later items down one place, so every index after
                // position now refers to the next item.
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

        // Runs even when the file was empty, which brings the totals and the list in line with the
        // file.
        calculateCurrentOrder()

        retrieveCurrentOrder()
    }

    /**
     * Opens a non-cancelable grid of table tags in 8 columns, and tapping a card changes
     * selectedSeatBuzzer at once. Save and Remove persist the choice through addTableTag. Cancel
     * only closes, so the changed selection stays in memory until retrieveCurrentOrder reads
     * table_buzzer again.
     */
    private fun tableTagDialog() {

        val alertDialog = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_table_tag, null)
        alertDialog.setView(dialogView)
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

            // A tag loaded from the cart by the last reload counts as selected, so Save works
            // without a new tap.
            if (selectedSeatBuzzer == "") {
                Toast.makeText(context,"Please select one(1) table tagging",Toast.LENGTH_SHORT).show()
            }
            else {
                addTableTag()
                dialog.dismiss()
            }
        }

        buttonRemove.setOnClickListener {
            // Remove stores an empty string under table_buzzer rather than deleting the key; the
            // reload then shows a blank label.
            selectedSeatBuzzer = ""
            addTableTag()
            dialog.dismiss()
        }

        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Writes selectedSeatBuzzer as table_buzzer, creating a cart file that holds only that key
     * when none exists. Such a file has no items, so discount and checkout still see an empty
     * cart. Only retrieveCurrentOrder follows, since a tag does not change totals.
     */
    private fun addTableTag() {

        // Read temp sales data
        val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")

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

        retrieveCurrentOrder()
    }

    /**
     * Recomputes every total from the items and stored discounts and writes them back into the
     * same file as two-decimal strings. Each item adds its product_amount and all its var_amount
     * values to the sub-total. With no "items" key the stored discounts are not read, and
     * everything is written as 0.00. With an empty items array the stored discounts are reset to
     * 0.00, which clears any discount once the cart empties. An empty file is left untouched.
     */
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

        if (cartString != "") {
            try {
                val cartObject = JSONObject(cartString)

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
                        discountByPercentage = 0.0
                        discountByAmount = 0.0
                    }
                }

                //******************************
                // Calculate total sales amount
                //******************************

                // Before Discount and Service Charged Amount
                // Get discount by percentage and by amount
                val percentageDiscountAmount = String.format(Locale.US, "%.2f", tempSubTotal / 100 * discountByPercentage).toDouble()
                // The percentage part is rounded to cents with Locale.US before use: 33.33 at 15
                // per cent is 4.9995, which is formatted "5.00" and parsed back as 5.00.
                tempDiscount += percentageDiscountAmount

                // After Discount and Service Charged Amount
                var tempAfterDiscount = tempSubTotal - percentageDiscountAmount
                // The fixed amount comes off after the percentage, and both are summed into
                // discount_amount: 50.00 with 10 per cent and 3.00 gives 8.00 discount and 42.00
                // after discount.
                tempDiscount += discountByAmount
                tempAfterDiscount -= discountByAmount

                // Calculate service charge
                Log.d("IS SERVICE CHARGEABLE", serviceChargeApply)
                // Service charge and tax are each taken on the after-discount amount, not on each
                // other. For 100.00 with a 10 per cent service charge and 6 per cent tax, that
                // gives 10.00 and 6.00 and a total of 116.00.
                if (serviceChargeApply == "YES") {
                    val tempSCPerAmt = String.format(Locale.US, "%.2f", tempAfterDiscount / 100 * serviceChargePercentage).toDouble()
                    tempServiceCharge = tempSCPerAmt
                }

                // Calculate tax
                Log.d("IS TAXABLE", taxApply)
                if (taxApply == "YES") {
                    val tempTaxPerAmt = String.format(Locale.US, "%.2f", tempAfterDiscount / 100 * taxPercentage).toDouble()
                    tempTax = tempTaxPerAmt
                }

                // Get final total calculation
                tempTotalAmt = tempAfterDiscount + tempServiceCharge + tempTax

                // Rounding computation
                tempTotalRounded = handlerHelper.utilities.roundingCent(tempTotalAmt)
                // The sign of the difference survives only through roundingStr. If the total is
                // 10.03 and roundingCent returns 10.00, rounding_amount is stored as "-0.03"; a
                // rounded value above the total gets no sign.
                tempTotalRounding = tempTotalRounded - tempTotalAmt
                if (tempTotalAmt > tempTotalRounded) roundingStr = "-"

                Log.d("Rounding", tempTotalRounding.toString())

                // These keys are what retrieveCurrentOrder, the discount card and the checkout
                // button read later.
                cartObject.put("before_discount_amount", String.format("%.2f", tempSubTotal))
                cartObject.put("discount_by_percentage", String.format("%.2f", discountByPercentage))
                cartObject.put("discount_by_amount", String.format("%.2f", discountByAmount))
                cartObject.put("discount_amount", String.format("%.2f", tempDiscount))
                cartObject.put("after_discount_amount", String.format("%.2f", tempAfterDiscount))
                cartObject.put("service_charge_amount",  String.format("%.2f", tempServiceCharge))
                cartObject.put("tax_amount", String.format("%.2f", tempTax))

                // Total amount before rounded
                cartObject.put("total_amount", String.format("%.2f", tempTotalAmt))
                cartObject.put("rounding_amount", roundingStr+String.format("%.2f", Math.abs(tempTotalRounding)))
                cartObject.put("total_amount_rounded",  String.format("%.2f", tempTotalRounded))

                // The whole object, items included, is written back, so any other keys in the file
                // are kept.
                handlerHelper.files.writeFile("SALES","temp_sales_1.json",cartObject.toString())
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the cart file on Dispatchers.Default and posts every view change through
     * runOnUiThread. The new cart list is built off the UI thread and swapped into cartArrayList
     * in a single UI step at the end, so the adapter never sees a partly filled list. Labels
     * change only for keys present in the file, and selectedSeatBuzzer is reset from table_buzzer
     * each time.
     */
    private fun retrieveCurrentOrder() {

        val lifeCycleScope = CoroutineScope(Dispatchers.Default)

        lifeCycleScope.launch {
            val loadedCartList = ArrayList<CartArrayList>()
            val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")

            Log.w("JSONSTR", cartString)

            if (cartString != ""){
                try {
                    // Malformed JSON jumps to the catch below. The final block still runs and
                    // empties the cart list, while the labels, frames and checkout button keep
                    // their previous state.
                    val cartObject=  JSONObject(cartString)

                    activity.runOnUiThread {
                        if (cartObject.has("table_buzzer")){
                            seatBuzzer.text = cartObject.getString("table_buzzer")
                            selectedSeatBuzzer = cartObject.getString("table_buzzer")
                        } else {
                            seatBuzzer.text = ""
                            selectedSeatBuzzer = ""
                        }

                        // A missing key leaves the label showing its earlier value, so labels only
                        // change after calculateCurrentOrder has written these keys.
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

                    if (cartObject.has("items")){
                        val itemArray: JSONArray = cartObject.getJSONArray("items")

                        // Each items entry becomes one CartArrayList in file order, which is the
                        // order deleteItem relies on for its index.
                        if (itemArray.length() > 0){
                            (0 until itemArray.length())
                                .map { itemArray.getJSONObject(it) }
                                .forEach {
                                    loadedCartList.add(
                                        CartArrayList(it.getString("category_id"), it.getString("product_id"),
                                            it.getString("product_code"), it.getString("product_name"),
                                            it.getString("product_price"), it.getString("product_quantity").toDouble(),
                                            it.getString("product_amount").toDouble(), it.getJSONArray("product_variations"),
                                            it.getString("remark")))
                                }
                            activity.runOnUiThread {
                                // Checkout is enabled only when the items array has at least one
                                // entry; a missing key or an empty array disables it and shows the
                                // empty frame.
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

            // Runs in every branch, including an empty file, so the list ends up matching what was
            // loaded, which is empty when nothing could be read.
            activity.runOnUiThread {
                cartArrayList.clear()
                cartArrayList.addAll(loadedCartList)
                cartAdapter.notifyDataSetChanged()

                if (cartArrayList.size != 0){
                    // Scrolls to the last line, where newly added items are appended.
                    cartRecyclerView.smoothScrollToPosition(cartArrayList.size-1)
                }

                // Waits 300 ms and then, if the activity's mService exists, calls its checkOrder.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (((activity as ActivityMain).mService != null)){
                        (activity as ActivityMain).mService!!.checkOrder()
                    }
                }, 300)
            }
        }

    }

    /**
     * Returns true only for non-null text whose trimmed form is neither "" nor "0". " 0 " gives
     * false, while "0.0" and "00" give true.
     */
    fun checkNullValues(valueToCheck: String?): Boolean {
        return if (valueToCheck != null){
            valueToCheck.trim().let {
                it != "" && it != "0"
            }
        } else false
    }

    /**
     * Acts only on "CHECKOUT_COMPLETED"; any other string is ignored. The cart file is cleared
     * before the reload, so the list and labels are rebuilt from the cleared file.
     */
    override fun sendResultValue(value: String) {
        if (value == "CHECKOUT_COMPLETED") {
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

    /**
     * One pager page per category. Each bind makes a new ProductAdapter over that category's
     * product list and a 5-column grid, so a page's grid is rebuilt every time the pager binds it.
     */
    private class CategoryAdapter(
        private val list: ArrayList<CategoryArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<CategoryAdapter.MyViewHolder>() {

        private var dataSet: ArrayList<CategoryArrayList> = ArrayList()

        /**
         * dataSet is the same list object as the fragment's categoryArrayList.
         */
        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Inflate the layout, initialize the View Holder
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Clears cached product views left from whatever page this holder showed before, since
            // the new adapter starts fresh.
            holder.recyclerView?.recycledViewPool!!.clear()

            val productAdapter = ProductAdapter(dataSet[position].productList, context, activity, fragment)
            val gridLayoutManager = GridLayoutManager(context, 5)

            holder.recyclerView?.layoutManager = gridLayoutManager
            holder.recyclerView?.itemAnimator = null
            holder.recyclerView?.adapter = productAdapter
        }

        override fun getItemCount(): Int { //Returns the number of items in the data set held by the adapter.
            return dataSet.size
        }

        fun getCount():Int{
            return dataSet.size
        }

        /**
         * Used by the tab strategy. position must be a valid page index, as dataSet[position]
         * throws otherwise.
         */
        fun getPageTitle(position: Int): CharSequence {
            return dataSet[position].name
        }

        fun getPageIcon(position: Int): Int {
            return dataSet[position].icon
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_category, parent, false)) {
            var recyclerView: RecyclerView? = null

            init {
                // Looks up the nested product grid once per holder. The layout must contain
                // list_recycler_view, or the !! in onBindViewHolder fails.
                recyclerView = itemView.findViewById(R.id.list_recycler_view) as RecyclerView?
            }
        }

    }

    /**
     * A category page: icon is a drawable resource id, and productList is the grid's data, shared
     * by reference with the ProductAdapter that shows it.
     */
    class CategoryArrayList constructor(
        var id: String,
        var code: String,
        var name: String,
        var icon: Int,
        var productList: ArrayList<ProductArrayList>
    )

    /**
     * A FragmentStateAdapter whose pages are registered through addFragment. That method appends
     * to three parallel lists, so index i in each belongs to the same page. createFragment returns
     * the stored instance rather than building a new one.
     */
    class MyViewPagerAdapter(manager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(manager, lifecycle) {
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val titleList: MutableList<String> = ArrayList()
        private val iconList: MutableList<Int> = ArrayList()

        override fun getItemCount(): Int {
            return fragmentList.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragmentList[position]
        }

        fun addFragment(fragment: Fragment, title: String, icon: Int) {
            fragmentList.add(fragment)
            titleList.add(title)
            iconList.add(icon)
        }

        fun getPageTitle(position: Int): CharSequence {
            return titleList[position]
        }

        fun getPageIcon(position: Int): Int {
            return iconList[position]
        }
    }

    /**
     * One grid card per product. A tap notifies the activity's mService through orderScreen and
     * opens the product option side sheet for that position.
     */
    class ProductAdapter(
        private val list: ArrayList<ProductArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ProductAdapter.MyViewHolder>() {

        private var dataSet: ArrayList<ProductArrayList> = ArrayList()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Inflate the layout, initialize the View Holder
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.code?.setText(dataSet[position].code)
            holder.name?.setText(dataSet[position].name)
            holder.price?.setText(dataSet[position].price)

            holder.card?.setOnClickListener { v ->
                val mainActivity = activity as ActivityMain
                mainActivity.mService?.orderScreen()
                // The position captured at bind time selects the product from dataSet.
                openSelectedProductSide(position)
            }
        }

        override fun getItemCount(): Int { //Returns the number of items in the data set held by the adapter.
            return dataSet.size
        }

        fun getCount():Int{
            return dataSet.size
        }

        // Fills the product option side sheet for the product at [position], wires its keypad,
        // variation lists, remark and add-to-cart actions, then shows the sheet.
        private fun openSelectedProductSide(position: Int) {
            // Variables
            var totalQuantity = "1"
            // Quantity is kept as the typed string in totalQuantity, starting at "1". totalAmount
            // is quantity times the base price only; variation prices are added per variation
            // later. Each click listener set below replaces the one from the previous opening, so
            // the closures for the previous product no longer receive clicks.
            var standardPrice = dataSet[position].price.toDouble()
            var totalAmount = dataSet[position].price.toDouble()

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
                // Variations with category "ADDON" go to the add-on list and every other category
                // to the instruction list. Each starts with quantity 0 for this opening.
                for (i in 0 until variationJsonArray.length()) {
                    // Variation Json Object
                    val variationJsonObject = variationJsonArray.getJSONObject(i)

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
                // Both grids use two columns. Their lists are also passed to
                // AddToCartClickListener, which reads the quantities the plus and minus buttons
                // set.
                val gridLayoutManager = GridLayoutManager(context, 2)
                addonRecyclerview.layoutManager = gridLayoutManager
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
                // The toggle group's listeners are added rather than set, so earlier ones are
                // cleared first to stop them piling up across openings.
                toggleButton.clearOnButtonCheckedListeners()
                toggleButton.addOnButtonCheckedListener { group, checkedId, isChecked ->
                    if (isChecked) {
                        // Only check events change visibility. Both buttons checked shows both
                        // lists, and one checked shows its own list; unchecking a button leaves
                        // the visibility as it was.
                        if (group.checkedButtonIds.contains(R.id.button_instruction) && group.checkedButtonIds.contains(R.id.button_addon)) {
                            instructionRecyclerview.visibility = View.VISIBLE
                            addonRecyclerview.visibility = View.VISIBLE
                        } else if (group.checkedButtonIds.contains(R.id.button_instruction)) {
                            instructionRecyclerview.visibility = View.VISIBLE
                            addonRecyclerview.visibility = View.GONE
                        } else if (group.checkedButtonIds.contains(R.id.button_addon)) {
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
                quantityText.setText(totalQuantity)
                remarkText.setText("")
                // Reset on each opening so a remark for the previous product is not carried over.
                fragment.remarkStr = ""

                // Integer entry: a digit is appended only while the text is at most 3 characters,
                // so the quantity tops out at 4 digits, and a lone "0" is replaced by the digit.
                // From "1", pressing 0 gives "10"; from "0", pressing 0 keeps "0".
                button0.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // 0
                            if (totalQuantity.length <= 3) {
                                if (totalQuantity == "0") {
                                    totalQuantity = "0"
                                } else {
                                    totalQuantity += "0"
                                }
                                totalAmount = totalQuantity.toDouble() * standardPrice
                                quantityText.setText(totalQuantity)
                            }
                        }
                        else -> {
                            // Decimal entry: split keeps an empty fraction after a trailing dot,
                            // so "2." becomes "2.0". At most 3 fraction digits are kept, a fourth
                            // press is ignored, and the amount is rounded to cents with Locale.US.
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "0"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                // Same rules as the 0 key: from "1" pressing 1 gives "11", from "0" it gives "1",
                // and "2.5" becomes "2.51".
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
                            // With 3 fraction digits already, as in "1.255", the digit is dropped,
                            // but totalAmount is still recomputed and the text set again.
                            var ttlQtySplit = totalQuantity.split(".").toTypedArray()
                            if (ttlQtySplit[1].length <= 2) {
                                // up to 3 decimal places
                                ttlQtySplit[1] += "1"
                            }

                            totalQuantity = "${ttlQtySplit[0]}.${ttlQtySplit[1]}"
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                                // For integer entry the amount is not rounded. "12" at 1.15 gives
                                // 13.8 up to floating-point error, and AddToCartClickListener
                                // formats it to two decimals when storing it.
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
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
                            totalAmount = String.format(Locale.US, "%.2f", totalQuantity.toDouble() * standardPrice).toDouble()
                            quantityText.setText(totalQuantity)
                        }
                    }
                }

                buttonDot.setOnClickListener {
                    when {
                        !(totalQuantity.contains(".")) -> {
                            // .
                            totalQuantity += "."
                        }
                    }
                    // A dot is appended only if none is present. "12." parses as 12.0, so the
                    // amount stays the same.
                    totalAmount = totalQuantity.toDouble() * standardPrice
                    quantityText.setText(totalQuantity)
                }

                buttonClear.setOnClickListener {
                    // Clear resets to "0" and a zero amount, and AddToCartClickListener then
                    // refuses to add.
                    totalQuantity = "0"
                    totalAmount = totalQuantity.toDouble() * standardPrice
                    quantityText.setText(totalQuantity)
                }

                // Remark
                addRemarkButton.setOnClickListener {
                    // Prefills the dialog with fragment.remarkStr, which addRemark's Save keeps in
                    // step with the sheet's remark text.
                    addRemark(fragment.remarkStr, remarkText)
                }

                // Add To Cart, using the quantity and amount current at the time of the click
                addToCartButton.setOnClickListener {
                    // The variation lists go in by reference, so the quantities set on the sheet
                    // are the ones recorded.
                    AddToCartClickListener(
                        totalQuantity, this, position, totalAmount, remarkText, addonArrayList, instructionArrayList, toggleButton).onClick(it)
                }

                // Side Sheet Variables
                fragment.posView.visibility = View.GONE

                // posView stays hidden for as long as the sheet is open.
                fragment.standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_EXPANDED
            }
        }

        /**
         * Add to cart on the product side sheet: appends the product with the quantity, amount,
         * remark and the variations picked on the sheet to the cart in SALES/temp_sales_1.json,
         * then closes the sheet and recalculates and reloads the cart.
         */
        class AddToCartClickListener(
            private val totalQuantity: String,
            private val adapter: ProductAdapter,
            private val position: Int,
            private val totalAmount: Double,
            private val remarkText: TextView,
            private val addons: ArrayList<VariationArrayList>,
            private val instructions: ArrayList<VariationArrayList>,
            private val toggleButton: MaterialButtonToggleGroup
        ) : View.OnClickListener {
            /**
             * Builds one items entry with the product fields and the quantity string. It adds
             * product_amount formatted to two decimals, the remark from the sheet, and only those
             * variations whose quantity is above zero, add-ons first. The entry is appended to the
             * cart file, which is created along with its items key when absent. The sheet is then
             * reset and hidden, and calculateCurrentOrder runs before retrieveCurrentOrder so the
             * list shows the new totals.
             */
            override fun onClick(view: View) {
                // Clear sets the quantity to "0", and a zero quantity adds nothing.
                if (totalQuantity.toDouble() == 0.0) {
                    Toast.makeText(adapter.context, "Cannot add to cart zero quantity item", Toast.LENGTH_SHORT).show()
                } else {
                    val tempObject = JSONObject()
                    tempObject.put("category_id", adapter.dataSet[position].categoryId)
                    tempObject.put("product_id", adapter.dataSet[position].id)
                    tempObject.put("product_code", adapter.dataSet[position].code)
                    tempObject.put("product_name", adapter.dataSet[position].name)
                    tempObject.put("product_price", adapter.dataSet[position].price)
                    tempObject.put("product_quantity", totalQuantity)
                    // product_amount covers only quantity times base price; calculateCurrentOrder
                    // adds the var_amount values on top.
                    val amount = String.format("%.2f", totalAmount)
                    tempObject.put("product_amount", amount)
                    tempObject.put("remark", remarkText.text.toString())
                    val varArray = JSONArray()
                    for (i in addons.indices) {
                        val dataItem: VariationArrayList = addons[i]
                        if (dataItem.quantity > 0) {
                            val varObject = JSONObject()
                            varObject.put("var_code", dataItem.code)
                            varObject.put("var_name", dataItem.name)
                            varObject.put("var_price", dataItem.price)
                            // var_amount already includes the quantity: price "1.50" with quantity
                            // 2 is stored as "3.00".
                            val varAmt = dataItem.price.toDouble() * dataItem.quantity
                            varObject.put("var_quantity", dataItem.quantity.toString())
                            val varTotal = String.format("%.2f", varAmt)
                            varObject.put("var_amount", varTotal)
                            varArray.put(varObject)
                        }
                    }
                    for (i in instructions.indices) {
                        val dataItem: VariationArrayList = instructions[i]
                        if (dataItem.quantity > 0) {
                            val varObject = JSONObject()
                            varObject.put("var_code", dataItem.code)
                            varObject.put("var_name", dataItem.name)
                            varObject.put("var_price", dataItem.price)
                            val varAmt = dataItem.price.toDouble() * dataItem.quantity
                            varObject.put("var_quantity", dataItem.quantity.toString())
                            val varTotal = String.format("%.2f", varAmt)
                            varObject.put("var_amount", varTotal)
                            varArray.put(varObject)
                        }
                    }
                    tempObject.put("product_variations", varArray)

                    // After this cast, the later adapter.fragment accesses are smart-cast to
                    // FragmentPosOrder.
                    val cartString = (adapter.fragment as FragmentPosOrder).handlerHelper.files.readFile("SALES", "temp_sales_1.json")
                    if (cartString == "") {
                        val cartObject = JSONObject()
                        val itemArray = JSONArray()
                        itemArray.put(tempObject)
                        cartObject.put("items", itemArray)
                        adapter.fragment.handlerHelper.files.writeFile("SALES", "temp_sales_1.json", cartObject.toString())
                    } else {
                        val cartObject = JSONObject(cartString)
                        // A file holding only table_buzzer has no items key, so a fresh array is
                        // used and the tag is kept.
                        var itemArray = JSONArray()
                        if (cartObject.has("items")) {
                            itemArray = cartObject.getJSONArray("items")
                        }
                        itemArray.put(tempObject)
                        cartObject.put("items", itemArray)
                        adapter.fragment.handlerHelper.files.writeFile("SALES", "temp_sales_1.json", cartObject.toString())
                    }

                    // Reset the value
                    adapter.fragment.remarkStr = ""
                    toggleButton.check(R.id.button_addon)

                    // Call back the parent to capture the shoppingcart selected
                    adapter.fragment.posView.visibility = View.VISIBLE

                    adapter.fragment.standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_HIDDEN
                    adapter.fragment.calculateCurrentOrder() // Recalculate the total
                    adapter.fragment.retrieveCurrentOrder() // Reload the shoppingcart
                }
            }
        }

        /**
         * Prefills the remark dialog with remarkString. Save puts the text into the sheet's remark
         * view, which add to cart reads, and into fragment.remarkStr, which the next dialog
         * prefills from.
         */
        private fun addRemark(remarkString: String, remark: TextView) {
            val builder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = fragment.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_remark, null)
            builder.setView(dialogView)
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()

            val remarkText = dialogView.findViewById<EditText>(R.id.remark_text)
            remarkText.setText(remarkString)
            val buttonSave = dialogView.findViewById<MaterialButton>(R.id.button_save)
            val buttonCancel = dialogView.findViewById<MaterialButton>(R.id.button_cancel)
            buttonSave.setOnClickListener{
                remark.text = remarkText.text.toString()
                if (fragment is FragmentPosOrder) fragment.remarkStr = remark.text.toString()
                dialog.dismiss()
            }
            buttonCancel.setOnClickListener{
                dialog.dismiss()
            }
        }

        class MyViewHolder(
            inflater: LayoutInflater,
            parent: ViewGroup
        ) : RecyclerView.ViewHolder(
            inflater.inflate(
                R.layout.list_product,
                parent,
                false
            )
        ) {
            var card: MaterialCardView? = null
            var code: TextView? = null
            var name: TextView? = null
            var currency: TextView? = null
            var price: TextView? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                currency = itemView.findViewById(R.id.price_currency)
                price = itemView.findViewById(R.id.price)
            }
        }

        /**
         * Lists the add-ons or instructions of the open product. plus and minus change quantity
         * directly in the shared list, stop at 0, and rebind the row so its count and highlight
         * update.
         */
        private class VariationAdapter(private val list: ArrayList<VariationArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) : RecyclerView.Adapter<VariationAdapter.MyViewHolder>() {
            private var dataSet: ArrayList<VariationArrayList> = arrayListOf()
            init {
                dataSet = list
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): MyViewHolder {
                val inflater: LayoutInflater = LayoutInflater.from(parent.context)
                return MyViewHolder(inflater, parent)        }

            override fun onBindViewHolder(
                holder: MyViewHolder,
                position: Int
            ) {
                val variationName = holder.name
                variationName?.text = dataSet[position].name
                val variationPrice = holder.price
                variationPrice?.text = dataSet[position].price
                // A row with a quantity above zero is highlighted, and zero shows a transparent
                // card.
                if (dataSet[position].quantity > 0) {
                    holder.card?.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary20)))
                } else {
                    holder.card?.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent)))
                }
                val variationAmount = holder.amount
                variationAmount?.text = dataSet[position].quantity.toString()

                holder.plus?.setOnClickListener {
                    // Changes the VariationArrayList object itself, which AddToCartClickListener
                    // reads when adding.
                    dataSet[position].quantity += 1
                    notifyItemChanged(position)
                }

                holder.minus?.setOnClickListener {
                    if (dataSet[position].quantity != 0) {
                        dataSet[position].quantity -= 1
                        notifyItemChanged(position)
                    }
                }
            }

            override fun getItemCount(): Int {
                return dataSet.size
            }

            fun getCount(): Int {
                return dataSet.size
            }

            class MyViewHolder(
                inflater: LayoutInflater,
                parent: ViewGroup
            ) : RecyclerView.ViewHolder(
                inflater.inflate(
                    R.layout.list_variation,
                    parent,
                    false
                )
            ) {
                var card: MaterialCardView? = null
                var name: TextView? = null
                var currency: TextView? = null
                var price: TextView? = null
                var plus: MaterialCardView? = null
                var minus: MaterialCardView? = null
                var amount: TextView? = null

                init {
                    card = itemView.findViewById(R.id.action_card)
                    name = itemView.findViewById(R.id.name)
                    currency = itemView.findViewById(R.id.price_currency)
                    price = itemView.findViewById(R.id.price)
                    plus = itemView.findViewById(R.id.plus)
                    minus = itemView.findViewById(R.id.minus)
                    amount = itemView.findViewById(R.id.amount)
                }
            }
        }

        /**
         * quantity is the count chosen on the current sheet, starting at 0 each time a product is
         * opened.
         */
        class VariationArrayList(var code: String, var name: String, var price: String, var quantity: Int)
    }

    /**
     * Shows each cart line from cartArrayList, which retrieveCurrentOrder replaces as a whole. A
     * long press starts deletion of that line.
     */
    private class CartAdapter(
        private val list: ArrayList<CartArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<CartAdapter.MyViewHolder>() {

        private var dataSet: ArrayList<CartArrayList> = ArrayList()

        init {
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Inflate the layout, initialize the View Holder
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The quantity is a Double, so a quantity of 2 shows as "X2.0".
            holder.quantity?.setText("X" + dataSet[position].productQuantity)
            holder.code?.setText(dataSet[position].productCode)
            holder.name?.setText(dataSet[position].productName)
            holder.price?.setText(dataSet[position].productPrice)
            holder.amount?.setText(String.format("%.2f", dataSet[position].productAmount))

            if (dataSet[position].remark != "") {
                holder.remark?.setText("*" + dataSet[position].remark)
                holder.remark?.visibility = View.VISIBLE
            } else {
                holder.remark?.visibility = View.GONE
            }

            // Holders are reused, so the variation rows of the previous line are removed before
            // this line's rows are inflated.
            holder.variationLayout?.removeAllViews()
            val size:Int = dataSet[position].productVariation.length()
            for (i in 0 until size) {
                val varObj: JSONObject = dataSet[position].productVariation.getJSONObject(i)
                val view = fragment.layoutInflater.inflate(R.layout.list_cart_variation, null)
                val name: TextView = view.findViewById(R.id.var_name) as TextView
                val quantity: TextView = view.findViewById(R.id.var_quantity) as TextView
                val amtCurrency: TextView = view.findViewById(R.id.var_amount_currency) as TextView
                val amount: TextView = view.findViewById(R.id.var_amount) as TextView

                name.setText(varObj.getString("var_name"))
                quantity.setText("X" + varObj.getString("var_quantity"))
                // A variation stored with var_amount "0.00" shows only its name and quantity. Any
                // other amount string also shows the amount and currency.
                if (varObj.getString("var_amount") != "0.00") {
                    val varAmt: String = varObj.getString("var_amount")
                    amount.setText(varAmt)
                    amount.visibility = View.VISIBLE
                    amtCurrency.visibility = View.VISIBLE
                } else {
                    amount.visibility = View.GONE
                    amtCurrency.visibility = View.GONE
                }

                holder.variationLayout?.addView(view)
            }

            holder.card?.setOnLongClickListener { v ->

                if (fragment is FragmentPosOrder) {
                    // ADMIN users go straight to the reason dialog; others pass the line index
                    // through the password dialog under "DELETE_ITEM". The index is the adapter
                    // position captured at bind time.
                    if (fragment.position == "ADMIN") {
                        fragment.authorizeAction = ""
                        fragment.rejectReasonDialog(position)
                    } else {
                        val inputData = ContentValues()
                        inputData.put("position", position)
                        fragment.authorizeAction = "DELETE_ITEM"
                        fragment.authorizeDialogPrompt(inputData)
                    }
                }

                return@setOnLongClickListener true
            }
        }

        override fun getItemCount(): Int { //Returns the number of items in the data set held by the adapter.
            return dataSet.size
        }

        fun getCount():Int{
            return dataSet.size
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_cart, parent, false)) {
            var card: MaterialCardView? = null
            var quantity: TextView? = null
            var code: TextView? = null
            var name: TextView? = null
            var price: TextView? = null
            var amount: TextView? = null
            var amountCurrency: TextView? = null
            var remark: TextView? = null
            var variationLayout: LinearLayout? = null

            init {

                card = itemView.findViewById(R.id.action_card) as MaterialCardView?
                quantity = itemView.findViewById(R.id.quantity) as TextView?
                code = itemView.findViewById(R.id.code) as TextView?
                name = itemView.findViewById(R.id.name) as TextView?
                price = itemView.findViewById(R.id.price) as TextView?
                amountCurrency = itemView.findViewById(R.id.amount_currency) as TextView?
                amount = itemView.findViewById(R.id.amount) as TextView?
                remark = itemView.findViewById(R.id.remark) as TextView?
                variationLayout = itemView.findViewById(R.id.variation_layout) as LinearLayout?
            }
        }

    }

    /**
     * One cart line as read from the file's items array. Quantity and amount are parsed to Double,
     * and productVariation is the line's product_variations array.
     */
    class CartArrayList constructor(
        var categoryId: String,
        var productId: String,
        var productCode: String,
        var productName: String,
        var productPrice: String,
        var productQuantity: Double,
        var productAmount: Double,
        var productVariation: JSONArray,
        var remark: String
    )

    /**
     * price stays a string until it is parsed. categoryId records the product's own category even
     * in the "ALL" list, and it is stored as category_id on cart lines.
     */
    class ProductArrayList(var id: String, var code: String, var name: String, var price: String, var variationList: JSONArray, var categoryId: String)

    // Binds table tags to seat cards; the card whose name matches the selected seat buzzer is highlighted.
    private class TableTagAdapter(
        private val list: ArrayList<TableTagArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment,
    ) : RecyclerView.Adapter<TableTagAdapter.MyViewHolder>() {

        /**
         * Same list object as the fragment's tableTagArrayList.
         */
        private var dataSet = ArrayList<TableTagArrayList>()

        init {
            dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.list_table_tag, parent, false)) {
            var code: TextView? = null;
            var name: TextView? = null;
            var card: MaterialCardView? = null;

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.code?.setText(dataSet[position].code)
            holder.name?.setText(dataSet[position].name)
            if (fragment is FragmentPosOrder) {
                // Highlighting compares names, not ids, so tags that share a name are highlighted
                // together.
                if (fragment.selectedSeatBuzzer == dataSet[position].name) {
                    holder.card?.backgroundTintList = ColorStateList.valueOf(context.resources.getColor(R.color.purple_500_20))
                    holder.card?.setCardBackgroundColor(context.resources.getColor(R.color.purple_500_20))
                    holder.card?.setStrokeColor(context.resources.getColor(R.color.purple_500_20))
                } else {
                    holder.card?.backgroundTintList = ColorStateList.valueOf(context.resources.getColor(android.R.color.transparent))
                    holder.card?.setCardBackgroundColor(context.resources.getColor(android.R.color.transparent))
                    holder.card?.setStrokeColor(context.resources.getColor(R.color.black50))
                }
            }
            holder.card?.setOnClickListener {
                if (fragment is FragmentPosOrder) {
                    // Sets the selection in the fragment and redraws every card so the previous
                    // highlight goes away. Nothing is written to the file until Save or Remove.
                    fragment.selectedSeatBuzzer = dataSet[position].name
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * getItemCount and getCount both return the list size.
         */
        override fun getItemCount() = getCount()

        fun getCount(): Int {
            return dataSet.size
        }
    }
}
