/*
 * Builds a summary sales report as a list of raw printer byte fragments and sends it over a TCP
 * socket to a network printer. initPrint stores the printer address, reuses a socket that still
 * reports connected or else opens a new one, and then calls print. print reads the first row of
 * the setting table through HandlerHelper for the stall header, lays out totals, a document
 * breakdown and per-user sales from the JSONObject, writes every fragment in order, flushes and
 * closes the socket. All text is encoded as GB18030, and column widths come from integer
 * resources. The wrap and pad helpers measure text either in characters or in GB18030 bytes, where
 * common Han characters take two bytes.
 */
package my.com.jallevo.pkopitiam.elite.print

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.util.Log
import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.Socket
import java.util.Calendar

/**
 * The context supplies string and integer resources and the database name; the activity is only
 * passed on to HandlerHelper.
 */
class PSummaryReportNetwork(context: Context, activity: Activity) {

    /**
     * Created once in init and used by print to open the POS database named by R.string.pos_db.
     */
    private var handlerHelper: HandlerHelper
    /**
     * Set by initPrint before openConnection runs, so openConnection always connects to the
     * address of the current call.
     */
    private var dstAddress: String? = null
    /**
     * Non-null only between openConnection and closeConnection; initPrint checks it to decide
     * whether to reconnect.
     */
    private var socket: Socket? = null
    /**
     * Never reassigned in this class, so every connection goes to this port.
     */
    private var dstPort = 9100

    /**
     * Single-byte arrays that are appended to the print buffer as raw command bytes; each name
     * gives the hex value of its byte, for example -6 is 0xFA as a signed byte.
     */
    private val bytes_1B = byteArrayOf(27)
    private val bytes_01 = byteArrayOf(1)
    private val bytes_39 = byteArrayOf(57)
    private val bytes_00 = byteArrayOf(0)
    private val bytes_08 = byteArrayOf(8)
    private val bytes_18 = byteArrayOf(24)
    private val bytes_1D = byteArrayOf(29)
    private val bytes_56 = byteArrayOf(86)
    private val bytes_41 = byteArrayOf(65)
    private val bytes_10 = byteArrayOf(16)
    private val bytes_14 = byteArrayOf(20)
    private val bytes_70 = byteArrayOf(112)
    private val bytes_0 = byteArrayOf(0)
    private val bytes_19 = byteArrayOf(25)
    private val bytes_FA = byteArrayOf(-6)

    /**
     * Obtained from the socket in openConnection; print refuses to run while it is null.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null

    /**
     * Used for resources in print and for the database name passed to HandlerHelper.
     */
    internal var thisContext: Context = context

    init {
        handlerHelper = HandlerHelper(activity, context)
    }

