/*
 * Shows a report screen with five selectable cards and swaps the matching report child fragment
 * into a frame below them. onCreateView binds each card to changeFragment with that card's layout
 * ID, and places the daily summary child in the frame through the child fragment manager.
 * changeFragment runs only from those card clicks. It clears every card's highlight, marks the
 * chosen card and replaces the frame's current child with a new instance. The fm and fragment
 * fields carry the manager and the last child between the two methods, so card clicks depend on
 * onCreateView having run first.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.card.MaterialCardView
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class FragmentReport : Fragment() {

    // Define
    internal lateinit var activity: Activity
    internal lateinit var context: Context
    private lateinit var handlerHelper: HandlerHelper

    // UI
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var childContentFrame: FrameLayout
    private lateinit var dailySummary: MaterialCardView
    private lateinit var monthlySummary: MaterialCardView
    private lateinit var productAnalysis: MaterialCardView
    private lateinit var settlementTransaction: MaterialCardView
    private lateinit var closingTransaction: MaterialCardView

    // Database
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    // Others
    var fm: FragmentManager? = null
    /**
     * Holds the child last added or chosen. Each card click overwrites it with a new instance
     * rather than reusing an earlier one.
     */
    var fragment: Fragment? = null

    // Main
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_report, null)

        // Get context
        context = requireContext()
        activity = requireActivity()

        // Handler helper
        handlerHelper = HandlerHelper(activity, context)

        // Find layout
        fragmentFrame = v.findViewById(R.id.fragment_frame)
        childContentFrame = v.findViewById(R.id.child_content_frame)
        dailySummary = v.findViewById(R.id.daily_summary)
        // Each listener passes the card's own layout ID, which changeFragment matches in its when
        // block to pick both the card to highlight and the child class.
        dailySummary.setOnClickListener { changeFragment(R.id.daily_summary) }
        monthlySummary = v.findViewById(R.id.monthly_summary)
        monthlySummary.setOnClickListener { changeFragment(R.id.monthly_summary) }
        productAnalysis = v.findViewById(R.id.product_analysis)
        productAnalysis.setOnClickListener { changeFragment(R.id.product_analysis) }
        settlementTransaction = v.findViewById(R.id.settlement_transaction)
        settlementTransaction.setOnClickListener { changeFragment(R.id.settlement_transaction) }
        closingTransaction = v.findViewById(R.id.closing_transaction)
        closingTransaction.setOnClickListener { changeFragment(R.id.closing_transaction) }

        // Fragment
        fm = childFragmentManager
        // The daily summary starts as the default child. It uses add only when the frame holds no
        // child yet; later switches use replace.
        fragment = fm!!.findFragmentById(childContentFrame.id)
        if (fragment == null) {
            fragment = ChildFragmentReportDailySummary()
            val ft = fm!!.beginTransaction()
            ft.add(childContentFrame.id, fragment!!)
            ft.commit()
        }

        // Return view for this fragment
        return v

    }

    private fun retrieveProfile() {

    }

    private fun changeFragment(selectedID: Int) {

        // Reset colour
        dailySummary.setCardBackgroundColor(context.getColor(R.color.white50))
        monthlySummary.setCardBackgroundColor(context.getColor(R.color.white50))
        productAnalysis.setCardBackgroundColor(context.getColor(R.color.white50))
        settlementTransaction.setCardBackgroundColor(context.getColor(R.color.white50))
        closingTransaction.setCardBackgroundColor(context.getColor(R.color.white50))

        // Selected ID
        when (selectedID) {
            R.id.daily_summary -> {
                dailySummary.setCardBackgroundColor(context.getColor(R.color.dark_grey))
                fragment = ChildFragmentReportDailySummary()
            }
            R.id.monthly_summary -> {
                monthlySummary.setCardBackgroundColor(context.getColor(R.color.dark_grey))
                fragment = ChildFragmentReportMonthlySummary()
            }
            R.id.product_analysis -> {
                productAnalysis.setCardBackgroundColor(context.getColor(R.color.dark_grey))
                fragment = ChildFragmentReportProductAnalysis()
            }
            R.id.settlement_transaction -> {
                settlementTransaction.setCardBackgroundColor(context.getColor(R.color.dark_grey))
                fragment = ChildFragmentReportSettlementTransaction()
            }
            R.id.closing_transaction -> {
                closingTransaction.setCardBackgroundColor(context.getColor(R.color.dark_grey))
                fragment = ChildFragmentReportClosingTransaction()
            }
        }

        // Fragment
        val ft = fm!!.beginTransaction()
        // replace removes whatever child is in the frame, including the daily summary added in
        // onCreateView, before adding the new one. No back stack entry is added, so Back does not
        // step through earlier reports.
        ft.replace(childContentFrame.id, fragment!!)
        ft.commit()

    }

}
