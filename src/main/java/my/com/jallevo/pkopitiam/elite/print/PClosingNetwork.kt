/*
 * Builds a shift-closing report for one closing record and sends it as raw bytes to a network
 * printer over a plain TCP socket. initPrint stores the printer address, opens a socket when none
 * is connected, and then calls print. print reads the stall settings and the matching closing row
 * through HandlerHelper. It turns headings, label/value rows and two JSON-encoded lists into
 * GB18030 byte arrays, with single-byte control arrays placed between them, and collects
 * everything in one list. Only after the whole list is built does it write it to the socket and
 * close the connection. The wrap and pad helpers measure text in GB18030 bytes or in characters so
 * that it fits a given column width.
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
 * Holds at most one socket and its output stream at a time, between openConnection and
 * closeConnection; the target printer is whatever address the latest initPrint call stored.
 */
class PClosingNetwork(context: Context, activity: Activity) {
    /**
     * Built in init from the activity and context; print uses it to open and close the database
     * whose name comes from R.string.pos_db.
     */
    private val handlerHelper: HandlerHelper
    /**
     * Supplies the resources print reads: the database name, the margin_* integers used as column
     * widths, and the separator line string.
     */
    internal var thisContext: Context
    /**
     * Fixed TCP port; openConnection pairs it with the address that initPrint last stored.
     */
    private val dstPort = 9100
    /**
     * Stays null until initPrint assigns it, so openConnection is only reached through initPrint.
     */
    private var dstAddress: String? = null
    private var mmInputStream: InputStream? = null
    /**
     * Set by openConnection; print checks it first and returns false without touching the database
     * when it is null.
     */
    private var mmOutputStream: OutputStream? = null
    /**
     * Non-null only between openConnection and closeConnection; closeConnection resets it to null,
     * and initPrint checks it to decide whether to reconnect.
     */
    private var socket: Socket? = null
    /**
     * Each constant is a one-byte array named after its hex value, so control bytes can be added
     * to the print list as whole entries alongside GB18030-encoded text.
     */
    private val bytes_1B = byteArrayOf(0x1B)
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
    private val bytes_0 = byteArrayOf(0x0)
    private val bytes_19 = byteArrayOf(0x19)
    /**
     * The hex literal is an Int larger than Byte.MAX_VALUE, so it needs an explicit toByte(),
     * which wraps it to the negative byte with the same bit pattern.
     */
    private val bytes_FA = byteArrayOf(0xFA.toByte())


    init {
        this.thisContext = context
        this.handlerHelper = HandlerHelper(activity,context)
    }

