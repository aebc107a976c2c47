/*
 * Robolectric tests for the reports screen reached from the navigation rail. Each test writes
 * invoices, invoice items, voided lines, settlements or closings straight into the app database
 * through the small insert helpers. It then opens ActivityMain on the reports item with
 * openReport, may switch to another child report, and reads the laid-out lists and totals back as
 * strings. Date ranges are changed by clicking the date field and driving the MaterialDatePicker
 * through pick, after which the lists are read again. The mail tests start a GreenMail SMTP server
 * with startMailServer, press the report's email and send buttons, and check the message that
 * arrives.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.Context
import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.DateSelector
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.navigationrail.NavigationRailView
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.PasswordAuthentication
import javax.mail.Session

/**
 * The reports behind the rail item: daily and monthly summary, product analysis, the settlement
 * and closing lists, and the two e-mails, sent to a GreenMail SMTP server in this process.
 */
@RunWith(RobolectricTestRunner::class)
class FragmentReportTest {
    /**
     * The current day as yyyy-MM-dd, computed once per test instance; fixture dates and expected
     * strings are built from it and from day offsets, so they follow the clock the test runs
     * under.
     */
    private val today = day(0)
    /**
     * Set only by startMailServer, so it stays null in tests that send no mail, and the stop after
     * each test is then skipped.
     */
    private var mailServer: GreenMail? = null

    /**
     * Stops the SMTP server after every test, releasing its port before the next test may start
     * another one.
     */
    @After
    fun stopMailServer() {
        mailServer?.stop()
    }

    /**
     * Two days of data, with rejected invoices and voided lines on both, check that the daily
     * summary counts only the picked day's non-rejected invoices and that a new date reloads all
     * six lists.
     */
    @Test
    fun dailySummaryShowsTheDayWithItsRejectedSalesAndVoidedItemsAndAnotherDateReloadsEveryList() {
        val earlier = day(-3)
        // Paid 20.00 with 9.55 change gives a net 10.45, which matches the explicit rounded total;
        // the other seven amounts exercise discount, service charge, tax and rounding.
        invoice("INV-A", "$today 09:15:00", "Aminah", listOf(pay("CASH", "20.00", "9.55")), closing = "CL-1",
            amounts = "10.00,1.00,9.00,0.90,0.54,10.44,0.01,10.45")
        // Net 12.00 split between cashless and voucher, and tied to a settlement rather than a
        // closing, so it feeds the cashless and voucher totals and appears under its settlement
        // number in the breakdown.
        invoice("INV-B", "$today 14:30:00", "Ben", listOf(pay("CASHLESS", "7.00"), pay("VOUCHER", "5.00")), settlement = "ST-1")
        invoice("INV-C", "$earlier 11:00:00", "Aminah", listOf(pay("CASH", "4.00")), closing = "CL-0")
        // Rejected on the same day: it must appear only in the rejected list and add nothing to
        // the totals.
        invoice("INV-X", "$today 10:00:00", "Ben", listOf(pay("CASH", "9.00")), status = "REJECTED")
        invoice("INV-Y", "$earlier 10:00:00", "Ben", listOf(pay("CASH", "6.00")), status = "REJECTED")
        voided("TT", "Teh Tarik", "3.20", "$today 10:05:00")
        // Voided at the last second of the earlier day, so picking that day must still include it.
        voided("KO", "Kopi O", "2.50", "$earlier 23:59:59")

        val daily = openReport<ChildFragmentReportDailySummary>(null)
        val view = daily.requireView()
        // Column by column, INV-A plus INV-B: before discount 10.00 + 12.00 = 22.00, rounded 10.45
        // + 12.00 = 22.45; cash 10.45 is cash paid less change, while cashless 7.00 and voucher
        // 5.00 come from INV-B alone.
        assertEquals(listOf("22.00", "1.00", "21.00", "0.90", "0.54", "22.44", "0.01", "22.45", "7.00", "10.45", "5.00"), totals(view))
        assertEquals(listOf("INV-A", "INV-B"), rows(view, R.id.recycler_view, R.id.document_no))
        // Compared as sets because the test fixes no order for the per-user and breakdown rows;
        // each row reads as its visible texts joined by spaces.
        assertEquals(setOf("Aminah 10.45", "Ben 12.00"), rows(view, R.id.user_recycler_view).toSet())
        assertEquals(setOf("CL-1 10.45", "ST-1 12.00"), rows(view, R.id.breakdown_recycler_view).toSet())
        assertEquals(listOf("INV-X"), rows(view, R.id.rejected_recycler_view, R.id.document_no))
        assertEquals(listOf("TT Teh Tarik Ben 3.20"), rows(view, R.id.voided_recycler_view))

        view.findViewById<View>(R.id.selected_date).performClick()
        // The daily picker is a single-date picker under the tag DatePicker, so the selection is
        // one millisecond value, the local midnight of that day.
        pick(daily, "DatePicker", millis(earlier))
        assertEquals(earlier, view.findViewById<TextView>(R.id.selected_date).text.toString())
        // Only INV-C, a cash sale of 4.00 with no discount, tax or rounding, so every amount
        // column is 4.00 or 0.00.
        assertEquals(listOf("4.00", "0.00", "4.00", "0.00", "0.00", "4.00", "0.00", "4.00", "0.00", "4.00", "0.00"), totals(view))
        assertEquals(listOf("INV-C"), rows(view, R.id.recycler_view, R.id.document_no))
        assertEquals(listOf("Aminah 4.00"), rows(view, R.id.user_recycler_view))
        assertEquals(listOf("CL-0 4.00"), rows(view, R.id.breakdown_recycler_view))
        assertEquals(listOf("INV-Y"), rows(view, R.id.rejected_recycler_view, R.id.document_no))
        assertEquals(listOf("Kopi O"), rows(view, R.id.voided_recycler_view, R.id.name))
    }

