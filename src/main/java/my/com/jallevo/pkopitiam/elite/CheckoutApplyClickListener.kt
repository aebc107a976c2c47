/*
 * Forwards a click to DialogFragmentCheckout.onApplyClick, passing along the input field, checkout
 * dialog, two buttons and layout that were captured when the listener was built.
 */
package my.com.jallevo.pkopitiam.elite

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

class CheckoutApplyClickListener(
    val text: EditText,
    val checkout: DialogFragmentCheckout,
    val button: MaterialButton,
    val layout: LinearLayout,
    val secondButton: MaterialButton
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The clicked view goes last, after the captured values.
        DialogFragmentCheckout.onApplyClick(
            text,
            checkout,
            button,
            layout,
            secondButton,
            view
        )
    }
}
