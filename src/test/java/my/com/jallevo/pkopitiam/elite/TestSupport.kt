/*
 * Sets up the state an activated device holds after a POS download, for Robolectric tests: tables
 * from ActivitySplash.TABLES, the setting and user rows, and JSON files under filesDir/ALL_DATA,
 * along with shadows for the network and the customer display service. downloadedState and loginAs
 * write that state before an activity starts, and waitFor and query let a test wait on the app's
 * work and read back what it wrote. Each helper opens its own HandlerDatabase through database()
 * and closes it again, so no connection outlives a call.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.ComponentName
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.security.MessageDigest

/**
 * The state a POS download leaves on an activated device (tables, the setting row, ALL_DATA files),
 * the bound customer display service, and waiting for the app's background work.
 */
object TestSupport {
    /**
     * Written both as the secure ANDROID_ID and as ACTIVATION_CODE and DEVICE_ID in the setting
     * row, so the two always agree.
     */
    const val DEVICE_ID = "a1b2c3d4e5f60718"
    /**
     * The plain passwords a test types; users.json and STALL_AUTHORIZE_PASSWORD hold only their
     * md5 hashes.
     */
    const val ADMIN_PASSWORD = "9999"
    const val CASHIER_PASSWORD = "1111"
    const val AUTHORIZER_PASSWORD = "5555"

    val context get() = RuntimeEnvironment.getApplication()

    /**
     * Lowercase hex of the digest, two digits per byte, so the result is always 32 characters;
     * "%02x" prints a negative byte as its unsigned value, so -1 becomes "ff".
     */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The app's database, with the tables the start creates. */
    fun database(): HandlerDatabase {
        val db = HandlerDatabase(context, context.getString(R.string.pos_db))
        for ((table, columns) in ActivitySplash.TABLES) {
            // Each table's columns come as one comma-separated string, and every column is typed
            // VARCHAR.
            db.createTable(table, HashMap(columns.split(",").associateWith { "VARCHAR" }))
        }
        return db
    }

    /** The row the activation and a POS download write; [overrides] replace single columns. */
    fun settingRow(overrides: Map<String, String> = emptyMap()): Map<String, String> = mapOf(
        "ACTIVATION_CODE" to DEVICE_ID, "DEVICE_ID" to DEVICE_ID, "STALL_ID" to "7", "DEVICE_NAME" to "Counter 1",
        "MAIN_PRINTER_TYPE" to "NETWORK", "BLUETOOTH_PRINTER" to "", "NETWORK_PRINTER" to "127.0.0.1",
        "PRINT_NO_OF_COPIES" to "1", "BLUETOOTH_PRINT_JOB_ORDER" to "NO", "POS_IP_ADDRESS" to "127.0.0.1",
        "POS_PORT" to "8800", "PAYSYS_IP_ADDRESS" to "127.0.0.1", "PAYSYS_PORT" to "1",
        "NETWORK_PRINTER_LIST" to "[]", "STALL_CODE" to "KP01", "STALL_NAME" to "Kopi Corner",
        "STALL_ADDRESS" to "1 Jalan Kopi\\nKuala Lumpur", "STALL_CONTACT" to "03-1234567",
        "STALL_EMAIL" to "owner@stall.test", "STALL_REGISTRATION_NO" to "REG-1",
        "STALL_TAX_APPLIED" to "NO", "STALL_TAX_PERCENTAGE" to "0.00", "STALL_SC_APPLIED" to "NO",
        "STALL_SC_PERCENTAGE" to "0.00", "STALL_DEFAULT_DISCOUNT" to "0.00",
        "STALL_AUTHORIZE_PASSWORD" to md5(AUTHORIZER_PASSWORD),
        "STALL_CUTOFF_TIME_START" to "00:00:00", "STALL_CUTOFF_TIME_END" to "23:59:59"
    ) + overrides

    /**
     * Sets all seven keys alike, to YES when granted and NO otherwise; a test that needs a mixed
     * list has to build its own JSONObject.
     */
    fun accessList(granted: Boolean): JSONObject = JSONObject().apply {
        for (key in listOf("VIEW_DASHBOARD", "VIEW_INVOICE_LIST", "VIEW_SETTLEMENT", "VIEW_SHIFT_CLOSING",
                "VIEW_REPORTS", "VIEW_GENERAL", "VIEW_DASHBOARD_AMOUNT_FIGURE")) put(key, if (granted) "YES" else "NO")
    }

