/*
 * Builds a sales summary report as text and control bytes and sends it to a paired Bluetooth
 * printer found by name, and can also send a cash-drawer byte sequence over the same link.
 * initPrint and initDrawer are the entry points: each reuses a socket that still reports
 * connected, or else closes and reopens one through openBluetooth, which calls findBluetooth while
 * no device is cached. The mm fields hold the connection state shared by these methods, and print
 * and openCashDrawer both close the connection after sending, so a later call reconnects. Report
 * rows are laid out in fixed-width columns with padRight and padLeft, all text is encoded as
 * GB18030, and the stall name and address come from the first row of the setting table.
 */
package my.com.jallevo.pkopitiam.elite.print

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.nio.charset.Charset
import java.util.Calendar
import java.util.UUID

import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONObject

/**
 * Holds at most one printer connection at a time in its mutable fields. The activity and context
 * go to HandlerHelper for database access and permission handling, and the context is also kept
 * for resources and the Bluetooth system service.
 */
class PSummaryReportBluetooth(context: Context, activity: Activity) {
    /**
     * Used for resource strings and integers, the Bluetooth system service and permission checks.
     */
    internal var thisContext: Context = context

    /**
     * Single-byte arrays named after their hex value. print and openCashDrawer add them between
     * text chunks to build the control sequences marked by the comments there. They are var, so
     * reassigning one changes every later report or drawer command.
     */
    var bytes_1B = byteArrayOf(0x1B)
    var bytes_01 = byteArrayOf(1)
    var bytes_39 = byteArrayOf(57)
    var bytes_00 = byteArrayOf(0)
    var bytes_08 = byteArrayOf(8)
    var bytes_18 = byteArrayOf(24)
    var bytes_1D = byteArrayOf(29)
    var bytes_56 = byteArrayOf(86)
    var bytes_41 = byteArrayOf(65)
    var bytes_10 = byteArrayOf(16)
    var bytes_14 = byteArrayOf(20)
    var bytes_70 = byteArrayOf(112)
    var bytes_0 = byteArrayOf(0)
    var bytes_19 = byteArrayOf(25);
    var bytes_FA = byteArrayOf(0xFA.toByte());

    /**
     * Connection state shared by all methods. findBluetooth fills mBluetoothAdapter and mmDevice,
     * and openBluetooth fills mmSocket and mmOutputStream. closeBluetooth closes the stream and
     * socket but does not set these fields to null.
     */
    var mBluetoothAdapter: BluetoothAdapter? = null
    var mmSocket: BluetoothSocket? = null
    var mmDevice: BluetoothDevice? = null
    var mmOutputStream: OutputStream? = null
    var mmInputStream: InputStream? = null

    /**
     * Supplies the database handle in print and the permission call in findBluetooth and
     * openBluetooth.
     */
    private val handlerHelper: HandlerHelper = HandlerHelper(activity, context)

