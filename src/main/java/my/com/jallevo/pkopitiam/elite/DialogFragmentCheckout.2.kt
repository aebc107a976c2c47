package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.ContentValues
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork

// Checkout dialog. onCreateView builds its view, wiring buttons, voucher lists, amount labels
// and payment method choices.
class DialogFragmentCheckout : DialogFragment() {
    /**
     * When true, switching to cash never asks for authorization, whatever the position.
     */
    private var autoCashTransaction = false

    // Base
    internal lateinit var activity: Activity
    private lateinit var handlerHelper: HandlerHelper

    // Buttons
    private lateinit var cancelButton: MaterialButton
    private lateinit var checkoutButton: MaterialButton
    private lateinit var dismissVoucherButton: MaterialButton

    // Layouts
    private lateinit var transactionOptionLayout: LinearLayout
    private lateinit var voucherOptionLayout: FrameLayout
    private lateinit var cashlessLayout: LinearLayout
    private lateinit var cashLayout: LinearLayout

    // Voucher Drop Down Menu
    private lateinit var voucherType: MaterialAutoCompleteTextView

    // TextView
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
    private lateinit var payableAmt: TextView
    private lateinit var payableAmtCurrency: TextView
    private lateinit var totalPaymentAmt: TextView
    private lateinit var totalPaymentAmtCurrency: TextView

    // Number Pad
    private lateinit var button0: MaterialCardView
    private lateinit var button1: MaterialCardView
    private lateinit var button2: MaterialCardView
    private lateinit var button3: MaterialCardView
    private lateinit var button4: MaterialCardView
    private lateinit var button5: MaterialCardView
    private lateinit var button6: MaterialCardView
    private lateinit var button7: MaterialCardView
    private lateinit var button8: MaterialCardView
    private lateinit var button9: MaterialCardView
    private lateinit var buttonClear: MaterialCardView

    // Radio Buttons
    private lateinit var methodCashless: MaterialButton
    private lateinit var methodCash: MaterialButton
    /**
     * The dialog starts on cashless. setPaymentMethod at the end of onCreateView applies this to
     * the layouts.
     */
    private var selectedMethod: String = "CASHLESS"

    private lateinit var methodCard: MaterialButton
    private lateinit var methodEWallet: MaterialButton
    /**
     * An empty string means no cashless type has been picked yet, and checkout refuses to proceed
     * in that state.
     */
    private var selectedCashlessMethod: String = ""

    // AddVoucher
    private lateinit var addVoucherButton: MaterialButton
    /**
     * Zero means no cash amount has been keyed in. Checkout treats it as missing rather than as an
     * underpayment.
     */
    private var paymentAmt = 0.00

    // Vouchers Selection
    private var voucherArrayList = ArrayList<VoucherGroupArrayList>()
    private var voucherUseArrayList = ArrayList<VoucherUseArrayList>()
    private lateinit var voucherRecyclerView: RecyclerView
    private lateinit var voucherUseRecyclerView: RecyclerView
    private lateinit var voucherAdapter: VoucherAdapter
    private lateinit var voucherUseAdapter: VoucherUseAdapter
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
    private var selectedVoucherType: String = "VOUCHER"

    // Authorization
    private var authorizeAction = ""

    /**
     * Only the exact value "ADMIN" lets a user switch to cash without authorization.
     */
    private var position = ""

