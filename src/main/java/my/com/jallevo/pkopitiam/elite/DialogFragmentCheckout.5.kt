package my.com.jallevo.pkopitiam.elite

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class DialogFragmentCheckout : DialogFragment() {
    private lateinit var payableAmt: TextView
    private lateinit var totalPaymentAmt: TextView

    private var payableAmtValue: Double = 0.0
    private var ordersAmountValue: Double = 0.0

    /**
     * Digits typed so far, with no decimal point, such as "125". The amount is always rebuilt from
     * this string, not adjusted step by step.
     */
    private var paymentAmtStr: String = ""
    /**
     * Always paymentAmtStr divided by 100. It is 0.0 while the string is empty.
     */
    private var paymentAmt: Double = 0.0

    // Keypad views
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

    private lateinit var checkoutButton: MaterialButton



    // Digits are appended as cents; clear resets the entered amount.
    private fun setupKeypad() {

        // Every digit key does the same three steps: append the digit, recompute the amount, then
        // refresh the text and the checkout button.
        button0.setOnClickListener {
            paymentAmtStr += "0"
            // The last two digits become cents. Pressing 1, 2, 5 gives "1", "12", "125", which
            // shows 0.01, 0.12 and 1.25. A leading 0 adds nothing: "0" then "05" gives 0.00 then
            // 0.05.
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button1.setOnClickListener {
            paymentAmtStr += "1"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button2.setOnClickListener {
            paymentAmtStr += "2"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button3.setOnClickListener {
            paymentAmtStr += "3"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button4.setOnClickListener {
            paymentAmtStr += "4"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button5.setOnClickListener {
            paymentAmtStr += "5"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button6.setOnClickListener {
            paymentAmtStr += "6"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button7.setOnClickListener {
            paymentAmtStr += "7"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button8.setOnClickListener {
            paymentAmtStr += "8"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        button9.setOnClickListener {
            paymentAmtStr += "9"
            paymentAmt = paymentAmtStr.toDouble() / 100
            // 1. set amt to text field
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // 2. enable or disable checkout button
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }
        buttonClear.setOnClickListener {
            paymentAmtStr = ""
            paymentAmt = 0.0
            totalPaymentAmt.text = String.format("%.2f", paymentAmt)
            // After a clear, checkout stays enabled only when the payable amount is 0 or less. A
            // payment equal to the payable amount counts as enough.
            checkoutButton.isEnabled = if (paymentAmt >= payableAmt.text.toString().toDouble()) true else false
        }


    }
}
