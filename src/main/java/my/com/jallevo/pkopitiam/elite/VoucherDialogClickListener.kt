/*
 * Forwards a voucher item click to DialogFragmentCheckout.VoucherAdapter.onVoucherClick. It passes
 * the captured input field, adapter, position, index and alert dialog, followed by the clicked
 * view.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.view.View
import android.widget.EditText

class VoucherDialogClickListener(
    val text: EditText,
    val adapter: DialogFragmentCheckout.VoucherAdapter,
    val position: Int,
    val index: Int,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        DialogFragmentCheckout.VoucherAdapter.onVoucherClick(
            text,
            adapter,
            position,
            index,
            dialog,
            view
        )
    }
}
