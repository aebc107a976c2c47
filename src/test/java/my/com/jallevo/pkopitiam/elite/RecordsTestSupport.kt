/*
 * Shared fixtures for the records tests. They seed invoice rows in checkout's shape, log a user
 * in, and build ActivityMain at a chosen rail item. The last built activity is kept in
 * mainController so a test can recreate it. Row builders write through TestSupport.database and
 * read back through TestSupport.query, and click fails the test on a view a user could not press.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import com.google.android.material.navigationrail.NavigationRailView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * What the records tests share: the main screen at a rail item, clicks that honour a disabled
 * button, and invoice rows in the form checkout leaves them.
 */
object RecordsTestSupport {
    /**
     * Both dates use the yyyy-MM-dd form that invoice takes as DOC_DATE from the first 10
     * characters of the created time. Yesterday is the current time less 86,400,000 ms, which is
     * 24 hours.
     */
    val today: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val yesterday: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000))

    /**
     * Replaced on each openMain call, and usable only after one.
     */
    lateinit var mainController: ActivityController<ActivityMain>

    /** Logs [position] in and opens the main screen, then the rail item [railId] if given. */
    fun openMain(railId: Int? = null, setting: Map<String, String> = emptyMap(), position: String = "ADMIN",
                 access: JSONObject = TestSupport.accessList(true)): ActivityMain {
        // Settings, login, preferences and connectivity are all set before the activity is built,
        // because it reads them during setup.
        TestSupport.downloadedState(setting)
        // ADMIN logs in as Aminah with id 1; any other position logs in as Ben with id 2, the same
        // user that invoice writes on each row.
        TestSupport.loginAs(position, access, name = if (position == "ADMIN") "Aminah" else "Ben", id = if (position == "ADMIN") "1" else "2")
        // Uploads go to a closed loopback port, so they fail at once instead of looking up a host.
        TestSupport.context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE).edit()
            .putString("general_url", "http://127.0.0.1:1/").commit()
        TestSupport.bindPresentationService()
        TestSupport.online()
        mainController = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val activity = mainController.get()
        if (railId != null) {
            activity.findViewById<NavigationRailView>(R.id.navigation_rail).selectedItemId = railId
        }
        // Runs work posted within the next 200 ms, so the selected screen has loaded its rows
        // before it is returned.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        return activity
    }

    /**
     * Fails unless exactly one fragment of type T is attached to the activity.
     */
    inline fun <reified T : Fragment> ActivityMain.screen(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** Clicks [view] as a finger would: only while it is enabled and shown. */
    fun click(view: View) {
        assertTrue("${view.resources.getResourceEntryName(view.id)} is disabled", view.isEnabled && view.isShown)
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The view [id] of a screen itself, not of one of its list rows, which reuse ids such as total_amount. */
    fun <T : View> View.outsideLists(id: Int): T {
        // Searches depth first and returns the first match, never descending into a RecyclerView,
        // so row views with the same id are skipped.
        fun search(view: View): View? = when {
            view.id == id -> view
            view is ViewGroup && view !is RecyclerView -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        return search(this) as T
    }

    /**
     * The cash entry carries an empty payment_info_list. The card entry holds one trace record,
     * and the voucher entry holds one voucher record.
     */
    fun cashPayment(pay: String, change: String): JSONObject = JSONObject()
        .put("payment_type", "CASH").put("payment_name", "Cash").put("payment_amount", pay)
        .put("payment_change_amount", change).put("payment_forfeited_amount", "0.00").put("payment_cashless_type", "")
        .put("payment_datetime", "$today 09:00:00").put("payment_info_list", "").put("payment_status", "APPROVED")

    fun cardPayment(amount: String, trace: String): JSONObject = JSONObject()
        .put("payment_type", "CASHLESS").put("payment_name", "Cashless").put("payment_amount", amount)
        .put("payment_change_amount", "0.00").put("payment_forfeited_amount", "0.00").put("payment_cashless_type", "CARD")
        .put("payment_datetime", "$today 09:00:00").put("payment_status", "APPROVED")
        .put("payment_info_list", JSONArray().put(JSONObject().put("transaction_trace", trace).put("host_no", "01").put("card_type_name", "Visa")))

    fun voucherPayment(amount: String): JSONObject = JSONObject()
        .put("payment_type", "VOUCHER").put("payment_name", "Voucher(s)").put("payment_amount", amount)
        .put("payment_change_amount", "0.00").put("payment_forfeited_amount", "0.00").put("payment_cashless_type", "")
        .put("payment_datetime", "$today 09:00:00").put("payment_status", "APPROVED")
        .put("payment_info_list", JSONArray().put(JSONObject().put("voucher_code", "V5").put("voucher_name", "Voucher RM5").put("voucher_ref_no", "R1")))

    /**
     * An invoice as checkout writes it, with one Kopi O line per invoice; [cashless] sets
     * REQUIRE_SETTLEMENT 'YES' as an approved card sale does. Returns its ID.
     */
    fun invoice(
        docNo: String, created: String, total: String, pay: String = total, change: String = "0.00",
        voucher: String = "0.00", forfeited: String = "0.00", cashless: Boolean = false, status: String = "COMPLETED",
        payments: JSONArray = JSONArray().put(if (cashless) cardPayment(pay, "000042") else cashPayment(pay, change)),
        extra: Map<String, String> = emptyMap()
    ): String {
        // By default the payments are one card entry for the paid amount with trace 000042, or one
        // cash entry with pay and change. Both default to an unpaid-for extra amount of 0.00.
        val db = TestSupport.database()
        db.insertData("invoice", ContentValues().apply {
            put("DOC_NO", docNo); put("DOC_DATE", created.take(10)); put("CREATED_DATE", created)
            put("STORE_ID", "7"); put("DEVICE_ID", TestSupport.DEVICE_ID); put("DEVICE_NAME", "Counter 1")
            put("USER_ID", "2"); put("USER_NAME", "Ben"); put("BEFORE_DISCOUNT_AMOUNT", total)
            put("DISCOUNT_BY_PERCENTAGE", "0.00"); put("DISCOUNT_BY_AMOUNT", "0.00"); put("DISCOUNT_AMOUNT", "0.00")
            put("AFTER_DISCOUNT_AMOUNT", total); put("SERVICE_CHARGE_AMOUNT", "0.00"); put("TAX_MOUNT", "0.00")
            put("TOTAL_AMOUNT", total); put("ROUNDING_AMOUNT", "0.00"); put("TOTAL_AMOUNT_ROUNDED", total)
            put("VOUCHER_AMOUNT", voucher); put("PAY_AMOUNT", pay); put("CHANGE_AMOUNT", change)
            put("FORFEITED_AMOUNT", forfeited); put("PAYMENT_MODE_JSON", payments.toString()); put("STATUS", status)
            put("UPLOAD_STATUS", "NO"); put("REQUIRE_SETTLEMENT", if (cashless) "YES" else "")
            // Extra columns are applied last, so they can set closing or settlement numbers or
            // replace any column above.
            extra.forEach { (k, v) -> put(k, v) }
        })
        // Every invoice gets the same single line, whatever its total: two Kopi O at 2.50 with one
        // extra shot.
        db.insertData("invoice_item", ContentValues().apply {
            put("HEADER_DOC_NO", docNo); put("PRODUCT_CODE", "KO"); put("PRODUCT_NAME", "Kopi O"); put("UNIT_PRICE", "2.50")
            put("TOTAL_QUANTITY", "2"); put("TOTAL_AMOUNT", "5.00"); put("REMARK", "less ice")
            put("VARIATION_LIST", JSONArray().put(JSONObject().put("var_name", "Extra shot").put("var_quantity", "1").put("var_amount", "1.00")).toString())
        })
        db.close()
        // Reads the new row's ID back by document number. single fails if two invoices share a
        // DOC_NO.
        return TestSupport.query("select ID from invoice where DOC_NO = '$docNo'").single().getValue("ID")
    }

    /**
     * Returns the one invoice row with this DOC_NO as a column-to-text map, and fails if there is
     * none or more than one.
     */
    fun invoiceRow(docNo: String): Map<String, String> = TestSupport.query("select * from invoice where DOC_NO = '$docNo'").single()
}
