/*
 * Prints a job order for one document number to a network printer over a TCP socket. initPrint
 * stores the printer address, opens a socket when none exists and calls print. print reads the
 * invoice header and its invoice_item rows from the POS database, builds a list of ESC/POS byte
 * arrays, writes the list in order, flushes and closes the socket. The socket, its output stream
 * and the address are fields shared by these calls, so openConnection must run before print can
 * send anything. wrapStringUnicode, wrapStringChinese and padRightChinese measure text in GB18030
 * bytes, the same encoding used for every string sent, so double-byte characters take two printer
 * columns.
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
import org.json.JSONArray

/**
 * The activity goes only to HandlerHelper; the context supplies resources and the database name.
 */
class PJobOrderNetwork(context: Context, activity: Activity) {
    /**
     * Opens and closes the POS database by its resource name for each print job.
     */
    private val handlerHelper: HandlerHelper

    /**
     * Single-byte arrays appended whole to the row list. 0x1B is ESC and 0x1D is GS, the prefixes
     * of ESC/POS commands, and 0x56 is the V of the cut command.
     */
    private val bytes_1B = byteArrayOf(0x1B)
    private val bytes_01 = byteArrayOf(0x01)
    private val bytes_39 = byteArrayOf(0x39)
    private val bytes_00 = byteArrayOf(0x00)
    private val bytes_08 = byteArrayOf(0x08)
    private val bytes_18 = byteArrayOf(0x18)
    private val bytes_1D = byteArrayOf(0x1D)
    private val bytes_56 = byteArrayOf(0x56)

    /**
     * Set by openConnection and reset to null by closeConnection. print calls closeConnection
     * after every job, so each initPrint call normally reconnects.
     */
    private var socket: Socket? = null
    /**
     * Stream that print writes the byte rows to; taken from the socket in openConnection.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null
    /**
     * Printer host given to initPrint; openConnection connects to it.
     */
    private var dstAddress: String? = null

    /**
     * 9100 is the raw TCP printing port commonly used by network receipt printers.
     */
    private var dstPort = 9100
    /**
     * Supplies the database name, the margin widths and the separator line from app resources.
     */
    internal var thisContext: Context = context

    init {
        handlerHelper = HandlerHelper(activity, context)
    }