    /**
     * Splits only on single spaces, and a row is measured from the start of the last inserted
     * delimiter. Example with length 5 and delimiter "\n": "aa bb cc" gives "aa" (0+2), then "aa
     * bb" (2+2=4), then "cc" would make 5+2=7, so the result is "aa bb\ncc" and lastdelimPos
     * becomes 8-2=6.
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result = ""
        var lastdelimPos = 0

        // dropLastWhile removes the empty tokens that trailing spaces leave at the end of the
        // split.
        for (token in s.split(" ").dropLastWhile({ it.isEmpty() })) {
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                // Points lastdelimPos at the first character of the token just moved to the new
                // row, so the next check measures only that row.
                lastdelimPos = result.length - token.length
            } else
                result += if (result.isEmpty()) token else " $token"
        }
        return result
    }

    /**
     * Wraps per character and measures each row in GB18030 bytes: 1 for ASCII, 2 for common Han
     * characters. It breaks once the row plus the next character would reach length bytes. The
     * character that triggers a break starts the new line and is counted in rowStr. Example
     * with length 5: "abcdef" gives "abcd" + deliminator + "ef". If the charset is unavailable the
     * length stays 0 and nothing wraps.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result = ""
        var rowStr = ""
        val allChar = s.toCharArray()
        for (i in allChar.indices) {
            val tempStr = rowStr + allChar[i]
            var tempStrLength = 0
            try {
                tempStrLength = tempStr.toByteArray(charset("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            if (tempStrLength + 1 > length) {
                result += deliminator + allChar[i]
                rowStr = allChar[i].toString()
            } else {
                result += allChar[i]
                rowStr += allChar[i]
            }
        }
        return result
    }

    /**
     * Returns print's result, or false when opening the socket or anything inside print throws
     * past print's own handlers. Because print closes the socket after every attempt, each later
     * call normally takes the reconnect branch.
     */
    fun initPrint(printerIp: String, dataObject: JSONObject): Boolean {
        this.dstAddress = printerIp

        try {
            // Both checks are needed: the reference is cleared by closeConnection, and isConnected
            // stays true once a socket has connected.
            if (this.socket != null && this.socket!!.isConnected) {
                Log.d("NETWORK", "CONNECTED")
                return this.print(printerIp, dataObject)
            } else {
                Log.d("NETWORK", "NOT CONNECTED")
                // Drops any leftover socket before a new one is opened; when socket is already
                // null this does nothing.
                this.closeConnection()
                this.openConnection()
                return this.print(printerIp, dataObject)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Builds the whole report in print_row_list first and only then writes it, so a missing JSON
     * key or a bad setting value throws before any byte reaches the printer. Every path through
     * the try ends in closeConnection, and the method returns false when there is no output
     * stream.
     */
    private fun print(printerIp: String, dataObject: JSONObject): Boolean {
        if (this.mmOutputStream != null) {
            try {
                // HandlerHelper is asked for the database by the name stored in resources; a null
                // handler skips the settings query and leaves the header fields empty.
                val dbHandler = this.handlerHelper!!.getDatabase(thisContext.resources.getString(R.string.pos_db))
                val print_row_list = ArrayList<ByteArray>()

                Log.d("BT", "Device Printing Started")

                var stall_name = ""
                var stall_address = ""
                var stall_contact = ""
                var stall_email = ""
                var stall_sc_applied = ""
                var stall_sc_percentage = 0
                var stall_tax_percentage = 0
                var device_id = ""

                // Only the first row of the setting table is read; with no rows or a null cursor
                // the stall name and address stay empty strings.
                val checkCursor: Cursor?
                checkCursor = dbHandler?.getData("select * from setting")

                if (checkCursor != null) {
                    try {
                    if (checkCursor.count > 0) {
                        // Every column is looked up with getColumnIndexOrThrow, so a settings
                        // table without one of these columns throws and the print returns false.
                        if (checkCursor.moveToFirst()) {
                            device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            val stall_id: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            stall_contact = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            stall_email = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            val stall_registration_no: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            stall_sc_applied = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            val str_stall_sc_percentage: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE"))
                            // Percentages are stored as text and truncated, so "12.5" becomes 12.5
                            // and then 12; a non-numeric value throws NumberFormatException, which
                            // the outer catch turns into false.
                            stall_sc_percentage = str_stall_sc_percentage.toDouble().toInt()
                            val str_stall_tax_percentage: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE"))
                            stall_tax_percentage = str_stall_tax_percentage.toDouble().toInt()
                        }
                    }
                    } finally {
                        // The finally closes the cursor even when a column lookup or number parse
                        // throws.
                        checkCursor.close()
                    }
                }

                // Alignment is set by bytes_1B, "a" and a mode byte, as the inline comments mark,
                // and it stays in effect until the next such sequence.
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_01) // Center align
                // The stall name is enclosed between bytes_1B "!" bytes_39 and bytes_1B "!"
                // bytes_00, so only the name uses that print mode.
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_39)
                print_row_list.add(stall_name.toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00) // Left Align

                // The address block is skipped entirely when the setting is empty, so the report
                // then goes straight from the name to the title.
                if (stall_address != "") {
                    print_row_list.add(this.bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030")))
                    print_row_list.add(this.bytes_01) //Center Align
                    // Address lines are separated by a literal backslash-n sequence
                    val address_array = stall_address.split("\\n")
                    for (address in address_array) {
                        print_row_list.add(address.toByteArray(charset("GB18030")))
                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }
                    // Alignment is reset to left after the address lines, so the extra newline and
                    // later settings start from a known state.
                    print_row_list.add(this.bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030")))
                    print_row_list.add(this.bytes_00) // Left Align
                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_01) // Center align
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_39)

                var str_header_text = ""
                if (str_header_text == "") {
                    // JSONObject.getString throws JSONException when "title" is missing; the outer
                    // catch then returns false and nothing is printed.
                    str_header_text = dataObject.getString("title")
                }

                print_row_list.add(str_header_text.toByteArray(charset("GB18030")))
                // The title is printed in the same mode as the stall name, and the mode is reset
                // before the date rows.
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00) // Left Align
                // The date rows use margin_left_1 and margin_right_1 and are both left-justified;
                // dataObject.get accepts any JSON value and concatenation turns it into text.
                print_row_list.add(padRight("Date from", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                print_row_list.add(padRight(": "+dataObject.get("date_from"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Date To", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(charset("GB18030")))
                print_row_list.add(padRight(": "+dataObject.get("date_to"), thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add("\n".toByteArray(charset("GB18030")))

                // The separator text comes from resources and is reused for every rule line below.
                var str_seperator_line = thisContext.resources.getString(R.string.seperator_line)
                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                // Each total row is a label left-justified to margin_left_1c followed by an amount
                // right-justified to margin_right_1c, so the amounts line up at the right edge.
                // For example, with widths of 20 and 12, "Total Tax" fills 20 characters and
                // "6.00" gets 8 leading spaces. Each of these keys must be present as a string, or
                // getString throws.
                print_row_list.add(padRight("Total Before Discount", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("before_discount_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total Discount", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("discount_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total After Discount", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("after_discount_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total Service Charge", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("service_charge_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total Tax", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("tax_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total After Tax", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("after_tax_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total Rounding", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("rounding_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total (Rounded)", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("rounded_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                // Payment-type totals are printed below a separator, separate from the discount,
                // tax and rounding totals above.
                print_row_list.add(padRight("Total Cashless", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("cashless_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total Cash", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("cash_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Total Voucher", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft(dataObject.getString("voucher_total"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                // Section headings are centred, and alignment goes back to left before the table
                // rows.
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_01) // Center align
                print_row_list.add("Sales Breakdown".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00) // Left align
                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("Settlement/Closing", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft("Amount", thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                // An empty breakdown array prints only the heading and separators; each element
                // needs doc_no and total_amount, or getJSONObject or getString throws.
                val breakdown = dataObject.getJSONArray("breakdown")
                val breakdown_count = breakdown.length()
                for (i in 0 until breakdown_count) {
                    val breakdown_row = breakdown.getJSONObject(i)
                    print_row_list.add(padRight(breakdown_row.getString("doc_no"), thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                    print_row_list.add(padLeft(breakdown_row.getString("total_amount"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))

                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }

                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_01) // Center align
                print_row_list.add("Sales(Checkout) by User".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00) // Left align
                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(padRight("User", thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                print_row_list.add(padLeft("Amount", thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                // Same layout as the breakdown table, with one row per user keyed by pos_user_name
                // and total_amount.
                val users = dataObject.getJSONArray("users")
                val users_count = users.length()
                for (i in 0 until users_count) {
                    val user_row = users.getJSONObject(i)
                    print_row_list.add(padRight(user_row.getString("pos_user_name"), thisContext.resources.getInteger(R.integer.margin_left_1c)).toByteArray(charset("GB18030")))
                    print_row_list.add(padLeft(user_row.getString("total_amount"), thisContext.resources.getInteger(R.integer.margin_right_1c)).toByteArray(charset("GB18030")))

                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }
                print_row_list.add(str_seperator_line.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                // The timestamp is the device's local time when the report is built, not a time
                // taken from dataObject.
                val c = Calendar.getInstance()
                val yr = c.get(Calendar.YEAR)
                val mon = c.get(Calendar.MONTH)
                val dy = c.get(Calendar.DAY_OF_MONTH)
                val hr = c.get(Calendar.HOUR_OF_DAY)
                val min = c.get(Calendar.MINUTE)
                val sec = c.get(Calendar.SECOND)

                // Calendar.MONTH is zero-based, hence mon + 1; each part is zero-padded to two
                // digits, so month index 0 and day 5 print as "01" and "05".
                var this_time_stamp = "" + yr + "-" + String.format(
                        "%02d",
                        mon + 1
                ) + "-" + String.format("%02d",
                        dy
                ) + " "
                this_time_stamp += String.format(
                        "%02d",
                        hr + 0
                ) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " "
                print_row_list.add("Printed on: ".toByteArray(charset("GB18030")))
                print_row_list.add(this_time_stamp.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                // Three blank lines are fed before the cut so the last text clears the cutter.
                var str_linefeed = ""
                for (i in 1..3)
                    str_linefeed += "\n"
                print_row_list.add(str_linefeed.toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)

                // Paper cut
                print_row_list.add(this.bytes_1D)
                // The cut bytes are appended last, so the cut follows all report text.
                print_row_list.add(this.bytes_56)
                print_row_list.add(this.bytes_01)
                print_row_list.add(this.bytes_00)

                // Fragments are written in list order; command bytes and the text they affect must
                // stay adjacent and in this order.
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }

                // Flushing before close pushes any buffered bytes to the printer before the socket
                // is torn down.
                mmOutputStream!!.flush()

                // Closing after every report means the next initPrint opens a fresh connection.
                this.closeConnection()

                return true

            } catch (e: NullPointerException) {
                e.printStackTrace()
                this.closeConnection()
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                this.closeConnection()
                return false
            }

        } else {
            // No stream means openConnection has not run or failed, so nothing is attempted.
            return false
        }
    }

    /**
     * Wraps word by word and measures rows in GB18030 bytes. The first output line may hold length
     * bytes and every later line length2. Words are joined with a leading space, and the final
     * trim removes the leading space and any leading delimiter. Example with length 6, length2 6
     * and delimiter "\n": "ab cd ef" builds " ab cd" (0+2+1=3, then 3+2+1=6), then "ef" would need
     * 6+2+1=9, so the row is flushed, and the result "\n ab cd\nef" is trimmed to "ab cd\nef".
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")

        var result = ""
        var line_length = length  // char count for first line
        val line_length2 = length2 // char count for other line
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        val lineStr = s
        var current_line = 1 // Printing on first line
        // Each input line is wrapped on its own, and its last row is appended at the end of the
        // outer loop, so existing line breaks are kept.
        val sentences = lineStr.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (i in sentences.indices) {
            var row = ""
            val words = sentences[i].split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val wordCount = words.size
            for (j in 0 until wordCount) {
                val word = words[j]

                try {
                    word_length = word.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    // Row length is re-measured in bytes for each word, because row holds a
                    // leading space and may hold double-byte characters.
                    row_length = row.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // After the first output line, every later row is checked against length2.
                if(current_line>1)
                    line_length = line_length2

                // The +1 reserves room for the space added before the word.
                if (row_length + word_length + 1 <= line_length)
                    row += " " + word
                else  {
                    // An empty row is not flushed, so a word that overflows at the start of a line
                    // does not produce an empty line.
                    if (row != "") {
                        result += deliminator + row
                        current_line++
                        if(current_line>1)
                            line_length = line_length2
                    }

                    // A word that fits on a fresh line starts the new row without a leading space.
                    if (word_length <= line_length)
                        row = word
                    else {
                        // Word too long for one line: break it character by character
                        row = ""
                        val charCount = word.length
                        // Each piece holds at most line_length - 1 bytes. Example with a limit of
                        // 5: "abcdefgh" gives "abcd" (the fifth character would need 4+1+1=6),
                        // then "efgh" (3+1+1=5 still fits).
                        for (l in 0 until charCount) {
                            val token = java.lang.Character.toString(word[l])

                            try {
                                token_length = token.toByteArray(charset("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            try {
                                row_length2 = row.toByteArray(charset("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            Log.d("TestWrap 2", "$token($token_length)")

                            if(current_line>1)
                                line_length = line_length2

                            if (row_length2 + token_length + 1 <= line_length) {
                                row += token
                            } else  {
                                // When nothing has been emitted yet, the first piece is stored
                                // without a delimiter in front.
                                if(result == "") {
                                    result = row
                                    current_line++
                                }else {
                                    result += deliminator + row
                                    current_line++
                                }
                                row = token
                            }
                        } //End for
                    }
                }
            }
            // Appends the last open row of this input line; current_line also advances here, so a
            // second input line already uses length2.
            result = if(result == "") {
                row
            }else{
                result + deliminator + row
            }
            current_line++
        }
        // When nothing was produced, for example for an empty string, the input itself is
        // returned, trimmed.
        if(result == "")
            result = s

        Log.d("WrapString", "AfterWrap: " + result)

        // trim with it <= ' ' strips spaces and control characters at both ends, including a
        // leading newline delimiter.
        return result.trim { it <= ' ' }
    }

    /**
     * Pads by GB18030 byte count rather than character count, so two Han characters count as 4;
     * with n = 10 they get 6 spaces. A string already at or beyond n bytes is returned unchanged
     * and is never cut.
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
        val pad_n = n - text_length
        Log.d("TEST", "PAD: $pad_n")
        if (pad_n > 0) {
            for (i in 0 until pad_n) {
                padding_text += " "
            }
        }
        return s + padding_text
    }

    /**
     * Left-justifies s to at least n characters; a longer s is returned whole. Width is counted in
     * UTF-16 characters, unlike padRightChinese.
     */
    private fun padRight(s: String, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-justifies s to at least n characters by adding leading spaces, used for amount
     * columns.
     */
    private fun padLeft(s: String, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }

    /**
     * The Socket constructor blocks until connected and throws IOException on failure, which
     * initPrint turns into false. soTimeout only limits blocking reads, in milliseconds, and only
     * the output stream is kept.
     */
    @Throws(IOException::class)
    private fun openConnection() {
        Log.d("NETWORK", "OPEN SOCKET")
        this.socket = Socket(dstAddress, dstPort)
        this.socket!!.soTimeout = 5000
        this.mmOutputStream = this.socket!!.getOutputStream()
    }

    /**
     * Clearing socket sends the next initPrint down the reconnect branch; closing a Java socket
     * also closes the streams taken from it.
     */
    @Throws(IOException::class)
    private fun closeConnection() {
        if (this.socket != null) {
            Log.d("NETWORK", "CLOSE SOCKET")
            this.socket!!.close()
            this.socket = null
        }
    }
}
