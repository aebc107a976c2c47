/*
 * Robolectric tests for the setting screen's tabs and the automatic backup service. Each test
 * first writes the downloaded state; openTab then logs in, builds ActivityMain, selects the rail's
 * setting item and a tab, and returns that tab's fragment. Clicks on that fragment's views are
 * checked against stored preferences, database rows or the text shown. Password prompts and
 * confirmations are answered through the latest AlertDialog. Backup, restore and housekeeping are
 * followed through the times they write to the STORAGE_DATETIME preferences and the dashboard
 * labels that show them.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.navigationrail.NavigationRailView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import my.com.jallevo.pkopitiam.elite.TestSupport.context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FragmentSettingTest {

    /**
     * Kept from openTab so that the database tests can switch the rail and the product test can
     * recreate the activity.
     */
    private lateinit var main: ActivityMain
    private lateinit var controller: ActivityController<ActivityMain>

    /** Starts ActivityMain for [position], picks the rail's setting item and then the tab; the state must be set up first. */
    private fun openTab(tab: Int, position: String = "ADMIN"): Fragment {
        // Login and service binding come before the activity is built so that it starts logged in
        // as the given position.
        TestSupport.loginAs(position)
        TestSupport.bindPresentationService()
        controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        main = controller.get()
        main.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.setting
        // Lets the rail's fragment transaction run so FragmentSetting is in the content frame.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val setting = main.supportFragmentManager.findFragmentById(R.id.content_frame) as FragmentSetting
        setting.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
        // A full simulated second for the selected tab's page fragment to be created.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The page is found by the tag f plus the tab index; the non-null assertion fails if that
        // page was never created.
        return setting.childFragmentManager.findFragmentByTag("f$tab")!!
    }

    private fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    /**
     * A fixed-size measure spec, used to lay lists and grids out without a window.
     */
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * Lays the list out at 1000 by 4000 so every row that fits is bound, then reads one TextView
     * from each row in order.
     */
    private fun rows(list: RecyclerView, id: Int): List<String> {
        list.measure(exactly(1000), exactly(4000)); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Every password prompt and confirmation in these tests is the most recently shown
     * AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Fills the prompt's password field and presses its save button; after a wrong password the
     * prompt stays open, so the next call answers the same dialog.
     */
    private fun typePassword(password: String) {
        latestDialog().findViewById<EditText>(R.id.password_text).setText(password)
        latestDialog().findViewById<View>(R.id.button_save).performClick()
    }

    /**
     * Answers a confirmation with its positive button.
     */
    private fun proceed() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun storageTimes() = context.getSharedPreferences("STORAGE_DATETIME", Context.MODE_PRIVATE)

    private fun generalSetting() = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)

    /**
     * The device id label shows the id from the downloaded state, and a tap puts the same text on
     * the clipboard.
     */
    @Test
    fun aboutShowsDeviceIdAndCopiesItOnTap() {
        TestSupport.downloadedState()
        val about = openTab(0)
        val deviceId = about.view<TextView>(R.id.device_id)
        assertEquals(TestSupport.DEVICE_ID, deviceId.text.toString())

        deviceId.performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(TestSupport.DEVICE_ID, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aboutLogViewerShowsTheCrashLogWithTheHeaderTheActivityWrote() {
        TestSupport.downloadedState()
        // Removes any earlier log so that the viewer shows only what the activity writes while
        // starting.
        File(context.filesDir, "ALL_LOG").deleteRecursively()
        val about = openTab(0)
        about.view<View>(R.id.log_button).performClick()
        ShadowLooper.idleMainLooper()

        val log = about.childFragmentManager.findFragmentByTag("LOG_VIEW") as DialogFragmentLog
        val text = log.requireView().findViewById<TextView>(R.id.log_text).text.toString()
        assertTrue(text, text.contains("Crash Log"))
    }

    @Test
    fun posDetailShowsTheSettingRowAndTheJobPrinters() {
        // Overrides tax, service charge, discount and the job printer list; the other values shown
        // are the defaults of the downloaded state.
        TestSupport.downloadedState(mapOf("STALL_TAX_APPLIED" to "YES", "STALL_TAX_PERCENTAGE" to "6",
            "STALL_SC_APPLIED" to "YES", "STALL_SC_PERCENTAGE" to "10", "STALL_DEFAULT_DISCOUNT" to "5",
            "NETWORK_PRINTER_LIST" to JSONArray().put(JSONObject().put("printer_ip_address", "10.0.0.5")
                .put("printer_name", "Kitchen")).toString()))
        val pos = openTab(1)

        // Percentages are shown with two decimals and a percent sign, so the stored 6 reads as
        // 6.00%.
        val shown = mapOf(R.id.stall_code to "KP01", R.id.stall_name to "Kopi Corner", R.id.tax_applicable to "YES",
            R.id.tax_percentage to "6.00%", R.id.service_charge_percentage to "10.00%", R.id.discount_percentage to "5.00%",
            R.id.cutoff_time to "00:00:00", R.id.printer_type to "NETWORK", R.id.network_printer to "127.0.0.1",
            R.id.no_of_copies to "1", R.id.terminal_ip_address to "127.0.0.1", R.id.terminal_port to "1")
        for ((id, text) in shown) assertEquals(text, pos.view<TextView>(id).text.toString())
        val printers = pos.view<LinearLayout>(R.id.job_order_printer_list)
        assertEquals(1, printers.childCount)
        // One printer in the JSON list gives one bullet line with its address and, in brackets,
        // its name.
        assertEquals("• 10.0.0.5 (Kitchen)", (printers.getChildAt(0) as TextView).text.toString())
    }

    /**
     * A cashier switching on cash without password is asked for the authorizer password. A wrong
     * one keeps the flag off; the right one stores it, checks the switch and closes the prompt.
     */
    @Test
    fun cashierTurnsOnCashWithoutPasswordOnlyWithTheAuthorizerPassword() {
        TestSupport.downloadedState()
        val pos = openTab(1, "CASHIER")
        val switch = pos.view<MaterialSwitch>(R.id.cash_transaction_special_password)

        switch.performClick()
        typePassword("0000")
        // The flag is still false, and the prompt is still the latest dialog for the next attempt.
        assertEquals("Authorization Failed. Incorrect Password.", ShadowToast.getTextOfLatestToast())
        assertFalse(generalSetting().getBoolean("cash_transaction_no_password", false))

        typePassword(TestSupport.AUTHORIZER_PASSWORD)
        assertFalse(latestDialog().isShowing)
        assertTrue(generalSetting().getBoolean("cash_transaction_no_password", false))
        assertTrue(switch.isChecked)
    }

    /**
     * A flag already stored shows the switch on without any prompt, yet changing it again still
     * prompts.
     */
    @Test
    fun storedCashWithoutPasswordIsShownWithoutAskingTheCashierForAPassword() {
        TestSupport.downloadedState()
        generalSetting().edit().putBoolean("cash_transaction_no_password", true).commit()
        val pos = openTab(1, "CASHIER")

        assertTrue(pos.view<MaterialSwitch>(R.id.cash_transaction_special_password).isChecked)
        // No AlertDialog has been shown at all while the tab opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The next change by the cashier still asks for the password.
        pos.view<MaterialSwitch>(R.id.cash_transaction_special_password).performClick()
        assertTrue(latestDialog().isShowing)
    }

    /**
     * The test button accepts only the authorizer password: the cashier password is refused and
     * the dialog stays open, while the authorizer password succeeds and closes it.
     */
    @Test
    fun authorizerPasswordTestAcceptsOnlyTheStallPassword() {
        TestSupport.downloadedState()
        val pos = openTab(1)
        pos.view<View>(R.id.password_test_button).performClick()

        typePassword(TestSupport.CASHIER_PASSWORD)
        assertEquals("Authorization Test Failed. Incorrect Password.", ShadowToast.getTextOfLatestToast())
        assertTrue(latestDialog().isShowing)

        typePassword(TestSupport.AUTHORIZER_PASSWORD)
        assertEquals("Authorization Test Success", ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun advertisementImagesAreDrawnInTheGrid() {
        TestSupport.downloadedState()
        // Two copies of TestSupport.PIXEL_PNG in the advertising file give two grid cells.
        TestSupport.writeAllData("advertising.json", JSONArray().put(TestSupport.PIXEL_PNG).put(TestSupport.PIXEL_PNG).toString())
        val grid = openTab(2).view<RecyclerView>(R.id.recycler_view)
        // Laid out at 900 by 900 so both cells are bound.
        grid.measure(exactly(900), exactly(900)); grid.layout(0, 0, 900, 900)

        assertEquals(2, grid.adapter!!.itemCount)
        // Images are set asynchronously, so the check polls until every bound cell has a drawable.
        TestSupport.waitFor { (0 until grid.childCount).all { grid.getChildAt(it).findViewById<ImageView>(R.id.image_view).drawable != null } }
        assertEquals(2, grid.childCount)
    }

    @Test
    fun productCategoryDropDownFiltersTheList() {
        TestSupport.downloadedState()
        val products = openTab(3)
        val list = products.view<RecyclerView>(R.id.recycler_view)
        // Unfiltered, the list shows all three downloaded products in this order.
        assertEquals(listOf("Kopi O", "Teh Tarik", "Roti Bakar"), rows(list, R.id.name))

        val category = products.view<MaterialAutoCompleteTextView>(R.id.category)
        // The drop-down must be showing for listSelection to pick an entry; performCompletion then
        // applies it, and index 2 is the entry that reads Food.
        category.showDropDown()
        ShadowLooper.idleMainLooper()
        category.listSelection = 2
        ShadowLooper.idleMainLooper()
        category.performCompletion()
        ShadowLooper.idleMainLooper()
        assertEquals("Food", category.text.toString())
        assertEquals(listOf("Roti Bakar"), rows(list, R.id.name))
    }

    /**
     * Opening a product shows its detail dialog, including its category name and add-on list, and
     * the dialog survives recreation.
     */
    @Test
    fun productOpensItsDetailWithVariations() {
        TestSupport.downloadedState()
        val variations = JSONArray()
            .put(JSONObject().put("category", "ADDON").put("code", "EXS").put("name", "Extra shot").put("price", "1.00"))
        // Replaces the product file with one product in category 10, whose price 2.5 must be shown
        // as 2.50 and whose category must show as Drinks.
        TestSupport.writeAllData("products.json", JSONObject().put("10", JSONArray()
            .put(JSONObject().put("id", "101").put("code", "KO").put("name", "Kopi O").put("description", "Black coffee")
                .put("price", "2.5").put("variation_list", variations))).toString())
        val products = openTab(3)
        val list = products.view<RecyclerView>(R.id.recycler_view)
        // Called only to lay the list out, so that its first row exists to be clicked.
        rows(list, R.id.name)
        list.getChildAt(0).findViewById<View>(R.id.action_card).performClick()
        ShadowLooper.idleMainLooper()

        val view = (products.childFragmentManager.findFragmentByTag("PRODUCT_VIEW") as DialogFragmentProductView).requireView()
        val shown = mapOf(R.id.product_code to "KO", R.id.product_name to "Kopi O", R.id.product_description to "Black coffee",
            R.id.product_price to "2.50", R.id.category_name to "Drinks")
        for ((id, text) in shown) assertEquals(text, view.findViewById<TextView>(id).text.toString())
        assertEquals(listOf("Extra shot"), rows(view.findViewById(R.id.recycler_view), R.id.name))

        // A rotation recreates the dialog, which still shows the same product.
        controller.recreate()
        // Gives the recreated activity a simulated second to restore the setting screen, its page
        // and the dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val setting = controller.get().supportFragmentManager.findFragmentById(R.id.content_frame) as FragmentSetting
        // The dialog is nested: the content frame holds FragmentSetting, whose page f3 holds the
        // dialog.
        val again = setting.childFragmentManager.findFragmentByTag("f3")!!.childFragmentManager.findFragmentByTag("PRODUCT_VIEW")
        assertEquals("Kopi O", (again as DialogFragmentProductView).requireView().findViewById<TextView>(R.id.product_name).text.toString())
    }

    @Test
    fun vouchersAreListedFromTheDownloadedFile() {
        TestSupport.downloadedState()
        // The voucher tab lists the single voucher of the downloaded file with its code, name and
        // price.
        val list = openTab(4).view<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("V5"), rows(list, R.id.code))
        assertEquals(listOf("Voucher RM5"), rows(list, R.id.name))
        assertEquals(listOf("5.00"), rows(list, R.id.price))
    }

    /**
     * Opens a fresh database handle per row and closes it after the write.
     */
    private fun insert(table: String, vararg values: Pair<String, String>) {
        val db = TestSupport.database()
        db.insertData(table, ContentValues().apply { values.forEach { (k, v) -> put(k, v) } })
        db.close()
    }

    /**
     * Switches the rail to the dashboard and reads its backup, restore and clear times, which
     * needs main to still be the live activity.
     */
    private fun dashboardTimes(): List<String> {
        main.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.dashboard
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return listOf(R.id.storage_backup_datetime, R.id.storage_restored_datetime, R.id.storage_cleared_datetime)
            .map { main.findViewById<TextView>(it).text.toString() }
    }

    /**
     * A backup taken with BEFORE, restored after BEFORE was deleted and AFTER was added, must
     * leave exactly the backed-up rows.
     */
    @Test
    fun restoredBackupBringsBackTheRecordsItHeld() {
        TestSupport.downloadedState()
        insert("invoice", "DOC_NO" to "BEFORE", "STATUS" to "COMPLETED")
        val db = openTab(6)
        db.view<View>(R.id.instant_backup).performClick()
        // The backup runs in the background, and its BACKUP time in STORAGE_DATETIME marks
        // completion.
        TestSupport.waitFor { storageTimes().contains("BACKUP") }

        insert("invoice", "DOC_NO" to "AFTER", "STATUS" to "COMPLETED")
        TestSupport.database().apply { updateData("delete from invoice where DOC_NO = 'BEFORE'"); close() }

        db.view<View>(R.id.select_backup).performClick()
        // Picks the first entry of the backup list the dialog offers.
        shadowOf(latestDialog()).clickOnItem(0)
        db.view<View>(R.id.select_restore).performClick()
        proceed()
        TestSupport.waitFor { storageTimes().contains("RESTORE") }

        // AFTER is gone and BEFORE is back, so the restore replaces the database rather than
        // merging into it.
        assertEquals(listOf("BEFORE"), TestSupport.query("select DOC_NO from invoice").map { it["DOC_NO"] })
        // The dashboard shows the stored backup and restore times, and a dash for a clear that
        // never ran.
        assertEquals(listOf(storageTimes().getString("BACKUP", ""), storageTimes().getString("RESTORE", ""), "-"), dashboardTimes())
    }

    /**
     * Housekeeping runs twice, first with the default age and then with three months, against
     * records just inside and outside both limits.
     */
    @Test
    fun housekeepingRemovesExactlyTheRecordsOlderThanTheChosenAge() {
        TestSupport.downloadedState()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Each record is a day inside or outside the boundaries of one year and three months.
        for ((doc, months, days) in listOf(Triple("Y", -12, -1), Triple("M", -3, -1), Triple("N", -3, 1))) {
            // Y is a year and a day old, M three months and a day, N a day short of three months.
            // The date goes on the invoice, settlement, closing and voided line, while items, logs
            // and settlement items carry only the document number.
            val date = format.format(Calendar.getInstance().apply { add(Calendar.MONTH, months); add(Calendar.DAY_OF_MONTH, days) }.time)
            insert("invoice", "DOC_NO" to doc, "CREATED_DATE" to date)
            insert("invoice_item", "HEADER_DOC_NO" to doc)
            insert("paysys_log", "DOC_NO" to doc)
            insert("settlement", "DOC_NO" to "S$doc", "CREATED_DATE" to date)
            insert("settlement_item", "SETTLEMENT_DOC_NO" to "S$doc")
            insert("paysys_log", "DOC_NO" to "S$doc")
            insert("closing", "DOC_NO" to "C$doc", "CREATED_DATE" to date)
            insert("item_rejected", "PRODUCT_CODE" to doc, "REJECTED_DATETIME" to date)
        }
        // Lists what remains in each table, ordered by its document column; paysys_log holds both
        // invoice and settlement numbers, so it yields M, N, SM, SN.
        fun left() = listOf("DOC_NO from invoice", "HEADER_DOC_NO from invoice_item", "DOC_NO from paysys_log",
            "DOC_NO from settlement", "SETTLEMENT_DOC_NO from settlement_item", "DOC_NO from closing",
            "PRODUCT_CODE from item_rejected").flatMap { TestSupport.query("select $it order by 1").map { r -> r.values.single() } }

        val db = openTab(6)
        db.view<View>(R.id.housekeeping).performClick()
        proceed()
        TestSupport.waitFor { storageTimes().contains("CLEARED") }
        // The default age removes only the year-old records, together with their undated items,
        // logs and settlement items.
        assertEquals(listOf("M", "N", "M", "N", "M", "N", "SM", "SN", "SM", "SN", "SM", "SN", "CM", "CN", "M", "N"), left())

        // Three months also removes M and keeps N, again including the undated rows that belong to
        // M.
        db.view<RadioButton>(R.id.three_month).performClick()
        db.view<View>(R.id.housekeeping).performClick()
        proceed()
        ShadowLooper.idleMainLooper()
        // The housekeeping runs on a background coroutine (deletes, vacuum, then the CLEARED time)
        // and closes its progress dialog when done.
        val progress = ShadowDialog.getLatestDialog()
        // CLEARED already exists from the first run, so completion is judged by the progress
        // dialog closing instead.
        TestSupport.waitFor { !progress.isShowing }
        assertEquals(listOf("N", "N", "N", "SN", "SN", "SN", "CN", "N"), left())
        assertEquals(storageTimes().getString("CLEARED", ""), dashboardTimes()[2])
    }

    /**
     * The activity starts ServiceAutoBackup. Started by hand from that intent, the service runs in
     * the foreground and copies the database into the current hour's folder after thirty simulated
     * minutes, and not before.
     */
    @Test
    fun autoBackupCopiesTheDatabaseEveryThirtyMinutes() {
        TestSupport.downloadedState()
        TestSupport.loginAs("ADMIN")
        TestSupport.bindPresentationService()
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        // Pulls started-service intents until the backup service's intent appears; the sequence
        // ends at the first null.
        val started = generateSequence { shadowOf(context).nextStartedService }
            .first { it.component!!.className == ServiceAutoBackup::class.java.name }
        val service = Robolectric.buildService(ServiceAutoBackup::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The backup folder is named after the hour, and thirty minutes may cross an hour, so the
        // hours both before and after are checked.
        val hours = mutableSetOf(SimpleDateFormat("HH", Locale.getDefault()).format(Date()))
        val backups = { hours.map { File(Environment.getExternalStorageDirectory(), "PKOPITIAM_BACKUP/$it/" + context.getString(R.string.pos_db)) } }
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES)
        assertTrue(backups().none { it.exists() })

        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        hours.add(SimpleDateFormat("HH", Locale.getDefault()).format(Date()))
        // Exactly one of the hour folders holds the copy, and its bytes equal the live database
        // file.
        val backup = backups().single { it.exists() }
        assertTrue(backup.readBytes().contentEquals(context.getDatabasePath(context.getString(R.string.pos_db)).readBytes()))
    }
}
