/*
 * Stores point-of-sale configuration and writes sales documents into the local POS database.
 * General settings go to the GENERAL_SETTING preferences file, and downloaded device, stall and
 * user data go to the setting table and a users JSON file. Invoice, closing and settlement
 * documents go to their own tables. Each of writeOrder, writeClosing and writeSettlement first
 * calls writeRunningNumberSetting, then treats an empty docNo as a new document and any other
 * value as an update, and returns the document number the caller should keep.
 * removeIncompleteOrder deletes invoices still marked NEW and not uploaded, which covers every
 * invoice writeOrder saves until other code changes those two columns.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.ContentValues
import android.content.Context
import android.util.Log
import android.database.Cursor
import my.com.jallevo.pkopitiam.elite.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A singleton with no fields of its own: all state lives in shared preferences, the database named
 * by R.string.pos_db and the file written through HandlerUpload, so callers can invoke any method
 * without setup.
 */
object HandlerDocument {

    /**
     * Only keys present in contentValues are touched, and keys left out keep their stored value.
     * An empty string falls back to the matching string resource, so a caller can restore the
     * built-in default by passing "". For example, a set holding only api_version = "" stores the
     * url_version resource and leaves general_url, sender_email and sender_email_pass unchanged.
     */
    fun writeGeneralSetting(context: Context, contentValues: ContentValues) {

        // Readers of these values must open the same GENERAL_SETTING file and use the same key
        // names written below.
        val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        if (contentValues.containsKey("general_url")) {
            // getAsString returns null for a key that is present with a null value, and null is
            // not equal to "", so null reaches putString. SharedPreferences treats putString(key,
            // null) as removing the key.
            val generalUrl  = if (contentValues.getAsString("general_url") != "")
                contentValues.getAsString("general_url")
            else
                context.resources.getString(R.string.url_address)

            Log.d("SP", "UPDATING GENERAL URL")
            editor.putString("general_url", generalUrl)
            // apply writes asynchronously. Because one editor is reused, each later apply also
            // carries the changes already made to it.
            editor.apply()
        }

        if (contentValues.containsKey("api_version")) {
            val apiVersion  = if (contentValues.getAsString("api_version") != "")
                contentValues.getAsString("api_version")
            else
                context.resources.getString(R.string.url_version)

            Log.d("SP", "UPDATING GENERAL URL API")
            editor.putString("api_version", apiVersion)
            editor.apply()
        }

        if (contentValues.containsKey("sender_email")) {
            val senderEmail  = if (contentValues.getAsString("sender_email") != "")
                contentValues.getAsString("sender_email")
            else
                context.resources.getString(R.string.pcloud_email)

            Log.d("SP", "UPDATING SENDER EMAIL")
            editor.putString("sender_email", senderEmail)
            editor.apply()
        }

        if (contentValues.containsKey("sender_email_pass")) {
            // The same empty-string fallback applies here, using the pcloud_email_pass resource as
            // the default.
            val senderEmailPass  = if (contentValues.getAsString("sender_email_pass") != "")
                contentValues.getAsString("sender_email_pass")
            else
                context.resources.getString(R.string.pcloud_email_pass)

            Log.d("SP", "UPDATING SENDER EMAIL PASS")
            editor.putString("sender_email_pass", senderEmailPass)
            editor.apply()
        }
    }

