/*
 * Runs a full-screen cashless checkout dialog where the cashier picks card or e-wallet, sees order
 * totals and applies vouchers. On view creation it reads the stall settings and user row from the
 * POS database, loads the voucher catalogue file into a two-column grid and highlights the
 * selected method. On every resume it rereads the temporary sales JSON file on a background
 * coroutine, then posts the totals and the applied-voucher list to the UI thread. Saving a voucher
 * appends an entry to voucher_list in that same file and calls retrieveCurrentOrder, so the
 * amounts shown always come from the file. Both adapters hold the fragment's own ArrayList
 * instances, so data changes are made by clearing and adding in place, then calling
 * notifyDataSetChanged.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.sidesheet.SideSheetBehavior

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DialogFragmentCashlessCheckout : DialogFragment() {

    /**
     * Assigned at the start of onCreateView; being lateinit, any use before then throws
     * UninitializedPropertyAccessException. retrieveCurrentOrder also reads activity from a
     * background thread to post UI work.
     */
    internal lateinit var activity: Activity
    internal lateinit var context: Context

    private lateinit var handlerHelper: HandlerHelper
    /**
     * Only set through newInstance; a fragment built with the no-argument constructor keeps it
     * null.
     */
    private var parentResultCallback: PResultCallback? = null

    private lateinit var cancelButton: MaterialButton
    private lateinit var cardMethod: MaterialButton
    private lateinit var eWalletMethod: MaterialButton
    private lateinit var addVoucherButton: MaterialButton
    private lateinit var dismissVoucherButton: MaterialButton

    private lateinit var transactionOptionLayout: LinearLayout
    private lateinit var voucherOptionLayout: FrameLayout
    /**
     * Nullable, but it is assigned in onCreateView before any click can reach the listeners that
     * dereference it with !!.
     */
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null

    private lateinit var voucherRecyclerView: RecyclerView
    private lateinit var voucherAdapter: VoucherAdapter
    /**
     * The same instance is handed to voucherAdapter, so it must be mutated in place; reassigning
     * the field would leave the adapter showing the old list.
     */
    private var voucherArrayList = ArrayList<VoucherArrayList>()

    private lateinit var voucherUseRecyclerView: RecyclerView
    private lateinit var voucherUseAdapter: VoucherUseAdapter
    /**
     * Shared with voucherUseAdapter in the same way; retrieveCurrentOrder rebuilds it from the
     * sales file's voucher_list.
     */
    private var voucherUseArrayList = ArrayList<VoucherUseArrayList>()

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
    private lateinit var voucherAmt: TextView
    private lateinit var voucherAmtCurrency: TextView
    private lateinit var payAmt: TextView
    private lateinit var payAmtCurrency: TextView

    /**
     * Starts as CARD, so the first setPaymentMethod call during onCreateView highlights the card
     * button.
     */
    private var selectedMethod: String = "CARD"
    private var userId: String = ""
    private var username: String = ""
    private var authorizePassword: String = ""
    /**
     * Holds the raw flag from the setting table; the matching percentage is parsed only when the
     * flag is exactly "YES", otherwise it stays 0.0.
     */
    private var serviceChargeApply: String = "NO"
    private var taxApply: String = "NO"
    private var bluetoothPrinter: String = ""
    private var networkPrinterList: String = ""
    private var device_id: String = ""
    private var stall_id: String = ""
    private var taxPercentage = 0.0
    private var serviceChargePercentage = 0.0

    companion object {
        /**
         * Gives the only way to attach the result callback, since the fragment is otherwise built
         * with the no-argument constructor.
         */
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCashlessCheckout {
            val f = DialogFragmentCashlessCheckout()
            f.parentResultCallback = parentResultCallback
            return f
        }
    }

    /**
     * One entry of the voucher catalogue read from vouchers.json.
     */
    class VoucherArrayList(var id: String, var code: String, var name: String, var amount: Double)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        /**
         * Inflated without a parent; the dialog window supplies the full-screen size in
         * onCreateDialog and onStart.
         */
        val view: View = inflater.inflate(R.layout.dialog_fragment_cashless_checkout, null)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        activity = requireActivity()
        context = requireContext()

        /**
         * Needs activity and context to be assigned first, which is why those two lines come
         * before it.
         */
        handlerHelper = HandlerHelper(activity, context)

        cancelButton = view.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener {

            dismiss()

        }

        cardMethod = view.findViewById(R.id.card_method)
        cardMethod.setOnClickListener {

            selectedMethod = "CARD"
            setPaymentMethod()

        }

        eWalletMethod = view.findViewById(R.id.ewallet_method)
        eWalletMethod.setOnClickListener {

            selectedMethod = "E_WALLET"
            setPaymentMethod()

        }

        addVoucherButton = view.findViewById(R.id.add_voucher)
        addVoucherButton.setOnClickListener {

            // Hides the payment panel while the voucher side sheet is open; the dismiss button
            // reverses both steps.
            transactionOptionLayout.visibility = View.GONE
            standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_EXPANDED

        }

        /**
         * The add-voucher listener above uses this view and the sheet behavior, which are only
         * assigned here; that works because the listener can only fire after onCreateView has
         * returned.
         */
        transactionOptionLayout = view.findViewById(R.id.ll_02)
        voucherOptionLayout = view.findViewById(R.id.voucher_option_side_sheet)
        standardSideSheetBehavior = SideSheetBehavior.from(voucherOptionLayout)
        /**
         * With dragging off, the sheet closes only through the dismiss button, which keeps the
         * payment panel's visibility in step with the sheet.
         */
        standardSideSheetBehavior!!.setDraggable(false)

        dismissVoucherButton = view.findViewById(R.id.voucher_dismiss_button)
        dismissVoucherButton.setOnClickListener {

            transactionOptionLayout.visibility = View.VISIBLE
            standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_HIDDEN

        }

        val parentParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        voucherRecyclerView = view.findViewById(R.id.voucher_select_recycler_view)
        voucherAdapter = VoucherAdapter(voucherArrayList, context, activity, this@DialogFragmentCashlessCheckout)
        /**
         * Shows the catalogue two cards per row.
         */
        val gridLayoutManager = GridLayoutManager(context, 2)
        voucherRecyclerView.layoutManager = gridLayoutManager
        voucherRecyclerView.adapter = voucherAdapter

        voucherUseRecyclerView = view.findViewById(R.id.voucher_recycler_view)
        voucherUseAdapter = VoucherUseAdapter(voucherUseArrayList, context, activity, this@DialogFragmentCashlessCheckout)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        voucherUseRecyclerView.layoutManager = verticalLayoutManager
        voucherUseRecyclerView.adapter = voucherUseAdapter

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

        totalRoundedAmt = view.findViewById(R.id.rounded_amount)
        totalRoundedAmtCurrency = view.findViewById(R.id.rounded_amount_currency)

        voucherAmt = view.findViewById(R.id.voucher_amount)
        voucherAmtCurrency = view.findViewById(R.id.voucher_amount_currency)

        payAmt = view.findViewById(R.id.pay_amount)
        payAmtCurrency = view.findViewById(R.id.pay_amount_currency)

        /**
         * Order matters: retrieveVoucherData needs voucherAdapter created and setPaymentMethod
         * needs both method buttons bound. The totals are not loaded here; onResume does that.
         */
        retrieveProfile()
        retrieveVoucherData()
        setPaymentMethod()

        return view
    }

    private fun retrieveProfile() {

        val posDB: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))

        var cursor: Cursor? = posDB?.getData("select * from setting")
        if (cursor != null) {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    device_id = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"))
                    stall_id = cursor.getString(cursor.getColumnIndexOrThrow("STALL_ID"))
                    taxApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    if (taxApply == "YES") {
                        taxPercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if (serviceChargeApply == "YES") {
                        serviceChargePercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }
                    authorizePassword = cursor.getString(cursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    bluetoothPrinter = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinterList = cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                }
            }
            cursor.close()
        }

        // Reuses the same cursor variable; the setting cursor was already closed above.
        cursor = posDB?.getData("select * from user")
        if (cursor != null) {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"))
                    username = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                }
            }
            cursor.close()
        }

        // Closes the database after both queries; if getData returned null cursors, both blocks
        // are skipped and the defaults stay.
        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    /**
     * Clears first so that repeated calls replace the catalogue instead of duplicating it.
     * JSONArray throws JSONException when the file text is not a JSON array, and nothing here
     * catches it.
     */
    private fun retrieveVoucherData() {

        voucherArrayList.clear()

        val jsonStr = handlerHelper.getFiles().readFile("ALL_DATA", "vouchers.json")
        val jsonArray = JSONArray(jsonStr)

        for (i in 0 until jsonArray.length()) {

            val jsonObj = jsonArray.getJSONObject(i)

            voucherArrayList.add(
                VoucherArrayList(
                    jsonObj.getString("id"),
                    jsonObj.getString("code"),
                    jsonObj.getString("name"),
                    jsonObj.getString("amount").toDouble(),
                )
            )

        }

        voucherAdapter.notifyDataSetChanged()

    }

    /**
     * Resets both buttons to the dimmed colour, then repaints only the selected one black; a
     * selectedMethod other than CARD or E_WALLET leaves both dimmed.
     */
    private fun setPaymentMethod() {

        cardMethod.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        cardMethod.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        cardMethod.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35)))

        eWalletMethod.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        eWalletMethod.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        eWalletMethod.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35)))

        when (selectedMethod) {

            "CARD" -> {

                cardMethod.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
                cardMethod.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
                cardMethod.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))

            }
            "E_WALLET" -> {

                eWalletMethod.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
                eWalletMethod.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
                eWalletMethod.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))

            }

        }

    }

    /**
     * Reads the file on Dispatchers.Default and posts all view changes with runOnUiThread. Both
     * posts come from the same background thread, so the block that fills the list runs before the
     * final notify block. For example, total_amount_rounded "25.00" with vouchers of 5.0 and 10.0
     * shows voucher 15.00 and pay 10.00. Vouchers worth 30.0 would show pay -5.00.
     */
    private fun retrieveCurrentOrder() {

        val lifeCycleScope = CoroutineScope(Dispatchers.Default)
        lifeCycleScope.launch {

            var parsed = false

            val jsonStr = handlerHelper.getFiles().readFile("SALES", "temp_sales_1.json")
            Log.w("JSONSTR", jsonStr)
            // An empty string means there is no current order, so parsing is skipped and the last
            // block clears the applied-voucher list.
            if (jsonStr != "") {
                try {
                    val jsonObj = JSONObject(jsonStr)
                    // The try covers only building the JSONObject; the getters inside the posted
                    // block run later on the UI thread, outside this catch.
                    parsed = true

                    activity.runOnUiThread {

                        voucherUseArrayList.clear()

                        var totalVoucherAmt = 0.0
                        var tempTotalRoundedAmt = 0.0

                        // Each field is written only when its key exists, so an absent key leaves
                        // the earlier text in place.
                        if (jsonObj.has("before_discount_amount")) {
                            subTotal.text = jsonObj.getString("before_discount_amount")
                        }
                        if (jsonObj.has("discount_amount")) {
                            discount.text = jsonObj.getString("discount_amount")
                        }
                        if (jsonObj.has("service_charge_amount")) {
                            serviceCharge.text = jsonObj.getString("service_charge_amount")
                        }
                        if (jsonObj.has("tax_amount")) {
                            tax.text = jsonObj.getString("tax_amount")
                        }
                        if (jsonObj.has("total_amount")) {
                            totalAmt.text = jsonObj.getString("total_amount")
                        }
                        // Without this key tempTotalRoundedAmt stays 0.0, and the pay amount
                        // becomes the negative voucher total.
                        if (jsonObj.has("total_amount_rounded")) {
                            totalRoundedAmt.text = jsonObj.getString("total_amount_rounded")
                            tempTotalRoundedAmt = jsonObj.getString("total_amount_rounded").toDouble()
                        }
                        if (jsonObj.has("voucher_list")) {

                            val jsonArray = jsonObj.getJSONArray("voucher_list")
                            for (i in 0 until jsonArray.length()) {

                                val jsonArrayObj = jsonArray.getJSONObject(i)

                                totalVoucherAmt += jsonArrayObj.getString("amount").toDouble()

                                voucherUseArrayList.add(
                                    VoucherUseArrayList(
                                        jsonArrayObj.getString("id"),
                                        jsonArrayObj.getString("code"),
                                        jsonArrayObj.getString("name"),
                                        jsonArrayObj.getString("amount").toDouble(),
                                        jsonArrayObj.getString("ref_no")
                                    )
                                )

                            }

                        }

                        // String.format uses the default locale, so the decimal separator follows
                        // the device settings.
                        voucherAmt.text = String.format("%.2f", totalVoucherAmt)

                        val tempPayAmt = tempTotalRoundedAmt - totalVoucherAmt

                        payAmt.text = String.format("%.2f", tempPayAmt)

                        voucherUseAdapter.notifyDataSetChanged()

                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }

            activity.runOnUiThread {

                // Clears the list only when the file was empty or unparsable; after a successful
                // parse the earlier block has already rebuilt it.
                if (!parsed) voucherUseArrayList.clear()
                voucherUseAdapter.notifyDataSetChanged()

            }

        }

    }

    /**
     * With cancelable off, back presses and outside touches do not close the dialog, so only the
     * cancel button dismisses it. The slide-in animation and transparent background are set on the
     * window here.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), theme)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight
        return dialog
    }

    /**
     * Reapplies the full-screen size once the dialog is shown.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    /**
     * Reloads the order every time the dialog returns to the foreground, so the totals follow
     * changes other screens make to the sales file.
     */
    override fun onResume() {
        super.onResume()

        retrieveCurrentOrder()

    }

    /**
     * One voucher already applied to the order, with the reference number the cashier typed.
     */
    class VoucherUseArrayList(var id: String, var code: String, var name: String, var amount: Double, var refNo: String)

    /**
     * Shows the applied vouchers from the sales file. Its dataSet is the fragment's
     * voucherUseArrayList itself, assigned in init.
     */
    private class VoucherUseAdapter(private val list: ArrayList<VoucherUseArrayList>, context: Context, activity: Activity, fragment: Fragment) : RecyclerView.Adapter<VoucherUseAdapter.MyViewHolder>() {

        private val contextX: Context
        private val activityX: Activity
        private val fragmentX: Fragment
        private var dataSet = ArrayList<VoucherUseArrayList>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)

        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.code?.text = dataSet[position].code

            holder.name?.text = dataSet[position].name

            holder.amount?.text = String.format("%.2f", dataSet[position].amount)

            holder.refNo?.text = dataSet[position].refNo

            // Returns true, consuming the long press without any further action.
            holder.card?.setOnLongClickListener {

                true

            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * Gives the same value as getItemCount, readable as a property.
         */
        val count: Int
            get() = dataSet.size

        /**
         * Each field is nullable because findViewById returns null when the layout lacks that id;
         * the bind code uses ?. to skip such views.
         */
        internal class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_voucher_use, parent, false)) {

            var card: MaterialCardView?
            var code: TextView?
            var name: TextView?
            var amountCurrency: TextView?
            var amount: TextView?
            var refNo: TextView?

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                amountCurrency = itemView.findViewById(R.id.amount_currency)
                amount = itemView.findViewById(R.id.amount)
                refNo = itemView.findViewById(R.id.reference_no)
            }

        }

        init {
            contextX = context
            activityX = activity
            fragmentX = fragment
            dataSet = list
        }
    }

    /**
     * Shows the voucher catalogue. Tapping a card opens a reference-number prompt that applies the
     * voucher to the current order.
     */
    private class VoucherAdapter(private val list: ArrayList<VoucherArrayList>, context: Context, activity: Activity, fragment: Fragment) : RecyclerView.Adapter<VoucherAdapter.MyViewHolder>() {

        private val contextX: Context
        private val activityX: Activity
        private val fragmentX: Fragment

        private var dataSet = ArrayList<VoucherArrayList>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)

        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.code?.text = dataSet[position].code

            holder.name?.text = dataSet[position].name

            holder.amount?.text = String.format("%.2f", dataSet[position].amount)

            // Captures the position at bind time; the list is only changed by a full
            // notifyDataSetChanged, which rebinds every card.
            holder.card?.setOnClickListener {

                voucherSelectDialog(position)

            }

        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        val count: Int
            get() = dataSet.size

        /**
         * Builds a non-cancelable prompt, so it closes only through save with a reference or
         * through cancel. The views are read from dialogView, which is inflated before show.
         */
        private fun voucherSelectDialog(position: Int) {

            val dialogBuilder = AlertDialog.Builder(contextX, R.style.RoundedCornersDialog)

            val inflater: LayoutInflater = fragmentX.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_voucher_select, null)

            dialogBuilder.setView(dialogView)
            dialogBuilder.setCancelable(false)
            val alertDialog: AlertDialog = dialogBuilder.create()
            alertDialog.show()

            val voucherName: TextView = dialogView.findViewById(R.id.voucher_name)
            voucherName.text = dataSet[position].name

            val refText: EditText = dialogView.findViewById(R.id.ref_text)

            val buttonSave: MaterialButton = dialogView.findViewById(R.id.button_save)
            val buttonCancel: MaterialButton = dialogView.findViewById(R.id.button_cancel)

            buttonSave.setOnClickListener {

                // An empty reference shows a toast and keeps the prompt open.
                if (refText.text.toString() != "") {

                    // -------------- Update existing JSONObject ---------------- //

                    if (fragmentX is DialogFragmentCashlessCheckout) {

                        val jsonStrCurrent = fragmentX.handlerHelper.getFiles().readFile("SALES", "temp_sales_1.json")
                        // If there is no sales file yet, a fresh object is created that holds only
                        // voucher_list.
                        val jsonObj: JSONObject = if (jsonStrCurrent != "") JSONObject(jsonStrCurrent) else JSONObject()
                        val jsonArrayObj = JSONObject()

                        jsonArrayObj.put("id", dataSet[position].id)
                        jsonArrayObj.put("code", dataSet[position].code)
                        jsonArrayObj.put("name", dataSet[position].name)
                        jsonArrayObj.put("amount", dataSet[position].amount)
                        jsonArrayObj.put("ref_no", refText.text.toString())

                        // Appends without checking for duplicates; applying the same voucher twice
                        // adds two entries, and both amounts are summed into the voucher total.
                        if (jsonObj.has("voucher_list")) {

                            val jsonArray = jsonObj.getJSONArray("voucher_list")
                            jsonArray.put(jsonArrayObj)

                            jsonObj.put("voucher_list", jsonArray)

                        } else {

                            val jsonArray = JSONArray()
                            jsonArray.put(jsonArrayObj)

                            jsonObj.put("voucher_list", jsonArray)

                        }

                        // Writes the whole object back before the refresh, because
                        // retrieveCurrentOrder rebuilds the display from the file alone.
                        fragmentX.handlerHelper.getFiles().writeFile("SALES", "temp_sales_1.json", jsonObj.toString())

                        fragmentX.retrieveCurrentOrder()

                    }
                    // Dismisses the prompt after a non-empty reference whether or not the host
                    // fragment matched.
                    alertDialog.dismiss()

                } else {

                    Toast.makeText(contextX, "Please enter the voucher no.", Toast.LENGTH_SHORT).show()

                }

            }

            buttonCancel.setOnClickListener {

                alertDialog.dismiss()

            }

        }

        /**
         * Binds the catalogue card views; like the applied-voucher holder, each lookup may be
         * null.
         */
        internal class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_voucher, parent, false)) {

            var card: MaterialCardView?
            var code: TextView?
            var name: TextView?
            var amountCurrency: TextView?
            var amount: TextView?

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                amountCurrency = itemView.findViewById(R.id.amount_currency)
                amount = itemView.findViewById(R.id.amount)
            }

        }

        init {
            contextX = context
            activityX = activity
            fragmentX = fragment

            // Keeps the fragment's voucherArrayList instance, so retrieveVoucherData's clear and
            // add calls show up here after notifyDataSetChanged.
            dataSet = list
        }
    }

}