    /**
     * The range is bounded by whole days: records at 23:59:59 of the day before the start and at
     * 00:00:00 of the first day test both edges, and today's records test the default range.
     */
    @Test
    fun monthlySummaryTotalsThePickedRangeAndListsItsRejectedSalesAndVoidedItems() {
        invoice("INV-1", "${day(-5)} 23:59:59", "Aminah", listOf(pay("CASH", "3.00")), closing = "CL-1")
        // INV-1 falls one second before the picked start and INV-2 exactly on it; only INV-2 may
        // be counted.
        invoice("INV-2", "${day(-4)} 00:00:00", "Aminah", listOf(pay("CASH", "5.00")), closing = "CL-2")
        invoice("INV-3", "${day(-1)} 23:59:59", "Ben", listOf(pay("CASHLESS", "7.50")), settlement = "ST-3")
        invoice("INV-4", "$today 08:00:00", "Ben", listOf(pay("CASH", "2.00")), closing = "CL-4")
        invoice("INV-5", "${day(-3)} 12:00:00", "Ben", listOf(pay("CASH", "8.00")), status = "REJECTED")
        invoice("INV-6", "${day(-5)} 12:00:00", "Ben", listOf(pay("CASH", "8.00")), status = "REJECTED")
        voided("TT", "Teh Tarik", "3.20", "${day(-2)} 10:05:00")
        voided("KO", "Kopi O", "2.50", "$today 08:05:00")

        val monthly = openReport<ChildFragmentReportMonthlySummary>(R.id.monthly_summary)
        val view = monthly.requireView()
        // Before any pick, only today's invoice and today's voided line are listed, so yesterday's
        // INV-3 lies outside the default range.
        assertEquals(listOf("INV-4"), rows(view, R.id.recycler_view, R.id.document_no))
        assertEquals(listOf("Kopi O"), rows(view, R.id.voided_recycler_view, R.id.name))

        view.findViewById<View>(R.id.date_range).performClick()
        // A range picker takes a pair of start and end millis, both local midnights; the end day
        // must still be included up to its last second, as INV-3 at 23:59:59 shows.
        pick(monthly, "DATE", androidx.core.util.Pair(millis(day(-4)), millis(day(-1))))
        assertEquals("From ${day(-4)} Until ${day(-1)}", view.findViewById<TextView>(R.id.date_range).text.toString())
        // INV-2 cash 5.00 plus INV-3 cashless 7.50 gives 12.50 in every sales column, with
        // cashless 7.50, cash 5.00 and no voucher.
        assertEquals(listOf("12.50", "0.00", "12.50", "0.00", "0.00", "12.50", "0.00", "12.50", "7.50", "5.00", "0.00"), totals(view))
        assertEquals(listOf("INV-2", "INV-3"), rows(view, R.id.recycler_view, R.id.document_no))
        assertEquals(setOf("Aminah 5.00", "Ben 7.50"), rows(view, R.id.user_recycler_view).toSet())
        assertEquals(setOf("CL-2 5.00", "ST-3 7.50"), rows(view, R.id.breakdown_recycler_view).toSet())
        assertEquals(listOf("INV-5"), rows(view, R.id.rejected_recycler_view, R.id.document_no))
        assertEquals(listOf("Teh Tarik"), rows(view, R.id.voided_recycler_view, R.id.name))
    }

