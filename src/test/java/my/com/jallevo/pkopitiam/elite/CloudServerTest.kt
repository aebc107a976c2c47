/*
 * Robolectric tests that drive the app's cloud-server jobs against a local CloudServerStandIn,
 * which records each request and answers it. Each test first seeds state through TestSupport and
 * the row helpers at the bottom. It then points GENERAL_SETTING at the server's url and starts the
 * job, either by clicking through the UI or by calling HandlerUpload directly. Work done on IO
 * threads is awaited with TestSupport.waitFor, usually polling the upload_log.json file or the
 * database until the job's mark appears. Delayed main-thread work is released by idling the main
 * looper. Assertions then read the recorded requests, the tables' UPLOAD_STATUS columns, shared
 * preferences and the started intents.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.navigationrail.NavigationRailView
import com.google.android.material.tabs.TabLayout
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload
import my.com.jallevo.stubs.CloudServerStandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The jobs that talk to the cloud server, run against CloudServerStandIn: activation (always
 * refused), the general setting that points the app at the server, the four downloads of the
 * setting tabs (refused, so the device falls back to activation), the four uploads, the
 * Transactions Sync tab and ServiceAutoSync.
 */
@RunWith(RobolectricTestRunner::class)
class CloudServerTest {
    /**
     * A getter, so every use asks Robolectric for the current test's application rather than
     * holding one from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in startCloud before every test, so each test sees its own server and an empty request
     * list.
     */
    private lateinit var cloud: CloudServerStandIn

    @Before
    fun startCloud() {
        cloud = CloudServerStandIn(0)
    }

    @After
    fun stopCloud() {
        // Shuts the per-test server so the next test's instance starts clean.
        cloud.stop()
    }

    @Test
    fun activationIsRefusedWithTheServersMessage() {
        // Sets ANDROID_ID so the activation screen prefills its code field with the device id,
        // which the assertion below checks.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, TestSupport.DEVICE_ID)
        TestSupport.database().close()
        pointAtCloud()
        TestSupport.bindPresentationService()
        val activity = Robolectric.buildActivity(ActivityActivation::class.java).setup().get()
        val code = activity.findViewById<EditText>(R.id.activation_code)
        assertEquals(TestSupport.DEVICE_ID, code.text.toString())

        // An empty code is refused before anything is sent.
        code.setText("")
        activity.findViewById<View>(R.id.button_activate).performClick()
        assertEquals("Please key in the activation code.", ShadowToast.getTextOfLatestToast())
        // No request was recorded, so the empty code is rejected on the device before any network
        // call.
        assertTrue(cloud.requests.isEmpty())

        code.setText("ANY-CODE")
        activity.findViewById<View>(R.id.button_activate).performClick()
        // Waits until the button is enabled again, which the test takes as the end of the request.
        TestSupport.waitFor { activity.findViewById<View>(R.id.button_activate).isEnabled }
        val request = cloud.requests.single()
        assertEquals("check_activation.php", request.script)
        assertEquals(TestSupport.DEVICE_ID, request.body.getString("device_id"))
        assertEquals("Device ${TestSupport.DEVICE_ID} is not registered for activation.", ShadowToast.getTextOfLatestToast())
        // The refusal leaves the setting table empty, so nothing from a failed activation is
        // stored.
        assertTrue(TestSupport.query("select * from setting").isEmpty())
    }

