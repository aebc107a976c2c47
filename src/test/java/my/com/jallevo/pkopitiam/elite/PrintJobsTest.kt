/*
 * Robolectric tests that drive POS screens through their buttons and then check what reached the
 * printer: test prints, cash and card checkouts, job orders, reprints, settlement and shift
 * closing slips, and report printouts. openScreen prepares a downloaded, logged-in state and opens
 * one rail item. checkout and cashCheckout build on openScreen to ring up products, while
 * insertSale writes finished sales straight into the database for screens that only read them.
 * Received jobs are turned into text with PrinterStandIn.receiptText and checked line by line with
 * assertLines. An uncaught exception on any thread is collected and fails the test in
 * stopStandIns, after the printer and terminal are stopped.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigationrail.NavigationRailView
import com.google.android.material.tabs.TabLayout
import my.com.jallevo.stubs.BluetoothPrinterStandIn
import my.com.jallevo.stubs.PrinterStandIn
import my.com.jallevo.stubs.TerminalStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Each print job started from its screen, read back from the printer stand-ins: the network printer
 * on 127.0.0.1:9100 (setting NETWORK_PRINTER) and the paired Bluetooth printer (BLUETOOTH_PRINTER).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PrintJobsTest {
    /**
     * Set by networkPrinter and by the card tests so that stopStandIns can stop them. It stays
     * null when a test starts none.
     */
    private var printer: PrinterStandIn? = null
    private var terminal: TerminalStandIn? = null
    /**
     * Synchronized because the default handler runs on whichever thread crashed, background
     * threads included.
     */
    private val crashes = Collections.synchronizedList(ArrayList<Throwable>())
    /**
     * Today's date in yyyy-MM-dd form. It is used for the dates of inserted sales and for the Date
     * from line of the summaries.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

    @Before
    fun catchCrashes() {
        // Without this handler a crash on a background thread would not fail the test. Collecting
        // the crash here lets stopStandIns report it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    @After
    fun stopStandIns() {
        printer?.stop()
        terminal?.stop()
        Thread.setDefaultUncaughtExceptionHandler(null)
        // The assertion comes last, so the printer and terminal are stopped and the handler is
        // reset even when crashes were collected.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * Records the new PrinterStandIn in printer, so that it is stopped after the test.
     */
    private fun networkPrinter() = PrinterStandIn().also { printer = it }

    /** ActivityMain after a POS download and a login, with the rail item [rail] selected. */
    private fun openScreen(rail: Int, setting: Map<String, String> = emptyMap(), position: String = "ADMIN"): FragmentActivity {
        TestSupport.downloadedState(setting)
        TestSupport.loginAs(position)
        TestSupport.bindPresentationService()
        // Uploads go nowhere.
        TestSupport.context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE).edit()
            .putString("general_url", "http://127.0.0.1:1/").apply()
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = rail
        // 200 ms of looper time lets the fragment change from the rail commit before callers look
        // for the fragment.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return activity
    }

    private fun <T : Fragment> FragmentActivity.fragment(type: Class<T>): T {
        // Searches depth-first through each fragment and then its child fragments, and returns the
        // first instance of type. Dialog fragments and the setting tabs' child fragments are
        // reached this way.
        fun find(fragments: List<Fragment>): Fragment? = fragments.firstNotNullOfOrNull {
            if (type.isInstance(it)) it else find(it.childFragmentManager.fragments)
        }
        // Waits until a match exists and has a view, because callers call requireView on the
        // result. The search then runs once more to return it.
        TestSupport.waitFor { find(supportFragmentManager.fragments)?.view != null }
        return type.cast(find(supportFragmentManager.fragments))
    }

    /**
     * Lazily yields this view and then every descendant, depth-first, with each parent before its
     * children.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) +
        if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()

    private fun View.click(id: Int) {
        // performClick returns false when no click listener is set, so the assert catches a button
        // that does nothing.
        assertTrue(findViewById<View>(id).performClick())
        ShadowLooper.idleMainLooper()
    }

    /** Clicks the view [id] that shows [text] somewhere inside it, once the list shows it. */
    private fun View.click(id: Int, text: String) {
        // Matches a view with the given id whose own subtree holds a TextView with exactly that
        // text. For example, among all product cards sharing the id action_card, it picks the one
        // showing Kopi O.
        fun find() = all().firstOrNull { v -> v.id == id && v.all().any { it is TextView && it.text.toString() == text } }
        TestSupport.waitFor { find() != null }
        assertTrue(find()!!.performClick())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Always the most recently shown dialog. When one dialog opens another, later calls reach the
     * new one.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun proceed() {
        // Confirms the last AlertDialog shown, then lets the main looper run what the click
        // started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Indexed by digit, so keys[3] is custom_button_3. cashCheckout relies on this order.
     */
    private val keys = listOf(R.id.custom_button_0, R.id.custom_button_1, R.id.custom_button_2, R.id.custom_button_3,
        R.id.custom_button_4, R.id.custom_button_5, R.id.custom_button_6, R.id.custom_button_7, R.id.custom_button_8,
        R.id.custom_button_9)

    /** Rings up [products] on the POS order screen and opens the checkout, once it shows the cart's total. */
    private fun checkout(products: List<String>, setting: Map<String, String>): Pair<FragmentActivity, View> {
        val activity = openScreen(R.id.pos_order, setting)
        val order = activity.fragment(FragmentPosOrder::class.java).requireView()
        val lines = order.findViewById<RecyclerView>(R.id.cart_recycler_view)
        // added counts the products already in the cart. After the second product (added = 1), the
        // wait below expects 2 adapter items and 2 shown rows.
        for ((added, product) in products.withIndex()) {
            order.click(R.id.action_card, product)
            order.click(R.id.add_to_cart_button)
            // The order screen refills its cart list on a background coroutine, and its checkout
            // button refuses while that list is empty.
            TestSupport.waitFor { lines.adapter!!.itemCount == added + 1 && lines.childCount == added + 1 &&
                order.findViewById<View>(R.id.checkout_button).isEnabled }
        }
        order.click(R.id.checkout_button)
        val checkout = activity.fragment(DialogFragmentCheckout::class.java).requireView()
        // The checkout loads the cart's amounts on a background coroutine; until then it asks 0.00.
        TestSupport.waitFor { checkout.findViewById<TextView>(R.id.pay_amount).text.toString() == cart().getString("total_amount_rounded") }
        return activity to checkout
    }

    /** Pays [cash] (keypad digits, last two are cents) for [products]; the complete dialog stays open. */
    private fun cashCheckout(products: List<String>, cash: String, setting: Map<String, String> = emptyMap()): FragmentActivity {
        val (activity, checkout) = checkout(products, setting)
        checkout.click(R.id.cash_method)
        // Each character maps to its key through digit - '0'. For example, "1000" presses 1, 0, 0,
        // 0, which is read as 10.00.
        for (digit in cash) checkout.click(keys[digit - '0'])
        // This checkout_button belongs to the checkout dialog and pays. It is not the order
        // screen's button clicked earlier.
        checkout.click(R.id.checkout_button)
        return activity
    }

    /**
     * The newest invoice, the one with the highest ID, is the one the last checkout wrote.
     */
    private fun docNo() = TestSupport.query("select DOC_NO from invoice order by ID desc").first()["DOC_NO"]!!

    /**
     * Maps a product name to its id and code.
     */
    private val products = mapOf("Kopi O" to ("101" to "KO"), "Teh Tarik" to ("102" to "TT"), "Roti Bakar" to ("201" to "RB"))

    /** A sale of today as the checkout writes it, cash or [card]: [items] are product name to amount. */
    private fun insertSale(docNo: String, vararg items: Pair<String, String>, user: String = "Aminah", card: Boolean = false) {
        // Sums all amounts and formats the result with two decimals; for example, 3.20 and 2.50
        // give 5.70. Every total column below gets this same figure.
        val total = "%.2f".format(items.sumOf { it.second.toDouble() })
        // One payment entry covers the whole total. Only a card sale gets a payment_info_list with
        // terminal fields; a cash sale gets empty strings there.
        val payment = JSONArray().put(JSONObject().put("payment_type", if (card) "CASHLESS" else "CASH")
            .put("payment_name", if (card) "Cashless" else "Cash").put("payment_amount", total)
            .put("payment_change_amount", "0.00").put("payment_forfeited_amount", "0.00")
            .put("payment_cashless_type", if (card) "CARD" else "").put("payment_datetime", "$today 10:00:00")
            .put("payment_info_list", if (card) JSONArray().put(JSONObject().put("batch_number", "000001").put("host_no", "01")
                .put("merchant_id", "M00000000000001").put("terminal_id", "T0000001").put("card_type_name", "Visa")
                .put("card_number", "411111******1111").put("expiry_date", "2812").put("approval_code", "A00001")
                .put("rrn", "000000000001").put("transaction_trace", "000001").put("aid", "A0000000031010").put("tc", "TC000001")) else "")
            .put("payment_status", "APPROVED"))
        val db = TestSupport.database()
        db.insertData("invoice", ContentValues().apply {
            put("DOC_NO", docNo); put("DOC_DATE", today); put("STORE_ID", "7"); put("DEVICE_ID", TestSupport.DEVICE_ID)
            put("DEVICE_NAME", "Counter 1"); put("USER_ID", "1"); put("USER_NAME", user); put("TABLE_BUZZER", "")
            // Before and after discount, total, rounded total and paid amount all equal the sum.
            // Discount, service charge, tax, rounding, voucher, change and forfeited amounts are
            // all 0.00.
            for (column in listOf("BEFORE_DISCOUNT_AMOUNT", "AFTER_DISCOUNT_AMOUNT", "TOTAL_AMOUNT", "TOTAL_AMOUNT_ROUNDED", "PAY_AMOUNT")) put(column, total)
            for (column in listOf("DISCOUNT_AMOUNT", "DISCOUNT_BY_AMOUNT", "DISCOUNT_BY_PERCENTAGE", "SERVICE_CHARGE_AMOUNT", "TAX_MOUNT",
                    "ROUNDING_AMOUNT", "VOUCHER_AMOUNT", "CHANGE_AMOUNT", "FORFEITED_AMOUNT")) put(column, "0.00")
            put("ITEM_JSON", "[]"); put("PAYMENT_MODE_JSON", payment.toString()); put("STATUS", "COMPLETED")
            // Card sales get REQUIRE_SETTLEMENT YES, and the settlement test passes card = true
            // for its sales. Every sale is written with UPLOAD_STATUS NO.
            put("UPLOAD_STATUS", "NO"); put("REQUIRE_SETTLEMENT", if (card) "YES" else ""); put("SETTLEMENT_DOC_NO", ""); put("CLOSING_DOC_NO", "")
            put("REJECTED_REMARK", ""); put("CREATED_DATE", "$today 10:00:00"); put("MODIFIED_DATE", "$today 10:00:00")
        })
        for ((name, amount) in items) {
            db.insertData("invoice_item", ContentValues().apply {
                val (id, code) = products.getValue(name)
                // CATEGORY_ID is the first digit of the id followed by 0: 101 and 102 give 10, and
                // 201 gives 20.
                put("HEADER_DOC_NO", docNo); put("CATEGORY_ID", id.take(1) + "0"); put("PRODUCT_ID", id)
                put("PRODUCT_CODE", code); put("PRODUCT_NAME", name); put("UNIT_PRICE", amount)
                put("TOTAL_QUANTITY", "1"); put("TOTAL_VARIATION_AMOUNT", "0.00"); put("TOTAL_AMOUNT", amount)
                put("FINAL_AMOUNT", amount); put("VARIATION_LIST", "[]"); put("REMARK", "")
                put("CREATED_DATE", "$today 10:00:00"); put("MODIFIED_DATE", "$today 10:00:00")
            })
        }
        // Closed once the invoice and all its items are written, before any screen opens.
        db.close()
    }

    private fun assertLines(receipt: String, vararg lines: String) {
        // Trailing spaces are trimmed but leading ones are kept, so each line must match from its
        // first column. The failure message shows the whole receipt.
        for (line in lines) assertTrue("no \"$line\" in\n$receipt", receipt.lines().any { it.trimEnd() == line })
    }

    @Test
    fun testPrintGoesToMainPrinterThenEachJobPrinter() {
        val standIn = networkPrinter()
        val activity = openScreen(R.id.setting, mapOf("NETWORK_PRINTER_LIST" to
            """[{"printer_ip_address":"127.0.0.1","printer_name":"Kitchen"},{"printer_ip_address":"127.0.0.1","printer_name":"Bar"}]"""))
        // Tab 1 is the POS detail tab, which holds printer_test_button.
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        activity.fragment(ChildFragmentPosDetail::class.java).requireView().click(R.id.printer_test_button)
        TestSupport.waitFor { standIn.jobs.size == 3 }
        for ((page, name) in standIn.receipts().zip(listOf("Receipt Network Printer", "Kitchen", "Bar"))) {
            // Each page must begin with exactly these header lines followed by Test Printing.
            assertTrue(page, page.startsWith("\nKopi Corner\n1 Jalan Kopi\nKuala Lumpur\n\nTest Printing\n"))
            assertLines(page, "Printer Name: $name", "Printer IP : 127.0.0.1")
        }
    }

    @Test
    fun testPrintOverBluetooth() {
        val standIn = BluetoothPrinterStandIn("BT-58")
        // With MAIN_PRINTER_TYPE set to BLUETOOTH, the test print goes to the paired BT-58, so
        // exactly one job is expected.
        val activity = openScreen(R.id.setting, mapOf("MAIN_PRINTER_TYPE" to "BLUETOOTH", "BLUETOOTH_PRINTER" to "BT-58"))
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        activity.fragment(ChildFragmentPosDetail::class.java).requireView().click(R.id.printer_test_button)
        TestSupport.waitFor { standIn.jobs.size == 1 }
        assertTrue(standIn.receipts()[0].contains("Test Printing"))
        assertLines(standIn.receipts()[0], "Printer Name: BT-58")
    }

    @Test
    fun cashCheckoutPrintsCopiesWithDrawerKickAndJobOrdersThenReprintsOne() {
        val standIn = networkPrinter()
        // Pays 10.00 in cash for Kopi O at 2.50 and Teh Tarik at 3.20, so the subtotal is 5.70 and
        // the change is 4.30. Two invoice copies plus one job order for Kitchen make three jobs.
        cashCheckout(listOf("Kopi O", "Teh Tarik"), "1000", mapOf("PRINT_NO_OF_COPIES" to "2", "NETWORK_PRINTER_LIST" to
            """[{"printer_ip_address":"127.0.0.1","printer_name":"Kitchen"}]"""))
        val docNo = docNo()
        TestSupport.waitFor { standIn.jobs.size == 3 }
        val (copy1, copy2, jobOrder) = standIn.receipts()
        for (invoice in listOf(copy1, copy2)) {
            assertLines(invoice, "Invoice", "Order No   : $docNo", "Kopi O            1.000     2.50", "Teh Tarik         1.000     3.20",
                "Subtotal                    5.70", "Total (Rounded)             5.70", "Cash                       10.00",
                "Change                      4.30")
        }
        // Both invoice copies must end with the drawer kick as their last six bytes.
        assertTrue(standIn.jobs.take(2).all { it.takeLast(6) == PrinterStandIn.DRAWER_KICK.toList() })
        assertLines(jobOrder, "Job Order", "#$docNo", "Cashier    : Aminah", "1.000  Kopi O", "1.000  Teh Tarik")

        // Reprinting from the complete dialog, which is still open, adds a fourth job.
        dialog().click(R.id.reprint_receipt)
        TestSupport.waitFor { standIn.jobs.size == 4 }
        // The reprint must match the first copy up to Printed on, and it must not end with the
        // drawer kick.
        assertEquals(copy1.substringBefore("Printed on"), standIn.receipts()[3].substringBefore("Printed on"))
        assertTrue(standIn.jobs[3].takeLast(6) != PrinterStandIn.DRAWER_KICK.toList())
    }

    @Test
    fun bluetoothCheckoutPrintsInvoiceWithDrawerKickAndJobOrderOnMainPrinter() {
        val standIn = BluetoothPrinterStandIn("BT-58")
        // The keyed 500 is 5.00 for Roti Bakar at 4.00, so the change is 1.00.
        // BLUETOOTH_PRINT_JOB_ORDER YES sends the job order to the same Bluetooth printer, which
        // makes two jobs.
        cashCheckout(listOf("Roti Bakar"), "500", mapOf("MAIN_PRINTER_TYPE" to "BLUETOOTH", "BLUETOOTH_PRINTER" to "BT-58",
            "BLUETOOTH_PRINT_JOB_ORDER" to "YES"))
        TestSupport.waitFor { standIn.jobs.size == 2 }
        val (invoice, jobOrder) = standIn.receipts()
        assertLines(invoice, "Order No   : ${docNo()}", "Roti Bakar        1.000     4.00", "Cash                        5.00",
            "Change                      1.00")
        assertEquals(PrinterStandIn.DRAWER_KICK.toList(), standIn.jobs[0].takeLast(6))
        assertLines(jobOrder, "#${docNo()}", "1.000  Roti Bakar")
    }

    @Test
    fun jobOrderFromMainGoesToNetworkMainPrinter() {
        val standIn = networkPrinter()
        // The same job order setting with a network main printer. The keyed 250 pays Kopi O's 2.50
        // exactly, and the job order comes second, after the invoice.
        cashCheckout(listOf("Kopi O"), "250", mapOf("BLUETOOTH_PRINT_JOB_ORDER" to "YES"))
        TestSupport.waitFor { standIn.jobs.size == 2 }
        assertLines(standIn.receipts()[1], "Job Order", "#${docNo()}", "1.000  Kopi O")
    }

    @Test
    fun cardSaleReceiptShowsTerminalDetailsAndSettlementSlipShowsBatch() {
        val standIn = networkPrinter()
        // Kept in terminal so that stopStandIns stops it. Its port is passed in through
        // PAYSYS_PORT.
        terminal = TerminalStandIn()
        TestSupport.online()
        val (activity, checkout) = checkout(listOf("Teh Tarik"), mapOf("PAYSYS_PORT" to terminal!!.port.toString()))
        checkout.click(R.id.cashless_method)
        checkout.click(R.id.card_method)
        checkout.click(R.id.checkout_button)
        TestSupport.waitFor { standIn.jobs.size == 1 }
        val invoice = standIn.receipts()[0]
        assertLines(invoice, "Order No   : ${docNo()}", "Teh Tarik         1.000     3.20", "Visa                        3.20",
            "- Cashless Txn Information -", "Card Number: 411111******1111", "Appr Code  : A00001", "Amount     : 3.20")
        dialog().click(R.id.complete_button)

        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.settlement
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Settles the card sale just made. After proceed confirms, the slip arrives as the second
        // job.
        activity.fragment(FragmentSettlement::class.java).requireView().click(R.id.confirm_settlement)
        proceed()
        TestSupport.waitFor { standIn.jobs.size == 2 }
        val settlement = TestSupport.query("select * from settlement").single()
        val slip = standIn.receipts()[1]
        assertTrue(slip, slip.contains("Settlement"))
        // Batch# is the DOC_NO of the new settlement row, and the total is the single 3.20 card
        // sale.
        assertLines(slip, "Batch#     : ${settlement["DOC_NO"]}", "Total Amount: 3.20",
            "#000001               1     3.20", "#000001               0     0.00")
    }

    @Test
    fun eWalletOverrideReceiptOverBluetoothShowsTheKeyedTrace() {
        val standIn = BluetoothPrinterStandIn("BT-58")
        // With decline set, the test waits until the complete dialog shows
        // overwrite_approve_button.
        terminal = TerminalStandIn().apply { decline = true }
        TestSupport.online()
        val (_, checkout) = checkout(listOf("Kopi O"), mapOf("MAIN_PRINTER_TYPE" to "BLUETOOTH", "BLUETOOTH_PRINTER" to "BT-58",
            "PAYSYS_PORT" to terminal!!.port.toString()))
        checkout.click(R.id.cashless_method)
        checkout.click(R.id.ewallet_method)
        checkout.click(R.id.checkout_button)
        val complete = dialog()
        TestSupport.waitFor { complete.findViewById<View>(R.id.overwrite_approve_button).visibility == View.VISIBLE }
        complete.click(R.id.overwrite_approve_button)
        // Each dialog() call takes the latest dialog: first the authorizer password entry, then,
        // after its save, the trace number entry.
        dialog().findViewById<EditText>(R.id.password_text).setText(TestSupport.AUTHORIZER_PASSWORD)
        dialog().click(R.id.button_save)
        dialog().findViewById<EditText>(R.id.trace_no).setText("004321")
        dialog().click(R.id.button_save)
        TestSupport.waitFor { standIn.jobs.size == 1 }
        // The receipt must carry the keyed 004321 as its trace, with Kopi O's 2.50 as the e-wallet
        // amount.
        assertLines(standIn.receipts()[0], "Order No   : ${docNo()}", "Kopi O            1.000     2.50",
            "E-Wallet                    2.50", "- Cashless Txn Information -", "Trace      : 004321", "Amount     : 2.50")
    }

    @Test
    fun networkPrinterThatDoesNotAnswerLeavesTheSaleCompleted() = printerThatDoesNotAnswer(emptyMap())

    @Test
    fun bluetoothPrinterThatIsNotPairedLeavesTheSaleCompleted() =
        printerThatDoesNotAnswer(mapOf("MAIN_PRINTER_TYPE" to "BLUETOOTH", "BLUETOOTH_PRINTER" to "BT-58"))

    /** Nothing listens on 127.0.0.1:9100 and no Bluetooth printer is paired: print and reprint end quietly. */
    private fun printerThatDoesNotAnswer(setting: Map<String, String>) {
        cashCheckout(listOf("Kopi O"), "250", setting)
        // The sale shows COMPLETED before any print result is known.
        assertEquals("COMPLETED", dialog().findViewById<TextView>(R.id.dialog_status).text.toString())
        dialog().click(R.id.reprint_receipt)
        // Advances the looper by 8 s for the reprint attempt. Afterwards the invoice must still be
        // COMPLETED, and stopStandIns must find no crash.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        assertEquals("COMPLETED", TestSupport.query("select STATUS from invoice").single()["STATUS"])
    }

    /** The main printer's setting and the jobs its stand-in receives, Bluetooth or network. */
    private fun mainPrinter(bluetooth: Boolean): Pair<Map<String, String>, List<ByteArray>> =
        if (bluetooth) mapOf("MAIN_PRINTER_TYPE" to "BLUETOOTH", "BLUETOOTH_PRINTER" to "BT-58") to BluetoothPrinterStandIn("BT-58").jobs
        else emptyMap<String, String>() to networkPrinter().jobs

    /**
     * Decodes each job's bytes into text with PrinterStandIn.receiptText, in the order the jobs
     * arrived.
     */
    private fun List<ByteArray>.receipts() = map { PrinterStandIn.receiptText(it) }

    private fun FragmentActivity.report(card: Int) {
        findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.reports
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Opens the reports screen and then the report card with the given id.
        fragment(FragmentReport::class.java).requireView().click(card)
    }

    @Test
    fun invoiceViewReprintsOverNetwork() = invoiceViewReprints(bluetooth = false)

    @Test
    fun invoiceViewReprintsOverBluetooth() = invoiceViewReprints(bluetooth = true)

    private fun invoiceViewReprints(bluetooth: Boolean) {
        val (setting, jobs) = mainPrinter(bluetooth)
        insertSale("718260101000001", "Kopi O" to "2.50", "Roti Bakar" to "4.00")
        // PRINT_NO_OF_COPIES 2 makes one print tap send two invoices. The sale totals 2.50 + 4.00
        // = 6.50, paid in cash.
        val activity = openScreen(R.id.pos_invoice, setting + ("PRINT_NO_OF_COPIES" to "2"))
        activity.fragment(FragmentPosInvoice::class.java).requireView().click(R.id.action_card, "718260101000001")
        activity.fragment(DialogFragmentInvoiceView::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.size == 2 }
        for (invoice in jobs.receipts()) {
            assertLines(invoice, "Order No   : 718260101000001", "Kopi O            1.000     2.50",
                "Roti Bakar        1.000     4.00", "Total (Rounded)             6.50", "Cash                        6.50")
        }
    }

    @Test
    fun invoiceReceiptWrapsALongProductNameWithinItsColumn() {
        val jobs = networkPrinter().jobs
        insertSale("718260101000002", "Kopi O" to "2.50")
        TestSupport.database().apply {
            // Only the item's name changes after insertSale, and it becomes a 44-character name.
            writableDatabase.execSQL("update invoice_item set PRODUCT_NAME = ?", arrayOf("Kopi O Kosong Kurang Manis Ais Bungkus Besar"))
            close()
        }
        val activity = openScreen(R.id.pos_invoice)
        activity.fragment(FragmentPosInvoice::class.java).requireView().click(R.id.action_card, "718260101000002")
        activity.fragment(DialogFragmentInvoiceView::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.isNotEmpty() }
        // The name column holds 16 characters, and the name is cut mid-word. The first 16
        // characters share a line with the quantity and amount, the next 16 go on the second line,
        // and the last 12 go on a third.
        assertLines(jobs.receipts()[0], "Kopi O Kosong Ku  1.000     2.50", "rang Manis Ais B", "ungkus Besar")
    }

    @Test
    fun overrideSettlementSlipAndReprintOverNetwork() = overrideSettlementSlipAndReprint(bluetooth = false)

    @Test
    fun overrideSettlementSlipAndReprintOverBluetooth() = overrideSettlementSlipAndReprint(bluetooth = true)

    /** The terminal declines the settlement, so it is overridden; the slip is then reprinted from its report. */
    private fun overrideSettlementSlipAndReprint(bluetooth: Boolean) {
        val (setting, jobs) = mainPrinter(bluetooth)
        terminal = TerminalStandIn().apply { decline = true }
        // Two card sales, 3.20 and 3.20 + 2.50, make the 8.90 total on the slip.
        insertSale("718260101000002", "Teh Tarik" to "3.20", card = true)
        insertSale("718260101000003", "Teh Tarik" to "3.20", "Kopi O" to "2.50", card = true)
        val activity = openScreen(R.id.settlement, setting + ("PAYSYS_PORT" to terminal!!.port.toString()))
        val settlement = activity.fragment(FragmentSettlement::class.java).requireView()
        settlement.click(R.id.confirm_settlement)
        proceed()
        // Waits for the cancel button to become enabled after the terminal declines, so it can be
        // clicked.
        TestSupport.waitFor { dialog().findViewById<View>(R.id.cancel_button).isEnabled }
        dialog().click(R.id.cancel_button)
        // After the cancel, the override is confirmed with proceed, and exactly one slip is
        // expected.
        settlement.click(R.id.override_settlement)
        proceed()
        TestSupport.waitFor { jobs.size == 1 }
        val docNo = TestSupport.query("select DOC_NO from settlement").single()["DOC_NO"]!!
        assertLines(jobs.receipts()[0], "Settlement", "Batch#     : $docNo", "User       : Aminah", "Total Amount: 8.90")

        activity.report(R.id.settlement_transaction)
        activity.fragment(ChildFragmentReportSettlementTransaction::class.java).requireView().click(R.id.action_card, docNo)
        activity.fragment(DialogFragmentSettlementView::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.size == 2 }
        // The reprint from the settlement report must match the first slip up to Printed on.
        assertEquals(jobs.receipts()[0].substringBefore("Printed on"), jobs.receipts()[1].substringBefore("Printed on"))
    }

    @Test
    fun shiftClosingSlipAndReprintOverNetwork() = shiftClosingSlipAndReprint(bluetooth = false)

    @Test
    fun shiftClosingSlipAndReprintOverBluetooth() = shiftClosingSlipAndReprint(bluetooth = true)

    private fun shiftClosingSlipAndReprint(bluetooth: Boolean) {
        val (setting, jobs) = mainPrinter(bluetooth)
        insertSale("718260101000004", "Kopi O" to "2.50", "Teh Tarik" to "3.20")
        val activity = openScreen(R.id.shift_close, setting)
        val closing = activity.fragment(FragmentShiftClosing::class.java).requireView()
        // Counts one RM 10 note. Closing cash of 10.00 against sales of 5.70 (2.50 + 3.20) gives a
        // difference of 4.30.
        closing.click(R.id.ten_dollar_card)
        dialog().findViewById<EditText>(R.id.total_count_number).setText("1")
        dialog().click(R.id.button_save)
        closing.click(R.id.confirm_shift_close)
        proceed()
        TestSupport.waitFor { jobs.size == 1 }
        val docNo = TestSupport.query("select DOC_NO from closing").single()["DOC_NO"]!!
        assertLines(jobs.receipts()[0], "Shift Closing", "Batch#     : $docNo", "Closing Cash: 10.00", "Total Sales: 5.70",
            "Total Cash : 5.70", "Difference : 4.30", "RM 10                 1    10.00", "Cash                        5.70")
        dialog().click(R.id.complete_button)

        activity.report(R.id.closing_transaction)
        activity.fragment(ChildFragmentReportClosingTransaction::class.java).requireView().click(R.id.action_card, docNo)
        activity.fragment(DialogFragmentClosingView::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.size == 2 }
        // The reprint from the closing report must match the first slip up to Printed on.
        assertEquals(jobs.receipts()[0].substringBefore("Printed on"), jobs.receipts()[1].substringBefore("Printed on"))
    }

    @Test
    fun summariesAndProductAnalysisPrintOverNetwork() = summariesAndProductAnalysisPrint(bluetooth = false)

    @Test
    fun summariesAndProductAnalysisPrintOverBluetooth() = summariesAndProductAnalysisPrint(bluetooth = true)

    private fun summariesAndProductAnalysisPrint(bluetooth: Boolean) {
        val (setting, jobs) = mainPrinter(bluetooth)
        // Aminah sells 6.50 and Ben sells 2.50, 9.00 together. Kopi O sells twice for 5.00 and
        // Roti Bakar once for 4.00.
        insertSale("718260101000005", "Kopi O" to "2.50", "Roti Bakar" to "4.00")
        insertSale("718260101000006", "Kopi O" to "2.50", user = "Ben")
        val activity = openScreen(R.id.reports, setting)
        // The daily summary is read right after the reports screen opens, with no card clicked, so
        // it must be the report shown first.
        activity.fragment(ChildFragmentReportDailySummary::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.size == 1 }
        activity.report(R.id.monthly_summary)
        activity.fragment(ChildFragmentReportMonthlySummary::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.size == 2 }
        // Both summaries cover only today's two sales, so the daily and monthly figures are the
        // same.
        for ((summary, title) in jobs.receipts().zip(listOf("Daily Summary", "Monthly Summary"))) {
            assertLines(summary, title, "Date from  : $today 00:00:00", "Total Before Discount       9.00",
                "Total Cash                  9.00", "Aminah                      6.50", "Ben                         2.50")
        }
        activity.report(R.id.product_analysis)
        activity.fragment(ChildFragmentReportProductAnalysis::class.java).requireView().click(R.id.print_button)
        TestSupport.waitFor { jobs.size == 3 }
        // Kopi O (category 10) and Roti Bakar (category 20) print under separate headings, and
        // their quantities of 2.0 and 1.0 add up to 3.0.
        assertLines(jobs.receipts()[2], "Product Analysis", "Drinks", "Kopi O              2.0     5.00", "Food",
            "Roti Bakar          1.0     4.00", "Total               3.0     9.00")
    }

    @Test
    fun cashDrawerOpensForAdminAndForCashierAfterAuthorizerPassword() {
        val standIn = BluetoothPrinterStandIn("BT-58")
        val setting = mapOf("MAIN_PRINTER_TYPE" to "BLUETOOTH", "BLUETOOTH_PRINTER" to "BT-58")
        // An ADMIN tap prints at once, with no dialog.
        openScreen(R.id.dashboard, setting).findViewById<View>(R.id.open_drawer).performClick()
        TestSupport.waitFor { standIn.jobs.size == 1 }
        // A second openScreen, this time as CASHIER. Its tap opens the authorizer password dialog
        // first.
        openScreen(R.id.dashboard, setting, position = "CASHIER").findViewById<View>(R.id.open_drawer).performClick()
        ShadowLooper.idleMainLooper()
        dialog().findViewById<EditText>(R.id.password_text).setText(TestSupport.AUTHORIZER_PASSWORD)
        dialog().click(R.id.button_save)
        TestSupport.waitFor { standIn.jobs.size == 2 }
        // Each of the two jobs must be exactly the drawer kick bytes and nothing more.
        assertEquals(List(2) { PrinterStandIn.DRAWER_KICK.toList() }, standIn.jobs.map { it.toList() })
    }
}
