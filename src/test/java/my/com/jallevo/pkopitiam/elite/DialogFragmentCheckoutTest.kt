/*
 * Checks the checkout dialog opened from the order screen: cash payment with and without the
 * supervisor password, refusal of too little cash, survival across activity recreation, and
 * vouchers that cover part, all or more than the total. Top-level helpers drive the dialog through
 * its own buttons and settle the main looper after each tap. Results are then read back from the
 * newest invoice row and its PAYMENT_MODE_JSON array. A sale runs checkout, optionally payByCash
 * and keyCash, then complete and finishCheckout. Complete writes the invoice and clears the cart
 * file before the completion dialog's Complete button is pressed.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.content.Context
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Opens checkout from the order screen's checkout button, with the cart's totals loaded. */
internal fun OrderScreen.checkout(): DialogFragmentCheckout {
    view.findViewById<View>(R.id.checkout_button).performClick()
    settle()
    val checkout = fragment.childFragmentManager.findFragmentByTag("CHECKOUT_SCREEN") as DialogFragmentCheckout
    // The rounded amount is filled in asynchronously, and waiting until it equals the cart file's
    // total_amount_rounded ensures later taps see the loaded totals.
    TestSupport.waitFor { checkout.view?.text(R.id.rounded_amount) == cart().getString("total_amount_rounded") }
    return checkout
}

internal fun DialogFragmentCheckout.click(id: Int) {
    requireView().findViewById<View>(id).performClick()
    settle()
}

/** Keys an amount on the cash keypad, digit by digit as cents. */
internal fun DialogFragmentCheckout.keyCash(digits: String) {
    // Clearing first makes the entered amount exactly the keyed digits, whatever an earlier call
    // left.
    click(R.id.custom_button_clear)
    val keys = listOf(R.id.custom_button_0, R.id.custom_button_1, R.id.custom_button_2, R.id.custom_button_3, R.id.custom_button_4,
        R.id.custom_button_5, R.id.custom_button_6, R.id.custom_button_7, R.id.custom_button_8, R.id.custom_button_9)
    // Each character indexes the key list by its digit value, so only 0-9 are valid; "1000" keys
    // 10.00 and "399" keys 3.99.
    digits.forEach { click(keys[it - '0']) }
}

internal fun DialogFragmentCheckout.shown(id: Int): String = requireView().text(id)

/** Chooses cash, giving the supervisor password when the dialog asks for one. */
internal fun DialogFragmentCheckout.payByCash(password: String? = null) {
    click(R.id.cash_method)
    // Without a password the helper expects no authorizer dialog, as for an admin or when the
    // stall lets cash go without one.
    if (password != null) {
        latestDialog().type(R.id.password_text, password)
        latestDialog().click(R.id.button_save)
    }
    // Passing this check means the cash keypad is open, so keyCash can follow.
    assertEquals(View.VISIBLE, requireView().findViewById<View>(R.id.cash_layout).visibility)
}

/** Checks out and returns the completion dialog's view. */
internal fun DialogFragmentCheckout.complete(): View {
    click(R.id.checkout_button)
    // The completion dialog is the newest shown dialog right after the tap; its decor view is
    // returned so callers can read amounts and press Complete later.
    return latestDialog().window!!.decorView
}

/** The last invoice written. */
/** Presses Complete on the completion dialog and waits for the order screen to take the result. */
internal fun OrderScreen.finishCheckout(done: View) {
    done.findViewById<View>(R.id.complete_button).performClick()
    TestSupport.waitFor {
        fragment.childFragmentManager.findFragmentByTag("CHECKOUT_SCREEN") == null &&
            view.findViewById<View>(R.id.no_item_frame).visibility == View.VISIBLE
    }
}

/**
 * Descending ID makes the first row the newest invoice, and first() throws when no invoice exists
 * yet.
 */
internal fun invoice(): Map<String, String> = TestSupport.query("select * from invoice order by ID desc").first()

/**
 * Each payment entry comes back as its own object in stored order, so tests can destructure the
 * voucher and cash entries.
 */
internal fun payments(): List<JSONObject> = JSONArray(invoice().getValue("PAYMENT_MODE_JSON"))
    .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

/** vouchers.json as a download leaves it, with a voucher of the type checkout lists first. */
internal fun voucherOfRM5() = TestSupport.writeAllData("vouchers.json", JSONArray().put(JSONObject().put("id", "1")
    .put("code", "V5").put("name", "Voucher RM5").put("type", "VOUCHER").put("group", "Promo").put("amount", "5.00")).toString())

/** Picks the voucher card on the voucher side sheet and keys its reference number. */
internal fun DialogFragmentCheckout.addVoucher(refNo: String) {
    click(R.id.add_voucher)
    // The card is matched by its visible label, so the voucher written by voucherOfRM5 must be
    // loaded into the side sheet.
    requireView().findViewById<View>(R.id.voucher_select_recycler_view).card(R.id.action_card, "Voucher RM5").performClick()
    settle()
    latestDialog().type(R.id.ref_text, refNo)
    latestDialog().click(R.id.button_save)
    // Dismissing the side sheet returns to the main checkout view before the caller waits for new
    // amounts.
    click(R.id.voucher_dismiss_button)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TABLET)