    /**
     * Items from two days inside the range and one sale today outside it check that the table
     * groups by category, sums each product over the range and lists add-ons under their product.
     */
    @Test
    fun productAnalysisGroupsTheRangeByCategoryProductAndAddOn() {
        productSales(day(-2), day(-1))
        invoice("INV-3", "$today 09:00:00", "Ben", listOf(pay("CASH", "16.00")))
        // Five more Teh Tarik today; if the range reached today, the Teh Tarik row would read 6.0
        // instead of 1.0.
        item("INV-3", "10", "TT", "Teh Tarik", "5", "16.00")

        val product = openReport<ChildFragmentReportProductAnalysis>(R.id.product_analysis)
        val view = product.requireView()
        view.findViewById<View>(R.id.date_range).performClick()
        pick(product, "DATE", androidx.core.util.Pair(millis(day(-2)), millis(day(-1))))
        // Kopi O sums 2 + 1 = 3.0 and 5.00 + 2.50 = 7.50, and its extra shots 2 + 1 = 3 make 3.00.
        // The Drinks subtotal is 7.50 + 3.20 = 10.70, so add-on amounts are shown but not added.
        // With Food at 4.00 the total is 14.70.
        assertEquals(listOf("Item Qty Amount", "Drinks", "Kopi O 3.0 7.50", "Var: Extra shot 3 3.00", "Teh Tarik 1.0 3.20",
            "Subtotal 4.0 10.70", "Food", "Roti Bakar 1.0 4.00", "Subtotal 1.0 4.00", "Total 5.0 14.70"),
            rows(view, R.id.recycler_view))
    }

    /**
     * Only the confirmed settlement is listed; tapping its row opens a view dialog that must come
     * back showing the same document after the activity is recreated.
     */
    @Test
    fun settlementListShowsConfirmedSettlementsAndARowOpensItsView() {
        settlement("ST-9", "$today 21:00:00")
        settlement("ST-8", "$today 22:00:00", status = "PENDING")

        val list = openReport<ChildFragmentReportSettlementTransaction>(R.id.settlement_transaction)
        val view = list.requireView()
        // A row shows the document number, the creation time and the fixed 42.00 total that the
        // settlement helper writes.
        assertEquals(listOf("ST-9 $today 21:00:00 42.00"), rows(view, R.id.recycler_view))
        view.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = list.childFragmentManager.findFragmentByTag("SETTLEMENT_VIEW") as DialogFragmentSettlementView
        assertEquals("ST-9", dialog.requireView().findViewById<TextView>(R.id.doc_no).text.toString())
        // Recreation destroys the dialog instance, so the document number shown afterwards must
        // have been restored from saved state.
        val recreated = recreatedDialog<DialogFragmentSettlementView>("SETTLEMENT_VIEW")
        assertEquals("ST-9", recreated.requireView().findViewById<TextView>(R.id.doc_no).text.toString())
    }

