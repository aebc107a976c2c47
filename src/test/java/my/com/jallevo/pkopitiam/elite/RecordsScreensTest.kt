/*
 * Robolectric tests that seed invoice, settlement and closing rows through RecordsTestSupport,
 * open the main activity at a rail item, and read the screens' text and list rows to check totals,
 * filters and status changes. Each test seeds the database and preferences before openMain,
 * because the screens read those rows when the activity is set up. Dialog flows are driven by
 * clicking views and idling the main looper so posted work finishes before an assertion. Results
 * are checked twice: on screen, and in the stored rows through invoiceRow and TestSupport.query.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.cashPayment
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.click
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.invoice
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.invoiceRow
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.openMain
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.outsideLists
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.screen
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.today
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.voucherPayment
import my.com.jallevo.pkopitiam.elite.RecordsTestSupport.yesterday
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The screens that show and change what a sale leaves: dashboard, invoices, shift closing, report views. */
@RunWith(RobolectricTestRunner::class)
class RecordsScreensTest {

    /** The text of view [id] in each row of the list, after laying the list out. */
    private fun RecyclerView.column(id: Int): List<String> {
        // A RecyclerView has no child rows to read until it is measured and laid out. The exact
        // 1080 by 20000 size is tall enough that every seeded row is bound at once, not only the
        // first screenful.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        // Children come back in display order, so callers can assert both which rows are shown and
        // their order.
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Goes through outsideLists so that an id that list rows reuse resolves to the screen's own
     * view.
     */
    private fun View.text(id: Int) = outsideLists<TextView>(id).text.toString()

    private fun proceed() {
        // Confirms whichever AlertDialog opened last. The looper is then idled so the work behind
        // the button is done before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens its own database handle, writes one row whose values are all strings, and closes the
     * handle. It seeds the settlement, settlement_item and closing tables, which have no builder
     * of their own.
     */
    private fun insert(table: String, values: Map<String, String>) {
        val db = TestSupport.database()
        db.insertData(table, ContentValues().apply { values.forEach { (k, v) -> put(k, v) } })
        db.close()
    }

    /**
     * Expected figures come from C1, K1 and V1 (8.00 + 6.00 + 7.00 = 21.00). R1 counts only as
     * rejected. C2 at 05:00 falls before the 06:00 start, and K0 is yesterday's.
     */
    @Test
    fun dashboardShowsTodaysFiguresWithinCutoffAndWhatIsLeftToSettleAndClose() {
        // The stall's day runs from 06:00 to 05:59:59 the next morning.
        val cutoff = mapOf("STALL_CUTOFF_TIME_START" to "06:00:00", "STALL_CUTOFF_TIME_END" to "05:59:59")
        invoice("C1", "$today 07:00:00", "8.00", pay = "10.00", change = "2.00")
        invoice("C2", "$today 05:00:00", "4.00", extra = mapOf("CLOSING_DOC_NO" to "CLS-1"))
        invoice("K1", "$today 08:00:00", "6.00", cashless = true)
        invoice("V1", "$today 09:00:00", "7.00", pay = "2.00", voucher = "5.00",
            payments = JSONArray().put(voucherPayment("5.00")).put(cashPayment("2.00", "0.00")))
        invoice("R1", "$today 10:00:00", "3.00", status = "REJECTED")
        invoice("K0", "$yesterday 12:00:00", "9.00", cashless = true)
        insert("settlement", mapOf("DOC_NO" to "STL-001", "CREATED_DATE" to "$today 14:05:00", "POS_USER_NAME" to "Ben", "STATUS" to "CONFIRMED"))
        insert("closing", mapOf("DOC_NO" to "CLS-1", "CREATED_DATE" to "$today 05:30:00", "POS_USER_NAME" to "Aminah", "STATUS" to "CONFIRMED"))
        insert("closing", mapOf("DOC_NO" to "CLS-2", "CREATED_DATE" to "$today 05:40:00", "POS_USER_NAME" to "Aminah", "STATUS" to "DRAFT"))
        TestSupport.context.getSharedPreferences("STORAGE_DATETIME", Context.MODE_PRIVATE).edit()
            .putString("BACKUP", "$today 01:00:00").putString("RESTORE", "$yesterday 02:00:00").commit()

        val view = openMain(setting = cutoff).screen<FragmentDashboard>().requireView()

        // openMain logs the admin in under the name Aminah.
        assertEquals("Aminah", view.text(R.id.staff_name))
        // K1 is the only cashless sale counted today; K0 is yesterday's.
        assertEquals(listOf("1", "6.00"), listOf(view.text(R.id.cashless_count), view.text(R.id.total_cashless_amount)))
        // Cash is what stayed in the drawer: 10.00 paid less 2.00 change, plus 2.00 paid next to a voucher.
        assertEquals(listOf("2", "10.00"), listOf(view.text(R.id.cash_count), view.text(R.id.total_cash_amount)))
        assertEquals(listOf("1", "5.00"), listOf(view.text(R.id.voucher_count), view.text(R.id.total_voucher_amount)))
        assertEquals(listOf("3", "21.00", "1"), listOf(view.text(R.id.sales_count), view.text(R.id.total_sales_amount), view.text(R.id.rejected_sales_count)))
        // The stored 14:05:00 is shown on a 12-hour clock, without seconds.
        assertEquals("Performed on $today 02:05 PM with Doc No. #STL-001 by Ben", view.text(R.id.last_settlement))
        // Only the CONFIRMED closing CLS-1 is reported. CLS-2 is later but still a DRAFT.
        assertEquals("Performed on $today 05:30 AM with Doc No. #CLS-1 by Aminah", view.text(R.id.last_shift_close))
        // Both unsettled cashless invoices count, K1 and K0, whatever their day: neither carries a
        // SETTLEMENT_DOC_NO.
        assertEquals("2", view.text(R.id.unsettle_invoices))
        // The non-cashless invoices without a CLOSING_DOC_NO are C1, V1 and rejected R1. C2
        // already carries CLS-1, and K1 and K0 are cashless.
        assertEquals("3", view.text(R.id.unclose_invoices))
        // No cleared time was stored, so it shows "-". The backup and restore times are shown
        // exactly as written to STORAGE_DATETIME.
        assertEquals(listOf("-", "$today 01:00:00", "$yesterday 02:00:00"),
            listOf(view.text(R.id.storage_cleared_datetime), view.text(R.id.storage_backup_datetime), view.text(R.id.storage_restored_datetime)))
        // The file size varies from run to run, so only its format is checked: two decimals, then
        // B or KB.
        assertTrue(view.text(R.id.database_size), Regex("\\d+\\.\\d\\d K?B").matches(view.text(R.id.database_size)))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.amount_figure_layout).visibility)
    }

