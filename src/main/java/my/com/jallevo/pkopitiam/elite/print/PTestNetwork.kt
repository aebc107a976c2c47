/*
 * Prints a test receipt on a network printer over a TCP socket. initPrint stores the printer IP,
 * reopens the socket through closeConnection and openConnection, then calls print. print reads the
 * first row of the setting table, builds an ordered list of byte arrays (single command bytes plus
 * GB18030-encoded text), writes them in order, flushes and closes the socket. socket and
 * mmOutputStream are shared by these methods: print and openCashDrawer send nothing unless
 * openConnection has set the stream, and their paths end by closing the socket. The wrap and pad
 * helpers are public text formatters; print uses only padRight.
 */
package my.com.jallevo.pkopitiam.elite.print

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.Socket
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

/**
 * Keeps at most one printer socket at a time; activity is used only to build the HandlerHelper
 * that supplies the database.
 */
class PTestNetwork(context: Context, activity: Activity) {
    /**
     * Assigned by openConnection from the current socket; print and openCashDrawer send nothing
     * while it is null.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null
    private var socket: Socket? = null
    internal var thisContext: Context
    private val dstPort = 9100
    /**
     * Set by initPrint before openConnection reads it, and printed on the receipt as the printer
     * IP.
     */
    private var dstAddress: String? = null
    /**
     * Each command byte is wrapped in a one-element array so it can be appended to the print list
     * exactly like encoded text; bytes_00 and bytes_0 hold the same value.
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
    private val bytes_FA = byteArrayOf(250.toByte())
    private var handlerHelper: HandlerHelper

    init {
        thisContext = context
        handlerHelper = HandlerHelper(activity, context)
    }

    /**
     * Returns print's result, or false when opening the socket fails. For example, an unreachable
     * IP makes the Socket constructor throw an IOException, which is caught here, so print is
     * never called.
     */
    fun initPrint(printerIp: String, printerName: String): Boolean {
            this.dstAddress = printerIp
            try {
                // The reuse branch relies on a socket left open by an earlier call; print closes
                // and nulls the socket at its end, so a second call normally takes the else
                // branch.
                if (socket != null && socket!!.isConnected) {

                    Log.d("NETWORK", "CONNECTED")
                    return print(printerName)
                } else {
                    Log.d("NETWORK", "NOT CONNECTED")
                    // Any stale socket is closed before a new one is created, so socket never
                    // points at an abandoned connection.
                    closeConnection()
                    openConnection()
                    return print(printerName)
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

    /**
     * Returns true only after every queued byte array has been written and flushed; any exception
     * while building or sending closes the socket and yields false.
     */
    private fun print(printerName: String): Boolean {

        Log.d("NETWORK", "ENTER PRINTING")
        if (mmOutputStream != null) {
            try {
                /* get database handler */
                val posDB = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))

                val print_row_list = ArrayList<ByteArray>()
                Log.d("NETWORK", "Device Printing Started")
                var device_id = ""
                var stall_id = ""
                var stall_name = ""
                var stall_address = ""
                var stall_contact = ""
                var stall_email = ""
                var stall_registration_no = ""
                var stall_sc_applied = ""
                var stall_sc_percentage: String
                var stall_sc_percentage_int = 0
                var stall_tax_percentage: String
                var stall_tax_percentage_int = 0

                // Only the first row of setting is used, even if the table holds more.
                val checkCursor = posDB?.getData("select * from setting")

                if (checkCursor != null) {
                    try {
                    if (checkCursor.count > 0) {
                        if (checkCursor.moveToFirst()) {
                            // getColumnIndexOrThrow throws if a column is missing; the finally
                            // below still closes the cursor, and the outer catch turns the failure
                            // into false.
                            device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            stall_contact = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            stall_email = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            stall_registration_no = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            stall_sc_applied = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            stall_sc_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE"))
                            // The percentage text is parsed as a double and then truncated, so
                            // "6.5" becomes 6; non-numeric text throws NumberFormatException,
                            // which the outer catch handles.
                            val stall_sc_percentage_float = stall_sc_percentage.toDouble()
                            stall_sc_percentage_int = stall_sc_percentage_float.toInt()
                            stall_tax_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE"))
                            val stall_tax_percentage_float = stall_tax_percentage.toDouble()
                            stall_tax_percentage_int = stall_tax_percentage_float.toInt()
                        }
                    }
                    } finally {
                        checkCursor.close()
                    }
                }

                /* initialize chinese character set */
                var byte_data: ByteArray
                // All text on the receipt goes through this one charset, so Chinese characters are
                // sent in the printer's GB18030 byte form.
                val gb18030Charset = Charset.forName("GB18030")

                /* initialize newline symbol */
                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* Center text */
                print_row_list.add(bytes_1B)
                byte_data = "a".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* center align */
                print_row_list.add(bytes_01)

                /* String title */
                print_row_list.add(bytes_1B)
                byte_data = "!".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)
                // This parameter byte follows the "!" command and stays in effect for the stall
                // name until the reset sequence below.
                print_row_list.add(bytes_39)
                byte_data = stall_name.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* reset to normal size */
                print_row_list.add(bytes_1B)
                byte_data = "!".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)
                print_row_list.add(bytes_00)

                /* Padding */
                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* Left text */
                print_row_list.add(bytes_1B)
                byte_data = "a".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* left align */
                print_row_list.add(bytes_00)


                /* new section start */
                if (stall_address != "") {
                    /* center text */
                    print_row_list.add(bytes_1B)
                    byte_data = "a".toByteArray(gb18030Charset)
                    print_row_list.add(byte_data)

                    /* center align */
                    print_row_list.add(bytes_01)

                    /* split the stall address into lines at literal "\n" markers */
                    val address_array = stall_address.split("\\n")
                    for (i in address_array.indices) {

                        var this_address = address_array[i]

                        byte_data = this_address.toByteArray(gb18030Charset)
                        print_row_list.add(byte_data)

                        byte_data = "\n".toByteArray(gb18030Charset)
                        print_row_list.add(byte_data)
                    }

                    /* INITIALIZE Left text */
                    print_row_list.add(bytes_1B)
                    byte_data = "a".toByteArray(gb18030Charset)
                    print_row_list.add(byte_data)

                    /* left align */
                    print_row_list.add(bytes_00)

                    // Padding
                    byte_data = "\n".toByteArray(gb18030Charset)
                    print_row_list.add(byte_data)

                }/* new section end */

                /* INITIALIZE Center text */
                print_row_list.add(bytes_1B)
                byte_data = "a".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* center align */
                print_row_list.add(bytes_01)

                /* String title */
                print_row_list.add(bytes_1B)
                byte_data = "!".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)
                print_row_list.add(bytes_39)
                // The title is empty when checked, so this receipt always prints "Test Printing".
                var receiptTitle = ""
                if (receiptTitle == "") {
                    receiptTitle = "Test Printing"
                }
                byte_data = receiptTitle.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* reset to normal size */
                print_row_list.add(bytes_1B)
                byte_data = "!".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)
                print_row_list.add(bytes_00)

