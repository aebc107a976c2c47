/*
 * Shows the stall's products in a list that can be filtered by category, and downloads a fresh
 * product catalogue from a server on request. When the view is created, device, stall and user
 * settings are read from the pos database. The download button posts the device and stall ids to a
 * sync endpoint on a background coroutine and writes the returned categories and products to
 * cached JSON files. retreiveProduct runs on every resume and after each successful sync; it
 * rebuilds categoryList and categoryMap from those files. generateProduct then copies the selected
 * category's entries into productArrayList, the list the adapter shares.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChildFragmentProductDetail : Fragment()
{

	/**
	 * Set from STALL_SC_PERCENTAGE only when STALL_SC_APPLIED is exactly "YES"; otherwise it stays
	 * 0.00.
	 */
	private var serviceChargePercentage: Double = 0.00

	/**
	 * Set from STALL_TAX_PERCENTAGE only when STALL_TAX_APPLIED is exactly "YES"; otherwise it
	 * stays 0.00.
	 */
	private var taxPercentage: Double = 0.00

	/**
	 * Name of the category whose products are listed. It is reset to "All" on each rebuild, and
	 * generateProduct does nothing while it is empty.
	 */
	private var selectedCategory = ""

	private lateinit var categories: MaterialAutoCompleteTextView

	private lateinit var productRecyclerView: RecyclerView

	private lateinit var productAdapter: ProductAdapter

	/**
	 * Handed to ProductAdapter by reference and refilled in place rather than replaced, so the
	 * adapter sees each change after notifyDataSetChanged.
	 */
	private val productArrayList = ArrayList<ProductArrayList>()

	/**
	 * Dropdown entries: "All" first, then each category name in the order of categories.json.
	 */
	private val categoryList: ArrayList<String> = ArrayList()

	/**
	 * Keyed by category name, not id. If two categories share a name, only the later one's list
	 * remains, though both sets of products still appear under "All".
	 */
	private val categoryMap: HashMap<String, ArrayList<ProductArrayList>> = HashMap()

	/**
	 * userId and username come from the first row of the user table; authorizePassword comes from
	 * the setting row.
	 */
	private var userId: String = ""
	private var username: String = ""
	private var authorizePassword: String = ""

	/**
	 * Holds the raw STALL_SC_APPLIED value and decides whether the service charge percentage is
	 * parsed.
	 */
	private var serviceChargeApply: String = "NO"

	private var taxApply: String = "NO"

	/**
	 * Printer settings copied from the setting row. PRINT_NO_OF_COPIES is parsed with toInt, so a
	 * non-numeric value throws NumberFormatException.
	 */
	private var bluetoothPrinter: String = ""
	private var networkPrinterList: String = ""
	private var printNoOfCopies: Int = 1
	private var bluetoothPrintJobOrder: String = "NO"

	/**
	 * device_id and stall_id identify this terminal in every sync request.
	 */
	private var device_id: String = ""

	private var device_name: String = ""

	private var stall_id: String = ""

	private var pos_ip_address: String = ""

	private var pos_port: String = ""

	private var paysys_ip_address: String = ""

	private var paysys_port: String = ""

	/**
	 * Assigned in onCreateView; reading either one earlier throws
	 * UninitializedPropertyAccessException.
	 */
	internal lateinit var context: Context
	internal lateinit var activity: Activity

	private lateinit var handlerHelper: HandlerHelper

	private lateinit var downloadButton: MaterialButton

	private lateinit var fragmentFrame: FrameLayout

	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View
	{
		// Inflated with a null parent, so the root's layout attributes are not resolved against a
		// container.
		val fragmentView: View =
				inflater.inflate(R.layout.child_fragment_product_detail, null)
		context = requireContext()
		activity = requireActivity()
		// Must be created before retrieveProfile and the sync path, because both open the database
		// through it.
		handlerHelper = HandlerHelper(activity, context)
		fragmentFrame = fragmentView.findViewById(R.id.fragment_frame)
		val layoutParams: ViewGroup.LayoutParams = RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		)
		categories = fragmentView.findViewById(R.id.category)

		productRecyclerView = fragmentView.findViewById(R.id.recycler_view)
		// The adapter keeps this exact list instance, which generateProduct mutates.
		productAdapter = ProductAdapter(productArrayList, context, activity, this)
		val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		productRecyclerView.layoutManager = verticalLayoutManager
		productRecyclerView.adapter = productAdapter

		// Only the button triggers a sync; the list itself is filled from the cached files when
		// onResume calls retreiveProduct.
		downloadButton = fragmentView.findViewById(R.id.download_button)
		downloadButton.setOnClickListener {
			retrieveDataAsync()
		}
		// Runs synchronously so that device_id and stall_id are set before any sync request can be
		// sent.
		retrieveProfile()

		return fragmentView
	}

	/**
	 * Copies the first row of setting and user into fields and then closes the pos database. An
	 * empty table leaves the defaults in place, and a missing column throws
	 * IllegalArgumentException through getColumnIndexOrThrow.
	 */
	private fun retrieveProfile()
	{
		var cursor: Cursor?

		val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))
		cursor = posDB?.getData("select * from setting")
		if (cursor != null)
		{
			if (cursor.count > 0)
			{
				if (cursor.moveToFirst())
				{
					device_id = cursor.getString(cursor.getColumnIndexOrThrow(
							"DEVICE_ID"
					))
					device_name = cursor.getString(cursor.getColumnIndexOrThrow(
							"DEVICE_NAME"
					))

					stall_id = cursor.getString(cursor.getColumnIndexOrThrow(
							"STALL_ID"
					))

					taxApply = cursor.getString(cursor.getColumnIndexOrThrow(
							"STALL_TAX_APPLIED"
					))
					// The comparison is case sensitive: "yes" leaves taxPercentage at 0.00. A
					// non-numeric percentage throws NumberFormatException.
					if (taxApply == "YES")
					{
						taxPercentage =
								cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE"))
										.toDouble()
					}
					serviceChargeApply = cursor.getString(cursor.getColumnIndexOrThrow(
							"STALL_SC_APPLIED"
					))
					if (serviceChargeApply == "YES")
					{
						serviceChargePercentage =
								cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE"))
										.toDouble()
					}
					authorizePassword =
							cursor.getString(cursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
					bluetoothPrinter =
							cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
					networkPrinterList =
							cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
					bluetoothPrintJobOrder =
							cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
					printNoOfCopies =
							cursor.getString(cursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

					pos_ip_address =
							cursor.getString(cursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
					pos_port = cursor.getString(cursor.getColumnIndexOrThrow("POS_PORT"))
					paysys_ip_address =
							cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
					paysys_port = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_PORT"))
				}
			}
			// The cursor is closed whether or not a row was found.
			cursor.close()
		}

		cursor = posDB?.getData("select * from user")
		if (cursor != null)
		{
			if (cursor.count > 0)
			{
				if (cursor.moveToFirst())
				{
					userId = cursor.getString(cursor.getColumnIndexOrThrow(
							"USER_ID"
					))
					username = cursor.getString(cursor.getColumnIndexOrThrow(
							"NAME"
					))
				}
			}
			cursor.close()
		}
		// Both cursors are closed before the database is released.
		handlerHelper.closeDatabase(getString(R.string.pos_db))
	}

	private fun retrieveDataAsync()
	{
		// This full-screen, non-cancelable dialog blocks input until one of the three response
		// branches below dismisses it.
		val dialogA = Dialog(context, R.style.RoundedCornersDialog)
		dialogA.setContentView(R.layout.dialog_retrieving_in_progress)
		val window = dialogA.window!!
		window.setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		)
		dialogA.setCancelable(false)
		dialogA.show()

		// Each of the three outcomes handled below (active, inactive, malformed JSON) calls
		// closeDatabase again.
		val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

		val sharedPreferences: SharedPreferences =
				context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
		// The URL is base address + api version + "sync_data.php". Each part comes from
		// GENERAL_SETTING preferences and falls back to a string resource; no separator is
		// inserted between the parts.
		val urlString: String = sharedPreferences.getString("general_url", resources.getString(
				R.string.url_address
		))
				.toString() + sharedPreferences.getString("api_version", resources.getString(
				R.string.url_version
		)).toString() + "sync_data.php"
		val postArray: JSONObject = JSONObject()
		postArray.put("device_id", device_id)
		postArray.put("stall_id", stall_id)
		// Asks the server for product data only.
		postArray.put("args", "PRODUCT")
		val ioScope = CoroutineScope(Dispatchers.IO)
		ioScope.launch(Dispatchers.IO) {
			val api = handlerHelper.api
			val returnValue: Array<String> = api.httpPost(urlString, postArray)
			// index 1 holds the response body
			val lines = returnValue[1]

			try
			{
				val parentJsonObj = JSONObject(lines)
				val activationObj = parentJsonObj.getJSONObject("activation")
				// Any status other than "YES" takes the deactivation branch.
				if (activationObj.getString("status") == "YES")
				{
					val allDataObj = parentJsonObj.getJSONObject("all_data")
					// Each file is written only when its key is present, so a missing key leaves
					// the previously cached file unchanged.
					if (allDataObj.has("categories"))
					{
						val dataObj = allDataObj.getJSONArray("categories")
						handlerHelper.files.writeFile("ALL_DATA", "categories.json", dataObj.toString())
					}
					if (allDataObj.has("products"))
					{
						// products is an object keyed by category id, and each value is an array
						// of product objects.
						val dataObj = allDataObj.getJSONObject("products")
						handlerHelper.files.writeFile("ALL_DATA", "products.json", dataObj.toString())
					}
					handlerHelper.closeDatabase(resources.getString(R.string.pos_db))
					// UI work has to run on the main thread; retreiveProduct then re-reads the
					// files just written.
					activity.runOnUiThread { //Stuff that updates the UI
						dialogA.dismiss()
						Toast.makeText(
								context, "Products Synchronization Completed", Toast.LENGTH_SHORT
						).show()
						retreiveProduct()
					}
				}
				else
				{
					// Clearing the setting table removes the stored device and stall ids, so the
					// activation flow starts from scratch.
					posDB?.deleteAll("setting")
					handlerHelper.closeDatabase(resources.getString(R.string.pos_db))
					// After a 1000 ms delay on the main looper, the server message is shown, the
					// activation screen opens and this activity finishes.
					val handler = Handler(Looper.getMainLooper())
					handler.postDelayed({
						dialogA.dismiss()

						Toast.makeText(
								context, activationObj.getString("message"), Toast.LENGTH_SHORT
						).show()
						val activationIntent = Intent(context, ActivityActivation::class.java)
						startActivity(activationIntent)
						activity.finish()
					}, 1000)
				}
			}
			catch (e: JSONException)
			{
				handlerHelper.closeDatabase(resources.getString(R.string.pos_db))
				// On a malformed response, the database and the dialog are closed; the previously
				// cached files stay as they were and no message is shown.
				activity.runOnUiThread(
						java.lang.Runnable { //Stuff that updates the UI
							dialogA.dismiss()
						})
				e.printStackTrace()
			}
		}
	}

	/**
	 * There is no try block here, so a JSONException from reading the cached files propagates to
	 * the caller: onResume or the sync's UI-thread block.
	 */
	private fun retreiveProduct()
	{
		// All three collections are cleared first, so repeated calls on each resume do not
		// duplicate entries.
		categoryList.clear()
		categoryList.add("All")
		productArrayList.clear()
		categoryMap.clear()

		val categoriesString = handlerHelper.files.readFile("ALL_DATA", "categories.json")
		val categoriesArray = JSONArray(categoriesString)

		val productsString = handlerHelper.files.readFile("ALL_DATA", "products.json")
		val productsObject = JSONObject(productsString)

		val all: ArrayList<ProductArrayList> = ArrayList<ProductArrayList>()

		val noOfCategoryRows: Int = categoriesArray.length()
		var objCategory: JSONObject
		var categoryId: String
		for (i in 0 until noOfCategoryRows)
		{
			objCategory = categoriesArray.getJSONObject(i)
			categoryId = objCategory.getString("id")
			categoryList.add(objCategory.getString("name"))
			val tempArrayList: ArrayList<ProductArrayList> = ArrayList()
			// A category with no entry in productsObject is still listed, and it maps to an empty
			// list.
			if (productsObject.has(categoryId))
			{
				val productArray = productsObject.getJSONArray(categoryId)
				val noOfProductRows: Int = productArray.length()
				for (k in 0 until noOfProductRows)
				{
					val objProduct = productArray.getJSONObject(k)
					// The price is parsed and then formatted to two decimals, so "12.5" is shown
					// as "12.50".
					val price = objProduct.getString("price").toDouble()
					// Each product gets two separate objects, one for "All" and one for its own
					// category.
					all.add(ProductArrayList(
							objProduct.getString("id"),
							objProduct.getString("code"),
							objProduct.getString("name"),
							String.format("%.2f", price),
							objCategory.getString("name")
					))
					tempArrayList.add(ProductArrayList(
							objProduct.getString("id"),
							objProduct.getString("code"),
							objProduct.getString("name"),
							String.format("%.2f", price),
							objCategory.getString("name")
					))
				}
			}
			categoryMap[objCategory.getString("name")] = tempArrayList
		}

		// Assigned after the loop, so "All" always holds the combined list, even if a category is
		// itself named "All".
		categoryMap["All"] = all

		val categoryArray = categoryList.toTypedArray()
		categories.setSimpleItems(categoryArray)
		// The chosen category is read back from the field's text after a selection.
		categories.onItemClickListener =
				AdapterView.OnItemClickListener { adapterView, view, position, id ->
					selectedCategory = categories.text.toString()
					generateProduct()
				}
		selectedCategory = "All"
		// Passing false as the filter argument sets the text without filtering the dropdown, so
		// every category stays selectable.
		categories.setText(selectedCategory, false)
		generateProduct()
	}

	private fun generateProduct()
	{
		// An unknown category key leaves the list empty but still refreshes the adapter.
		if (selectedCategory != "")
		{
			productArrayList.clear()
			val tempArrayList = categoryMap[selectedCategory]
			if (tempArrayList != null)
			{
				val toLoop = tempArrayList.size
				for (i in 0 until toLoop) productArrayList.add(tempArrayList[i])
			}
			productAdapter.notifyDataSetChanged()
		}
	}

	/**
	 * Rebuilds the list from the cached files each time the fragment resumes, including when it is
	 * first shown.
	 */
	override fun onResume()
	{
		super.onResume()
		retreiveProduct()
	}

	/**
	 * Renders rows straight from the fragment's productArrayList, which it holds by reference.
	 */
	private class ProductAdapter internal constructor(
			list: ArrayList<ProductArrayList>,
			context: Context,
			activity: Activity,
			fragment: Fragment,
	) : RecyclerView.Adapter<ProductAdapter.MyViewHolder>()
	{
		private var dataSet: ArrayList<ProductArrayList> = ArrayList()
		private var context: Context
		private var activity: Activity
		private var fragment: Fragment

		init
		{
			this.context = context
			this.activity = activity
			this.fragment = fragment
			dataSet = list
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder
		{
			val inflater: LayoutInflater = LayoutInflater.from(parent.context)
			return MyViewHolder(inflater, parent)
		}


		override fun onBindViewHolder(holder: MyViewHolder, position: Int)
		{
			holder.code?.text = dataSet[position].code
			holder.name?.text = dataSet[position].name
			holder.categoryName?.text = dataSet[position].categoryName
			holder.price?.text = dataSet[position].price

			// Tapping a card opens DialogFragmentProductView for that product's id. It is shown
			// through the fragment's childFragmentManager under the tag "PRODUCT_VIEW", and the
			// position is the one captured at bind time.
			holder.card?.setOnClickListener {
				val dataBottomDialogFragment: DialogFragmentProductView =
						DialogFragmentProductView.newInstance(dataSet[position].id)
				dataBottomDialogFragment.show(
						fragment.childFragmentManager, "PRODUCT_VIEW"
				)
			}
		}

		override fun getItemCount(): Int
		{
			return dataSet.size
		}

		/**
		 * The row views are looked up once per holder and then reused for every bind.
		 */
		class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
				RecyclerView.ViewHolder(inflater.inflate(
						R.layout.list_product_detail, parent, false
				))
		{
			var card: MaterialCardView?
			var code: TextView?
			var name: TextView?
			var categoryName: TextView?
			var price: TextView?

			init
			{
				card = itemView.findViewById(R.id.action_card)
				code = itemView.findViewById(R.id.code)
				name = itemView.findViewById(R.id.name)
				categoryName = itemView.findViewById(R.id.category_name)
				price = itemView.findViewById(R.id.price)
			}
		}

		/**
		 * Returns the same value as getItemCount.
		 */
		val count: Int
			get() = dataSet.size
	}

	/**
	 * One product row, with the price stored as text that is already formatted for display.
	 */
	class ProductArrayList internal constructor(
			var id: String, var code: String, var name: String, var price: String,
			var categoryName: String,
	)

	companion object
	{
		fun newInstance(): ChildFragmentProductDetail
		{
			return ChildFragmentProductDetail()
		}
	}
}