    @Test
    fun dashboardAmountsNeedAdminOrTheAmountFigureRight() {
        // A cashier whose access list lacks the right gets the amount block hidden; the same
        // position with the right sees it.
        val hidden = openMain(position = "CASHIER", access = TestSupport.accessList(false)).screen<FragmentDashboard>()
        assertEquals(View.GONE, hidden.requireView().findViewById<View>(R.id.amount_figure_layout).visibility)
        val granted = openMain(position = "CASHIER", access = TestSupport.accessList(true)).screen<FragmentDashboard>()
        assertEquals(View.VISIBLE, granted.requireView().findViewById<View>(R.id.amount_figure_layout).visibility)
    }

    @Test
    fun invoiceListFiltersSearchesAndRefreshesAfterTheInvoiceView() {
        // The default view shows today's invoices with finished statuses. I3 (NEW) and Y1
        // (yesterday) are left out, while rejected I2 stays in.
        invoice("I1", "$today 09:00:00", "8.00", pay = "10.00", change = "2.00")
        invoice("I2", "$today 09:10:00", "6.00", cashless = true, status = "REJECTED")
        invoice("I3", "$today 09:20:00", "4.00", status = "NEW")
        invoice("I4", "$today 09:30:00", "7.00", pay = "2.00", voucher = "5.00",
            payments = JSONArray().put(voucherPayment("5.00")).put(cashPayment("2.00", "0.00")))
        invoice("Y1", "$yesterday 18:00:00", "3.00")
        val screen = openMain(R.id.pos_invoice).screen<FragmentPosInvoice>()
        val view = screen.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        fun pick(id: Int, item: String) {
            val field = view.outsideLists<AutoCompleteTextView>(id)
            field.setText(item, false)
            // setText with filtering off fires no selection, so the item listener is called by
            // hand. Position 0 is passed for every item, so the filter must take its value from
            // the field's text.
            field.onItemClickListener.onItemClick(null, null, 0, 0)
        }

        // Today, every finished status, every payment type.
        assertEquals(listOf("I1", "I2", "I4"), list.column(R.id.document_no))
        pick(R.id.status, "REJECTED")
        assertEquals(listOf("I2"), list.column(R.id.document_no))
        pick(R.id.status, "ALL")
        // I4 matches CASH as well as VOUCHER because its payments hold a cash part beside the
        // voucher.
        pick(R.id.payment_type, "CASH")
        assertEquals(listOf("I1", "I4"), list.column(R.id.document_no))
        pick(R.id.payment_type, "VOUCHER")
        assertEquals(listOf("I4"), list.column(R.id.document_no))
        pick(R.id.payment_type, "ALL")
        // The range the date picker hands over.
        screen.searchDateStart = yesterday
        screen.retrieveInvoice()
        assertEquals(listOf("I1", "I2", "I4", "Y1"), list.column(R.id.document_no))

        val search = view.findViewById<EditText>(R.id.search)
        search.setText("Y")
        // The search runs on the IME search action, and "Y" matches only Y1's document number.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Y1"), list.column(R.id.document_no))
        // The end icon of the search field clears it, which brings back all four invoices in the
        // range.
        view.findViewById<TextInputLayout>(R.id.til03).findViewById<View>(R.id.text_input_end_icon).performClick()
        assertEquals(4, list.column(R.id.document_no).size)

        // A row opens its invoice; an admin rejects the cash sale there and the list shows it on closing.
        click(list.getChildAt(0).findViewById(R.id.action_card))
        val invoiceView = screen.childFragmentManager.findFragmentByTag("INVOICE_VIEW") as DialogFragmentInvoiceView
        val dialogView = invoiceView.requireView()
        assertEquals("I1", dialogView.text(R.id.doc_no))
        click(dialogView.findViewById(R.id.reject_button))
        val reason = ShadowDialog.getLatestDialog()
        // An admin rejecting a cash sale gets no rejection type field; that field appears only for
        // the cashless sale in the next test.
        assertEquals(View.GONE, reason.findViewById<View>(R.id.rejection_type_layout).visibility)
        reason.findViewById<EditText>(R.id.reason_text).setText("Customer left")
        click(reason.findViewById(R.id.button_save))
        val row = invoiceRow("I1")
        assertEquals(listOf("REJECTED", "Customer left", "NO"), listOf(row["STATUS"], row["REJECTED_REMARK"], row["UPLOAD_STATUS"]))
        // The cash payment entry inside PAYMENT_MODE_JSON is marked REFUNDED.
        assertEquals("REFUNDED", JSONArray(row["PAYMENT_MODE_JSON"]).getJSONObject(0).getString("payment_status"))
        click(dialogView.findViewById(R.id.close_button))
        // Closing the dialog reloads the list, so the first row now shows I1 as rejected.
        assertEquals("REJECTED", list.column(R.id.status)[0])

        // A rotation recreates an open invoice, which still shows it and closes back to the list.
        click(list.getChildAt(0).findViewById(R.id.action_card))
        // Recreating the activity stands in for a rotation. The dialog must come back from the
        // fragment manager under its tag, still bound to I1.
        RecordsTestSupport.mainController.recreate()
        ShadowLooper.idleMainLooper()
        val again = RecordsTestSupport.mainController.get().screen<FragmentPosInvoice>()
        val recreated = (again.childFragmentManager.findFragmentByTag("INVOICE_VIEW") as DialogFragmentInvoiceView).requireView()
        assertEquals("I1", recreated.text(R.id.doc_no))
        click(recreated.findViewById(R.id.close_button))
        assertTrue(again.childFragmentManager.findFragmentByTag("INVOICE_VIEW") == null)
    }