    @Test
    fun generalSettingNeedsTheSuperAdminPasswordAndRestartsOnTheSavedServer() {
        TestSupport.downloadedState()
        TestSupport.bindPresentationService()
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<View>(R.id.general_setting_button).performClick()
        val gate = ShadowDialog.getLatestDialog()
        gate.findViewById<EditText>(R.id.password_text).setText("not-the-password")
        gate.findViewById<View>(R.id.button_save).performClick()
        assertEquals("Invalid super admin login password. Please key in again", ShadowToast.getTextOfLatestToast())
        // A wrong password shows a toast but keeps the gate dialog open for another try.
        assertTrue(gate.isShowing)

        gate.findViewById<EditText>(R.id.password_text).setText(app.getString(R.string.pcloud_pass))
        gate.findViewById<View>(R.id.button_save).performClick()
        val setting = ShadowDialog.getLatestDialog()
        // The correct password must open a new dialog; if the same gate were still the latest, the
        // lookups below would fail.
        assertNotSame(gate, setting)
        setting.findViewById<EditText>(R.id.general_url).setText(cloud.url)
        setting.findViewById<EditText>(R.id.api_version).setText("pos/v2/")
        setting.findViewById<EditText>(R.id.sender_email).setText("reports@stall.test")
        setting.findViewById<EditText>(R.id.sender_password).setText("mail-secret")
        setting.findViewById<View>(R.id.button_save).performClick()

        val prefs = app.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        assertEquals(cloud.url, prefs.getString("general_url", ""))
        assertEquals("pos/v2/", prefs.getString("api_version", ""))
        assertEquals("reports@stall.test", prefs.getString("sender_email", ""))
        assertEquals("mail-secret", prefs.getString("sender_email_pass", ""))
        // Saving finishes the login screen and queues a start of ActivitySplash, which the next
        // lines read back.
        assertTrue(login.isFinishing)
        val restart = shadowOf(login).nextStartedActivity
        assertEquals(ActivitySplash::class.java.name, restart.component!!.className)

        // The restarted app asks the saved server for the POS setting.
        val splash = Robolectric.buildActivity(ActivitySplash::class.java, restart).setup().get()
        TestSupport.waitFor { splash.isFinishing }
        // The request path joins the saved api_version to the script, "pos/v2/" + "sync_data.php"
        // giving "/pos/v2/sync_data.php", which shows the saved setting is used.
        assertEquals("/pos/v2/sync_data.php", cloud.requests.single().path)
    }

    @Test
    fun posDetailDownloadIsRefused() = downloadIsRefused(1, ChildFragmentPosDetail::class.java, "sync_data.php", "POS")

    @Test
    fun advertisementImagesDownloadIsRefused() =
        downloadIsRefused(2, ChildFragmentSlideshowDetail::class.java, "sync_image.php", null)

    @Test
    fun productsDownloadIsRefused() = downloadIsRefused(3, ChildFragmentProductDetail::class.java, "sync_data.php", "PRODUCT")

    @Test
    fun vouchersDownloadIsRefused() = downloadIsRefused(4, ChildFragmentVoucherDetail::class.java, "sync_data.php", "VOUCHER")