    @Test
    fun closingListShowsConfirmedClosingsAndARowOpensItsView() {
        // The same check for closings, whose rows also show total sales and the cash difference.
        closing("CL-9", "$today 23:00:00")
        closing("CL-8", "$today 23:30:00", status = "PENDING")

        val list = openReport<ChildFragmentReportClosingTransaction>(R.id.closing_transaction)
        val view = list.requireView()
        // The closing helper stores sales of 120.00 and a difference of -0.50, which the row
        // prints with labels.
        assertEquals(listOf("CL-9 $today 23:00:00 Sales: 120.00 Difference: -0.50"), rows(view, R.id.recycler_view))
        view.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = list.childFragmentManager.findFragmentByTag("CLOSING_VIEW") as DialogFragmentClosingView
        assertEquals("CL-9", dialog.requireView().findViewById<TextView>(R.id.doc_no).text.toString())
        val recreated = recreatedDialog<DialogFragmentClosingView>("CLOSING_VIEW")
        assertEquals("CL-9", recreated.requireView().findViewById<TextView>(R.id.doc_no).text.toString())
    }

    /**
     * Documents from yesterday at 10:00 must be missing from the default range and from a range of
     * the day before, and present when the range is yesterday alone.
     */
    @Test
    fun settlementAndClosingListsKeepAMidnightCutoffToThePickedDays() {
        val yesterday = day(-1)
        settlement("ST-7", "$yesterday 10:00:00")
        closing("CL-7", "$yesterday 10:00:00")

        // Opens the first child only so that switchReport has a report fragment to click on; its
        // type does not matter here.
        openReport<Fragment>(null)
        for ((card, docNo) in listOf(R.id.settlement_transaction to "ST-7", R.id.closing_transaction to "CL-7")) {
            val list = switchReport<Fragment>(card)
            val view = list.requireView()
            val noDocument = view.findViewById<View>(R.id.no_document)
            // The default range does not reach yesterday, so the list is empty and the no-document
            // label is visible.
            assertEquals(emptyList<String>(), rows(view, R.id.recycler_view))
            assertEquals(View.VISIBLE, noDocument.visibility)

            view.findViewById<View>(R.id.date_range).performClick()
            pick(list, "DATE", androidx.core.util.Pair(millis(day(-2)), millis(day(-2))))
            assertEquals(emptyList<String>(), rows(view, R.id.recycler_view))

            view.findViewById<View>(R.id.date_range).performClick()
            // A one-day range from yesterday's midnight to yesterday's midnight must still cover
            // its 10:00 document and hide the empty label.
            pick(list, "DATE", androidx.core.util.Pair(millis(yesterday), millis(yesterday)))
            assertEquals(docNo, rows(view, R.id.recycler_view, R.id.doc_no).single())
            assertEquals(View.GONE, noDocument.visibility)
        }
    }

    @Test
    fun summaryMailArrivesAtTheStallWithItsAttachment() {
        // Started before the activity so the app's mail session points at this server.
        val server = startMailServer()
        invoice("INV-A", "$today 09:15:00", "Aminah", listOf(pay("CASH", "20.00", "9.55")), closing = "CL-1",
            amounts = "10.00,1.00,9.00,0.90,0.54,10.44,0.01,10.45")

        val daily = openReport<ChildFragmentReportDailySummary>(null)
        daily.requireView().findViewById<View>(R.id.email_button).performClick()
        ShadowLooper.idleMainLooper()
        val preview = daily.childFragmentManager.findFragmentByTag("EMAIL_VIEW") as DialogFragmentEmailPreview
        preview.requireView().findViewById<View>(R.id.send_button).performClick()

        // Returns once GreenMail holds exactly one message, driving the main looper forward
        // meanwhile.
        val mail = server.awaitMail()
        assertEquals("Daily Summary Report", mail.subject)
        assertEquals("owner@stall.test", mail.allRecipients.single().toString())
        assertEquals("reports@stall.test", mail.from.single().toString())
        val parts = mail.content as MimeMultipart
        val text = parts.getBodyPart(0).content.toString()
        // The body text carries the day's summary; 10.45 is INV-A's rounded total.
        assertTrue(text, text.contains("Transaction Date: $today") && text.contains("Total (Rounded): 10.45"))
        assertTrue(text, text.contains("Sales Breakdown") && text.contains("CL-1") && text.contains("Aminah"))
        // Robolectric's WebView neither loads a page nor prints, so HandlerPdf gives up after its
        // wait and the attachment is the file the dialog made; a device writes the page into it.
        assertEquals("Daily Summary Report $today.pdf", parts.getBodyPart(1).fileName)
        // The success toast may follow the delivery, so it is polled for rather than read at once.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Email sent" }
    }