                /* line feed */
                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* extra line feed */
                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                print_row_list.add(bytes_1B)
                byte_data = "a".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* left align */
                print_row_list.add(bytes_00)

                /* Paper Info */
                val receiptNoMarginLeft = thisContext.resources.getInteger(R.integer.margin_left_1)
                val receiptNoMarginRight = thisContext.resources.getInteger(R.integer.margin_right_1)

                var leftStr = "Printer Name"
                var rightStr = ": " + printerName

                // With a left width of 15, "Printer Name" (12 chars) gets 3 trailing spaces so the
                // colons of all three rows line up.
                leftStr = padRight(leftStr, receiptNoMarginLeft)
                byte_data = leftStr.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                rightStr = padRight(rightStr, receiptNoMarginRight)
                byte_data = rightStr.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                leftStr = "Printer IP"
                // dstAddress holds the IP most recently passed to initPrint.
                rightStr = ": " + dstAddress

                leftStr = padRight(leftStr, receiptNoMarginLeft)
                byte_data = leftStr.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                rightStr = padRight(rightStr, receiptNoMarginRight)
                byte_data = rightStr.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                // print date / time
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val currDate = sdf.format(Date())
                leftStr = "Printed On"
                rightStr = ": " + currDate

                leftStr = padRight(leftStr, receiptNoMarginLeft)
                byte_data = leftStr.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                rightStr = padRight(rightStr, receiptNoMarginRight)
                byte_data = rightStr.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                byte_data = "\n".toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                /* padding of newline */
                var padding_data = ""
                // Six newlines are sent as one array so the last text line is fed well past the
                // cutter before the cut command.
                for (x in 1..6) {
                    padding_data = padding_data + "\n"
                }
                byte_data = padding_data.toByteArray(gb18030Charset)
                print_row_list.add(byte_data)