    /**
     * Prints the summary report and returns true only when print finishes writing. A socket that
     * still reports connected is reused. Otherwise the old stream and socket are closed and a new
     * connection is opened. Because print closes the connection when it is done, a second call
     * normally takes the reconnect path.
     */
    fun initPrint(printerName: String, dataObject: JSONObject): Boolean {
        try {
            // The safe call makes a null mmSocket count as disconnected.
            if (mmSocket?.isConnected == true) {
                Log.d("BT", "Connected")
                return print(printerName, dataObject);
            }

            Log.d("BT", "Disconnected, re-connect")

            // Closing first releases any half-open socket before openBluetooth replaces mmSocket.
            // openBluetooth logs its own failures rather than throwing, so print still runs; it
            // returns false if it has no stream to write to.
            closeBluetooth()
            openBluetooth(printerName)
            return print(printerName, dataObject);
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Builds the whole report as a list of byte chunks, writes them to mmOutputStream in order,
     * then flushes and closes the connection. dataObject must hold title, date_from, date_to, the
     * eleven total keys read below, and the breakdown and users arrays. A missing key throws
     * inside the try, so the method returns false before any byte is written.
     */
    private fun print(printerName: String, dataObject: JSONObject): Boolean {
        // Without an open stream nothing is built or sent: the method returns false and does not
        // touch the connection.
        if (mmOutputStream != null) {
            try {
                // The POS database name comes from a string resource. If HandlerHelper returns
                // null, no settings are read and the stall header lines print empty.
                val posDbName = thisContext.getResources().getString(R.string.pos_db)
                val posDB = handlerHelper.getDatabase(posDbName)

                // Each entry is a raw chunk, either text or control bytes, sent in list order.
                // Nothing reaches the printer until the list is complete.
                var print_row_list: ArrayList<ByteArray> = ArrayList()

                Log.d("BT", "Device Printing Started")

                var stall_name = ""
                var stall_address = ""

                var headerText = ""

                // Only the first row of setting is read. Every column listed must exist, because
                // getColumnIndexOrThrow is used, and both percentage columns must parse as
                // numbers. Otherwise the exception makes print return false.
                var checkCursor: Cursor? = null

                if (posDB != null) {
                    val selectCommand = "select * from setting"
                    checkCursor = posDB.getData(selectCommand)
                }

                if (checkCursor != null) {
                    try {
                    if (checkCursor.count > 0) {
                        if (checkCursor.moveToFirst()) {
                            val device_id: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            val stall_id: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            val stall_contact: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            val stall_email: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            val stall_registration_no: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            val stall_sc_applied: String = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            // The value is parsed as a Double first, so stored values such as
                            // "6.0" or "6.5" are accepted. toInt then truncates, giving 6 in both
                            // cases.
                            val stall_sc_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt();
                            val stall_tax_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt();
                        }
                    }
                    } finally {
                        // The finally block closes the cursor even when a column lookup or number
                        // parse throws.
                        checkCursor.close()
                    }
                }

                // The report opens with a blank line. GB18030 keeps ASCII at one byte per
                // character, so the padded columns below line up byte for byte.
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Start
                print_row_list.add(bytes_1B)
                // Each control sequence here is three chunks: bytes_1B, one ASCII letter encoded
                // as text, then a parameter byte. The matching Ends block repeats it with bytes_00
                // so that later text returns to normal.
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_01)

                //Double Size Start
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_39)

                // An empty stall_name, because there was no database or no setting row, still
                // sends the size commands around an empty line.
                print_row_list.add(stall_name.toByteArray(Charset.forName("GB18030")))

                //Double Size Ends
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Ends
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                // The whole address block, including its own centring, is skipped when no address
                // was loaded.
                if (stall_address != "") {
                    //Center Align Start
                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                    print_row_list.add(bytes_01)

                    // In Kotlin source "\\n" is a backslash followed by n, and String.split with a
                    // String argument matches it literally, not as a regex. So an address stored
                    // as Line1\nLine2, with those two literal characters, prints as two centred
                    // lines. A real newline character is not a split point here.
                    val address_array = stall_address.split("\\n")
                    for (address_line in address_array) {
                        print_row_list.add(address_line.toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                    }

                    //Center Align Ends
                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                    print_row_list.add(bytes_00)
                    print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                }

                //Center Align Start
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_01)

                //Double Size Start
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_39)

                // headerText starts empty, so the title from dataObject is always used. getString
                // throws if title is missing.
                if (headerText == "") {
                    headerText = dataObject.getString("title")
                }
                print_row_list.add(headerText.toByteArray(Charset.forName("GB18030")))

                //Double Size Ends
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Ends
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                // Label/value rows. padRight left-justifies the label in a field of margin_left_1
                // characters, and the value follows in a margin_right_1 field. The date values are
                // read with get, so any JSON type is turned into text by string concatenation.
                var formatted_text = ""

                //Date From
                formatted_text = padRight(
                        "Date from",
                        thisContext.getResources().getInteger(R.integer.margin_left_1)
                )!!
                formatted_text += padRight(": " + dataObject.get("date_from"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1)
                )!!
                // Padding never truncates. A label or value longer than its field pushes the rest
                // of the line right, which can make the line wrap on the paper.
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Date To
                formatted_text = padRight(
                        "Date To",
                        thisContext.getResources().getInteger(R.integer.margin_left_1)
                )!!
                formatted_text += padRight(": " + dataObject.get("date_to"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Before Discount
                formatted_text = padRight(
                        "Total Before Discount",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                // Amount rows use the margin_*_1c widths and padLeft, so the amount is
                // right-justified; with a width of 10, "12.50" becomes five spaces followed by
                // 12.50. Amounts are printed exactly as the strings in dataObject, and nothing is
                // computed or rounded here.
                formatted_text += padLeft(dataObject.getString("before_discount_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Discount
                formatted_text = padRight(
                        "Total Discount",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("discount_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total After Discount
                formatted_text = padRight(
                        "Total After Discount",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("after_discount_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Service Charge
                formatted_text = padRight(
                        "Total Service Charge",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("service_charge_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Tax
                formatted_text = padRight(
                        "Total Tax",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("tax_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total After Tax
                formatted_text = padRight(
                        "Total After Tax",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("after_tax_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Rounding
                formatted_text = padRight(
                        "Total Rounding",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("rounding_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Rounded
                formatted_text = padRight(
                        "Total (Rounded)",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("rounded_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))



                //Total Cashless
                formatted_text = padRight(
                        "Total Cashless",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("cashless_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Cash
                formatted_text = padRight(
                        "Total Cash",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("cash_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Total Voucher
                formatted_text = padRight(
                        "Total Voucher",
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft(dataObject.getString("voucher_total"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Start
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_01)
                print_row_list.add("Sales Breakdown".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Ends
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                // Column headings for the breakdown table use the same widths as its rows, so the
                // Amount heading lines up with the right-justified amounts.
                formatted_text = padRight(
                    "Settlement/Closing",
                    thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft("Amount",
                    thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                // Each breakdown entry must be an object with doc_no and total_amount. An empty
                // array prints only the headings and separators. getJSONArray throws when the key
                // is missing or is not an array.
                var jsonArray = dataObject.getJSONArray("breakdown");
                var counter = jsonArray.length();
                for (i in 0 until counter) {
                    var item = jsonArray.getJSONObject(i);

                    formatted_text = padRight(
                        item.getString("doc_no"),
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                    )!!
                    formatted_text += padLeft(item.getString("total_amount"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                    )!!
                    print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                    print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                }

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Start
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_01)
                print_row_list.add("Sales(Checkout) by User".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Center Align Ends
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                formatted_text = padRight(
                    "User",
                    thisContext.getResources().getInteger(R.integer.margin_left_1c)
                )!!
                formatted_text += padLeft("Amount",
                    thisContext.getResources().getInteger(R.integer.margin_right_1c)
                )!!
                print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                // Same layout for per-user totals, read from pos_user_name and total_amount.
                var jsonArray2 = dataObject.getJSONArray("users");
                var counter2 = jsonArray2.length();
                for (i in 0 until counter2) {
                    var item = jsonArray2.getJSONObject(i);

                    formatted_text = padRight(
                        item.getString("pos_user_name"),
                        thisContext.getResources().getInteger(R.integer.margin_left_1c)
                    )!!
                    formatted_text += padLeft(item.getString("total_amount"),
                        thisContext.getResources().getInteger(R.integer.margin_right_1c)
                    )!!
                    print_row_list.add(formatted_text.toByteArray(Charset.forName("GB18030")))
                    print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                }

                //Print Seperator Line
                print_row_list.add(thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                // The timestamp comes from the device clock at print time, in the default time
                // zone.
                val c = Calendar.getInstance()
                val yr = c[Calendar.YEAR]
                // Calendar.MONTH is zero-based, hence mon + 1 below: January (0) prints as "01".
                val mon = c[Calendar.MONTH]
                val dy = c[Calendar.DAY_OF_MONTH]
                val hr = c[Calendar.HOUR_OF_DAY]
                val min = c[Calendar.MINUTE]
                val sec = c[Calendar.SECOND]
                // Builds a yyyy-MM-dd HH:mm:ss stamp with zero padding. For example, hour 9,
                // minute 5 and second 7 give "09:05:07". The stamp ends with a trailing space.
                val this_time_stamp = yr.toString() + "-" + String.format(
                    "%02d",
                    mon + 1
                ) + "-" + String.format("%02d", dy) + " "
                val full_time_stamp = this_time_stamp + String.format(
                    "%02d",
                    hr + 0
                ) + ":" + String.format("%02d", min + 0) + ":" + String.format(
                    "%02d",
                    sec
                ) + " "

                // The stamp is the last text line before the feed and cut.
                print_row_list.add("Printed on: ".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(full_time_stamp.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //ADD 3 LINE FEED
                var msg = ""
                // The loop yields exactly three newline characters, sent as one chunk to feed
                // paper before the cut.
                var lf = 1
                while (lf <= 3) {
                    msg += "\n"
                    lf++
                }
                print_row_list.add(msg!!.toByteArray(Charset.forName("GB18030")))

                print_row_list.add(bytes_00)

                //HALF CUT
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                // All chunks go to one stream in list order, and the HALF CUT bytes come last, so
                // the cut follows the feed. A write failure partway through leaves part of the
                // report printed and goes to a catch below, which closes the connection.
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }

                mmOutputStream!!.flush()
                // Closing after every report means the connection is not kept between reports;
                // initPrint reconnects on the next call.
                closeBluetooth()

                return true
            } catch (e: NullPointerException) {
                e.printStackTrace()
                closeBluetooth()
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                closeBluetooth()
                return false
            }
        }
        return false
    }

    /**
     * Same reuse-or-reconnect flow as initPrint, but it sends the drawer command instead of a
     * report. openCashDrawer does not catch write errors, so they come back here and become false.
     */
    fun initDrawer(printerName: String) : Boolean {
        try {
            if (mmSocket?.isConnected == true) {
                Log.d("BT", "Connected")
                return openCashDrawer();
            }

            Log.d("BT", "Disconnected, re-connect")

            closeBluetooth()
            openBluetooth(printerName)
            return openCashDrawer()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Sends the six chunks under OPEN CASH DRAWER, flushes, closes the connection and returns true
     * once they are written. It returns false without sending anything when no stream is open.
     */
    private fun openCashDrawer() : Boolean {
        if (mmOutputStream != null) {

            var print_row_list: ArrayList<ByteArray> = ArrayList()

            //OPEN CASH DRAWER
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_10)
            print_row_list.add(bytes_14)
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_00)

            for (this_print_line in print_row_list) {
                mmOutputStream!!.write(this_print_line)
            }
            mmOutputStream!!.flush()
            // Like print, this closes the link after every command, so the next drawer or print
            // call reconnects.
            closeBluetooth()

            return true
        }
        return false
    }

    /**
     * Greedy word wrap on single spaces that counts characters, not bytes. A token starts a new
     * line when the length of the current line plus the token exceeds length; the joining space is
     * not counted. With length 5 and delimiter "\n", "aa bb cc" builds "aa" (0+2), then "aa bb"
     * (2+2). "cc" breaks because 5+2=7 > 5, so the result is "aa bb\ncc".
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result = ""
        var lastdelimPos = 0
        // Trailing empty tokens are dropped. Consecutive spaces still produce empty tokens in the
        // middle, and each one adds a single space.
        for (token in s.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                // lastdelimPos points just past the latest delimiter, so result.length -
                // lastdelimPos is the length of the current line.
                lastdelimPos = result.length - token.length
            } else {
                result += (if (result.isEmpty()) "" else " ") + token
            }
        }
        return result
    }

    /**
     * Breaks text at any character so that the GB18030 byte count of each line stays below length.
     * A character moves to a new line when the current row plus that character, plus one, would
     * exceed length. Lines therefore hold at most length - 1 bytes: with length 5, "abcdef"
     * becomes "abcd", the delimiter, then "ef". A two-byte Chinese character counts double.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result = ""
        var tempStrLength = 0
        var rowStr = ""

        val allChar = s.toCharArray()
        for (i in allChar.indices) {
            val tempStr = rowStr + allChar[i]
            try {
                tempStrLength = tempStr.toByteArray(Charset.forName("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // The + 1 keeps one byte of each line free, which is why a row of exactly length bytes
            // is never produced.
            if ((tempStrLength + 1) > length) {
                result += deliminator + allChar[i]
                // rowStr restarts with the character that caused the break, so its bytes count
                // toward the next line.
                rowStr = allChar[i].toString()
                continue
            }
            result += allChar[i]
            rowStr += allChar[i]
        }
        return result
    }

    /**
     * Word wrap measured in GB18030 bytes, with two limits: length for the first output line and
     * length2 for every later line. Input lines, split on real newlines, are wrapped separately
     * and joined with deliminator. Words are split on single spaces, and a word too long for the
     * limit is broken character by character. The result is trimmed of leading and trailing
     * whitespace and control characters.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")
        var result = ""
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0

        // current_line counts the lines emitted so far. Once it passes 1, length_limit switches to
        // length2 and stays there.
        var length_limit = length
        var current_line = 1

        // Trailing empty sentences are dropped. Each remaining sentence ends by flushing its last
        // row below, even when that row is empty.
        for (sentence in s.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            var row = ""
            for (word in sentence.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {

                try {
                    word_length = word.toByteArray(Charset.forName("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    row_length = row.toByteArray(Charset.forName("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                if (current_line > 1) {
                    length_limit = length2
                }

                // row stores each word with a leading space, and the + 1 pays for that space.
                // Example with both limits 4 and input "ab cd": row becomes " ab" (0+2+1=3), then
                // "cd" fails (3+2+1=6). result becomes the delimiter plus " ab", and row restarts
                // as "cd". The sentence flush appends the delimiter plus "cd", and with "\n" as
                // the delimiter the final trim turns "\n ab\ncd" into "ab\ncd".
                if (row_length + word_length + 1 <= length_limit) {
                    row += " $word"
                } else {
                    // A non-empty row is emitted before the next one starts. An empty row, which
                    // occurs when a sentence's first word is too long, is not emitted.
                    if (row != "") {
                        result += deliminator + row
                        current_line++
                        if (current_line > 1) {
                            length_limit = length2
                        }
                    }
                    // A word that fits on a line by itself starts the new row without a leading
                    // space. A longer word is split below.
                    if (word_length <= length_limit) {
                        row = word
                    } else {
                        // Character split: each character is added while the row's bytes plus the
                        // character's bytes plus one fit the limit. Otherwise the row is emitted
                        // and the character starts a new row. The very first emitted row is stored
                        // without a leading delimiter.
                        row = ""
                        var l = 0
                        while (l < word.length) {
                            val token = word[l].toString()

                            try {
                                token_length = token.toByteArray(Charset.forName("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            try {
                                row_length2 = row.toByteArray(Charset.forName("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            Log.d("TestWrap 2", "$token($token_length)")

                            if (current_line > 1) {
                                length_limit = length2
                            }

                            if (row_length2 + token_length + 1 <= length_limit) {
                                row += token
                            } else {
                                if (result == "") {
                                    result = row
                                    current_line++
                                } else {
                                    result += deliminator + row
                                    current_line++
                                }
                                row = token
                            }
                            l++
                        }
                    }
                }
            }
            // Flushes the last row of the sentence. If nothing has been emitted yet, the row
            // becomes the result without a delimiter.
            if (result == "") {
                result = row
                current_line++
            } else {
                result += deliminator + row
            }
        }
        // If nothing was produced, for example when s is empty or holds only newlines, the input
        // itself is returned and then trimmed.
        if (result == "") {
            result = s
        }
        Log.d("WrapString", "AfterWrap: $result")
        return result.trim { it <= ' ' }
    }

    /**
     * Right-pads s with spaces until its GB18030 byte length reaches n. For example, two common
     * Chinese characters take 4 bytes, so with n = 10 they get 6 spaces. Text that is already n
     * bytes or longer is returned unchanged.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST", "Padding Called")

        var text_length = 0

        try {
            text_length = s.toByteArray(Charset.forName("GB18030")).size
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
     * Left-justifies s in a field of n characters by building a format such as %1$-20s. Longer
     * text is not cut, and a null s prints as "null". n must be a positive width, or String.format
     * throws.
     */
    fun padRight(s: String?, n: Int): String? {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-justifies s in n characters; for example, padLeft("12.50", 10) gives five spaces
     * followed by 12.50. The same width rules apply as in padRight.
     */
    fun padLeft(s: String?, n: Int): String? {
        return String.format("%1\$" + n + "s", s)
    }

    /**
     * Looks for a paired device whose name equals printerName exactly and stores the first match
     * in mmDevice. Failures are only logged, so mmDevice may still be null on return, and
     * openBluetooth has to cope with that.
     */
    private fun findBluetooth(printerName: String) {
        try {
            // From VERSION_CODES.S onward, this code requires BLUETOOTH_CONNECT. Without it,
            // handlerHelper.checkPermission is called and the search stops with no device
            // selected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                    thisContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                handlerHelper.checkPermission();
                return
            }

            // A device without Bluetooth gives a null adapter. The !! in the next check then
            // throws, the catch below logs it, and mmDevice is left unset.
            mBluetoothAdapter = (thisContext!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter")
            }

            // A disabled adapter is only logged here; the lookup of bonded devices still runs.
            if (!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d("BT", "Bluetooth Not Enabled")
            }
            // Only bonded, already paired devices are searched. No discovery is started, so the
            // printer must be paired beforehand.
            val pairedDevices: Set<BluetoothDevice> = mBluetoothAdapter!!.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    Log.d("BT", "Finding Device...${device.name}")
                    if (device.name == printerName) {
                        mmDevice = device
                        Log.d("BT", "Device Selected")
                        break
                    }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Open bluetooth printer connection by found bluetooth devices
    @Throws(IOException::class)
    private fun openBluetooth(printerName: String) {
        // Connects to mmDevice and stores the socket and its output stream. The device is looked
        // up only while mmDevice is null, so once found it is reused even if a different
        // printerName is passed later. Every failure is logged rather than thrown, and
        // mmOutputStream is only assigned after a successful connect.
        if (mmDevice == null) {
            findBluetooth(printerName)
        }

        // Same permission gate as in findBluetooth. It is checked again here because the connect
        // calls need it even when the device was already cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                thisContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            handlerHelper.checkPermission();
            return
        }

        try {
            Log.d("BT", "Trying Connection")
            // A fixed service UUID, passed to the standard RFCOMM socket call below.
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
            // Cleared first so that a failed socket creation leaves null rather than the previous
            // socket.
            mmSocket = null
            //Standard Method
            try {
                Log.d("BT", "trying connect...")
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            } catch (e: Exception) {
                Log.e("BT", "Error creating socket")
            }
            try {
                // connect blocks until the link is up or fails with an IOException, and that
                // IOException triggers the fallback path.
                mmSocket!!.connect()
                mmOutputStream = mmSocket!!.getOutputStream()
                Log.d("BT", "Connected")
            } catch (e: IOException) {
                // The failed socket is closed before the fallback replaces it.
                try { mmSocket?.close() } catch (e3: IOException) { e3.printStackTrace() }
                Log.d("BT", e.message!!)
                try {
                    Log.d("BT", "trying fallback...")
                    // Fallback: calls BluetoothDevice's createRfcommSocket(int) by reflection on
                    // channel 1 and connects it. If this also fails, the error is logged and the
                    // method returns without a new stream.
                    val m: Method = mmDevice!!.javaClass.getMethod(
                        "createRfcommSocket", *arrayOf<Class<*>?>(
                            Integer.TYPE
                        )
                    )
                    mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.getOutputStream()
                    Log.d("BT", "Connection Established")
                    Log.d("BT", "Device Socket Established")
                } catch (e2: Exception) {
                    Log.e("BT", "Couldn't establish Bluetooth connection. :$e2")
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e)
        }
    }

    // Close bluetooth printer connection
    private fun closeBluetooth() {
        // Closes the output stream, then the socket. Any exception is printed and not rethrown,
        // and the safe calls skip null fields, so callers can close unconditionally, even before
        // anything was opened.
        Log.w("BT", "Closed Invoice")
        try {
            mmOutputStream?.close()
            mmSocket?.close()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