class DialogFragmentCheckoutTest {

    @Test
    fun cashCheckoutWithSupervisorPasswordCompletesTheInvoiceAndClearsTheCart() {
        val screen = OrderScreen()
        screen.add("Kopi O")
        screen.add("Teh Tarik")
        val checkout = screen.checkout()
        // A cashier needs the supervisor password to take cash unless the stall setting used in
        // the next test turns that off.
        checkout.payByCash(TestSupport.AUTHORIZER_PASSWORD)
        checkout.keyCash("1000")
        assertEquals("10.00", checkout.shown(R.id.total_payment))

        val done = checkout.complete()
        // Kopi O at 2.50 plus Teh Tarik at 3.20 is 5.70, so 10.00 tendered leaves 4.30 change.
        assertEquals("COMPLETED|10.00|4.30", listOf(R.id.dialog_status, R.id.dialog_paid_amount, R.id.dialog_change_amount)
            .joinToString("|") { done.text(it) })
        val row = invoice()
        assertEquals("COMPLETED|Ben|5.70|5.70|10.00|4.30|0.00", listOf("STATUS", "USER_NAME", "TOTAL_AMOUNT",
            "TOTAL_AMOUNT_ROUNDED", "PAY_AMOUNT", "CHANGE_AMOUNT", "VOUCHER_AMOUNT").joinToString("|") { row.getValue(it) })
        assertEquals(listOf("Kopi O", "Teh Tarik"), TestSupport.query("select * from invoice_item where HEADER_DOC_NO = '${row["DOC_NO"]}'")
            .map { it["PRODUCT_NAME"] })
        val cash = payments().single()
        assertEquals("CASH|10.00|4.30|APPROVED", listOf("payment_type", "payment_amount", "payment_change_amount",
            "payment_status").joinToString("|") { cash.getString(it) })
        // The cart file is emptied as soon as the invoice is written, before Complete is pressed.
        assertEquals("", cartFile())

        screen.finishCheckout(done)
        // With the cart empty again, the order screen disables its checkout button.
        assertFalse(screen.view.findViewById<View>(R.id.checkout_button).isEnabled)
    }

    @Test
    fun cashBelowTheTotalIsRefusedAndCashNeedsNoPasswordWhenTheStallSaysSo() {
        // commit() writes the preference synchronously, so the activity started next reads it.
        TestSupport.context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE).edit()
            .putBoolean("cash_transaction_no_password", true).commit()
        val screen = OrderScreen()
        screen.add("Roti Bakar")
        val checkout = screen.checkout()
        checkout.payByCash()
        // 3.99 is one sen short of the 4.00 Roti Bakar total.
        checkout.keyCash("399")
        assertFalse(checkout.requireView().findViewById<View>(R.id.checkout_button).isEnabled)
        // performClick reaches the listener even on the disabled button, which answers with the
        // toast instead of writing an invoice.
        checkout.click(R.id.checkout_button)
        assertEquals("Payment amount must not be lesser than the total payable amount", ShadowToast.getTextOfLatestToast())
        assertTrue(TestSupport.query("select * from invoice").isEmpty())