    /**
     * Greedy word wrap counted in characters: words are appended to the current row until the next
     * word would overflow it, and then a new row starts with the delimiter. Example with length 5
     * and delimiter "|": for "aa bb cc", the checks give 2, then 4, then 7, so the result is "aa
     * bb|cc".
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var rowStr = ""
        var prevRowPos = 0
        // Only trailing empty pieces are dropped. Empty pieces between repeated spaces are kept,
        // and each one still adds a separating space to the row.
        for (item in s.split(" ".toRegex()).dropLastWhile { it.isEmpty() }) {
            // The width of the current row is the text after the last delimiter. The check adds
            // the word length but not the joining space, so a row can end one character past
            // length.
            if (rowStr.length-prevRowPos + item.length > length) {
                rowStr += deliminator + item
                // Marks where the new row's text begins, right after the delimiter, so that later
                // checks measure only that row.
                prevRowPos = rowStr.length - item.length
            } else {
                rowStr += (if (rowStr.isEmpty()) "" else " ") + item
            }
        }
        return rowStr
    }

    /**
     * Character-by-character wrap counted in GB18030 bytes. Each character is tried on the current
     * row, and if the row's encoded size plus one would exceed length, the character starts a new
     * row after the delimiter. Unlike wrapStringChinese, it ignores spaces and never trims the
     * result.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var wrappedStr = ""
        var rowStr = ""
        var tempStr : String
        val allChar = s.toCharArray()

        var tempStrLength : Int

        // GB18030 encodes ASCII in one byte and common CJK characters in two, so byte counts here
        // reflect printed width rather than character count.
        val charsetGB = Charset.forName("GB18030")

        for (char in allChar) {
            tempStr = rowStr + char
            tempStrLength = 0
            try {
                var utf8 = tempStr.toByteArray(charsetGB)
                tempStrLength = utf8.size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // The +1 reserves one byte on each row. With length 5 and ASCII input, "abcde" gives
            // rows "abcd" and "e"; two-byte characters fit two per row, since 4+1=5 but 6+1=7.
            if(tempStrLength+1 <= length){
                wrappedStr += char
                rowStr += char


            }else{

                // The overflowing character is not lost: it becomes the first character of the
                // next row, and rowStr restarts with it.
                wrappedStr += deliminator + char
                rowStr = char.toString()

            }
        }

        return wrappedStr
    }

    /**
     * Wraps text to GB18030 byte widths: the first output line may hold length bytes and every
     * later line length2. Existing newlines split the input into sentences, and each sentence is
     * wrapped word by word. A word too long for a whole line is broken character by character. The
     * result is trimmed at both ends.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap","Start")
        var wrappedStr = ""
        var rowStr = ""
        var tempStr : String
        var tempStrLength : Int = 0
        var tempStrLength2 : Int = 0
        var current_line = 1
        var this_line_max_length = length
        // Each sentence is wrapped separately and always ends its own row. current_line and
        // this_line_max_length carry over between sentences, so only the very first row uses
        // length.
        for (sentence in s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }) {

            rowStr = ""
            for (item in sentence.split(" ".toRegex()).dropLastWhile { it.isEmpty() }) {

                try {
                    // Byte size of the word alone. rowStr is measured separately on the next
                    // lines, so both counts reflect the state before this word is added.
                    var utf8 = item.toByteArray(Charset.forName("GB18030"))
                    tempStrLength = utf8.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    var utf8_row = rowStr.toByteArray(Charset.forName("GB18030"))
                    tempStrLength2 = utf8_row.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // Once any row has been emitted, all further rows use the second width.
                if(current_line > 1){
                    this_line_max_length = length2
                }

                // Words are appended with a leading space even on an empty row, so the row's byte
                // count includes it. The extra +1 accounts for the space added now. With length 6,
                // " ab" (3 bytes) plus "cd" (2) gives 3+2+1=6, which still fits.
                if(tempStrLength2 + tempStrLength + 1 <= this_line_max_length){
                    rowStr += " $item"
                }else{
                    //next line
                    if(rowStr != ""){
                        // The delimiter is prefixed even when wrappedStr is still empty. The final
                        // trim removes such a leading delimiter only if it consists of characters
                        // at or below a space, such as "\n".
                        wrappedStr += deliminator + rowStr
                        current_line++

                        if(current_line > 1){
                            this_line_max_length = length2
                        }
                    }



                    // A word that fits within a full line starts the next row as-is, without the
                    // leading space.
                    if(tempStrLength <= this_line_max_length){
                        rowStr = item
                    }else{
                        rowStr = ""
                        // Only reached for a word longer than a whole line. The word is split into
                        // single characters, and each is added with the same fit rule, byte counts
                        // and +1 margin.
                        for (i in item.indices) {
                            tempStr = Character.toString(item[i])
                            tempStrLength = 0
                            tempStrLength2 = 0
                            try {
                                var utf8 = tempStr.toByteArray(Charset.forName("GB18030"))
                                tempStrLength = utf8.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            try {
                                var utf8_row = rowStr.toByteArray(Charset.forName("GB18030"))
                                tempStrLength2 = utf8_row.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            Log.d("TestWrap 2",tempStr+"("+tempStrLength+")")

                            if(current_line > 1){
                                this_line_max_length = length2
                            }

                            if (tempStrLength2 + tempStrLength + 1 <= this_line_max_length) {
                                rowStr += tempStr
                            }else{
                                // The first emitted row gets no delimiter prefix here, unlike the
                                // flush at the word level above.
                                if (wrappedStr == ""){
                                    wrappedStr = rowStr
                                    current_line++
                                }else{
                                    wrappedStr += deliminator + rowStr
                                    current_line++
                                }

                                rowStr = tempStr
                            }
                        }
                    }

                }

            }


            // Each sentence's last row is appended here. The first row ever becomes wrappedStr
            // directly, without a delimiter.
            if(wrappedStr == ""){
                wrappedStr = rowStr
                current_line++
            }else{
                wrappedStr += deliminator + rowStr
            }
        }

        // Returns the input unchanged when no words produced output, for example when it is empty
        // or only spaces.
        if(wrappedStr == ""){
            wrappedStr = s
        }
        Log.d("WrapString","AfterWrap: "+wrappedStr)

        // Strips leading and trailing characters at or below a space, including the leading space
        // of rows built with " $item". Example with length 4, length2 4 and delimiter "\n": "ab
        // cd" builds "\n ab\ncd", which trims to "ab\ncd".
        return wrappedStr.trim { it <= ' ' }
    }

    /**
     * Right-pads s with spaces until its GB18030 byte size reaches n. Text already at or over n is
     * returned unchanged, never cut.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST","Padding Called")


        var text_length = 0
        try {
            var utf8 = s.toByteArray(Charset.forName("GB18030"))
            text_length = utf8.size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }


        var padding_text = ""

        // Example: one common CJK character (2 bytes) with n = 6 gives pad_n = 4, so four spaces
        // are appended. A negative or zero pad_n adds nothing.
        var pad_n = n - text_length

        Log.d("TEST","PAD: "+pad_n)

        if(pad_n > 0){

            var i = 0
            while (i < pad_n){
                padding_text += " "
                i++
            }
        }

        return s + padding_text
    }

    /**
     * Entry point for a print job. It records printerIp, reuses a connected socket or opens a
     * fresh one, and returns print's result. It returns false when connecting throws, for example
     * when the host is unreachable.
     */
    fun initPrint(docNo: String, printerIp: String, openDrawer: Boolean = false): Boolean {

        dstAddress = printerIp
        try {
            // print closes and nulls the socket both after a successful write and in its catch
            // blocks, so a call that follows a finished job takes the reconnect branch.
            if(socket != null && socket?.isConnected!!){
                Log.d("NETWORK", "CONNECTED")
                return print(docNo, openDrawer)
            }else{
                Log.d("NETWORK", "NOT CONNECTED")
                // Closing first drops any leftover socket before openConnection replaces the
                // socket and output stream.
                closeConnection()
                openConnection()
                return print(docNo, openDrawer)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Builds the whole receipt in print_row_list and writes it only at the end, so an exception
     * while reading data or parsing JSON sends nothing to the printer. It returns true only after
     * the bytes are written and flushed.
     */
    private fun print(docNo: String, openDrawer: Boolean) : Boolean{
        if(mmOutputStream != null){
            try {

                // posDB may be null; every query goes through ?., so a null database leaves the
                // cursors null and their sections are skipped.
                val posDB = handlerHelper.getDatabase(thisContext.getResources().getString(R.string.pos_db))

                val print_row_list = ArrayList<ByteArray>()

                Log.d("BT", "Device Printing Started")

                var device_id: String
                var stall_id: String
                var stall_name = ""
                var stall_address = ""
                var stall_contact: String
                var stall_email: String
                var stall_registration_no: String
                var stall_sc_applied: String
                var stall_sc_percentage: Int
                var stall_tax_percentage: Int

                var headerText = ""

                var cursor: Cursor?

                val checkQuery = "SELECT * FROM setting"
                // Only the first settings row is read, and only stall_name and stall_address feed
                // the printout. If the table is empty, both stay "" and the other settings stay
                // unassigned.
                cursor = posDB?.getData(checkQuery)
                if (cursor != null) {
                    if (cursor.count > 0) {
                        if (cursor.moveToFirst()) {
                            device_id =
                                cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"))
                            stall_id =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            stall_contact =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            stall_email =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            stall_registration_no =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            stall_sc_applied =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            stall_sc_percentage =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            stall_tax_percentage =
                                cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                        }
                    }
                    // Closed as soon as the settings are read, so the same variable can hold the
                    // closing-row cursor later.
                    cursor!!.close()
                }




                // Entries are kept in this order and written sequentially. Each text fragment is
                // encoded to GB18030 separately, so control bytes and text never share an array.
                var bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)

                print_row_list.add(bytes_1B)
                bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_01)

                print_row_list.add(bytes_1B)
                bytes_line = "!".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_39)
                // Printed between the 0x39 and 0x00 arguments of the 0x1B '!' sequence, so only
                // the stall name line uses the 0x39 setting.
                bytes_line = stall_name.toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)


                print_row_list.add(bytes_1B)
                bytes_line = "!".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_00)
                bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)

