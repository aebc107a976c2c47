package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

/**
 * Checkout dialog holding the payable totals, the payment method choice, a voucher side sheet and
 * a 0–9 keypad made of cards.
 */
class DialogFragmentCheckout: DialogFragment() {

    /**
     * Inside this class these names resolve to these fields rather than to the fragment's own
     * context and activity. Both throw if read before they are assigned.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var payableAmt: TextView
    private lateinit var payableAmtCurrency: TextView
    private lateinit var cancelButton: MaterialButton
    private lateinit var checkoutButton: MaterialButton
    private lateinit var cashlessLayout: LinearLayout
    private lateinit var cashLayout: LinearLayout
    private lateinit var methodCash: MaterialButton
    private lateinit var methodCashless: MaterialButton
    private lateinit var transactionOptionLayout: LinearLayout
    private lateinit var subTotal: TextView
    private lateinit var subTotalCurrency: TextView
    private lateinit var totalAmt: TextView
    private lateinit var totalAmtCurrency: TextView
    private lateinit var totalRoundedAmt: TextView
    private lateinit var totalRoundedAmtCurrency: TextView
    private lateinit var totalPaymentAmt: TextView
    private lateinit var totalPaymentAmtCurrency: TextView
    private lateinit var methodCard: MaterialButton
    private lateinit var methodEWallet: MaterialButton
    private lateinit var authorizeDialog: AlertDialog
    private lateinit var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>
    private lateinit var addVoucherButton: MaterialButton
    private lateinit var voucherAmt: TextView
    private lateinit var voucherAmtCurrency: TextView
    private lateinit var dismissVoucherButton: MaterialButton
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
    private var selectedCashlessMethod: String = ""

    private var serviceChargePercentage: Double = 0.00
    private var taxPercentage: Double = 0.00

    private var autoCashTransaction: Boolean = false
    private var paymentAmt: Double = 0.00

    /**
     * The lists exist from construction, but their adapters are lateinit and must be assigned
     * before use.
     */
    private var voucherArrayList = ArrayList<VoucherGroupArrayList>()
    private lateinit var voucherAdapter: VoucherAdapter

    private var voucherUseArrayList = ArrayList<VoucherUseArrayList>()
    private lateinit var voucherUseAdapter: VoucherUseAdapter

    /**
     * Cashless is the method in effect until another is picked.
     */
    private var selectedMethod: String = "CASHLESS"

    private var selectedVoucherType: String = "VOUCHER"


    private lateinit var parentResultCallback: PResultCallback

    private var authorizeAction: String = ""
    private lateinit var handlerHelper: HandlerHelper
    private var userId: String = ""
    private var username: String = ""
    private var position: String = ""
    private var authorizePassword: String = ""

    /**
     * These flags are held as strings and both start as "NO", like the percentages above, which
     * start at zero.
     */
    private var serviceChargeApply: String = "NO"
    private var taxApply: String = "NO"

    private var mainPrintType: String = ""
    private var bluetoothPrinter: String = ""
    private var networkPrinter: String = ""
    private var networkPrinterList: String = ""
    private var printNoOfCopies: Int = 1
    private var printJobOrderFromMain: String = "NO"
    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""

    private var pos_ip_address: String = ""
    private var pos_port: String = ""
    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""

    private var paymentAmtStr: String = ""
    private var docNo: String = ""

    /**
     * Same string-flag form, starting as "NO".
     */
    private var isForfeitedApplied: String = "NO"

    private var adminList = ArrayList<String>()


    companion object {

        // Build instances through this factory. The callback is kept only in this field, not in
        // the arguments bundle, so an instance the system creates with the no-argument constructor
        // (for example on recreation) has it unset, and reading it then throws.
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCheckout {

            val currentValClass = DialogFragmentCheckout()

            currentValClass.parentResultCallback = parentResultCallback

            return currentValClass
        }
    }
}
