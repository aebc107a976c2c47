/*
 * Builds a product-analysis report as a list of byte chunks and sends it over a raw TCP socket to
 * a network printer. initPrint records the printer address, opens a fresh socket when none is
 * connected, and hands off to print. print reads shop details from the first row of the local
 * setting table, lays out the header, date range, item rows and a timestamp footer, writes every
 * chunk in order and closes the socket. Text is encoded as GB18030 and column widths come from
 * integer resources, so the wrap and pad helpers count GB18030 bytes where names may hold wide
 * characters. The socket and its output stream are state shared by openConnection, print and
 * closeConnection, and print closes the socket after writing or on failure.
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
import org.json.JSONObject

class PProductAnalysisNetwork(context: Context, activity: Activity) {

    /**
     * Used for every resource lookup in print: the database name, the column widths and the
     * separator line.
     */
    internal var thisContext: Context

    /**
     * Set by openConnection from the socket; print writes nothing and returns false while it is
     * null.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null
    /**
     * Supplies the database handle that print queries for the shop settings.
     */
    private var handlerHelper: HandlerHelper

    private var socket: Socket? = null
    /**
     * Written by initPrint before openConnection reads it, so each connect goes to the most recent
     * printerIp.
     */
    private var dstAddress: String? = null
    /**
     * Fixed TCP port for the printer connection; nothing in this class changes it.
     */
    private var dstPort: Int = 9100

    /**
     * One-byte arrays written between text chunks to form printer commands; the meaning each one
     * has where it is used is given by the comments in print, and the same array object is added
     * to the chunk list each time.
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

    init {
        thisContext = context
        handlerHelper = HandlerHelper(activity, context)
    }

    /**
     * Returns true only when print wrote and flushed the whole report. Because print closes the
     * socket when it finishes, a later call normally finds socket null and takes the reconnect
     * branch. Connect failures from openConnection arrive here as IOException and give false
     * instead of propagating.
     */
    fun initPrint(printerIp: String, dataObject: JSONObject): Boolean {
        dstAddress = printerIp
        try {
            // isConnected stays true after the peer drops, so a stale socket still takes this
            // branch, and any write error is then handled inside print.
            if ( socket != null && socket!!.isConnected) {
                Log.d("NETWORK", "CONNECTED")
                return print(printerIp, dataObject)
            }
            else{
                Log.d("NETWORK", "NOT CONNECTED")
                // Drops any leftover socket before connecting, so at most one socket is held.
                closeConnection()
                openConnection()
                return print(printerIp, dataObject)
            }

        } catch (ex: IOException ) {
            ex.printStackTrace()
            return false
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }

    }

    /**
     * Builds the whole report in memory first and only then writes it, so a failure while reading
     * settings or the JSON sends nothing to the printer. Returns false without writing when no
     * output stream exists; any exception inside the body closes the socket and returns false.
     */
    @Throws(IOException::class)
    private fun print(printerIp: String, dataObject: JSONObject): Boolean {
        if (mmOutputStream != null) {
            try {
                // The database name comes from a string resource; the settings query below is
                // skipped when this returns null.
                var posDB = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))

                var device_id: String = ""
                var stall_id: String = ""
                var stall_name:String=""
                var stall_address:String=""
                var stall_contact: String = ""
                var stall_email:String=""
                var sst_registration_no: String = ""
                var sc_applied: String = ""
                var sc_percentage = 0
                var tax_percentage = 0

                // save product array
                var print_row_list = ArrayList<ByteArray>()
                Log.d("BT", "Device Printing Started")

                // get db data and construct data arr to print
                // get setting details
                var checkCursor : Cursor? = null
                // Only the first row of setting is read; an empty table leaves every field at its
                // default, so the header prints an empty stall name and skips the address block.
                if(posDB != null) checkCursor = posDB!!.getData("select * from setting")
                if (checkCursor != null) {
                    try {
                    if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws when a column is missing, which ends the
                        // print through the outer catch; the finally still closes the cursor
                        // first.
                        device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                        stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                        stall_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                        stall_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                        stall_contact = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                        stall_email = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                        sst_registration_no = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                        sc_applied = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                        // Percentages are stored as text and truncated toward zero, e.g. "6.5"
                        // parses to 6.5 and becomes 6; non-numeric text throws and the outer catch
                        // returns false.
                        sc_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                        tax_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                    }
                    } finally {
                    checkCursor.close()
                    }
                }

                // set shop info


                // stall name
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                // center align
                print_row_list.add(bytes_1B)
                // Each command is written as separate chunks: the escape byte, the command letter
                // as GB18030 text, then its argument byte, and the three must stay in this order
                // to form one command.
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_01)
                // Font B
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_39)

                // The stall name prints under the mode set just above and is followed by a reset,
                // so the mode does not carry into later lines.
                print_row_list.add(stall_name.toByteArray(Charset.forName("GB18030")))

                // reset font
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                // left align
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                if(stall_address != ""){
                    // Address lines are printed centred, and alignment is set back to left once
                    // they are done.
                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                    print_row_list.add(bytes_01)
                    // In Kotlin source "\\n" is the two characters backslash and n, so the stored
                    // address must contain that literal sequence to break into lines; a real
                    // newline character stays inside one piece.
                    var address_array = stall_address.split("\\n")
                    // process each string as a line
                    for(addressLine in address_array) {
                        print_row_list.add(addressLine.toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                    }

                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                    print_row_list.add(bytes_00)

                    print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                }


                // center align
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_01)

                // Font B
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_39)


                var receiptText = ""

                // receiptText is always empty at this point, so the title is always Product
                // Analysis.
                if (receiptText == "") receiptText = "Product Analysis"

                // print text
                print_row_list.add(receiptText.toByteArray(Charset.forName("GB18030")))


                // reset font
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)


                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                // left align
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)

                // padRight counts characters, not GB18030 bytes; the two agree only for
                // single-byte text such as these ASCII labels.
                var string_format = padRight("Date from", thisContext.resources.getInteger(R.integer.margin_left_1))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                // JSONObject.get throws when date_from is missing, which ends the print through
                // the catch; the value is turned into text by the string concatenation.
                string_format = padRight(": "+ dataObject.get("date_from"), thisContext.resources.getInteger(R.integer.margin_right_1))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                string_format = padRight("Date To", thisContext.resources.getInteger(R.integer.margin_left_1))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                string_format = padRight(": "+ dataObject.get("date_to"), thisContext.resources.getInteger(R.integer.margin_right_1))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))

                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                // The separator text comes from a string resource and is fetched again each place
                // it is printed.
                var separator_line = thisContext.resources.getString(R.string.seperator_line)

                print_row_list.add(separator_line.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                // set column title
                string_format = padRight("Product", thisContext.resources.getInteger(R.integer.margin_left_3))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                // The column headers use the same three widths as the item rows, so Qty and Amt
                // sit right-justified above their values.
                string_format = padLeft("Qty", thisContext.resources.getInteger(R.integer.margin_center_3))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))

                string_format = padLeft("Amt", thisContext.resources.getInteger(R.integer.margin_right_3))
                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                separator_line = thisContext.resources.getString(R.string.seperator_line)
                print_row_list.add(separator_line.toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                // product data loop
                val dataArray = dataObject.getJSONArray("items")
                Log.d("DATA",""+dataArray.toString())
                // An empty items array gives the range 0..-1, which runs no iterations.
                for(i in 0..(dataArray.length() - 1)){
                    // HEADER rows and any tag not matched below add nothing to the output.
                    var item_array = dataArray.getJSONArray(i)
                    // headers are not printed
                    if(item_array.getString(0) == "HEADER"){
                    }
                    // set category name
                    else if (item_array.getString(0) == "CATEGORY") {
                        // Category rows print the name from index 1 under a print mode set here
                        // and reset right after, with no quantity or amount.
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_08)
                        print_row_list.add(item_array.getString(1).toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_00)
                    }
                    // set product
                    else if (item_array.getString(0) == "PRODUCT") {
                        // The name is wrapped to the left column width in GB18030 bytes; a leading
                        // delimiter from wrapStringUnicode yields an empty first piece, which the
                        // empty check below skips.
                        var productName = wrapStringUnicode(item_array.getString(1),"\n",thisContext.resources.getInteger(R.integer.margin_left_3))
                        var productArray = productName.split("\n").toMutableList()
                        // Quantity (index 2) and amount (index 3) go only on the first non-empty
                        // name line; later lines hold just the rest of the name. E.g. a name that
                        // wraps into two pieces prints piece one followed by qty and amt, then
                        // piece two alone.
                        var right_side_printed = false


                        // set product name
                        for (j in 0..(productArray.size-1)){
                            productArray[j] = productArray[j].trim()
                            if(productArray[j] != "") {
                                // padRightChinese pads by GB18030 byte count, so a two-byte
                                // character takes two columns and the quantity column starts at
                                // the same place on every row.
                                string_format = padRightChinese(productArray[j], thisContext.resources.getInteger(R.integer.margin_left_3))
                                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                                // set product right
                                if(!right_side_printed){
                                    right_side_printed = true
                                    string_format = padLeft(item_array.getString(2), thisContext.resources.getInteger(R.integer.margin_center_3))
                                    print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                                    string_format = padLeft(item_array.getString(3), thisContext.resources.getInteger(R.integer.margin_right_3))
                                    print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                                }
                                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                            }
                        }

                    }
                    // set variation
                    else if (item_array.getString(0) == "VARIATION") {
                            // Variation rows use the same layout as product rows but under a
                            // different print mode, which is reset after the name lines.
                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                            print_row_list.add(bytes_01)
                        var productName = wrapStringUnicode(item_array.getString(1),"\n",thisContext.resources.getInteger(R.integer.margin_left_3))
                        var productArray = productName.split("\n").toMutableList()
                        var right_side_printed = false

                        // set product name
                        for (j in 0..(productArray.size-1)){
                            productArray[j] = productArray[j].trim()
                            if(productArray[j] != "") {
                                string_format = padRightChinese(productArray[j], thisContext.resources.getInteger(R.integer.margin_left_3))
                                print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                                // set product right
                                if(!right_side_printed){
                                    right_side_printed = true
                                    string_format = padLeft(item_array.getString(2), thisContext.resources.getInteger(R.integer.margin_center_3))
                                    print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                                    string_format = padLeft(item_array.getString(3), thisContext.resources.getInteger(R.integer.margin_right_3))
                                    print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                                }
                                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                            }
                        }


                            print_row_list.add(bytes_1B)
                            print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                            print_row_list.add(bytes_00)
                    }
                    // set sub total
                    else if (item_array.getString(0) == "SUBTOTAL") {
                        // Subtotal and total rows put a fixed label in the name column and take
                        // quantity and amount from indices 2 and 3; index 1 is not read.
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_08)
                        string_format = padRight("Sub-Total",thisContext.resources.getInteger(R.integer.margin_left_3))
                        print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                        string_format = padLeft(item_array.getString(2), thisContext.resources.getInteger(R.integer.margin_center_3))
                        print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                        string_format = padLeft(item_array.getString(3), thisContext.resources.getInteger(R.integer.margin_right_3))
                        print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_00)
                    }
                    // set total
                    else if (item_array.getString(0) == "TOTAL") {
                        // The total row is framed by separator lines above and below.
                        separator_line = thisContext.resources.getString(R.string.seperator_line)
                        print_row_list.add(separator_line.toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_08)
                        string_format = padRight("Total",thisContext.resources.getInteger(R.integer.margin_left_3))
                        print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                        string_format = padLeft(item_array.getString(2), thisContext.resources.getInteger(R.integer.margin_center_3))
                        print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                        string_format = padLeft(item_array.getString(3), thisContext.resources.getInteger(R.integer.margin_right_3))
                        print_row_list.add(string_format.toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_1B)
                        print_row_list.add("!".toByteArray(Charset.forName("GB18030")))
                        print_row_list.add(bytes_00)

                        separator_line = thisContext.resources.getString(R.string.seperator_line)
                        print_row_list.add(separator_line.toByteArray(Charset.forName("GB18030")))
                        print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                    }
                }




                // empty line
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                //FOOTER
                val cal = Calendar.getInstance()
                val y = cal.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, so 1 is added; e.g. March comes back as 2 and
                // prints as 03.
                val m = cal.get(Calendar.MONTH) + 1
                val d = cal.get(Calendar.DAY_OF_MONTH)
                val hour = cal.get(Calendar.HOUR_OF_DAY)
                val min = cal.get(Calendar.MINUTE)
                val sec = cal.get(Calendar.SECOND)

                // Each field is zero-padded to two digits so the timestamp has a fixed width;
                // String.format uses the default locale.
                var printedText = y.toString() + "-" + String.format("%02d", m) + "-" + String.format("%02d", d) + " " + String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " "
                var receipt_footer = "Printed on: "

                //print content
                print_row_list.add(receipt_footer.toByteArray(Charset.forName("GB18030")))
                print_row_list.add(printedText.toByteArray(Charset.forName("GB18030")))

                // print new line
                print_row_list.add("\n".toByteArray(Charset.forName("GB18030")))

                var newline = ""
                // Builds three newlines that feed the paper past the last text line before the cut
                // command.
                for (k in 1..3) {
                    newline += "\n"
                }
                print_row_list.add(newline.toByteArray(Charset.forName("GB18030")))
                print_row_list.add(bytes_00)
                // cut paper
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)


                // Chunks are written in insertion order, one write call each; a write failure
                // part-way leaves a partial report at the printer, and the catch then closes the
                // socket.
                for (printLine in print_row_list!!) {
                    mmOutputStream!!.write(printLine)
                }


                // flush pushes any buffered bytes out before the socket is closed.
                mmOutputStream!!.flush()

                // Closed after each successful print, so the next initPrint opens a new
                // connection.
                closeConnection()

                return true

            } catch (e: NullPointerException) {
                e.printStackTrace()
                closeConnection()
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                closeConnection()
                return false
            }

        }

        // Reached only while mmOutputStream is still null, meaning no openConnection call on this
        // instance has succeeded.
        return false

    }

    /**
     * Word-wraps on spaces by character count. The fit check adds the current line length to the
     * token length and leaves out the joining space, so "aa bb cc" with length 5 gives "aa bb"
     * (2+2=4 fits), then "cc" on a new line. lastdelimPos marks where the current line starts in
     * result. A token longer than length still goes on its own line uncut, and as the first token
     * it is preceded by the delimiter, e.g. "abcdefg" with length 5 gives a delimiter then
     * "abcdefg".
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result = ""
        var lastdelimPos = 0
        for (token in s.split(" ").dropLastWhile { it.isEmpty() }) {
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                lastdelimPos = result.length - token.length
            } else
                result += (if (result.isEmpty()) "" else " ") + token
        }
        return result
    }

    /**
     * Splits s character by character on GB18030 byte length, placing deliminator before the
     * character that overflows. "abcdefgh" with length 4 gives "abc\ndef\ngh". An empty s gives an
     * empty result.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result = ""
        var rowStr = ""

        var allChar = s.toCharArray()
        for (element in allChar) {
            val tempStr = rowStr + element
            val tempStrLength: Int
            try {
                tempStrLength = tempStr.toByteArray(charset("GB18030")).size
                // The +1 keeps each row strictly under length bytes. With length 4, "中文" gives "中"
                // (2+1=3 fits), then "中文" needs 4+1=5, so it becomes "中", delimiter, "文". When
                // even the first character overflows, result begins with the delimiter.
                if (tempStrLength + 1 > length) {
                    result += deliminator + element
                    rowStr = element.toString()
                } else {
                    result += element
                    rowStr += element
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * Word-wraps by GB18030 byte length, using length for the first output line and length2 for
     * later ones, and breaks a word into single characters when it is wider than a line. Input is
     * split into sentences on newlines and words on spaces, and each sentence ends its own line.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        var result = ""
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var current_line = 1
        var length_use = length
        val sentences = s.split("\n").dropLastWhile { it.isEmpty() }
        Log.d("TestWrap", "Start")
        for (item in sentences.indices) {
            var row = ""
            val ss = sentences[item].split(" ").dropLastWhile { it.isEmpty() }
            // word count loop
            var i = 0
            while (i < ss.size) {
                val word = ss[i]
                // check word - space length
                try {
                    word_length = word.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // check row - space length
                try {
                    row_length = row.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                if (current_line > 1) {
                    length_use = length2
                }
                // Rows are built as a space plus the word, so every row starts with a space, which
                // the +1 covers. E.g. "ab cd" with both widths 5: " ab" is 3 bytes, and adding cd
                // needs 3+2+1=6 > 5, so result becomes delimiter plus " ab" and row restarts as
                // "cd"; after the final trim the output is "ab", delimiter, "cd".
                if ((row_length + word_length + 1) <= length_use) {
                    row += " " + word
                } else {
                    if (row != "") {
                        // While result is still empty this adds a leading delimiter, which the
                        // final trim strips when the delimiter is whitespace.
                        result += deliminator + row
                        current_line++
                        if (current_line > 1) {
                            length_use = length2
                        }
                    }
                    // word length not over one line, set word as first token
                    if (word_length <= length_use) {
                        row = word
                    }
                    // word length over one line, need to take apart the characters
                    else {
                        row = ""
                        // Characters are added while the row bytes plus the character plus one
                        // stay within length_use; a full row is moved to result and the
                        // overflowing character starts the next row. Here an empty result takes
                        // the row without a leading delimiter.
                        for (k in 0 until word.length) {
                            val token = word[k].toString()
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
                            if (current_line > 1) {
                                length_use = length2
                            }
                            // token can be added
                            if ((row_length2 + token_length + 1) <= length_use) {
                                row += token
                            } else {
                                // append row to result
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
                i++
            }

            // Each sentence's last row is appended, and current_line advances, so the next
            // sentence is measured against length2.
            result = if (result == "") row else "$result$deliminator$row"
            current_line++
        }
        // An empty result falls back to s, which is still trimmed before returning.
        if (result == "")
            result = s

        Log.d("WrapString", "AfterWrap: " + result)
        // Trimming every character up to and including space strips spaces, newlines and other
        // control characters at both ends, including the leading space of the first row.
        return result.trim { it <= ' ' }
    }

    /**
     * Pads with spaces up to n GB18030 bytes, so a two-byte character counts as two columns; e.g.
     * "中a" is 3 bytes and gets three spaces with n 6. Text already n bytes or longer is returned
     * unchanged, never truncated.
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
     * Left-justifies s in at least n characters through a %-ns pattern; a longer s is kept whole.
     * n must be positive for the pattern to be valid.
     */
    private fun padRight(s: String, n: Int): String {
        val padded = String.format("%1\$-" + n + "s", s)
        return padded
    }

    /**
     * Right-justifies s in at least n characters, e.g. "Qty" with n 6 gives three spaces then Qty;
     * a longer s is kept whole.
     */
    private fun padLeft(s: String, n: Int): String {
        val padded = String.format("%1\$" + n + "s", s)
        return padded
    }


    /**
     * The Socket constructor resolves dstAddress and connects before returning, and on failure
     * throws IOException, leaving socket and mmOutputStream unchanged. Android rejects network
     * calls on the main thread, so initPrint needs a background caller. The 5000 ms timeout
     * applies to reads, not to the connect or to writes.
     */
    @Throws(IOException::class)
    private fun openConnection() {
        Log.d("NETWORK","OPEN SOCKET")
        socket = Socket(dstAddress, dstPort)
        socket!!.soTimeout = 5000;
        mmOutputStream = socket!!.getOutputStream()
    }

    /**
     * Closing the socket also closes the streams taken from it. mmOutputStream keeps its old
     * reference, so only a later successful openConnection gives print a writable stream again.
     */
    @Throws(IOException::class)
    private fun closeConnection() {
        if (socket != null){
            Log.d("NETWORK", "CLOSE SOCKET")
            socket!!.close()
            socket = null
        }
    }
}
