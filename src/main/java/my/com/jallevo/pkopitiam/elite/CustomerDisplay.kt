/*
 * Runs a customer-facing presentation on a second display that shows either a rotating
 * advertisement carousel or the order being rung up, both read from JSON files under the app's
 * private files directory. onCreate binds every view, attaches CartAdapter to the shared
 * cartArrayList and fills the stall name from the setting table, so it must run before any other
 * method here. initAdvertisement loads the ad images and is the only place that sets isAdvertising
 * to true, which showAdvertisement needs before it starts the 30-second page rotation.
 * retrieveCurrentOrder rereads the pending sale file, refills the cart list in place and updates
 * the totals, while the trigger and close methods only toggle which frames are visible. Both
 * loaders go through readFile, which returns an empty string when there is nothing to read, and
 * callers treat that as "nothing to show".
 */
package my.com.jallevo.pkopitiam.elite

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.card.MaterialCardView

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Timer

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.saradise.oohapos.BasePresentation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Of the surface, media and touch callbacks implemented here, only surfaceDestroyed and onTouch
 * contain code: the first closes the database opened in onCreate and the second reports every
 * event it receives as consumed.
 */
class CustomerDisplay(outerContext: Context, display: Display) : BasePresentation(outerContext, display), SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private lateinit var handlerDatabase: HandlerDatabase

    private lateinit var stallName : TextView
    private lateinit var advertisingFrame : FrameLayout
    lateinit var advertisingPage : ViewPager
    /**
     * Holds one Base64 image string per ad page; the same list instance is handed to
     * AdvertisementAdapter, and the rotation logic reads its size to detect the last page.
     */
    private var advertisingList : ArrayList<ImageArrayList> = arrayListOf()
    private lateinit var orderFrame : ConstraintLayout
    private lateinit var subTotal : TextView
    private lateinit var subTotalCurrency : TextView
    private lateinit var discount : TextView
    private lateinit var discountCurrency : TextView
    private lateinit var serviceCharge : TextView
    private lateinit var serviceChargeCurrency : TextView
    private lateinit var tax : TextView
    private lateinit var taxCurrency : TextView
    private lateinit var totalAmt : TextView
    private lateinit var totalAmtCurrency : TextView
    private lateinit var totalRoundedAmt : TextView
    private lateinit var totalRoundedAmtCurrency : TextView
    private lateinit var voucherAmt : TextView
    private lateinit var voucherAmtCurrency : TextView
    private lateinit var payAmt : TextView
    private lateinit var payAmtCurrency : TextView
    private lateinit var instruction : TextView
    private lateinit var paymentMode : AppCompatImageView
    private lateinit var customerFinalizeFrame : LinearLayout

    private lateinit var cartRecyclerView: RecyclerView
    private lateinit var cartAdapter : CartAdapter
    /**
     * CartAdapter keeps a reference to this exact list, so retrieveCurrentOrder must clear and
     * refill it rather than assign a new list, or the adapter would go on showing the old items.
     */
    private var cartArrayList: ArrayList<CartArrayList> = arrayListOf()

    /**
     * The one ad-rotation timer; showAdvertisement cancels it before building a new one, so
     * repeated calls do not stack rotations on this field.
     */
    private var countDownTimer : CountDownTimer? = null
    private var timer : Timer = Timer()
    /**
     * True only after initAdvertisement has loaded at least one ad; showAdvertisement uses it to
     * decide between starting the carousel and hiding the frame.
     */
    private var isAdvertising = false
    /**
     * Direction of the back-and-forth rotation, either "FORWARD" or "BACKWARD", flipped when the
     * pager reaches the first or last page.
     */
    private var flow : String = "FORWARD"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_display)
        // Opened here and closed in surfaceDestroyed; the stall-name query below is its only use
        // in this class.
        handlerDatabase = HandlerDatabase(context, resources.getString(R.string.pos_db))

        stallName = findViewById(R.id.stall_name)
        advertisingFrame = findViewById(R.id.advertising_frame)
        orderFrame = findViewById(R.id.order_frame)
        advertisingPage = findViewById(R.id.advertising_pager)
        subTotal = findViewById(R.id.subtotal)
        subTotalCurrency = findViewById(R.id.subtotal_currency)
        discount = findViewById(R.id.discount)
        discountCurrency = findViewById(R.id.discount_currency)
        serviceCharge = findViewById(R.id.service_charge)
        serviceChargeCurrency = findViewById(R.id.service_charge_currency)
        tax = findViewById(R.id.tax)
        taxCurrency = findViewById(R.id.tax_currency)
        totalAmt = findViewById(R.id.total)
        totalAmtCurrency = findViewById(R.id.total_currency)
        totalRoundedAmt = findViewById(R.id.total_rounded)
        totalRoundedAmtCurrency = findViewById(R.id.total_rounded_currency)
        voucherAmt = findViewById(R.id.voucher_amount)
        voucherAmtCurrency = findViewById(R.id.voucher_amount_currency)
        payAmt = findViewById(R.id.pay_amount)
        payAmtCurrency = findViewById(R.id.pay_amount_currency)
        instruction = findViewById(R.id.instruction)
        paymentMode = findViewById(R.id.payment_mode)
        customerFinalizeFrame = findViewById(R.id.customer_finalize_frame)

        var feedImageLayoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        cartRecyclerView = findViewById(R.id.cart_recycler_view)
        // The adapter receives the shared cartArrayList, which is still empty until
        // retrieveCurrentOrder fills it.
        cartAdapter = CartAdapter(cartArrayList, context)
        val verticalLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        cartRecyclerView.layoutManager = verticalLayoutManager
        cartRecyclerView.adapter = cartAdapter

        // Get Stall Information
        val csr : Cursor? = handlerDatabase.getData("select * from setting")
        // The stall name is set only when the setting table returns a row; with no rows, the
        // layout's own text stays. getColumnIndexOrThrow throws if STALL_NAME is not a column, and
        // any non-null cursor is closed here.
        if(csr != null){
            if(csr.count > 0){
                if(csr.moveToFirst()){
                    stallName.text = csr.getString(csr.getColumnIndexOrThrow("STALL_NAME"))
                }
            }
            csr.close()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        handlerDatabase.close()
    }

    override fun onPrepared(mp: MediaPlayer?) {

    }

    /**
     * Returning true marks any touch delivered to this listener as consumed, so the touched view
     * gets no further handling of it.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        return true
    }

    /**
     * Reads ALL_DATA/advertising.json as a JSON array of Base64 image strings, one page per
     * element. An empty or missing file, or an empty array, leaves isAdvertising false and the
     * pager without an adapter.
     */
    fun initAdvertisement(){
        // Detaching the adapter before clearing the shared list keeps the pager from holding an
        // adapter whose count changed without notifyDataSetChanged.
        advertisingPage.adapter = null
        advertisingList.clear()
        val adsStr : String = readFile("ALL_DATA","advertising.json")
        Log.w("ADS", adsStr)
        if(adsStr != ""){
            val adsArray = JSONArray(adsStr)
            if(adsArray.length() > 0){
                for(i in 0 until adsArray.length()){
                    val str : String = adsArray.getString(i)
                    advertisingList.add(ImageArrayList(str))
                }

                val adsAdapter = AdvertisementAdapter(advertisingList, context)
                advertisingPage.adapter = adsAdapter
                adsAdapter.notifyDataSetChanged()
                isAdvertising = true
            }
            else{
                isAdvertising = false
            }
        }
        else{
            isAdvertising = false
        }
    }

    /**
     * Starts a repeating 30-second timer that moves the pager one page each time, bouncing between
     * the ends. With three ads the pages go 0, 1, 2, then flow turns BACKWARD and they go 1, 0,
     * then FORWARD again. With one ad the index is both 0 and the last, so it stays on page 0,
     * because ViewPager clamps the -1 back to 0.
     */
    fun showAdvertisement(){
        countDownTimer?.cancel()
        if(isAdvertising) {
            countDownTimer = object : CountDownTimer(30000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    // Posting to the main looper makes the page change run on the UI thread,
                    // whichever thread the timer's callbacks arrive on.
                    Handler(Looper.getMainLooper()).post {
                        // The end check runs before the move, so the direction flips at the ends
                        // rather than stepping past them.
                        if (advertisingPage.currentItem == advertisingList.size - 1) {
                            flow = "BACKWARD"
                        } else if (advertisingPage.currentItem == 0) {
                            flow = "FORWARD"
                        }
                        if (flow == "FORWARD") {
                            advertisingPage.currentItem = advertisingPage.currentItem + 1
                        } else {
                            advertisingPage.currentItem = advertisingPage.currentItem - 1
                        }
                    }
                    // Restarting the same timer from onFinish is what makes it repeat; the loop
                    // ends only when hideAdvertisement or another showAdvertisement call cancels
                    // it.
                    countDownTimer?.start()
                }
            }
            countDownTimer?.start()
            // The frame is made visible only when a rotation was actually started.
            advertisingFrame.visibility = View.VISIBLE
        }
        else{
            countDownTimer?.cancel()
            advertisingFrame.visibility = View.GONE
        }
    }

    fun hideAdvertisement(){
        // Cancelling stops onFinish from firing, which ends the self-restarting rotation loop.
        countDownTimer?.cancel()
        advertisingFrame.visibility = View.GONE
    }

    fun changePaymentMode(mode: String){
        // Any value other than "CASHLESS", including an empty string, shows the cash icon.
        if(mode == "CASHLESS"){
            paymentMode.setImageDrawable(resources.getDrawable(R.drawable.paysys))
        }
        else{
            paymentMode.setImageDrawable(resources.getDrawable(R.drawable.money))
        }
    }

    fun retrieveCurrentOrder(){
        var totalVoucherAmt = 0.0
        var tempTotalRoundedAmt = 0.0
        // Clearing first means items dropped from the sale disappear, and a missing file leaves
        // the cart empty.
        cartArrayList.clear()
        val cartString : String = readFile("SALES", "temp_sales_1.json")
        Log.w("JSONSTR2", cartString)
        if(cartString != ""){
            try{
                val saleObj = JSONObject(cartString)

                if(saleObj.has("before_discount_amount")){
                    subTotal.text = saleObj.getString("before_discount_amount")
                }

                if(saleObj.has("discount_amount")){
                    discount.text = saleObj.getString("discount_amount")
                }

                if(saleObj.has("service_charge_amount")){
                    serviceCharge.text = saleObj.getString("service_charge_amount")
                }

                if(saleObj.has("tax_amount")){
                    tax.text = saleObj.getString("tax_amount")
                }

                if(saleObj.has("total_amount")){
                    totalAmt.text = saleObj.getString("total_amount")
                }

                if(saleObj.has("total_amount_rounded")){
                    totalRoundedAmt.text = saleObj.getString("total_amount_rounded")
                    // When this key is absent, tempTotalRoundedAmt stays 0.0, so the pay amount
                    // becomes minus the voucher total.
                    tempTotalRoundedAmt = saleObj.getString("total_amount_rounded").toDouble()
                }

                if(saleObj.has("items")){
                    val itemsArr = saleObj.getJSONArray("items")
                    if(itemsArr.length() > 0){
                        // Every item must carry all of these keys; a missing one makes getString
                        // throw JSONException, which jumps to the catch with only the earlier
                        // items added and the voucher and pay lines unchanged.
                        for(i in 0 until itemsArr.length()){
                            val itemObj = itemsArr.getJSONObject(i)
                            val catId = itemObj.getString("category_id")
                            val productId = itemObj.getString("product_id")
                            val productCode = itemObj.getString("product_code")
                            val productName = itemObj.getString("product_name")
                            val productPrice = itemObj.getString("product_price")
                            val productQuantity = itemObj.getString("product_quantity").toDouble()
                            val productAmount = itemObj.getString("product_amount").toDouble()
                            val variationArr = itemObj.getJSONArray("product_variations")
                            val remark = itemObj.getString("remark")

                            cartArrayList.add(CartArrayList(catId, productId, productCode, productName, productPrice, productQuantity, productAmount, variationArr, remark))
                        }
                    }
                }

                // Capture total voucher amount
                if(saleObj.has("voucher_list")){
                    Log.w("CUSTOMER", saleObj.getJSONArray("voucher_list").toString())
                    val voucherArray = saleObj.getJSONArray("voucher_list")
                    for(i in 0 until voucherArray.length()){
                        // Voucher amounts are stored as strings and summed as doubles.
                        totalVoucherAmt +=  voucherArray.getJSONObject(i).getString("amount").toDouble()
                    }
                }

                Log.w("CUSTOMER", "Total Voucher : " + totalVoucherAmt)

                voucherAmt.text = String.format("%.2f", totalVoucherAmt)
                val tempPayAmt = tempTotalRoundedAmt - totalVoucherAmt
                payAmt.text = String.format("%.2f", tempPayAmt)
            }
            catch (e: JSONException){
                e.printStackTrace()
            }
            // The order frame is shown whenever the file has content, even if parsing failed part
            // way.
            orderFrame.visibility = View.VISIBLE
        }
        else{
            orderFrame.visibility = View.GONE
        }

        // The adapter is notified in every case, including an empty cart; scrolling to the last
        // position brings the newest line into view.
        cartAdapter.notifyDataSetChanged()
        if(cartArrayList.size != 0){
            cartRecyclerView.smoothScrollToPosition(cartArrayList.size - 1)
        }
    }

    fun changeInstructionText(instructionText: String){
        instruction.text = instructionText
    }

    /**
     * true shows the finalize frame and false hides it.
     */
    fun triggerCustomerFinalizedScreen(turnOn: Boolean){
        if(turnOn){
            customerFinalizeFrame.visibility = View.VISIBLE
        }
        else{
            customerFinalizeFrame.visibility = View.GONE
        }
    }

    /**
     * Only acts when the order frame is hidden: it shows the frame and starts a one-shot 60-second
     * timer that hides it again if the cart is still empty by then. Calling it while the frame is
     * already visible starts no new timer.
     */
    fun triggerOrderScreen(){
        if(orderFrame.visibility != View.VISIBLE){
            orderFrame.visibility = View.VISIBLE
            val ctTimer1 = object : CountDownTimer(60000, 1000)
            {
                override fun onTick(millisUntilFinished: Long){

                }

                override fun onFinish() {
                    Handler(Looper.getMainLooper()).post {
                        if (cartArrayList.size == 0) {
                            orderFrame.visibility = View.GONE
                        }
                    }
                }
            }
            ctTimer1.start()
        }
    }

    /**
     * Hides both the finalize overlay and the order frame together.
     */
    fun closeOrderScreen(){
        customerFinalizeFrame.visibility = View.GONE
        orderFrame.visibility = View.GONE

    }

    /**
     * Resolves filepath/filename under context.filesDir, or filename alone when filepath is empty.
     * Returns "" for an empty filename, a missing file or any read exception. Lines are joined
     * with no separator, so a file holding "[\"a\"," and "\"b\"]" on two lines returns
     * "[\"a\",\"b\"]".
     */
    fun readFile(filepath : String, filename : String) : String{
        if(filename == ""){
            return ""
        }
        else{
            val filepathFull = if(filepath != ""){
                "${filepath}/${filename}"
            } else{
                filename
            }
            val file = File(context.filesDir, filepathFull)
            if(!file.exists()){
                Log.i("Information", "File Not Exist")
                return ""
            }
            else{
                Log.i("Information", "File Exist")
                try {
                    val inputStream: FileInputStream = if(filepath != ""){
                        FileInputStream(file)
                    }
                    else{
                        // With no folder, openFileInput opens the same filesDir file as
                        // file.
                        context.openFileInput(filepathFull)
                    }

                    val inputStreamReader = InputStreamReader(inputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val stringBuilder = StringBuilder()
                    var receiveString: String?
                    bufferedReader.use {
                        // readLine strips line terminators and returns null at end of file, which
                        // ends the loop.
                        while (it.readLine().also { line -> receiveString = line } != null) {
                            stringBuilder.append(receiveString)
                        }
                    }
                    // use has already closed the reader, and with it the underlying stream, before
                    // this return.
                    return stringBuilder.toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return ""
    }

    /**
     * One advertisement, stored as a Base64-encoded image string.
     */
    class ImageArrayList(
        var imageStr: String)

    /**
     * Serves one page per ImageArrayList, using the list reference passed in, so changes
     * initAdvertisement makes to that list are visible here.
     */
    private class AdvertisementAdapter (private val list: ArrayList<ImageArrayList>, private val context: Context) : PagerAdapter() {
        private var dataSet : ArrayList<ImageArrayList> = arrayListOf()
        init
        {
            dataSet = list
        }

        /**
         * Each time a page is created its image is decoded again from Base64 and loaded
         * centre-cropped through Glide. The returned view is the key that isViewFromObject and
         * destroyItem use.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.list_advertisement, null)

            val image: ImageView = view.findViewById(R.id.advertising_image)

            val decodedBitmap = convertStringToBitmap(dataSet[position].imageStr)
            GlideApp.with(context).asBitmap().load(decodedBitmap).centerCrop().into(image)

            //Add View
            container.addView(view)
            return view
        }

        /**
         * Removes the page view that instantiateItem added and returned for this position.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        override fun getCount(): Int {
            return dataSet.size
        }

        /**
         * Pages are matched by identity because instantiateItem returns the page view itself as
         * the key.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
         * returns null when the bytes are not a decodable image.
         */
        fun convertStringToBitmap(imageStr: String): Bitmap? {
            val decodedString: ByteArray = Base64.decode(imageStr, Base64.DEFAULT)
            val decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            return decodedBitmap
        }
    }

    /**
     * One cart line: the price is kept as text, quantity and amount as doubles, and the variations
     * as their raw JSON array.
     */
    class CartArrayList (
        var categoryId: String,
        var productId: String,
        var productCode: String,
        var productName: String,
        var productPrice: String,
        var productQuantity: Double,
        var productAmount: Double,
        var productVariation: JSONArray,
        var remark: String)

    /**
     * Binds cart lines from the list reference it was given; the owner changes that list and then
     * calls notifyDataSetChanged.
     */
    private class CartAdapter(private val list: ArrayList<CartArrayList>, private val context: Context) :
        RecyclerView.Adapter<CartAdapter.MyViewHolder>() {

        private var dataSet : ArrayList<CartArrayList> = arrayListOf()
        init {
            dataSet = list
        }

        /**
         * The view lookups are nullable, so a layout without one of these ids leaves that field
         * null and binding skips it through ?.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(
            R.layout.list_customer_cart, parent, false)) {
            var card: MaterialCardView? = itemView.findViewById(R.id.action_card)
            var quantity: TextView? = itemView.findViewById(R.id.quantity)
            var name: TextView? = itemView.findViewById(R.id.name)
            var amountCurrency: TextView? = itemView.findViewById(R.id.amount_currency)
            var amount: TextView? = itemView.findViewById(R.id.amount)
            var remark: TextView? = itemView.findViewById(R.id.remark)
            var variationLayout: LinearLayout? = itemView.findViewById(R.id.variation_layout)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Quantity is a Double, so a quantity of 2 is shown as "X2.0".
            holder.quantity?.text = "X" + dataSet[position].productQuantity
            holder.name?.text = dataSet[position].productName
            holder.amount?.text = String.format("%.2f", dataSet[position].productAmount)

            // Visibility is set in both branches because recycled holders keep the state left by
            // the previous item.
            if(dataSet[position].remark != ""){
                holder.remark?.text = "*" + dataSet[position].remark
                holder.remark?.visibility = View.VISIBLE
            }
            else{
                holder.remark?.visibility = View.GONE
            }

            // Set Dynamic Variation
            holder.variationLayout?.removeAllViews()
            // Each variation adds one inflated row. removeAllViews just above clears the rows a
            // recycled holder kept from its previous item, so they are not duplicated.
            for (j : Int in 0 until dataSet[position].productVariation.length()) {
                val variationObj = dataSet[position].productVariation.getJSONObject(j)

                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view: View = inflater.inflate(R.layout.list_customer_cart_variation, null)

                val name: TextView = view.findViewById(R.id.var_name)
                val quantity: TextView = view.findViewById(R.id.var_quantity)
                val amountCurrency: TextView = view.findViewById(R.id.var_amount_currency)
                val amount: TextView = view.findViewById(R.id.var_amount)

                name.text = variationObj.getString("var_name")
                quantity.text = "X" + variationObj.getString("var_quantity")

                // The comparison is on the exact string, so "0.00" hides the amount while "0" or
                // "0.0" would still show it.
                if(variationObj.getString("var_amount") != "0.00"){
                    amount.text = variationObj.getString("var_amount")
                    amount.visibility = View.VISIBLE
                    amountCurrency.visibility = View.VISIBLE
                }
                else{
                    amount.visibility = View.GONE
                    amountCurrency.visibility = View.GONE
                }

                holder.variationLayout?.addView(view)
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
}