                print_row_list.add(bytes_00)

                /* paper cut */
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                /* PRINT PROCESS */
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }

                // flush data to the printer
                mmOutputStream!!.flush()

                // close connection
                closeConnection()

                return true

            } catch (e: NullPointerException) {
                closeConnection()
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
                closeConnection()
            }

        } else {
            closeConnection()
        }
        return false
    }

    /**
     * Same write, flush and close pattern as print, but with no try block, so an IOException from
     * write or flush reaches the caller instead of becoming false.
     */
    private fun openCashDrawer(): Boolean {
        if (mmOutputStream != null) {
                val print_row_list = ArrayList<ByteArray>()

                /* open cash drawer */
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_10)
                print_row_list.add(bytes_14)
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_00)
                print_row_list.add(bytes_00)

                /* PRINT PROCESS */
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }

                // flush data to the printer
                mmOutputStream!!.flush()

                // close connection
                closeConnection()

                return true

        } else {
            closeConnection()
        }
        return false
    }


    /**
     * Greedy word wrap by character count. lastdelimPos marks where the current row starts in
     * result, so result.length - lastdelimPos is the row length so far. Trace with "aa bb cc",
     * "\n", 5: aa gives 0+2, bb gives 2+2=4, cc gives 5+2=7>5, so the result is "aa bb\ncc" and
     * lastdelimPos becomes 6.
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result = ""
        val paragraph = s

        var lastdelimPos = 0
        // Splits on single spaces; trailing empty tokens are dropped, but runs of spaces in the
        // middle yield empty tokens that still add joining spaces.
        for (token in paragraph.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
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
     * Wraps character by character using GB18030 byte width, so a Chinese character counts as 2
     * and ASCII as 1. Because of the +1 in the check, a row holds at most length-1 bytes: "abcdef"
     * with length 5 becomes "abcd\nef".
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result = ""
        var rowStr = ""
        val paragraph = s
        val allChar = paragraph.toCharArray()

        for (i in allChar.indices) {
            val tempStr = rowStr + allChar[i]
            var tempStrLength = 0
            try {
                val gb18030Charset = Charset.forName("GB18030")
                tempStrLength = tempStr.toByteArray(gb18030Charset).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            if (tempStrLength + 1 > length) {
                // The delimiter goes before the character that overflows, and that character
                // starts the new row; if the very first character overflows, the result begins
                // with the delimiter.
                result += deliminator + allChar[i]
                rowStr = allChar[i].toString()
            } else {
                result += allChar[i]
                rowStr += allChar[i]
            }
        }

        return result
    }


    /* Wraps text by GB18030 byte width; rows after the first use length2 */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")

        var result = ""
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var row: String
        var current_line = 1
        var rowLimit = length

        val paragraph = s
        /* check for newline */
        val paragraphs = paragraph.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()


        for (sentence in paragraphs) {
            row = ""

            /* word by word */
            for (word in sentence.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                val gb18030Charset = Charset.forName("GB18030")

                /* get chart length */
                try {
                    word_length = word.toByteArray(gb18030Charset).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    row_length = row.toByteArray(gb18030Charset).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                /* adjust row limit to the second row */
                if (current_line > 1) {
                    rowLimit = length2
                }

                // row starts empty and every accepted word is prefixed with a space, so each row's
                // byte count includes that leading space.
                if ((row_length + word_length + 1) <= rowLimit) {
                    row += " " + word
                } else {
                    /* If current token is fully added without exceed the limit, then go to the next row and add the token */
                    if (row != "") {
                        // The first flush adds the delimiter even when result is still empty; the
                        // final trim removes it only if the delimiter is whitespace.
                        result += deliminator + row

                        if (++current_line > 1) {
                            rowLimit = length2
                        }
                    }
                    /* Add the token if it can be fitted in one row */
                    if (word_length <= rowLimit) {
                        row = word
                    } else {
                        row = ""

                        /* token longer than the max width */
                        for (l in 0 until word.length) {
                            val token = Character.toString(word[l])

                            /* get token length */
                            try {
                                token_length = token.toByteArray(gb18030Charset).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            /* get row length */
                            try {
                                row_length2 = row.toByteArray(gb18030Charset).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            Log.d("TestWrap 2", token + "(" + token_length + ")")

                            /* adjust row limit according to the row number */
                            if (current_line > 1) {
                                rowLimit = length2
                            }

                            if (row_length2 + token_length + 1 <= rowLimit) {
                                row += token
                            } else {
                                if (result == "") {
                                    result = row
                                    current_line++
                                } else {
                                    result += deliminator + row
                                    current_line++
                                }

                                /* start a new row */
                                row = token
                            }

                        }
                    }
                }
            }

            // The last row of each paragraph is always flushed, and the line counter advances, so
            // every later paragraph uses length2.
            result = if (result == "") {
                row
            } else {
                result + deliminator + row
            }
            current_line++

        }

        // When no paragraph produced output (for example s is empty or only newlines), the input
        // itself is returned, trimmed.
        if (result == "") {
            result = s
        }

        Log.d("WrapString", "AfterWrap: $result")

        // Trims characters at or below a space from both ends only, which removes the leading
        // space of the first row and any leading newline delimiter.
        return result.trim { it <= ' ' }
    }

    /**
     * Pads by GB18030 byte width rather than character count. Example: n=10 and two Chinese
     * characters plus "ab" is 4+2=6 bytes, so 4 spaces are added; a string already at or over n
     * bytes is returned unchanged.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST", "Padding Called")

        var text_length = 0
        var padding_text = ""
        val gb18030Charset = Charset.forName("GB18030")

        try {
            text_length = s.toByteArray(gb18030Charset).size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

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
     * Left-justifies with String.format, counting UTF-16 characters rather than bytes (unlike
     * padRightChinese); a null s is formatted as "null", and longer strings are not cut.
     */
    fun padRight(s: String?, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-justifies s to n characters with leading spaces, under the same formatting rules as
     * padRight.
     */
    fun padLeft(s: String?, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }

    @Throws(IOException::class)
    private fun openConnection() {
        Log.d("NETWORK", "OPEN SOCKET")
        // The Socket constructor connects immediately and throws on failure; the exception
        // propagates to initPrint, leaving socket and mmOutputStream as they were.
        socket = Socket(dstAddress, dstPort)
        // soTimeout limits blocking reads to 5000 ms; it does not bound the connect itself or
        // writes.
        socket!!.soTimeout = 5000
        mmOutputStream = socket!!.getOutputStream()
    }

    /**
     * Closing a java.net.Socket also closes its streams; socket is nulled so initPrint's connected
     * check fails and the next job reconnects.
     */
    @Throws(IOException::class)
    private fun closeConnection() {
        // Close the print
        if (socket != null) {
            Log.d("NETWORK", "CLOSE SOCKET")
            socket!!.close()
            socket = null
        }

    }


}
