package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONObject

class DialogFragmentCheckout : DialogFragment() {
    private var position = ""
    @JvmField var context: Context? = null
    @JvmField var activity: Activity? = null
    private lateinit var handlerHelper: HandlerHelper

    /**
     * One voucher applied to the current sale, as shown in a row of the list.
     */
    class VoucherUseArrayList(var id:String, var code: String, var name:String, var type:String, var group:String, var amount:Double, var refNo:String)

    // Adapter for the vouchers used in the current sale
    private class VoucherUseAdapter(private val list: ArrayList<VoucherUseArrayList>,
                                    private val context: Context,
                                    private val activity: Activity,
                                    private val fragment: Fragment): RecyclerView.Adapter<VoucherUseAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<VoucherUseArrayList>()
        val count: Int
            get() = dataSet.size

        init {
            // The adapter keeps the caller's list itself rather than a copy.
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
                card = itemView.findViewById(R.id.action_card) as MaterialCardView?
                code = itemView.findViewById(R.id.code) as TextView?
                name = itemView.findViewById(R.id.name) as TextView?
                group = itemView.findViewById(R.id.group) as TextView?
                type = itemView.findViewById(R.id.type) as TextView?
                amountCurrency = itemView.findViewById(R.id.amount_currency) as TextView?
                amount = itemView.findViewById(R.id.amount) as TextView?
                refNo = itemView.findViewById(R.id.reference_no) as TextView?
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
            holder!!.name?.text = dataSet.get(position).name
            holder!!.group?.text = dataSet.get(position).group
            holder!!.type?.text = dataSet.get(position).type

            // Two decimals in the default locale, e.g. 5.0 shows as "5.00".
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

                // Removal waits for the positive button, and Cancel leaves the sale unchanged.
                val b = dialogBuilder.create()
                b.show()

                // Returning true consumes the long press, so a normal click does not also fire.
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
                // If the file text is not a JSON object, this constructor throws and the file is
                // left untouched.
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
                // The adapter's own list is not edited here, so the screen only changes through
                // this reload.
                fragment!!.retrieveCurrentOrder()
            }

        }
    }
}
