/*
 * Extension on DialogFragmentInvoiceView that prints the current invoice. It uses the Bluetooth
 * printer when mainPrintType is "BLUETOOTH" and the network printer for any other value.
 */
package my.com.jallevo.pkopitiam.elite

import my.com.jallevo.pkopitiam.elite.print.PInvoiceBluetooth
import my.com.jallevo.pkopitiam.elite.print.PInvoiceNetwork

internal suspend fun DialogFragmentInvoiceView.printInvoice() {
    // An empty document number, or an empty printer setting for the chosen type, skips printing
    // silently.
    if (invoiceDocNo != "") {
        if (mainPrintType == "BLUETOOTH") {
            if (bluetoothPrinter != "") {
                val printInvoice = PInvoiceBluetooth(context, activity)
                printInvoice.initPrint(invoiceDocNo, bluetoothPrinter, false)
            }
        } else {
            if (networkPrinter != "") {
                val printInvoice = PInvoiceNetwork(context, activity)
                printInvoice.initPrint(invoiceDocNo, networkPrinter, false)
            }
        }
    }
}