    /**
     * Saves what a POS download (sync_data.php with args POS) brings: the device and stall columns
     * of the setting row, and ALL_DATA/users.json.
     */
    fun writePosSetting(context: Context, data: JSONObject) {
        // Each of the three sections is optional, so a payload with only users leaves the setting
        // row untouched. Inside a present section every listed field must exist, because getString
        // and getJSONArray throw JSONException on a missing key, and that stops the rest of this
        // method.
        if (data.has("device")) {
            val device = data.getJSONObject("device")

            // The device and stall sections each open and close their own HandlerDatabase instead
            // of sharing one connection.
            val db = HandlerDatabase(context, context.getString(R.string.pos_db))
            val setting_db_name = "setting"
            val setting_db_update = ContentValues()
            // Every column is stored as the string getString returns, including printer counts,
            // ports and flags, so readers must convert them back themselves.
            setting_db_update.put("DEVICE_NAME", device.getString("device_name"))
            setting_db_update.put("MAIN_PRINTER_TYPE", device.getString("main_printer_type"))
            setting_db_update.put("BLUETOOTH_PRINTER", device.getString("bluetooth_printer"))
            setting_db_update.put("NETWORK_PRINTER", device.getString("network_printer"))
            setting_db_update.put("PRINT_NO_OF_COPIES", device.getString("print_no_of_copies"))
            setting_db_update.put("BLUETOOTH_PRINT_JOB_ORDER", device.getString("bluetooth_print_job_order"))
            setting_db_update.put("POS_IP_ADDRESS", device.getString("device_ip_address"))
            setting_db_update.put("POS_PORT", device.getString("device_port"))
            setting_db_update.put("PAYSYS_IP_ADDRESS", device.getString("paysys_ip_address"))
            setting_db_update.put("PAYSYS_PORT", device.getString("paysys_port"))
            // "1" is passed as the row argument here and in the stall section, so both sections
            // write into the same setting row, each changing only the columns it lists.
            db.updateData(setting_db_name, setting_db_update, "1")
            db.close()
        }

        if (data.has("stall")) {
            val stall = data.getJSONObject("stall")

            val db = HandlerDatabase(context, context.getString(R.string.pos_db))
            val setting_db_name = "setting"
            val setting_db_update = ContentValues()
            // The job printer array is kept as its JSON text in one column, and readers must parse
            // it back into an array.
            setting_db_update.put("NETWORK_PRINTER_LIST", stall.getJSONArray("job_printer_list").toString())
            setting_db_update.put("STALL_CODE", stall.getString("code"))
            setting_db_update.put("STALL_NAME", stall.getString("name"))
            setting_db_update.put("STALL_ADDRESS", stall.getString("address"))
            setting_db_update.put("STALL_CONTACT", stall.getString("contact"))
            setting_db_update.put("STALL_EMAIL", stall.getString("email"))
            setting_db_update.put("STALL_REGISTRATION_NO", stall.getString("registration_no"))
            setting_db_update.put("STALL_TAX_APPLIED", stall.getString("tax_applied"))
            setting_db_update.put("STALL_TAX_PERCENTAGE", stall.getString("tax_percentage"))
            setting_db_update.put("STALL_SC_APPLIED", stall.getString("service_charge_applied"))
            setting_db_update.put("STALL_SC_PERCENTAGE", stall.getString("service_charge_percentage"))
            setting_db_update.put("STALL_DEFAULT_DISCOUNT", stall.getString("discount_percentage"))
            setting_db_update.put("STALL_AUTHORIZE_PASSWORD", stall.getString("authorize_password"))
            setting_db_update.put("STALL_CUTOFF_TIME_START", stall.getString("cutoff_time_start"))
            setting_db_update.put("STALL_CUTOFF_TIME_END", stall.getString("cutoff_time_end"))
            db.updateData(setting_db_name, setting_db_update, "1")
            db.close()
        }

        if (data.has("users")) {
            val users = data.getJSONArray("users")
            // The users array is serialised back to JSON text and handed to
            // HandlerUpload.writeFile with ALL_DATA and users.json as the location.
            HandlerUpload.writeFile(context, "ALL_DATA", "users.json", users.toString())
        }
    }

