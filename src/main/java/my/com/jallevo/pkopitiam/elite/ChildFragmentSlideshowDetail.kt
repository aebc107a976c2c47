/*
 * Shows advertising images in a three-column grid and lets the user download a fresh set from the
 * server. onCreateView sets up the grid and the download button, then calls retrieveProfile, which
 * loads the device, stall and user settings from the local database; device_id and stall_id must
 * be loaded before a sync, because they go into the request. The download button calls
 * retrieveDataAsync, which posts to the sync endpoint, saves the returned image array to a file
 * and reloads the grid. onResume and each successful sync call retrieveImage, which refills
 * imageArrayList, the list the adapter holds by reference, and then tells the adapter it changed.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChildFragmentSlideshowDetail : Fragment() {

    companion object
    {
        fun newInstance() : ChildFragmentSlideshowDetail
        {
            return ChildFragmentSlideshowDetail()
        }
    }

    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerHelper : HandlerHelper
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var downloadButton : MaterialButton
    private lateinit var imageRecyclerView: RecyclerView
    private lateinit var imageAdapter: ImageAdapter

    /**
     * The adapter keeps this exact list as its dataSet, not a copy. Any clear or add here must be
     * followed by notifyDataSetChanged on the main thread.
     */
    private val imageArrayList = ArrayList<ImageArrayList>()
    private var userId = ""
    private var username = ""
    private var authorizePassword = ""
    /**
     * Only the exact string "YES" turns tax or service charge on; with "NO" the matching
     * percentage is never read and stays at 0.0.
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

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.child_fragment_slideshow_detail, null)
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        imageRecyclerView = view.findViewById(R.id.recycler_view)
        // The adapter gets this fragment so it can reach handlerHelper to decode images.
        imageAdapter = ImageAdapter(imageArrayList, context, activity, this)
        val gridLayoutManager = GridLayoutManager(context, 3)
        imageRecyclerView.layoutManager = gridLayoutManager
        imageRecyclerView.adapter = imageAdapter

        downloadButton = view.findViewById(R.id.download_button)
        downloadButton.setOnClickListener {
            retrieveDataAsync()
        }

        // Runs on every view creation, so the settings and user values always come from the
        // current database rows.
        retrieveProfile()

        return view
    }

    /**
     * Reads only the first row of the setting table and the first row of the user table, then
     * closes the database. If a table is missing or empty, its fields keep their defaults.
     */
    private fun retrieveProfile()
    {
        //retrieve data from setting profile
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val checkCursor = posDB?.getData("select * from setting")

        if(checkCursor != null)
        {
            if(checkCursor.count > 0)
            {
                if(checkCursor.moveToFirst())
                {
                    device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                    taxApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    if(taxApply == "YES")
                        // The percentage is stored as text, so a value like "6" becomes 6.0; a
                        // non-numeric value throws NumberFormatException.
                        taxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    serviceChargeApply = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if(serviceChargeApply == "YES")
                        serviceChargePercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    authorizePassword = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    bluetoothPrinter = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinterList = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    bluetoothPrintJobOrder = checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    // Must be an integer string, such as "2"; anything else throws
                    // NumberFormatException.
                    printNoOfCopies = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
                    pos_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }

            checkCursor.close()
        }

        val userCursor = posDB?.getData("select * from user")
        if(userCursor != null)
        {
            if(userCursor.count > 0)
            {
                if(userCursor.moveToFirst())
                {
                    userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                    username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
                }
            }

            userCursor.close()
        }

        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    private fun retrieveDataAsync()
    {
        // A full-screen modal dialog that cannot be cancelled blocks input during the sync. The
        // success, inactive and JSON-error branches each dismiss it on the main thread.
        val dialogA = Dialog(context, R.style.RoundedCornersDialog)
        dialogA.setContentView(R.layout.dialog_retrieving_in_progress)
        dialogA.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialogA.setCancelable(false)
        dialogA.show()

        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        val preference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        // Stored preferences override the built-in defaults. For example, a saved base URL plus
        // the saved version gives base + version + "sync_image.php".
        val urlStr = preference.getString("general_url", resources.getString(R.string.url_address)) +
                preference.getString("api_version", resources.getString(R.string.url_version)) +
                "sync_image.php"

        val postData = JSONObject()
        postData.put("device_id", device_id)
        postData.put("stall_id", stall_id)
        // "VOUCHER" is sent as the args value, with the device and stall ids from retrieveProfile.
        postData.put("args", "VOUCHER")

        // A new scope is created for each click and runs on the IO dispatcher. All UI work inside
        // it is sent back through runOnUiThread or a main-looper Handler.
        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch(Dispatchers.IO) {
            val result = handlerHelper.getApi().httpPost(urlStr, postData)
            // Index 1 of the httpPost result is used as the response body; it must be a JSON
            // object with an "activation" object.
            val contentStr = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                val activationJson = contentObject.getJSONObject("activation")
                // Any status other than exactly "YES" takes the deactivation branch below.
                if(activationJson.getString("status") == "YES")
                {
                    // If the response has no image_data, the old file stays, and retrieveImage
                    // below shows the previous images again.
                    if(contentObject.has("image_data"))
                    {
                        val dataArray = contentObject.getJSONArray("image_data")
                        val files = handlerHelper.getFiles()
                        // This is the same folder and file name that retrieveImage reads, so the
                        // grid shows exactly this array.
                        files.writeFile("ALL_DATA", "advertising.json", dataArray.toString())
                    }

                    activity.runOnUiThread {
                        dialogA.dismiss()
                        Toast.makeText(context, "Advertisement Images Synchronization Completed", Toast.LENGTH_SHORT).show()
                        retrieveImage()

                        // The advertisement restart only happens when overlay permission is
                        // granted, the host is ActivityMain and its service is not null. Stopping
                        // before starting lets the service pick up the new file.
                        if(Settings.canDrawOverlays(context))
                        {
                            if(activity is ActivityMain)
                            {
                                if((activity as ActivityMain).getMService() != null)
                                {
                                    (activity as ActivityMain).getMService()!!.stopAdvertisement()
                                    (activity as ActivityMain).getMService()!!.startAdvertisement()
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The server reported this device as inactive, so the local settings are
                    // wiped. After a one-second delay the server's message is shown, the
                    // activation screen opens and this activity is closed.
                    posDB?.deleteAll("setting")
                    handlerHelper.closeDatabase(resources.getString(R.string.pos_db))

                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        dialogA.dismiss()
                        Toast.makeText(context, activationJson.getString("message"), Toast.LENGTH_SHORT).show()
                        val intent = Intent(context, ActivityActivation::class.java)
                        startActivity(intent)
                        activity.finish()
                    }, 1000)
                }

            } catch (e: JSONException) {
                // A malformed response only closes the dialog and prints the stack trace; the user
                // sees no message.
                activity.runOnUiThread {
                    dialogA.dismiss()
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Rebuilds the list from the saved file, where each array element is one base64 image string.
     * An empty array gives an empty grid. Content that is not a JSON array throws JSONException,
     * which this method does not catch.
     */
    private fun retrieveImage()
    {
        imageArrayList.clear()
        val imageString = handlerHelper.getFiles().readFile("ALL_DATA", "advertising.json")
        val imageArray = JSONArray(imageString)
        for(i in 0 until imageArray.length())
        {
            val imageStr = imageArray.getString(i)
            imageArrayList.add(ImageArrayList(imageStr))
        }

        imageAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // Reloads from the file on every resume, so the grid always matches the last saved sync.
        retrieveImage()
    }

    /**
     * Binds each base64 string in the shared list to an ImageView in the three-column grid.
     */
    private class ImageAdapter (private val list: ArrayList<ImageArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment)
        : RecyclerView.Adapter<ImageAdapter.MyViewHolder>() {

        private var dataSet: ArrayList<ImageArrayList> = ArrayList()

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup)
            : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_image, parent, false))
        {
            var image : ImageView? = itemView.findViewById(R.id.image_view)

        }

        init {
            // Stores the same list object, so changes made by the fragment show up here once it
            // calls notifyDataSetChanged.
            dataSet = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // The type check smart-casts fragment so its private handlerHelper can be reached from
            // this nested class. Any other fragment type leaves the cell empty.
            if(fragment is ChildFragmentSlideshowDetail)
            {
                // The base64 string is decoded again on every bind, including when a recycled cell
                // is bound again while scrolling.
                val imageBitmap = fragment.handlerHelper.getImage().convertStringToBitmap(dataSet[position].base64Str)
                holder.image?.let {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(imageBitmap)
                            .centerCrop()
                            .into(it)
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Returns the same count as getItemCount.
         */
        fun getCount() : Int {
            return dataSet.size
        }
    }

    /**
     * Holds one base64-encoded image string from the saved advertising array.
     */
    class ImageArrayList(var base64Str : String)
}