    @Test
    fun productAnalysisMailArrivesWithAPdfOfTheTable() {
        val server = startMailServer()
        // Both sale days fall on today, which the product report's unpicked range covers, so the
        // mailed table holds all four product lines.
        productSales(today, today)

        val product = openReport<ChildFragmentReportProductAnalysis>(R.id.product_analysis)
        product.requireView().findViewById<View>(R.id.email_button).performClick()
        ShadowLooper.idleMainLooper()
        val preview = product.childFragmentManager.findFragmentByTag("EMAIL_VIEW") as DialogFragmentEmailProductPreview
        preview.requireView().findViewById<View>(R.id.send_button).performClick()

        val mail = server.awaitMail()
        assertEquals("Product Analysis Report", mail.subject)
        assertEquals("owner@stall.test", mail.allRecipients.single().toString())
        assertEquals("reports@stall.test", mail.from.single().toString())
        val parts = mail.content as MimeMultipart
        assertTrue(parts.getBodyPart(0).content.toString().contains("Teh Tarik"))
        val attachment = parts.getBodyPart(1)
        assertEquals("Product Analysis Report $today.pdf", attachment.fileName)
        // PDFBox extracts the attachment's text, so the check proves the PDF holds the rendered
        // table with its 10.70 subtotal and 14.70 total.
        val pdf = Loader.loadPDF(attachment.inputStream.readBytes()).use { PDFTextStripper().getText(it) }
        for (shown in listOf("Drinks", "Kopi O", "Extra shot", "Roti Bakar", "Sub-Total", "10.70", "Total", "14.70")) {
            assertTrue(pdf, pdf.contains(shown))
        }
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Email sent" }
    }

    // ---------------------------------------------------------------------------------------------

    /** Two days of sales: Kopi O with extra shots and Roti Bakar, then Kopi O and Teh Tarik. */
    private fun productSales(first: String, second: String) {
        // Payments equal the item amounts plus 1.00 per extra shot: 5.00 + 4.00 + 2.00 = 11.00 on
        // the first day and 2.50 + 3.20 + 1.00 = 6.70 on the second; category 10 holds the drinks,
        // category 20 the food.
        invoice("INV-1", "$first 10:00:00", "Aminah", listOf(pay("CASH", "11.00")))
        item("INV-1", "10", "KO", "Kopi O", "2", "5.00", extraShots = 2)
        item("INV-1", "20", "RB", "Roti Bakar", "1", "4.00")
        invoice("INV-2", "$second 11:00:00", "Ben", listOf(pay("CASH", "6.70")))
        item("INV-2", "10", "KO", "Kopi O", "1", "2.50", extraShots = 1)
        item("INV-2", "10", "TT", "Teh Tarik", "1", "3.20")
    }

