package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.util.ArrayList

class FragmentPosOrder : Fragment(), PResultCallback {


    lateinit var activity: Activity
    lateinit var context: Context
    private var position = ""
    /**
     * Name of the highlighted table tag, matched against each row's name.
     */
    private var selectedSeatBuzzer = ""

    // Binds table tags to seat cards; the card whose name matches the selected seat buzzer is highlighted.
    private class TableTagAdapter(
        private val list: ArrayList<TableTagArrayList>,
        private val context: Context,
        private val activity: Activity,
        private val fragment: Fragment,
    ) : RecyclerView.Adapter<TableTagAdapter.MyViewHolder>() {

        private var dataSet = ArrayList<TableTagArrayList>()

        init {
            // Holds the caller's list itself, so the caller's later changes appear on the next
            // rebind.
            dataSet = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.list_table_tag, parent, false)) {
            var code: TextView? = null;
            var name: TextView? = null;
            var card: MaterialCardView? = null;

            init {
                card = itemView.findViewById(R.id.action_card)
                code = itemView.findViewById(R.id.code)
                name = itemView.findViewById(R.id.name)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.code?.setText(dataSet[position].code)
            holder.name?.setText(dataSet[position].name)
            // For any other fragment no colours are set, and the card keeps whatever styling it
            // last had.
            if (fragment is FragmentPosOrder) {
                if (fragment.selectedSeatBuzzer == dataSet[position].name) {
                    holder.card?.backgroundTintList = ColorStateList.valueOf(context.resources.getColor(R.color.purple_500_20))
                    holder.card?.setCardBackgroundColor(context.resources.getColor(R.color.purple_500_20))
                    holder.card?.setStrokeColor(context.resources.getColor(R.color.purple_500_20))
                } else {
                    // Recycled holders keep their old colours, so the plain style must be set
                    // again here or a reused card would stay purple.
                    holder.card?.backgroundTintList = ColorStateList.valueOf(context.resources.getColor(android.R.color.transparent))
                    holder.card?.setCardBackgroundColor(context.resources.getColor(android.R.color.transparent))
                    holder.card?.setStrokeColor(context.resources.getColor(R.color.black50))
                }
            }
            holder.card?.setOnClickListener {
                if (fragment is FragmentPosOrder) {
                    // The selection is stored on the fragment by tag name, not code. Tags that
                    // share a name are all highlighted together.
                    fragment.selectedSeatBuzzer = dataSet[position].name
                    // Rebind every row, not just this one, so the card that was highlighted before
                    // is reset to the plain style.
                    notifyDataSetChanged()
                }
            }
        }

        override fun getItemCount() = getCount()

        fun getCount(): Int {
            return dataSet.size
        }
    }

    class TableTagArrayList(
        var id: String,
        var code: String,
        var name: String,
    )
}