    /**
     * Sets the invoice, closing and settlement counters back to 1 whenever the stored yyMM month
     * differs from the current one. Every document write calls this first, so a month change is
     * detected before that document is saved. This object never reads the counters itself.
     */
    fun writeRunningNumberSetting(context: Context) {
        val sharedPreference = context.getSharedPreferences("DOCUMENT_HANDLING", Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()
        //we log month and year in yyMM format
        val sdf = SimpleDateFormat("yyMM", Locale.getDefault())
        // yyMM has a two-digit year followed by a two-digit month, so the same month in different
        // years still compares as different.
        val curDate = sdf.format(Date())

        //we get the current month data
        val currMonth = sharedPreference.getString("current_month",curDate)


        // When current_month has never been stored, the default passed to getString is today's
        // value, so this comparison is equal and nothing is written. When a value saved in an
        // earlier month is found, current_month is set to today and each of the three counters is
        // set to 1. Each put is followed by apply on the same editor.
        if (currMonth != curDate){//when current month still got saved previous month, we reset the running
            editor.putString("current_month", curDate)
            editor.apply()

            //RESETING ALL COUNT
            editor.putInt("invoice_count", 1)
            editor.apply()

            //RESETING ALL COUNT
            editor.putInt("closing_count", 1)
            editor.apply()

            //RESETING ALL COUNT
            editor.putInt("settlement_count", 1)
            editor.apply()
        }
    }

    //THIS PART FOR INVOICE DOCUMENT HANDLING

    fun writeOrder(context: Context, docNo: String, dataObject: JSONObject): String {

        //this code will do we check write running number setting
        writeRunningNumberSetting(context)

        //FOR DATABASE
        val posDb = context.resources.getString(R.string.pos_db)
        // The one HandlerDatabase opened here serves the whole method and is closed just before
        // either return.
        val handlerDatabase = HandlerDatabase(context,posDb)

        // Three separate Date() calls are used. DOC_DATE keeps only the day, and createdDate is
        // written only when a new invoice is inserted.
        val docDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) //document date
        val createdDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()) //created date
        val modifiedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()) //modified date

        //for header to do
        val stallId = dataObject.getString("stall_id")
        // All header fields are read before any database write, so a missing key throws
        // JSONException and leaves the tables as they were.
        val deviceId = dataObject.getString("device_id")
        val deviceName = dataObject.getString("device_name")
        val userId = dataObject.getString("userId")
        val username = dataObject.getString("username")
        val tableBuzzer = dataObject.getString("table_buzzer")
        val beforeDiscountAmount = dataObject.getString("before_discount_amount")
        val discountByPercentage = dataObject.getString("discount_by_percentage")
        val discountByAmount = dataObject.getString("discount_by_amount")
        val discountAmount = dataObject.getString("discount_amount")
        val afterDiscountAmount = dataObject.getString("after_discount_amount")
        val serviceChargeAmount = dataObject.getString("service_charge_amount")
        val taxAmount = dataObject.getString("tax_amount")
        val totalAmount = dataObject.getString("total_amount")
        val roundingAmount = dataObject.getString("rounding_amount")
        val totalAmountRoundedStr = dataObject.getString("total_amount_rounded")
        val voucherAmountStr = dataObject.getString("voucher_amount")
        val forfeitedAmountStr = dataObject.getString("forfeited_amount")
        val ttlPaymentStr = dataObject.getString("total_payment")
        val changeAmountStr = dataObject.getString("change_amount")
        // items and payments must be JSON arrays. Each is saved whole as text in ITEM_JSON and
        // PAYMENT_MODE_JSON, and items are also expanded into one invoice_item row per entry
        // below.
        val itemJsonString = dataObject.getJSONArray("items").toString()
        val paymentJsonString = dataObject.getJSONArray("payments").toString()


        // A non-empty docNo rewrites the existing invoice in place and keeps its number. An empty
        // one creates a new invoice with a generated number.
        if (docNo != ""){
            //FOR UPDATE
            //escape quotes so the document no stays a plain SQL literal
            val safeDocNo = docNo.replace("'", "''")
            //select main data
            val invoiceCursor: Cursor? = handlerDatabase.getData("select * from invoice where DOC_NO = '$safeDocNo' ")
            // docID stays "0" when no invoice row has this DOC_NO. The header update below still
            // runs with "0", and the item rows are still deleted and written again under docNo.
            var docID = "0"

            if (invoiceCursor != null){
                if (invoiceCursor.count > 0){
                    if (invoiceCursor.moveToFirst()){
                        // If several rows share the DOC_NO, only the ID of the first one returned
                        // is used.
                        docID = invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID"))
                    }
                }
                invoiceCursor.close()//Make sure to close your cursor to prevent memory leaks
            }

            //remove existing items before writing them again
            handlerDatabase.updateData("delete from invoice_item where HEADER_DOC_NO = '$safeDocNo' ")

            //updating main invoice table
            //This part for header value update
            val headerDbName = "invoice"
            // CREATED_DATE is not in this set, while MODIFIED_DATE is refreshed. STATUS goes back
            // to NEW and UPLOAD_STATUS to NO, so an edited invoice counts as not uploaded again
            // and becomes a target of removeIncompleteOrder.
            val headerDbInsert = ContentValues()
            headerDbInsert.put("DOC_NO",docNo)
            headerDbInsert.put("DOC_DATE",docDate)
            headerDbInsert.put("STORE_ID",stallId)
            headerDbInsert.put("DEVICE_ID",deviceId)
            headerDbInsert.put("DEVICE_NAME",deviceName)
            headerDbInsert.put("USER_ID",userId)
            headerDbInsert.put("USER_NAME",username)
            headerDbInsert.put("TABLE_BUZZER",tableBuzzer)
            headerDbInsert.put("BEFORE_DISCOUNT_AMOUNT",beforeDiscountAmount)
            headerDbInsert.put("DISCOUNT_BY_PERCENTAGE",discountByPercentage)
            headerDbInsert.put("DISCOUNT_BY_AMOUNT",discountByAmount)
            headerDbInsert.put("DISCOUNT_AMOUNT",discountAmount)
            headerDbInsert.put("AFTER_DISCOUNT_AMOUNT",afterDiscountAmount)
            headerDbInsert.put("SERVICE_CHARGE_AMOUNT",serviceChargeAmount)
            headerDbInsert.put("TAX_MOUNT",taxAmount)
            headerDbInsert.put("TOTAL_AMOUNT",totalAmount)
            headerDbInsert.put("ROUNDING_AMOUNT", roundingAmount)
            headerDbInsert.put("TOTAL_AMOUNT_ROUNDED",totalAmountRoundedStr)
            headerDbInsert.put("VOUCHER_AMOUNT",voucherAmountStr)
            headerDbInsert.put("PAY_AMOUNT",ttlPaymentStr)
            headerDbInsert.put("CHANGE_AMOUNT",changeAmountStr)
            headerDbInsert.put("FORFEITED_AMOUNT",forfeitedAmountStr)
            headerDbInsert.put("ITEM_JSON",itemJsonString)
            headerDbInsert.put("PAYMENT_MODE_JSON",paymentJsonString)
            headerDbInsert.put("MODIFIED_DATE",modifiedDate)
            headerDbInsert.put("STATUS","NEW")
            headerDbInsert.put("UPLOAD_STATUS","NO")
            // docID is passed as the row argument, so the header row found above is the one
            // targeted.
            handlerDatabase.updateData(headerDbName,headerDbInsert, docID)

            val itemArray = dataObject.getJSONArray("items")
            // Every item needs all the keys read below plus a product_variations array, which may
            // be empty.
            for (j in 0 until itemArray.length()) {
                val itemObject = itemArray.getJSONObject(j)
                var tempVariationAmt = 0.0

                val categoryId = itemObject.getString("category_id")
                val productId = itemObject.getString("product_id")
                val productCode = itemObject.getString("product_code")
                val productName = itemObject.getString("product_name")
                val unitPrice = itemObject.getString("product_price")
                val totalQuantity = itemObject.getString("product_quantity")
                val itemTotalAmount = itemObject.getString("product_amount")
                val remark = itemObject.getString("remark")
                val variationList = itemObject.getJSONArray("product_variations")

                // var_amount strings are summed as doubles. An empty variation list leaves the sum
                // at 0.0, and a non-numeric string throws NumberFormatException partway through
                // the item rows.
                for (k in 0 until variationList.length()) {
                    val variationObject = variationList.getJSONObject(k)
                    val varAmount = variationObject.getString("var_amount")

                    tempVariationAmt += varAmount.toDouble()
                }

                // product_amount is treated as the item total before variations, and unit price
                // and quantity are stored but not used in the sum. For example, product_amount
                // "8.00" with variations "1.25" and "0.75" gives tempVariationAmt 2.0 and
                // tempSubtotal 10.0, stored as "2.00" and "10.00". Two-decimal formatting also
                // hides floating-point noise, so 0.1 + 0.2, which is 0.30000000000000004, is
                // stored as "0.30".
                val tempSubtotal = itemTotalAmount.toDouble() + tempVariationAmt

                //amounts are saved as formatted strings
                val totalVariationAmount = String.format(Locale.US, "%.2f",tempVariationAmt)
                // String.format with Locale.US always writes a decimal point, whatever the device
                // locale, so the result is "12.00".
                val finalAmount = String.format(Locale.US, "%.2f",tempSubtotal)

                //add to invoice item here
                val itemDbName = "invoice_item"
                val itemDbInsert = ContentValues()
                itemDbInsert.put("HEADER_DOC_NO",docNo)
                itemDbInsert.put("CATEGORY_ID",categoryId)
                itemDbInsert.put("PRODUCT_ID",productId)
                itemDbInsert.put("PRODUCT_CODE",productCode)
                itemDbInsert.put("PRODUCT_NAME",productName)
                itemDbInsert.put("UNIT_PRICE",unitPrice)
                itemDbInsert.put("TOTAL_QUANTITY",totalQuantity)
                itemDbInsert.put("TOTAL_AMOUNT",itemTotalAmount)
                itemDbInsert.put("TOTAL_VARIATION_AMOUNT", totalVariationAmount)
                itemDbInsert.put("FINAL_AMOUNT", finalAmount)
                itemDbInsert.put("REMARK",remark)
                itemDbInsert.put("VARIATION_LIST", variationList.toString())
                // HEADER_DOC_NO links each row to its invoice. The update path above and
                // removeIncompleteOrder both delete items by this column.
                handlerDatabase.insertData(itemDbName,itemDbInsert)
            }

            //Closing the database here
            handlerDatabase.close()

            // The docNo passed in is returned whether or not a matching invoice row was found.
            return docNo
        }else
        {
            //FOR NEW
            val deviceIdSuffix = deviceId.takeLast(3)
            val sdf = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val currDate = sdf.format(Date())
            //creating document no for this new document
            val documentNo = deviceIdSuffix + currDate

            //This part for header value insert
            val headerDbName = "invoice"
            val headerDbInsert = ContentValues()
            headerDbInsert.put("DOC_NO",documentNo)
            headerDbInsert.put("DOC_DATE",docDate)
            headerDbInsert.put("STORE_ID",stallId)
            headerDbInsert.put("DEVICE_ID",deviceId)
            headerDbInsert.put("DEVICE_NAME",deviceName)
            headerDbInsert.put("USER_ID",userId)
            headerDbInsert.put("USER_NAME",username)
            headerDbInsert.put("TABLE_BUZZER",tableBuzzer)
            headerDbInsert.put("BEFORE_DISCOUNT_AMOUNT",beforeDiscountAmount)
            headerDbInsert.put("DISCOUNT_BY_PERCENTAGE",discountByPercentage)
            headerDbInsert.put("DISCOUNT_BY_AMOUNT",discountByAmount)
            headerDbInsert.put("DISCOUNT_AMOUNT",discountAmount)
            headerDbInsert.put("AFTER_DISCOUNT_AMOUNT",afterDiscountAmount)
            headerDbInsert.put("SERVICE_CHARGE_AMOUNT",serviceChargeAmount)
            headerDbInsert.put("TAX_MOUNT",taxAmount)
            headerDbInsert.put("TOTAL_AMOUNT",totalAmount)
            headerDbInsert.put("ROUNDING_AMOUNT", roundingAmount)
            headerDbInsert.put("TOTAL_AMOUNT_ROUNDED",totalAmountRoundedStr)
            headerDbInsert.put("VOUCHER_AMOUNT",voucherAmountStr)
            headerDbInsert.put("PAY_AMOUNT",ttlPaymentStr)
            headerDbInsert.put("CHANGE_AMOUNT",changeAmountStr)
            headerDbInsert.put("FORFEITED_AMOUNT",forfeitedAmountStr)
            headerDbInsert.put("ITEM_JSON",itemJsonString)
            headerDbInsert.put("PAYMENT_MODE_JSON",paymentJsonString)
            headerDbInsert.put("CREATED_DATE", createdDate)
            headerDbInsert.put("MODIFIED_DATE",modifiedDate)
            headerDbInsert.put("STATUS","NEW")
            headerDbInsert.put("UPLOAD_STATUS","NO")
            // Only new invoices get CREATED_DATE. The item rows below are tied to documentNo, the
            // number this branch returns.
            handlerDatabase.insertData(headerDbName,headerDbInsert)

            val itemArray = dataObject.getJSONArray("items")
            for (j in 0 until itemArray.length()) {
                val itemObject = itemArray.getJSONObject(j)
                var tempVariationAmt = 0.0

                val categoryId = itemObject.getString("category_id")
                val productId = itemObject.getString("product_id")
                val productCode = itemObject.getString("product_code")
                val productName = itemObject.getString("product_name")
                val unitPrice = itemObject.getString("product_price")
                val totalQuantity = itemObject.getString("product_quantity")
                val itemTotalAmount = itemObject.getString("product_amount")
                val remark = itemObject.getString("remark")
                val variationList = itemObject.getJSONArray("product_variations")

                for (k in 0 until variationList.length()) {
                    val variationObject = variationList.getJSONObject(k)
                    val varAmount = variationObject.getString("var_amount")

                    tempVariationAmt += varAmount.toDouble()
                }

                val tempSubtotal = itemTotalAmount.toDouble() + tempVariationAmt

                //amounts are saved as formatted strings
                val totalVariationAmount = String.format(Locale.US, "%.2f",tempVariationAmt)
                val finalAmount = String.format(Locale.US, "%.2f",tempSubtotal)

                //add to invoice item here
                val itemDbName = "invoice_item"
                val itemDbInsert = ContentValues()
                itemDbInsert.put("HEADER_DOC_NO",documentNo)
                itemDbInsert.put("CATEGORY_ID",categoryId)
                itemDbInsert.put("PRODUCT_ID",productId)
                itemDbInsert.put("PRODUCT_CODE",productCode)
                itemDbInsert.put("PRODUCT_NAME",productName)
                itemDbInsert.put("UNIT_PRICE",unitPrice)
                itemDbInsert.put("TOTAL_QUANTITY",totalQuantity)
                itemDbInsert.put("TOTAL_AMOUNT",itemTotalAmount)
                itemDbInsert.put("TOTAL_VARIATION_AMOUNT", totalVariationAmount)
                itemDbInsert.put("FINAL_AMOUNT", finalAmount)
                itemDbInsert.put("REMARK",remark)
                itemDbInsert.put("VARIATION_LIST", variationList.toString())
                handlerDatabase.insertData(itemDbName,itemDbInsert)
            }

            //Closing the database here
            handlerDatabase.close()

            //return the document no of this transaction
            return documentNo
        }
    }

    /**
     * Deletes every invoice row whose STATUS is NEW and UPLOAD_STATUS is NO, along with its items.
     * writeOrder stores exactly those two values on every save, so any saved invoice whose columns
     * have not been changed elsewhere is removed.
     */
    fun removeIncompleteOrder(context: Context){
        val posDb = context.resources.getString(R.string.pos_db)
        val handlerDatabase = HandlerDatabase(context,posDb)

        //select main data where status = NEW & upload_status = NO
        //we will delete this data if we found it
        val invoiceCursor: Cursor? = handlerDatabase.getData("select * from invoice where STATUS = 'NEW' and UPLOAD_STATUS = 'NO' ")

        if (invoiceCursor != null){
            if (invoiceCursor.count > 0){
                // For each matching row, the item rows are deleted through its DOC_NO first, and
                // then the header is deleted by its ID.
                if (invoiceCursor.moveToFirst()) {//loop result if has
                    do {
                        val docID =
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("ID"))
                        val docNo =
                            invoiceCursor.getString(invoiceCursor.getColumnIndexOrThrow("DOC_NO"))

                        //removing order
                        handlerDatabase.updateData("delete from invoice_item where HEADER_DOC_NO = '${docNo?.replace("'", "''")}' ")
                        // The header goes through deleteData with the row ID, while the items
                        // above go through a raw delete statement run by updateData.
                        handlerDatabase.deleteData("invoice", docID)
                    } while (invoiceCursor.moveToNext())
                }
            }
            invoiceCursor.close()//Make sure to close your cursor to prevent memory leaks
        }
        // The database is closed only after the cursor has been closed.
        handlerDatabase.close()
    }
    //THIS PART FOR CLOSING DOCUMENT HANDLING
    fun writeClosing(context: Context, docNo: String, dataObject: JSONObject): String {

        //this code will do we check write running number setting
        writeRunningNumberSetting(context)

        //FOR DATABASE
        val posDb = context.resources.getString(R.string.pos_db)
        // Closing documents follow the same pattern as invoices, but they have no item table. The
        // cash and payment-mode breakdowns are stored as JSON text of the cash_data and mode_data
        // arrays.
        val handlerDatabase = HandlerDatabase(context,posDb)

        val docDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val createdDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val modifiedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        val stallId = dataObject.getString("stall_id")
        val deviceId = dataObject.getString("device_id")
        val deviceName = dataObject.getString("device_name")
        val userId = dataObject.getString("userId")
        val username = dataObject.getString("username")
        val cashArray = dataObject.getJSONArray("cash_data").toString()
        val modeData = dataObject.getJSONArray("mode_data").toString()
        val initialCash = dataObject.getString("initial_cash")
        val closingCash = dataObject.getString("closing_cash")
        val totalSales = dataObject.getString("total_sales")
        val totalDifference = dataObject.getString("total_difference")
        val totalCash = dataObject.getString("total_cash")
        val totalNonCash = dataObject.getString("total_non_cash")
        val totalForfeited = dataObject.getString("total_forfeited")
        // status comes from the caller and is stored as given, whereas invoices are always written
        // with STATUS NEW.
        val status = dataObject.getString("status")

        // An existing closing is changed only when a row with this DOC_NO is found. When none is
        // found, nothing is written, but docNo is still returned.
        if (docNo != ""){
            //FOR UPDATE
            //select main data
            val headerCursor: Cursor? = handlerDatabase.getData("select * from closing where DOC_NO = '${docNo.replace("'", "''")}' ")
            if (headerCursor != null){
                if (headerCursor.count > 0){
                    if (headerCursor.moveToFirst()){
                        val closingID = headerCursor.getString(headerCursor.getColumnIndexOrThrow("ID"))
                        // This local shadows the outer createdDate, and its value is stored as
                        // MODIFIED_DATE.
                        val createdDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()) //set modified date

                        val contentValues = ContentValues()
                        contentValues.put("CASH_DATA", cashArray)
                        contentValues.put("MODE_DATA", modeData)
                        contentValues.put("INITIAL_CASH", initialCash)
                        contentValues.put("CLOSING_CASH", closingCash)
                        contentValues.put("TOTAL_SALES", totalSales)
                        contentValues.put("TOTAL_DIFFERENCE", totalDifference)
                        contentValues.put("TOTAL_CASH", totalCash)
                        contentValues.put("TOTAL_NON_CASH", totalNonCash)
                        contentValues.put("TOTAL_FORFEITED", totalForfeited)
                        contentValues.put("STATUS", status)
                        contentValues.put("UPLOAD_STATUS", "NO")
                        contentValues.put("MODIFIED_DATE", createdDate)//set modified date
                        // The update rewrites the totals, cash and mode data, status and modified
                        // date, and sets UPLOAD_STATUS back to NO. Store, device, user, DOC_DATE
                        // and CREATED_DATE keep their original values.
                        handlerDatabase.updateData("closing",contentValues, closingID)
                    }
                }
                headerCursor.close()
            }

            handlerDatabase.close()

            return docNo
        }
        else {
            //FOR NEW
            val deviceIdSuffix = deviceId.takeLast(3)
            val sdf = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val currDate = sdf.format(Date())
            // The CLS- prefix keeps closing numbers apart from invoice numbers built from the same
            // device suffix and timestamp, for example CLS-042 followed by twelve digits.
            val documentNo = "CLS-" + deviceIdSuffix + currDate

            //This part for header value insert
            val headerDbInsert = ContentValues()
            headerDbInsert.put("DOC_NO",documentNo)
            headerDbInsert.put("DOC_DATE",docDate)
            headerDbInsert.put("CASH_DATA", cashArray)
            headerDbInsert.put("MODE_DATA", modeData)
            headerDbInsert.put("INITIAL_CASH", initialCash)
            headerDbInsert.put("CLOSING_CASH", closingCash)
            headerDbInsert.put("TOTAL_SALES", totalSales)
            headerDbInsert.put("TOTAL_DIFFERENCE", totalDifference)
            headerDbInsert.put("TOTAL_CASH", totalCash)
            headerDbInsert.put("TOTAL_NON_CASH", totalNonCash)
            headerDbInsert.put("TOTAL_FORFEITED", totalForfeited)
            headerDbInsert.put("STORE_ID",stallId)
            headerDbInsert.put("DEVICE_ID",deviceId)
            headerDbInsert.put("DEVICE_NAME",deviceName)
            // Closing rows name the user columns POS_USER_ID and POS_USER_NAME, unlike the USER_ID
            // and USER_NAME columns of invoices.
            headerDbInsert.put("POS_USER_ID",userId)
            headerDbInsert.put("POS_USER_NAME",username)
            headerDbInsert.put("CREATED_DATE", createdDate)
            headerDbInsert.put("STATUS", status)
            headerDbInsert.put("UPLOAD_STATUS", "NO")
            handlerDatabase.insertData("closing",headerDbInsert)

            //Closing the database here
            handlerDatabase.close()

            return documentNo
        }
    }

    //THIS PART FOR SETTLEMENT DOCUMENT HANDLING
    fun writeSettlement(context: Context, docNo: String, dataObject: JSONObject): String {

        //this code will do we check write running number setting
        writeRunningNumberSetting(context)

        //FOR DATABASE
        val posDb = context.resources.getString(R.string.pos_db)
        val handlerDatabase = HandlerDatabase(context,posDb)

        val docDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val createdDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val modifiedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        val stallId = dataObject.getString("stall_id")
        val deviceId = dataObject.getString("device_id")
        val deviceName = dataObject.getString("device_name")
        val userId = dataObject.getString("userId")
        val username = dataObject.getString("username")
        val totalAmount = dataObject.getString("total_amount")
        val status = dataObject.getString("status")

        // As with closings, an existing settlement is changed only when a row with this DOC_NO
        // exists, and docNo is returned either way.
        if (docNo != ""){
            //FOR UPDATE
            //select main data
            val headerCursor: Cursor? = handlerDatabase.getData("select * from settlement where DOC_NO = '${docNo.replace("'", "''")}' ")
            if (headerCursor != null){
                if (headerCursor.count > 0){
                    if (headerCursor.moveToFirst()){
                        val settlementID = headerCursor.getString(headerCursor.getColumnIndexOrThrow("ID"))
                        // This local shadows the outer createdDate, and its value becomes
                        // MODIFIED_DATE.
                        val createdDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()) //set modified date


                        val contentValues = ContentValues()
                        contentValues.put("TOTAL_AMOUNT", totalAmount)
                        contentValues.put("STATUS", status)
                        contentValues.put("MODIFIED_DATE", createdDate)//set modified date
                        // Only TOTAL_AMOUNT, STATUS and MODIFIED_DATE are changed. UPLOAD_STATUS
                        // is left as it was, unlike closing updates, which reset it to NO.
                        handlerDatabase.updateData("settlement",contentValues, settlementID)
                    }
                }
                headerCursor.close()
            }

            handlerDatabase.close()

            return docNo
        }
        else {
            //FOR NEW
            val deviceIdSuffix = deviceId.takeLast(3)
            val sdf = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
            val currDate = sdf.format(Date())
            // The STL- prefix marks settlement numbers, which otherwise use the same suffix and
            // timestamp scheme as closings and invoices.
            val documentNo = "STL-" + deviceIdSuffix + currDate

            //This part for header value insert
            val headerDbName = "settlement"
            val headerDbInsert = ContentValues()
            headerDbInsert.put("DOC_NO",documentNo)
            headerDbInsert.put("DOC_DATE",docDate)
            headerDbInsert.put("STORE_ID",stallId)
            headerDbInsert.put("DEVICE_ID",deviceId)
            headerDbInsert.put("DEVICE_NAME",deviceName)
            headerDbInsert.put("POS_USER_ID",userId)
            headerDbInsert.put("POS_USER_NAME",username)
            headerDbInsert.put("TOTAL_AMOUNT", totalAmount)
            headerDbInsert.put("CREATED_DATE", createdDate)
            headerDbInsert.put("STATUS", status)
            headerDbInsert.put("UPLOAD_STATUS", "NO")
            // A new settlement starts with UPLOAD_STATUS NO and the caller's status, and its
            // generated number is returned for later updates.
            handlerDatabase.insertData(headerDbName,headerDbInsert)

            //Closing the database here
            handlerDatabase.close()

            return documentNo
        }
    }
}