    /**
     * Starts the app at the reports rail item, as a downloaded and logged-in POS with its shared
     * storage, and opens [card].
     */
    private fun <T : Fragment> openReport(card: Int?): T {
        // The stored data, login and service binding are set up before the activity is built so
        // that it starts with them.
        TestSupport.downloadedState()
        TestSupport.loginAs("ADMIN")
        TestSupport.bindPresentationService()
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val activity = controller.get()
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.reports
        // Advances the paused main looper 200 ms so the rail's fragment transaction is committed
        // and the report fragment exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        report = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as FragmentReport
        // With no card, the child the report shows first is returned; the daily summary tests rely
        // on that being the daily summary.
        return if (card == null) child() else switchReport(card)
    }

    /**
     * Replaced after a recreation, because the fragment of the old activity no longer belongs to
     * the live one.
     */
    private lateinit var report: FragmentReport
    private lateinit var controller: ActivityController<ActivityMain>

    /** Recreates the activity, as a rotation does, and finds the dialog that the report list shows under [tag]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> recreatedDialog(tag: String): T {
        // Destroys and rebuilds the activity; the fragment managers restore the report, its child
        // and any shown dialog from saved state.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        report = controller.get().supportFragmentManager.findFragmentById(R.id.content_frame) as FragmentReport
        return child<Fragment>().childFragmentManager.findFragmentByTag(tag) as T
    }

    private fun <T : Fragment> switchReport(card: Int): T {
        // Each card in the report's own layout switches the child shown in child_content_frame.
        report.requireView().findViewById<View>(card).performClick()
        ShadowLooper.idleMainLooper()
        return child()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> child(): T {
        // Lets pending fragment transactions run so the child frame holds the current child before
        // it is looked up.
        ShadowLooper.idleMainLooper()
        return report.childFragmentManager.findFragmentById(R.id.child_content_frame) as T
    }

    /** Picks [selection] in the date picker that [owner] shows under [tag] and confirms it. */
    private fun pick(owner: Fragment, tag: String, selection: Any) {
        ShadowLooper.idleMainLooper()
        val picker = owner.childFragmentManager.findFragmentByTag(tag) as MaterialDatePicker<*>
        // MaterialDatePicker offers no public way to change the selection of a picker already
        // shown, so its private dateSelector field is read by reflection.
        val selector = MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (selector.get(picker) as DateSelector<Any>).setSelection(selection)
        // Confirming hands the selection to the owner's listener, and the idle that follows lets
        // it update the date label and reload the lists.
        picker.requireView().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The rows a list shows once laid out: the text of [id], or every visible text of the row. */
    private fun rows(root: View, list: Int, id: Int? = null): List<String> {
        val recycler = root.findViewById<RecyclerView>(list)
        // A fixed width and at most 20000 px of height make the RecyclerView bind every row that
        // fits without a window to lay it out in; rows beyond that height are not returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        recycler.layout(0, 0, 1000, recycler.measuredHeight)
        // Children are read in layout order, which for a vertical list is adapter order from the
        // top.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .map { if (id == null) shown(it) else it.findViewById<TextView>(id).text.toString() }
    }

    /**
     * Flattens a row into its visible texts in view order; a row whose TextViews hold a name and
     * 10.45 reads as the name, a space and 10.45.
     */
    private fun shown(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        // Empty strings from hidden or non-text children are dropped before joining, so no double
        // spaces appear.
        view is ViewGroup -> (0 until view.childCount).map { shown(view.getChildAt(it)) }.filter { it != "" }.joinToString(" ")
        else -> ""
    }

    /**
     * Reads the eleven total fields in the order the expected lists use: the eight invoice
     * amounts, then cashless, cash and voucher.
     */
    private fun totals(view: View): List<String> = listOf(R.id.total_before_discount, R.id.total_discount,
        R.id.total_after_discount, R.id.total_service_charge, R.id.total_tax, R.id.total_after_tax, R.id.total_rounding,
        R.id.total_rounded, R.id.total_cashless, R.id.total_cash, R.id.total_voucher)
        .map { view.findViewById<TextView>(it).text.toString() }

    /**
     * A local date offset by whole days; Calendar rolls the month and year, so offsets across a
     * month end give the right date.
     */
    private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd")
        .format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)

