/*
 * Runs checkout for the sale held in the temporary sales file "temp_sales_1.json".
 * retrieveCurrentOrder fills the amount labels from that file. The voucher adapters add entries to
 * its voucher_list, remove them again, and then refresh it. The cashier chooses cash, keyed in as
 * cents, or card or e-wallet. On checkout, prepareOrder builds the order JSON,
 * HandlerDocument.writeOrder saves it and returns docNo, and completeDialog reads the saved
 * invoice row back. Cash and fully voucher-covered orders complete at once. Card and e-wallet
 * orders call the payment terminal on a background coroutine, then add an approved payment entry
 * to the invoice, clear the sales file, upload and print. The amount labels' texts are the shared
 * state that the checkout button, keypad and prepareOrder all parse, so retrieveCurrentOrder must
 * have run before checkout.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.jallevo.handleredc.HandlerEDC
import my.com.jallevo.handleredc.saleTransaction
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import my.com.jallevo.pkopitiam.elite.print.PInvoiceBluetooth
import my.com.jallevo.pkopitiam.elite.print.PInvoiceNetwork
import my.com.jallevo.pkopitiam.elite.print.PJobOrderBluetooth
import my.com.jallevo.pkopitiam.elite.print.PJobOrderNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Checkout dialog holding the payable totals, the payment method choice, a voucher side sheet and
 * a 0–9 keypad made of cards.
 *
 * Checkout dialog. onCreateView builds its view, wiring buttons, voucher lists, amount labels
 * and payment method choices.
 *
 * Checkout dialog. Covers the override-order dialog, the overwrite action that
 * records a cashless payment on an invoice, and the payment method button
 * styling and amount handling.
 *
 * Checkout dialog. It saves the order, then shows a completion dialog. Cash finishes at once,
 * while any other method charges through the payment terminal first.
 */
class DialogFragmentCheckout: DialogFragment() {

    // Base
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var payableAmt: TextView
    private lateinit var payableAmtCurrency: TextView
    // Buttons
    private lateinit var cancelButton: MaterialButton
    private lateinit var checkoutButton: MaterialButton
    // Layouts
    private lateinit var cashlessLayout: LinearLayout
    private lateinit var cashLayout: LinearLayout
    // Radio Buttons
    private lateinit var methodCash: MaterialButton
    private lateinit var methodCashless: MaterialButton
    private lateinit var transactionOptionLayout: LinearLayout
    // TextView
    private lateinit var subTotal: TextView
    private lateinit var subTotalCurrency: TextView
    private lateinit var totalAmt: TextView
    private lateinit var totalAmtCurrency: TextView
    private lateinit var totalRoundedAmt: TextView
    private lateinit var totalRoundedAmtCurrency: TextView
    /**
     * In cashless mode it mirrors payableAmt. In cash mode it shows the keyed amount. prepareOrder
     * stores its text as total_payment and uses it to work out change, so it must hold a plain
     * number with a dot.
     */
    private lateinit var totalPaymentAmt: TextView
    private lateinit var totalPaymentAmtCurrency: TextView
    private lateinit var methodCard: MaterialButton
    private lateinit var methodEWallet: MaterialButton
    /**
     * Created afresh by each authorizeDialogPrompt call and dismissed by checkAuthorize or its
     * Cancel button. It is never read before a prompt has been shown.
     */
    private lateinit var authorizeDialog: AlertDialog
    /**
     * Nullable only in type. onCreateView assigns it before any button that uses it can be
     * clicked.
     */
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
    // AddVoucher
    private lateinit var addVoucherButton: MaterialButton
    /**
     * Holds the sum of the vouchers in the sales file's voucher_list, formatted with two decimals.
     * The checkout button and prepareOrder read the sum from this text.
     */
    private lateinit var voucherAmt: TextView
    private lateinit var voucherAmtCurrency: TextView
    private lateinit var dismissVoucherButton: MaterialButton
    // Voucher Drop Down Menu
    private lateinit var voucherType: MaterialAutoCompleteTextView
    private lateinit var voucherOptionLayout: FrameLayout
    private lateinit var voucherRecyclerView: RecyclerView
    private lateinit var voucherUseRecyclerView: RecyclerView
    private lateinit var serviceCharge: TextView
    private lateinit var serviceChargeCurrency: TextView
    private lateinit var discount: TextView
    private lateinit var discountCurrency: TextView
    private lateinit var tax: TextView
    private lateinit var taxCurrency: TextView
    // Number Pad
    // Keypad views
    private lateinit var button1: MaterialCardView
    private lateinit var button2: MaterialCardView
    private lateinit var button3: MaterialCardView
    private lateinit var button4: MaterialCardView
    private lateinit var button5: MaterialCardView
    private lateinit var button6: MaterialCardView
    private lateinit var button7: MaterialCardView
    private lateinit var button8: MaterialCardView
    private lateinit var button9: MaterialCardView
    private lateinit var button0: MaterialCardView
    private lateinit var buttonClear: MaterialCardView
    /**
     * Empty until Card or E-wallet is tapped, then "CARD" or "E_WALLET". It survives a switch to
     * cash and back, so setPaymentMethod can enable checkout again at once. completeDialog maps
     * "CARD" to terminal code "CP" and any other value to "QR".
     */
    private var selectedCashlessMethod: String = ""

    private var serviceChargePercentage: Double = 0.00
    private var taxPercentage: Double = 0.00

    /**
     * Read from the GENERAL_SETTING preference "cash_transaction_no_password", default false. When
     * true, the Cash button switches without any password or ADMIN check.
     */
    private var autoCashTransaction: Boolean = false
    /**
     * Zero means no cash amount has been keyed in. Checkout treats it as missing rather than as an
     * underpayment.
     *
     * Always paymentAmtStr divided by 100. It is 0.0 while the string is empty.
     */
    private var paymentAmt: Double = 0.00

    private var payableAmtValue: Double = 0.0
    private var ordersAmountValue: Double = 0.0

    // Vouchers Selection
    private var voucherArrayList = ArrayList<VoucherGroupArrayList>()
    private lateinit var voucherAdapter: VoucherAdapter

    /**
     * Rebuilt by retrieveCurrentOrder from voucher_list, in the same order as that array.
     * VoucherUseAdapter's removal index relies on that order, and prepareOrder turns each entry
     * into one voucher payment info object.
     */
    private var voucherUseArrayList = ArrayList<VoucherUseArrayList>()
    private lateinit var voucherUseAdapter: VoucherUseAdapter

    /**
     * Cashless is the method in effect until another is picked.
     *
     * The dialog starts on cashless. setPaymentMethod at the end of onCreateView applies this to
     * the layouts.
     *
     * Only the exact value "CASH" takes the immediate-completion path. Every other value goes
     * through the terminal.
     */
    private var selectedMethod: String = "CASHLESS"

    /**
     * Filters the voucher side sheet. VoucherAdapter shows only vouchers whose type equals this
     * value, either "VOUCHER" or "E_VOUCHER".
     */
    private var selectedVoucherType: String = "VOUCHER"


    /**
     * Receives "CHECKOUT_COMPLETED" when the cashier closes a finished sale, from the completion
     * dialog or the override dialog.
     */
    private lateinit var parentResultCallback: PResultCallback

    // Authorization
    private var authorizeAction: String = ""
    private lateinit var handlerHelper: HandlerHelper
    private var userId: String = ""
    private var username: String = ""
    /**
     * U_POSITION of the first user row. "ADMIN" lets the Cash button switch without a password.
     */
    private var position: String = ""
    /**
     * Compared against the MD5 of the password typed into the authorizer dialog, so a match needs
     * the value stored in MD5 form.
     */
    private var authorizePassword: String = ""

    private var serviceChargeApply: String = "NO"
    private var taxApply: String = "NO"

    /**
     * "BLUETOOTH" sends invoices and the main job order to bluetoothPrinter. Any other value sends
     * them to networkPrinter.
     */
    private var mainPrintType: String = ""
    private var bluetoothPrinter: String = ""
    private var networkPrinter: String = ""
    private var networkPrinterList: String = ""
    /**
     * Invoice copies printed when a sale completes. Reprint buttons always print a single copy.
     */
    private var printNoOfCopies: Int = 1
    /**
     * "YES" prints one job order on the main printer. Any other value prints one job order on each
     * entry of networkPrinterList instead.
     */
    private var printJobOrderFromMain: String = "NO"
    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""

    /**
     * These four are handed to HandlerEDC when a card or e-wallet sale starts. Both ports are
     * parsed with toInt at that moment, inside the background coroutine.
     */
    private var pos_ip_address: String = ""
    private var pos_port: String = ""
    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""

    /**
     * Digits typed on the keypad, read as cents. Pressing 1, 2, 5 gives "125", so paymentAmt
     * becomes 1.25. Clear and setPaymentMethod reset it to empty.
     */
    private var paymentAmtStr: String = ""
    /**
     * Empty until writeOrder returns a number. Because completeDialog passes the current value
     * back into writeOrder, a second checkout attempt on the same dialog sends the earlier
     * document number.
     */
    private var docNo: String = ""