    /**
     * Views are looked up and listeners attached here. Listeners may use fields assigned later in
     * this method, because they only run after it returns.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // A null root means the layout's own root parameters are not applied against the
        // container. The background is made transparent so only the layout's drawn content shows.
        val view = inflater.inflate(R.layout.dialog_fragment_checkout, null)
        view.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.transparent
            )
        )

        activity = requireActivity()

        context = requireContext()
        handlerHelper = HandlerHelper(activity, context)

        // Cancel Button
        cancelButton = view.findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener {
            dismiss()
        }

        // Add Voucher
        addVoucherButton = view.findViewById(R.id.add_voucher)
        addVoucherButton.setOnClickListener {
            transactionOptionLayout.visibility = View.GONE
            // This runs only on click, after onCreateView has returned, so the side sheet behavior
            // and transactionOptionLayout are set by then even though they are assigned further
            // down.
            standardSideSheetBehavior!!.state = SideSheetBehavior.STATE_EXPANDED
        }

        // Layouts
        transactionOptionLayout = view.findViewById(R.id.ll_02)

        // Voucher Option
        voucherOptionLayout = view.findViewById(R.id.voucher_option_side_sheet)
        standardSideSheetBehavior = SideSheetBehavior.from(voucherOptionLayout)
        // Dragging is off, so the voucher side sheet opens only through the add voucher button and
        // closes only through the dismiss button. Both also toggle transactionOptionLayout.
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
        // The selected type is read back from the field's text after the choice, and the voucher
        // list is refreshed so it reflects that type.
        voucherType.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->
            selectedVoucherType = voucherType.text.toString()
            voucherAdapter.notifyDataSetChanged()
        }
        // The dialog always opens on "VOUCHER". Passing false to setText stops the dropdown from
        // filtering its items down to the current text.
        selectedVoucherType = "VOUCHER"
        voucherType.setText(selectedVoucherType,false)

        // Vouchers Selection
        val params = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        voucherRecyclerView = view.findViewById(R.id.voucher_select_recycler_view)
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
            val tempPaymentAmt = payableAmt.text.toString().toDouble()
            // A payable amount of zero or less, for example when vouchers cover the whole total,
            // completes checkout with no payment method or amount checks.
            if (tempPaymentAmt > 0) {
                if (selectedMethod == "CASHLESS") {
                    if (selectedCashlessMethod == "") {
                        Toast.makeText(
                            context,
                            "Please select cashless type before proceed",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // A cashless checkout needs network access. Without it the dialog stays
                        // open and nothing is completed.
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
                    // Cash needs a keyed amount above zero that covers the payable amount. With
                    // payable 12.50, a payment of 20.00 passes and 10.00 is rejected. An equal
                    // amount passes.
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
            selectedMethod = "CASHLESS"
            // mService may be null, and then the mode change is applied only locally. The cast
            // assumes the host activity is ActivityMain. Any other host throws ClassCastException.
            if ((activity as ActivityMain).mService != null) {
                (activity as ActivityMain).mService!!.changePaymentMode(selectedMethod)
            }
            setPaymentMethod()
        }
        methodCash = view.findViewById(R.id.cash_method)
        methodCash.setOnClickListener {
            // Switching to cash skips authorization when autoCashTransaction is true or position
            // is "ADMIN". Any other position goes to authorizeDialogPrompt instead, and
            // selectedMethod is left unchanged here.
            if (autoCashTransaction)
            {
                // authorizeAction is cleared so no earlier pending authorization stays attached
                // once cash is chosen directly.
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
                    // The action is recorded before the prompt is shown, so the prompt's outcome
                    // can be tied to the cash switch.
                    authorizeAction = "CASH_METHOD"
                    authorizeDialogPrompt(ContentValues())
                }
            }
        }
        methodCard = view.findViewById(R.id.card_method)
        methodCard.setOnClickListener {
            // Card and e-wallet act as a pair. The chosen button is drawn black and the other is
            // dimmed to black35. Choosing either one enables checkout.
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
        retrieveUsers()
        retrieveProfile()
        retrieveProductData()
        setupKeypad()
        // This runs after all method buttons and layouts are bound, so the initial selectedMethod
        // can be shown on them.
        setPaymentMethod()
        // The connected service, when present, receives the prompt asking for the payment mode as
        // soon as the dialog opens.
        if ((activity as ActivityMain).mService != null) {
            (activity as ActivityMain).mService!!.changeInstruction("Please inform your mode of payment and proceed with your purchases")
        }
        return view
    }

}