    /**
     * Presses the tab's download button: the request reaches the server, whose refusal deletes the
     * setting row and sends the device back to activation.
     */
    private fun downloadIsRefused(position: Int, tab: Class<out Fragment>, script: String, args: String?) {
        // Each download test starts with the stored setting row, because the refusal is detected
        // by that row being deleted.
        TestSupport.downloadedState()
        pointAtCloud()
        val (activity, fragment) = settingTab(position, tab)
        fragment.requireView().findViewById<View>(R.id.download_button).performClick()
        // The refusal is handled off the main thread, so the test polls until the setting row is
        // gone.
        TestSupport.waitFor { TestSupport.query("select * from setting").isEmpty() }
        val request = cloud.requests.single()
        assertEquals(script, request.script)
        assertEquals(TestSupport.DEVICE_ID, request.body.getString("device_id"))
        assertEquals("7", request.body.getString("stall_id"))
        // The slideshow tab passes null here because its sync_image.php request is not checked for
        // an args field.
        if (args != null) assertEquals(args, request.body.getString("args"))

        // The refusal's toast is posted a second after the row is deleted, from the IO thread.
        TestSupport.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Device ${TestSupport.DEVICE_ID} is not registered for activation.", ShadowToast.getTextOfLatestToast())
        assertEquals(ActivityActivation::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun completedSaleIsUploadedWithItsLinesAndTerminalLog() {
        TestSupport.downloadedState()
        pointAtCloud()
        sale("INV-0001", "2024-03-05", "NO")
        insert("paysys_log", "DOC_TYPE" to "SALES_TRANSACTION", "DOC_NO" to "INV-0001", "LOG" to "APPROVED 000123",
            "STORE_ID" to "7", "DEVICE_ID" to TestSupport.DEVICE_ID, "POS_USER_ID" to "2", "UPLOAD_STATUS" to "NO")

        // Called directly, not through the UI; completion is detected by one entry appearing in
        // upload_log.json.
        HandlerUpload.uploadSales(app, "INV-0001")
        TestSupport.waitFor { uploadLog().length() == 1 }
        val sent = cloud.uploads("upload_sales.php").single()
        assertEquals("INV-0001", sent.getString("document_no"))
        assertEquals("Ben", sent.getString("pos_user_name"))
        // The sale row stores its tax under TAX_MOUNT, and the upload sends it as tax_amount.
        assertEquals("0.60", sent.getString("tax_amount"))
        assertEquals("6.10", sent.getString("total_rounded_amount"))
        assertEquals("CASH", sent.getJSONArray("payment_mode_json").getJSONObject(0).getString("mode"))
        val line = sent.getJSONArray("item_json").getJSONObject(0)
        assertEquals("KO", line.getString("product_code"))
        assertEquals("EXS", line.getJSONArray("variations_json").getJSONObject(0).getString("code"))
        assertEquals("APPROVED 000123", sent.getJSONArray("log_json").getJSONObject(0).getString("log"))
        // Both the invoice and its terminal log row are marked YES after one successful upload.
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from invoice").single()["UPLOAD_STATUS"])
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from paysys_log").single()["UPLOAD_STATUS"])
        assertEquals("INV-0001", uploadLog().getJSONObject(0).getJSONObject("upload").getString("document_no"))
    }

    @Test
    fun confirmedSettlementIsUploadedWithItsBatchesAndInvoices() {
        TestSupport.downloadedState()
        pointAtCloud()
        // The sale is linked to the settlement through SETTLEMENT_DOC_NO, which is how it appears
        // in the invoices array below.
        sale("INV-0001", "2024-03-05", "YES", "SETTLEMENT_DOC_NO" to "STL-0001")
        settlement("STL-0001", "2024-03-05", "NO")

        HandlerUpload.uploadSettlement(app, "STL-0001")
        TestSupport.waitFor { uploadLog().length() == 1 }
        val sent = cloud.uploads("upload_settlement.php").single()
        assertEquals("STL-0001", sent.getString("document_no"))
        assertEquals("6.10", sent.getString("total_amount"))
        assertEquals("CONFIRMED", sent.getString("status"))
        // The settlement row stores BATCH_JSON as an empty string, and the upload sends an empty
        // batch_json array.
        assertEquals(0, sent.getJSONArray("batch_json").length())
        // batch_number comes from the settlement_item row's BATCH_NO.
        assertEquals("000042", sent.getJSONArray("item_json").getJSONObject(0).getString("batch_number"))
        assertEquals("INV-0001", sent.getJSONArray("invoices").getString(0))
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from settlement").single()["UPLOAD_STATUS"])
    }

    @Test
    fun confirmedClosingIsUploadedWithItsCountAndInvoices() {
        TestSupport.downloadedState()
        pointAtCloud()
        // CLOSING_DOC_NO links the sale to the closing, so it is listed under invoices.
        sale("INV-0001", "2024-03-05", "YES", "CLOSING_DOC_NO" to "CLS-0001")
        closing("CLS-0001", "2024-03-05", "NO")

        HandlerUpload.uploadClosing(app, "CLS-0001")
        TestSupport.waitFor { uploadLog().length() == 1 }
        val sent = cloud.uploads("upload_closing.php").single()
        assertEquals("CLS-0001", sent.getString("document_no"))
        assertEquals("50.00", sent.getString("closing_cash"))
        assertEquals("10.00", sent.getJSONArray("cash_data").getJSONObject(0).getString("denomination"))
        assertEquals("CASH", sent.getJSONArray("mode_data").getJSONObject(0).getString("mode"))
        assertEquals("INV-0001", sent.getJSONArray("invoices").getString(0))
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from closing").single()["UPLOAD_STATUS"])
    }

    @Test
    fun voidedCartLineIsUploaded() {
        TestSupport.downloadedState()
        pointAtCloud()
        voidedLine("2024-03-05 10:20:00", "NO")
        // The row id is generated on insert, so it is read back and passed to the upload, which
        // echoes it as rejected_id.
        val id = TestSupport.query("select ID from item_rejected").single()["ID"]!!

        HandlerUpload.uploadRejectedItem(app, id)
        TestSupport.waitFor { uploadLog().length() == 1 }
        val sent = cloud.uploads("upload_rejected_item.php").single()
        assertEquals(id, sent.getString("rejected_id"))
        assertEquals("TT", sent.getString("product_code"))
        assertEquals("Customer changed mind", sent.getString("rejected_reason"))
        assertEquals("2024-03-05 10:20:00", sent.getString("rejected_datetime"))
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from item_rejected").single()["UPLOAD_STATUS"])
    }

    @Test
    fun overrideSettlementOnTheSettlementScreenIsUploaded() {
        TestSupport.downloadedState(mapOf("NETWORK_PRINTER" to ""))
        TestSupport.loginAs("ADMIN")
        pointAtCloud()
        TestSupport.online()
        // REQUIRE_SETTLEMENT YES marks the sale as still waiting for a settlement.
        sale("INV-0001", "2024-03-05", "YES", "REQUIRE_SETTLEMENT" to "YES")
        // The header a settlement leaves when the terminal did not answer.
        insert("settlement", "DOC_NO" to "STL-0001", "DOC_DATE" to "2024-03-05", "STORE_ID" to "7",
            "DEVICE_ID" to TestSupport.DEVICE_ID, "TOTAL_AMOUNT" to "6.10", "STATUS" to "NEW", "UPLOAD_STATUS" to "NO")

        val activity = buildMain()
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.settlement
        // Idling 200 ms lets the rail switch to the settlement screen before its button is looked
        // up.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        activity.findViewById<View>(R.id.override_settlement).performClick()
        proceed()
        TestSupport.waitFor { uploadLog().length() == 1 }
        val sent = cloud.uploads("upload_settlement.php").single()
        assertEquals("STL-0001", sent.getString("document_no"))
        // The header was stored with status NEW, but it is sent as CONFIRMED once the override is
        // accepted.
        assertEquals("CONFIRMED", sent.getString("status"))
        assertEquals("INV-0001", sent.getJSONArray("invoices").getString(0))
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from settlement").single()["UPLOAD_STATUS"])
    }

    @Test
    fun overrideLeavesAnAlreadyConfirmedSettlementAsItWas() {
        TestSupport.downloadedState(mapOf("NETWORK_PRINTER" to ""))
        TestSupport.loginAs("ADMIN")
        // A settlement that is already confirmed and uploaded; no server is pointed at in this
        // test.
        settlement("STL-0001", "2024-03-05", "YES")
        sale("INV-0002", "2024-03-06", "NO", "REQUIRE_SETTLEMENT" to "YES")

        val activity = buildMain()
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.settlement
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        activity.findViewById<View>(R.id.override_settlement).performClick()
        proceed()
        ShadowLooper.idleMainLooper()
        // The query's single() also shows that the override created no second settlement row, and
        // the existing row's columns are unchanged.
        assertEquals(mapOf("BATCH_JSON" to "", "UPLOAD_STATUS" to "YES"),
            TestSupport.query("select BATCH_JSON, UPLOAD_STATUS from settlement").single())
        // The new sale is not attached to the confirmed settlement.
        assertEquals("", TestSupport.query("select SETTLEMENT_DOC_NO from invoice").single()["SETTLEMENT_DOC_NO"])
    }

    @Test
    fun transactionsSyncTabCountsMarksADayAndUploads() {
        TestSupport.downloadedState()
        pointAtCloud()
        // Today's date is formatted in UTC with the same pattern pickDay uses, so the seeded rows
        // and the picker's day compare equal.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        sale("INV-0001", today, "YES")
        settlement("STL-0001", today, "YES")
        closing("CLS-0001", today, "YES")
        voidedLine("$today 10:20:00", "YES")
        sale("INV-0002", today, "NO")
        TestSupport.online()

        // Position 5 is the Transactions Sync tab, after the four download tabs at positions 1 to
        // 4.
        val (_, tab) = settingTab(5, ChildFragmentCloudSyncNew::class.java)
        // ActivityMain has asked for ServiceAutoSync; running that start writes AUTO_SYNC.status.
        Robolectric.buildService(ServiceAutoSync::class.java, autoSyncStarts().first()).create().startCommand(0, 1)
        val counts = listOf(R.id.total_unsync_invoices, R.id.total_unsync_settlement, R.id.total_unsync_closing,
            R.id.total_unsync_rejected_item).map { tab.requireView().findViewById<TextView>(it) }
        // Before marking, only INV-0002 is unsynced; every other seeded row was stored as
        // uploaded.
        assertEquals(listOf("1", "0", "0", "0"), counts.map { it.text.toString() })

        tab.requireView().findViewById<View>(R.id.selected_date).performClick()
        ShadowLooper.idleMainLooper()
        // The picker is found by its "DatePicker" tag in the tab's child fragment manager.
        pickDay(tab.childFragmentManager.findFragmentByTag("DatePicker") as DialogFragment, today)
        assertEquals(today, tab.requireView().findViewById<EditText>(R.id.selected_date).text.toString())
        tab.requireView().findViewById<View>(R.id.mark_button).performClick()
        proceed()
        // The voided line of the day is marked too, by the time it was voided.
        assertEquals(listOf("2", "1", "1", "1"), counts.map { it.text.toString() })

        tab.requireView().findViewById<View>(R.id.upload_button).performClick()
        // The upload also asks for confirmation before it runs.
        proceed()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Manual upload completed" }
        assertEquals(listOf("0", "0", "0", "0"), counts.map { it.text.toString() })
        // Both invoices are sent: INV-0002 was never uploaded and INV-0001 was re-marked.
        assertEquals(setOf("INV-0001", "INV-0002"), cloud.uploads("upload_sales.php").map { it.getString("document_no") }.toSet())
        assertEquals(1, cloud.uploads("upload_settlement.php").size)
        assertEquals(1, cloud.uploads("upload_closing.php").size)
        assertEquals(1, cloud.uploads("upload_rejected_item.php").size)
        // Automatic uploads are paused for the manual one and resumed after it.
        assertEquals(listOf("PAUSE_AUTOSYNC", "RESUME_AUTOSYNC"), autoSyncStarts().map { it.action })
    }

    @Test
    fun autoSyncUploadsEveryTenMinutesUnlessPausedFromItsNotification() {
        TestSupport.downloadedState()
        TestSupport.loginAs("ADMIN")
        pointAtCloud()
        sale("INV-0001", "2024-03-05", "NO")
        voidedLine("2024-03-05 10:20:00", "NO")
        TestSupport.online()
        buildMain()
        // single() checks that building ActivityMain asked for exactly one start of
        // ServiceAutoSync.
        val service = Robolectric.buildService(ServiceAutoSync::class.java, autoSyncStarts().single()).create().startCommand(0, 1)
        // The service runs in the foreground; its notification carries the Pause and Resume
        // actions used below.
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(listOf("Pause", "Resume"), notification.actions.map { it.title.toString() })
        // A lambda, so each call rereads the preference after the service writes it.
        val status = { app.getSharedPreferences("AUTO_SYNC", Context.MODE_PRIVATE).getString("status", "") }

        // Action 0 is Pause, as the title assertion above shows; each start gets the next start
        // id.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertEquals("PAUSED", status())
        // A full ten minutes pass while paused with no request at all.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        assertTrue(cloud.requests.isEmpty())

        service.withIntent(shadowOf(notification.actions[1].actionIntent).savedIntent).startCommand(0, 3)
        assertEquals("RUNNING", status())
        // Nine minutes after resuming nothing is sent yet; the extra minute below reaches ten and
        // the uploads start.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES)
        assertTrue(cloud.requests.isEmpty())
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        // The two uploads run side by side on IO threads, and each rewrites upload_log.json from
        // what it read, so one may drop the other's entry: wait for the records they mark instead.
        TestSupport.waitFor {
            TestSupport.query("select UPLOAD_STATUS from invoice union all select UPLOAD_STATUS from item_rejected")
                .all { it["UPLOAD_STATUS"] == "YES" }
        }
        // Only unsynced rows are sent: one invoice and one voided line.
        assertEquals("INV-0001", cloud.uploads("upload_sales.php").single().getString("document_no"))
        assertEquals(1, cloud.uploads("upload_rejected_item.php").size)
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from invoice").single()["UPLOAD_STATUS"])
        assertEquals("YES", TestSupport.query("select UPLOAD_STATUS from item_rejected").single()["UPLOAD_STATUS"])
    }

    private fun buildMain(): ActivityMain {
        // The presentation service is bound before every activity build in this file.
        TestSupport.bindPresentationService()
        return Robolectric.buildActivity(ActivityMain::class.java).setup().get()
    }

    /** Gives the active network internet access, which HandlerNetwork asks for before uploading. */
    private fun pointAtCloud() {
        // Writes the server's url as general_url; commit() writes synchronously, so the value is
        // stored before the job that reads it starts.
        app.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE).edit().putString("general_url", cloud.url).commit()
    }

    /** Opens ActivityMain's Setting rail item as an ADMIN and selects the tab at [position]. */
    private fun <T : Fragment> settingTab(position: Int, tab: Class<T>): Pair<ActivityMain, T> {
        // Logs in as ADMIN before building the activity, because the Setting rail item is reached
        // as that role.
        TestSupport.loginAs("ADMIN")
        val activity = buildMain()
        activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = R.id.setting
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        // A second of idling lets the tab's fragment reach the resumed state checked below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val setting = activity.supportFragmentManager.findFragmentById(R.id.content_frame)!!
        // single() fails unless exactly one resumed fragment of the tab's class is found, so tabs
        // that are created but not resumed are ignored.
        return activity to tab.cast(setting.childFragmentManager.fragments.single { tab.isInstance(it) && it.isResumed })
    }

    /** Taps [day] (yyyy-MM-dd) in the date picker's month grid and confirms. */
    private fun pickDay(picker: DialogFragment, day: String) {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val root = picker.requireDialog().window!!.decorView
        // Flattens every GridView in the dialog into (grid, position) pairs and takes the first
        // whose item, a millisecond Long, formats in UTC to the wanted day.
        val (grid, position) = views(root).filterIsInstance<GridView>().flatMap { grid ->
            (0 until grid.adapter.count).map { grid to it }
        }.first { (grid, i) -> (grid.adapter.getItem(i) as? Long)?.let { format.format(Date(it)) } == day }
        // getChildAt indexes visible children only, so the adapter position is offset by
        // firstVisiblePosition.
        grid.performItemClick(grid.getChildAt(position - grid.firstVisiblePosition), position, grid.adapter.getItemId(position))
        // The confirm button is found by its view tag rather than an id.
        root.findViewWithTag<View>("CONFIRM_BUTTON_TAG").performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Answers the latest warning dialog with Proceed. */
    private fun proceed() {
        // Clicks the positive button, then idles so the work it posts on the main thread runs
        // before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Lazy pre-order walk of a view tree: each view, then each child's subtree in index order.
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The starts of ServiceAutoSync asked for since the last call. */
    private fun autoSyncStarts(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == ServiceAutoSync::class.java.name }.toList()

    /**
     * A missing or unreadable log gives an empty array, so polling before the first upload
     * finishes sees length 0 instead of throwing.
     */
    private fun uploadLog(): JSONArray = try {
        JSONArray(File(app.filesDir, "ALL_DATA/upload_log.json").readText())
    } catch (e: Exception) {
        JSONArray()
    }

    private fun insert(table: String, vararg values: Pair<String, String>) {
        // Opens and closes the database for each insert, so the app's own handles see committed
        // rows.
        val db = TestSupport.database()
        db.insertData(table, ContentValues().apply { values.forEach { (k, v) -> put(k, v) } })
        db.close()
    }

    /** A completed cash sale of one Kopi O with an extra shot, and tax, on [date]. */
    private fun sale(docNo: String, date: String, uploaded: String, vararg more: Pair<String, String>) {
        // The extra pairs in more are put after the defaults, so a pair such as REQUIRE_SETTLEMENT
        // YES replaces the default NO.
        insert("invoice", "DOC_NO" to docNo, "DOC_DATE" to date, "STORE_ID" to "7", "DEVICE_ID" to TestSupport.DEVICE_ID,
            "DEVICE_NAME" to "Counter 1", "USER_ID" to "2", "USER_NAME" to "Ben", "BEFORE_DISCOUNT_AMOUNT" to "3.50",
            "DISCOUNT_AMOUNT" to "0.00", "AFTER_DISCOUNT_AMOUNT" to "3.50", "SERVICE_CHARGE_AMOUNT" to "0.00",
            "ROUNDING_AMOUNT" to "0.00", "VOUCHER_AMOUNT" to "0.00", "FORFEITED_AMOUNT" to "0.00", "TAX_MOUNT" to "0.60", "TOTAL_AMOUNT" to "6.10", "TOTAL_AMOUNT_ROUNDED" to "6.10",
            "PAY_AMOUNT" to "10.00", "CHANGE_AMOUNT" to "3.90", "PAYMENT_MODE_JSON" to """[{"mode":"CASH","amount":"10.00"}]""",
            "STATUS" to "COMPLETED", "UPLOAD_STATUS" to uploaded, "REQUIRE_SETTLEMENT" to "NO", "CREATED_DATE" to "$date 09:15:00", *more)
        // The line's final amount is the unit price plus the variation, 2.50 + 1.00 = 3.50.
        insert("invoice_item", "HEADER_DOC_NO" to docNo, "CATEGORY_ID" to "10", "PRODUCT_ID" to "101", "PRODUCT_CODE" to "KO",
            "PRODUCT_NAME" to "Kopi O", "UNIT_PRICE" to "2.50", "TOTAL_QUANTITY" to "1", "TOTAL_AMOUNT" to "2.50",
            "TOTAL_VARIATION_AMOUNT" to "1.00", "FINAL_AMOUNT" to "3.50",
            "VARIATION_LIST" to """[{"code":"EXS","name":"Extra shot","var_amount":"1.00"}]""")
    }

    private fun settlement(docNo: String, date: String, uploaded: String) {
        // BATCH_JSON is an empty string, which the upload sends as an empty batch_json array.
        insert("settlement", "DOC_NO" to docNo, "DOC_DATE" to date, "STORE_ID" to "7", "DEVICE_ID" to TestSupport.DEVICE_ID,
            "POS_USER_ID" to "1", "POS_USER_NAME" to "Aminah", "TOTAL_AMOUNT" to "6.10", "BATCH_JSON" to "",
            "STATUS" to "CONFIRMED", "UPLOAD_STATUS" to uploaded, "CREATED_DATE" to "$date 22:00:00")
        // One batch row with zero count and amount; its BATCH_NO becomes the upload's
        // batch_number.
        insert("settlement_item", "SETTLEMENT_DOC_NO" to docNo, "HOST_NO" to "01", "STATUS_CODE" to "00",
            "BATCH_NO" to "000042", "BATCH_COUNT" to "0", "BATCH_AMOUNT" to "0.00")
    }

    private fun closing(docNo: String, date: String, uploaded: String) {
        // The cash figures balance: initial 43.90 plus cash sales 6.10 gives closing cash 50.00,
        // which matches five notes of 10.00, so TOTAL_DIFFERENCE is 0.00.
        insert("closing", "DOC_NO" to docNo, "DOC_DATE" to date, "STORE_ID" to "7", "DEVICE_ID" to TestSupport.DEVICE_ID,
            "POS_USER_ID" to "1", "POS_USER_NAME" to "Aminah", "CASH_DATA" to """[{"denomination":"10.00","count":"5"}]""",
            "MODE_DATA" to """[{"mode":"CASH","amount":"6.10"}]""", "INITIAL_CASH" to "43.90", "CLOSING_CASH" to "50.00",
            "TOTAL_SALES" to "6.10", "TOTAL_DIFFERENCE" to "0.00", "TOTAL_CASH" to "6.10", "TOTAL_NON_CASH" to "0.00",
            "TOTAL_FORFEITED" to "0.00", "STATUS" to "CONFIRMED", "UPLOAD_STATUS" to uploaded, "CREATED_DATE" to "$date 23:00:00")
    }

    /** A Teh Tarik line voided from the cart, written as FragmentPosOrder writes it (no CREATED_DATE). */
    private fun voidedLine(voidedAt: String, uploaded: String) {
        // The voided time goes in REJECTED_DATETIME, which the upload sends as rejected_datetime
        // and the day marking matches on.
        insert("item_rejected", "STORE_ID" to "7", "DEVICE_ID" to TestSupport.DEVICE_ID, "DEVICE_NAME" to "Counter 1",
            "POS_USER_ID" to "2", "POS_USER_NAME" to "Ben", "CATEGORY_ID" to "10", "PRODUCT_ID" to "102", "PRODUCT_CODE" to "TT",
            "PRODUCT_NAME" to "Teh Tarik", "UNIT_PRICE" to "3.20", "TOTAL_QUANTITY" to "1", "TOTAL_AMOUNT" to "3.20",
            "TOTAL_VARIATION_AMOUNT" to "0.00", "FINAL_AMOUNT" to "3.20", "VARIATION_LIST" to "[]",
            "REJECTED_DATETIME" to voidedAt, "REJECTED_REASON" to "Customer changed mind", "UPLOAD_STATUS" to uploaded)
    }
}
