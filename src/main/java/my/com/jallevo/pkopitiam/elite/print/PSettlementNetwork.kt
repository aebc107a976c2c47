/*
 * Prints a settlement report to a network receipt printer. initPrint stores the printer host,
 * opens a socket if needed and calls print. print reads the stall settings, the settlement header
 * row and its settlement_item rows from the POS database, then builds the receipt as a list of
 * byte arrays: GB18030-encoded text mixed with the single-byte fields declared on the class.
 * Nothing is sent until the whole list is built; it is then written in order, flushed, and the
 * socket closed, so every initPrint call opens a fresh connection. The wrap and pad helpers fit
 * text to fixed column widths; the Chinese variants measure width in GB18030 bytes rather than
 * characters.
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
import java.nio.charset.Charset
import java.util.Calendar
import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

/**
 * The Activity is only passed on to HandlerHelper; the Context is kept to read the string and
 * integer resources that give the database name, column widths and separator line.
 */
class PSettlementNetwork(context: Context, activity: Activity) {
    /**
     * Printer host set by every initPrint call and read only by openConnection.
     */
    private var dstAddress: String? = null
    /**
     * Set by openConnection and set back to null by closeConnection; initPrint checks it to decide
     * whether to reconnect.
     */
    private var socket: Socket? = null
    internal var thisContext: Context
    /**
     * Output stream of the socket, set in openConnection; while it is null, print returns false
     * without doing anything.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null
    /**
     * Port passed with dstAddress to the Socket constructor in openConnection; nothing in this
     * class changes it.
     */
    private var dstPort = 9100
    /**
     * Single-byte arrays that are appended between text pieces as they are. Each name is its byte
     * in hexadecimal (27 is 0x1B), so keep the name and value matching if either changes.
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
     * Gives print its database through getDatabase and closes it with closeDatabase, both keyed by
     * the R.string.pos_db name.
     */
    private var handlerHelper: HandlerHelper
    init {
        thisContext = context
        handlerHelper = HandlerHelper(activity, context)
    }

    //region printing
    fun initPrint(docNo:String, printerIp:String, openDrawer:Boolean = false): Boolean {
        // The host is replaced before the connection check, so a new printerIp only takes effect
        // when a new socket is opened. Since print closes and nulls the socket after each job,
        // later calls normally take the reconnect branch.
        dstAddress = printerIp
        try {
            if (this.socket == null || !this.socket!!.isConnected) {
                Log.d("NETWORK", "NOT CONNECTED")
                // Any old socket is dropped before reconnecting. If openConnection fails (unknown
                // host, refused, timed out), it throws, the catch below handles it, and the method
                // returns false without printing.
                closeConnection()
                openConnection()
                return print(docNo, openDrawer)
            }else{
                Log.d("NETWORK", "CONNECTED")
                return print(docNo, openDrawer)
            }
        } catch (ex : IOException) {
            ex.printStackTrace()
            return false
        } catch (e : Exception){
            e.printStackTrace()
            return false
        }
    }