    /**
     * Same string-flag form, starting as "NO".
     *
     * "YES" forces the cash path in completeDialog, whatever method was picked.
     */
    private var isForfeitedApplied: String = "NO"

    /**
     * Filled by retrieveUsers. It holds the MD5 of a string resource plus the password field of
     * every ADMIN user in users.json, and checkAuthorize accepts any of them.
     */
    private var adminList = ArrayList<String>()


    /**
     * newInstance sets the callback directly on the instance, so it is gone after system
     * recreation. That is why onCreateView falls back to the parent fragment.
     */
    companion object {

        // Build instances through this factory. The callback is kept only in this field, not in
        // the arguments bundle; an instance the system creates with the no-argument constructor
        // (for example on recreation) takes the order screen that shows it, in onCreateView.
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCheckout {

            val currentValClass = DialogFragmentCheckout()

            currentValClass.parentResultCallback = parentResultCallback

            return currentValClass
        }

        /**
         * Save of the override dialog (through CheckoutApplyClickListener): completes the invoice
         * with the trace number that the cashier keyed in.
         */
        fun onApplyClick(text: EditText, checkout: DialogFragmentCheckout, button: MaterialButton, layout: LinearLayout, secondButton: MaterialButton, view: View) {
            // Only an empty field is refused. Any non-empty text, including spaces, is accepted as
            // the trace number.
            if (text.text.toString() == ""){
                Toast.makeText(checkout.context, "Please fill in trace no", Toast.LENGTH_SHORT).show()
            } else {
                // Disabling Save stops a second tap from adding another approved cashless entry to
                // the same invoice. Showing the layout and hiding Cancel leaves Close as the way
                // out.
                button.isEnabled = false
                checkout.performOverwrite(text.text.toString())
                layout.visibility = View.VISIBLE
                secondButton.visibility = View.GONE
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.dialog_fragment_checkout, null)
        view.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.transparent
            )
        )

        // activity, context and handlerHelper must be set before anything below. Listeners, the
        // adapters and the retrieve calls all use these lateinit fields.
        activity = requireActivity()

        context = requireContext()
        handlerHelper = HandlerHelper(activity, context)
        // A dialog that the system recreates reports to the order screen that shows it.
        if (!::parentResultCallback.isInitialized) parentResultCallback = parentFragment as PResultCallback

        // Cancel Button
        cancelButton = view.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener {
            dismiss()
        }

        // Add Voucher
        addVoucherButton = view.findViewById(R.id.add_voucher)
        // Hides the payment options while the voucher sheet is open, and the dismiss button
        // reverses both. Both listeners read views assigned further down, which is fine because
        // clicks only come after onCreateView returns.
        addVoucherButton.setOnClickListener {
            transactionOptionLayout.visibility = View.GONE
            standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_EXPANDED
        }

        // Layouts
        transactionOptionLayout = view.findViewById(R.id.ll_02)

        // Voucher Option
        voucherOptionLayout = view.findViewById(R.id.voucher_option_side_sheet)
        // SideSheetBehavior.from throws unless the sheet's layout params carry a
        // SideSheetBehavior. With dragging off, the sheet opens and closes only through the two
        // buttons.
        standardSideSheetBehavior = SideSheetBehavior.from(voucherOptionLayout)
        standardSideSheetBehavior!!.isDraggable = false

        // Dismiss Button
        dismissVoucherButton = view.findViewById(R.id.voucher_dismiss_button)
        dismissVoucherButton.setOnClickListener {
            transactionOptionLayout.visibility = View.VISIBLE
            standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_HIDDEN
        }

