/*
 * Shows a stall's vouchers in a vertical list and lets the user download a fresh voucher set from
 * the server. When the view is created, device, stall, printer and user settings are loaded from
 * the local database into fields. The download button posts the device and stall IDs to the sync
 * endpoint and saves the returned vouchers to a local JSON file. That file is then re-read into
 * the list that the adapter shares. If the server reports the activation as no longer valid, the
 * settings are wiped and the app returns to the activation screen.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChildFragmentVoucherDetail : Fragment() {
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var handlerHelper: HandlerHelper
    private lateinit var voucherAdapter: VoucherAdapter

    /**
     * Both percentages stay at 0.0 unless the matching applied flag in the setting row reads
     * exactly "YES".
     */
    private var taxPercentage : Double = 0.0
    private var serviceChargePercentage : Double = 0.0
    private var userId = ""
    private var username = ""
    private var authorizePassword = ""
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var bluetoothPrintJobOrder = "NO"
    private var device_id = ""
    private var device_name = ""
    private var stall_id = ""
    private var bluetoothPrinter = ""
    private var networkPrinterList = ""
    private var printNoOfCopies : Int = 1
    private var pos_ip_address = ""
    private var pos_port = ""
    private var paysys_ip_address = ""
    private var paysys_port = ""

    /**
     * This exact list instance is handed to the adapter, so retrieveVoucher changes what the
     * RecyclerView shows by editing the list in place and then notifying the adapter.
     */
    private val voucherArrayList = ArrayList<VoucherArrayList>()

    private lateinit var downloadButton: MaterialButton
    private lateinit var voucherRecyclerView: RecyclerView

    companion object {
        fun newInstance() = ChildFragmentVoucherDetail()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.child_fragment_voucher_detail, null)
        // context, activity and handlerHelper must be assigned before retrieveProfile runs and
        // before any click or onResume reaches retrieveVoucher, since those calls use them.
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)
        fragmentFrame = rootView.findViewById(R.id.fragment_frame)

        var layoutParams: RecyclerView.LayoutParams= RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        )

        voucherRecyclerView = rootView.findViewById(R.id.recycler_view)
        voucherAdapter = VoucherAdapter(voucherArrayList, context, activity, this@ChildFragmentVoucherDetail)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        voucherRecyclerView.layoutManager = verticalLayoutManager
        voucherRecyclerView.setAdapter(voucherAdapter)

        downloadButton = rootView.findViewById(R.id.download_button)
        // Each tap starts its own request, dialog and coroutine; the non-cancelable dialog covers
        // the screen until that request finishes.
        downloadButton.setOnClickListener {
            retrieveDataAsync()
        }

        // This runs on the main thread before the view is returned. It fills device_id and
        // stall_id, which the download request sends.
        retrieveProfile()

        return rootView
    }

    private fun retrieveProfile(){
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val crs = posDB?.getData("select * from setting")
        if(crs != null){
            // Only the first row of the setting table is read. An empty table or a null cursor
            // leaves every field at its default.
            if (crs.count > 0) {
                if (crs.moveToFirst()) {
                    device_id = crs.getString(crs.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = crs.getString(crs.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = crs.getString(crs.getColumnIndexOrThrow("STALL_ID"))
                    taxApply = crs.getString(crs.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    if(taxApply == "YES"){
                        taxPercentage = crs.getString(crs.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = crs.getString(crs.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if(serviceChargeApply == "YES"){
                        serviceChargePercentage = crs.getString(crs.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }
                    authorizePassword = crs.getString(crs.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    bluetoothPrinter = crs.getString(crs.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinterList = crs.getString(crs.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    bluetoothPrintJobOrder = crs.getString(crs.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    // toInt fails on non-integer text such as "1.0", so the column must hold a
                    // whole number.
                    printNoOfCopies = crs.getString(crs.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
                    pos_ip_address = crs.getString(crs.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = crs.getString(crs.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = crs.getString(crs.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = crs.getString(crs.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            crs.close()
        }

        // The user table is read the same way: only its first row supplies userId and username.
        val crs1 = posDB?.getData("select * from user")
        if(crs1 != null){
            if (crs1.count > 0) {
                if (crs1.moveToFirst()) {
                    userId = crs1.getString(crs1.getColumnIndexOrThrow("USER_ID"))
                    username = crs1.getString(crs1.getColumnIndexOrThrow("NAME"))
                }
            }
            crs1.close()
        }

        // The database is closed by name after both cursors are closed, so each call to
        // retrieveProfile opens and closes it once.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    private fun retrieveDataAsync(){
        val dialogA = Dialog(context, R.style.RoundedCornersDialog)
        dialogA.setContentView(R.layout.dialog_retrieving_in_progress)
        // The dialog fills the whole window and cannot be cancelled; each branch of the coroutine
        // below dismisses it.
        dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialogA.setCancelable(false)
        dialogA.show()

        // The database is opened here on the main thread but used only by the deactivation branch.
        // The success, deactivation and JSON-error branches all close it.
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        val sharedPreferences = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        // The saved base URL, API version and script name are joined without any separator. The
        // fallback string resources are used only when a preference key is absent.
        val url = (sharedPreferences.getString(
            "general_url",
            resources.getString(R.string.url_address)
        ) + sharedPreferences.getString(
                    "api_version",
                    resources.getString(R.string.url_version)
                ) + "sync_data.php")

        val postData = JSONObject()
        postData.put("device_id", device_id)
        postData.put("stall_id", stall_id)
        postData.put("args",  "VOUCHER")

        // The network call and file write run on an IO thread. Dialog, Toast and list updates are
        // posted back to the main thread.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch(Dispatchers.IO){
            val api = handlerHelper.getApi()
            val responseData = api.httpPost(url , postData)
            // The response body is read from index 1 of what httpPost returns. Any body that is
            // not valid JSON, or lacks "activation", ends in the JSONException branch, which closes
            // the database and dismisses the dialog.
            val responseContent : String = responseData[1]
            try{
                val responseContentObj = JSONObject(responseContent)
                val activationObj : JSONObject = responseContentObj.getJSONObject("activation")
                // Any status other than "YES" takes the deactivation path, including a value such
                // as "yes" that differs only in case.
                if (activationObj.getString("status") == "YES"){
                    val allDataObj : JSONObject = responseContentObj.getJSONObject("all_data")
                    if(allDataObj.has("vouchers")){
                        val vouchers: JSONArray = allDataObj.getJSONArray("vouchers")
                        // This is the file retrieveVoucher reads. If "all_data" has no "vouchers"
                        // key, the previously saved file is left unchanged and is still reloaded
                        // below.
                        handlerHelper.getFiles().writeFile("ALL_DATA", "vouchers.json", vouchers.toString())
                    }
                    handlerHelper.closeDatabase(resources.getString(R.string.pos_db))
                    // retrieveVoucher touches the adapter, so it must run on the UI thread after
                    // the file has been written.
                    activity.runOnUiThread{
                        dialogA.dismiss()
                        Toast.makeText(context, "Products Synchronization Completed", Toast.LENGTH_SHORT).show()
                        retrieveVoucher()
                    }
                }else{
                    // Activation is no longer valid: clear the settings and go back to activation
                    posDB?.deleteAll("setting")
                    handlerHelper.closeDatabase(resources.getString(R.string.pos_db))
                    // The Handler runs on the main looper after 1000 ms, and the dialog stays up
                    // until then. Finishing the host activity after starting ActivityActivation
                    // keeps the user from navigating back into this screen.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        dialogA.dismiss()
                        Toast.makeText(context, activationObj.getString("message"), Toast.LENGTH_SHORT).show()
                        val intent = Intent(context, ActivityActivation::class.java)
                        startActivity(intent)
                        activity.finish()
                    }, 1000)
                }
            }catch(err: JSONException){
                handlerHelper.closeDatabase(resources.getString(R.string.pos_db))
                activity.runOnUiThread{
                    dialogA.dismiss()
                }
                err.printStackTrace()
            }
        }
    }

    /**
     * Rebuilds the shared list from the saved vouchers file; the list is cleared first so that
     * repeated calls do not duplicate entries.
     */
    private fun retrieveVoucher(){
        voucherArrayList.clear()

        // Load data from internal file.
        val vouchersFromJson = handlerHelper.getFiles().readFile("ALL_DATA", "vouchers.json")
        // The file content must be a JSON array. Each element needs string-readable "id", "code",
        // "name" and "amount" fields, or getString throws.
        val vouchersJsonArray = JSONArray(vouchersFromJson)

        for(i in 0 until vouchersJsonArray.length()){
            val voucherObject : JSONObject = vouchersJsonArray.getJSONObject(i)
            val id = voucherObject.getString("id")
            val code = voucherObject.getString("code")
            val name = voucherObject.getString("name")
            // The voucher's "amount" is stored in the price field of VoucherArrayList and shown in
            // the price view.
            val amount = voucherObject.getString("amount")

            voucherArrayList.add(
                VoucherArrayList(
                    id,
                    code,
                    name,
                    amount
                )
            )
        }
        // A full refresh is needed because the list was cleared and refilled in place.
        voucherAdapter.notifyDataSetChanged()
    }

    /**
     * Reloads the saved vouchers each time the fragment resumes. onCreateView has already run by
     * then, so the adapter and handlerHelper exist.
     */
    override fun onResume() {
        super.onResume()
        retrieveVoucher()
    }

    /**
     * Binds each voucher's code, name and price to a row; context, activity and fragment are
     * stored, but binding does not use them.
     */
    private class VoucherAdapter(private val list: ArrayList<VoucherArrayList>,
                                 private val context: Context,
                                 private val activity: Activity,
                                 private val fragment: Fragment)
        : RecyclerView.Adapter<VoucherAdapter.MyViewHolder>() {
        private var dataSet: ArrayList<VoucherArrayList>

        init {
            // dataSet refers to the same list the fragment edits, not a copy.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        /**
         * The views are nullable because findViewById may find nothing in the row layout. In that
         * case the safe calls skip the assignment.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.code?.text = dataSet[position].code
            holder.name?.text = dataSet[position].name
            holder.price?.text = dataSet[position].price
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * count returns the same value as getItemCount.
         */
        val count: Int
            get() = dataSet.size

        /**
         * Each holder inflates one list_voucher_detail row attached to the parent's layout params
         * but not added to it; the RecyclerView attaches it. The card view is looked up but not
         * bound.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup)
            : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_voucher_detail, parent, false)) {
            var card: MaterialCardView? = null
            var code: TextView? = null
            var name: TextView? = null
            var price: TextView? = null

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                price = itemView.findViewById(R.id.price)
            }
        }
    }

    /**
     * Plain row model built by retrieveVoucher. All values are kept as the strings read from JSON,
     * so price is displayed without formatting.
     */
    class VoucherArrayList (
        var id: String,
        var code: String,
        var name: String,
        var price: String,
    )
}
