/*
 * Drives card and e-wallet payment and settlement end to end under Robolectric against a
 * TerminalStandIn listening on a local port. terminalSetting passes that port to openMain as
 * PAYSYS_PORT. Each test then steers the outcome by setting terminal.decline or stopping the
 * terminal. payCashless prepares a cart file, opens the order screen, waits for the checkout
 * dialog's background load, then pays. Because screens work on coroutines, assertions follow
 * TestSupport.waitFor polls on dialog text, toasts or row state rather than a fixed delay.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import my.com.jallevo.handleredc.HandlerEDC
import my.com.jallevo.handleredc.saleTransaction
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.click
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.invoice
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.invoiceRow
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.openMain
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.outsideLists
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.screen
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.today
import my.com.jallevo.stubs.TerminalStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Card and e-wallet checkout, card settlement and the terminal test against the stand-in terminal. */
@RunWith(RobolectricTestRunner::class)
class CardTerminalTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own terminal
     * and port.
     */
    private val terminal = TerminalStandIn()
    private val terminalSetting = mapOf("PAYSYS_PORT" to terminal.port.toString())

    @After
    fun stopTerminal() = terminal.stop()

    /** A cart of two Kopi O with an extra shot, as adding to cart saves it; the order screen totals it (6.00). */
    private fun writeCart() {
        // Two Kopi O at 2.50 come to 5.00, and one extra shot at 1.00 adds 1.00, giving the 6.00
        // checked at checkout.
        val item = JSONObject().put("category_id", "10").put("product_id", "101").put("product_code", "KO")
            .put("product_name", "Kopi O").put("product_price", "2.50").put("product_quantity", "2")
            .put("product_amount", "5.00").put("remark", "").put("product_variations", JSONArray().put(JSONObject()
                .put("var_code", "EXS").put("var_name", "Extra shot").put("var_price", "1.00").put("var_quantity", "1").put("var_amount", "1.00")))
        // The order screen reads the cart from SALES/temp_sales_1.json under filesDir.
        File(TestSupport.context.filesDir, "SALES").apply { mkdirs() }.resolve("temp_sales_1.json")
            .writeText(JSONObject().put("items", JSONArray().put(item)).toString())
    }

    /** Pays the cart from the order screen with [method] (card_method or ewallet_method); returns the completion dialog. */
    private fun payCashless(method: Int): Dialog {
        writeCart()
        val order = openMain(R.id.pos_order, terminalSetting).screen<FragmentPosOrder>()
        // The checkout button is enabled only once the order screen has loaded the cart.
        TestSupport.waitFor { order.requireView().findViewById<View>(R.id.checkout_button).isEnabled }
        // The observer must be registered before the checkout dialog's view is created, or its
        // first load would go uncounted.
        val loads = checkoutCartLoads(order)
        click(order.requireView().findViewById(R.id.checkout_button))
        val checkout = order.childFragmentManager.findFragmentByTag("CHECKOUT_SCREEN") as DialogFragmentCheckout
        val view = checkout.requireView()
        // The checkout loads the cart on a background coroutine, which posts the amounts and then,
        // separately, the voucher list and the checkout button's state; picking a method before
        // that last step would have the button disabled again.
        TestSupport.waitFor { loads.get() > 0 }
        assertEquals("6.00", view.findViewById<TextView>(R.id.pay_amount).text.toString())
        click(view.findViewById(method))
        click(view.findViewById(R.id.checkout_button))
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Counts the cart loads that the checkout dialog opened from [order] has finished; each load
     * ends by refreshing the dialog's voucher list.
     */
    private fun checkoutCartLoads(order: FragmentPosOrder): AtomicInteger {
        val loads = AtomicInteger()
        // The checkout is a child of the order fragment, so its creation is seen through that
        // fragment's childFragmentManager. Passing false leaves deeper children unwatched.
        order.childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Called before the dialog resumes, which is when it starts loading the cart.
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f !is DialogFragmentCheckout) return
                // The adapter is expected to be set by the time the view exists; the !! fails the
                // test if it is not.
                v.findViewById<RecyclerView>(R.id.voucher_recycler_view).adapter!!
                    .registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                        // Only whole-list change notifications are counted. Item-range
                        // notifications call other observer methods, which stay no-ops here.
                        override fun onChanged() { loads.incrementAndGet() }
                    })
            }
        }, false)
        return loads
    }

    private fun Dialog.status() = findViewById<TextView>(R.id.dialog_status).text.toString()

    /**
     * The payment just made is the last entry of PAYMENT_MODE_JSON.
     */
    private fun lastPayment(docNo: String): JSONObject =
        JSONArray(invoiceRow(docNo).getValue("PAYMENT_MODE_JSON")).let { it.getJSONObject(it.length() - 1) }

    @Test
    fun approvedCardSaleCompletesInvoiceForSettlement() {
        val done = payCashless(R.id.card_method)
        TestSupport.waitFor { done.status() == "COMPLETED" }

        // single() also asserts that the checkout wrote exactly one invoice.
        val docNo = TestSupport.query("select DOC_NO from invoice").single().getValue("DOC_NO")
        val row = invoiceRow(docNo)
        assertEquals("COMPLETED", row["STATUS"])
        assertEquals("YES", row["REQUIRE_SETTLEMENT"])
        val payment = lastPayment(docNo)
        assertEquals("CASHLESS", payment.getString("payment_type"))
        assertEquals("CARD", payment.getString("payment_cashless_type"))
        assertEquals("6.00", payment.getString("payment_amount"))
        val info = payment.getJSONArray("payment_info_list").getJSONObject(0)
        assertEquals("00", info.getString("status_code"))
        assertEquals("01", info.getString("host_no"))
        assertEquals("Visa", info.getString("card_type_name"))
        val log = TestSupport.query("select * from paysys_log where DOC_NO = '$docNo'").single()
        assertEquals("SALES_TRANSACTION", log["DOC_TYPE"])
        // The terminal was asked for a card ("CP") sale of 6.00 in cents.
        assertTrue(log.getValue("LOG"), log.getValue("LOG").contains("C200CP000000000600"))
        // After a completed sale the cart file is left in place but emptied.
        assertEquals("", File(TestSupport.context.filesDir, "SALES/temp_sales_1.json").readText())
    }

    @Test
    fun declinedEWalletSaleShowsTerminalMessageAndOverrideCompletesIt() {
        // With decline set, the terminal refuses the request, so the payment dialog ends FAILED.
        terminal.decline = true
        val done = payCashless(R.id.ewallet_method)
        TestSupport.waitFor { done.status() == "FAILED" }
        // The decline text comes from the e-wallet ('G') reply of a "QR" request.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Declined by the card issuer"))
        val docNo = TestSupport.query("select DOC_NO from invoice").single().getValue("DOC_NO")
        // A declined payment leaves the invoice NEW, ready for the override below.
        assertEquals("NEW", invoiceRow(docNo)["STATUS"])

        // The override first asks for STALL_AUTHORIZE_PASSWORD and then for a trace number, which
        // is stored as the payment's transaction_trace.
        click(done.findViewById(R.id.overwrite_approve_button))
        val authorize = ShadowDialog.getLatestDialog()
        authorize.findViewById<EditText>(R.id.password_text).setText(TestSupport.AUTHORIZER_PASSWORD)
        click(authorize.findViewById(R.id.button_save))
        val override = ShadowDialog.getLatestDialog()
        override.findViewById<EditText>(R.id.trace_no).setText("778899")
        click(override.findViewById(R.id.button_save))

        val row = invoiceRow(docNo)
        assertEquals("COMPLETED", row["STATUS"])
        assertEquals("YES", row["REQUIRE_SETTLEMENT"])
        val info = lastPayment(docNo).getJSONArray("payment_info_list").getJSONObject(0)
        assertEquals("778899", info.getString("transaction_trace"))
        assertEquals("E_WALLET", info.getString("card_type_name"))
        assertEquals("Sales Order Override Completed", ShadowToast.getTextOfLatestToast())
        // Neither the declined request nor the override left a paysys_log row.
        assertTrue(TestSupport.query("select * from paysys_log").isEmpty())
    }

    @Test
    fun unreachableTerminalShowsTheMessageAndLeavesInvoiceOpen() {
        // Stopping the terminal before paying makes the connection itself fail instead of the
        // terminal replying.
        terminal.stop()
        val done = payCashless(R.id.card_method)
        TestSupport.waitFor { done.status() == "FAILED" }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Cannot reach the terminal at 127.0.0.1:${terminal.port}"))
        assertEquals("NEW", TestSupport.query("select STATUS from invoice").single()["STATUS"])
    }

    /**
     * Confirms the latest AlertDialog and lets the main looper run what the click posted.
     */
    private fun proceed() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun confirmSettlementSettlesEachHostAndTagsListedInvoices() {
        // The terminal approved a card sale of 6.00 and an e-wallet sale of 3.20.
        runBlocking {
            val edc = HandlerEDC("127.0.0.1", 8800, "127.0.0.1", terminal.port)
            // The amounts are in cents: "600" is 6.00 and "320" is 3.20. These give the terminal
            // one card batch and one e-wallet batch to settle.
            assertEquals("YES", edc.saleTransaction("CP", "600").getString("status"))
            assertEquals("YES", edc.saleTransaction("QR", "320").getString("status"))
        }
        // A04 is not cashless and A05 already carries a settlement number, so neither should be
        // listed.
        invoice("A01", "$today 09:00:00", "6.00", cashless = true)
        invoice("A02", "$today 09:10:00", "5.20", voucher = "2.00", pay = "3.20", cashless = true)
        invoice("A03", "$today 09:20:00", "4.00", cashless = true, status = "REJECTED")
        invoice("A04", "$today 09:30:00", "8.00")
        invoice("A05", "$today 08:00:00", "7.00", cashless = true, extra = mapOf("SETTLEMENT_DOC_NO" to "STL-OLD"))

        val settlement = openMain(R.id.settlement, terminalSetting).screen<FragmentSettlement>()
        val view = settlement.requireView()
        // Rejected invoices are listed but not counted; vouchers are netted off.
        assertEquals(3, view.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals("9.20", view.outsideLists<TextView>(R.id.total_amount).text.toString())

        click(view.findViewById(R.id.confirm_settlement))
        proceed()
        val progress = ShadowDialog.getLatestDialog()
        TestSupport.waitFor { progress.findViewById<TextView>(R.id.message).text.toString() == "Settlement Completed" }

        val header = TestSupport.query("select * from settlement").single()
        val docNo = header.getValue("DOC_NO")
        assertEquals("CONFIRMED", header["STATUS"])
        assertEquals("9.20", header["TOTAL_AMOUNT"])
        val items = TestSupport.query("select * from settlement_item where SETTLEMENT_DOC_NO = '$docNo' order by HOST_NO")
        // Each host settles its own batch: host 01 holds the 6.00 card sale and host 02 the 3.20
        // e-wallet sale.
        assertEquals(listOf("01", "02"), items.map { it["HOST_NO"] })
        assertEquals(listOf("001", "001"), items.map { it["BATCH_COUNT"] })
        assertEquals(listOf("6.00", "3.20"), items.map { it["BATCH_AMOUNT"] })
        assertEquals("SETTLEMENT", TestSupport.query("select DOC_TYPE from paysys_log where DOC_NO = '$docNo'").single()["DOC_TYPE"])
        // A03 is tagged with the settlement even though its amount was not counted.
        assertEquals(listOf("A01", "A02", "A03"), TestSupport.query("select DOC_NO from invoice where SETTLEMENT_DOC_NO = '$docNo' order by DOC_NO").map { it["DOC_NO"] })

        // After completion the list is empty and the total falls back to 0.00.
        click(progress.findViewById(R.id.complete_button))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_item_text).visibility)
        assertEquals("0.00", view.outsideLists<TextView>(R.id.total_amount).text.toString())
    }

    @Test
    fun overrideAfterFailedSettlementConfirmsWithoutTerminal() {
        // With decline set, every host refuses the settlement, which leads to the "No host could
        // be settled" toast.
        terminal.decline = true
        invoice("A01", "$today 09:00:00", "6.00", cashless = true)
        invoice("A03", "$today 09:20:00", "4.00", cashless = true, status = "REJECTED")
        val settlement = openMain(R.id.settlement, terminalSetting).screen<FragmentSettlement>()
        val view = settlement.requireView()

        click(view.findViewById(R.id.confirm_settlement))
        proceed()
        val progress = ShadowDialog.getLatestDialog()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "No host could be settled" }
        // The settlement header already exists as NEW after the failed terminal run, and the
        // override later turns it CONFIRMED.
        assertEquals("NEW", TestSupport.query("select STATUS from settlement").single()["STATUS"])
        click(progress.findViewById(R.id.cancel_button))

        click(view.findViewById(R.id.override_settlement))
        proceed()
        val header = TestSupport.query("select * from settlement").single()
        assertEquals("CONFIRMED", header["STATUS"])
        // No terminal batches are stored, because the override never contacts the terminal.
        assertEquals("[]", header["BATCH_JSON"])
        // The rejected invoice is tagged with the settlement but not counted in its total.
        assertEquals("6.00", header["TOTAL_AMOUNT"])
        // Two rows are tagged: A01, and the rejected A03.
        assertEquals(2, TestSupport.query("select * from invoice where SETTLEMENT_DOC_NO = '${header["DOC_NO"]}'").size)
        assertEquals("Settlement Override Completed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_item_text).visibility)
    }

    @Test
    fun paysysTestButtonShowsStatusDescription() {
        val setting = openMain(R.id.setting, terminalSetting).screen<FragmentSetting>()
        // POS Detail is the second tab.
        setting.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // Each poll advances the main looper by 50 ms, so the tab switch can create and show the
        // POS Detail child fragment.
        TestSupport.waitFor {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            setting.childFragmentManager.fragments.any { it is ChildFragmentPosDetail && it.view?.isShown == true }
        }
        val posDetail = setting.childFragmentManager.fragments.filterIsInstance<ChildFragmentPosDetail>().single()
        click(posDetail.requireView().findViewById(R.id.paysys_test_button))
        // The test passes once the terminal's reply status is shown as its text description in a
        // toast.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Approved or completed successfully" }
    }
}