    /**
     * Returns true only when print sent the whole job. A failed connect throws from openConnection
     * and is caught here, so the result is false. closeConnection runs before openConnection,
     * which drops any old socket object before a new one is made.
     */
    fun initPrint(docNo :String, printerIp :String): Boolean {
        this.dstAddress = printerIp
        try {
            // Once a Socket has connected, isConnected stays true, so this branch only tells that
            // a socket object is still held from an earlier openConnection.
            if (socket != null && socket!!.isConnected) {
                Log.d("NETWORK","CONNECTED")
                return print(docNo)
            } else {
                Log.d("NETWORK","NOT CONNECTED")
                closeConnection()
                openConnection()
                return print(docNo)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /*
    * Builds the job order as ESC/POS byte rows and sends them to the network printer.
    * ESC a n sets the alignment, ESC ! n sets the print mode, GS V n cuts the paper.
    */
    @Throws(IOException::class)
    private fun print(docNo :String): Boolean {
        // Without an output stream nothing can be sent, so the else branch closes the socket and
        // reports failure.
        if (mmOutputStream != null) {
            // The cursors and dbOpen are declared outside the try so the catch blocks can release
            // whatever was opened before an exception.
            var checkHeader: Cursor? = null
            var checkRow: Cursor? = null
            var dbOpen = false
            try {
                val posDB = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))
                // dbOpen tells the catch blocks that closeDatabase still has to be called.
                dbOpen = true

                val print_row_list = ArrayList<ByteArray>()

                Log.d("BT", "Device Printing Started")

                // Reads the first setting row. The values are held only in locals inside this
                // block.
                val checkCursor = posDB?.getData("select * from setting")
                if (checkCursor != null) {
                    if (checkCursor.count > 0) {
                        if (checkCursor.moveToFirst()) {
                            val stall_DEVICE_ID = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            val stall_STALL_ID = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            val stall_STALL_NAME = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            val stall_STALL_ADDRESS = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            val stall_STALL_CONTACT = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            val stall_STALL_EMAIL = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            val stall_STALL_REG_NO = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            val applied_sc = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            // The percentages are stored as text and truncated through Double, so
                            // "6.5" becomes 6. A non-numeric value throws NumberFormatException,
                            // which the generic catch turns into a false result.
                            val sc_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            val tax_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                        }
                    }

                    checkCursor.close()
                }

                //////
                /////Headers
                /////

                bytes_1B?.let { print_row_list.add(it) }
                "a".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                // Each command is split across separate arrays (prefix, letter, argument). Only
                // their order in the list matters, because every array is later written back to
                // back to the same stream.
                bytes_01?.let { print_row_list.add(it) }
                bytes_1B?.let { print_row_list.add(it) }
                "!".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                // The centred heading prints in mode 0x39. The mode is set back to 0 right after
                // the title, so only the title uses it.
                print_row_list.add(bytes_39)

                var doc_title = ""

                // doc_title starts empty, so this branch always runs and the heading is always
                // "Job Order".
                if (doc_title == "") {
                    doc_title = "Job Order"
                }

                doc_title.toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                print_row_list.add(bytes_1B)
                "!".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                bytes_00?.let { print_row_list.add(it) }
                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                // Alignment is set back to left (argument 0) so later text starts at the left
                // margin unless a block centres it again.
                print_row_list.add(bytes_1B)
                "a".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                bytes_00?.let { print_row_list.add(it) }

                // Quotes are doubled so the document number stays a literal inside the query
                val safeDocNo = docNo.replace("'", "''")

                var header_where = "DOC_NO = '" + safeDocNo + "' "

                checkHeader = posDB?.getData("select * from invoice where " + header_where)

                if (checkHeader != null) {
                    // The block from the document number to the closing separator is emitted only
                    // when an invoice row with this number exists. Otherwise the job still prints
                    // the "Printed on" line, feeds and cuts.
                    if (checkHeader.count > 0) {
                        if (checkHeader.moveToFirst()) {
                            // Prints "#" followed by the caller's docNo as given, centred and in
                            // mode 0x39, then restores mode 0 and left alignment.
                            print_row_list.add(bytes_1B)
                            "a".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            bytes_01?.let { print_row_list.add(it) }
                            print_row_list.add(bytes_1B)
                            "!".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            print_row_list.add(bytes_39)

                            ("#"+docNo).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                            print_row_list.add(bytes_1B)
                            "!".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            bytes_00?.let { print_row_list.add(it) }

                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                            print_row_list.add(bytes_1B)
                            "a".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            bytes_00?.let { print_row_list.add(it) }

                            //////
                            /////Table Buzzer
                            /////

                            if (checkHeader.getString(checkHeader.getColumnIndexOrThrow("TABLE_BUZZER")) != "") {

                                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                // Table tag block, emitted only when TABLE_BUZZER is not the empty
                                // string. It repeats the centred pattern used for the document
                                // number.
                                print_row_list.add(bytes_1B)
                                "a".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                                bytes_01?.let { print_row_list.add(it) }
                                print_row_list.add(bytes_1B)
                                "!".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                                print_row_list.add(bytes_39)

                                ("Table Tag : "+checkHeader.getString(checkHeader.getColumnIndexOrThrow("TABLE_BUZZER"))).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                print_row_list.add(bytes_1B)
                                "!".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                                bytes_00?.let { print_row_list.add(it) }

                                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                print_row_list.add(bytes_1B)
                                "a".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                                bytes_00?.let { print_row_list.add(it) }


                            }

                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            (padRight("Date", thisContext.resources.getInteger(R.integer.margin_left_1))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            (padRight(": "+checkHeader.getString(checkHeader.getColumnIndexOrThrow("DOC_DATE")), thisContext.resources.getInteger(R.integer.margin_right_1))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            (padRight("Cashier", thisContext.resources.getInteger(R.integer.margin_left_1))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            (padRight(": "+checkHeader.getString(checkHeader.getColumnIndexOrThrow("USER_NAME")), thisContext.resources.getInteger(R.integer.margin_right_1))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }



                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            ((thisContext.resources.getString(R.string.seperator_line))).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                            /////
                            //////Product Details
                            /////

                            (padRight("Qty", thisContext.resources.getInteger(R.integer.margin_left_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            (padRight("Product", thisContext.resources.getInteger(R.integer.margin_right_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                            ((thisContext.resources.getString(R.string.seperator_line))).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                            // Item rows are matched through HEADER_DOC_NO with the same escaped
                            // number and print in the order the query returns them.
                            var total_row_query = "HEADER_DOC_NO = '" + safeDocNo + "' "

                            checkRow = null

                            checkRow = posDB?.getData("select * from invoice_item where " + total_row_query)

                            // If the query returns no rows, moveToFirst fails and the product
                            // table stays empty between its separators.
                            if (checkRow != null) {
                                if (checkRow.moveToFirst()) {
                                    do {
                                        // The name is wrapped to margin_right_1b GB18030 bytes and
                                        // each piece is padded to that same width.
                                        // wrapStringUnicode keeps every row below the width, so
                                        // padRightChinese always adds at least one space and the
                                        // right column stays aligned.
                                        var wrapString = wrapStringUnicode(checkRow.getString(checkRow.getColumnIndexOrThrow("PRODUCT_NAME")), "\n", thisContext.resources.getInteger(R.integer.margin_right_1b))!!
                                        val productArray = wrapString.split("\n").toMutableList()

                                        // Makes sure the quantity appears only beside the first
                                        // non-empty name line; later lines get a blank left column
                                        // of the same width.
                                        var right_side_printed = false

                                        for (i in productArray.indices) {
                                            productArray[i] = productArray[i].trim()

                                            // Lines that trim to empty are skipped, so a name made
                                            // only of spaces prints nothing.
                                            if (productArray[i] != "") {
                                                if (!right_side_printed) {

                                                    // The quantity is formatted with three decimals, for
                                                    // example 2.0 prints as "2.000", then padded to the
                                                    // left column width.
                                                    right_side_printed = true

                                                    (padRight(String.format("%.3f",checkRow.getDouble(checkRow.getColumnIndexOrThrow("TOTAL_QUANTITY"))), thisContext.resources.getInteger(R.integer.margin_left_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                                } else {

                                                    (padRight("", thisContext.resources.getInteger(R.integer.margin_left_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                                }

                                                (padRightChinese(productArray[i], thisContext.resources.getInteger(R.integer.margin_right_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                            }

                                        }

                                        // VARIATION_LIST must hold a JSON array of objects with
                                        // var_name and var_quantity. Invalid JSON or a missing key
                                        // throws, and print returns false without sending
                                        // anything.
                                        var jsonArr = JSONArray(checkRow.getString(checkRow.getColumnIndexOrThrow("VARIATION_LIST")))

                                        for (i in 0 until jsonArr.length()) {

                                            val temp_variation = jsonArr.getJSONObject(i)

                                            // For example, var_name "Extra" with var_quantity 2
                                            // becomes "*Extra X2" before it is wrapped.
                                            wrapString = "*"+temp_variation.getString("var_name")+" X"+temp_variation.getString("var_quantity")

                                            wrapString = wrapStringUnicode(wrapString, "\n", thisContext.resources.getInteger(R.integer.margin_right_1b))!!
                                            val varArray = wrapString.split("\n").toMutableList()

                                            // Unlike name lines, variation and remark lines are
                                            // printed even when a wrapped line trims to empty,
                                            // each behind a blank left column.
                                            for (k in varArray.indices) {
                                                varArray[k] = varArray[k].trim()

                                                (padRight("", thisContext.resources.getInteger(R.integer.margin_left_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                                (padRightChinese(varArray[k], thisContext.resources.getInteger(R.integer.margin_right_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                                                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                            }
                                        }

                                        // The remark is printed with a leading "*" only when the
                                        // column is not the empty string, wrapped and indented
                                        // like the variations.
                                        if (checkRow.getString(checkRow.getColumnIndexOrThrow("REMARK")) != "") {

                                            wrapString = wrapStringUnicode("*"+checkRow.getString(checkRow.getColumnIndexOrThrow("REMARK")), "\n", thisContext.resources.getInteger(R.integer.margin_right_1b))!!

                                            val remarkArray = wrapString.split("\n").toMutableList()


                                            for (k in remarkArray.indices) {
                                                remarkArray[k] = remarkArray[k].trim()

                                                (padRight("", thisContext.resources.getInteger(R.integer.margin_left_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                                (padRightChinese(remarkArray[k], thisContext.resources.getInteger(R.integer.margin_right_1b))!!).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                                                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                            }
                                        }


                                        "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                                    } while (checkRow.moveToNext())

                                }

                            }

                            // Closed as soon as the table is built, before the header cursor and
                            // the database.
                            checkRow?.close()

                            ((thisContext.resources.getString(R.string.seperator_line))).toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }
                            "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                        }
                    }

                    // The header cursor is closed whether or not a row matched.
                    checkHeader.close()
                }

                // The database is released before the timestamp and the network write. Setting
                // dbOpen to false keeps the catch blocks from closing it a second time.
                handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))
                dbOpen = false

                "Printed on: ".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                val c = Calendar.getInstance()

                val yr = c.get(Calendar.YEAR)
                val mon = c.get(Calendar.MONTH)
                val dy = c.get(Calendar.DAY_OF_MONTH)
                val hr = c.get(Calendar.HOUR_OF_DAY)
                val min = c.get(Calendar.MINUTE)
                val sec = c.get(Calendar.SECOND)

                // Calendar.MONTH counts from zero, hence mon + 1. For 5 January at 9:07:03 the
                // text is "yyyy-01-05 09:07:03 " with a trailing space.
                val this_time_stamp = "" + yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " " + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " "

                this_time_stamp.toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }


                "\n".toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                var feed_line_string = ""

                // The range 1 until 7 runs six times, so six line feeds go out before the cut.
                val feed_line = 6 + 1

                for (lf in 1 until feed_line) {
                    feed_line_string += "\n"
                }

                feed_line_string.toByteArray(Charset.forName("GB18030"))?.let { print_row_list.add(it) }

                // GS V 1: cut the paper
                bytes_00?.let { print_row_list.add(it) }
                // The feed lines come before the cut, so six blank lines follow the "Printed on"
                // line before the paper is cut.
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)

                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                // Arrays are written in list order. A command whose prefix and argument sit in
                // different arrays still reaches the printer as one byte sequence.
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }

                mmOutputStream!!.flush()

                // The socket is closed after every job, so the next initPrint always opens a fresh
                // connection.
                closeConnection()
                return true
            } catch (e: NullPointerException) {
                e.printStackTrace()
                checkRow?.close()
                checkHeader?.close()
                if (dbOpen) handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))
                closeConnection()
            } catch (e: Exception) {
                e.printStackTrace()
                checkRow?.close()
                checkHeader?.close()
                if (dbOpen) handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))
                closeConnection()
            }

        } else {
            closeConnection()
            return false
        }
        // Reached only after one of the catch blocks has run.
        return false
    }

    /**
     * Wraps on single spaces, inserting deliminator before a word that would push the current line
     * past length characters. A word longer than length stays whole on its own line.
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result = ""
        var lastdelimPos = 0
        val words = s.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (token in words) {
            // lastdelimPos marks where the current line starts in result, so the left side is that
            // line's length; the joining space is not counted. Example with length 5 and "aaa bbb
            // ccc": "aaa", then 3+3 > 5 gives "aaa\nbbb" with lastdelimPos 4, then 3+3 > 5 again
            // gives "aaa\nbbb\nccc".
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                lastdelimPos = result.length - token.length
            } else {
                result += (if (result.length == 0) "" else " ") + token
            }
        }

        return result
    }

    /**
     * Breaks text character by character, ignoring word boundaries, so each row stays under length
     * GB18030 bytes. The result is never null.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String? {
        var result = ""
        var rowStr = ""

        val allChar = s.toCharArray()

        for (i in allChar.indices) {
            val tempStr = rowStr + allChar[i]

            var tempStrLength = 0

            try {
                tempStrLength = tempStr.toByteArray(Charset.forName("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // A row may hold at most length-1 bytes. With length 5, "abcdef" becomes "abcd\nef".
            // Two-byte CJK characters fit two to a row: the third gives 6+1 > 5.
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
     * Word wrap in GB18030 bytes, where the first output line may hold length bytes and every
     * later line length2. Input newlines start new rows. A word wider than the current limit is
     * broken into single characters.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        var length = length
        Log.d("TestWrap", "Start")
        var result = ""

        var token_length = 0
        var word_length = 0
        var row_length = 0

        var row_length2 = 0

        var current_line = 1

        // Each newline-separated sentence is wrapped on its own and starts a new row, joined to
        // result with deliminator.
        val sentences = s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (sentence in sentences) {

            var row = ""

            val words = sentence.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (word in words) {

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


                // current_line counts emitted rows; from the second row on, the limit switches to
                // length2 for the rest of the text.
                if (current_line > 1) {
                    length = length2
                }

                // The +1 counts the space placed before the word. A row built from empty therefore
                // begins with a space, which the callers' trim or the final trim removes.
                if (row_length + word_length + 1 <= length) {
                    row += " " + word
                } else {
                    // A full row is emitted before the new word starts the next row. When result
                    // is still empty this prepends deliminator, which the final trim strips if the
                    // delimiter is a newline.
                    if (row != "") {
                        result += deliminator + row

                        current_line++

                        if (current_line > 1) {
                            length = length2
                        }
                    }

                    var row_length_get_token = word_length

                    // A word that fits within the current limit starts the new row whole;
                    // otherwise it is split in the loop below.
                    if (row_length_get_token <= length) {
                        row = word
                    } else {
                        // The word alone is too long: break it character by character
                        row = ""

                        // Each character is measured in bytes and added while row plus the
                        // character plus one stays within the limit. When it would overflow, the
                        // row is emitted and the character starts a new row.
                        for (l in word.indices) {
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

                            Log.d("TestWrap 2", token + "(" + token_length + ")")

                            if (current_line > 1) {
                                length = length2
                            }

                            if (row_length2 + token_length + 1 <= length) {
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
                        }
                    }
                }
            }

            // Flushes the last row of the sentence. An empty result takes it without a delimiter
            // and bumps current_line so later rows use length2.
            if (result == "") {
                result = row
                current_line++
            } else {
                result += deliminator + row
            }

        }

        // If nothing was produced, for example for empty input, the original string is returned
        // unchanged.
        if (result == "") {
            result = s
        }

        Log.d("WrapString", "AfterWrap: " + result)

        // Trims every character at or below a space from both ends, including newlines and tabs.
        return result.trim { it <= ' ' }
    }

    /**
     * Pads with spaces up to n GB18030 bytes, so two-byte characters count twice: "中文" is 4 bytes,
     * and with n = 8 it gets 4 spaces. Text already n bytes or longer comes back unchanged.
     */
    fun padRightChinese(s: String, n: Int): String? {

        Log.d("TEST", "Padding Called")

        var text_length = 0

        try {
            text_length = s.toByteArray(Charset.forName("GB18030")).size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var padding_text = ""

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
     * Left-justifies to n characters, not bytes: "Qty" with n = 5 becomes "Qty  ". Longer text is
     * not cut, and a null s formats as "null".
     */
    fun padRight(s: String?, n: Int): String? {
        return String.format("%1$-" + n + "s", s)
    }

    /**
     * Right-justifies to n characters with leading spaces; same rules as padRight.
     */
    fun padLeft(s: String?, n: Int): String? {
        return String.format("%1$" + n + "s", s)
    }

    /**
     * Requires dstAddress to be set by initPrint first. The Socket constructor connects at once
     * and throws IOException when the printer cannot be reached.
     */
    private fun openConnection() {
        Log.d("NETWORK","OPEN SOCKET")
        socket = Socket(dstAddress, dstPort)
        // The five-second timeout applies to blocking reads on this socket; the connect in the
        // constructor does not use it.
        socket!!.soTimeout = 5000
        // Get the output stream
        mmOutputStream = socket!!.getOutputStream()
    }

    /**
     * Closing a Socket also closes the streams taken from it. Nulling the field makes initPrint
     * take its reconnect branch next time.
     */
    private fun closeConnection() {
        if (socket != null) {
            Log.d("NETWORK","CLOSE SOCKET")
            socket!!.close()
            socket = null
        }
    }
}
