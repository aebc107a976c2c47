/*
 * Splash screen logic runs in a fixed order. onCreate first sets up handlerHelper and
 * splashStatus, which retrieveDataAsync later reads. It then builds the schema and reads the
 * setting row on the main thread before it picks a route. The network round trip runs on an IO
 * coroutine that hops back to the UI thread to leave. Every route ends in openActivity, so the
 * splash is always finished and never stays on the back stack.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDocument
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * The launcher, and where the app restarts. It creates the tables of the R.string.pos_db database,
 * then routes: without a setting row the device is not activated and goes to ActivityActivation;
 * an activated device downloads its POS setting (sync_data.php with args POS) and goes to
 * ActivityLogin. A refused download removes the setting row and returns to ActivityActivation; an
 * unreachable server keeps the stored setting.
 */
class ActivitySplash : BaseActivity() {
    /**
     * BaseActivity inflates the screen from this layout id.
     */
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_splash
    }

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var splashStatus: TextView

    /**
     * The tables must exist before the setting query below, because a fresh install has no setting
     * table until the loop creates it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handlerHelper = HandlerHelper(this, this)
        splashStatus = findViewById(R.id.splash_status)

        val posDbName = getString(R.string.pos_db)
        val posDB = handlerHelper.getDatabase(posDbName)
        // createTable adds ID, CREATED_DATE and MODIFIED_DATE itself, and leaves existing tables as they are.
        for ((tableName, columns) in TABLES) {
            val columnNames = HashMap<String, String>()
            columns.split(",").forEach { columnNames[it] = "VARCHAR" }
            posDB.createTable(tableName, columnNames)
        }

        var deviceId = ""
        var stallId = ""
        // The device counts as activated when the setting table has at least one row; only the
        // first row's DEVICE_ID and STALL_ID are read.
        val settingCursor = posDB.getData("select * from setting")
        val activated = settingCursor.moveToFirst()
        if (activated) {
            deviceId = settingCursor.getString(settingCursor.getColumnIndexOrThrow("DEVICE_ID"))
            stallId = settingCursor.getString(settingCursor.getColumnIndexOrThrow("STALL_ID"))
        }
        settingCursor.close()
        // The database is closed before the async call, which opens its own handle only when it
        // has to clear the setting.
        handlerHelper.closeDatabase(posDbName)

        if (activated) {
            retrieveDataAsync(deviceId, stallId)
        } else {
            openActivity(ActivityActivation::class.java)
        }
    }

    /**
     * Posts the stored device and stall ids to the server, then routes by the activation status in
     * the reply.
     */
    private fun retrieveDataAsync(deviceId: String, stallId: String) {
        splashStatus.text = "Synchronizing setting..."

        val sharedPreference = getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        // The parts are joined with no separator, so the stored or default base URL and API
        // version must each end with their own slash. The preference values win over the string
        // resources when present.
        val url = sharedPreference.getString("general_url", resources.getString(R.string.url_address)) +
                sharedPreference.getString("api_version", resources.getString(R.string.url_version)) +
                "sync_data.php"

        val postData = JSONObject()
        postData.put("device_id", deviceId)
        postData.put("stall_id", stallId)
        postData.put("args", "POS")

        // The work runs off the main thread because httpPost is network I/O; every screen change
        // inside is posted back with runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            val response = handlerHelper.api.httpPost(url, postData)
            try {
                // Only the second element of httpPost's result is parsed. A reply that is not
                // JSON, or that lacks activation or status, throws JSONException and falls through
                // to the login route with the stored setting kept.
                val responseMainObj = JSONObject(response[1])
                val activation = responseMainObj.getJSONObject("activation")
                // Only the exact string "YES" counts as still active; any other status, including
                // lowercase, is treated as a refusal.
                if (activation.getString("status") == "YES") {
                    HandlerDocument.writePosSetting(this@ActivitySplash, responseMainObj.getJSONObject("all_data"))
                } else {
                    val posDbName = getString(R.string.pos_db)
                    // Clearing every setting row makes the next launch take the not-activated
                    // branch in onCreate.
                    handlerHelper.getDatabase(posDbName).deleteAll("setting")
                    handlerHelper.closeDatabase(posDbName)
                    runOnUiThread {
                        Toast.makeText(this@ActivitySplash, activation.getString("message"), Toast.LENGTH_SHORT).show()
                        openActivity(ActivityActivation::class.java)
                    }
                    // Ends the coroutine here so the login route below runs only for an active or
                    // unparsed reply.
                    return@launch
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            runOnUiThread {
                openActivity(ActivityLogin::class.java)
            }
        }
    }

    /**
     * finish() removes the splash, so Back from the opened screen does not return here.
     */
    private fun openActivity(activityClass: Class<*>) {
        startActivity(Intent(this, activityClass))
        finish()
    }

    /**
     * The test for this screen also reads these keys to check that every table was created.
     */
    companion object {
        /**
         * The tables of R.string.pos_db and the columns the app reads and writes in them.
         */
        val TABLES = mapOf(
            "setting" to "ACTIVATION_CODE,DEVICE_ID,STALL_ID,DEVICE_NAME,MAIN_PRINTER_TYPE,BLUETOOTH_PRINTER," +
                    "NETWORK_PRINTER,PRINT_NO_OF_COPIES,BLUETOOTH_PRINT_JOB_ORDER,POS_IP_ADDRESS,POS_PORT," +
                    "PAYSYS_IP_ADDRESS,PAYSYS_PORT,NETWORK_PRINTER_LIST,STALL_CODE,STALL_NAME,STALL_ADDRESS," +
                    "STALL_CONTACT,STALL_EMAIL,STALL_REGISTRATION_NO,STALL_TAX_APPLIED,STALL_TAX_PERCENTAGE," +
                    "STALL_SC_APPLIED,STALL_SC_PERCENTAGE,STALL_DEFAULT_DISCOUNT,STALL_AUTHORIZE_PASSWORD," +
                    "STALL_CUTOFF_TIME_START,STALL_CUTOFF_TIME_END",
            "user" to "NAME,USER_ID,U_POSITION,ACCESS_LIST",
            "invoice" to "DOC_NO,DOC_DATE,STORE_ID,DEVICE_ID,DEVICE_NAME,USER_ID,USER_NAME,TABLE_BUZZER," +
                    "BEFORE_DISCOUNT_AMOUNT,DISCOUNT_BY_PERCENTAGE,DISCOUNT_BY_AMOUNT,DISCOUNT_AMOUNT," +
                    "AFTER_DISCOUNT_AMOUNT,SERVICE_CHARGE_AMOUNT,TAX_MOUNT,TOTAL_AMOUNT,ROUNDING_AMOUNT," +
                    "TOTAL_AMOUNT_ROUNDED,VOUCHER_AMOUNT,PAY_AMOUNT,CHANGE_AMOUNT,FORFEITED_AMOUNT,ITEM_JSON," +
                    "PAYMENT_MODE_JSON,STATUS,UPLOAD_STATUS,REQUIRE_SETTLEMENT,SETTLEMENT_DOC_NO,CLOSING_DOC_NO," +
                    "REJECTED_REMARK",
            "invoice_item" to "HEADER_DOC_NO,CATEGORY_ID,PRODUCT_ID,PRODUCT_CODE,PRODUCT_NAME,UNIT_PRICE," +
                    "TOTAL_QUANTITY,TOTAL_AMOUNT,TOTAL_VARIATION_AMOUNT,FINAL_AMOUNT,REMARK,VARIATION_LIST",
            "settlement" to "DOC_NO,DOC_DATE,STORE_ID,DEVICE_ID,DEVICE_NAME,POS_USER_ID,POS_USER_NAME,TOTAL_AMOUNT," +
                    "BATCH_JSON,STATUS,UPLOAD_STATUS",
            "settlement_item" to "SETTLEMENT_DOC_NO,RESPONSE,HOST_NO,STATUS_CODE,BATCH_NO,BATCH_COUNT,BATCH_AMOUNT",
            "closing" to "DOC_NO,DOC_DATE,STORE_ID,DEVICE_ID,DEVICE_NAME,POS_USER_ID,POS_USER_NAME,CASH_DATA," +
                    "MODE_DATA,INITIAL_CASH,CLOSING_CASH,TOTAL_SALES,TOTAL_DIFFERENCE,TOTAL_CASH,TOTAL_NON_CASH," +
                    "TOTAL_FORFEITED,STATUS,UPLOAD_STATUS",
            "item_rejected" to "STORE_ID,DEVICE_ID,DEVICE_NAME,POS_USER_ID,POS_USER_NAME,CATEGORY_ID,PRODUCT_ID," +
                    "PRODUCT_CODE,PRODUCT_NAME,UNIT_PRICE,TOTAL_QUANTITY,TOTAL_AMOUNT,TOTAL_VARIATION_AMOUNT," +
                    "FINAL_AMOUNT,REMARK,VARIATION_LIST,REJECTED_DATETIME,REJECTED_REASON,UPLOAD_STATUS",
            "paysys_log" to "DOC_TYPE,DOC_NO,LOG,STORE_ID,DEVICE_ID,DEVICE_NAME,POS_USER_ID,POS_USER_NAME,UPLOAD_STATUS"
        )
    }
}
