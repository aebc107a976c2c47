/*
 * Builds a shift-closing slip and sends it to a paired Bluetooth printer chosen by device name.
 * initPrint is the entry point: it makes sure a connected RFCOMM socket exists through
 * openBluetooth, which calls findBluetooth to locate the bonded device and caches it in mmDevice.
 * It then calls print, which reads the stall settings and the closing row for docNo from the POS
 * database, buffers encoded text and printer command bytes in a list, writes them to
 * mmOutputStream, and closes the connection. Because each print closes the socket, the next
 * initPrint reconnects but reuses the cached device. print uses padRight and padLeft for its
 * columns; the wrap helpers and padRightChinese measure text by its GB18030 byte length.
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
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Calendar
import java.util.UUID
import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray

/**
 * Each instance owns one printer connection through the fields below, so calls on one instance
 * should not overlap. context supplies resources and the permission checks, and activity is only
 * handed to HandlerHelper.
 */
class PClosingBluetooth constructor(context: Context, activity: Activity) {

    /**
     * Set by findBluetooth and never cleared, so the paired-device search runs only on the first
     * connection attempt of this instance.
     */
    private var mmDevice: BluetoothDevice? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * closeBluetooth closes this socket but leaves the reference in place, so initPrint tells a
     * dead connection apart from a missing one through isConnected.
     */
    private var mmSocket: BluetoothSocket? = null
    /**
     * print writes here only when it is non-null. It is assigned only after a successful connect.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null

    /**
     * Used for string and integer resources (database name, margins, separator line) and for the
     * BLUETOOTH_CONNECT permission checks.
     */
    internal var thisContext = context

    /**
     * Each constant is a one-byte array so it can sit in print_row_list next to encoded text. The
     * receipt code's own comments say what each command sequence does.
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
    private val bytes_FA = byteArrayOf((0xFA).toByte())

    /**
     * Opens and closes the POS database for print and asks for the Bluetooth permission when
     * findBluetooth or openBluetooth finds it missing.
     */
    private var handlerHelper: HandlerHelper = HandlerHelper(activity, context)

    /**
     * Returns true only if print wrote and flushed the whole slip. A live socket is reused as is.
     * A null or disconnected socket is closed and reopened first, and print is still attempted,
     * returning false if no stream is available.
     */
    fun initPrint(docNo: String, printerName: String, openDrawer: Boolean = false): Boolean {
        try{
            if(mmSocket != null){
                if(mmSocket!!.isConnected){
                    Log.d("BT", "Connected")
                    return print(docNo, openDrawer)
                }else{
                    Log.d("BT", "Disconnected, re-connect")
                    // Closing first releases the old stream and socket before openBluetooth
                    // replaces mmSocket and mmOutputStream.
                    closeBluetooth()
                    openBluetooth(printerName)
                    return print(docNo, openDrawer)
                }
            }else{
                Log.d("BT", "Disconnected, re-connect")
                closeBluetooth()
                openBluetooth(printerName)
                return print(docNo, openDrawer)
            }
        }
        catch (ex: IOException){
            ex.printStackTrace()
            return false
        }catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Collects the whole slip in print_row_list before sending anything, so a database, JSON or
     * resource exception while building means nothing reaches the printer. Both catch paths close
     * the connection and return false, as the success path also closes it after flushing.
     */
    private fun print(docNo: String, openDrawer: Boolean) : Boolean {
        if (this.mmOutputStream != null) {
            try {
                // The inner try/finally further down closes this database before any byte is
                // written, whether building the slip succeeds or throws.
                val posDB = handlerHelper.getDatabase(
                    thisContext.resources.getString(R.string.pos_db)
                )
                // The entries are written to the stream one after another, so a command split
                // across several entries reaches the printer as one contiguous sequence.
                val print_row_list = ArrayList<ByteArray>()
                Log.d("BT", "Device Printing Started")
                try {

                var stall_name = ""
                var stall_address = ""
                var headerText = ""

                // Only the first settings row is read. If the table is empty, stall_name stays ""
                // and the centred title line prints blank.
                val checkCursor = posDB?.getData("select * from setting")
                //get stall info first
                if(checkCursor != null) checkCursor.use {
                    if (checkCursor.count > 0) {
                        if (checkCursor.moveToFirst()) {
                            val device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            val stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            val stall_contact =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            val stall_email =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            val stall_registration_no =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            val stall_applied_sc =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            val stall_sc_percentage =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            val stall_tax_percentage =
                                checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()

                        }
                    }
                    checkCursor.close()
                }

                //common
                var printText = "\n"
                // All text is encoded as GB18030, the same charset the wrap and pad helpers use to
                // measure widths.
                print_row_list.add(printText.toByteArray(charset("GB18030")))

                //center stall name
                print_row_list.add(bytes_1B)
                // The ESC command, the letter and the argument byte go in as three entries that
                // end up adjacent on the stream.
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_01)

                //double height and width
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_39)

                print_row_list.add(stall_name.toByteArray(charset("GB18030")))

                //reset height and width
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)

                print_row_list.add("\n".toByteArray(charset("GB18030")))

                //left align
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)

                // The address block, with its centring and closing left-align, is emitted only
                // when the settings row supplied a non-empty address.
                if (stall_address != "") {
                    //center stall address
                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030")))
                    print_row_list.add(bytes_01)

                    // The pattern is the two characters backslash and n, not a newline, because
                    // Kotlin split takes it literally; a stored value "Lot 1\nJalan 2" with a
                    // literal backslash-n prints as two centred lines.
                    val address_array = stall_address.split("\\n")
                    for(stall_address in address_array){
                        print_row_list.add(stall_address.toByteArray(charset("GB18030")))
                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }

                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030")))
                    print_row_list.add(bytes_00)

                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }

                //center header
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_01)

