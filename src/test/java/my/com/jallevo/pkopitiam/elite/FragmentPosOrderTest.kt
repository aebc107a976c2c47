/*
 * Tests the point-of-sale order screen: the catalogue tabs, and the product side sheet with its
 * quantity keypad, variations and remark. It also covers writing lines to the cart file, the
 * service charge, tax, rounding and discount totals, table tags, voiding a line, and refusing to
 * open while an older sale awaits settlement. The same file holds the shared helpers the other
 * tests use: view search by id and label, looper settling, dialog access, and reading the
 * temp_sales_1.json cart file. OrderScreen prepares the downloaded and logged-in state, starts
 * ActivityMain, switches to the order page and waits for the catalogue to load. Each action then
 * taps a view and settles the main looper before the next check.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Dialog
import android.content.ContentValues
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigationrail.NavigationRailView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Every view under this one, this one first. */
internal fun View.all(): Sequence<View> = sequence {
    // Yields depth-first in pre-order, so a parent comes before its children and first() finds the
    // outermost match.
    yield(this@all)
    // Recursion descends through every child, hidden ones included, and callers filter on isShown
    // themselves.
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

/** The shown view that has [id] and, inside it, a TextView reading [text]. */
internal fun View.card(id: Int, text: String): View =
    all().first { v -> v.id == id && v.isShown && v.all().any { it is TextView && it.text.toString() == text } }

/**
 * Reads the text of the first descendant with the id; a missing id ends in a NullPointerException.
 */
internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Runs the main thread's work that falls due within the next [ms] of app time. */
internal fun settle(ms: Long = 50) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** The dialog shown last that is still up. */
internal fun latestDialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }

/**
 * Sets the text directly, so no key events or settling happen; the dialog reads it when its button
 * is clicked.
 */
internal fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Settling after the tap lets any toast, dismissal or follow-up dialog the click posts take effect
 * before the next check.
 */
internal fun Dialog.click(id: Int) {
    findViewById<View>(id).performClick()
    settle()
}

/**
 * A missing file reads as the empty string, which the tests treat as an empty cart.
 */
internal fun cartFile(): String =
    File(TestSupport.context.filesDir, "SALES/temp_sales_1.json").let { if (it.exists()) it.readText() else "" }

/**
 * Parsing fails on the empty string, so callers that may see no cart check cartFile() first, as
 * cartLines does.
 */
internal fun cart(): JSONObject = JSONObject(cartFile())

/** The order screen as a stall user opens it from the rail, after a POS download. */
internal class OrderScreen(position: String = "CASHIER", setting: Map<String, String> = emptyMap(), beforeStart: () -> Unit = {}) {
    // buildActivity only creates the controller; the activity starts in init, after the stored
    // state is prepared.
    val controller = Robolectric.buildActivity(ActivityMain::class.java)
    val activity: ActivityMain
    val fragment: FragmentPosOrder
    // Reads the fragment's view on each use, and requireView throws if the fragment has none.
    val view: View get() = fragment.requireView()

    // Order matters here: stored download data and login must exist before setup() starts the
    // activity, and beforeStart slots in between so a test can add files first.
    init {
        TestSupport.downloadedState(setting)
        // An admin gets id 1 and one user name, and any other position gets id 2 and the cashier
        // name; checkout's expected USER_NAME depends on this.
        TestSupport.loginAs(position, name = if (position == "ADMIN") "Aminah" else "Ben", id = if (position == "ADMIN") "1" else "2")
        beforeStart()
        TestSupport.bindPresentationService()
        activity = controller.setup().get()
        // Choosing the rail item switches pages, and settle(200) lets the fragment transaction run
        // before the fragment is looked up.
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.pos_order
        settle(200)
        fragment = activity.supportFragmentManager.fragments.single { it is FragmentPosOrder } as FragmentPosOrder
        // The three tabs are the All tab plus one per downloaded category, and the hidden
        // loading_progress marks the end of the background load.
        TestSupport.waitFor { tabs().tabCount == 3 && view.findViewById<View>(R.id.loading_progress).visibility == View.GONE }
        settle()
    }

