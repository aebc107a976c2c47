/*
 * Forwards a product item click to FragmentPosOrder.ProductAdapter.handleItemClick with the values
 * captured when the listener was built. The Ref holders are shared mutable boxes, so the handler's
 * changes through them are seen by others holding the same Ref.
 */
package my.com.jallevo.pkopitiam.elite

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ProductAdapterClickListener(
    val productRef: Ref.ObjectRef<*>,
    val adapter: FragmentPosOrder.ProductAdapter,
    val position: Int,
    val amountRef: Ref.DoubleRef,
    val textView: TextView,
    val list: ArrayList<*>,
    val otherList: ArrayList<*>,
    val selectedRef: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
        FragmentPosOrder.ProductAdapter.handleItemClick(
            productRef,
            adapter,
            position,
            amountRef,
            textView,
            list,
            otherList,
            selectedRef,
            view
        )
    }
}