                //double height and width
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_39)
                // headerText is only assigned here, so the heading printed is this text.
                if (headerText == "") {
                    headerText = "Shift Closing"
                }
                print_row_list.add(headerText.toByteArray(charset("GB18030")))

                //reset height and width
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)

                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add("\n".toByteArray(charset("GB18030")))

                //left align till the end of the row
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)

                //closing detail
                val headerCls = "DOC_NO = '" + docNo.replace("'", "''") + "' "
                val getCursor = posDB?.getData("select * from closing where " + headerCls)
                if (getCursor != null) getCursor.use {
                    // Only the first matching closing row is printed. With no match, the slip has
                    // just the header, the timestamp, the paper feed and the cut.
                    if (getCursor.count > 0) {
                        if (getCursor.moveToFirst()) {

                            //batch
                            var msg = padRight("Batch#", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("DOC_NO")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //date
                            msg = padRight("Date", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("DOC_DATE")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //pos user
                            msg = padRight("User", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("POS_USER_NAME")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //init cash
                            msg = padRight("Initial Cash", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("INITIAL_CASH")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //closing cash
                            msg = padRight("Closing Cash", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("CLOSING_CASH")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Total Sales
                            msg = padRight("Total Sales", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("TOTAL_SALES")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Total Cash
                            msg = padRight("Total Cash", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("TOTAL_CASH")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Total Non Cash
                            msg = padRight("Total Non-Cash", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("TOTAL_NON_CASH")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Total Difference
                            msg = padRight("Difference", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("TOTAL_DIFFERENCE")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Total Forfeit
                            msg = padRight("Total Forfeit", thisContext.resources.getInteger(R.integer.margin_left_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + getCursor.getString(getCursor.getColumnIndexOrThrow("TOTAL_FORFEITED")), thisContext.resources.getInteger(R.integer.margin_right_1))!!
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Cash Count
                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_01)

                            //reset height and width
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)

                            print_row_list.add("Cash Count".toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)

                            // The separator text comes from resources and is sent as is.
                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //cycle through the data
                            val cash_data_raw = getCursor.getString(getCursor.getColumnIndexOrThrow("CASH_DATA"))
                            val cash_data_array = JSONArray(cash_data_raw)
                            for (i in 0 until cash_data_array.length()){
                                val this_obj = cash_data_array.getJSONObject(i)

                               //1 name
                                msg = padRight(this_obj.getString("name"), thisContext.resources.getInteger(R.integer.margin_left_3))!!
                                print_row_list.add(msg.toByteArray(charset("GB18030")))

                                //2 total counted
                                msg = padLeft(this_obj.getString("total_counted"), thisContext.resources.getInteger(R.integer.margin_center_3))!!
                                print_row_list.add(msg.toByteArray(charset("GB18030")))

                                //3 total amount
                                msg = padLeft(this_obj.getString("total_amount"), thisContext.resources.getInteger(R.integer.margin_right_3))!!
                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                            }

                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Payment Summary
                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_01)

                            //reset height and width
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)

                            print_row_list.add("Payment Summary".toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            print_row_list.add(bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(bytes_00)

                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //cycle through the data
                            val mode_data_raw = getCursor.getString(getCursor.getColumnIndexOrThrow("MODE_DATA"))
                            val mode_data_array = JSONArray(mode_data_raw)
                            for (i in 0 until mode_data_array.length()){
                                val this_obj = mode_data_array.getJSONObject(i)

                                //name
                                msg = padRight(this_obj.getString("name"), thisContext.resources.getInteger(R.integer.margin_left_2))!!
                                print_row_list.add(msg.toByteArray(charset("GB18030")))

                                //amount
                                msg = padLeft(this_obj.getString("amount"), thisContext.resources.getInteger(R.integer.margin_right_2))!!
                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                print_row_list.add("\n".toByteArray(charset("GB18030")))

                            }

                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                        }
                    }
                    getCursor.close()
                }

                } finally {
                // This runs before the stream is touched, so the database is never held open
                // during Bluetooth I/O.
                handlerHelper.closeDatabase(
                    thisContext.resources.getString(R.string.pos_db)
                )
                }

                // The footer time comes from the device clock when the slip is printed, not from
                // the closing record's DOC_DATE.
                val cal: Calendar = Calendar.getInstance()
                var year = cal[Calendar.YEAR]
                // Calendar months start at zero, so the +1 below turns month index 0 into "01".
                var month = cal[Calendar.MONTH]
                var day = cal[Calendar.DAY_OF_MONTH]
                var hour = cal[Calendar.HOUR_OF_DAY]
                var min = cal[Calendar.MINUTE]
                var sec = cal[Calendar.SECOND]
                // Produces year-MM-DD followed by a space; %02d pads single digits, so day 5
                // becomes "05".
                val this_date: String = StringBuilder()
                    .append(year)
                    .append("-")
                    .append(String.format("%02d", month+1))
                    .append("-")
                    .append(String.format("%02d", day))
                    .append(" ").toString()
                // Hour is on the 24-hour clock, so 9 pm gives "21". Seconds end with a trailing
                // space, which carries into the printed stamp.
                val time_now: String = StringBuilder()
                    .append(String.format("%02d", hour+0))
                    .append(":")
                    .append(String.format("%02d", min+0))
                    .append(":")
                    .append(String.format("%02d", sec))
                    .append(" ").toString()

                val this_time_stamp = this_date + time_now

                print_row_list.add("Printed on: ".toByteArray(charset("GB18030")))
                print_row_list.add(this_time_stamp.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                //feed a few lines
                var pad_string = ""
                // The range 1 until 4 runs three times, so three newlines feed the paper before
                // the cut.
                for(i in 1 until 4){
                    pad_string += "\n"
                }
                print_row_list.add(pad_string.toByteArray(charset("GB18030")))

                //reset formatting
                print_row_list.add(bytes_00)

                //cut paper
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                //open drawer
                if(openDrawer){
                    // The drawer bytes go after the cut sequence and are sent only when the caller
                    // passed openDrawer.
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_10)
                    print_row_list.add(bytes_14)
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_00)
                }

                // Nothing is written until the list is complete. An IOException partway through
                // can leave a partial slip on the printer, and the catch then returns false.
                for(this_print_line in print_row_list){
                    mmOutputStream!!.write(this_print_line)
                }
                // After the flush the connection is closed, so each successful slip leaves the
                // socket disconnected for the next initPrint.
                mmOutputStream!!.flush()
                closeBluetooth()

                return true

            } catch (e: NullPointerException) {
                // Both handlers close the connection so a failed attempt does not leave a
                // half-used socket for the next call.
                e.printStackTrace()
                closeBluetooth()
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                closeBluetooth()
                return false
            }
        }
        // Reached when no output stream was ever opened, for example when the device was not found
        // or the permission was missing.
        return false
    }

    /**
     * Word-wraps on single spaces by character count and inserts deliminator where a line would
     * exceed length. For "aa bb cc" with length 5: "bb" fits (2+2=4), giving "aa bb", then "cc"
     * would need 7, so the result is "aa bb" + deliminator + "cc". A single word longer than
     * length is never split.
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var width = length
        var str = ""
        var lastdelimPos = 0
        // Splitting on one space keeps empty tokens for repeated spaces, while dropLastWhile
        // removes only trailing empty ones.
        val tokens = s.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
        for (token in tokens) {
            // str.length - lastdelimPos is the length of the current line, since lastdelimPos
            // marks where that line started.
            if (str.length - lastdelimPos + token.length > width) {
                str += deliminator + token
                // The new line starts at the token just appended, which is right after the
                // deliminator.
                lastdelimPos = str.length - token.length
            } else {
                str += if (str.isEmpty()) token else " $token"
            }
        }
        return str
    }

    /**
     * Wraps character by character using each row's GB18030 byte length, so a double-byte
     * character takes two units of length. A row is closed once it would reach length bytes, so it
     * holds at most length - 1 bytes.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var str = ""
        var width = length
        var row_text = ""
        var temp_text = ""
        var temp_text_length = 0
        val all_char_array = s.toCharArray()
        for(i in all_char_array.indices){
            temp_text = row_text + all_char_array[i]

            try {
                // If encoding fails, temp_text_length keeps the previous character's value and the
                // check below uses that stale length.
                temp_text_length = temp_text.toByteArray(Charset.forName("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // With length 5, ASCII rows stop at 4 characters: "abcd" plus "e" is 5 bytes and 5+1 >
            // 5. A row of two-byte characters stops at 2, because a third would make 6 bytes.
            if(temp_text_length+1 > width){
                str += deliminator + all_char_array[i]
                row_text = all_char_array[i].toString()
            }else{
                str += all_char_array[i]
                row_text += all_char_array[i]
            }
        }

        return str
    }

    /**
     * Wraps each newline-separated paragraph on spaces by GB18030 byte length. The first output
     * line may use length bytes and every later line length2. Words wider than a row are broken
     * per character, and the result is trimmed.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")

        var width = length
        var str = ""
        var row = ""

        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var current_line = 1

        // Each paragraph is wrapped on its own and ends its last row with deliminator. Trailing
        // empty lines are dropped, and empty lines in the middle give empty rows.
        val lines = s.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        for (sentence in lines){
            row = ""
            val tokens = sentence.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            for(i in tokens.indices){
                val token = tokens[i]

                try {
                    word_length = token
                        .toByteArray(Charset.forName("GB18030"))
                        .size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                try {
                    row_length = row
                        .toByteArray(Charset.forName("GB18030"))
                        .size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // current_line counts the rows already emitted plus one, so once the first row has
                // been flushed every width check switches to length2.
                if(current_line > 1){
                    width = length2
                }

                // Appending always adds a leading space, so rows begin with " ". The +1 reserves
                // that space. For "ab cd" with length 6, " ab" (3 bytes) plus "cd" gives 3+2+1=6,
                // so both stay on one row.
                if(row_length + word_length + 1 <= width){
                    row += " "+ token
                }else{
                    // A full row is flushed with a leading deliminator even when str is still
                    // empty. With length 5, length2 4 and deliminator "\n", "ab cd" becomes "\n
                    // ab\ncd", which the final trim turns into "ab\ncd".
                    if(row != ""){
                        str += deliminator + row
                        current_line++
                        if(current_line > 1){
                            width = length2
                        }
                    }
                    // The comparison uses the width of the next row, which is already length2
                    // after a flush.
                    if(word_length <= width){
                        row = token
                    }else{
                        // word is wider than a row: break it per character
                        row = ""
                        for(l in 0 until token.length){
                            val token_char = token[l].toString()

                            // Byte lengths here are measured per character, so a two-byte
                            // character counts as 2 toward the width, and a row closes when the
                            // next character plus one would pass it.
                            token_length = token_char.toByteArray(Charset.forName("GB18030")).size
                            row_length2 = row.toByteArray(Charset.forName("GB18030")).size

                            Log.d("TestWrap 2", token_char + "(${token_length})")
                            if(current_line > 1){
                                width = length2
                            }
                            if(row_length2 + token_length + 1 <= width){
                                row += token_char
                            }else{
                                // The first filled piece goes in without a leading deliminator,
                                // and every later one gets one. The remaining characters continue
                                // in row.
                                if(str == ""){
                                    str = row
                                    current_line++
                                }else{
                                    str += deliminator + row
                                    current_line++
                                }
                                row = token_char
                            }
                        }
                    }
                }
            }
            // Whatever is left of the paragraph becomes its last row; when str is still empty it
            // becomes str without a delimiter.
            if(str == ""){
                str = row
                current_line++
            }else{
                str += deliminator + row
            }
        }
        // When no rows were produced, for example s is empty or holds only newlines, the input
        // comes back unchanged apart from the trim.
        if(str == ""){
            str = s
        }
        Log.d("WrapString", "AfterWrap: "+str)
        // Trimming removes characters at or below the space code from both ends. This drops the
        // leading space of the first row and a leading deliminator such as "\n", but not a
        // printable one.
        return str.trim { it <= ' ' }
    }

    /**
     * Pads with spaces until the GB18030 byte length reaches n, so text of two characters that
     * encode to two bytes each, with n 10, gets 6 spaces. Text already n bytes or longer is
     * returned unchanged, never cut.
     */
    fun padRightChinese(s: String, n: Int): String? {
        Log.d("TEST", "Padding Called")

        var length = 0
        //length in printer bytes
        try {
            length = s
                .toByteArray(Charset.forName("GB18030"))
                .size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var padded_text = ""
        // A zero or negative difference means no padding; the loop below is skipped.
        val pad_n = n - length
        Log.d("TEST", "PAD: "+pad_n)

        if(pad_n > 0){
            for(i in 0 until pad_n){
                padded_text += " "
            }
        }

        return s + padded_text
    }

    /**
     * Left-justifies to at least n characters, counting characters rather than printer bytes, so
     * "Batch#" with n 12 gains 6 spaces. Longer text is not truncated, and a null s is formatted
     * as "null".
     */
    fun padRight(s: String?, n: Int): String? {
        return String.format("%1\$-" + n + "s", s)
    }
    /**
     * Right-justifies to at least n characters, so "5" with n 4 becomes "   5". It also counts
     * characters, not GB18030 bytes.
     */
    fun padLeft(s: String?, n: Int): String? {
        return String.format("%1\$" + n + "s", s)
    }

    // Find a paired bluetooth device by name
    private fun findBluetooth(printerName: String) {
        // Any exception here is only logged, leaving mmDevice null so that openBluetooth's socket
        // creation fails.
        try {
            // On Android 12 and later, listing bonded devices and reading their names needs
            // BLUETOOTH_CONNECT. Without it the method asks HandlerHelper to request it and
            // returns without picking a device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                handlerHelper.checkPermission()
                return
            }
            // A device with no Bluetooth adapter makes the !! below throw, and the catch further
            // down handles it.
            val bluetoothManager = thisContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter

            if(mBluetoothAdapter == null){
                Log.d("BT", "No Adapter")
            }

            if (!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d("BT", "Bluetooth Not Enabled")
            }

            // Only devices already paired in system settings are searched; no discovery is
            // started.
            val pairedDevices = mBluetoothAdapter!!.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.name)
                    val deviceName = device.name
                    // The name must match printerName exactly, including case. The first bonded
                    // device with that name is taken.
                    if (deviceName == printerName) {
                        mmDevice = device
                        Log.d("BT", "Device Selected")
                        break
                    }
                }

            }

        }

        catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Open pair bluetooth
    private fun openBluetooth(printerName: String) {

        // The search runs only when no device is cached, so a paired printer that is renamed later
        // is still used through the cached object.
        if(mmDevice == null){
            findBluetooth(printerName)
        }

        // Checked again because findBluetooth may have returned early for the same reason. Without
        // the permission no connection is attempted and mmOutputStream is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            handlerHelper.checkPermission()
            return
        }

        try {
            // Standard SerialPortService ID
            Log.d("BT", "Trying Connection")
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

            // Clearing mmSocket first means a failed socket creation surfaces as a null socket
            // below rather than reusing the socket that was just closed.
            mmSocket = null
            try {
                Log.d("BT", "trying connect...")
                // If mmDevice is still null this throws and is logged. mmSocket then stays null,
                // and the connect below throws an NPE that the outer handler catches.
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            }catch (e1: Exception){
                Log.e("BT", "Error creating socket")
            }

            try{
                // connect blocks until it succeeds or throws an IOException, which leads to the
                // fallback.
                mmSocket!!.connect()
                mmOutputStream = mmSocket!!.outputStream
                Log.d("BT", "Connected")
            }catch (e: IOException) {
                val errorMessage = e.message
                Log.d("BT", errorMessage!!)
                // fall back to a reflected RFCOMM socket on channel 1
                try {
                    Log.d("BT", "trying fallback...")
                    // The method is looked up by name and an int parameter through reflection on
                    // the device's runtime class. If it is absent, the catch below logs the error
                    // and no stream is set.
                    val m = mmDevice!!.javaClass.getMethod(
                        "createRfcommSocket",
                        *arrayOf<Class<*>?>(Int::class.javaPrimitiveType)
                    )
                    // The failed first socket is closed before its reference is replaced, so it is
                    // not left open.
                    try { mmSocket!!.close() } catch (e3: IOException) { e3.printStackTrace() }
                    // The argument 1 is the RFCOMM channel passed to the reflected method.
                    mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket //open new socket
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.outputStream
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

    // Close the connection to bluetooth printer.
    private fun closeBluetooth() {
        Log.w("BT","Closed Invoice")
        // The stream is closed before the socket. An exception from either is only logged, and
        // both fields keep their references.
        try {
            if (mmOutputStream != null) mmOutputStream!!.close()
            if (mmSocket != null) mmSocket!!.close()
        }

        catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