    fun tabs(): TabLayout = view.findViewById(R.id.tab_layout)

    /** Product names on the shown page of the catalogue. */
    fun productNames(): List<String> = view.findViewById<ViewPager2>(R.id.container).all()
        .filter { it.id == R.id.action_card && it.isShown }.map { it.text(R.id.name) }.toList()

    fun sheet(): View = view.findViewById(R.id.product_option_side_sheet)

    fun sheetState(): Int = SideSheetBehavior.from(sheet()).state

    /** Taps the product card, which opens the side sheet. */
    fun openProduct(name: String) {
        view.findViewById<View>(R.id.container).card(R.id.action_card, name).performClick()
        settle()
    }

    fun key(vararg keys: Int) = keys.forEach { sheet().findViewById<View>(it).performClick() }

    /** The +/- of the variation row named [name] on the side sheet. */
    fun variation(name: String, button: Int) {
        sheet().card(R.id.action_card, name).findViewById<View>(button).performClick()
        settle()
    }

    fun addToCart(expectLines: Int) {
        sheet().findViewById<View>(R.id.add_to_cart_button).performClick()
        waitForCart(expectLines)
    }

    fun add(name: String, vararg keys: Int) {
        openProduct(name)
        // Clearing first makes the keys the whole quantity, because keying onto the shown 1 would
        // append to it.
        if (keys.isNotEmpty()) key(R.id.custom_button_clear, *keys)
        // Expects exactly one more line than the cart already had.
        addToCart(cartLines() + 1)
    }

    fun cartLines(): Int = if (cartFile() == "" || !cart().has("items")) 0 else cart().getJSONArray("items").length()

    fun cartView(): RecyclerView = view.findViewById(R.id.cart_recycler_view)

    fun waitForCart(lines: Int) {
        // The cart file, the adapter and the laid-out rows must all agree, because the file is
        // written and the list rebuilt at different moments.
        TestSupport.waitFor { cartLines() == lines && cartView().adapter!!.itemCount == lines && cartView().childCount == lines }
        // The extra 400 ms of looper time also runs work posted with a delay after the list
        // updates, such as the customer display's 300 ms reload.
        settle(400)
    }

    fun shown(id: Int): String = view.text(id)
}

/** The counter tablet the stall runs on. */
internal const val TABLET = "w1280dp-h800dp-land-mdpi"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TABLET)
class FragmentPosOrderTest {