                print_row_list.add(bytes_1B)
                bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_00)

                if(stall_address != ""){
                    print_row_list.add(bytes_1B)
                    bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                    print_row_list.add(bytes_line)
                    print_row_list.add(bytes_01)
                    // Kotlin's split(String) matches the literal text, and "\\n" is a backslash
                    // followed by n. An address stored with that two-character sequence therefore
                    // prints as separate lines.
                    for (stall_address in stall_address.split("\\n")) {

                        bytes_line = stall_address.toByteArray(Charset.forName("GB18030"))
                        print_row_list.add(bytes_line)
                        bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                        print_row_list.add(bytes_line)
                    }

                    print_row_list.add(bytes_1B)
                    bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                    print_row_list.add(bytes_line)
                    print_row_list.add(bytes_00)

                    bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                    print_row_list.add(bytes_line)
                }


                print_row_list.add(bytes_1B)
                bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_01)

                print_row_list.add(bytes_1B)
                bytes_line = "!".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_39)
                // headerText is still "" at this point, so the heading prints as "Shift Closing".
                if(headerText == ""){
                    headerText = "Shift Closing"
                }
                bytes_line = headerText.toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)

                print_row_list.add(bytes_1B)
                bytes_line = "!".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_00)
                bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)

                bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)

                print_row_list.add(bytes_1B)
                bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                print_row_list.add(bytes_00)

                // single quotes are doubled so the document number stays inside the SQL literal
                var closingQuery = "DOC_NO = '${docNo.replace("'", "''")}' "

                closingQuery = "SELECT * FROM closing where "+closingQuery
                // Only the first matching closing row is printed. If none matches, the report
                // still goes out with the stall header, timestamp and cut, and print returns true.
                cursor = posDB?.getData(closingQuery)
                if (cursor != null) {
                    try {
                    if (cursor.count > 0) {
                        if (cursor.moveToFirst()) {

                            // Each summary row is a label padded to margin_left_1 followed by ":
                            // value" padded to margin_right_1. If margin_left_1 were 14, "Batch#"
                            // would be followed by 8 spaces. Values longer than their width are
                            // not truncated.
                            var padded_title = padRight("Batch#",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("DOC_NO")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Date",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("DOC_DATE")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("User",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("POS_USER_NAME")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            padded_title = padRight("Initial Cash",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("INITIAL_CASH")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Closing Cash",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("CLOSING_CASH")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Total Sales",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_SALES")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Total Cash",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_CASH")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Total Non-Cash",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_NON_CASH")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Difference",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_DIFFERENCE")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight("Total Forfeit",thisContext?.getResources()?.getInteger(R.integer.margin_left_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            padded_title = padRight(": "+cursor.getString(cursor.getColumnIndexOrThrow("TOTAL_FORFEITED")),thisContext?.getResources()?.getInteger(R.integer.margin_right_1)!!)
                            bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            print_row_list.add(bytes_1B)
                            bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            print_row_list.add(bytes_01)

                            print_row_list.add(bytes_1B)
                            bytes_line = "!".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            print_row_list.add(bytes_00)
                            bytes_line = "Cash Count".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            print_row_list.add(bytes_1B)
                            bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            print_row_list.add(bytes_00)


                            bytes_line = thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            // CASH_DATA must be a JSON array of objects with name, total_counted
                            // and total_amount. A missing key or malformed JSON throws, and the
                            // whole job returns false without printing.
                            var all_data = cursor.getString(cursor.getColumnIndexOrThrow("CASH_DATA"))
                            var data_array = JSONArray(all_data)

                            // Three columns per entry: the name left-aligned in margin_left_3,
                            // then the count and amount right-aligned in margin_center_3 and
                            // margin_right_3.
                            for (i in 0 until data_array.length()) {
                                var data  = data_array.getJSONObject(i)

                                padded_title = padRight(data.getString("name"),thisContext?.getResources()?.getInteger(R.integer.margin_left_3)!!)
                                bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)

                                padded_title = padLeft(data.getString("total_counted"),thisContext?.getResources()?.getInteger(R.integer.margin_center_3)!!)
                                bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)

                                padded_title = padLeft(data.getString("total_amount"),thisContext?.getResources()?.getInteger(R.integer.margin_right_3)!!)
                                bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)

                                bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)
                            }

                            bytes_line = thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            print_row_list.add(bytes_1B)
                            bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            print_row_list.add(bytes_01)

                            print_row_list.add(bytes_1B)
                            bytes_line = "!".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            print_row_list.add(bytes_00)
                            bytes_line = "Payment Summary".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            print_row_list.add(bytes_1B)
                            bytes_line = "a".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            print_row_list.add(bytes_00)


                            bytes_line = thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)

                            // MODE_DATA uses the same contract with name and amount keys, printed
                            // as two columns sized by margin_left_2 and margin_right_2.
                            all_data = cursor.getString(cursor.getColumnIndexOrThrow("MODE_DATA"))
                            data_array = JSONArray(all_data)



                            for (i in 0 until data_array.length()) {

                                var data  = data_array.getJSONObject(i)

                                padded_title = padRight(data.getString("name"),thisContext?.getResources()?.getInteger(R.integer.margin_left_2)!!)
                                bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)

                                padded_title = padLeft(data.getString("amount"),thisContext?.getResources()?.getInteger(R.integer.margin_right_2)!!)
                                bytes_line = padded_title.toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)

                                bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                                print_row_list.add(bytes_line)
                            }

                            bytes_line = thisContext.getResources().getString(R.string.seperator_line).toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)


                            bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                            print_row_list.add(bytes_line)
                        }
                    }
                    } finally {
                        // The finally block closes the closing cursor even when JSON parsing or
                        // column lookup throws.
                        cursor!!.close()
                    }
                }

                // The database is closed after both queries and before the timestamp and write
                // steps.
                handlerHelper.closeDatabase(thisContext.getResources().getString(R.string.pos_db))





                var time_stamp = ""

                var yr:Int
                var mon:Int
                var dy:Int
                var hr:Int
                var min:Int
                var sec:Int


                // Uses the device's default time zone; the line reads "Printed on: yyyy-MM-dd
                // HH:mm:ss " with a trailing space.
                var c = Calendar.getInstance()
                yr = c.get(Calendar.YEAR)
                mon = c.get(Calendar.MONTH)
                dy = c.get(Calendar.DATE)
                hr = c[Calendar.HOUR_OF_DAY]
                min = c[Calendar.MINUTE]
                sec = c[Calendar.SECOND]

                // Calendar.MONTH is zero-based, hence mon+1; a MONTH of 2 prints as "03".
                var this_time_stamp = "$yr-"+String.format("%02d", mon+1)+"-"+String.format("%02d", dy)+" "
                time_stamp = this_time_stamp

                this_time_stamp = ""+String.format("%02d", hr+0)+":"+String.format("%02d", min+0)+":"+String.format("%02d", sec)+" "
                time_stamp += this_time_stamp

                this_time_stamp = "Printed on: "+time_stamp
                time_stamp = this_time_stamp



                bytes_line = time_stamp.toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)
                bytes_line = "\n".toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)


                var msg = ""
                // Three blank lines are fed after the timestamp, before the trailing control bytes
                // and the cut.
                for (i in 1..3) {
                    msg += "\n"
                }

                bytes_line = msg.toByteArray(Charset.forName("GB18030"))
                print_row_list.add(bytes_line)



                print_row_list.add(bytes_00)


                // GS V: cut paper
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                // DLE DC4: kick the cash drawer
                if(openDrawer){
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_10)
                    print_row_list.add(bytes_14)
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_00)
                }


                var this_print_line: ByteArray
                // Writes each byte array in list order. A failed write throws into the catch
                // blocks below, which close the socket and report false.
                for (i in print_row_list.indices) {
                    this_print_line = print_row_list.get(i)
                    mmOutputStream?.write(this_print_line)
                }

                // flush pushes any buffered bytes before closeConnection closes the socket
                // together with its stream.
                mmOutputStream?.flush()
                closeConnection()

            } catch (e: NullPointerException) {
                e.printStackTrace()
                closeConnection()
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                closeConnection()
                return false
            }
            return true
        }
        // Reached only when no output stream exists; the socket is left as it is.
        return false
    }

    private fun padRight(s: String, n: Int): String {
        // Left-aligns s within a width of n characters; for example, padRight("Date", 8) gives
        // "Date    ". Longer strings are returned whole.
        return String.format("%1\$-" + n + "s", s)
    }

    private fun padLeft(s: String, n: Int): String {
        // Right-aligns s within a width of n characters; for example, padLeft("12.50", 8) gives "
        // 12.50".
        return String.format("%1\$" + n + "s", s)
    }

    /**
     * Connects to dstAddress on dstPort; dstAddress must already be set by initPrint.
     */
    private fun openConnection() {
        Log.d("NETWORK", "OPEN SOCKET")
        // The Socket constructor blocks until it connects or throws; no connect timeout is set
        // here.
        socket = Socket(dstAddress, dstPort)
        // soTimeout bounds only blocking reads, in milliseconds; it does not limit writes or the
        // connect above.
        socket?.soTimeout = 5000
        mmOutputStream = socket?.getOutputStream()
    }

    /**
     * Safe to call repeatedly: it does nothing when socket is already null. Clearing the field
     * makes the next initPrint reconnect.
     */
    private fun closeConnection() {
        if(socket != null){
            Log.d("NETWORK", "CLOSE SOCKET")
            socket?.close()
            socket = null
        }
    }
}
