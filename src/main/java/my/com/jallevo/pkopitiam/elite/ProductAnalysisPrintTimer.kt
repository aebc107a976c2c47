/*
 * Once start() is called, dismisses the given dialog after seven seconds. The one-second ticks do
 * nothing.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Dialog
import android.os.CountDownTimer

class ProductAnalysisPrintTimer(private val dialog: Dialog) : CountDownTimer(7000, 1000) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        dialog.dismiss()
    }
}