    /**
     * Builds the whole receipt in memory and returns true only after every piece is written and
     * flushed. Any exception while querying, formatting or writing is caught: the socket is closed
     * and false returned. Because bytes are only written in the final loop, a failure while
     * building sends nothing to the printer, while a failure inside that loop can leave a partial
     * receipt.
     */
    private fun print(doc_no:String, open_drawer:Boolean):Boolean{
        if(mmOutputStream != null){
            try {
                // getDatabase may return null. Every query below is guarded, so with no database
                // the receipt still prints the titles, timestamp and cut, with empty stall fields.
                var posDB = handlerHelper.getDatabase(thisContext!!.resources.getString(R.string.pos_db))

                var print_row_list = ArrayList<ByteArray>()
                // GB18030 encodes ASCII as one byte per character and Chinese characters as
                // multi-byte sequences. The wrap and pad helpers measure widths the same way.
                val charset = Charset.forName("GB18030")
                var this_print_line:ByteArray? = null

                Log.d("BT", "Device Printing Started")

                var this_print_string = ""

                // print header setting
                var device_id = ""
                var stall_id = ""
                var stall_name = ""
                var stall_address = ""
                var stall_contact = ""
                var stall_email = ""
                var stall_reg_no = ""
                var apply_sc = ""
                var sc_percentage = 0
                var tax_percentage = 0

                var this_check_cursor:Cursor? = null
                if(posDB != null) {
                    this_check_cursor = posDB.getData("select * from setting")
                }
                if(this_check_cursor != null) {
                    if (this_check_cursor.getCount() > 0) {
                        if (this_check_cursor.moveToFirst()) {
                            device_id = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("DEVICE_ID"))
                            stall_id = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            stall_contact = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            stall_email = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            stall_reg_no = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            apply_sc = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            sc_percentage = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            tax_percentage = this_check_cursor.getString(this_check_cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                        }
                    }
                    this_check_cursor.close()
                }

                // stall name
                this_print_line = "\n".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "a".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_01
                print_row_list.add(this_print_line)
                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "!".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_39
                print_row_list.add(this_print_line)
                this_print_line = stall_name.toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "!".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_00
                print_row_list.add(this_print_line)
                this_print_line = "\n".toByteArray(charset)
                print_row_list.add(this_print_line)

                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "a".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_00
                print_row_list.add(this_print_line)

                if(stall_address != ""){
                    this_print_line = bytes_1B
                    print_row_list.add(this_print_line)
                    this_print_line = "a".toByteArray(charset)
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_01
                    print_row_list.add(this_print_line)
                    // In Kotlin source "\\n" is a backslash followed by n, so the split matches
                    // that two-character sequence stored in the text, not a real line break. A
                    // stored value A\nB prints as the two lines A and B, each followed by a
                    // newline.
                    var address_array = stall_address.split("\\n")
                    for(address in address_array){
                        this_print_line = address.toByteArray(charset)
                        print_row_list.add(this_print_line)
                        this_print_line = "\n".toByteArray(charset)
                        print_row_list.add(this_print_line)
                    }
                    this_print_line = bytes_1B
                    print_row_list.add(this_print_line)
                    this_print_line = "a".toByteArray(charset)
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_00
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset)
                    print_row_list.add(this_print_line)
                }

                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "a".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_01
                print_row_list.add(this_print_line)
                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "!".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_39
                print_row_list.add(this_print_line)

                // this_print_string starts empty and nothing else sets it, so the title always
                // resolves to "Settlement".
                when (this_print_string) {
                    "" -> this_print_string = "Settlement"
                }
                this_print_line = this_print_string.toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "!".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_00
                print_row_list.add(this_print_line)
                this_print_line = "\n".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = "\n".toByteArray(charset)
                print_row_list.add(this_print_line)

                this_print_line = bytes_1B
                print_row_list.add(this_print_line)
                this_print_line = "a".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = bytes_00
                print_row_list.add(this_print_line)

                var this_header_where_args = ""
                // Single quotes in doc_no are doubled so the value stays inside the SQL string
                // literal: O'1 becomes 'O''1'.
                this_header_where_args = "DOC_NO = '" + doc_no.replace("'", "''") + "' "

                var this_header_cursor:Cursor? = null
                var this_batch_no: String? = ""
                var this_batch_date: String? = ""
                var this_pos_user_name: String? = ""
                var this_total_amount: String? = ""

                if(posDB != null) {
                    // Only the first settlement row matching DOC_NO is used. If none matches, the
                    // header lines, batch summary and item rows are all left out, and the receipt
                    // goes straight to the timestamp.
                    this_header_cursor = posDB.getData("select * from settlement where " + this_header_where_args)
                }
                if(this_header_cursor != null) {
                    if (this_header_cursor.getCount() > 0) {
                        if (this_header_cursor.moveToFirst()) {
                            var this_line = ""

                            this_batch_no = this_header_cursor.getString(this_header_cursor.getColumnIndexOrThrow("DOC_NO"))
                            this_line = "Batch#"
                            // padRight pads with spaces to the resource width but never truncates,
                            // so a long value makes the line wider. With a width of 14, "Batch#"
                            // becomes "Batch#" followed by 8 spaces.
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_left_1))
                            val this_line_1 = this_line.toByteArray(charset)
                            print_row_list.add(this_line_1)
                            this_line = ": " + this_batch_no
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_right_1))
                            val this_line_2 = this_line.toByteArray(charset)
                            print_row_list.add(this_line_2)
                            this_line = "\n"
                            val this_line_1b = this_line.toByteArray(charset)
                            print_row_list.add(this_line_1b)

                            this_batch_date = this_header_cursor.getString(this_header_cursor.getColumnIndexOrThrow("DOC_DATE"))
                            this_line = "Date"
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_left_1))
                            val this_line_2a = this_line.toByteArray(charset)
                            print_row_list.add(this_line_2a)
                            this_line = ": " + this_batch_date
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_right_1))
                            val this_line_2b = this_line.toByteArray(charset)
                            print_row_list.add(this_line_2b)
                            this_line = "\n"
                            val this_line_2c = this_line.toByteArray(charset)
                            print_row_list.add(this_line_2c)

                            this_pos_user_name = this_header_cursor.getString(this_header_cursor.getColumnIndexOrThrow("POS_USER_NAME"))
                            this_line = "User"
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_left_1))
                            val this_line_3a = this_line.toByteArray(charset)
                            print_row_list.add(this_line_3a)
                            this_line = ": " + this_pos_user_name
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_right_1))
                            val this_line_3b = this_line.toByteArray(charset)
                            print_row_list.add(this_line_3b)
                            this_line = "\n"
                            val this_line_3c = this_line.toByteArray(charset)
                            print_row_list.add(this_line_3c)

                            this_total_amount = this_header_cursor.getString(this_header_cursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))
                            this_line = "Total Amount"
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_left_1))
                            val this_line_4a = this_line.toByteArray(charset)
                            print_row_list.add(this_line_4a)
                            this_line = ": " + this_total_amount
                            this_line = padRight(this_line, thisContext!!.resources.getInteger(R.integer.margin_right_1))
                            val this_line_4b = this_line.toByteArray(charset)
                            print_row_list.add(this_line_4b)
                            this_line = "\n"
                            val this_line_4c = this_line.toByteArray(charset)
                            print_row_list.add(this_line_4c)

                            this_line = "\n"
                            val this_line_5c = this_line.toByteArray(charset)
                            print_row_list.add(this_line_5c)

                            this_print_line = bytes_1B
                            print_row_list.add(this_print_line)
                            this_print_line = "a".toByteArray(charset)
                            print_row_list.add(this_print_line)
                            this_print_line = bytes_01
                            print_row_list.add(this_print_line)
                            this_print_line = bytes_1B
                            print_row_list.add(this_print_line)
                            this_print_line = "!".toByteArray(charset)
                            print_row_list.add(this_print_line)
                            this_print_line = bytes_00
                            print_row_list.add(this_print_line)
                            this_print_line = "Batch Summary".toByteArray(charset)
                            print_row_list.add(this_print_line)
                            this_print_line = "\n".toByteArray(charset)
                            print_row_list.add(this_print_line)
                            this_print_line = bytes_1B
                            print_row_list.add(this_print_line)
                            this_print_line = "a".toByteArray(charset)
                            print_row_list.add(this_print_line)
                            this_print_line = bytes_00
                            print_row_list.add(this_print_line)
                            // The same separator resource opens and closes the item rows.
                            this_line = thisContext!!.getResources().getString(R.string.seperator_line)
                            val this_line_8a = this_line.toByteArray(charset)
                            print_row_list.add(this_line_8a)
                            this_line = "\n"
                            val this_line_8a2 = this_line.toByteArray(charset)
                            print_row_list.add(this_line_8a2)

                            var this_item_where_args = ""
                            this_item_where_args = "SETTLEMENT_DOC_NO = '" + doc_no.replace("'", "''") + "' "

                            var this_item_cursor:Cursor? = null
                            if(posDB != null) {
                                // Items are fetched only when the header row was found. They print
                                // in the order the database returns them, since the query has no
                                // ORDER BY.
                                this_item_cursor = posDB.getData("select * from settlement_item where " + this_item_where_args)
                            }
                            if(this_item_cursor != null) {
                                if (this_item_cursor.moveToFirst()) {
                                    do {
                                        var this_line: String? = ""
                                        // Each item row has three columns: "#" plus BATCH_NO
                                        // left-aligned in margin_left_3, the count right-aligned
                                        // in margin_center_3, and the amount right-aligned in
                                        // margin_right_3.
                                        this_line = "#" + this_item_cursor!!.getString(this_item_cursor!!.getColumnIndexOrThrow("BATCH_NO"))
                                        this_line = padRight(this_line,  thisContext!!.resources.getInteger(R.integer.margin_left_3))
                                        val this_line_9a = this_line.toByteArray(charset)
                                        print_row_list.add(this_line_9a)
                                        // BATCH_COUNT must parse as a whole number. "3" prints as
                                        // 3, but "3.0" throws NumberFormatException, which ends
                                        // the job with false.
                                        this_line = (this_item_cursor!!.getString(this_item_cursor!!.getColumnIndexOrThrow("BATCH_COUNT"))).toInt().toString()
                                        this_line = padLeft(this_line, thisContext!!.resources.getInteger(R.integer.margin_center_3))
                                        val this_line_9b = this_line.toByteArray(charset)
                                        print_row_list.add(this_line_9b)
                                        this_line = this_item_cursor!!.getString(this_item_cursor!!.getColumnIndexOrThrow("BATCH_AMOUNT"))
                                        this_line = padLeft(this_line, thisContext!!.resources.getInteger(R.integer.margin_right_3))
                                        val this_line_9c = this_line.toByteArray(charset)
                                        print_row_list.add(this_line_9c)
                                        this_line = "\n"
                                        val this_line_9d = this_line.toByteArray(charset)
                                        print_row_list.add(this_line_9d)

                                    } while (this_item_cursor!!.moveToNext())
                                }
                                if(this_item_cursor != null) {
                                    this_item_cursor!!.close()
                                }
                            }

                            this_line = thisContext!!.getResources().getString(R.string.seperator_line)
                            val this_line_9a = this_line.toByteArray(charset)
                            print_row_list.add(this_line_9a)
                            this_line = "\n"
                            val this_line_9b = this_line.toByteArray(charset)
                            print_row_list.add(this_line_9b)
                            this_line = "\n"
                            val this_line_9c = this_line.toByteArray(charset)
                            print_row_list.add(this_line_9c)

                        }
                    }
                    this_header_cursor.close()
                }

                // The database is closed here on the success path. The footer below needs no
                // query.
                handlerHelper.closeDatabase(thisContext!!.resources.getString(R.string.pos_db))

                // Print Time Stamp
                var c = Calendar.getInstance()
                var yr = c.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, hence mon + 1 below: a month index of 2 prints as
                // "03".
                var mon = c.get(Calendar.MONTH)
                var dy = c.get(Calendar.DAY_OF_MONTH)
                var hr = c.get(Calendar.HOUR_OF_DAY)
                var min = c.get(Calendar.MINUTE)
                var sec = c.get(Calendar.SECOND)
                // The result has the form year-MM-dd HH:mm:ss with a trailing space. Each field
                // except the year is zero-padded to two digits.
                var print_time_stamp = yr.toString() + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " "  + String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) + " "

                this_print_line = "Printed on: ".toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = print_time_stamp.toByteArray(charset)
                print_row_list.add(this_print_line)
                this_print_line = "\n".toByteArray(charset)
                print_row_list.add(this_print_line)

                var this_paper_cut_jump = ""
                // 1 until 4 runs for 1, 2 and 3, giving three newlines that feed the paper past
                // the last text before the cut bytes.
                for (i in 1 until 4) {
                    this_paper_cut_jump = "$this_paper_cut_jump\n"
                }
                this_print_line = this_paper_cut_jump.toByteArray(charset)
                print_row_list.add(this_print_line)

                // cut paper
                this_print_line = bytes_00
                print_row_list.add(this_print_line)
                this_print_line = bytes_1D
                print_row_list.add(this_print_line)
                this_print_line = bytes_56
                print_row_list.add(this_print_line)
                this_print_line = bytes_01
                print_row_list.add(this_print_line)
                this_print_line = bytes_00
                print_row_list.add(this_print_line)

                // open money box
                if (open_drawer) {
                    // These bytes are added after the cut sequence and only when open_drawer is
                    // true.
                    this_print_line = bytes_00
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_10
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_14
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_00
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_00
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_00
                    print_row_list.add(this_print_line)
                }
                // The pieces go to the socket strictly in list order. flush pushes out any
                // buffered bytes before closeConnection closes the socket.
                for (this_print_line_str in print_row_list) {
                    mmOutputStream!!.write(this_print_line_str)
                }
                mmOutputStream!!.flush()
                // Closing here sets socket to null, so the next initPrint opens a new connection.
                closeConnection()

                return true
            } catch (e: NullPointerException) {
                // This handler does the same as the general one below: print the stack trace,
                // close the socket, return false.
                e.printStackTrace()
                closeConnection()
                return false
            } catch (e: Exception){
                e.printStackTrace()
                closeConnection()
                return false
            }
        }
        // Reached only when mmOutputStream has never been set, that is, before any successful
        // openConnection.
        return false
    }
    //endregion

    //region printing handling
    fun wrapString(s: String, deliminator:String, length: Int):String{
        // Greedy word wrap by character count. lastdelimPos marks where the current line starts,
        // so result.length - lastdelimPos is that line's length; the joining space is not counted.
        // Example with length 5 and "aa bb cc": "aa", then 2+2 ≤ 5 gives "aa bb", then 5+2 > 5
        // gives "aa bb" + deliminator + "cc", and lastdelimPos moves to the start of "cc". A
        // single token is never split. Doubled spaces create empty inner tokens; only trailing
        // ones are dropped.
        var result = ""
        var lastdelimPos = 0
        for (token in s.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                lastdelimPos = result.length - token.length
            } else {
                result += (if (result.isEmpty()) "" else " ") + token
            }
        }
        return result
    }

    /**
     * Character-by-character wrap measured in GB18030 bytes of the current row. The +1 keeps each
     * row to at most length-1 bytes. With length 6, five ASCII characters fit (5+1 = 6), but a
     * sixth starts a new row. Two-byte Chinese characters fit two per row: the third reaches 6+1 >
     * 6. The deliminator goes before the character that overflows, and that character starts the
     * next row.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int):String{
        var result = ""
        var row_str = ""
        var all_char = s.toCharArray()
        for (char in all_char) {
            var temp_str = row_str + char
            var temp_str_length = 0
            try {
                temp_str_length = temp_str.toByteArray(charset("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            if (temp_str_length + 1 > length) {
                result += deliminator + char
                row_str = char.toString()
            } else {
                result += char
                row_str += char
            }
        }
        return result
    }

    /**
     * Word wrap where the first row may be length GB18030 bytes wide and later rows length2. The
     * input is split into sentences on "\n" and into words on spaces. Each kept word is added as "
     * " + token, and the +1 pays for that space. Example with length 10: "ab cd" builds " ab",
     * then " ab cd" (3+2+1 ≤ 10). That becomes the result, and the final trim gives "ab cd".
     */
    fun wrapStringChinese(s: String, deliminator: String, length:Int, length2:Int):String{
        Log.d("TestWrap", "Start")

        var result = ""
        var word_length:Int = 0
        var row_length:Int = 0
        var row_length2:Int = 0
        var current_line = 1
        var line_length = length

        for (sentence in s.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            var row_str = ""

            for (token in sentence.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
                try {
                    word_length = token.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                try {
                    row_length = row_str.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // current_line counts rows already emitted; from the second row onward the width
                // is length2.
                if(current_line > 1){
                    line_length = length2
                }

                if (row_length + word_length + 1 <= line_length) {
                    row_str = row_str + " " + token
                } else {
                    // A row is flushed only if it holds something, so a first word that is too
                    // long does not produce an empty row.
                    if(row_str != ""){
                        result += deliminator + row_str
                        current_line++
                        if(current_line > 1){
                            line_length = length2
                        }
                    }

                    // a word longer than the line is broken into characters
                    if(word_length <= line_length){
                        row_str = token
                    }else{
                        // The row's size is measured before each character is added, so a
                        // character needs its own bytes plus one to spare. With a width of 5,
                        // "abcdefg" fills "abcd" (4+1+1 > 5 stops "e"), flushes it, and continues
                        // with "e". The leftover row carries on to the next word.
                        row_str = ""
                        var this_length = 0
                        var new_char = ""
                        for(this_char in token){
                            new_char = this_char.toString()

                            try {
                                this_length = new_char.toByteArray(charset("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            try {
                                row_length2 = row_str.toByteArray(charset("GB18030")).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            Log.d("TestWrap 2", new_char + "(" + this_length + ")")

                            if(current_line > 1){
                                line_length = length2
                            }

                            if(row_length2 + this_length + 1 <= line_length){
                                row_str += new_char
                            }else{
                                if( result == "" ){
                                    result = row_str
                                    current_line++
                                }else{
                                    result += deliminator + row_str
                                    current_line++
                                }
                                row_str = new_char
                            }
                        }
                    }
                }
            }
            // The pending row is always appended at the end of a sentence, so each "\n"-separated
            // sentence starts a new row. When result is still empty, the row becomes the result
            // with no leading deliminator.
            if( result == "" ){
                result = row_str
                current_line++
            }else{
                result += deliminator + row_str
            }
        }

        // Empty input, or input of only separators, produces no rows, so the original s is
        // returned.
        if( result == "" ){
            result = s
        }

        Log.d("WrapString", "AfterWrap: " + result)

        // trim removes every leading and trailing character up to ' ', including the space in
        // front of the first word and any newline deliminators at either end.
        return result.trim { it <= ' ' }
    }

    /**
     * Pads to n GB18030 bytes rather than characters. Two Chinese characters (4 bytes) padded to 6
     * get 2 spaces, while ASCII text gets one space per missing character. Text already n bytes or
     * longer is returned unchanged.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST", "Padding Called")
        var text_length:Int = 0
        try {
            text_length = s.toByteArray(charset("GB18030")).size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var padding_text:String = ""
        val pad_n = n - text_length
        Log.d("TEST", "PAD: " + pad_n)

        if(pad_n > 0){
            for (i in 0 until pad_n) {
                padding_text += " "
            }
        }
        return s + padding_text
    }

    /**
     * Left-aligns s by padding spaces up to n characters with "%1$-Ns": n = 8 turns "User" into
     * "User" plus 4 spaces. Width is counted in characters, not GB18030 bytes, unlike
     * padRightChinese.
     */
    private fun padRight(s: String, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-aligns s within n characters: n = 6 turns "12.50" into " 12.50". Longer text is kept
     * whole.
     */
    private fun padLeft(s: String?, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }
    //endregion

    //region network handling
    private fun openConnection() {
        // The Socket constructor resolves the host and connects before returning, blocking the
        // caller. Android throws NetworkOnMainThreadException for this on the main thread, so
        // initPrint must run on a background thread. soTimeout bounds only reads, not the connect
        // or writes. Only the output stream is taken.
        Log.d("NETWORK", "OPEN SOCKET")

        socket = Socket(dstAddress, dstPort)
        socket!!.soTimeout = 5000
        mmOutputStream = socket!!.getOutputStream()
    }

    /**
     * Closing a socket also closes its streams. Setting socket to null is what makes initPrint
     * reconnect on its next call.
     */
    private fun closeConnection() {
        if(socket!=null){
            Log.d("NETWORK", "CLOSE SOCKET")
            socket!!.close()
            socket = null
        }
    }
    //endregion
}