    /**
     * The local midnight of a yyyy-MM-dd date, in the default time zone of the test run.
     */
    private fun millis(date: String): Long = SimpleDateFormat("yyyy-MM-dd").parse(date)!!.time

    /**
     * Opens and closes the database for each row, so every insert is written before the activity
     * reads it.
     */
    private fun insert(table: String, vararg values: Pair<String, String>) {
        val db = TestSupport.database()
        db.insertData(table, ContentValues().apply { values.forEach { (k, v) -> put(k, v) } })
        db.close()
    }

    /**
     * One entry of the invoice's JSON payment list; change defaults to 0.00 and nothing is
     * forfeited.
     */
    private fun pay(type: String, amount: String, change: String = "0.00"): JSONObject = JSONObject()
        .put("payment_type", type).put("payment_amount", amount).put("payment_change_amount", change)
        .put("payment_forfeited_amount", "0.00")

    /**
     * A checked-out invoice; [amounts] are before discount, discount, after discount, service
     * charge, tax, total, rounding and rounded total, by default all the net payment.
     */
    private fun invoice(docNo: String, created: String, user: String, payments: List<JSONObject>, settlement: String = "",
                        closing: String = "", status: String = "COMPLETED", amounts: String? = null) {
        // Change is subtracted once for all payments: CASH 20.00 with 9.55 change gives paid
        // 20.00, change 9.55 and net 10.45.
        val paid = payments.sumOf { it.getString("payment_amount").toDouble() }
        val change = payments.sumOf { it.getString("payment_change_amount").toDouble() }
        val net = "%.2f".format(paid - change)
        // Without explicit amounts, discount, service charge, tax and rounding are 0.00 and the
        // rest are the net, so CASHLESS 7.00 plus VOUCHER 5.00 stores 12.00 in those four columns.
        val a = (amounts ?: "$net,0.00,$net,0.00,0.00,$net,0.00,$net").split(",")
        // DOC_DATE is the first ten characters of the creation time, its yyyy-MM-dd day;
        // settlement is marked as required only when a settlement number is given.
        insert("invoice", "DOC_NO" to docNo, "DOC_DATE" to created.take(10), "CREATED_DATE" to created,
            "USER_NAME" to user, "BEFORE_DISCOUNT_AMOUNT" to a[0], "DISCOUNT_AMOUNT" to a[1],
            "AFTER_DISCOUNT_AMOUNT" to a[2], "SERVICE_CHARGE_AMOUNT" to a[3], "TAX_MOUNT" to a[4], "TOTAL_AMOUNT" to a[5],
            "ROUNDING_AMOUNT" to a[6], "TOTAL_AMOUNT_ROUNDED" to a[7], "PAY_AMOUNT" to "%.2f".format(paid),
            "CHANGE_AMOUNT" to "%.2f".format(change), "PAYMENT_MODE_JSON" to JSONArray(payments).toString(),
            "STATUS" to status, "UPLOAD_STATUS" to "NO", "REQUIRE_SETTLEMENT" to if (settlement != "") "YES" else "NO",
            "SETTLEMENT_DOC_NO" to settlement, "CLOSING_DOC_NO" to closing)
    }

    /** A cart line voided on the order screen, as FragmentPosOrder.deleteItem records it. */
    private fun voided(code: String, name: String, amount: String, at: String) =
        insert("item_rejected", "PRODUCT_CODE" to code, "PRODUCT_NAME" to name, "FINAL_AMOUNT" to amount,
            "POS_USER_NAME" to "Ben", "REJECTED_DATETIME" to at, "REJECTED_REASON" to "Wrong drink keyed", "UPLOAD_STATUS" to "NO")

