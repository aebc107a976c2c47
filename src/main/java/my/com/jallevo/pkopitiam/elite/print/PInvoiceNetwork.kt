/*
 * Builds a printed invoice for one document number and sends it as raw bytes over a TCP socket to
 * a network printer. initPrint makes sure a socket is open to the given address and hands off to
 * print. print reads the stall settings, the invoice row, its item rows and its payment JSON from
 * the local database, and appends GB18030-encoded text and command bytes to a list in receipt
 * order. Only after the whole list is built is it written to the socket, flushed and the socket
 * closed, so a failure while building sends nothing.
 */
package my.com.jallevo.pkopitiam.elite.print

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.Socket
import java.util.Calendar
import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the context for resource lookups and uses the activity only to build the HandlerHelper
 * that opens and closes the database; one instance holds at most one socket at a time in its
 * fields.
 */
class PInvoiceNetwork (context: Context, activity: Activity){

    /**
     * Set once in the init block from the constructor argument; every string and integer resource
     * used for column widths, the separator line and the database name is read through it.
     */
    internal lateinit var thisContext: Context

    init {
        thisContext = context
    }

    /**
     * Printer host name or IP; initPrint assigns it on every call before openConnection reads it,
     * so the shown call path never reads it uninitialised.
     */
    private lateinit var dstAddress: String
    /**
     * Port used for every connection; nothing in the class changes it.
     */
    private var dstPort: Int = 9100

    /**
     * Current connection, or null when none is open; closeConnection nulls it, and print calls
     * closeConnection before each of its returns.
     */
    private var socket: Socket? = null