    @Test
    fun cashierRejectsCashlessInvoiceAfterAdminPasswordWithReasonAndType() {
        invoice("K1", "$today 08:00:00", "6.00", cashless = true)
        val screen = openMain(R.id.pos_invoice, position = "CASHIER").screen<FragmentPosInvoice>()
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Called only to lay the list out, so that child 0 exists to click.
        list.column(R.id.document_no)
        click(list.getChildAt(0).findViewById(R.id.action_card))
        val view = (screen.childFragmentManager.findFragmentByTag("INVOICE_VIEW") as DialogFragment).requireView()
        // The item row shows the unit price (2.50), not the line total, and puts an asterisk
        // before the remark.
        assertEquals(listOf("Kopi O", "2.50", "*less ice"), view.findViewById<RecyclerView>(R.id.item_recycler_view).let {
            listOf(it.column(R.id.name)[0], it.column(R.id.price)[0], it.column(R.id.remark)[0]) })
        val payments = view.findViewById<RecyclerView>(R.id.payment_recycler_view)
        // The card row's detail is built from the trace number in payment_info_list and ends with
        // a newline.
        assertEquals(listOf("Cashless - APPROVED", "Trace Number: 000042\n", "6.00"),
            listOf(payments.column(R.id.name)[0], payments.column(R.id.detail)[0], payments.column(R.id.amount)[0]))

        click(view.findViewById(R.id.reject_button))
        val authorize = ShadowDialog.getLatestDialog()
        // Only an admin's password lets a cashier reject; the stall's authorizer password does not.
        authorize.findViewById<EditText>(R.id.password_text).setText(TestSupport.AUTHORIZER_PASSWORD)
        click(authorize.findViewById(R.id.button_save))
        assertEquals("Authorization Failed. Incorrect Password.", ShadowToast.getTextOfLatestToast())
        authorize.findViewById<EditText>(R.id.password_text).setText(TestSupport.ADMIN_PASSWORD)
        click(authorize.findViewById(R.id.button_save))

        val reason = ShadowDialog.getLatestDialog()
        val type = reason.findViewById<AutoCompleteTextView>(R.id.rejection_type)
        // A cashless rejection offers exactly two types, VOID and REFUND.
        assertEquals(listOf("VOID", "REFUND"), (0 until type.adapter.count).map { type.adapter.getItem(it) })
        // Saving is refused first for a blank reason and then for a missing type. The row stays
        // COMPLETED until both are given.
        click(reason.findViewById(R.id.button_save))
        assertEquals("Please do not leave reason blank", ShadowToast.getTextOfLatestToast())
        reason.findViewById<EditText>(R.id.reason_text).setText("Charged twice")
        click(reason.findViewById(R.id.button_save))
        assertEquals("Please do not leave cashless rejection type empty", ShadowToast.getTextOfLatestToast())
        assertEquals("COMPLETED", invoiceRow("K1")["STATUS"])
        type.setText("VOID", false)
        click(reason.findViewById(R.id.button_save))

        val row = invoiceRow("K1")
        assertEquals(listOf("REJECTED", "Charged twice", "NO"), listOf(row["STATUS"], row["REJECTED_REMARK"], row["UPLOAD_STATUS"]))
        // The chosen type becomes the card payment's payment_status, where a cash rejection writes
        // REFUNDED.
        assertEquals("VOID", JSONArray(row["PAYMENT_MODE_JSON"]).getJSONObject(0).getString("payment_status"))
        assertEquals("REJECTED", view.text(R.id.status))
        // Once the sale is rejected, the reject button is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.reject_button).visibility)
    }