        checkout.keyCash("400")
        // Exact payment is accepted with zero change.
        assertEquals("0.00", checkout.complete().text(R.id.dialog_change_amount))
        assertEquals("COMPLETED", invoice()["STATUS"])
    }

    @Test
    fun checkoutThatARotationRecreatesStillReportsTheSaleToTheOrderScreen() {
        val screen = OrderScreen(position = "ADMIN")
        screen.add("Roti Bakar")
        screen.checkout()
        // Recreating destroys and rebuilds the activity, so the earlier fragment and checkout
        // references go stale and are looked up again below.
        screen.controller.recreate()
        settle()
        val order = screen.controller.get().supportFragmentManager.fragments.single { it is FragmentPosOrder }
        val checkout = order.childFragmentManager.findFragmentByTag("CHECKOUT_SCREEN") as DialogFragmentCheckout
        checkout.payByCash()
        checkout.keyCash("400")
        checkout.complete().findViewById<View>(R.id.complete_button).performClick()
        // The dialog leaving the rebuilt fragment shows that the result reached the order screen
        // created after the recreation.
        TestSupport.waitFor { order.childFragmentManager.findFragmentByTag("CHECKOUT_SCREEN") == null }
        assertEquals("COMPLETED", invoice()["STATUS"])
    }

    @Test
    fun voucherIsAddedWithItsReferenceRemovedByLongPressAndTheRestPaidInCash() {
        // beforeStart runs after the download state and login are set up but before the activity
        // starts, so the voucher file is in place when checkout loads it.
        val screen = OrderScreen(position = "ADMIN", beforeStart = ::voucherOfRM5)
        screen.add("Roti Bakar")
        screen.add("Teh Tarik")
        val checkout = screen.checkout()
        checkout.click(R.id.add_voucher)
        checkout.requireView().findViewById<View>(R.id.voucher_select_recycler_view).card(R.id.action_card, "Voucher RM5").performClick()
        settle()
        // Saving without a reference number is refused with a toast, leaving the dialog up to be
        // dismissed by hand.
        latestDialog().click(R.id.button_save)
        assertEquals("Please enter the voucher no.", ShadowToast.getTextOfLatestToast())
        latestDialog().dismiss()
        checkout.click(R.id.voucher_dismiss_button)

        checkout.addVoucher("R-1")
        val used = checkout.requireView().findViewById<View>(R.id.voucher_recycler_view)
        // The reload posts the amounts and then, separately, the refresh of the used-voucher list.
        TestSupport.waitFor { checkout.shown(R.id.pay_amount) == "2.20" && runCatching { used.card(R.id.action_card, "Voucher RM5") }.isSuccess }
        assertEquals("5.00", checkout.shown(R.id.voucher_amount))
        assertEquals("R-1", cart().getJSONArray("voucher_list").getJSONObject(0).getString("ref_no"))

        // A long press asks for confirmation, and its positive button removes the voucher from the
        // cart's voucher_list.
        used.card(R.id.action_card, "Voucher RM5").performLongClick()
        settle()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Roti Bakar at 4.00 plus Teh Tarik at 3.20 is 7.20; with the 5.00 voucher it was 2.20.
        TestSupport.waitFor { checkout.shown(R.id.pay_amount) == "7.20" }
        assertEquals(0, cart().getJSONArray("voucher_list").length())

        checkout.addVoucher("R-2")
        TestSupport.waitFor { checkout.shown(R.id.pay_amount) == "2.20" }
        checkout.payByCash()
        checkout.keyCash("500")
        checkout.complete()
        val row = invoice()
        // PAY_AMOUNT holds the 5.00 cash tendered, separately from VOUCHER_AMOUNT; the 2.80 change
        // is 5.00 against the 2.20 left after the voucher.
        assertEquals("COMPLETED|5.00|5.00|2.80|0.00", listOf("STATUS", "VOUCHER_AMOUNT", "PAY_AMOUNT", "CHANGE_AMOUNT",
            "FORFEITED_AMOUNT").joinToString("|") { row.getValue(it) })
        // Destructuring expects the voucher entry first and the cash entry second; a third entry
        // would be ignored.
        val (voucher, cash) = payments()
        assertEquals("VOUCHER|5.00|R-2", voucher.getString("payment_type") + "|" + voucher.getString("payment_amount") + "|" +
            voucher.getJSONArray("payment_info_list").getJSONObject(0).getString("voucher_ref_no"))
        assertEquals("CASH|5.00|2.80", listOf("payment_type", "payment_amount", "payment_change_amount").joinToString("|") { cash.getString(it) })
    }

    @Test
    fun voucherEqualToTheTotalCompletesWithoutATerminalSale() {
        val screen = OrderScreen(beforeStart = ::voucherOfRM5)
        // Clearing and keying 2 sets quantity 2, so 2 × 2.50 = 5.00 matches the voucher exactly.
        screen.add("Kopi O", R.id.custom_button_2)
        val checkout = screen.checkout()
        checkout.addVoucher("R-8")
        TestSupport.waitFor { checkout.shown(R.id.pay_amount) == "0.00" }
        val done = checkout.complete()
        assertEquals("COMPLETED|0.00", done.text(R.id.dialog_status) + "|" + done.text(R.id.dialog_forfeited_amount))
        assertEquals("COMPLETED|5.00|5.00|0.00", listOf("STATUS", "TOTAL_AMOUNT_ROUNDED", "VOUCHER_AMOUNT", "FORFEITED_AMOUNT")
            .joinToString("|") { invoice().getValue(it) })
        assertEquals("", cartFile())
    }

    @Test
    fun voucherAboveTheTotalIsForfeited() {
        val screen = OrderScreen(beforeStart = ::voucherOfRM5)
        screen.add("Teh Tarik")
        val checkout = screen.checkout()
        checkout.addVoucher("R-9")
        TestSupport.waitFor { checkout.shown(R.id.pay_amount) == "0.00" }
        val done = checkout.complete()
        // Teh Tarik totals 3.20, so 1.80 of the 5.00 voucher is forfeited and nothing is paid.
        assertEquals("COMPLETED|1.80", done.text(R.id.dialog_status) + "|" + done.text(R.id.dialog_forfeited_amount))
        val row = invoice()
        assertEquals("COMPLETED|5.00|1.80|0.00", listOf("STATUS", "VOUCHER_AMOUNT", "FORFEITED_AMOUNT", "PAY_AMOUNT")
            .joinToString("|") { row.getValue(it) })
        // The forfeited amount is also kept on the voucher's own payment entry.
        assertEquals("VOUCHER|1.80", payments().single().let { it.getString("payment_type") + "|" + it.getString("payment_forfeited_amount") })
    }
}