    /**
     * Output stream of the most recently opened socket; print refuses to build anything while it
     * is null.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null


    /**
     * Entry point: stores the printer address, ensures a socket is open, then delegates to print
     * and returns its result. docNo selects the invoice and its items; openDrawer adds the drawer
     * bytes after the cut. Exceptions from connecting, such as a refused or unreachable host, are
     * printed and turned into false. Android rejects network access on the main thread with an
     * exception that the catch below also turns into false, so callers must call this from a
     * background thread.
     */
    fun initPrint(docNo: String, printerIp: String, openDrawer: Boolean = false): Boolean {

        dstAddress = printerIp
        try {
            // Reuses a live socket. Because print closes and nulls the socket before it returns, a
            // following call normally finds socket null and takes the reconnect branch instead.
            if (socket != null && socket!!.isConnected) {
                Log.d("NETWORK", "CONNECTED")
                return print(docNo, openDrawer)
            } else {
                Log.d("NETWORK", "NOT CONNECTED")
                // Closing first discards a socket object that exists but is not connected, so
                // openConnection starts from a new Socket.
                closeConnection()
                openConnection()
                return print(docNo, openDrawer)
            }

        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when connecting or closing a socket throws, including a close that print
        // performs outside its own try; print turns its other failures into false itself.
        return false

    }

    /**
     * Connects to dstAddress on dstPort, then caches the output stream that print writes the
     * receipt to. It is called only from initPrint, after dstAddress has been set.
     */
    private fun openConnection() {
        Log.d("NETWORK", "OPEN SOCKET")
        // This Socket constructor resolves the host and connects before returning, throwing an
        // IOException if the printer cannot be reached; it takes no connect timeout, so how long
        // an unreachable address blocks is left to the system.
        socket = Socket(dstAddress, dstPort)
        socket!!.soTimeout = 5000
        mmOutputStream = socket!!.getOutputStream()
    }

    /**
     * Closes and forgets the socket if there is one; when socket is already null it does nothing,
     * so repeated calls have no further effect.
     */
    private fun closeConnection(){
        if (socket != null) {
            Log.d("NETWORK", "CLOSE SOCKET")
            socket!!.close()
            // Closing the socket also closes the stream it handed out, so mmOutputStream cannot be
            // written after this until openConnection replaces it.
            socket = null
        }
    }

    /**
     * Built during construction from the constructor's activity and context; print opens the
     * database through it by name and closes it by the same name.
     */
    private val handlerHelper = HandlerHelper(activity, context)
    /**
     * Builds the entire receipt as a list of byte chunks, then writes them in order to
     * mmOutputStream, flushes and closes the socket. Returns true once the bytes were written,
     * even if no invoice row matched docNo, and false after any exception while reading data or
     * writing, closing the socket in both cases. Widths come from integer resources: the _1 pair
     * for label and value rows, the _2 pair for totals and payments, the _3 triple for the item
     * table.
     */
    private fun print(docNo: String, openDrawer: Boolean): Boolean {

        // A null stream means openConnection never succeeded for this object; the socket is
        // dropped and nothing is built.
        if (mmOutputStream == null) {
            closeConnection()
            return false
        }
        try {

            // Opened here and closed after the invoice and item queries, before the timestamp is
            // built. A null database skips every query, so only the header, the timestamp and the
            // cut are printed.
            val posDB = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))

            // Chunks are appended in print order and written unchanged at the end; text is encoded
            // with GB18030, and command bytes come from the single-byte constants at the bottom of
            // the class.
            val print_row_list = ArrayList<ByteArray>()

            Log.d("BT", "Device Printing Started")

            // GLOBAL SETTING
            var cursor: Cursor?

            var stallName = ""
            var stallAddress = ""

            // Defaults used when the setting table is empty or the database is null: no service
            // charge line, and tax shown as 0%.
            var serviceChargeApply = "NO"
            var serviceChargePercentage = 0
            var taxPercentage = 0
            val headerText = "" // Invoice Header

            if (posDB != null) {
                // Only the first row of setting is read. Each column is fetched with
                // getColumnIndexOrThrow, so a missing column throws and the whole print returns
                // false.
                cursor = posDB.getData("select * from setting")
                if (cursor != null) {
                    if (cursor.count > 0 && cursor.moveToFirst()) {
                        val device_id: String = cursor!!.getString(cursor!!.getColumnIndexOrThrow("DEVICE_ID"))
                        val stall_id: String = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_ID"))
                        stallName = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_NAME"))
                        stallAddress = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_ADDRESS"))
                        val stall_contact: String = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_CONTACT"))
                        val stall_email: String = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_EMAIL"))
                        val stall_registration_no: String =
                            cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                        serviceChargeApply = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                        // Percentages are stored as text and truncated toward zero: "10.00"
                        // becomes 10 and "6.5" becomes 6. Text that is not a number throws
                        // NumberFormatException and fails the print.
                        serviceChargePercentage =
                            cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()

                        val tax_percentage = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                        taxPercentage = tax_percentage
                    }
                    // Closed only when non-null; the same variable is reused for the invoice query
                    // below.
                    cursor.close()
                }
            }

            print_row_list.add("\n".toByteArray(charset("GB18030")))

            // -- Stall Header -- //
            // // alignment
            print_row_list.add(bytes_1B)
            print_row_list.add("a".toByteArray(charset("GB18030")))
            // Each styled block sends bytes_1B, a letter and an argument before the text and
            // repeats the same letter with bytes_00 after it; every heading below follows this
            // same set, print, bytes_00 pattern.
            print_row_list.add(bytes_01)
            // // heading bold
            print_row_list.add(bytes_1B)
            print_row_list.add("!".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_39)
            // // Stall Name
            print_row_list.add(stallName.toByteArray(charset("GB18030")))
            // // heading bold
            print_row_list.add(bytes_1B)
            print_row_list.add("!".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_00)
            // // Newline
            print_row_list.add("\n".toByteArray(charset("GB18030")))
            // // alignment
            print_row_list.add(bytes_1B)
            print_row_list.add("a".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_00)

            // Address lines are emitted only when the setting is non-empty, each followed by a
            // newline, inside their own alignment block.
            if (stallAddress != "") {
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_01)

                // split with a String argument matches literally, so this breaks on the
                // two-character sequence backslash-n stored in the text, not on real line breaks;
                // an address without that sequence prints as one line.
                val address_array = stallAddress.split("\\n")
                for (stall_address in address_array) {
                    print_row_list.add(stall_address.toByteArray(charset("GB18030")))
                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }

                // // alignment
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)
                // // Newline
                print_row_list.add("\n".toByteArray(charset("GB18030")))
            }

            // -- Invoice Header -- //
            print_row_list.add(bytes_1B)
            print_row_list.add("a".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_01)
            // // heading bold
            print_row_list.add(bytes_1B)
            print_row_list.add("!".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_39)

            var tempHeader = headerText
            // headerText is a constant empty string here, so the title is always "Invoice"; giving
            // headerText a value would replace it.
            if (tempHeader == "") {
                tempHeader = "Invoice"
            }
            print_row_list.add(tempHeader.toByteArray(charset("GB18030")))

            // // heading bold
            print_row_list.add(bytes_1B)
            print_row_list.add("!".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_00)
            // // Newline
            print_row_list.add("\n".toByteArray(charset("GB18030")))
            // // Newline
            print_row_list.add("\n".toByteArray(charset("GB18030")))
            // // alignment
            print_row_list.add(bytes_1B)
            print_row_list.add("a".toByteArray(charset("GB18030")))
            print_row_list.add(bytes_00)

            // Quotes in the document number are escaped for the SQL literal
            var whereClause = "DOC_NO = '"+docNo.replace("'", "''")+"' "

            if (posDB != null) {
                // Reads the invoice header row for this document; with a null database cursor
                // stays null and the invoice body is skipped.
                cursor = posDB.getData("select * from invoice where "+whereClause)
            }else{
                cursor = null
            }

            if (cursor != null) {
                // With no matching invoice the body is skipped entirely, but the receipt is still
                // finished and printed with the header, timestamp and cut. When several rows
                // match, only the first is used.
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    // -- Invoice infomration -- //
                    // // Check if Rejected
                    var tempStatus = cursor!!.getString(cursor!!.getColumnIndexOrThrow("STATUS"))

                    // Exact, case-sensitive match; any other status prints no banner.
                    if (tempStatus == "REJECTED") {
                        // // alignment
                        print_row_list.add(bytes_1B)
                        print_row_list.add("a".toByteArray(charset("GB18030")))
                        print_row_list.add(bytes_01)
                        // // heading bold
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(charset("GB18030")))
                        print_row_list.add(bytes_39)
                        print_row_list.add("[Rejected]".toByteArray(charset("GB18030")))
                        // // heading bold
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(charset("GB18030")))
                        print_row_list.add(bytes_00)
                        // // alignment
                        print_row_list.add(bytes_1B)
                        print_row_list.add("a".toByteArray(charset("GB18030")))
                        print_row_list.add(bytes_00)
                        // // end newline
                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Order No
                    if (1 > 0) {
                        // The if (1 > 0) blocks always run; they only scope the key and value
                        // locals so each row can reuse the same names.
                        var key = "Order No"
                        var value = cursor!!.getString(cursor!!.getColumnIndexOrThrow("DOC_NO"))
                        // The label is padded to margin_left_1 characters and ": value" to
                        // margin_right_1. padRight never truncates, so a long value makes the row
                        // longer than the two widths together.
                        print_row_list.add(padRight(key, thisContext.resources.getInteger(R.integer.margin_left_1) ).toByteArray(charset("GB18030")))
                        print_row_list.add(padRight(": " + value, thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    if (1 > 0) {
                        var key = "Date"
                        var value = cursor!!.getString(cursor!!.getColumnIndexOrThrow("DOC_DATE"))
                        print_row_list.add(padRight(key, thisContext.resources.getInteger(R.integer.margin_left_1) ).toByteArray(charset("GB18030")))
                        print_row_list.add(padRight(": " + value, thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    if (1 > 0) {
                        var key = "Table Tag"
                        var value = cursor!!.getString(cursor!!.getColumnIndexOrThrow("TABLE_BUZZER"))
                        print_row_list.add(padRight(key, thisContext.resources.getInteger(R.integer.margin_left_1) ).toByteArray(charset("GB18030")))
                        print_row_list.add(padRight(": " + value, thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    print_row_list.add("\n".toByteArray(charset("GB18030")))

                    // Seperator Line
                    print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))

                    print_row_list.add("\n".toByteArray(charset("GB18030")))

                    // Table Header
                    if (1 > 0) {
                        // These column widths are shared with the item rows below, so the Qty and
                        // Amt headings line up with the right-aligned quantity and amount values.
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_3)
                        var second_column_space = thisContext.resources.getInteger(R.integer.margin_center_3)
                        var third_column_space = thisContext.resources.getInteger(R.integer.margin_right_3)
                        // padRight counts characters, unlike padRightChinese used for item names,
                        // which counts GB18030 bytes; for pure ASCII text the two give the same
                        // width.
                        print_row_list.add(padRight("Product", first_column_space).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft("Qty", second_column_space).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft("Amt", third_column_space).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Seperator Line
                    print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))

                    print_row_list.add("\n".toByteArray(charset("GB18030")))

                    // Cart Product List
                    var itemCursor: Cursor?

                    whereClause = "HEADER_DOC_NO = '"+docNo.replace("'", "''")+"' "

                    // Items are matched by HEADER_DOC_NO with the same quote doubling as the
                    // invoice query.
                    if (posDB != null) {
                        itemCursor = posDB.getData("select * from invoice_item where " + whereClause)
                    }else{
                        itemCursor = null
                    }

                    // An invoice without items produces no item rows, because moveToFirst returns
                    // false on an empty cursor.
                    if (itemCursor != null && itemCursor.moveToFirst()) {
                        do {

                            // Main Product
                            var temp_product_name = itemCursor!!.getString(itemCursor!!.getColumnIndexOrThrow("PRODUCT_NAME"))

                            var temp_qty_row = ""
                            var temp_amount_row = ""
                            var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_3)
                            // Wraps the name so no row exceeds margin_left_3 minus one GB18030
                            // byte, then each row is padded to the full column width, leaving at
                            // least one trailing space before the Qty column.
                            temp_product_name = wrapStringUnicode(temp_product_name, "\n", first_column_space )
                            var product_rows = temp_product_name.split("\n").toMutableList()
                            var right_side_printed = false
                            for (i in product_rows.indices) {
                                product_rows[i] = product_rows[i].trim()
                                // Trimming can leave a row empty, for example one made only of
                                // spaces; such rows are skipped so they do not print as blank
                                // lines.
                                if (product_rows[i] != "") {
                                    var product_row = padRightChinese(product_rows[i], first_column_space)
                                    print_row_list.add(product_row.toByteArray(charset("GB18030")))
                                    // Only the first non-empty name row carries the quantity and
                                    // amount; continuation rows print the name alone.
                                    if (right_side_printed == false) {
                                        right_side_printed = true
                                        // // Process Right Side Print
                                        var temp_qty = String.format("%.3f", itemCursor!!.getDouble(itemCursor!!.getColumnIndexOrThrow("TOTAL_QUANTITY")))
                                        var second_column_space = thisContext.resources.getInteger(R.integer.margin_center_3)
                                        var third_column_space = thisContext.resources.getInteger(R.integer.margin_right_3)
                                        // The quantity always shows three decimals, so 2.0 becomes
                                        // "2.000", right-aligned in margin_center_3.
                                        temp_qty_row = padLeft(temp_qty, second_column_space)
                                        print_row_list.add(temp_qty_row.toByteArray(charset("GB18030")))

                                        var temp_price = itemCursor!!.getDouble(itemCursor!!.getColumnIndexOrThrow("FINAL_AMOUNT"))

                                        // A FINAL_AMOUNT of 12.5 becomes "12.50", right-aligned in
                                        // margin_right_3; values wider than the column are not
                                        // cut.
                                        temp_amount_row = padLeft(String.format("%.2f", temp_price), third_column_space)
                                        print_row_list.add(temp_amount_row.toByteArray(charset("GB18030")))
                                    }
                                    // finish print row list for printing
                                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                                }
                            }

                            // // Processing Variation
                            var variation = itemCursor!!.getString(itemCursor!!.getColumnIndexOrThrow("VARIATION_LIST"))

                            // // Parse variation JSON
                            val variation_array = JSONArray(variation)

                            // The VARIATION_LIST text parsed just above must be a JSON array; an
                            // empty string or other non-array text makes the JSONArray constructor
                            // throw and the whole print fail, so an item without variations needs
                            // "[]".
                            for (i in 0 until variation_array.length()) {
                                val variation_object = variation_array.getJSONObject(i)
                                var variation_value = variation_object.getString("var_name")
                                // Each variation becomes one line such as "*Ice X2" for var_name
                                // Ice and var_quantity 2. getString also converts a numeric
                                // quantity to text, but it throws if either key is missing.
                                variation_value = "*"+variation_value+" X"+variation_object.getString("var_quantity")

                                // variation
                                first_column_space = thisContext.resources.getInteger(R.integer.margin_left_3)
                                variation_value = wrapStringUnicode(variation_value, "\n", first_column_space )
                                var variation_rows = variation_value.split("\n").toMutableList()
                                // Unlike the product name rows, these rows are printed even when
                                // trimming leaves them empty.
                                for (k in variation_rows.indices) {
                                    variation_rows[k] = variation_rows[k].trim()
                                    var variation_row = padRightChinese(variation_rows[k], first_column_space)
                                    print_row_list.add(variation_row.toByteArray(charset("GB18030")))
                                    // finish print row list for printing
                                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                                }
                            }

                            // Product Remarks
                            var product_remarks_value = itemCursor!!.getString(itemCursor!!.getColumnIndexOrThrow("REMARK"))
                            // Remarks print only when the column is not the empty string; they get
                            // the same * prefix, wrapping and padding as the variations.
                            if (product_remarks_value != "") {
                                product_remarks_value = "*"+itemCursor!!.getString(itemCursor!!.getColumnIndexOrThrow("REMARK"))

                                first_column_space = thisContext.resources.getInteger(R.integer.margin_left_3)
                                product_remarks_value = wrapStringUnicode(product_remarks_value, "\n", first_column_space )
                                var product_remarks_rows = product_remarks_value.split("\n").toMutableList()
                                for (k in product_remarks_rows.indices) {
                                    product_remarks_rows[k] = product_remarks_rows[k].trim()
                                    var variation_row = padRightChinese(product_remarks_rows[k], first_column_space)
                                    print_row_list.add(variation_row.toByteArray(charset("GB18030")))
                                    // finish print row list for printing
                                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                                }
                            }

                            // A blank line separates consecutive items.
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                        } while (itemCursor!!.moveToNext())
                    }
                    // Only the item cursor is closed here; the invoice cursor stays open because
                    // the totals and payments below still read from it.
                    if (itemCursor != null) {
                        itemCursor!!.close()
                    }

                    // Seperator Line
                    print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))

                    print_row_list.add("\n".toByteArray(charset("GB18030")))

                    // Subtotal
                    if (1 > 0) {
                        var key = "Subtotal"
                        // Totals come from the same invoice row as the header, formatted to two
                        // decimals and right-aligned in margin_right_2 next to a margin_left_2
                        // label.
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Discount
                    if (1 > 0) {
                        var key = "Discount"
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("DISCOUNT_AMOUNT")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }
                    // Shown only when the setting STALL_SC_APPLIED is exactly "YES"; with the
                    // defaults this line is hidden.
                    if (serviceChargeApply=="YES") {
                        // Service Charge
                        if (1 > 0) {
                            // The label uses the truncated percentage from settings, for example
                            // "Service Charge (10%)", while the amount is read from the invoice
                            // row; the two are not checked against each other.
                            var key = "Service Charge ("+serviceChargePercentage+"%)"
                            var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT")))
                            var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                            var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                            print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                            print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                        }
                    }
                    // Tax
                    if (1 > 0) {
                        var key = "Tax ("+taxPercentage+"%)"
                        // The tax amount is read from the column named TAX_MOUNT; the label shows
                        // the setting's percentage, or 0% when settings were not read.
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("TAX_MOUNT")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Total Amount
                    if (1 > 0) {
                        var key = "Total"
                        // Total, Rounding and Total (Rounded) are printed as stored; no arithmetic
                        // is done on them here.
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("TOTAL_AMOUNT")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Rounding Amount
                    if (1 > 0) {
                        var key = "Rounding"
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("ROUNDING_AMOUNT")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Total (Rounded)
                    if (1 > 0) {
                        var key = "Total (Rounded)"
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Payment Mode List
                    val voucherList = HashMap<String, Double>()
                    // cashKey and cashValue hold the single cash or cashless line printed after
                    // the vouchers; voucherList sums voucher payments by type.
                    var cashValue = ""
                    var cashKey= ""
                    // PAYMENT_MODE_JSON must be a JSON array of payment objects, each with
                    // payment_type, payment_cashless_type, payment_info_list, payment_name and
                    // payment_amount, because getString throws when any key is absent and that
                    // fails the print.
                    var paymentModeListJSON = cursor!!.getString(cursor!!.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                    var paymentModeArray = JSONArray(paymentModeListJSON)

                    // // list each payment
                    for (i in 0 until paymentModeArray.length()) {
                        var paymentModeObject = paymentModeArray.getJSONObject(i)
                        var paymentModeType = paymentModeObject.getString("payment_type")
                        var selectedPaymentType = paymentModeObject.getString("payment_cashless_type")
                        // Read as a string only to test for emptiness: getString also returns the
                        // text of an array value, and the array itself is fetched with
                        // getJSONArray only when that text is non-empty.
                        var paymentInfoJSON = paymentModeObject.getString("payment_info_list")
                        var paymentInfoList = JSONArray()
                        var key = paymentModeObject.getString("payment_name")
                        var value = paymentModeObject.getString("payment_amount")

                        // Each CASH or CASHLESS entry overwrites cashKey and cashValue, so when
                        // several exist only the last is printed in the summary; the detailed
                        // cashless blocks further down still cover every CASHLESS entry.
                        if (paymentModeType == "CASH") {
                            cashKey = key
                            // The payment_amount text is parsed and reformatted, so "5" prints as
                            // "5.00"; non-numeric text throws.
                            cashValue = String.format("%.2f", value.toDouble())
                        }else if (paymentModeType == "CASHLESS") {
                            if (paymentInfoJSON != "") {
                                paymentInfoList = paymentModeObject.getJSONArray("payment_info_list")
                            }

                            lateinit var paymentInfoObject : JSONObject

                            // For cards the label defaults to "Card" and is replaced by
                            // card_type_name when the first info object has it; an empty
                            // payment_info_list makes getJSONObject(0) throw.
                            if (selectedPaymentType == "CARD") {
                                // // Check if got extra card info
                                cashKey = "Card"
                                paymentInfoObject = paymentInfoList.getJSONObject(0)
                                if (paymentInfoObject.has("card_type_name")){
                                    cashKey = paymentInfoObject.getString("card_type_name")
                                }
                            }else{
                                // Any cashless type other than CARD is labelled "E-Wallet", or
                                // with the first info object's product_brand when present.
                                cashKey = "E-Wallet"
                                paymentInfoObject = paymentInfoList.getJSONObject(0)
                                if (paymentInfoObject.has("product_brand")){
                                    cashKey = paymentInfoObject.getString("product_brand")
                                }
                            }
                            cashValue = String.format("%.2f", value.toDouble())
                        }else {
                            // Any payment_type other than CASH and CASHLESS is treated as
                            // vouchers: every info object adds its voucher_amount to the total for
                            // its voucher_type.
                            if (paymentInfoJSON != "") {
                                paymentInfoList = paymentModeObject.getJSONArray("payment_info_list")
                            }
                            for (m in 0 until paymentInfoList.length()) {
                                var paymentInfoObject = paymentInfoList.getJSONObject(m)
                                var voucherType = paymentInfoObject.getString("voucher_type")
                                var voucherAmount =  paymentInfoObject.getString("voucher_amount").toDouble()
                                // Amounts of one type are added together: two entries of type V1
                                // for 5.00 and 3.50 give a single V1 line of 8.50.
                                if (voucherList.containsKey(voucherType)) { voucherAmount += voucherList[voucherType]!! }
                                voucherList[voucherType] = voucherAmount
                            }
                        }

                    }

                    // // list Voucher
                    for ((voucher, voucherAmount) in voucherList) {
                        // HashMap iteration order is not defined, so voucher lines may come out in
                        // any order; each shows its summed amount with two decimals.
                        var key = voucher
                        var value = String.format("%.2f", voucherAmount)

                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // // list Cash in last
                    if (cashKey != "") {
                        // Printed after all voucher lines, and skipped when there was no CASH or
                        // CASHLESS entry.
                        var key = cashKey
                        var value = cashValue

                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Change Amount
                    if (1 > 0) {
                        var key = "Change"
                        // CHANGE_AMOUNT is printed as stored, including when it is zero.
                        var value = String.format("%.2f",cursor!!.getDouble(cursor!!.getColumnIndexOrThrow("CHANGE_AMOUNT")))
                        var first_column_space = thisContext.resources.getInteger(R.integer.margin_left_2)
                        var right_column_space = thisContext.resources.getInteger(R.integer.margin_right_2)
                        print_row_list.add(padRight(key, first_column_space ).toByteArray(charset("GB18030")))
                        print_row_list.add(padLeft(value, right_column_space ).toByteArray(charset("GB18030")))

                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    // Seperator Line
                    print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))

                    print_row_list.add("\n".toByteArray(charset("GB18030")))

                    // Processing Cashless Info
                    for (i in 0 until paymentModeArray.length()) {
                        // A second pass over the same payment array: each CASHLESS entry gets its
                        // own block with a heading, transaction details, a signature line and
                        // separators, while CASH and voucher entries add nothing here.
                        var paymentModeObject = paymentModeArray.getJSONObject(i)
                        var paymentModeType = paymentModeObject.getString("payment_type")

                        if (paymentModeType == "CASHLESS") {

                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            // // alignment
                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_01)
                            // // heading bold
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_08)

                            // This heading uses bytes_08 as its argument, where the stall name and
                            // invoice title use bytes_39.
                            print_row_list.add("- Cashless Txn Information -".toByteArray(charset("GB18030")))
                            // // heading bold
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)
                            // // Newline
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            // // alignment
                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)

                            // // Seperator
                            print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            if (paymentModeObject.getString("payment_cashless_type") == "CARD") {
                                // Card blocks take every detail from the first payment_info_list
                                // object, and each of these keys must be present or getString
                                // throws and the print fails; the amount, date and status come
                                // from the payment object itself.
                                var paymentInfoObject = paymentModeObject.getJSONArray("payment_info_list").getJSONObject(0)
                                print_row_list.add(padRight("Date & Time", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentModeObject.getString("payment_datetime"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Batch Number", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("batch_number"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Host", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("host_no"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("MID", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("merchant_id"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("TID", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("terminal_id"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Type", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                // The transaction type is fixed text, not read from the data.
                                print_row_list.add(padRight(": SALE", thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Card Name", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("card_type_name"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Card Number", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("card_number"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Card Expiry", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("expiry_date"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Appr Code", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("approval_code"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Rref Number", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("rrn"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Trace", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("transaction_trace"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Appl Aid", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("aid"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Appl Crypt", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("tc"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add("\n".toByteArray(charset("GB18030")))
                                print_row_list.add(padRight("Amount", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentModeObject.getString("payment_amount"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))
                                // An empty label padded to the left width puts payment_status
                                // under the amount value, indented by two spaces where the other
                                // rows have ": ".
                                print_row_list.add(padRight("", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight("  " + paymentModeObject.getString("payment_status"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                            } else if (paymentModeObject.getString("payment_cashless_type") == "E_WALLET") {
                                // E-wallet blocks print fewer fields than card blocks;
                                // product_brand is the only optional key, and every other key read
                                // here must exist.
                                var paymentInfoObject = paymentModeObject.getJSONArray("payment_info_list").getJSONObject(0)
                                print_row_list.add(padRight("Date & Time", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentModeObject.getString("payment_datetime"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Batch Number", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("batch_number"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Host", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("host_no"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("MID", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("merchant_id"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("TID", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("terminal_id"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Type", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": SALE", thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                if (paymentInfoObject.has("product_brand")) {
                                    print_row_list.add(padRight("EWALLET Name", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                    print_row_list.add(padRight(": " + paymentInfoObject.getString("product_brand"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                                }

                                print_row_list.add(padRight("Trace", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentInfoObject.getString("transaction_trace"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                                print_row_list.add(padRight("Amount", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight(": " + paymentModeObject.getString("payment_amount"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))
                                print_row_list.add(padRight("", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                                print_row_list.add(padRight("  " + paymentModeObject.getString("payment_status"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                            }

                            // // Seperator
                            print_row_list.add(
                                thisContext.resources.getString(R.string.seperator_line).toByteArray(
                                    charset("GB18030")
                                )
                            )
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))


                            // // alignment
                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_01)
                            // // heading bold
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_08)

                            // Printed for every CASHLESS entry, including a cashless type that is
                            // neither CARD nor E_WALLET, which gets only the heading, separators
                            // and this line.
                            print_row_list.add("No Signature Required".toByteArray(charset("GB18030")))
                            // // heading bold
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)
                            // // Newline
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            // // alignment
                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)

                            // // Seperator
                            print_row_list.add(
                                thisContext.resources.getString(R.string.seperator_line).toByteArray(
                                    charset("GB18030")
                                )
                            )
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                        }
                    }

                    // Two blank lines end the invoice body before the timestamp.
                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                    print_row_list.add("\n".toByteArray(charset("GB18030")))

                }
                // The invoice cursor is closed here, after the last read from it.
                cursor.close()
            }

            // Closed by the same resource name used to open it; nothing after this point reads the
            // database.
            handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))

            // Printed Time Stamp
            var this_time_stamp = ""
            var this_time_stamp_hour = ""
            var this_time_stamp_minute = ""
            var this_time_stamp_second = ""
            // The timestamp records when the receipt is built, using the device's default time
            // zone.
            val c = Calendar.getInstance()
            val yr = c.get(Calendar.YEAR)
            val mon = c.get(Calendar.MONTH)
            val dy = c.get(Calendar.DAY_OF_MONTH)
            val hr = c.get(Calendar.HOUR_OF_DAY)
            val min = c.get(Calendar.MINUTE)
            val sec = c.get(Calendar.SECOND)

            this_time_stamp += yr.toString()
            this_time_stamp += "-"
            // Calendar.MONTH counts from zero, so January (0) is printed as "01".
            this_time_stamp += String.format("%02d", mon + 1)
            this_time_stamp += "-"
            this_time_stamp += String.format("%02d", dy)
            this_time_stamp += " "
            // Adding 0 leaves hr and min unchanged; every time field is zero-padded to two digits,
            // giving the form yyyy-MM-dd HH:mm:ss.
            this_time_stamp_hour = String.format("%02d", hr + 0)
            this_time_stamp_minute = String.format("%02d", min + 0)
            this_time_stamp_second = String.format("%02d", sec)

            this_time_stamp += this_time_stamp_hour
            this_time_stamp += ":"
            this_time_stamp += this_time_stamp_minute
            this_time_stamp += ":"
            this_time_stamp += this_time_stamp_second
            // The stamp ends with a trailing space before its newline.
            this_time_stamp += " "

            print_row_list.add("Printed on: ".toByteArray(charset("GB18030")))
            print_row_list.add(this_time_stamp.toByteArray(charset("GB18030")))
            print_row_list.add("\n".toByteArray(charset("GB18030")))

            // cut print
            var msg = ""
            // Six line feeds advance the paper after the last printed line, before the cut
            // sequence.
            for (lf in 1..6) {
                msg += "\n"
            }
            print_row_list.add(msg.toByteArray(charset("GB18030")))

            print_row_list.add(bytes_00)
            // // CUT Command
            print_row_list.add(bytes_1D)
            print_row_list.add(bytes_56)
            print_row_list.add(bytes_01)
            print_row_list.add(bytes_00)
            // // Open CashDrawer
            if (openDrawer) {
                // Drawer bytes are appended only when openDrawer is true, after the cut, so they
                // are the last bytes sent.
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_10)
                print_row_list.add(bytes_14)
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_00)
            }

            // Chunks are written in list order; a failed write throws into the catch below, and
            // whatever was already written stays with the printer.
            for (this_print_line in print_row_list) {
                mmOutputStream!!.write(this_print_line)
            }

            // Flushing before the close pushes buffered bytes out; the socket is then closed and
            // nulled, so the next initPrint call reconnects.
            mmOutputStream!!.flush()
            closeConnection()
            // true only means the bytes were handed to the socket; nothing is read back from the
            // printer.
            return true
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Failure path for any exception while building or writing: the socket is closed and
        // nulled and false is returned; a close that itself throws propagates to the catch in
        // initPrint.
        closeConnection()
        return false
    }


    // Word Wrapper
    fun wrapString(s: String, deliminator: String, length: Int): String {
        // Word wrap by character count: splits on single spaces, drops trailing empty tokens, and
        // starts a new line with deliminator before a token whose addition would make the current
        // line longer than length, without counting the joining space. A single token longer than
        // length is not split.
        var mutableString = s
        var result = ""
        var lastdelimPos = 0
        var mutableSplit = mutableString.split(" ").dropLastWhile { it.isEmpty() }.toMutableList()
        for (token in mutableSplit) {
            // result.length - lastdelimPos is the current line's length. With "aa bb cc" and
            // length 5, aa (2) and bb (2+2=4) fit, giving "aa bb"; cc gives 5+2=7 > 5, so the
            // result becomes "aa bb" + deliminator + "cc".
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                // Marks where the new line's text starts, so the next measurement counts from the
                // token just added.
                lastdelimPos = result.length - token.length
            } else {
                result += if (result.length == 0) token else " " + token
            }
        }

        return result
    }

    /**
     * Character wrap measured in GB18030 bytes, used for the item column. Each character joins the
     * current row unless the row plus that character plus one would exceed length; then
     * deliminator is inserted first and the row restarts with that character. Rows therefore hold
     * at most length minus one bytes, and breaks can fall inside words. With length 4, "abcde"
     * becomes "abc" + deliminator + "de". Empty input returns an empty string.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var mutableString = s
        var result = ""
        var rowStr = ""
        val allChar = mutableString.toCharArray()
        for (i in allChar.indices) { // Test each of the character bytes
            var tempStrLength = 0
            var tempStr = rowStr + allChar[i]
            try {
                // GB18030 encodes ASCII as one byte and common Chinese characters as two, so wide
                // characters use up more of the row; if the catch runs, the length stays 0 and no
                // break is made for that character.
                tempStrLength = tempStr.toByteArray(charset("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            if (tempStrLength + 1 > length) {
                result += deliminator + allChar[i]
                rowStr = allChar[i].toString()
            }else{
                result += allChar[i]
                rowStr += allChar[i]
            }
        }
        return result
    }

    /**
     * Word wrap measured in GB18030 bytes with two widths: length for the first output row and
     * length2 for every later one. Input is split into rows on newlines and rows into words on
     * single spaces; words are joined with a space, and a word wider than the current line is
     * broken character by character. Each input row closes its current output row, and the result
     * is trimmed at both ends.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")
        var result = ""
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var current_line = 1

        // Trailing empty rows are dropped, so a final newline does not add an empty output row.
        var mutableRows = s.split("\n").dropLastWhile { it.isEmpty() }.toMutableList()
        for (row in mutableRows) {
            // // break row by space
            var mutableWords = row.split(" ").dropLastWhile { it.isEmpty() }.toMutableList()
            var currentRow = ""
            for (word in mutableWords) {
                // // get word length
                try {
                    word_length = word.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                // Get Row Length
                try {
                    row_length = currentRow.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                // Compare if current line is longer than row_length + 1 space + 1 word
                // longer, need to fold line
                var lineLength = length
                // current_line counts output rows already started; from the second row on, length2
                // applies instead of length.
                if (current_line > 1) {
                    lineLength = length2
                }
                // The +1 reserves the joining space: with lineLength 10, a row of 6 bytes accepts
                // a 3-byte word (6+3+1=10) but not a 4-byte one (11).
                if ((row_length + word_length + 1) > lineLength) {
                    // longer than length of current line, fold the line and start a new line
                    if (currentRow != "") {
                        // When result is still empty this produces a leading deliminator; the trim
                        // at the end removes it when deliminator is whitespace such as a newline.
                        result += deliminator + currentRow
                        current_line += 1
                        if (current_line > 1) {
                            lineLength = length2
                        }
                    }
                    // // check if word is longer than line
                    if (word_length > lineLength) {
                        // Character-level split for a word wider than the line: characters are
                        // packed into rows with the same +1 margin, and each full row is appended
                        // to result before the next character starts a new one.
                        currentRow = ""
                        // Process With Character Level
                        for (l in 0 until word.length) {
                            val token = word[l].toString()
                            // Get Token Length
                            try {
                                token_length = token.toByteArray(charset("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            // Get Row Length 2
                            try {
                                row_length2 = currentRow.toByteArray(charset("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            Log.d("TestWrap 2", token + "(" + token_length + ")")
                            // Compare if current line is longer than row_length + 1 space + 1 token
                            // longer, need to fold line
                            lineLength = length
                            if (current_line > 1) {
                                lineLength = length2
                            }
                            // With lineLength 5, a row of two one-byte characters accepts a
                            // two-byte character (2+2+1=5), while a row of three does not (6).
                            if ((row_length2 + token_length + 1) > lineLength) {
                                // longer than length of current line, fold the line and start a new line
                                if (result == "") {
                                    // The first flushed row is stored without a leading
                                    // deliminator.
                                    result = currentRow
                                    current_line += 1
                                } else {
                                    result += deliminator + currentRow
                                    current_line += 1
                                }
                                currentRow = token
                            } else {
                                currentRow += token
                            }
                        }
                    } else {
                        // not longer than length of current line, start a new line
                        currentRow = word
                    }
                } else {
                    // The word fits, so it joins the current row after a space.
                    currentRow += " " + word
                }
            }
            // End of an input row: its last output row is appended, or becomes the whole result if
            // nothing has been produced yet.
            if (result == "") {
                result = currentRow
                current_line += 1
            } else {
                result += deliminator + currentRow
            }
        }
        // Fallback when wrapping produced nothing, for example for an empty s: the input is
        // returned unchanged.
        if (result == "") {
            result = s
        }
        Log.d("WrapString", "AfterWrap: " + result)
        // Trimming with it <= ' ' removes spaces, newlines and other control characters from both
        // ends, but not from inside the result.
        return result.trim { it <= ' ' }
    }

    /**
     * Pads with spaces to n GB18030 bytes, so rows containing two-byte characters end at the same
     * byte count as ASCII rows. Text already n bytes or longer is returned unchanged, never cut.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST", "Padding Called")
        var text_length = 0
        try {
            text_length = s.toByteArray(charset("GB18030")).size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        var padding_text = ""

        // For example, "Tea" with n 6 is 3 bytes and gets 3 spaces, while two two-byte characters
        // with n 6 are 4 bytes and get 2 spaces.
        val pad_n = n - text_length
        Log.d("TEST", "PAD: " + pad_n)
        if (pad_n > 0) {
            for (i in 0 until pad_n) {
                padding_text += " "
            }
        }

        return s + padding_text
    }

    /**
     * Left-aligns s in a field of n characters, not bytes, using a format pattern built from n;
     * longer text is returned whole. n must be a positive width for the pattern to be valid.
     */
    private fun padRight(s: String, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-aligns s in n characters, so "12.50" with n 8 gets three leading spaces; longer text
     * is not cut.
     */
    private fun padLeft(s: String, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }

    // Hex Command
    private val bytes_1B = byteArrayOf(0x1B)
    /**
     * Single-byte arrays appended as their own chunks between text, so command bytes reach the
     * printer exactly as listed; as property initializers they are set during construction, before
     * any print call.
     */
    private val bytes_01 = byteArrayOf(0x01)
    private val bytes_39 = byteArrayOf(0x39)
    private val bytes_00 = byteArrayOf(0x00)
    private val bytes_08 = byteArrayOf(0x08)
    private val bytes_18 = byteArrayOf(0x18)
    private val bytes_1D = byteArrayOf(0x1D)
    private val bytes_56 = byteArrayOf(0x56)
    private val bytes_41 = byteArrayOf(0x41)
    private val bytes_10 = byteArrayOf(0x10)
    private val bytes_14 = byteArrayOf(0x14)
    private val bytes_70 = byteArrayOf(0x70)
    private val bytes_0 = byteArrayOf(0x00)
    private val bytes_19 = byteArrayOf(0x19)
    private val bytes_FA = byteArrayOf(0xFA.toByte())

}
