package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.tabs.TabLayout
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class FragmentPosOrder : Fragment(), PResultCallback{
    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before being
     * assigned, so assignment must come before any use.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private var position = ""

    private lateinit var posView: LinearLayout
    private lateinit var cartRecyclerView: RecyclerView
    private lateinit var categoryAdapter:CategoryAdapter
    private lateinit var loadingProgress: LinearProgressIndicator
    private lateinit var withItemFrame: RelativeLayout
    private lateinit var noItemFrame: FrameLayout
    private lateinit var mainContainer: ViewPager2
    private lateinit var myResultCallback: PResultCallback
    private lateinit var handlerHelper: HandlerHelper
    private lateinit var tabLayout: TabLayout
    private lateinit var fragmentFrame: ConstraintLayout
    private lateinit var cartAdapter:CartAdapter
    private lateinit var totalRoundedAmt: TextView
    private lateinit var productOptionSideSheet: FrameLayout
    private lateinit var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>
    /**
     * Nullable rather than lateinit, so every use needs a null check.
     */
    private var discountCard: MaterialCardView? = null
    private lateinit var discount: TextView
    private lateinit var discountCurrency: TextView
    private lateinit var totalAmt: TextView
    private var totalAmtCurrency: TextView? = null
    private lateinit var totalRoundedAmtCurrency: TextView
    private lateinit var checkoutButton: TextView
    private var closeSideSheetButton: MaterialButton? = null
    private var categoryArrayList = ArrayList<CategoryArrayList>()
    private var cartArrayList = ArrayList<CartArrayList>()
    private lateinit var serviceCharge: TextView
    private lateinit var serviceChargeCurrency: TextView
    /**
     * Starts at 0.0, so any charge computed from it is zero until a rate is assigned.
     */
    private var serviceChargePercentage = 0.0
    private lateinit var tax: TextView
    private lateinit var taxCurrency: TextView
    private var taxPercentage = 0.0
    private var selectedSeatBuzzer = ""
    private lateinit var seatBuzzerButton: MaterialCardView
    private lateinit var seatBuzzer: TextView
    private lateinit var subTotal: TextView
    private lateinit var subTotalCurrency: TextView
    private var tableTagArrayList = ArrayList<TableTagArrayList>()
    private var radius = 25f
    private var authorizeAction: String = ""
    /**
     * Null until a dialog is created, so check before dismissing it.
     */
    private var authorizeDialog: AlertDialog?=null
    private var userId: String =""
    private var username: String = ""
    private var authorizePassword: String = ""
    /**
     * These flags are strings starting at "NO", so they are compared by value rather than as
     * booleans.
     */
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var bluetoothPrinter: String = ""
    private var networkPrinterList: String = ""

    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""
    private var remarkStr: String = ""
    private var discountPerc = 0.00
    private var adminList = ArrayList<String>()



     /**
      * Nested rather than inner, so instances hold no reference to the fragment and can outlive
      * it. The constructor values are copied into mutable properties, so a tag can be changed
      * after it is built.
      */
     class TableTagArrayList( id: String,code: String,name:String){
         var id: String = id
         var code: String = code
         var name: String = name

    }

}
