package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONObject

class FragmentPosOrder : Fragment(), PResultCallback {

    // ====================================================================================== //
    //                                        GLOBAL VARIABLES                                //
    // ====================================================================================== //

    class TableTagArrayList constructor(id: String, code: String, name: String) {
        var id   : String
        var code : String
        var name : String
        init {
            this.id   = id
            this.code = code
            this.name = name
        }
    }

    // ================ //
    // ACTIVITY         //
    // ================ //
    internal lateinit var activity: Activity

    // ================ //
    // XML INTERFACE    //
    // ================ //
    private lateinit var categoryAdapter     : CategoryAdapter
    private val categoryArrayList = arrayListOf<CategoryArrayList>()
    private val tableTagArrayList = arrayListOf<TableTagArrayList>()
    private lateinit var loadingProgress     : LinearProgressIndicator

    // ================ //
    // VARIABLES        //
    // ================ //
    private lateinit var handlerHelper   : HandlerHelper
    /**
     * These stay 0.0 unless retrieveProfile finds the matching flag set to "YES".
     */
    private var taxPercentage            : Double = 0.0
    private var serviceChargePercentage  : Double = 0.0
    private var discountPerc             : Double = 0.0

    // PROFILE VARIABLES
    private var userId                   : String              = ""
    private var username                 : String              = ""
    private var position                 : String              = ""
    private var authorizePassword        : String              = ""
    /**
     * "NO" means no service charge or tax is applied until a setting row says "YES".
     */
    private var serviceChargeApply       : String              = "NO"
    private var taxApply                 : String              = "NO"
    private var bluetoothPrinter         : String              = ""
    private var networkPrinterList       : String              = ""
    private var device_id                : String = ""
    private var device_name              : String = ""
    private var stall_id                 : String = ""
    private val adminList                : ArrayList<String>   = arrayListOf()

    // ====================================================================================== //
    //                                     LIFECYCLE FUNCTIONS                                //
    // ====================================================================================== //
    override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()
        // Calculation runs before the order is retrieved, on every return to the foreground.
        calculateCurrentOrder()
        retrieveCurrentOrder()

    }

    private fun retrieveProfile() {
        val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))
        posDB?.getData("select * from setting")?.also {
            // Only the first row is read. An empty table leaves every field at its default.
            if(it.count > 0 && it.moveToFirst()) {
                device_id = it.getString(it.getColumnIndexOrThrow("DEVICE_ID"))
                device_name = it.getString(it.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id = it.getString(it.getColumnIndexOrThrow("STALL_ID"))
                taxApply = it.getString(it.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                // The comparison is exact and case-sensitive. Any value other than "YES" leaves
                // taxPercentage unchanged, which is 0.0 on the first load.
                if(taxApply == "YES") {
                    taxPercentage = it.getString(it.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                }
                serviceChargeApply = it.getString(it.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                // Same rule as tax: the percentage is read only when the flag is exactly "YES".
                if(serviceChargeApply == "YES") {
                    serviceChargePercentage = it.getString(it.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                }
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
        // Closed only after both the setting and user queries have been read.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }


    private fun retrieveUsers() {
        // Cleared first so repeated calls don't accumulate entries.
        adminList.clear()
        val usersString = handlerHelper.getFiles().readFile(
            "ALL_DATA", "users.json")
        // The first entry always comes from the string resource, not from users.json. Entries for
        // users whose position is exactly "ADMIN" follow, with the password value added as stored
        // in the file.
        adminList.add(handlerHelper.getUtilities().md5(this.resources.getString(R.string.pcloud_pass)))
        val tempArray = JSONArray(usersString)
        for(i in 0 until tempArray.length()) {
            val userObject = tempArray.getJSONObject(i)
            if(userObject.getString("position") == "ADMIN") {
               adminList.add(userObject.getString("password"))
            }
        }
    }

    private fun retrieveProductData() {

        loadingProgress.visibility = View.VISIBLE

        // CLEAR CURRENT CATEGORY LIST
        categoryArrayList.clear()
        tableTagArrayList.clear()

        // LOAD DATA IN BACKGROUND
        val lifeCycleScope = CoroutineScope(Dispatchers.Default)
        lifeCycleScope.launch {
            try {
                // GET ALL TABLE TAGS
                val tableTagString = handlerHelper.getFiles().readFile("ALL_DATA", "table_tags.json")
                // An empty table_tags.json is skipped and leaves the tag list empty.
                // categories.json and products.json get no such check.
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

                // Index 0 is a synthetic "ALL" category with id "0". Its list object is filled
                // while the loop below runs, so it ends up holding every product from every
                // category.
                val allProductArrayList = arrayListOf<ProductArrayList>()
                categoryArrayList.add(
                    CategoryArrayList(
                    "0", "ALL", "All", R.drawable.nut,
                    allProductArrayList
                )
                )

                // ADD ALL CATEGORIES
                for (i in 0 until categoriesArray.length()) {
                    // CATEGORY OBJECT
                    val categoryObject = categoriesArray.getJSONObject(i)
                    val categoryId = categoryObject.getString("id")

                    // PRODUCTS OF THIS CATEGORY
                    val productArrayList = arrayListOf<ProductArrayList>()

                    // A category with no key in products.json is still added below, with an empty
                    // product list.
                    if (productsObject.has(categoryId)) {
                        val productArray = productsObject.getJSONArray(categoryId)
                        for (k in 0 until productArray.length()) {
                            // PRODUCT OBJECT
                            val productObject = productArray.getJSONObject(k)
                            // Each product is built twice as two separate objects: one for the
                            // "ALL" list and one for its own category's list.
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
                    categoryArrayList.add(
                        CategoryArrayList(
                        categoryObject.getString("id"), categoryObject.getString("code"),
                        categoryObject.getString("name"), R.drawable.nut, productArrayList
                    )
                    )
                    // NOTIFY DATA ADDED
                    activity.runOnUiThread {
                        // The category was just appended, so size - 1 is its position. Index 0
                        // ("ALL") is never announced here.
                        categoryAdapter.notifyItemInserted(categoryArrayList.size - 1)
                    }
                }
                activity.runOnUiThread {
                    loadingProgress.visibility = View.GONE
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                activity.runOnUiThread {
                    loadingProgress.visibility = View.GONE
                }
            }
        }
    }

}
