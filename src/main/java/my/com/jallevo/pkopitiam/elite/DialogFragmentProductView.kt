/*
 * Shows one product's details in a full-screen dialog that the user cannot cancel and that slides
 * in from the right. newInstance supplies the product id, and onCreateView binds the views and
 * sets up a vertical RecyclerView over variationArrayList. It then reads the POS settings and user
 * from the local database and looks up the product in the cached JSON files. generateProduct fills
 * the header TextViews and refills variationArrayList in place. VariationAdapter holds that same
 * list object, so one notifyDataSetChanged call is enough to show the rows.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONObject

class DialogFragmentProductView : DialogFragment() {
    companion object {
        /**
         * The id is kept in a field and in the arguments Bundle, which onCreateView reads again
         * when the system recreates the dialog. generateProduct matches it as a string against
         * each product's "id".
         */
        fun newInstance(productId:String) : DialogFragmentProductView {
            val f = DialogFragmentProductView()
            f.productId = productId
            val args = Bundle()
            args.putString("productId", productId)
            f.arguments = args
            return f
        }
    }

    /**
     * Both are set at the start of onCreateView; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var activity : Activity
    internal lateinit var context : Context

    //define variable for components
    private lateinit var productCode : TextView
    private lateinit var productName : TextView
    private lateinit var productDesc : TextView
    private lateinit var productPrice : TextView
    private lateinit var categoryName : TextView
    private lateinit var closeButton : MaterialButton
    private lateinit var handlerHelper : HandlerHelper

    /**
     * One row of the variation list; price is kept as the raw JSON string and is shown
     * unformatted, unlike the product price.
     */
    class VariationArrayList(var code:String, var name:String, var price:String, var categoryName:String) {}
    /**
     * This list object is shared with VariationAdapter, so it must be changed in place (clear/add)
     * and never reassigned, or the adapter would keep showing the old list.
     */
    private var variationArrayList : ArrayList<VariationArrayList> = ArrayList()
    /**
     * Stays empty until newInstance or the arguments Bundle sets it; an empty id matches no
     * product, leaving the list empty.
     */
    private var productId = ""
    private var userId = ""
    private var username = ""
    private var authorizePassword =""
    /**
     * The tax and service charge flags are compared to the exact string "YES"; the percentages are
     * read only in that case and otherwise stay 0.0.
     */
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var taxPercentage = 0.0
    private var serviceChargePercentage = 0.0
    private var bluetoothPrinter = ""
    private var networkPrinterList = ""
    private var printNoOfCopies = 1
    private var bluetoothPrintJobOrder = "NO"
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    private var pos_ip_address = ""
    private var pos_port = ""
    private var paysys_ip_address = ""
    private var paysys_port = ""
    private var isRequiredSettlement = "YES"
    private var settlementNo = ""
    private var edcHostNo = ""
    private var edcTransactionTrace = ""
    private var edcAmount = ""


    private lateinit var variationAdapter : VariationAdapter
    private lateinit var variationRecyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflated with a null root, so the layout's own root layout params are dropped; the
        // window size comes from onCreateDialog and onStart instead.
        val view = inflater.inflate(R.layout.dialog_fragment_product_view, null)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        activity = requireActivity()
        context = requireContext()

        handlerHelper = HandlerHelper(activity, context)

        // The second argument is a default, so if the key is missing, productId keeps whatever
        // value the field already had.
        arguments?.let { productId = it.getString("productId", productId) }

        closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener { dismiss() }

        //initialize the variable
        productCode = view.findViewById(R.id.product_code)
        productName = view.findViewById(R.id.product_name)
        productDesc = view.findViewById(R.id.product_description)
        productPrice = view.findViewById(R.id.product_price)
        categoryName = view.findViewById(R.id.category_name)

        val layoutParam = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        variationRecyclerView = view.findViewById(R.id.recycler_view)
        // The adapter receives the fragment's own list reference, which is what lets
        // generateProduct update the rows without building a new adapter.
        variationAdapter = VariationAdapter(variationArrayList, context, activity,this)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        variationRecyclerView.setLayoutManager(verticalLayoutManager)
        variationRecyclerView.adapter = variationAdapter

        // The order matters: generateProduct needs handlerHelper, the TextViews and
        // variationAdapter, all of which are initialized above.
        retrieveProfile()
        generateProduct()
        return view
    }

    /**
     * Copies the first row of the setting table and the first row of the user table into fields;
     * an empty table or a null database leaves the defaults. getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is missing, and a non-numeric percentage or copy count
     * throws NumberFormatException. For example, STALL_TAX_APPLIED "YES" with STALL_TAX_PERCENTAGE
     * "6" gives taxPercentage 6.0.
     */
    private fun retrieveProfile(){
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        var checkCursor = posDB?.getData("select * from setting")

        if (checkCursor != null) {
            if (checkCursor.count > 0) {

                if (checkCursor.moveToFirst()){
                    this.device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    this.device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    this.stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))

                    this.taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))

                    if (this.taxApply == "YES"){
                        this.taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }

                    this.serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))

                    if (this.serviceChargeApply == "YES"){
                        this.serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }

                    this.authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    this.bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    this.networkPrinterList = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    this.bluetoothPrintJobOrder = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    // Parsed as an Int, so "2" gives 2 copies, while a value like "2.0" would
                    // throw.
                    printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
                    this.pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    this.pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
                    this.paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    this.paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            checkCursor.close()
        }

        // The same variable is reused for the second query only after the first cursor is closed.
        checkCursor = posDB?.getData("select * from user")

        if (checkCursor != null) {
            if (checkCursor.count > 0) {
                if (checkCursor.moveToFirst()){
                    userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USER_ID"))
                    username = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NAME"))
                }
            }
            checkCursor.close()
        }

        // The database is closed by name once, after both cursors are done.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * categories.json is read as an array of objects with "id" and "name", and products.json as an
     * object keyed by category id, each value an array of products. Every category is scanned; if
     * the id is found nowhere, the TextViews keep their layout text and the list stays empty. A
     * missing file key or a malformed JSON value throws JSONException.
     */
    private fun generateProduct(){
        var categoryId = ""

        // Cleared first so that calling this again replaces the rows instead of appending
        // duplicates.
        this.variationArrayList.clear()

        val categoryFileData = handlerHelper.files.readFile("ALL_DATA", "categories.json")
        var jsonArrayCategory = JSONArray(categoryFileData)
        val productFileData = handlerHelper.files.readFile("ALL_DATA", "products.json")
        var jsonObjectProduct = JSONObject(productFileData)

        for (i in 0 until jsonArrayCategory.length()) {
            var jsonObjectCategory = jsonArrayCategory.getJSONObject(i)

            categoryId = jsonObjectCategory.getString("id")

            // Categories with no entry in products.json are skipped rather than making
            // getJSONArray throw.
            if (jsonObjectProduct.has(categoryId)) {
                val jsonArrayOfObjectProduct = jsonObjectProduct.getJSONArray(categoryId)

                for (k in 0 until jsonArrayOfObjectProduct.length()) {

                    val jsonObjectItem = jsonArrayOfObjectProduct.getJSONObject(k)

                    // The ids are compared as strings, so "12" and "012" do not match.
                    if (jsonObjectItem.getString("id") == this.productId){
                        val price = jsonObjectItem.getString("price").toDouble()

                        this.productCode.text = jsonObjectItem.getString("code")
                        this.productName.text = jsonObjectItem.getString("name")
                        this.productDesc.text = jsonObjectItem.getString("description")
                        // Two decimals in the default locale: a price of "3.5" shows as "3.50",
                        // and some locales use a comma as the separator.
                        this.productPrice.text = String.format("%.2f", price)
                        this.categoryName.text = jsonObjectCategory.getString("name")

                        // Each product must carry a variation_list array, even an empty one, or
                        // getJSONArray throws.
                        var jsonArrayVariation = jsonObjectItem.getJSONArray("variation_list")

                        for (v in 0 until jsonArrayVariation.length()) {
                            val jsonObjectVariation = jsonArrayVariation.getJSONObject(v)

                            this.variationArrayList.add(
                                VariationArrayList(
                                    code = jsonObjectVariation.getString("code"),
                                    name = jsonObjectVariation.getString("name"),
                                    price = jsonObjectVariation.getString("price"),
                                    categoryName = jsonObjectVariation.getString("category")
                                )
                            )
                        }

                        // This only leaves the current category's product loop; the outer loop
                        // keeps going, so the same id under a later category would overwrite the
                        // text and add more rows.
                        break
                    }

                }
            }
        }

        // Called once, after all rows are added, so the RecyclerView redraws from the refilled
        // shared list.
        this.variationAdapter.notifyDataSetChanged()
    }

    /**
     * Shows each VariationArrayList as one list_variation_detail row, in list order.
     */
    private class VariationAdapter(private val list: ArrayList<VariationArrayList>, private val context: Context, private val activity : Activity, private val fragment : Fragment) :
        RecyclerView.Adapter<VariationAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<VariationArrayList>()

        init {
            // dataSet is the same object as the fragment's variationArrayList, not a copy.
            this.dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.list_variation_detail, parent, false)) {
            /**
             * These are nullable, so if the row layout lacks an id, the safe calls in
             * onBindViewHolder skip that field instead of crashing.
             */
            var code: TextView? = itemView.findViewById(R.id.code)
            var name: TextView? = itemView.findViewById(R.id.name)
            var categoryName: TextView? = itemView.findViewById(R.id.category_name)
            var price: TextView? = itemView.findViewById(R.id.price)
            var card: MaterialCardView? = itemView.findViewById(R.id.action_card)
        }

        // Method to connect the our defined cardview
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VariationAdapter.MyViewHolder {
            var inflater = LayoutInflater.from(parent.context)

            return VariationAdapter.MyViewHolder(inflater, parent)
        }

        // Method to connect the data to the cardview
        override fun onBindViewHolder(holder: VariationAdapter.MyViewHolder, position: Int) {
            holder.code?.text = dataSet[position].code
            holder.name?.text = dataSet[position].name
            holder.categoryName?.text = dataSet[position].categoryName
            holder.price?.text = dataSet[position].price
            holder.card?.setOnClickListener {}
        }

        //for total item of cardview
        override fun getItemCount(): Int = dataSet.size

        fun getCount(): Int {
            return dataSet.size
        }

    }

    /**
     * Both the Dialog and the fragment are marked non-cancelable, so back presses and touches
     * outside do not close it; only close_button calls dismiss.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.setCancelable(false)
        this.isCancelable = false
        // A transparent window background lets the layout's own shapes show without the default
        // dialog frame.
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The slide-in style is set on the window attributes before the dialog is shown, so it
        // applies when the dialog enters.
        dialog?.getWindow()!!.getAttributes().windowAnimations = R.style.DialogSlideInRight

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Repeated here, after super.onStart once the dialog has its content view, so the window
        // keeps filling the screen.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