    /**
     * One invoice line; quantity and amount are stored as given, and extra shots become a single
     * add-on entry in the variation list.
     */
    private fun item(docNo: String, category: String, code: String, name: String, quantity: String, amount: String,
                     extraShots: Int = 0) {
        // Each extra shot costs 1.00, so extraShots = 2 stores quantity 2 and amount 2.00; no
        // shots stores an empty string rather than an empty array.
        val addOns = if (extraShots == 0) "" else JSONArray().put(JSONObject().put("var_code", "EXS")
            .put("var_name", "Extra shot").put("var_quantity", "$extraShots").put("var_amount", "%.2f".format(extraShots * 1.0)))
            .toString()
        insert("invoice_item", "HEADER_DOC_NO" to docNo, "CATEGORY_ID" to category, "PRODUCT_CODE" to code,
            "PRODUCT_NAME" to name, "TOTAL_QUANTITY" to quantity, "TOTAL_AMOUNT" to amount, "VARIATION_LIST" to addOns)
    }

    /**
     * Every settlement totals 42.00 with an empty batch list; its status decides whether the
     * settlement list shows it.
     */
    private fun settlement(docNo: String, created: String, status: String = "CONFIRMED") =
        insert("settlement", "DOC_NO" to docNo, "DOC_DATE" to created.take(10), "CREATED_DATE" to created,
            "TOTAL_AMOUNT" to "42.00", "BATCH_JSON" to "[]", "STATUS" to status, "UPLOAD_STATUS" to "NO")

    /**
     * Fixed figures: 50.00 starting cash plus 120.00 cash sales expects 170.00, and 169.50 counted
     * leaves a difference of -0.50.
     */
    private fun closing(docNo: String, created: String, status: String = "CONFIRMED") =
        insert("closing", "DOC_NO" to docNo, "DOC_DATE" to created.take(10), "CREATED_DATE" to created,
            "CASH_DATA" to "[]", "MODE_DATA" to "[]", "INITIAL_CASH" to "50.00", "CLOSING_CASH" to "169.50",
            "TOTAL_SALES" to "120.00", "TOTAL_DIFFERENCE" to "-0.50", "TOTAL_CASH" to "120.00", "TOTAL_NON_CASH" to "0.00",
            "TOTAL_FORFEITED" to "0.00", "STATUS" to status, "UPLOAD_STATUS" to "NO")

    /**
     * An SMTP server on this machine that takes the app's login. JavaMail's process-wide default
     * session is made first, pointing at it, so the app's Session.getDefaultInstance sends there.
     */
    private fun startMailServer(): GreenMail {
        // The stall's own sender account, as the General Setting dialog saves it.
        TestSupport.context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE).edit()
            .putString("sender_email", "reports@stall.test").putString("sender_email_pass", "stall-pass").commit()
        // The login GreenMail will accept is the app's own mail account from its string resources,
        // not the stall sender saved above.
        val from = TestSupport.context.getString(R.string.pcloud_email)
        val password = TestSupport.context.getString(R.string.pcloud_email_pass)
        val props = Properties()
        props["mail.smtp.host"] = "127.0.0.1"
        // Finds a free port by opening and closing a socket on port 0.
        props["mail.smtp.port"] = ServerSocket(0).use { it.localPort }.toString()
        props["mail.smtp.auth"] = "true"
        // getDefaultInstance builds the default session only on its first call in the process;
        // later calls return that first session with its original properties.
        val session = Session.getDefaultInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication() = PasswordAuthentication(from, password)
        })
        // Reads the port back from the session, so that when an earlier test already created the
        // default session, the server listens where that session sends rather than on the port
        // just found.
        val port = session.getProperty("mail.smtp.port").toInt()
        return GreenMail(ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).apply {
            // Registers the account with its address as the login, so SMTP authentication with
            // those credentials succeeds.
            setUser(from, from, password)
            start()
            mailServer = this
        }
    }

    /** Runs the app's looper (and its clock, past HandlerPdf's wait) until the mail has arrived. */
    private fun GreenMail.awaitMail(): MimeMessage {
        // Each poll moves the main looper 5 seconds of simulated time, letting queued and delayed
        // work, including the PDF wait, run before the inbox is checked.
        TestSupport.waitFor(20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            receivedMessages.isNotEmpty()
        }
        // single also fails if more than one mail was sent.
        return receivedMessages.single()
    }
}
