/*
 * Gathers point-of-sale records from the local database into JSON request bodies and hands each
 * body to a sender that runs on a background IO coroutine. It also reads and writes text files
 * under the app's internal files directory. Every upload method follows the same path: build the
 * endpoint address from the GENERAL_SETTING preferences, query the header row by its key, attach
 * child rows and pending payment logs as JSON arrays, log the body, then launch the matching send
 * call. All database reading happens on the calling thread, and only the send step runs in the
 * coroutine, which receives the same database handler that built the body. The bulk method
 * collects each eligible invoice into a map keyed by row ID before one coroutine sends them
 * together.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.Context
import android.util.Base64
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields, so calls share no state except the database they open. Each upload method creates
 * its own HandlerDatabase and its own CoroutineScope.
 */
object HandlerUpload {
    /**
     * Builds one invoice body for docNo and sends it in the background. Only the first row
     * matching DOC_NO is used. If the cursor is null or no row matches, postData stays empty and
     * invoiceID stays "0", yet the send is still launched with those values. Nothing is returned,
     * so the caller learns nothing of the outcome.
     */
    fun uploadSales(context: Context, docNo: String) {
        val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        // The base address and the version each come from preferences, with a string resource as
        // fallback. They are joined with no separator, so each stored part must end with its own
        // slash: base "B/" and version "V/" give "B/V/upload_sales.php".
        val urlStr = sharedPreference.getString(
            "general_url",
            context.resources.getString(R.string.url_address)
        ).plus(
            sharedPreference.getString(
                "api_version",
                context.resources.getString(R.string.url_version)
            )
        ).plus("upload_sales.php")


        // Gets keys only while the invoice cursor is on a matching row; otherwise it stays an
        // empty object and is sent that way.
        val postData = JSONObject()


        // Defaults to "0" so the send call still has an ID when no invoice row is found.
        var invoiceID = "0"
        // The database name comes from a string resource, and each upload method opens the
        // database by this same name.
        val posDb = context.resources.getString(R.string.pos_db)
        val handlerDatabase = HandlerDatabase(context, posDb)
        // Single quotes in docNo are doubled so the value stays one SQL string literal: A'1
        // becomes 'A''1'.
        val invoiceCursor = handlerDatabase.getData(
            "select * from invoice where DOC_NO = '" + docNo.replace("'", "''") + "' "
        )
        // A null cursor skips the whole block, so nothing is read and nothing needs closing.
        if (invoiceCursor != null) {
            // An empty result is skipped here, leaving postData empty.
            if (invoiceCursor.count > 0) {
                if (invoiceCursor.moveToFirst()) {
                    // ID is kept out of the body; it is only handed to sendSales alongside it.
                    invoiceID =
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID"))
                    // Each value is copied in the cursor's string form. For a SQL NULL column
                    // getString gives null, and org.json's put with a null value removes the key,
                    // so null columns are left out of the body rather than sent as JSON null.
                    postData.put(
                        "created_date",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CREATED_DATE"))
                    )
                    postData.put(
                        "document_no",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO"))
                    )
                    postData.put(
                        "document_date",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_DATE"))
                    )
                    postData.put(
                        "store_id", invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow("STORE_ID")
                        )
                    )
                    postData.put(
                        "device_id", invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow("DEVICE_ID")
                        )
                    )
                    postData.put(
                        "device_name", invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow("DEVICE_NAME")
                        )
                    )
                    // Invoice rows store the user in USER_ID and USER_NAME, while paysys_log rows
                    // use POS_USER_ID and POS_USER_NAME for the same body keys.
                    postData.put(
                        "pos_user_id", invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow("USER_ID")
                        )
                    )
                    postData.put(
                        "pos_user_name",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("USER_NAME"))
                    )
                    postData.put(
                        "status", invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow("STATUS")
                        )
                    )
                    // Amounts travel as the stored text, not as JSON numbers; nothing here rounds
                    // or formats them.
                    postData.put(
                        "before_discount_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT"))
                    )
                    postData.put(
                        "discount_by_percentage",
                        invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow(
                                "DISCOUNT_BY_PERCENTAGE"
                            )
                        )
                    )
                    postData.put(
                        "discount_by_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DISCOUNT_BY_AMOUNT"))
                    )
                    postData.put(
                        "discount_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DISCOUNT_AMOUNT"))
                    )
                    postData.put(
                        "after_discount_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("AFTER_DISCOUNT_AMOUNT"))
                    )
                    postData.put(
                        "service_charge_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT"))
                    )
                    // The body key tax_amount is read from the column named TAX_MOUNT. The two
                    // names differ, so renaming either side means changing this line.
                    postData.put(
                        "tax_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TAX_MOUNT"))
                    )
                    postData.put(
                        "total_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                    )
                    postData.put(
                        "rounding_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ROUNDING_AMOUNT"))
                    )
                    // The key total_rounded_amount is fed by the column TOTAL_AMOUNT_ROUNDED,
                    // again under a different name.
                    postData.put(
                        "total_rounded_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED"))
                    )
                    postData.put(
                        "voucher_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("VOUCHER_AMOUNT"))
                    )
                    postData.put(
                        "pay_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                    )
                    postData.put(
                        "change_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CHANGE_AMOUNT"))
                    )
                    postData.put(
                        "forfeited_amount",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT"))
                    )
                    postData.put(
                        "table_buzzer",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TABLE_BUZZER"))
                    )

                    postData.put(
                        "rejected_remark",
                        invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("REJECTED_REMARK"))
                    )

                    // PAYMENT_MODE_JSON must hold JSON array text. Parsing it here makes it travel
                    // as a nested array, not a quoted string. Malformed text throws JSONException,
                    // which nothing here catches, so the method throws before any coroutine is
                    // launched.
                    val paymentModeJson = JSONArray(
                        invoiceCursor.getString(
                            invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON")
                        )
                    )
                    postData.put("payment_mode_json", paymentModeJson)


                    // Collects one object per invoice_item row, in cursor order.
                    val itemArray = JSONArray()

                    // The header DOC_NO is read again from the invoice cursor, which must still be
                    // on its row; that is why invoiceCursor is closed only after all child
                    // queries.
                    val headerCls =
                        "HEADER_DOC_NO = '" + invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO")).replace("'", "''") + "' "
                    // Items link to their invoice through HEADER_DOC_NO.
                    val itemCursor =
                        handlerDatabase.getData("select * from invoice_item where $headerCls")
                    if (itemCursor != null) {
                        // With no item rows moveToFirst is false and itemArray stays empty, so an
                        // invoice with no items is still sent with item_json as [].
                        if (itemCursor.moveToFirst()) {
                            do {
                                val item = JSONObject()
                                item.put(
                                    "category_id",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("CATEGORY_ID"))
                                )
                                item.put(
                                    "product_id",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_ID"))
                                )
                                item.put(
                                    "product_code",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_CODE"))
                                )
                                item.put(
                                    "product_name",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_NAME"))
                                )
                                item.put(
                                    "unit_price",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("UNIT_PRICE"))
                                )
                                item.put(
                                    "total_quantity",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("TOTAL_QUANTITY"))
                                )
                                item.put(
                                    "total_amount",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                                )
                                item.put(
                                    "total_variation_amount",
                                    itemCursor.getString(
                                        itemCursor.getColumnIndexOrThrow(
                                            "TOTAL_VARIATION_AMOUNT"
                                        )
                                    )
                                )
                                item.put(
                                    "final_amount",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("FINAL_AMOUNT"))
                                )
                                item.put(
                                    "remark",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK"))
                                )


                                // VARIATION_LIST is parsed like the payment modes, so each stored
                                // value must be JSON array text. One bad value in any item aborts
                                // the whole upload with JSONException.
                                val itemVariationArray = JSONArray(
                                    itemCursor.getString(
                                        itemCursor.getColumnIndexOrThrow(
                                            "VARIATION_LIST"
                                        )
                                    )
                                )

                                item.put("variations_json", itemVariationArray)

                                itemArray.put(item)
                            } while (itemCursor.moveToNext())
                        }
                    }
                    // The item cursor is closed before the log query opens another one.
                    itemCursor!!.close()

                    // Added after the loop, so the key is present even when the array is empty.
                    postData.put("item_json", itemArray)

                    val logArray = JSONArray()
                    // Only payment-system log rows for this document whose UPLOAD_STATUS is not
                    // 'YES' are picked. In SQL a NULL UPLOAD_STATUS makes the <> test unknown, so
                    // such rows are left out as well.
                    val paysysWhere =
                        "DOC_NO = '" + invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO")).replace("'", "''") + "' and UPLOAD_STATUS <> 'YES' "
                    val paysysCursor =
                        handlerDatabase.getData("select * from paysys_log where $paysysWhere")
                    if (paysysCursor != null) {
                        if (paysysCursor.moveToFirst()) {
                            do {
                                val logObject = JSONObject()
                                logObject.put(
                                    "doc_type",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DOC_TYPE"))
                                )
                                logObject.put(
                                    "doc_no",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DOC_NO"))
                                )
                                // LOG is sent here as raw text; uploadAllData instead strips
                                // quotes from the same column and Base64-encodes it.
                                logObject.put(
                                    "log",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("LOG"))
                                )
                                logObject.put(
                                    "store_id",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("STORE_ID"))
                                )
                                logObject.put(
                                    "device_id",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DEVICE_ID"))
                                )
                                logObject.put(
                                    "device_name",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                                )
                                logObject.put(
                                    "pos_user_id",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("POS_USER_ID"))
                                )
                                logObject.put(
                                    "pos_user_name",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("POS_USER_NAME"))
                                )

                                logArray.put(logObject)

                            } while (paysysCursor.moveToNext())

                        }
                    }
                    paysysCursor!!.close()

                    // An invoice with no pending logs is sent with log_json as [].
                    postData.put("log_json", logArray)
                    // The complete body, with every amount and log text, is written to the log at
                    // warning level under the tag JSON.
                    Log.w("JSON", postData.toString())
                }
            }
            // Closed last because the child queries above read DOC_NO from this cursor.
            invoiceCursor.close()
        }

        // A fresh scope is made on each call and is not stored, so the launched job cannot be
        // cancelled from here and can outlive the caller. The database reads above are already
        // finished by this point, so only the send runs on the IO pool.
        val mainScope = CoroutineScope(Dispatchers.IO)
        mainScope.launch(Dispatchers.IO) {
            // Receives the same handlerDatabase used above, along with the row ID and the docNo
            // the caller passed in.
            sendSales(context, urlStr, postData, handlerDatabase, invoiceID, docNo)
        }
    }

    /**
     * Builds one settlement body for docNo from the header fields, the parsed batch list, the
     * settlement items, the document numbers of linked invoices and the pending payment logs, then
     * sends it in the background. As with sales, a missing row still launches the send with an
     * empty body and ID "0".
     */
    fun uploadSettlement(context: Context, docNo: String) {
        val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        val urlStr = sharedPreference.getString(
            "general_url",
            context.resources.getString(R.string.url_address)
        ).plus(
            sharedPreference.getString(
                "api_version",
                context.resources.getString(R.string.url_version)
            )
        ).plus("upload_settlement.php")


        val postData = JSONObject()

        // Defaults to "0" so sendSettlement has an ID when no settlement row matches.
        var settlementID = "0"
        val posDb = context.resources.getString(R.string.pos_db)
        val handlerDatabase = HandlerDatabase(context, posDb)
        // The same quote doubling as in uploadSales keeps docNo one SQL literal.
        val retrieveCursor = handlerDatabase.getData(
            "select * from settlement where DOC_NO = '" + docNo.replace("'", "''") + "' "
        )
        if (retrieveCursor != null) {
            if (retrieveCursor.count > 0) {
                if (retrieveCursor.moveToFirst()) {
                    settlementID =
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("ID"))
                    // Starts as an empty array, so batch_json is [] when BATCH_JSON holds an empty
                    // string.
                    var batchArray = JSONArray()
                    val batchJsonData =
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("BATCH_JSON"))
                    // Only the empty string is tested. Any other text goes to the parser and must
                    // be a JSON array, or JSONException ends the method before the launch.
                    if (batchJsonData != "") {

                        // The column is read a second time instead of reusing batchJsonData; both
                        // reads give the same text because the cursor has not moved.
                        batchArray = JSONArray(
                            retrieveCursor.getString(
                                retrieveCursor.getColumnIndexOrThrow(
                                    "BATCH_JSON"
                                )
                            )
                        )
                    }

                    postData.put(
                        "created_date",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("CREATED_DATE"))
                    )
                    postData.put(
                        "document_no",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DOC_NO"))
                    )
                    postData.put(
                        "document_date",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DOC_DATE"))
                    )
                    postData.put(
                        "store_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("STORE_ID"))
                    )
                    postData.put(
                        "device_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    )
                    postData.put(
                        "device_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    )
                    // Settlement rows carry POS_USER_ID and POS_USER_NAME directly, unlike invoice
                    // rows.
                    postData.put(
                        "pos_user_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("POS_USER_ID"))
                    )
                    postData.put(
                        "pos_user_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("POS_USER_NAME"))
                    )


                    postData.put(
                        "total_amount",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                    )

                    // Placed in the body as a nested array, not as the stored string.
                    postData.put("batch_json", batchArray)

                    postData.put(
                        "status", retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow("STATUS")
                        )
                    )

                    val itemArray = JSONArray()
                    // Settlement items link by SETTLEMENT_DOC_NO. The header DOC_NO has its single
                    // quotes doubled, the same way as docNo.
                    val itemCursor = handlerDatabase.getData(
                        "select * from settlement_item where SETTLEMENT_DOC_NO = '" + retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow("DOC_NO")
                        ).replace("'", "''") + "' "
                    )
                    if (itemCursor != null) {
                        if (itemCursor.moveToFirst()) {
                            do {

                                val item = JSONObject()
                                // Each item's fields are copied as text; a NULL column drops its
                                // key from that item.
                                item.put(
                                    "response",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("RESPONSE"))
                                )
                                item.put(
                                    "host_no",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("HOST_NO"))
                                )
                                item.put(
                                    "status_code",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("STATUS_CODE"))
                                )
                                // The column BATCH_NO feeds the key batch_number; the names
                                // differ.
                                item.put(
                                    "batch_number",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("BATCH_NO"))
                                )
                                item.put(
                                    "batch_count",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("BATCH_COUNT"))
                                )
                                item.put(
                                    "batch_amount",
                                    itemCursor.getString(itemCursor.getColumnIndexOrThrow("BATCH_AMOUNT"))
                                )

                                itemArray.put(item)
                            } while (itemCursor.moveToNext())
                        }
                    }
                    // Closed before the invoice query opens the next cursor.
                    itemCursor!!.close()

                    postData.put("item_json", itemArray)

                    // Only the document numbers of linked invoices are sent, as plain strings: two
                    // invoices give ["D1","D2"], and none gives [].
                    var invoiceArray = JSONArray()
                    // Invoices belong to a settlement through their own SETTLEMENT_DOC_NO column.
                    val invoiceCursor = handlerDatabase.getData(
                        "select * from invoice where SETTLEMENT_DOC_NO = '" + retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow("DOC_NO")
                        ).replace("'", "''") + "' "
                    )
                    if (invoiceCursor != null) {
                        if (invoiceCursor.moveToFirst()) {
                            do {
                                var invoiceDocNo = invoiceCursor.getString(
                                    invoiceCursor.getColumnIndexOrThrow(
                                        "DOC_NO"
                                    )
                                )
                                invoiceArray.put(invoiceDocNo)

                            } while (invoiceCursor.moveToNext())

                        }
                    }
                    invoiceCursor!!.close()

                    postData.put("invoices", invoiceArray)

                    var logArray = JSONArray()


                    // Uses the same pending-log filter as uploadSales, applied to this
                    // settlement's document number.
                    val paysysWhere =
                        "DOC_NO = '" + retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DOC_NO")).replace("'", "''") + "' and UPLOAD_STATUS <> 'YES' "
                    val paysysCursor =
                        handlerDatabase.getData("select * from paysys_log where $paysysWhere")
                    if (paysysCursor != null) {
                        if (paysysCursor.moveToFirst()) {
                            do {
                                val logObject = JSONObject()
                                logObject.put(
                                    "doc_type",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DOC_TYPE"))
                                )
                                logObject.put(
                                    "doc_no",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DOC_NO"))
                                )
                                // Raw LOG text, not Base64, as in uploadSales.
                                logObject.put(
                                    "log",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("LOG"))
                                )
                                logObject.put(
                                    "store_id",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("STORE_ID"))
                                )
                                logObject.put(
                                    "device_id",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DEVICE_ID"))
                                )
                                logObject.put(
                                    "device_name",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                                )
                                logObject.put(
                                    "pos_user_id",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("POS_USER_ID"))
                                )
                                logObject.put(
                                    "pos_user_name",
                                    paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("POS_USER_NAME"))
                                )

                                logArray.put(logObject)
                            } while (paysysCursor.moveToNext())
                        }
                    }
                    paysysCursor!!.close()

                    postData.put("log_json", logArray)
                    // The full settlement body is logged at warning level before sending.
                    Log.w("JSON", postData.toString())
                }
            }
            // Closed last because the three child queries read DOC_NO from this cursor.
            retrieveCursor.close()
        }

        val mainScope = CoroutineScope(Dispatchers.IO)
        mainScope.launch(Dispatchers.IO) {
            // The same launch pattern as uploadSales, handing over the settlement ID and the
            // caller's docNo.
            sendSettlement(context, urlStr, postData, handlerDatabase, settlementID, docNo)
        }
    }

    /**
     * Builds one closing body for docNo from the header totals, the parsed CASH_DATA and MODE_DATA
     * arrays, and the document numbers of invoices tied to this closing. Unlike sales and
     * settlement, it attaches no payment logs. A missing row still launches sendClosing with an
     * empty body and ID "0".
     */
    fun uploadClosing(context: Context, docNo: String) {
        val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        val urlStr = sharedPreference.getString(
            "general_url",
            context.resources.getString(R.string.url_address)
        ).plus(
            sharedPreference.getString(
                "api_version",
                context.resources.getString(R.string.url_version)
            )
        ).plus("upload_closing.php")


        val postData = JSONObject()

        var closingID = "0"
        val posDb = context.resources.getString(R.string.pos_db)
        val handlerDatabase = HandlerDatabase(context, posDb)
        // The docNo has its single quotes doubled before it goes into the query.
        val retrieveCursor = handlerDatabase.getData(
            "select * from closing where DOC_NO = '" + docNo.replace("'", "''") + "' "
        )
        if (retrieveCursor != null) {
            if (retrieveCursor.count > 0) {
                if (retrieveCursor.moveToFirst()) {
                    closingID =
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("ID"))
                    // Both arrays are parsed before any key is put. Malformed CASH_DATA or
                    // MODE_DATA throws JSONException while postData is still empty, and the method
                    // exits without launching.
                    val cashData = JSONArray(
                        retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow(
                                "CASH_DATA"
                            )
                        )
                    )
                    val modeData = JSONArray(
                        retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow(
                                "MODE_DATA"
                            )
                        )
                    )

                    postData.put(
                        "created_date",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("CREATED_DATE"))
                    )
                    postData.put(
                        "document_no",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DOC_NO"))
                    )
                    postData.put(
                        "document_date",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DOC_DATE"))
                    )
                    postData.put(
                        "store_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("STORE_ID"))
                    )
                    postData.put(
                        "device_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    )
                    postData.put(
                        "device_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    )
                    postData.put(
                        "pos_user_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("POS_USER_ID"))
                    )
                    postData.put(
                        "pos_user_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("POS_USER_NAME"))
                    )

                    // Both go into the body as nested arrays, not as the stored strings.
                    postData.put("cash_data", cashData)
                    postData.put("mode_data", modeData)

                    // The cash and sales figures are copied as text, like the other amounts.
                    postData.put(
                        "initial_cash",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("INITIAL_CASH"))
                    )

                    postData.put(
                        "closing_cash",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("CLOSING_CASH"))
                    )

                    postData.put(
                        "total_sales",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_SALES"))
                    )

                    postData.put(
                        "total_difference", retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow("TOTAL_DIFFERENCE")
                        )
                    )

                    postData.put(
                        "total_cash",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_CASH"))
                    )

                    postData.put(
                        "total_non_cash",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_NON_CASH"))
                    )

                    postData.put(
                        "total_forfeited",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_FORFEITED"))
                    )

                    postData.put(
                        "status", retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow("STATUS")
                        )
                    )


                    // Invoices are matched on their CLOSING_DOC_NO column, using the DOC_NO of the
                    // closing row.
                    var invoiceArray = JSONArray()
                    val invoiceCursor = handlerDatabase.getData(
                        "select * from invoice where CLOSING_DOC_NO = '" + retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow("DOC_NO")
                        ) + "' "
                    )
                    if (invoiceCursor != null) {
                        if (invoiceCursor.moveToFirst()) {
                            do {
                                var invoiceDocNo = invoiceCursor.getString(
                                    invoiceCursor.getColumnIndexOrThrow(
                                        "DOC_NO"
                                    )
                                )
                                invoiceArray.put(invoiceDocNo)

                            } while (invoiceCursor.moveToNext())

                        }
                    }
                    invoiceCursor!!.close()

                    // A closing with no linked invoices sends invoices as [].
                    postData.put("invoices", invoiceArray)
                    Log.w("JSON", postData.toString())
                }
            }
            // Closed after the invoice query, which reads DOC_NO from this cursor.
            retrieveCursor.close()
        }

        val mainScope = CoroutineScope(Dispatchers.IO)
        mainScope.launch(Dispatchers.IO) {
            // sendClosing receives the ID but not docNo, unlike sendSales and sendSettlement.
            sendClosing(context, urlStr, postData, handlerDatabase, closingID)
        }
    }


    /**
     * Collects each invoice whose STATUS is not 'NEW' and whose UPLOAD_STATUS is not 'YES', builds
     * the same body as uploadSales for each, and hands the whole set to one sendAllData call in
     * the background. Rows with NULL in either column fail the <> test in SQL and are skipped. It
     * targets upload_sales.php, the same endpoint as single invoices.
     */
    fun uploadAllData(context: Context) {
        val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        val urlStr = sharedPreference.getString(
            "general_url",
            context.resources.getString(R.string.url_address)
        ).plus(
            sharedPreference.getString(
                "api_version",
                context.resources.getString(R.string.url_version)
            )
        ).plus("upload_sales.php")


        var posDb = context.resources.getString(R.string.pos_db)

        var handlerDatabase = HandlerDatabase(context, posDb)

        // Keyed by invoice row ID. HashMap keeps no order, so bodies need not come out in cursor
        // order, and a repeated ID would replace the earlier body.
        val invoiceMap: HashMap<String, JSONObject> = HashMap()

        val invoiceCursor = handlerDatabase.getData(
            "select * from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' "
        )
        if (invoiceCursor != null) {
            if (invoiceCursor.count > 0) {
                if (invoiceCursor.moveToFirst()) {
                    do {
                        // A new object for each row, so no key carries over from one invoice into
                        // the next.
                        val postData = JSONObject()

                        // Read for each row and used only as the map key.
                        var invoiceID =
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID"))
                        postData.put(
                            "created_date",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CREATED_DATE"))
                        )
                        postData.put(
                            "document_no",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO"))
                        )
                        postData.put(
                            "document_date",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_DATE"))
                        )
                        postData.put(
                            "store_id", invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow("STORE_ID")
                            )
                        )
                        postData.put(
                            "device_id", invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow("DEVICE_ID")
                            )
                        )
                        postData.put(
                            "device_name", invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow("DEVICE_NAME")
                            )
                        )
                        postData.put(
                            "pos_user_id", invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow("USER_ID")
                            )
                        )
                        postData.put(
                            "pos_user_name",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("USER_NAME"))
                        )
                        postData.put(
                            "status", invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow("STATUS")
                            )
                        )
                        postData.put(
                            "before_discount_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT"))
                        )
                        postData.put(
                            "discount_by_percentage",
                            invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow(
                                    "DISCOUNT_BY_PERCENTAGE"
                                )
                            )
                        )
                        postData.put(
                            "discount_by_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DISCOUNT_BY_AMOUNT"))
                        )
                        postData.put(
                            "discount_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DISCOUNT_AMOUNT"))
                        )
                        postData.put(
                            "after_discount_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("AFTER_DISCOUNT_AMOUNT"))
                        )
                        postData.put(
                            "service_charge_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT"))
                        )
                        postData.put(
                            "tax_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TAX_MOUNT"))
                        )
                        postData.put(
                            "total_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                        )
                        postData.put(
                            "rounding_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ROUNDING_AMOUNT"))
                        )
                        postData.put(
                            "total_rounded_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED"))
                        )
                        postData.put(
                            "voucher_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("VOUCHER_AMOUNT"))
                        )
                        postData.put(
                            "pay_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("PAY_AMOUNT"))
                        )
                        postData.put(
                            "change_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("CHANGE_AMOUNT"))
                        )
                        postData.put(
                            "forfeited_amount",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("FORFEITED_AMOUNT"))
                        )
                        postData.put(
                            "table_buzzer",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("TABLE_BUZZER"))
                        )

                        postData.put(
                            "rejected_remark",
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("REJECTED_REMARK"))
                        )

                        // A malformed PAYMENT_MODE_JSON in any single row throws JSONException out
                        // of the loop, so no invoice in the batch is sent, not just the bad one.
                        val paymentModeJson = JSONArray(
                            invoiceCursor.getString(
                                invoiceCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON")
                            )
                        )
                        postData.put("payment_mode_json", paymentModeJson)


                        val itemArray = JSONArray()

                        // The same HEADER_DOC_NO link as in uploadSales, taken from the current
                        // invoice row.
                        val headerCls =
                            "HEADER_DOC_NO = '" + invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO")) + "' "
                        val itemCursor =
                            handlerDatabase.getData("select * from invoice_item where $headerCls")
                        if (itemCursor != null) {
                            if (itemCursor.moveToFirst()) {
                                do {
                                    val item = JSONObject()
                                    item.put(
                                        "category_id",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("CATEGORY_ID"))
                                    )
                                    item.put(
                                        "product_id",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_ID"))
                                    )
                                    item.put(
                                        "product_code",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_CODE"))
                                    )
                                    item.put(
                                        "product_name",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_NAME"))
                                    )
                                    item.put(
                                        "unit_price",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("UNIT_PRICE"))
                                    )
                                    item.put(
                                        "total_quantity",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("TOTAL_QUANTITY"))
                                    )
                                    item.put(
                                        "total_amount",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                                    )
                                    item.put(
                                        "total_variation_amount",
                                        itemCursor.getString(
                                            itemCursor.getColumnIndexOrThrow(
                                                "TOTAL_VARIATION_AMOUNT"
                                            )
                                        )
                                    )
                                    item.put(
                                        "final_amount",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("FINAL_AMOUNT"))
                                    )
                                    item.put(
                                        "remark",
                                        itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK"))
                                    )


                                    // VARIATION_LIST must be JSON array text; a bad value in any
                                    // item of any invoice stops the whole batch.
                                    val itemVariationArray = JSONArray(
                                        itemCursor.getString(
                                            itemCursor.getColumnIndexOrThrow(
                                                "VARIATION_LIST"
                                            )
                                        )
                                    )

                                    item.put("variations_json", itemVariationArray)

                                    itemArray.put(item)
                                } while (itemCursor.moveToNext())
                            }
                        }
                        // Closed inside the loop, so each row's item cursor is released before the
                        // next row opens another one.
                        itemCursor.close()

                        postData.put("item_json", itemArray)

                        val logArray = JSONArray()
                        // Pending logs only, with the same UPLOAD_STATUS filter as uploadSales.
                        val paysysWhere =
                            "DOC_NO = '" + invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO")) + "' and UPLOAD_STATUS <> 'YES' "
                        val paysysCursor =
                            handlerDatabase.getData("select * from paysys_log where $paysysWhere")
                        if (paysysCursor != null) {
                            if (paysysCursor.moveToFirst()) {

                                do {
                                    val logObject = JSONObject()
                                    // The log is sent with quotes stripped and Base64-encoded
                                    var logStr =
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("LOG"))
                                    // Each single quote is removed, not escaped: it'x becomes itx
                                    // before encoding.
                                    logStr = logStr.replace("'", "")
                                    // Stays empty if encoding fails, in which case log is sent as
                                    // an empty string.
                                    var encodedStr = ""

                                    try {
                                        // UTF-8 is a charset that every Java platform must
                                        // support.
                                        val data =
                                            logStr.toByteArray(charset("UTF-8"))
                                        // NO_WRAP leaves out line breaks, so the encoded text is
                                        // one line: the two bytes of ab encode to YWI=.
                                        encodedStr =
                                            Base64.encodeToString(data, Base64.NO_WRAP)
                                    } catch (err: UnsupportedEncodingException) {
                                        err.printStackTrace()
                                    }

                                    logObject.put(
                                        "doc_type",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DOC_TYPE"))
                                    )
                                    logObject.put(
                                        "doc_no",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DOC_NO"))
                                    )
                                    // The encoded text stands in for LOG here; the other log
                                    // columns are copied as text, as in uploadSales.
                                    logObject.put("log", encodedStr)
                                    logObject.put(
                                        "store_id",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("STORE_ID"))
                                    )
                                    logObject.put(
                                        "device_id",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DEVICE_ID"))
                                    )
                                    logObject.put(
                                        "device_name",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                                    )
                                    logObject.put(
                                        "pos_user_id",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("POS_USER_ID"))
                                    )
                                    logObject.put(
                                        "pos_user_name",
                                        paysysCursor.getString(paysysCursor.getColumnIndexOrThrow("POS_USER_NAME"))
                                    )

                                    logArray.put(logObject)

                                } while (paysysCursor.moveToNext())

                            }
                        }
                        // Closed for each row, before the body is stored.
                        paysysCursor.close()

                        // An invoice with no pending logs gets log_json as [].
                        postData.put("log_json", logArray)

                        // Stored only after the body is complete, so the map never holds a partly
                        // built invoice.
                        invoiceMap.put(invoiceID, postData)

                    } while (invoiceCursor.moveToNext())
                }
            }
            // Closed after every row is processed, before the background send starts.
            invoiceCursor.close()
        }


        // The catch covers only creating the scope and starting the job; an exception raised
        // inside sendAllData is thrown on the IO thread, not here.
        try {
            val mainScope = CoroutineScope(Dispatchers.IO)
            // No dispatcher is given, so the coroutine runs on the scope's Dispatchers.IO.
            // invoiceMap is read there after this method has returned, and nothing here touches it
            // again.
            mainScope.launch {

                // Called even when the map is empty, such as when no invoice is pending.
                sendAllData(invoiceMap, handlerDatabase, context, urlStr)

            }

        } catch (error: Exception) {
            error.printStackTrace()
        }

    }


    /**
     * Builds a body for one item_rejected row selected by id. The body carries the store and user
     * fields, the product fields, the rejection time and reason, and the parsed variations, and is
     * then sent in the background. If the row is not found, an empty body is still launched with
     * the given id.
     */
    fun uploadRejectedItem(context: Context, id: String) {
        val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        val urlStr = sharedPreference.getString(
            "general_url",
            context.resources.getString(R.string.url_address)
        ).plus(
            sharedPreference.getString(
                "api_version",
                context.resources.getString(R.string.url_version)
            )
        ).plus("upload_rejected_item.php")


        val postData = JSONObject()


        val posDb = context.resources.getString(R.string.pos_db)
        val handlerDatabase = HandlerDatabase(context, posDb)
        // The id is matched as quoted text with single quotes doubled, in the same way as docNo
        // elsewhere.
        val retrieveCursor = handlerDatabase.getData(
            "select * from item_rejected where ID = '" + id.replace("'", "''") + "' "
        )
        if (retrieveCursor != null) {
            if (retrieveCursor.count > 0) {
                if (retrieveCursor.moveToFirst()) {
                    // rejected_id echoes the row's own ID column.
                    postData.put(
                        "rejected_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("ID"))
                    )
                    postData.put(
                        "store_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("STORE_ID"))
                    )
                    postData.put(
                        "device_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DEVICE_ID"))
                    )
                    postData.put(
                        "device_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    )
                    postData.put(
                        "pos_user_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("POS_USER_ID"))
                    )
                    postData.put(
                        "pos_user_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("POS_USER_NAME"))
                    )


                    postData.put(
                        "category_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("CATEGORY_ID"))
                    )
                    postData.put(
                        "product_id",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("PRODUCT_ID"))
                    )
                    postData.put(
                        "product_code",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("PRODUCT_CODE"))
                    )
                    postData.put(
                        "product_name",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("PRODUCT_NAME"))
                    )
                    postData.put(
                        "unit_price",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("UNIT_PRICE"))
                    )
                    postData.put(
                        "total_quantity",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_QUANTITY"))
                    )
                    postData.put(
                        "total_amount",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                    )
                    postData.put(
                        "total_variation_amount",
                        retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow(
                                "TOTAL_VARIATION_AMOUNT"
                            )
                        )
                    )
                    postData.put(
                        "final_amount",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("FINAL_AMOUNT"))
                    )
                    postData.put(
                        "remark",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("REMARK"))
                    )

                    // Rejection time and reason are copied as the stored text.
                    postData.put(
                        "rejected_datetime",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("REJECTED_DATETIME"))
                    )

                    postData.put(
                        "rejected_reason",
                        retrieveCursor.getString(retrieveCursor.getColumnIndexOrThrow("REJECTED_REASON"))
                    )

                    // Parsed after all plain fields. A malformed VARIATION_LIST throws
                    // JSONException, and the method exits without launching.
                    val itemVariationArray = JSONArray(
                        retrieveCursor.getString(
                            retrieveCursor.getColumnIndexOrThrow(
                                "VARIATION_LIST"
                            )
                        )
                    )

                    postData.put("variations_json", itemVariationArray)
                    // The body is logged at warning level before sending.
                    Log.w("JSON", postData.toString())
                }
            }
            retrieveCursor.close()
        }

        val mainScope = CoroutineScope(Dispatchers.IO)
        mainScope.launch(Dispatchers.IO) {
            // Receives id as the caller gave it, not the ID read from the row.
            sendRejectedItem(context, urlStr, postData, handlerDatabase, id)
        }
    }

    /**
     * Returns the text of filesDir/filepath/filename, or of filesDir/filename when filepath is
     * empty, with line breaks removed. An empty string comes back for an empty filename, a missing
     * file, a read error or an empty file, and the caller cannot tell these apart.
     */
    internal fun readFile(context: Context, filepath: String, filename: String): String {


        // An empty filename returns at once, before any path is built.
        if (filename == "")
            return ""

        var filePath = ""
        if (filepath != "") {
            // Joined with a slash: filepath cfg/a and filename x.json give cfg/a/x.json, resolved
            // under filesDir.
            filePath = filepath + "/" + filename
        } else {
            filePath = filename
        }

        val file = File(context.filesDir, filePath)

        // Existence is checked on the resolved File before any stream is opened.
        if (!file.exists()) {
            Log.i("Information", "File Not Exist")
            return ""
        } else {
            Log.i("Information", "File Exist")
        }


        try {
            // With a folder path, a plain FileInputStream opens the resolved File; with none,
            // openFileInput opens the same name in filesDir. openFileInput does not accept names
            // that contain path separators, which is why the branch is needed.
            val fis =
                if (filepath != "") FileInputStream(file)
                else context.openFileInput(filePath)
            // No charset is given, so the platform default decodes the bytes, matching how
            // writeFile encodes them.
            val isr = InputStreamReader(fis)
            val bufferedReader = BufferedReader(isr)
            // use closes the reader, and the stream under it, on return or on an exception.
            bufferedReader.use {
                val sb = StringBuilder()
                var lineStr: String? = bufferedReader.readLine()

                while (lineStr != null) {
                    // readLine drops the line terminator and nothing adds it back, so lines are
                    // joined end to end: a file holding a, a newline, then b reads as ab.
                    sb.append(lineStr)
                    lineStr = bufferedReader.readLine()
                }

                // Returning inside use still closes the reader before the value leaves the method.
                return sb.toString()
            }
        } catch (ex: Exception) {
            // Any read failure is printed and falls through to the empty result.
            ex.printStackTrace()
        }

        return ""

    }


    /**
     * Writes dataStr to filesDir/filepath/filename, replacing any earlier content, and creates
     * missing folders first. Returns false for an empty filename, empty data or a write failure,
     * and true once the writer has closed.
     */
    internal fun writeFile(
        context: Context,
        filepath: String,
        filename: String,
        dataStr: String
    ): Boolean {

        Log.d(
            "FILE",
            "WRITE"
        )

        // An empty filename returns false before any folder is made.
        if (filename == "")
            return false

        // Empty data is refused instead of writing an empty file, so an existing file keeps its
        // old content.
        if (dataStr == "") {
            return false
        }

        // Create each missing directory along the path
        if (filepath != "") {
            // filepath a/b splits into a and b, and the loop then checks a and then a/b. mkdir
            // creates only one level, which is why each prefix is made in turn. A leading slash
            // gives an empty first part, which resolves to filesDir itself.
            val arrayPath = filepath.split("/").toTypedArray()
            Log.d("FilePath", "FILECOUNT: " + arrayPath.size)
            var path = ""
            for (i in 0..arrayPath.size - 1) {
                if (path == "") {
                    path = arrayPath[i]
                } else {
                    path += "/" + arrayPath[i]
                }
                Log.d("FilePath", "FILE: " + path)
                val file = File(context.filesDir, path)
                if (!file.exists()) {
                    Log.d("File", "Not Exist " + path)
                    // The result of mkdir is not checked; a failure shows up later, when the file
                    // is opened.
                    file.mkdir()
                }
            }
        }


        var filePath = ""
        if (filepath != "") {
            // Joined the same way as in readFile, so both methods resolve the same file for the
            // same arguments.
            filePath = filepath + "/" + filename
        } else {
            filePath = filename
        }

        Log.d("Path", filePath)
        val file = File(context.filesDir, filePath)

        if (!file.exists()) {
            // createNewFile sits outside the try, so an IOException from it goes to the caller
            // instead of returning false.
            file.createNewFile()
        }



        try {


            // FileOutputStream and openFileOutput with MODE_PRIVATE both truncate, so the file
            // ends up holding only dataStr. The same folder-path split as readFile is used.
            val fos =
                if (filepath != "") FileOutputStream(file)
                else context.openFileOutput(filePath, Context.MODE_PRIVATE)
            // No charset is given, so the platform default is used. That is UTF-8 on Android.
            // use closes the writer on every path; close flushes its buffer.
            OutputStreamWriter(fos).use { osw ->
                osw.write(dataStr)
            }

            // Reached only after use has closed the writer.
            return true
        } catch (ex: Exception) {
            // Any failure while opening or writing is printed and reported as false.
            ex.printStackTrace()
            return false
        }

    }
}