    @Test
    fun catalogueShowsAllTabFirstThenOneTabPerCategoryWithItsProducts() {
        val screen = OrderScreen()
        val tabs = screen.tabs()
        // The All tab comes first and lists every product across categories.
        assertEquals(listOf("All", "Drinks", "Food"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("Kopi O", "Teh Tarik", "Roti Bakar"), screen.productNames())

        // Tab 2 is Food, whose only product is Roti Bakar, and settle(500) gives the pager time to
        // switch pages.
        tabs.getTabAt(2)!!.select()
        settle(500)
        assertEquals(listOf("Roti Bakar"), screen.productNames())
    }

    @Test
    fun orderScreenIsRefusedForSettlementWhileAnEarlierDaysSaleAwaitsSettling() {
        TestSupport.downloadedState()
        TestSupport.loginAs("CASHIER", name = "Ben", id = "2")
        TestSupport.database().apply {
            insertData("invoice", ContentValues().apply {
                // A completed invoice, still marked REQUIRE_SETTLEMENT YES and dated long before
                // today, is the earlier sale that blocks ordering.
                put("DOC_NO", "718000101120000"); put("DOC_DATE", "2000-01-01"); put("STATUS", "COMPLETED"); put("REQUIRE_SETTLEMENT", "YES")
                put("PAY_AMOUNT", "2.50"); put("TOTAL_AMOUNT_ROUNDED", "2.50"); put("VOUCHER_AMOUNT", "0.00")
            })
            close()
        }
        TestSupport.bindPresentationService()
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.pos_order
        settle(200)
        assertEquals("Please settle off previous unsettle settlement before creating new order", ShadowToast.getTextOfLatestToast())
        // The app sends the user to settlement instead: the rail shows it selected and no order
        // fragment is created.
        assertTrue(activity.supportFragmentManager.fragments.any { it is FragmentSettlement })
        assertTrue(activity.supportFragmentManager.fragments.none { it is FragmentPosOrder })
        assertEquals(R.id.settlement, activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId)
    }

    @Test
    fun productSheetTakesQuantityByKeypadVariationsAndRemark() {
        val screen = OrderScreen()
        screen.openProduct("Kopi O")
        val sheet = screen.sheet()
        assertEquals(SideSheetBehavior.STATE_EXPANDED, screen.sheetState())
        assertEquals("Kopi O", sheet.text(R.id.selected_product_name))
        assertEquals("1", sheet.text(R.id.quantity_text))

        screen.key(R.id.custom_button_2, R.id.custom_button_dot, R.id.custom_button_5, R.id.custom_button_0,
            R.id.custom_button_0, R.id.custom_button_7)
        // Keys append to the shown 1, giving 12.500; the final 7 is not taken, so at most three
        // decimals are accepted.
        assertEquals("12.500", sheet.text(R.id.quantity_text))
        screen.key(R.id.custom_button_clear, R.id.custom_button_3)
        assertEquals("3", sheet.text(R.id.quantity_text))

        screen.variation("Extra shot", R.id.plus)
        screen.variation("Extra shot", R.id.plus)
        screen.variation("Extra shot", R.id.minus)
        // Plus twice and minus once leave the variation count at 1.
        assertEquals("1", sheet.card(R.id.action_card, "Extra shot").text(R.id.amount))

        // This button switches the sheet to the instruction variations, where Less sugar is
        // listed.
        sheet.findViewById<View>(R.id.button_instruction).performClick()
        settle()
        screen.variation("Less sugar", R.id.plus)
        assertEquals("1", sheet.card(R.id.action_card, "Less sugar").text(R.id.amount))

        sheet.findViewById<View>(R.id.add_remark).performClick()
        settle()
        latestDialog().type(R.id.remark_text, "Hot")
        latestDialog().click(R.id.button_save)
        assertEquals("Hot", sheet.text(R.id.remark))
    }

    @Test
    fun addToCartWritesTheLineWithItsVariationsAndShowsIt() {
        val screen = OrderScreen()
        screen.openProduct("Kopi O")
        screen.key(R.id.custom_button_2)
        screen.variation("Extra shot", R.id.plus)
        screen.sheet().findViewById<View>(R.id.add_remark).performClick()
        settle()
        latestDialog().type(R.id.remark_text, "Hot")
        latestDialog().click(R.id.button_save)
        screen.addToCart(1)

        val item = cart().getJSONArray("items").getJSONObject(0)
        // product_amount 30.00 is 12 × 2.50 with no variation; the Extra shot's 1.00 is stored on
        // its own variation entry.
        assertEquals("10|101|KO|Kopi O|2.50|12|30.00|Hot", listOf("category_id", "product_id", "product_code",
            "product_name", "product_price", "product_quantity", "product_amount", "remark").joinToString("|") { item.getString(it) })
        val variations = item.getJSONArray("product_variations")
        assertEquals(1, variations.length())
        assertEquals("EXS|Extra shot|1|1.00", listOf("var_code", "var_name", "var_quantity", "var_amount")
            .joinToString("|") { variations.getJSONObject(0).getString(it) })
        assertEquals(SideSheetBehavior.STATE_HIDDEN, screen.sheetState())
        assertEquals(View.VISIBLE, screen.view.findViewById<View>(R.id.pos_view).visibility)
        val line = screen.cartView().getChildAt(0)
        // The line shows the quantity with one decimal and the remark prefixed with an asterisk.
        assertEquals("X12.0", line.text(R.id.quantity))
        assertEquals("*Hot", line.text(R.id.remark))
        // The subtotal of 31.00 adds the variation's 1.00 once to the 30.00 line amount, not once
        // per unit.
        assertEquals("31.00", screen.shown(R.id.subtotal))
        assertEquals(View.VISIBLE, screen.view.findViewById<View>(R.id.with_item_frame).visibility)
    }

    @Test
    fun zeroQuantityAddsNothing() {
        val screen = OrderScreen()
        screen.openProduct("Teh Tarik")
        screen.key(R.id.custom_button_clear)
        // Clicks directly rather than through addToCart, which would wait for a line that never
        // comes.
        screen.sheet().findViewById<View>(R.id.add_to_cart_button).performClick()
        settle()
        assertEquals("Cannot add to cart zero quantity item", ShadowToast.getTextOfLatestToast())
        assertEquals("", cartFile())
        assertEquals(SideSheetBehavior.STATE_EXPANDED, screen.sheetState())
    }

    @Test
    fun totalsAddServiceChargeAndTaxThenRoundToFiveSen() {
        val screen = OrderScreen(setting = mapOf("STALL_SC_APPLIED" to "YES", "STALL_SC_PERCENTAGE" to "10.00",
            "STALL_TAX_APPLIED" to "YES", "STALL_TAX_PERCENTAGE" to "6.00"))
        screen.openProduct("Kopi O")
        screen.variation("Extra shot", R.id.plus)
        screen.addToCart(1)
        screen.add("Teh Tarik")

        val c = cart()
        // The subtotal is 3.50 + 3.20 = 6.70, and the 10% service charge is 0.67. Tax at 6% of
        // 6.70 is 0.402, kept as 0.40, so tax is not charged on the service charge. The total of
        // 7.77 rounds down 0.02 to the nearest five sen, giving 7.75.
        assertEquals("6.70|0.00|6.70|0.67|0.40|7.77|-0.02|7.75", listOf("before_discount_amount", "discount_amount",
            "after_discount_amount", "service_charge_amount", "tax_amount", "total_amount", "rounding_amount",
            "total_amount_rounded").joinToString("|") { c.getString(it) })
        assertEquals("6.70|0.67|0.40|7.77|7.75", listOf(R.id.subtotal, R.id.service_charge, R.id.tax, R.id.total,
            R.id.total_rounded).joinToString("|") { screen.shown(it) })
    }

    @Test
    fun discountNeedsTheAuthorizerAndTakesPercentageBeforeAmount() {
        val screen = OrderScreen(setting = mapOf("STALL_SC_APPLIED" to "YES", "STALL_SC_PERCENTAGE" to "10.00",
            "STALL_TAX_APPLIED" to "YES", "STALL_TAX_PERCENTAGE" to "6.00"))
        screen.add("Roti Bakar", R.id.custom_button_5)
        screen.view.findViewById<View>(R.id.discount_card).performClick()
        settle()
        val authorizer = latestDialog()
        // The cashier's own password does not authorize a discount, and the dialog stays open for
        // another try.
        authorizer.type(R.id.password_text, TestSupport.CASHIER_PASSWORD)
        authorizer.click(R.id.button_save)
        assertEquals("Authorization Failed. Incorrect Password.", ShadowToast.getTextOfLatestToast())
        assertTrue(authorizer.isShowing)

        authorizer.type(R.id.password_text, TestSupport.AUTHORIZER_PASSWORD)
        authorizer.click(R.id.button_save)
        assertFalse(authorizer.isShowing)
        // A correct password closes the authorizer and opens the discount dialog.
        val discount = latestDialog()
        discount.type(R.id.discount_percentage_text, "10")
        discount.type(R.id.discount_amount_text, "1")
        discount.click(R.id.button_save)
        // Five Roti Bakar at 4.00 is 20.00, and 10% of that is 2.00; adding the fixed 1.00 gives
        // 3.00. So the percentage is taken on the full subtotal before the amount is subtracted.
        TestSupport.waitFor { screen.shown(R.id.discount) == "3.00" }

        val c = cart()
        // From 17.00, the 10% service charge is 1.70 and tax at 6% of 17.00 is 1.02, so the total
        // of 19.72 rounds to 19.70.
        assertEquals("10.00|1.00|17.00|1.70|1.02|19.72|19.70", listOf("discount_by_percentage", "discount_by_amount",
            "after_discount_amount", "service_charge_amount", "tax_amount", "total_amount", "total_amount_rounded")
            .joinToString("|") { c.getString(it) })
        assertEquals("19.70", screen.shown(R.id.total_rounded))
    }

    @Test
    fun adminDiscountsWithoutPasswordAndDiscountAboveSubtotalIsRefused() {
        val screen = OrderScreen(position = "ADMIN")
        screen.add("Teh Tarik")
        screen.view.findViewById<View>(R.id.discount_card).performClick()
        settle()
        val discount = latestDialog()
        // An admin goes straight to the discount dialog, with no authorizer step.
        assertTrue(discount.findViewById<View>(R.id.discount_percentage_text) != null)
        discount.type(R.id.discount_percentage_text, "0")
        discount.type(R.id.discount_amount_text, "3.20")
        discount.click(R.id.button_save)
        // Teh Tarik's subtotal is 3.20, so a discount equal to it is already refused and the cart
        // keeps 0.00.
        assertEquals("Discount applied must not more than Sub-total", ShadowToast.getTextOfLatestToast())
        assertEquals("0.00", cart().getString("discount_amount"))
    }

    @Test
    fun tableTagDialogStoresThePickedTag() {
        val screen = OrderScreen()
        screen.add("Teh Tarik")
        screen.view.findViewById<View>(R.id.seat_buzzer_card).performClick()
        settle()
        val dialog = latestDialog()
        dialog.click(R.id.button_save)
        // Saving with no tag picked is refused, and the dialog stays up.
        assertEquals("Please select one(1) table tagging", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.table_recycler_view).card(R.id.action_card, "Table 2").performClick()
        settle()
        dialog.click(R.id.button_save)
        TestSupport.waitFor { screen.shown(R.id.seat_buzzer) == "Table 2" }
        assertEquals("Table 2", cart().getString("table_buzzer"))
        assertEquals(1, screen.cartLines())
    }

    @Test
    fun longPressVoidsALineWithAuthorizerAndReasonAndRecordsIt() {
        val screen = OrderScreen()
        screen.add("Kopi O")
        screen.add("Roti Bakar", R.id.custom_button_2)
        screen.cartView().card(R.id.action_card, "Roti Bakar").performLongClick()
        settle()
        val authorizer = latestDialog()
        authorizer.type(R.id.password_text, TestSupport.AUTHORIZER_PASSWORD)
        // Voiding asks for the authorizer first and then shows a separate reason dialog.
        authorizer.click(R.id.button_save)
        val reason = latestDialog()
        reason.click(R.id.button_save)
        // A blank reason is refused, keeping the reason dialog up.
        assertEquals("Please do not leave reason blank", ShadowToast.getTextOfLatestToast())
        reason.type(R.id.reason_text, "Customer changed mind")
        reason.click(R.id.button_save)
        screen.waitForCart(1)

        val row = TestSupport.query("select * from item_rejected").single()
        // The voided line is logged with quantity 2 at 4.00 each, 8.00 for both total and final
        // amount, and is still waiting for upload.
        assertEquals("7|Ben|RB|Roti Bakar|2|8.00|8.00|Customer changed mind|NO", listOf("STORE_ID", "POS_USER_NAME",
            "PRODUCT_CODE", "PRODUCT_NAME", "TOTAL_QUANTITY", "TOTAL_AMOUNT", "FINAL_AMOUNT", "REJECTED_REASON",
            "UPLOAD_STATUS").joinToString("|") { row.getValue(it) })
        assertEquals("Kopi O", cart().getJSONArray("items").getJSONObject(0).getString("product_name"))
        // Only the Kopi O line at 2.50 remains in the cart and the subtotal.
        assertEquals("2.50", screen.shown(R.id.subtotal))
    }
}