    @Test
    fun shiftClosingSavesDraftThenConfirmsClosingAndTagsItsCashInvoices() {
        invoice("C1", "$today 09:00:00", "8.00", pay = "10.00", change = "2.00")
        invoice("V1", "$today 09:30:00", "7.00", pay = "2.00", voucher = "5.00",
            payments = JSONArray().put(voucherPayment("5.00")).put(cashPayment("2.00", "0.00")))
        invoice("R1", "$today 10:00:00", "3.00", status = "REJECTED")
        invoice("K1", "$today 10:30:00", "6.00", cashless = true)
        invoice("C0", "$yesterday 20:00:00", "5.00", extra = mapOf("CLOSING_DOC_NO" to "CLS-OLD"))
        val view = openMain(R.id.shift_close).screen<FragmentShiftClosing>().requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Listed are today's unclosed non-cashless invoices, rejected R1 included. K1 is cashless,
        // and C0 already carries a closing number.
        assertEquals(listOf("C1", "V1", "R1"), list.column(R.id.document_no))
        // Cash kept in the drawer: C1's 10.00 less 2.00 change, plus V1's 2.00 cash part, gives
        // 10.00.
        assertEquals("10.00", view.text(R.id.total_amount))

        // Each card opens its own entry dialog; the value typed there is saved through that
        // dialog's save button.
        fun enter(card: Int, field: Int, value: String) {
            click(view.findViewById(card))
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(field).setText(value)
            click(dialog.findViewById(R.id.button_save))
        }
        enter(R.id.initial_card, R.id.total_cash, "50")
        enter(R.id.ten_dollar_card, R.id.total_count_number, "6")
        enter(R.id.fifty_cent_card, R.id.total_count_number, "3")
        // Six RM 10 notes make 60.00, and three 50 sen coins make 1.50, so 61.50 is counted
        // against the 50.00 float.
        assertEquals(listOf("50.00", "6", "60.00", "61.50"), listOf(view.text(R.id.inital_cash),
            view.text(R.id.ten_dollar_total), view.text(R.id.ten_dollar_amount), view.text(R.id.total_counted_amount)))

        // Saving a draft asks for confirmation first; proceed accepts it.
        click(view.findViewById(R.id.save_draft))
        proceed()
        var closing = TestSupport.query("select * from closing").single()
        val docNo = closing.getValue("DOC_NO")
        // TOTAL_SALES 15.00 is 8.00 + 7.00 with rejected R1 left out. TOTAL_NON_CASH is V1's 5.00
        // voucher. TOTAL_DIFFERENCE is 61.50 counted less 50.00 float less 10.00 cash, giving
        // 1.50.
        assertEquals(listOf("DRAFT", "50.00", "61.50", "15.00", "10.00", "5.00", "1.50"), listOf(closing["STATUS"], closing["INITIAL_CASH"],
            closing["CLOSING_CASH"], closing["TOTAL_SALES"], closing["TOTAL_CASH"], closing["TOTAL_NON_CASH"], closing["TOTAL_DIFFERENCE"]))
        // Dismissing the result dialog reloads the screen from the stored draft.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.complete_button))
        // The draft comes back with its counts and its invoices.
        assertEquals(listOf("50.00", "6", "61.50"), listOf(view.text(R.id.inital_cash), view.text(R.id.ten_dollar_total), view.text(R.id.total_counted_amount)))
        assertEquals(listOf("C1", "V1", "R1"), list.column(R.id.document_no))

        click(view.findViewById(R.id.confirm_shift_close))
        proceed()
        closing = TestSupport.query("select * from closing").single()
        // Confirming updates the draft row in place: it keeps the same DOC_NO and becomes
        // CONFIRMED.
        assertEquals(listOf(docNo, "CONFIRMED"), listOf(closing["DOC_NO"], closing["STATUS"]))
        // Cash is 12.00 paid less 2.00 change; no voucher value was forfeited.
        val modes = JSONArray(closing["MODE_DATA"])
        assertEquals(listOf("CASH" to "10.00", "VOUCHER" to "5.00"), (0 until modes.length()).map { modes.getJSONObject(it).let { m -> m.getString("code") to m.getString("amount") } })
        // CASH_DATA keeps one entry per denomination code with its counted number.
        assertEquals("6", JSONArray(closing["CASH_DATA"]).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("code") == "10_RINGGIT" }.getString("total_counted") })
        // Confirming stamps C1, V1 and R1 with the new closing number. C0 keeps its old tag, and
        // cashless K1 stays untagged.
        assertEquals(listOf("C0", "C1", "R1", "V1"), TestSupport.query("select DOC_NO from invoice where CLOSING_DOC_NO <> '' order by DOC_NO").map { it["DOC_NO"] })
        assertEquals(docNo, invoiceRow("R1")["CLOSING_DOC_NO"])
        click(ShadowDialog.getLatestDialog().findViewById(R.id.complete_button))
        // After the close, nothing is left to list and the float goes back to 0.00.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_item_text).visibility)
        assertEquals("0.00", view.text(R.id.inital_cash))
    }

    @Test
    fun reportViewDialogsShowSettlementAndClosingWithTheirInvoices() {
        insert("settlement", mapOf("DOC_NO" to "STL-9", "DOC_DATE" to today, "CREATED_DATE" to "$today 21:00:00", "TOTAL_AMOUNT" to "9.20", "STATUS" to "CONFIRMED", "UPLOAD_STATUS" to "NO"))
        // The batch is shown with a leading "#", and the count "002" is shown as 2.
        insert("settlement_item", mapOf("SETTLEMENT_DOC_NO" to "STL-9", "HOST_NO" to "01", "BATCH_NO" to "000004", "BATCH_COUNT" to "002", "BATCH_AMOUNT" to "9.20"))
        // The settlement view lists this invoice because its SETTLEMENT_DOC_NO is STL-9.
        invoice("K1", "$today 08:00:00", "6.00", cashless = true, extra = mapOf("SETTLEMENT_DOC_NO" to "STL-9"))
        val cashData = JSONArray().put(JSONObject().put("code", "10_RINGGIT").put("name", "RM 10").put("total_counted", "6").put("total_amount", "60.00"))
        insert("closing", mapOf("DOC_NO" to "CLS-9", "DOC_DATE" to today, "CREATED_DATE" to "$today 22:00:00", "STATUS" to "CONFIRMED", "UPLOAD_STATUS" to "YES",
            "INITIAL_CASH" to "50.00", "CLOSING_CASH" to "60.00", "TOTAL_SALES" to "8.00", "TOTAL_CASH" to "8.00", "TOTAL_NON_CASH" to "0.00",
            "TOTAL_DIFFERENCE" to "2.00", "TOTAL_FORFEITED" to "0.00", "CASH_DATA" to cashData.toString()))
        invoice("C1", "$today 09:00:00", "8.00", pay = "10.00", change = "2.00", extra = mapOf("CLOSING_DOC_NO" to "CLS-9"))
        val host = openMain().screen<FragmentDashboard>()

        // As the settlement and closing report rows open them.
        val settlement = DialogFragmentSettlementView.newInstance("STL-9")
        settlement.show(host.childFragmentManager, "SETTLEMENT_VIEW")
        ShadowLooper.idleMainLooper()
        val sView = settlement.requireView()
        assertEquals(listOf("STL-9", "CONFIRMED", "9.20"), listOf(sView.text(R.id.doc_no), sView.text(R.id.status), sView.text(R.id.total_amount)))
        val batches = sView.findViewById<RecyclerView>(R.id.batch_recycler_view)
        assertEquals(listOf("#000004", "2", "9.20"), listOf(batches.column(R.id.batch)[0], batches.column(R.id.total)[0], batches.column(R.id.amount)[0]))
        assertEquals(listOf("K1"), sView.findViewById<RecyclerView>(R.id.recycler_view).column(R.id.document_no))
        click(sView.findViewById(R.id.close_button))
        assertTrue(host.childFragmentManager.findFragmentByTag("SETTLEMENT_VIEW") == null)

        val closing = DialogFragmentClosingView.newInstance("CLS-9")
        closing.show(host.childFragmentManager, "CLOSING_VIEW")
        ShadowLooper.idleMainLooper()
        val cView = closing.requireView()
        assertEquals(listOf("CLS-9", "50.00", "60.00", "8.00", "2.00"), listOf(cView.text(R.id.doc_no), cView.text(R.id.initial_cash),
            cView.text(R.id.closing_cash), cView.text(R.id.total_cash), cView.text(R.id.total_difference)))
        val counted = cView.findViewById<RecyclerView>(R.id.counted_recycler_view)
        // Counted rows come from CASH_DATA: name, total_counted and total_amount.
        assertEquals(listOf("RM 10", "6", "60.00"), listOf(counted.column(R.id.name)[0], counted.column(R.id.total)[0], counted.column(R.id.amount)[0]))
        val invoices = cView.findViewById<RecyclerView>(R.id.recycler_view)
        // The closing lists invoices whose CLOSING_DOC_NO is CLS-9, with C1's sale total of 8.00
        // rather than the 10.00 paid.
        assertEquals(listOf("C1" to "8.00"), invoices.column(R.id.document_no).zip(invoices.column(R.id.amount)))
    }
}
