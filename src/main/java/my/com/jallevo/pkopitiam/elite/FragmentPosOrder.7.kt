package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.card.MaterialCardView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Order screen with category pages, a product grid per category and the cart list.
 */
class FragmentPosOrder : Fragment(), PResultCallback {

    lateinit var context: Context
    lateinit var activity: Activity

    /**
     * Names the action waiting on authorization; empty means none.
     */
    private var authorizeAction: String = ""

    /**
     * Role of the current user; "ADMIN" skips the authorization prompt when deleting a cart line.
     */
    private var position: String = ""

    private class CategoryAdapter(
        private val list: ArrayList<CategoryArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<CategoryAdapter.MyViewHolder>() {

        private var dataSet: ArrayList<CategoryArrayList> = ArrayList()

        init {
            // The list passed in is held by reference, so the caller's later edits show here after
            // a notify call.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Inflate the layout, initialize the View Holder
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Each bind installs a fresh ProductAdapter, so views pooled for the previous category
            // are dropped.
            holder.recyclerView?.recycledViewPool!!.clear()

            val productAdapter = ProductAdapter(dataSet[position].productList, context, activity, fragment)
            // Products are laid out five per row.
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
         * Throws if position is outside the list.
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
                recyclerView = itemView.findViewById(R.id.list_recycler_view) as RecyclerView?
            }
        }

    }

    class CategoryArrayList constructor(
        var id: String,
        var code: String,
        var name: String,
        var icon: Int,
        var productList: ArrayList<ProductArrayList>
    )

    /**
     * Fragments, titles and icons are kept in three parallel lists that addFragment grows
     * together, so one index addresses all three.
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
                openSelectedProductSide(position)
            }
        }

        override fun getItemCount(): Int { //Returns the number of items in the data set held by the adapter.
            return dataSet.size
        }

        fun getCount():Int{
            return dataSet.size
        }

    }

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
            holder.quantity?.setText("X" + dataSet[position].productQuantity)
            holder.code?.setText(dataSet[position].productCode)
            holder.name?.setText(dataSet[position].productName)
            holder.price?.setText(dataSet[position].productPrice)
            // Always shows two decimals in the default locale, e.g. 12.5 becomes "12.50".
            holder.amount?.setText(String.format("%.2f", dataSet[position].productAmount))

            if (dataSet[position].remark != "") {
                holder.remark?.setText("*" + dataSet[position].remark)
                holder.remark?.visibility = View.VISIBLE
            } else {
                // GONE must also be set here, since a recycled holder may still show the previous
                // line's remark.
                holder.remark?.visibility = View.GONE
            }

            // Holders are recycled, so old variation rows are removed first; otherwise rows from
            // an earlier cart line would pile up.
            holder.variationLayout?.removeAllViews()
            val size:Int = dataSet[position].productVariation.length()
            for (i in 0 until size) {
                val varObj: JSONObject = dataSet[position].productVariation.getJSONObject(i)
                // With a null parent, the layout_* attributes on the inflated root are not
                // applied.
                val view = fragment.layoutInflater.inflate(R.layout.list_cart_variation, null)
                val name: TextView = view.findViewById(R.id.var_name) as TextView
                val quantity: TextView = view.findViewById(R.id.var_quantity) as TextView
                val amtCurrency: TextView = view.findViewById(R.id.var_amount_currency) as TextView
                val amount: TextView = view.findViewById(R.id.var_amount) as TextView

                // getString throws JSONException if var_name, var_quantity or var_amount is
                // missing from an entry.
                name.setText(varObj.getString("var_name"))
                quantity.setText("X" + varObj.getString("var_quantity"))
                // Only the exact string "0.00" hides the amount and its currency label; any other
                // text, such as "0", is still shown.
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
                    // fragment.position is the fragment's role string, not the row index that
                    // onBindViewHolder's own position parameter shadows. An ADMIN goes straight to
                    // the reject-reason dialog with no pending action; every other role must first
                    // pass authorizeDialogPrompt.
                    if (fragment.position == "ADMIN") {
                        fragment.authorizeAction = ""
                        fragment.rejectReasonDialog(position)
                    } else {
                        val inputData = ContentValues()
                        inputData.put("position", position)
                        // authorizeAction is set before the prompt so the authorization result
                        // knows this is a row delete, with the row index carried in inputData.
                        fragment.authorizeAction = "DELETE_ITEM"
                        fragment.authorizeDialogPrompt(inputData)
                    }
                }

                // Returning true consumes the long press, so it does not also count as a plain
                // click.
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
     * One cart line; productVariation holds objects with var_name, var_quantity and var_amount
     * keys.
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

}