    /**
     * What activation plus a POS download leave: the setting row, users.json, the catalogue,
     * vouchers, table tags and advertisements.
     */
    fun downloadedState(setting: Map<String, String> = emptyMap()) {
        // Repeated here so that a test which skips StartApp's setup still gets the same device id.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // A device has shared storage; ActivityMain asks Environment.isExternalStorageManager about it.
        ShadowEnvironment.addExternalDir("storage")
        val db = database()
        // Clearing the table first keeps exactly one setting row, even when this is called twice
        // in a test.
        db.deleteAll("setting")
        db.insertData("setting", ContentValues().apply { settingRow(setting).forEach { (k, v) -> put(k, v) } })
        db.close()
        // Both users get full access, so the admin and the cashier differ only in position and
        // password.
        val users = JSONArray()
            .put(JSONObject().put("id", "1").put("name", "Aminah").put("password", md5(ADMIN_PASSWORD))
                .put("position", "ADMIN").put("access_list", accessList(true)))
            .put(JSONObject().put("id", "2").put("name", "Ben").put("password", md5(CASHIER_PASSWORD))
                .put("position", "CASHIER").put("access_list", accessList(true)))
        writeAllData("users.json", users.toString())
        writeAllData("categories.json", JSONArray()
            .put(JSONObject().put("id", "10").put("code", "DRK").put("name", "Drinks"))
            .put(JSONObject().put("id", "20").put("code", "FD").put("name", "Food")).toString())
        val variations = JSONArray()
            .put(JSONObject().put("category", "ADDON").put("code", "EXS").put("name", "Extra shot").put("price", "1.00"))
            .put(JSONObject().put("category", "INSTRUCTION").put("code", "LS").put("name", "Less sugar").put("price", "0.00"))
        // Products are grouped under category ids, and the keys "10" and "20" match the ids in
        // categories.json.
        writeAllData("products.json", JSONObject()
            .put("10", JSONArray()
                .put(JSONObject().put("id", "101").put("code", "KO").put("name", "Kopi O").put("price", "2.50").put("variation_list", variations))
                .put(JSONObject().put("id", "102").put("code", "TT").put("name", "Teh Tarik").put("price", "3.20").put("variation_list", JSONArray())))
            .put("20", JSONArray()
                .put(JSONObject().put("id", "201").put("code", "RB").put("name", "Roti Bakar").put("price", "4.00").put("variation_list", JSONArray())))
            .toString())
        writeAllData("vouchers.json", JSONArray()
            .put(JSONObject().put("id", "1").put("code", "V5").put("name", "Voucher RM5").put("type", "CASH").put("group", "Promo").put("amount", "5.00"))
            .toString())
        writeAllData("table_tags.json", JSONArray()
            .put(JSONObject().put("id", "1").put("code", "T1").put("name", "Table 1"))
            .put(JSONObject().put("id", "2").put("code", "T2").put("name", "Table 2")).toString())
        // advertising.json holds a list of Base64 images, here the single pixel.
        writeAllData("advertising.json", JSONArray().put(PIXEL_PNG).toString())
    }

    fun writeAllData(name: String, content: String) {
        // mkdirs creates ALL_DATA if it is missing, and writeText replaces any earlier file of the
        // same name.
        File(context.filesDir, "ALL_DATA").apply { mkdirs() }.resolve(name).writeText(content)
    }

    /** Writes the logged-in user row as ActivityLogin does. */
    fun loginAs(position: String = "ADMIN", access: JSONObject = accessList(true), name: String = "Aminah", id: String = "1") {
        val db = database()
        // Clearing the table first leaves one logged-in user, so a second loginAs switches users
        // rather than adding one.
        db.deleteAll("user")
        db.insertData("user", ContentValues().apply {
            put("NAME", name); put("USER_ID", id); put("U_POSITION", position); put("ACCESS_LIST", access.toString())
        })
        db.close()
    }

    /** The stall's network has internet access, which uploads and cashless checkout ask HandlerNetwork for. */
    fun online() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is set on whatever network is active, so HandlerNetwork's check of the
        // active network sees internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Robolectric binds services with no component name; give it the one a device gives. */
    fun bindPresentationService() {
        // The binder comes from a real created service instance, and binding to the component
        // hands it to the caller as a device would.
        val binder = Robolectric.buildService(ScreenPresentationService::class.java).create().get().onBind(null)
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, ScreenPresentationService::class.java), binder)
    }

    /** Runs the main looper until [done] holds, letting coroutines on other threads finish. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs the posted main-thread work before done is checked, so a condition
            // that already holds still costs one idle pass.
            ShadowLooper.idleMainLooper()
            if (done()) return
            // check throws IllegalStateException once the deadline passes; with the default 10000
            // ms and 20 ms sleeps, that allows at most about 500 rounds.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    fun query(sql: String): List<Map<String, String>> {
        val db = database()
        // Each row maps every column name to its string value, with SQL NULL read as "". use
        // closes the cursor before the database is closed.
        val rows = db.getData(sql).use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { col -> c.getString(c.getColumnIndexOrThrow(col)) ?: "" } else null }.toList()
        }
        db.close()
        return rows
    }

    /** A 1x1 PNG, Base64, as advertising.json holds images. */
    const val PIXEL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
}