        // Drop Down Menu
        voucherType = view.findViewById(R.id.voucher_type)
        val vItems = arrayOf("VOUCHER", "E_VOUCHER")
        voucherType.setSimpleItems(vItems)
        // Rebinding every group makes onBindViewHolder hide or show each voucher card for the
        // newly chosen type.
        voucherType.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
            selectedVoucherType = voucherType.text.toString()
            voucherAdapter.notifyDataSetChanged()
        }
        // Sets the initial filter to "VOUCHER". Passing false to setText keeps the dropdown from
        // filtering or opening.
        selectedVoucherType = "VOUCHER"
        voucherType.setText(selectedVoucherType,false)

        // Vouchers Selection
        val params = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        voucherRecyclerView = view.findViewById(R.id.voucher_select_recycler_view)
        // The adapter keeps this same list instance, so retrieveVoucherData's clear and add calls
        // show up after notifyDataSetChanged.
        voucherAdapter = VoucherAdapter(voucherArrayList, context, activity, this)
        // Layout Manager
        val gridLayoutManager2 =
            GridLayoutManager(context, 2)
        val verticalLayoutManager2 =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        voucherRecyclerView.layoutManager = verticalLayoutManager2
        voucherRecyclerView.adapter = voucherAdapter

        // Vouchers
        voucherUseRecyclerView = view.findViewById(R.id.voucher_recycler_view)
        // The used-voucher adapter shares voucherUseArrayList the same way, and
        // retrieveCurrentOrder refills that list.
        voucherUseAdapter = VoucherUseAdapter(voucherUseArrayList, context, activity, this)
        // Layout Manager
        val verticalLayoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        voucherUseRecyclerView.layoutManager = verticalLayoutManager
        voucherUseRecyclerView.adapter = voucherUseAdapter

        /* Text Views */
        // Subtotal
        subTotal = view.findViewById(R.id.subtotal)
        subTotalCurrency = view.findViewById(R.id.subtotal_currency)
        // Discount
        discount = view.findViewById(R.id.discount)
        discountCurrency = view.findViewById(R.id.discount_currency)
        // Service Charge
        serviceCharge = view.findViewById(R.id.service_charge)
        serviceChargeCurrency = view.findViewById(R.id.service_charge_currency)
        // Tax
        tax = view.findViewById(R.id.tax)
        taxCurrency = view.findViewById(R.id.tax_currency)
        // Total Amount
        totalAmt = view.findViewById(R.id.total)
        totalAmtCurrency = view.findViewById(R.id.total_currency)
        // Rounded Amount
        totalRoundedAmt = view.findViewById(R.id.rounded_amount)
        totalRoundedAmtCurrency = view.findViewById(R.id.rounded_amount_currency)
        // Voucher Amount
        voucherAmt = view.findViewById(R.id.voucher_amount)
        voucherAmtCurrency = view.findViewById(R.id.voucher_amount_currency)
        // Payable Amount
        payableAmt = view.findViewById(R.id.pay_amount)
        payableAmtCurrency = view.findViewById(R.id.pay_amount_currency)
        // Payment
        totalPaymentAmt = view.findViewById(R.id.total_payment)
        totalPaymentAmtCurrency = view.findViewById(R.id.total_payment_currency)

        /* Buttons */
        // Numeric Button
        button0 = view.findViewById(R.id.custom_button_0)
        button1 = view.findViewById(R.id.custom_button_1)
        button2 = view.findViewById(R.id.custom_button_2)
        button3 = view.findViewById(R.id.custom_button_3)
        button4 = view.findViewById(R.id.custom_button_4)
        button5 = view.findViewById(R.id.custom_button_5)
        button6 = view.findViewById(R.id.custom_button_6)
        button7 = view.findViewById(R.id.custom_button_7)
        button8 = view.findViewById(R.id.custom_button_8)
        button9 = view.findViewById(R.id.custom_button_9)
        buttonClear = view.findViewById(R.id.custom_button_clear)
        // Checkout Button
        checkoutButton = view.findViewById(R.id.checkout_button)
        checkoutButton.setOnClickListener {
            val tempVoucherAmt = voucherAmt.text.toString().toDouble()
            // Both amounts come from label texts that retrieveCurrentOrder wrote. A payable of
            // 0.00 skips every method check below and goes straight to completeDialog.
            val tempPaymentAmt = payableAmt.text.toString().toDouble()
            // Zero payable means vouchers cover the rounded total, for example voucher 50.00
            // against 42.30. prepareOrder then marks forfeiture, and completeDialog takes the cash
            // path whatever method is selected.
            if (tempPaymentAmt > 0) {
                if (selectedMethod == "CASHLESS") {
                    if (selectedCashlessMethod == "") {
                        Toast.makeText(
                            context,
                            "Please select cashless type before proceed",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The network is checked before completeDialog. completeDialog saves the
                        // order before contacting the terminal, so the order would be written even
                        // if the terminal were unreachable.
                        if (HandlerNetwork.isInternetAvailable(context)) {
                        completeDialog()}
                        else {
                            Toast.makeText(
                                context,
                                "Network unavailable. Unable to perform Cashless Transaction.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    // Cash needs a keyed amount of at least the payable. With payable 12.35,
                    // keying 1, 2, 0, 0 gives 12.00 and is refused, while 2, 0, 0, 0 gives 20.00
                    // and goes on.
                    if (paymentAmt > 0) {
                        if (paymentAmt >= payableAmt.text.toString().toDouble()) {
                            completeDialog()
                        } else {
                            Toast.makeText(
                                context,
                                "Payment amount must not be lesser than the total payable amount",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            "Please key in the payment amount",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                completeDialog()
            }
        }

        /* Layouts */
        cashlessLayout = view.findViewById(R.id.cashless_layout)
        cashLayout = view.findViewById(R.id.cash_layout)
        methodCashless = view.findViewById(R.id.cashless_method)
        methodCashless.setOnClickListener {
            // The activity's mService, when not null, is told the new mode. setPaymentMethod then
            // restyles the buttons and swaps the cash and cashless layouts.
            selectedMethod = "CASHLESS"
            if ((activity as ActivityMain).mService != null) {
                (activity as ActivityMain).mService!!.changePaymentMode(selectedMethod)
            }
            setPaymentMethod()
        }
        methodCash = view.findViewById(R.id.cash_method)
        methodCash.setOnClickListener {
            // Cash is reached in one of three ways: the no-password preference, an ADMIN position,
            // or a password prompt. The prompt's success is handled in checkAuthorize through
            // authorizeAction "CASH_METHOD".
            if (autoCashTransaction)
            {
                authorizeAction = ""
                selectedMethod = "CASH"
                if ((activity as ActivityMain).mService != null) {
                    (activity as ActivityMain).mService!!.changePaymentMode(selectedMethod)
                }
                setPaymentMethod()
            }
            else {
                if (position == "ADMIN")
                {
                    authorizeAction = ""
                    selectedMethod = "CASH"
                    if ((activity as ActivityMain).mService != null) {
                        (activity as ActivityMain).mService!!.changePaymentMode(selectedMethod)
                    }
                    setPaymentMethod()
                }
                else {
                    authorizeAction = "CASH_METHOD"
                    authorizeDialogPrompt(ContentValues())
                }
            }
        }
        methodCard = view.findViewById(R.id.card_method)
        methodCard.setOnClickListener {
            // Greys the e-wallet button, blackens the card button and enables checkout.
            // setPaymentMethod never restyles these two buttons, so the highlight stays through
            // switches between cash and cashless.
            selectedCashlessMethod = "CARD"
            methodEWallet.strokeColor = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.black35
                )
            )
            methodEWallet.iconTint = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.black35
                )
            )
            methodEWallet.setTextColor(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        R.color.black35
                    )
                )
            )
            methodCard.strokeColor =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCard.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCard.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))
            checkoutButton.isEnabled = true
        }
        methodEWallet = view.findViewById(R.id.ewallet_method)
        methodEWallet.setOnClickListener {
            // Mirror of the card listener: records "E_WALLET", greys the card button and enables
            // checkout.
            selectedCashlessMethod = "E_WALLET"
            methodCard.strokeColor = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.black35
                )
            )
            methodCard.iconTint = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.black35
                )
            )
            methodCard.setTextColor(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        R.color.black35
                    )
                )
            )
            methodEWallet.strokeColor =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodEWallet.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodEWallet.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))
            checkoutButton.isEnabled = true
        }
        // Call order matters. The users and profile must be loaded before any Cash tap checks
        // position or password. retrieveVoucherData calls notifyDataSetChanged on voucherAdapter,
        // which is created above. setPaymentMethod needs every view assigned. The amounts are not
        // loaded here; onResume loads them.
        retrieveUsers()
        retrieveProfile()
        retrieveVoucherData()
        setupKeypad()
        setPaymentMethod()
        if ((activity as ActivityMain).mService != null) {
            (activity as ActivityMain).mService!!.changeInstruction("Please inform your mode of payment and proceed with your purchases")
        }
        return view
    }

    @SuppressLint("Recycle")
    private fun retrieveProfile(){
        // A null database leaves every profile field at its default. Only the first row of setting
        // is read, and getColumnIndexOrThrow throws if a named column is absent.
        val sql = handlerHelper.getDatabase(getString(R.string.pos_db))
        var cursor = sql?.getData("select * from setting")
        if (cursor != null) {
            if(cursor.count> 0){
                if(cursor.moveToFirst()){

                    device_id = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = cursor.getString(cursor.getColumnIndexOrThrow("STALL_ID"))


                    taxApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // Each percentage is parsed only when its flag is exactly "YES". With the flag
                    // off, the percentage text is never converted and the value stays 0.00.
                    if (taxApply == "YES"){
                        taxPercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if (serviceChargeApply == "YES"){
                        serviceChargePercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }

                    authorizePassword = cursor.getString(cursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                    mainPrintType = cursor.getString(cursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinter = cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                    networkPrinterList = cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    printJobOrderFromMain = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    // toInt throws NumberFormatException on a non-numeric copies value. Nothing
                    // here catches it, so onCreateView would fail.
                    printNoOfCopies = cursor.getString(cursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

                    pos_ip_address = cursor.getString(cursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = cursor.getString(cursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            cursor.close()
        }
        // The first row of user supplies the id and name stamped on the order and log rows, and
        // the position checked for "ADMIN".
        cursor = sql?.getData("select * from user")
        if (cursor != null) {
            if(cursor.count> 0){
                if(cursor.moveToFirst()){

                    userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"))
                    username = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    position = cursor.getString(cursor.getColumnIndexOrThrow("U_POSITION"))
                }
            }
            cursor.close()
        }
        autoCashTransaction = context.getSharedPreferences(
            "GENERAL_SETTING",
            Context.MODE_PRIVATE
        ).getBoolean("cash_transaction_no_password",false)

        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    private fun retrieveUsers(){
        // Cleared first so that a repeated call does not duplicate entries. The first entry is the
        // MD5 of a string resource; the rest come from users.json.
        adminList.clear()
        val tempUser = handlerHelper.getFiles().readFile("ALL_DATA","users.json")

        val utilities = handlerHelper.getUtilities()
        adminList.add(utilities.md5(resources.getString(R.string.pcloud_pass)))
        // JSONArray throws JSONException if the file is not a JSON array. The exception is not
        // caught here.
        val  tempUserArray = JSONArray(tempUser)
        for (i in 0 until tempUserArray.length()){
            val userData = tempUserArray.getJSONObject(i)

            // Only ADMIN users are added, and their stored password strings go in unchanged. They
            // match only if users.json already holds them in the same MD5 form that checkAuthorize
            // computes.
            if(userData.getString("position")=="ADMIN"){
                adminList.add(userData.getString("password"))
            }


        }
    }

    private fun retrieveVoucherData(){
        voucherArrayList.clear()
        // Vouchers are grouped by their "group" field. Within a group they keep file order, but
        // the groups come out in HashMap iteration order, which need not match the file.
        var tempArrayList = HashMap<String,ArrayList<VoucherArrayList>>()

        val vouchersJson = handlerHelper.getFiles().readFile("ALL_DATA","vouchers.json")

        val voucherJsonArray = JSONArray(vouchersJson)

        for (i in 0 until voucherJsonArray.length()){
            val voucherJson = voucherJsonArray.getJSONObject(i)

            // Both branches build the same VoucherArrayList. The existing-key branch adds to the
            // list already in the map, so putting it back does not change the contents.
            if(tempArrayList.containsKey(voucherJson.getString("group"))){
                Log.d("TEST","MAP GOT KEY")
                val tempArrayList2 = tempArrayList[voucherJson.getString("group")]!!
                tempArrayList2.add(
                    VoucherArrayList(
                        voucherJson.getString("id"),
                        voucherJson.getString("code"),
                        voucherJson.getString("name"),
                        voucherJson.getString("type"),
                        voucherJson.getString("group"),
                        voucherJson.getString("amount").toDouble()
                    )
                )
                tempArrayList[voucherJson.getString("group")] = tempArrayList2
            }else{
                Log.d("TEST","MAP NO KEY")
                val tempArrayList2 = ArrayList<VoucherArrayList>()
                tempArrayList2.add(
                    VoucherArrayList(
                        voucherJson.getString("id"),
                        voucherJson.getString("code"),
                        voucherJson.getString("name"),
                        voucherJson.getString("type"),
                        voucherJson.getString("group"),
                        voucherJson.getString("amount").toDouble()
                    )
                )
                tempArrayList[voucherJson.getString("group")] = tempArrayList2
            }

        }

        // Each map entry becomes one group row for VoucherAdapter.
        for(voucher in tempArrayList){
            Log.d("TEST","MAP ${voucher.key}")
            voucherArrayList.add(VoucherGroupArrayList(voucher.key,voucher.value))
        }


        voucherAdapter.notifyDataSetChanged()
    }

    private fun authorizeDialogPrompt(temp: ContentValues){
        // Not cancelable, so only Save or Cancel can close it. A wrong password leaves it open for
        // another try.
        val builderSingle = AlertDialog.Builder(this.context, R.style.RoundedCornersDialog)

        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_authorizer, null)


        builderSingle.setView(dialogLayout)

        builderSingle.setCancelable(false)

        authorizeDialog = builderSingle.create()

        authorizeDialog.show()

        val passText = dialogLayout.findViewById<EditText>(R.id.password_text)

        val btnSave = dialogLayout.findViewById<MaterialButton>(R.id.button_save)
        val btnCancel = dialogLayout.findViewById<MaterialButton>(R.id.button_cancel)

        btnSave.setOnClickListener {
            checkAuthorize(passText.text.toString(),temp)
        }

        btnCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }

    }

    private fun checkAuthorize(password: String,temp: ContentValues){

        val utilities = handlerHelper.getUtilities()

        // Both sides are compared as MD5 strings. A match with the stall password or any entry of
        // adminList authorizes.
        val pass = utilities.md5(password)


        if(pass == authorizePassword || adminList.contains(pass)) {

            Toast.makeText(this.context, "Authorization Success", Toast.LENGTH_SHORT).show()
            // Cash switch after authorization. It performs the same steps as the Cash button's
            // password-free branches.
            if (authorizeAction=="CASH_METHOD"){
                authorizeAction = ""
                selectedMethod = "CASH"
                if((activity as ActivityMain).mService != null){
                    (activity as ActivityMain).mService!!.changePaymentMode(selectedMethod)
                }
                setPaymentMethod()

            }else if(authorizeAction == "OVERRIDE_ACTION"){
                authorizeAction = ""
                authorizeDialog.dismiss()
                overwriteOrderDialog()
            }
            authorizeDialog.dismiss()

        } else {
            Toast.makeText(this.context, "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT).show()


        }

    }

    @SuppressLint("InflateParams", "Recycle")
    private fun overwriteOrderDialog() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_overwrite_order, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        val traceText = dialogView.findViewById<EditText>(R.id.trace_no)
        val ooLinear = dialogView.findViewById<LinearLayout>(R.id.oo_linear)
        val buttonReprint = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_reprint)
        val buttonSave = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_save)
        val buttonClose = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_close)
        val buttonCancel = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.button_cancel)


        buttonReprint.setOnClickListener {
            // Reprints one copy. "YES" skips the job orders that a normal print would also send.
            printOrder(1, "YES")
        }
        buttonSave.setOnClickListener(CheckoutApplyClickListener(traceText, this, buttonSave, ooLinear, buttonCancel))
        // Sends CHECKOUT_COMPLETED and dismisses the whole checkout. It does not itself check that
        // Save ran.
        buttonClose.setOnClickListener{
            alertDialog.dismiss()
            parentResultCallback.sendResultValue("CHECKOUT_COMPLETED")
            this.dismiss()
        }
        buttonCancel.setOnClickListener{
            alertDialog.dismiss()
        }
    }
    private fun performOverwrite(transactionTrace: String) {
        // Runs on the main thread from the Save click. It reads the invoice saved by
        // completeDialog, so docNo must already be set.
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))

        // Quotes are doubled so the document number stays a literal in the query
        val invoiceRecord = posDB?.getData("select * from invoice where DOC_NO = '${docNo.replace("'", "''")}' ")
        if (invoiceRecord != null) {
            if (invoiceRecord.count > 0) {
                if (invoiceRecord.moveToFirst()) {


                    // set JSONObject
                    val payment_info_object = JSONObject()
                    payment_info_object.put("response", "")
                    payment_info_object.put("card_number", "")
                    payment_info_object.put("expiry_date", "")
                    payment_info_object.put("status_code", "")
                    payment_info_object.put("approval_code", "")
                    payment_info_object.put("rrn", "")
                    payment_info_object.put("transaction_trace", transactionTrace)
                    payment_info_object.put("batch_number", "")
                    payment_info_object.put("host_no", "")
                    payment_info_object.put("terminal_id", "")
                    payment_info_object.put("merchant_id", "")
                    payment_info_object.put("aid", "")
                    payment_info_object.put("tc", "")
                    payment_info_object.put("cardholder_name", "")
                    payment_info_object.put("card_type", "")
                    payment_info_object.put(
                        "card_type_name",
                        selectedCashlessMethod
                    )

                    val payment_info_list = JSONArray()
                    payment_info_list.put(payment_info_object)


                    // Append an approved cashless entry to the invoice's payment mode JSON
                    val paymentModeString = invoiceRecord.getString(invoiceRecord.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                    val paymentModeJson = JSONArray(paymentModeString)
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val strDate = formatter.format(Date())

                    val tempPaymentObject = JSONObject()
                    tempPaymentObject.put("payment_type", "CASHLESS")
                    tempPaymentObject.put("payment_name", "Cashless")
                    tempPaymentObject.put("payment_amount", invoiceRecord.getString(invoiceRecord.getColumnIndexOrThrow("PAY_AMOUNT")))
                    tempPaymentObject.put("payment_change_amount", "0.00")
                    tempPaymentObject.put("payment_forfeited_amount", "0.00")
                    tempPaymentObject.put("payment_cashless_type", selectedCashlessMethod)
                    tempPaymentObject.put("payment_datetime", strDate)
                    tempPaymentObject.put("payment_info_list", payment_info_list)
                    tempPaymentObject.put("payment_status", "APPROVED")

                    paymentModeJson.put(tempPaymentObject)

                    // These are the same three columns the terminal-approved path writes. The
                    // overridden invoice ends up COMPLETED and marked for settlement like a normal
                    // cashless sale.
                    val values = ContentValues()
                    values.put("PAYMENT_MODE_JSON", paymentModeJson.toString())
                    values.put("REQUIRE_SETTLEMENT", "YES")
                    values.put("STATUS", "COMPLETED")

                    posDB?.updateData(
                        "invoice",
                        values,
                        invoiceRecord.getString(invoiceRecord.getColumnIndexOrThrow("ID"))
                    )

                    val files = handlerHelper.getFiles()
                    // Clearing the sales file ends the cart for this sale, as the cash and
                    // terminal paths also do.
                    files.clearFile("SALES", "temp_sales_1.json")

                    activity.runOnUiThread {

                        if ((activity as ActivityMain).mService != null) {
                            val mService = (activity as ActivityMain).mService!!
                            mService.finalizeScreen(true)
                        }

                        Toast.makeText(
                            context,
                            "Sales Order Override Completed",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // Upload is attempted only while online. Printing uses reprint "NO", so job
                    // orders are printed too, and the cash drawer is not opened.
                    if (HandlerNetwork.isInternetAvailable(context)) {
                        //if there's internet connection
                        HandlerUpload.uploadSales(
                            context,
                            docNo
                        )
                    }

                    printOrder(printNoOfCopies)
                }
            }
        }


        // The cursor is closed before the database, and both are closed even when no invoice row
        // was found.
        invoiceRecord?.close()
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    private fun setPaymentMethod(){
        // Both method buttons are greyed first, then the chosen one is blackened. Only the exact
        // values "CASHLESS" and "CASH" have a branch.
        methodCashless.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCashless.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCashless.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35)))

        methodCash.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCash.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35))
        methodCash.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black35)))

        if (selectedMethod == "CASHLESS"){
            methodCashless.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCashless.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCashless.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))
            // Cashless pays exactly the payable, so the payment label copies it. Checkout stays
            // disabled until a card or e-wallet type has been picked.
            totalPaymentAmt.text = payableAmt.text.toString()
            cashLayout.visibility = View.GONE
            cashlessLayout.visibility = View.VISIBLE
            if(selectedCashlessMethod == ""){
                checkoutButton.isEnabled = false
            } else {
                checkoutButton.isEnabled = true
            }
        } else if (selectedMethod == "CASH"){
            methodCash.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCash.iconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black))
            methodCash.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)))

            // Entering cash mode always discards any earlier keyed amount.
            paymentAmtStr = ""
            paymentAmt = 0.00
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            cashlessLayout.visibility = View.GONE
            cashLayout.visibility = View.VISIBLE
            checkoutButton.isEnabled = false
            // With nothing keyed, checkout is enabled only when the payable is 0.00, for example
            // when vouchers cover the bill. Otherwise a digit press must bring the amount up to
            // the payable.
            checkoutButton.isEnabled = paymentAmt >= payableAmt.text.toString().toDouble()
        }


    }

    // Digits are appended as cents; clear resets the entered amount.
    private fun setupKeypad() {

        // Each key appends one digit and recomputes from the whole string. Pressing 0 then 5 gives
        // "05", which is 0.05. The button is re-enabled only when the amount reaches the payable
        // label's value.
        button0.setOnClickListener {
            paymentAmtStr += "0"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button1.setOnClickListener {
            paymentAmtStr += "1"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button2.setOnClickListener {
            paymentAmtStr += "2"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button3.setOnClickListener {
            paymentAmtStr += "3"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button4.setOnClickListener {
            paymentAmtStr += "4"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button5.setOnClickListener {
            paymentAmtStr += "5"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button6.setOnClickListener {
            paymentAmtStr += "6"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button7.setOnClickListener {
            paymentAmtStr += "7"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button8.setOnClickListener {
            paymentAmtStr += "8"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button9.setOnClickListener {
            paymentAmtStr += "9"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        // Clear sets the amount back to 0.00. That disables checkout unless the payable is also
        // 0.00.
        buttonClear.setOnClickListener {
            paymentAmtStr = ""
            paymentAmt = 0.0
            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }


    }

    private fun completeDialog() {
        // The order is built and written before any payment is taken. HandlerDocument.writeOrder's
        // return value becomes docNo, and an empty result is treated as a failed save.
        val tempDataObject = prepareOrder()

        docNo = HandlerDocument.writeOrder(context, docNo, tempDataObject)
        if(docNo != "") {

            // A forfeiture, marked by prepareOrder when vouchers reach the rounded total, switches
            // to the cash path below. prepareOrder has already run by now, so a forfeited order
            // picked as cashless carries no cash payment entry.
            if(isForfeitedApplied == "YES") {
                selectedMethod = "CASH"
            }

            var posDB: HandlerDatabase? = null
            posDB =  handlerHelper.getDatabase(getString(R.string.pos_db))
            val invoiceCursor = posDB?.getData("select * from invoice where DOC_NO = '$docNo' ")
            // Nothing is shown when the saved invoice cannot be read back. Only the cursor is
            // closed then.
            if(invoiceCursor != null && invoiceCursor.count > 0 && invoiceCursor.moveToFirst()) {

                val dialog = Dialog(context, R.style.RoundedCornersDialog)
                dialog.setContentView(R.layout.dialog_checkout_complete)
                dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                dialog.setCancelable(false)
                dialog.show()

                val animatedTick = dialog.findViewById<ImageView>(R.id.iv_animation) as ImageView
                val transactionLoading = dialog.findViewById<LinearLayout>(R.id.transaction_loading) as LinearLayout
                val paidAmountText = dialog.findViewById<TextView>(R.id.dialog_paid_amount) as TextView
                val changeAmountText = dialog.findViewById<TextView>(R.id.dialog_change_amount) as TextView
                val forfeitedAmountText = dialog.findViewById<TextView>(R.id.dialog_forfeited_amount) as TextView
                val statusText = dialog.findViewById<TextView>(R.id.dialog_status) as TextView
                // Paid, change and forfeited figures come from the saved invoice row, not from the
                // labels.
                paidAmountText.text = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                changeAmountText.text = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CHANGE_AMOUNT"))
                forfeitedAmountText.text = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT"))
                if(selectedMethod == "CASH") {
                    statusText.text = "COMPLETED"
                } else {
                    statusText.text = "AWAITING PAYMENT"
                }

                val dialogCancelButton = dialog.findViewById<MaterialButton>(R.id.cancel_button) as MaterialButton
                if(selectedMethod == "CASH") {
                    dialogCancelButton.visibility = View.GONE
                }
                // Cancel closes the database and this dialog but leaves checkout open with docNo
                // kept. A retry therefore passes that document number back to writeOrder.
                dialogCancelButton.setOnClickListener {

                    handlerHelper.closeDatabase(getString(R.string.pos_db))

                    dialog.dismiss()
                }
                val dialogCompleteButton = dialog.findViewById<MaterialButton>(R.id.complete_button) as MaterialButton
                dialogCompleteButton.setOnClickListener {
                    handlerHelper.closeDatabase(getString(R.string.pos_db))

                    dialog.dismiss()
                    parentResultCallback.sendResultValue("CHECKOUT_COMPLETED")
                    dismiss()
                }
                val dialogOverwriteButton = dialog.findViewById<MaterialButton>(R.id.overwrite_approve_button) as MaterialButton
                // Override asks for a password first. checkAuthorize then opens
                // overwriteOrderDialog because authorizeAction is "OVERRIDE_ACTION".
                dialogOverwriteButton.setOnClickListener {
                    handlerHelper.closeDatabase(getString(R.string.pos_db))

                    dialog.dismiss()

                    authorizeAction = "OVERRIDE_ACTION"
                    authorizeDialogPrompt(ContentValues())
                }

                val dialogReprintButton = dialog.findViewById<MaterialButton>(R.id.reprint_receipt) as MaterialButton
                dialogReprintButton.setOnClickListener {
                    printOrder(1, "YES")
                }

                // Cash and forfeited orders finish right away: tick animation, cart file cleared,
                // invoice set to COMPLETED, upload if online, and printing with the drawer opened.
                if(selectedMethod == "CASH") {
                    if((activity as ActivityMain).mService != null) {
                        (activity as ActivityMain).mService?.finalizeScreen(true)
                    }

                    transactionLoading.visibility = View.GONE
                    animatedTick.visibility = View.VISIBLE

                    dialogCompleteButton.isEnabled = true
                    statusText.text = "COMPLETED"

                    animatedTick.setImageResource(R.drawable.check_icon_animation)
                    // Get instance of Vector Drawable from ImageView
                    val drawable = animatedTick.drawable as Animatable
                    drawable.start()

                    handlerHelper.getFiles().clearFile("SALES", "temp_sales_1.json")

                    // The invoice is queried again into a new cursor that shadows the outer one.
                    // The row's ID drives the status update.
                    val invoiceCursor = posDB?.getData("select * from invoice where DOC_NO = '$docNo' ")
                    if (invoiceCursor != null && invoiceCursor.count > 0 && invoiceCursor.moveToFirst()) {
                        val contentRecord = ContentValues()
                        contentRecord.put("STATUS", "COMPLETED")
                        if (posDB != null) {
                            posDB.updateData("invoice", contentRecord, invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID")))
                        }
                    }
                    invoiceCursor?.close()

                    if(HandlerNetwork.isInternetAvailable(context)) {
                        HandlerUpload.uploadSales(context, docNo)
                    }

                    // openDrawer true is used only on this cash completion. The reprint button
                    // appears only after this first print has been requested.
                    printOrder(printNoOfCopies, "NO", true)
                    dialogReprintButton.visibility = View.VISIBLE
                } else {
                    // The instruction shown through mService depends on the type. Any value other
                    // than "CARD" gets the e-wallet wording.
                    if(selectedCashlessMethod == "CARD") {
                        if((activity as ActivityMain).mService != null) {
                            (activity as ActivityMain).mService?.changeInstruction("Please proceed with payment by card with either pin or contactless")
                        }
                    } else {
                        if((activity as ActivityMain).mService != null) {
                            (activity as ActivityMain).mService?.changeInstruction("Please proceed with payment with your choice of e-wallet")
                        }
                    }
                    animatedTick.visibility = View.GONE
                    transactionLoading.visibility = View.VISIBLE
                    // Cancel stays disabled while the terminal call runs. The failure and
                    // missing-invoice branches re-enable it.
                    dialogCancelButton.isEnabled = false
                    var lifecycleScope = CoroutineScope(Dispatchers.IO)
                    // The terminal call runs on the IO dispatcher. Every view change inside it
                    // goes through runOnUiThread.
                    lifecycleScope.launch {
                        val edcPayment: String = if (selectedCashlessMethod == "CARD") "CP" else "QR"

                        val cursor = posDB?.getData("select * from invoice where DOC_NO = '$docNo' ")
                        if (cursor != null) {
                            if (cursor.count > 0 && cursor.moveToFirst()) {
                                val instance = HandlerEDC(pos_ip_address, pos_port.toInt(), paysys_ip_address, paysys_port.toInt())

                                var payAmount = cursor.getString(cursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                                // The dot is removed from the stored amount, so "12.50" becomes
                                // "1250". This gives a cents value only when PAY_AMOUNT has
                                // exactly two decimals.
                                payAmount = payAmount.replace(".", "")

                                Log.w("Transaction", "Amount: $payAmount")
                                val response = instance.saleTransaction(edcPayment, payAmount)
                                Log.w("Transaction", response.toString())

                                // A status of "YES" is treated as approval. Any other status goes
                                // to the failure branch, which reads "message".
                                if (response.getString("status") == "YES") {
                                    // When the reply has a log, it is written to the log output
                                    // line by line and stored in paysys_log with UPLOAD_STATUS
                                    // "NO", tied to this docNo, device and user.
                                    if(response.has("log")) {
                                        var log = response.getString("log")
                                        val logArray = log.split("\n").toTypedArray()
                                        for(logStr in logArray) {
                                            Log.w("LOG", logStr)
                                        }

                                        val log_db_name = "paysys_log"
                                        val logValues = ContentValues()
                                        logValues.put("DOC_TYPE", "SALES_TRANSACTION")
                                        logValues.put("DOC_NO", docNo)
                                        logValues.put("LOG", log)
                                        logValues.put("STORE_ID", stall_id)
                                        logValues.put("DEVICE_ID", device_id)
                                        logValues.put("DEVICE_NAME", device_name)
                                        logValues.put("POS_USER_ID", userId)
                                        logValues.put("POS_USER_NAME", username)
                                        logValues.put("UPLOAD_STATUS", "NO")
                                        posDB?.insertData(log_db_name, logValues)
                                    }

                                    // The terminal's data object becomes the payment info. For
                                    // card payments, card_type_name is looked up from its
                                    // card_type code in HandlerEDC.CARD_TYPE.
                                    var payment_info_object = response.getJSONObject("data")
                                    if(selectedCashlessMethod == "CARD") {
                                        val cardTypeName = HandlerEDC.CARD_TYPE[payment_info_object.getString("card_type")]
                                        payment_info_object.put("card_type_name", cardTypeName)
                                    }

                                    var payment_info_list = JSONArray()
                                    payment_info_list.put(payment_info_object)

                                    // The approved entry is appended to the invoice's existing
                                    // payment list, after any voucher entry. The invoice is then
                                    // set to COMPLETED and marked for settlement.
                                    val paymentModeJsonString = cursor.getString(cursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                                    val paymentModeJson = JSONArray(paymentModeJsonString)

                                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    var tempPaymentObject = JSONObject()
                                    tempPaymentObject.put("payment_type", "CASHLESS")
                                    tempPaymentObject.put("payment_name", "Cashless")
                                    tempPaymentObject.put("payment_amount", cursor.getString(cursor.getColumnIndexOrThrow("PAY_AMOUNT")))
                                    tempPaymentObject.put("payment_change_amount", "0.00")
                                    tempPaymentObject.put("payment_forfeited_amount", "0.00")
                                    tempPaymentObject.put("payment_cashless_type", selectedCashlessMethod)
                                    tempPaymentObject.put("payment_datetime", formatter.format(Date()))
                                    tempPaymentObject.put("payment_info_list", payment_info_list)
                                    tempPaymentObject.put("payment_status", "APPROVED")
                                    paymentModeJson.put(tempPaymentObject)

                                    val contentRecord = ContentValues()
                                    contentRecord.put("PAYMENT_MODE_JSON", paymentModeJson.toString())
                                    contentRecord.put("REQUIRE_SETTLEMENT", "YES")
                                    contentRecord.put("STATUS", "COMPLETED")
                                    if(posDB != null) {
                                        posDB!!.updateData("invoice", contentRecord, cursor.getString(cursor.getColumnIndexOrThrow("ID")))
                                    }

                                    handlerHelper.getFiles().clearFile("SALES", "temp_sales_1.json")

                                    activity.runOnUiThread {
                                        if((activity as ActivityMain).mService != null) {
                                            (activity as ActivityMain).mService?.finalizeScreen(true)
                                        }

                                        transactionLoading.visibility = View.GONE
                                        animatedTick.visibility = View.VISIBLE
                                        dialogCancelButton.isEnabled = false
                                        dialogCompleteButton.isEnabled = true
                                        statusText.text = "COMPLETED"

                                        animatedTick.setImageResource(R.drawable.check_icon_animation)
                                        // Get instance of Vector Drawable from ImageView
                                        val drawable = animatedTick.drawable as Animatable
                                        drawable.start()

                                        dialogReprintButton.visibility = View.VISIBLE
                                        Toast.makeText(context, "Transaction approved", Toast.LENGTH_SHORT).show()
                                    }


                                    if (HandlerNetwork.isInternetAvailable(context)) {
                                        HandlerUpload.uploadSales(context, docNo)
                                    }
                                    // Printing uses the default reprint "NO" and no drawer.
                                    // Invoice copies and job orders print, but the drawer stays
                                    // closed.
                                    printOrder(printNoOfCopies)
                                } else {
                                    // On failure, Complete is hidden, and Cancel and Override
                                    // become available. The invoice keeps its saved status, since
                                    // nothing is updated here.
                                    var message = response.getString("message")

                                    activity.runOnUiThread {
                                        dialogCompleteButton.isEnabled = false
                                        dialogCompleteButton.visibility = View.GONE
                                        dialogCancelButton.isEnabled = true
                                        dialogOverwriteButton.isEnabled = true
                                        dialogOverwriteButton.visibility = View.VISIBLE
                                        statusText.text = "FAILED"
                                        Toast.makeText(
                                            context,
                                            "Error :" + message + ". Please cancel and try again or perform order approval override.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                            cursor.close()
                        } else {
                            // Reached only when the query returned no cursor. Cancel is re-enabled
                            // so the cashier can leave the dialog.
                            activity.runOnUiThread {
                                dialogCancelButton.isEnabled = true
                                Toast.makeText(context, "Invoice not found. Please contract vendor", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            // Only the first cursor is closed here. The database stays open for the coroutine, and
            // each completion-dialog button closes it.
            invoiceCursor?.close()
        } else {
            Toast.makeText(context, "Error: Unable to save order. Please contact vendor", Toast.LENGTH_SHORT).show()
        }
    }

    private fun printOrder(total: Int, reprint: String = "NO", openDrawer: Boolean = false) {

        // Printing runs on the IO dispatcher, so callers return at once. Each copy gets a new
        // printer object, and a blank printer name skips that copy.
        val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            if (mainPrintType == "BLUETOOTH") {
                for (i in 1 .. total) {
                    if (bluetoothPrinter != "") {
                        val printInvoice = PInvoiceBluetooth(context, activity)
                        printInvoice.initPrint(docNo, bluetoothPrinter, openDrawer)
                    }
                }
            } else {
                for (i in 1 .. total) {
                    if (networkPrinter != "") {
                        val printInvoice = PInvoiceNetwork(context, activity)
                        printInvoice.initPrint(docNo, networkPrinter, openDrawer)
                    }
                }
            }

            // Job orders print only on normal prints, never on reprints, so a reprint does not
            // send the order to preparation again.
            if (reprint == "NO") {
                // print job order
                if (printJobOrderFromMain == "YES") {
                    if (bluetoothPrinter != "" || networkPrinter != "") {
                        if (mainPrintType == "BLUETOOTH") {
                            val printJobOrder = PJobOrderBluetooth(context, activity)
                            val result = printJobOrder.initPrint(docNo, bluetoothPrinter)
                            Log.w("JOB ORDER", "PRINT: ${if (result) true else false}")
                        } else {
                            val printJobOrder = PJobOrderNetwork(context, activity)
                            val result = printJobOrder.initPrint(docNo, networkPrinter)
                            Log.w("JOB ORDER", "PRINT: ${if (result) true else false}")
                        }
                    }
                } else {
                    // Without main-printer job orders, one job order is printed on each
                    // printer_ip_address in the NETWORK_PRINTER_LIST JSON array. An empty list
                    // prints none.
                    if (networkPrinterList != "") {
                        val networkPrinterArray = JSONArray(networkPrinterList)
                        for (i in 0 until networkPrinterArray.length()) {
                            val networkPrinterObject = networkPrinterArray.getJSONObject(i)
                            val networkIP = networkPrinterObject.getString("printer_ip_address")
                            networkPrinterObject.getString("printer_name")
                            val printJobOrder = PJobOrderNetwork(context, activity)
                            printJobOrder.initPrint(docNo, networkIP)
                        }
                    }
                }
            }
        }
    }

    private fun prepareOrder(): JSONObject {


        // A JSONException stops filling the object, and the fields put so far are still returned.
        // completeDialog then writes that partial object.
        val tempObject = JSONObject()
        val formatter3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")
        try {
            // Every amount except table_buzzer is required. A missing key throws and ends the
            // build at that point.
            val cartObject = JSONObject(cartString!!)
            tempObject.put("stall_id", stall_id)
            tempObject.put("device_id", device_id)
            tempObject.put("device_name", device_name)
            tempObject.put("userId", userId)
            tempObject.put("username", username)
            tempObject.put("table_buzzer", if (cartObject.has("table_buzzer")) cartObject.getString("table_buzzer") else "")
            tempObject.put("before_discount_amount", cartObject.getString("before_discount_amount"))
            tempObject.put("discount_by_percentage", cartObject.getString("discount_by_percentage"))
            tempObject.put("discount_by_amount", cartObject.getString("discount_by_amount"))
            tempObject.put("discount_amount", cartObject.getString("discount_amount"))
            tempObject.put("after_discount_amount", cartObject.getString("after_discount_amount"))
            tempObject.put("service_charge_amount", cartObject.getString("service_charge_amount"))
            tempObject.put("before_discount_amount", cartObject.getString("before_discount_amount"))
            tempObject.put("tax_amount", cartObject.getString("tax_amount"))
            tempObject.put("total_amount", cartObject.getString("total_amount"))
            tempObject.put("rounding_amount", cartObject.getString("rounding_amount"))
            tempObject.put("total_amount_rounded", cartObject.getString("total_amount_rounded"))

            // The rounded total from the cart, compared with the voucher label total, decides
            // forfeiture.
            val totalAmountRounded = cartObject.getString("total_amount_rounded").toDouble()

            tempObject.put("voucher_amount", voucherAmt.text.toString())

            val voucherAmount = voucherAmt.text.toString().toDouble()
            val voucherAmountStr = voucherAmt.text.toString()
            var forfeitedAmount = "0.00"

            // The voucher value above the bill is forfeited. For example, voucher 50.00 on a
            // rounded total of 42.30 forfeits 7.70, and one equal to the bill forfeits 0.00; either
            // way nothing is left to pay. isForfeitedApplied is only ever set to YES here.
            if (voucherAmount >= totalAmountRounded) {
                isForfeitedApplied = "YES"
                val tempForfeitedAmount = voucherAmount - totalAmountRounded
                forfeitedAmount = String.format("%.2f", tempForfeitedAmount)
            }
            tempObject.put("forfeited_amount", forfeitedAmount)

            val payableAmount = payableAmt.text.toString().toDouble()
            val ttlPayment = totalPaymentAmt.text.toString().toDouble()
            val ttlPaymentStr = totalPaymentAmt.text.toString()

            tempObject.put("total_payment", ttlPaymentStr)

            // Change is the absolute gap between paid and payable: payable 12.35 and paid 20.00
            // give 7.65. In cashless mode the payment label equals the payable, so change is 0.00.
            val changeAmountStr = String.format("%.2f", abs(payableAmount - ttlPayment))
            tempObject.put("change_amount", changeAmountStr)
            tempObject.put("items", cartObject.getJSONArray("items"))

            // PAYMENTS
            val tempPaymentArray = JSONArray()

            val tempVPaymentObject = JSONObject()
            val infoList = JSONArray()

            // One VOUCHER payment entry covers all used vouchers, with each voucher and its
            // reference number in payment_info_list. No entry is written when no voucher is used.
            if (voucherUseArrayList.size > 0) {
                for (i in 0 until voucherUseArrayList.size) {
                    val infoObject = JSONObject()
                    infoObject.put("voucher_id", voucherUseArrayList[i].id)
                    infoObject.put("voucher_code", voucherUseArrayList[i].code)
                    infoObject.put("voucher_name", voucherUseArrayList[i].name)
                    infoObject.put("voucher_type", voucherUseArrayList[i].type)
                    infoObject.put("voucher_group", voucherUseArrayList[i].group)
                    infoObject.put("voucher_amount", String.format("%.2f", voucherUseArrayList[i].amount))
                    infoObject.put("voucher_ref_no", voucherUseArrayList[i].refNo)
                    infoList.put(infoObject)
                }
                tempVPaymentObject.put("payment_type", "VOUCHER")
                tempVPaymentObject.put("payment_name", "Voucher(s)")
                tempVPaymentObject.put("payment_amount", voucherAmountStr)
                tempVPaymentObject.put("payment_change_amount", "0.00")
                tempVPaymentObject.put("payment_forfeited_amount", forfeitedAmount)
                tempVPaymentObject.put("payment_cashless_type", "")
                tempVPaymentObject.put("payment_datetime", formatter3.format(Date()))
                tempVPaymentObject.put("payment_info_list", infoList)
                tempVPaymentObject.put("payment_status", "APPROVED")
                tempPaymentArray.put(tempVPaymentObject)
            }

            // Check selected method
            if (selectedMethod == "CASH") {
                val tempPaymentObject = JSONObject()
                tempPaymentObject.put("payment_type", "CASH")
                tempPaymentObject.put("payment_name", "Cash")
                tempPaymentObject.put("payment_amount", ttlPaymentStr)
                tempPaymentObject.put("payment_change_amount", changeAmountStr)
                tempPaymentObject.put("payment_forfeited_amount", "0.00")
                tempPaymentObject.put("payment_cashless_type", "")
                tempPaymentObject.put("payment_datetime", formatter3.format(Date()))
                tempPaymentObject.put("payment_info_list", "")
                tempPaymentObject.put("payment_status", "APPROVED")
                tempPaymentArray.put(tempPaymentObject)
            }

            tempObject.put("payments", tempPaymentArray)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return tempObject
    }

    private fun retrieveCurrentOrder() {
        // The file is read on the Default dispatcher. The list changes and label writes are posted
        // with runOnUiThread, and these posted blocks run in the order they are posted.
        CoroutineScope(Dispatchers.Default).launch {
            activity.runOnUiThread {
                voucherUseArrayList.clear()
                voucherUseAdapter.notifyDataSetChanged()
            }

            // read temporary json file, update the textview
            val cartString = handlerHelper.files.readFile("SALES", "temp_sales_1.json")

            Log.w("JSONSTR", cartString)

            var totalVoucherAmt = 0.00
            var tempTotalRoundedAmt = 0.00
            var tempPayAmt: Double

            // With an empty cart string the labels keep their previous text. The final enable
            // check still runs against them.
            if (cartString != "") {

                try {

                    val cartObject = JSONObject(cartString)

                    activity.runOnUiThread {

                        if (cartObject.has("before_discount_amount")) {
                            subTotal.text = cartObject.getString("before_discount_amount")
                        }

                        if (cartObject.has("discount_amount")) {
                            discount.text = cartObject.getString("discount_amount")
                        }

                        if (cartObject.has("service_charge_amount")) {
                            serviceCharge.text = cartObject.getString("service_charge_amount")
                        }

                        if (cartObject.has("tax_amount")) {
                            tax.text = cartObject.getString("tax_amount")
                        }

                        if (cartObject.has("total_amount")) {
                            totalAmt.text = cartObject.getString("total_amount")
                        }

                        if (cartObject.has("total_amount_rounded")) {
                            totalRoundedAmt.text = cartObject.getString("total_amount_rounded")
                            tempTotalRoundedAmt = cartObject.getString("total_amount_rounded").toDouble()
                        }

                        // Each voucher_list entry is added to the total and to the used list. Its
                        // amount is read with getString, which also accepts the numeric value
                        // VoucherAdapter stores.
                        if (cartObject.has("voucher_list")) {
                            val voucherArray = cartObject.getJSONArray("voucher_list")
                            for (v in 0 until voucherArray.length()) {
                                val voucherObject = voucherArray.getJSONObject(v)

                                totalVoucherAmt += voucherObject.getString("amount").toDouble()

                                voucherUseArrayList.add(
                                    VoucherUseArrayList(
                                        voucherObject.getString("id"),
                                        voucherObject.getString("code"),
                                        voucherObject.getString("name"),
                                        voucherObject.getString("type"),
                                        voucherObject.getString("group"),
                                        voucherObject.getString("amount").toDouble(),
                                        voucherObject.getString("ref_no")
                                    )
                                )
                            }
                        }

                        voucherAmt.text = String.format(Locale.US, "%.2f", totalVoucherAmt)

                        // The payable never goes below zero: rounded 42.30 with vouchers 50.00
                        // gives -7.70, which is shown as 0.00.
                        tempPayAmt = tempTotalRoundedAmt - totalVoucherAmt

                        if (tempPayAmt < 0.00) {
                            tempPayAmt = 0.00
                        }

                        payableAmt.text = String.format(Locale.US, "%.2f", tempPayAmt)

                        if (selectedMethod == "CASHLESS") {
                            totalPaymentAmt.text = payableAmt.text.toString()
                        } else {
                            totalPaymentAmt.text = String.format(Locale.US, "%.2f", paymentAmt)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            activity.runOnUiThread {

                voucherUseAdapter.notifyDataSetChanged()

                // This check applies in both modes. In cashless mode paymentAmt is 0.0, so
                // checkout stays disabled until the payable is 0.00 or a card or e-wallet tap
                // enables it again.
                checkoutButton.isEnabled = paymentAmt >= payableAmt.text.toString().toDouble()
            }


            // Ask the presentation service, if it is running, to check the order again
            Handler(Looper.getMainLooper()).postDelayed({

                if ((activity as ActivityMain).mService != null) {
                    (activity as ActivityMain).mService!!.checkOrder()
                }
            }, 300)
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches are blocked. DialogFragment applies its own
        // isCancelable to the dialog, so both settings are made.
        val dialog = Dialog(requireContext(), theme)
        dialog.setCancelable(false)

        isCancelable = false


        // A transparent, full-screen window with a slide-in animation lets the layout's own
        // background show through.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight

        return dialog
    }


    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // The window is set to full size again each time the dialog starts.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onResume() {
        // reload the order amounts each time the dialog resumes
        super.onResume()
        // The totals and used vouchers are reloaded from the sales file. Voucher additions and
        // removals call retrieveCurrentOrder directly as well.
        retrieveCurrentOrder()
    }

    /**
     * One voucher read from vouchers.json, shown in the side sheet.
     */
    class VoucherArrayList(
        var id: String,
        var code: String,
        var name: String,
        var type: String,
        var group: String,
        var amount: Double
    )

    /**
     * One group row: the group name and the vouchers that share it.
     */
    class VoucherGroupArrayList(
        var groupName: String,
        var voucherArrayList: ArrayList<VoucherArrayList>
    )

    /**
     * Shows one row per voucher group and fills each row's GridLayout with a card per voucher.
     * Tapping a card asks for a reference number and adds the voucher to the sales file.
     */
    private class VoucherAdapter(private val list: ArrayList<VoucherGroupArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) :
        RecyclerView.Adapter<VoucherAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<VoucherGroupArrayList>()

        init {
            // dataSet is the same list the fragment fills, not a copy.
            dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.list_voucher_group, parent, false)) {
            var groupName: TextView? = itemView.findViewById(R.id.group_name)
            var voucherGroup: GridLayout? = itemView.findViewById(R.id.voucher_group)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.groupName?.text = dataSet[position].groupName

            // Recycled holders still carry the previous group's cards, so they are removed before
            // this group's cards are inflated.
            holder.voucherGroup?.removeAllViews()

            for (i in 0 until dataSet[position].voucherArrayList.count()) {
                val voucherArrayList = dataSet[position].voucherArrayList[i]

                var voucherView = LayoutInflater.from(context).inflate(R.layout.list_voucher, null)

                val param = GridLayout.LayoutParams()
                // Width 0 with weight 1 makes the cards in a grid row share its width equally.
                param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1F)
                param.width = 0
                voucherView.layoutParams = param

                val card: MaterialCardView = voucherView.findViewById(R.id.action_card)

                val code: TextView = voucherView.findViewById(R.id.code)
                code.text = voucherArrayList.code

                val name: TextView = voucherView.findViewById(R.id.name)
                name.text = voucherArrayList.name

                val type: TextView = voucherView.findViewById(R.id.type)
                type.text = voucherArrayList.type

                val amount: TextView = voucherView.findViewById(R.id.amount)
                amount.text = String.format("%.2f", voucherArrayList.amount)

                card.setOnClickListener {
                    voucherSelectDialog(position, i)
                }

                holder.voucherGroup?.addView(voucherView)

                // Cards of the other voucher type are hidden rather than left out. Changing
                // selectedVoucherType then needs only a rebind.
                if (fragment is DialogFragmentCheckout) {
                    if (fragment.selectedVoucherType == voucherArrayList.type) {
                        voucherView.visibility = View.VISIBLE
                    } else {
                        voucherView.visibility = View.GONE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.count()
        }

        fun getCount(): Int {
            return dataSet.size
        }

        private fun voucherSelectDialog(position: Int, itemPosition: Int) {
            // Not cancelable. Save requires a non-empty reference number, and the same voucher can
            // be added more than once, each time as a new entry.
            val dialogView = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = fragment.layoutInflater
            val viewDialog = inflater.inflate(R.layout.dialog_voucher_select, null)
            dialogView.setView(viewDialog)
            dialogView.setCancelable(false)
            val dialog = dialogView.create()
            dialog.show()

            val voucherName: TextView = viewDialog.findViewById(R.id.voucher_name)
            voucherName.text = dataSet[position].voucherArrayList[itemPosition].name

            val refText: EditText = viewDialog.findViewById(R.id.ref_text)

            val buttonSave: MaterialButton = viewDialog.findViewById(R.id.button_save)
            val buttonCancel: MaterialButton = viewDialog.findViewById(R.id.button_cancel)

            buttonSave.setOnClickListener {
                if (refText.text.toString() != "") {

                    // Append the chosen voucher to the temporary sales file and refresh the order
                    if (fragment is DialogFragmentCheckout) {
                        // The sales file is read, the voucher is appended to voucher_list (the
                        // list is created when missing) and the file is written back.
                        // retrieveCurrentOrder then recalculates the payable.
                        val cartString = fragment.handlerHelper.getFiles()
                            .readFile("SALES", "temp_sales_1.json")

                        val cartObject = JSONObject(cartString)

                        val tempVoucherObject = JSONObject()

                        val id = dataSet[position].voucherArrayList[itemPosition].id
                        tempVoucherObject.put("id", id)

                        val code = dataSet[position].voucherArrayList[itemPosition].code
                        tempVoucherObject.put("code", code)

                        val name = dataSet[position].voucherArrayList[itemPosition].name
                        tempVoucherObject.put("name", name)

                        val type = dataSet[position].voucherArrayList[itemPosition].type
                        tempVoucherObject.put("type", type)

                        val group = dataSet[position].voucherArrayList[itemPosition].group
                        tempVoucherObject.put("group", group)

                        val amount = dataSet[position].voucherArrayList[itemPosition].amount
                        // The amount is stored as a JSON number. retrieveCurrentOrder reads it
                        // through getString, which converts it back.
                        tempVoucherObject.put("amount", amount)

                        val refNo = refText.text.toString()
                        tempVoucherObject.put("ref_no", refNo)

                        if (cartObject.has("voucher_list")) {
                            val cartArray = cartObject.getJSONArray("voucher_list")
                            cartArray.put(tempVoucherObject)
                            cartObject.put("voucher_list", cartArray)
                        } else {
                            val cartArray = JSONArray()
                            cartArray.put(tempVoucherObject)
                            cartObject.put("voucher_list", cartArray)
                        }

                        fragment.handlerHelper.getFiles()
                            .writeFile("SALES", "temp_sales_1.json", cartObject.toString())
                        fragment.retrieveCurrentOrder()
                    }

                    dialog.dismiss()

                } else {
                    Toast.makeText(context, "Please enter the voucher no.", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            buttonCancel.setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    /**
     * A voucher applied to the current sale, with the reference number keyed in when it was added.
     */
    class VoucherUseArrayList(var id:String, var code: String, var name:String, var type:String, var group:String, var amount:Double, var refNo:String)

    // Adapter for the vouchers used in the current sale
    private class VoucherUseAdapter(private val list: ArrayList<VoucherUseArrayList>,
                                    private val context: Context,
                                    private val activity: Activity,
                                    private val fragment: Fragment): RecyclerView.Adapter<VoucherUseAdapter.MyViewHolder>() {

        /**
         * dataSet is the fragment's voucherUseArrayList itself, so retrieveCurrentOrder's clear
         * and add calls appear here.
         */
        private var dataSet = ArrayList<VoucherUseArrayList>()
        val count: Int
            get() = dataSet.size

        init {
            this.dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_voucher_use, parent, false)){
            var card: MaterialCardView?
            var code: TextView?
            var name: TextView?
            var group: TextView?
            var type: TextView?
            var amountCurrency: TextView?
            var amount: TextView?
            var refNo: TextView?

            init {
                // Set the resource
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
                group = itemView.findViewById(R.id.group)
                type = itemView.findViewById(R.id.type)
                amountCurrency = itemView.findViewById(R.id.amount_currency)
                amount = itemView.findViewById(R.id.amount)
                refNo = itemView.findViewById(R.id.reference_no)
            }
        }

        // Create the view by inflate
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Inflate the view
            val inflater = LayoutInflater.from(parent.context)

            // Return the view
            return MyViewHolder(inflater, parent)
        }

        // Bind holder
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Set the info
            holder!!.code?.text = dataSet.get(position).code
            // Fills the row from the voucher at this position; a long press on the card asks
            // before removing it.
            holder!!.name?.text = dataSet.get(position).name
            holder!!.group?.text = dataSet.get(position).group
            holder!!.type?.text = dataSet.get(position).type

            holder!!.amount?.text = String.format("%.2f", dataSet.get(position).amount)
            holder!!.refNo?.text = dataSet.get(position).refNo

            // Set longclick to the card
            holder!!.card?.setOnLongClickListener {
                // Create the dialog builder
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)

                // Set title
                dialogBuilder.setTitle("Warning")

                // Prompt for voucher removal
                dialogBuilder.setMessage("Are you sure to remove this voucher?")

                // Button
                dialogBuilder.setPositiveButton("Remove", { dialog, which ->
                    // Remove the voucher
                    removeVoucher(position)

                    // Dismiss dialog
                    dialog.dismiss()
                })

                // Negative button
                dialogBuilder.setNegativeButton("Cancel", { dialog, which ->
                    // Just dismiss without doing anything
                    dialog.dismiss()
                })

                val b = dialogBuilder.create()
                b.show()

                true
            }
        }

        // Get the number of data
        override fun getItemCount(): Int {
            return dataSet.size
        }

        // Method to remove the voucher by position
        fun removeVoucher(position: Int) {
            // Check the fragment type
            if (fragment is DialogFragmentCheckout) {
                // Get the cart string
                val cartString = fragment.handlerHelper.files!!.readFile("SALES", "temp_sales_1.json")
                // The bind-time position is used as the index into voucher_list. The two line up
                // because retrieveCurrentOrder builds the list in array order. JSONArray.remove
                // shifts later entries down, and the refresh rebinds every row.
                val cartObject = JSONObject(cartString)

                // 1. Get the voucher list attached to sales
                if (cartObject.has("voucher_list")) {
                    // Get the voucher array
                    val cartArray: JSONArray = cartObject.getJSONArray("voucher_list")

                    // Remove the voucher at the given position from the array
                    cartArray.remove(position)

                    // Put it back
                    cartObject.put("voucher_list", cartArray)
                }

                // Write the JSON
                fragment.handlerHelper.files!!.writeFile("SALES", "temp_sales_1.json", cartObject.toString())
                // Rebuilds the used list and the payable from the rewritten file.
                fragment!!.retrieveCurrentOrder()
            }

        }
    }
}
