package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONObject

class DialogFragmentCheckout : DialogFragment() {

    lateinit var activity: Activity
    lateinit var context: Context

    private lateinit var handlerHelper: HandlerHelper

    private var voucherArrayList = ArrayList<VoucherGroupArrayList>()

    /**
     * Type filter for the voucher cards, "VOUCHER" by default.
     */
    private var selectedVoucherType = "VOUCHER"

    private var position = ""

    class VoucherArrayList(
        var id: String,
        var code: String,
        var name: String,
        var type: String,
        var group: String,
        var amount: Double
    )

    class VoucherGroupArrayList(
        var groupName: String,
        var voucherArrayList: ArrayList<VoucherArrayList>
    )

    /**
     * One row per voucher group, each filling a grid with one card per voucher.
     */
    private class VoucherAdapter(private val list: ArrayList<VoucherGroupArrayList>, private val context: Context, private val activity: Activity, private val fragment: Fragment) :
        RecyclerView.Adapter<VoucherAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<VoucherGroupArrayList>()

        init {
            // This is the caller's list, not a copy, so later changes to it are what the adapter
            // shows.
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

            // Rows are recycled, so the previous group's cards must be cleared first or they would
            // stay next to this group's cards.
            holder.voucherGroup?.removeAllViews()

            for (i in 0 until dataSet[position].voucherArrayList.count()) {
                val voucherArrayList = dataSet[position].voucherArrayList[i]

                // The view has no parent when inflated, so the layout params set below are the
                // only ones it gets.
                var voucherView = LayoutInflater.from(context).inflate(R.layout.list_voucher, null)

                val param = GridLayout.LayoutParams()
                // Weight 1 with zero width makes the cards in a row split its width equally.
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
                // Always two decimals, e.g. 5.0 shows as "5.00".
                amount.text = String.format("%.2f", voucherArrayList.amount)

                // The group index and voucher index are captured when the row is bound and point
                // back into dataSet.
                card.setOnClickListener {
                    voucherSelectDialog(position, i)
                }

                holder.voucherGroup?.addView(voucherView)

                // Only cards whose type equals selectedVoucherType are visible; the rest are still
                // added but hidden.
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

        /**
         * Same count as getItemCount().
         */
        fun getCount(): Int {
            return dataSet.size
        }

        private fun voucherSelectDialog(position: Int, itemPosition: Int) {
            val dialogView = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            val inflater = fragment.layoutInflater
            val viewDialog = inflater.inflate(R.layout.dialog_voucher_select, null)
            dialogView.setView(viewDialog)
            // Back and outside taps do not close the dialog, so only Save or Cancel ends it.
            dialogView.setCancelable(false)
            val dialog = dialogView.create()
            dialog.show()

            val voucherName: TextView = viewDialog.findViewById(R.id.voucher_name)
            voucherName.text = dataSet[position].voucherArrayList[itemPosition].name

            val refText: EditText = viewDialog.findViewById(R.id.ref_text)

            val buttonSave: MaterialButton = viewDialog.findViewById(R.id.button_save)
            val buttonCancel: MaterialButton = viewDialog.findViewById(R.id.button_cancel)

            buttonSave.setOnClickListener {
                // Only an exactly empty reference is refused; the dialog then stays open until a
                // number is given or Cancel is pressed.
                if (refText.text.toString() != "") {

                    // Append the chosen voucher to the temporary sales file and refresh the order
                    if (fragment is DialogFragmentCheckout) {
                        val cartString = fragment.handlerHelper.getFiles()
                            .readFile("SALES", "temp_sales_1.json")

                        // If the file content is not a JSON object, this throws and nothing is
                        // written.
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
                        tempVoucherObject.put("amount", amount)

                        val refNo = refText.text.toString()
                        tempVoucherObject.put("ref_no", refNo)

                        // New entries are appended, so earlier vouchers are kept and picking the
                        // same voucher twice adds two entries.
                        if (cartObject.has("voucher_list")) {
                            val cartArray = cartObject.getJSONArray("voucher_list")
                            cartArray.put(tempVoucherObject)
                            cartObject.put("voucher_list", cartArray)
                        } else {
                            val cartArray = JSONArray()
                            cartArray.put(tempVoucherObject)
                            cartObject.put("voucher_list", cartArray)
                        }

                        // The file is written before retrieveCurrentOrder() is called, so that
                        // call runs after the new voucher is saved.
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

}
