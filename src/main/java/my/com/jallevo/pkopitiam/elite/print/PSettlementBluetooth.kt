/*
 * Builds a settlement receipt from the local POS database and sends it as raw bytes to a paired
 * Bluetooth printer. initPrint is the entry point. It reuses a connected socket, or closes the old
 * one, finds the bonded device by name and opens an RFCOMM socket through openBluetooth, then
 * calls print. print reads the setting, settlement and settlement_item tables and collects
 * GB18030-encoded text and single-byte control values into a list, which it writes only once the
 * list is complete, closing the connection afterwards. The socket, device and output stream are
 * shared fields, so calls on one instance must not overlap.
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
import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.nio.charset.Charset
import java.util.Calendar
import java.util.UUID

/**
 * Holds at most one connection at a time. mmDevice stays cached after the first successful lookup,
 * so later reconnects skip the paired-device search.
 */
class PSettlementBluetooth (context: Context, activity: Activity){
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mmSocket: BluetoothSocket? = null
    private var mmDevice: BluetoothDevice? = null
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null
    /**
     * Used for string and integer resources, the Bluetooth system service and the runtime
     * permission checks.
     */
    internal var thisContext: Context
    /**
     * Each bytes_ field wraps one byte whose value is the hex written in its name, for example
     * bytes_1B holds 27 and bytes_56 holds 86. print appends them between text pieces to form
     * printer command sequences.
     */
    private var bytes_1B: ByteArray
    private var bytes_01: ByteArray
    private var bytes_39: ByteArray
    private var bytes_00: ByteArray
    private var bytes_08: ByteArray
    private var bytes_18: ByteArray
    private var bytes_1D: ByteArray
    private var bytes_56: ByteArray
    private var bytes_41: ByteArray
    private var bytes_10: ByteArray
    private var bytes_14: ByteArray
    private var bytes_70: ByteArray
    /**
     * Holds the same value as bytes_00.
     */
    private var bytes_0: ByteArray
    private var bytes_19: ByteArray
    private var bytes_FA: ByteArray
    /**
     * Opens and closes the POS database by its resource name and requests missing permissions.
     */
    private var handlerHelper: HandlerHelper

    init {
        thisContext = context
        this.bytes_1B = byteArrayOf(27)
        this.bytes_01 = byteArrayOf(1)
        this.bytes_39 = byteArrayOf(57)
        this.bytes_00 = byteArrayOf(0)
        this.bytes_08 = byteArrayOf(8)
        this.bytes_18 = byteArrayOf(24)
        this.bytes_1D = byteArrayOf(29)
        this.bytes_56 = byteArrayOf(86)
        this.bytes_41 = byteArrayOf(65)
        this.bytes_10 = byteArrayOf(16)
        this.bytes_14 = byteArrayOf(20)
        this.bytes_70 = byteArrayOf(112)
        this.bytes_0 = byteArrayOf(0)
        this.bytes_19 = byteArrayOf(25)
        // 250 does not fit in a signed Kotlin Byte, so toByte wraps it to -6, which still goes out
        // on the stream as 0xFA.
        this.bytes_FA = byteArrayOf(250.toByte())
        this.handlerHelper = HandlerHelper(activity = activity, context = context)
    }

    //Main Print Function
    fun initPrint(docNo: String, printerName: String, openDrawer: Boolean = false): Boolean{
        // Returns whatever print returns. Any exception from reconnecting or printing is logged
        // and turned into false, so the caller only sees success or failure.
        try{
            //Reuse the open connection if it is still connected
            if(mmSocket != null && mmSocket!!.isConnected) {
                Log.d("BT", "Connected")
                val print: Boolean = print(docNo, openDrawer)
                return print
            }

            Log.d("BT", "Disconnected, re-connect")
            // The old stream and socket are closed before openBluetooth replaces the socket.
            // openBluetooth only searches the paired devices when mmDevice is still null.
            closeBluetooth()
            openBluetooth(printerName)
            // If openBluetooth could not open a stream and mmOutputStream is still null, print
            // returns false without building anything.
            val print: Boolean = print(docNo, openDrawer)
            return print

        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    @Throws(IOException::class)
    private fun print(docNo: String, openDrawer: Boolean): Boolean{
        // With no output stream, nothing is read or built and the method falls through to return
        // false.
        if(mmOutputStream != null){
            try {
                // getDatabase may return null. In that case every query below is skipped and the
                // receipt prints with empty stall fields and the default title.
                val posDB: HandlerDatabase? = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))

                // Every piece of the receipt is collected here first and written only at the end,
                // so a failure while reading data sends nothing to the printer.
                val print_row_list: ArrayList<ByteArray> = ArrayList<ByteArray>()

                Log.d("BT", "Device Printing Started")
                // The finally of this try closes the database after all three queries, even when a
                // cursor read throws. The exception then reaches the outer catch, which closes the
                // connection and returns false.
                try {

                //Variable declare line
                var stall_name = ""
                var stall_address = ""
                var headerText = ""
                var stall_sc_percentage = 0
                var stall_tax_percentage = 0

                var c: Cursor? = null
                if(posDB != null){
                    c = posDB.getData("select * from setting")
                }

                if (c != null) {
                    try {
                    if (c.getCount() > 0) {
                        // Only the first row of setting is read. getColumnIndexOrThrow throws
                        // IllegalArgumentException if a column is missing, which aborts the print.
                        if (c.moveToFirst()) {
                            val device_id: String = c.getString(c.getColumnIndexOrThrow("DEVICE_ID"))
                            val stall_id: String = c.getString(c.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = c.getString(c.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = c.getString(c.getColumnIndexOrThrow("STALL_ADDRESS"))
                            val stall_contact: String = c.getString(c.getColumnIndexOrThrow("STALL_CONTACT"))
                            val stall_email: String = c.getString(c.getColumnIndexOrThrow("STALL_EMAIL"))
                            val stall_registration_no: String = c.getString(c.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            val stall_sc_applied: String = c.getString(c.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            // The value is parsed as a double and then truncated, so "6.5" gives 6
                            // and "10.00" gives 10. A non-numeric value throws
                            // NumberFormatException and aborts the print.
                            stall_sc_percentage = c.getString(c.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            stall_tax_percentage = c.getString(c.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                        }
                    }

                    } finally {
                    // Closes the cursor even when a column read throws.
                    c.close()
                    }
                }

                //Start Printing First Line
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                //Print Out Stall Details
                //Head
                print_row_list.add(this.bytes_1B)
                // Each command is sent as three list entries: bytes_1B, a one-character string
                // that encodes to one byte, and a parameter byte. The "a" command is sent with 1
                // before a block and again with 0 after it, so the setting does not leak into
                // later lines.
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_01)

                //Head Line 1
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_39)
                // The name sits between the "!" command with value 57 and the same command with 0,
                // so that setting applies only to the name.
                print_row_list.add(stall_name.toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)

                //Head Line 2
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)

                //Stall Address
                if(stall_address != ""){
                    print_row_list.add(this.bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030")))
                    print_row_list.add(this.bytes_01)
                    // Kotlin's String.split treats "\\n" literally, so this splits on a backslash
                    // followed by n, not on a newline. A stored "A\nB" written with a real
                    // backslash prints as two lines, A and B.
                    for (address_line in stall_address.split("\\n")){
                        print_row_list.add(address_line.toByteArray(charset("GB18030")))
                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }
                    print_row_list.add(this.bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030")))
                    print_row_list.add(this.bytes_00)
                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }

                //Print Out Title
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_01)

                //Head Line 1
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_39)
                // headerText starts empty, so the title prints as Settlement.
                if (headerText == "") {
                    headerText = "Settlement"
                }
                print_row_list.add(headerText.toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)

                //Print Head Line 2
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                //Print Settlement Refernce number on top
                print_row_list.add(this.bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030")))
                print_row_list.add(this.bytes_00)

                // Single quotes are doubled so the value stays inside the quoted SQL literal. For
                // example, A'1 becomes A''1.
                val this_doc_number: String = docNo.replace("'", "''")
                // The same escaped number is reused below against SETTLEMENT_DOC_NO for the item
                // rows.
                val settlement_header_where_cls = "DOC_NO = '" + this_doc_number + "' "
                var doc_cursor: Cursor? = null
                if(posDB != null){
                    doc_cursor = posDB.getData("select * from settlement where " + settlement_header_where_cls)
                }

                if(doc_cursor != null) {
                    try {
                    // If no settlement row matches, this whole block is skipped and only the
                    // header, timestamp, feed and cut are printed.
                    if(doc_cursor.count > 0){
                        if(doc_cursor.moveToFirst()){
                            // Each label is padded to margin_left_1 characters and each ": " value
                            // to margin_right_1. padRight only adds spaces and never cuts, so a
                            // longer value runs past its width.
                            val reference_prefix = padRight("Batch#", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add( reference_prefix!!.toByteArray(charset("GB18030")))

                            val reference_value = padRight(": " + doc_cursor.getString(doc_cursor.getColumnIndexOrThrow("DOC_NO")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add( reference_value!!.toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            val date_prefix = padRight("Date", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add( date_prefix!!.toByteArray(charset("GB18030")))
                            val date_value = padRight(": " + doc_cursor.getString(doc_cursor.getColumnIndexOrThrow("DOC_DATE")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add( date_value!!.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            val user_prefix = padRight("User", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add( user_prefix!!.toByteArray(charset("GB18030")))
                            val user_value = padRight(": " + doc_cursor.getString(doc_cursor.getColumnIndexOrThrow("POS_USER_NAME")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add( user_value!!.toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            val total_amount_prefix = padRight("Total Amount", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add( total_amount_prefix!!.toByteArray(charset("GB18030")))
                            val total_amount_value = padRight(": " + doc_cursor.getString(doc_cursor.getColumnIndexOrThrow("TOTAL_AMOUNT")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add( total_amount_value!!.toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            print_row_list.add(this.bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(this.bytes_01)
                            print_row_list.add(this.bytes_1B)
                            print_row_list.add("!".toByteArray(charset("GB18030")))
                            print_row_list.add(this.bytes_00)
                            print_row_list.add("Batch Summary".toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            print_row_list.add(this.bytes_1B)
                            print_row_list.add("a".toByteArray(charset("GB18030")))
                            print_row_list.add(this.bytes_00)

                            //Print Header Item as Title
                            print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))

                            //Print Out Line ITem
                            //Get Settlement Item Data for printing
                            val settlement_items_where_cls = "SETTLEMENT_DOC_NO = '" + this_doc_number + "' "
                            // Assigned exactly once in either branch, so it can stay a val.
                            val items_doc_cursor: Cursor?
                            if(posDB != null){
                                items_doc_cursor = posDB.getData("select * from settlement_item where " + settlement_items_where_cls)
                            } else {
                                items_doc_cursor = null
                            }

                            try {
                            if(items_doc_cursor != null) {
                                // When there are no item rows, no batch lines print, but both
                                // separator lines still do.
                                if(items_doc_cursor.moveToFirst()){
                                    do {
                                        //Print each batch line
                                        var this_referenceno: String = padRight("#" + items_doc_cursor.getString(items_doc_cursor.getColumnIndexOrThrow("BATCH_NO")), thisContext.resources.getInteger(R.integer.margin_left_3))!!
                                        print_row_list.add( this_referenceno.toByteArray(charset("GB18030")))
                                        var this_str_qty: String = items_doc_cursor.getString(items_doc_cursor.getColumnIndexOrThrow("BATCH_COUNT"))
                                        // BATCH_COUNT must be an integer string. "03" prints as 3,
                                        // but "3.0" throws NumberFormatException and aborts the
                                        // whole print.
                                        var int_this_str_qty: Int = Integer.parseInt(this_str_qty)
                                        this_str_qty = padLeft( int_this_str_qty.toString(), thisContext.resources.getInteger(R.integer.margin_center_3))!!
                                        print_row_list.add( this_str_qty.toByteArray(charset("GB18030")))
                                        var this_amt: String = padLeft( items_doc_cursor.getString(items_doc_cursor.getColumnIndexOrThrow("BATCH_AMOUNT")), thisContext.resources.getInteger(R.integer.margin_right_3))!!
                                        print_row_list.add( this_amt.toByteArray(charset("GB18030")))
                                        print_row_list.add("\n".toByteArray(charset("GB18030")))

                                    }while (items_doc_cursor.moveToNext())
                                }

                            }

                            } finally {
                            // Closes the item cursor whether or not a row failed to parse.
                            if (items_doc_cursor != null) {
                                items_doc_cursor.close()
                            }
                            }

                            //Print Last Line
                            print_row_list.add(thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                            print_row_list.add("\n".toByteArray(charset("GB18030")))
                        }
                    }

                    } finally {
                    // Closes the settlement cursor after the item block, including when that block
                    // threw.
                    doc_cursor.close()
                    }
                }

                } finally {
                // Runs before the timestamp and the stream writes, so the database is closed even
                // when printing later fails.
                handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))
                }

                //Date and Time Line
                val yr: Int
                val mon: Int
                val dy: Int
                val hr: Int
                val min: Int
                val sec: Int

                // The printed time is the device clock at print time, separate from the stored
                // DOC_DATE.
                val c1: Calendar = Calendar.getInstance()

                yr = c1[Calendar.YEAR]
                // Calendar.MONTH is zero-based, which is why the format below adds 1. January is 0
                // and prints as "01".
                mon = c1[Calendar.MONTH]
                dy = c1[Calendar.DAY_OF_MONTH]
                hr = c1[Calendar.HOUR_OF_DAY]
                min = c1[Calendar.MINUTE]
                sec = c1[Calendar.SECOND]

                var days = (String.format("%02d", mon + 1)) + "-" +
                        String.format("%02d", dy) + " "
                    var times = String.format("%02d", hr + 0) + ":" +
                            String.format("%02d", min + 0) + ":" +
                            String.format("%02d", sec) + " "
                // Produces year-MM-dd HH:mm:ss with a trailing space. Hours come from HOUR_OF_DAY,
                // so they run 00 to 23.
                var this_time_stamp = yr.toString() + "-" + days + times

                print_row_list.add("Printed on: ".toByteArray(charset("GB18030")))
                print_row_list.add(this_time_stamp.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                var cut_bottom_line = ""
                // Three newlines feed the paper before the cut bytes are sent.
                for(x in 1..3){
                    cut_bottom_line = cut_bottom_line + "\n"
                }
                print_row_list.add(cut_bottom_line.toByteArray(charset("GB18030")))

                //Cut paper
                print_row_list.add(this.bytes_00)
                print_row_list.add(this.bytes_1D)
                print_row_list.add(this.bytes_56)
                print_row_list.add(this.bytes_01)
                print_row_list.add(this.bytes_00)

                // The drawer bytes are appended after the cut, and only when openDrawer is true.
                if(openDrawer){
                    print_row_list.add(this.bytes_00)
                    print_row_list.add(this.bytes_10)//Begin Cash Drawer Command
                    print_row_list.add(this.bytes_14)
                    print_row_list.add(this.bytes_00)
                    print_row_list.add(this.bytes_00)
                    print_row_list.add(this.bytes_00)
                }

                // Entries must go out in list order, because each command is split across several
                // entries.
                for(this_print_line in print_row_list){
                    mmOutputStream!!.write(this_print_line)
                }

                mmOutputStream!!.flush()

                // The connection is closed after every print attempt, whether it succeeds or not.
                closeBluetooth()
                return true
            }  catch (e: NullPointerException) {
                e.printStackTrace()
                closeBluetooth()
            } catch (e: Exception) {
                e.printStackTrace()
                closeBluetooth()
            }
        }
        return false
    }

    /**
     * Joins space-separated tokens and inserts deliminator before any token that would push the
     * current line past length characters. Trailing empty tokens are dropped.
     */
    fun wrapString(s: String, deliminator: String, length : Int): String{
        val str: String = s
        var lastdelimPos = 0
        var result: String = ""
        for (token in str.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // The current line's length is result.length minus lastdelimPos, and the separating
            // space is not included in this check. For "aa bb cc" with length 5: bb gives 2+2=4
            // and is appended with a space; cc gives 5+2=7 and starts a new line.
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                // Marks where the new line's text begins inside result. If the first token already
                // exceeds length, result starts with the deliminator.
                lastdelimPos = result.length - token.length
            } else {
                result += (if (result.isEmpty()) "" else " ") + token
            }
        }

        return result
    }

    /**
     * Wraps character by character using the GB18030 byte length of the row, so two-byte
     * characters use more width than ASCII.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String{
        val str: String = s
        var result: String = ""
        var rowStr: String = ""
        val allChar: CharArray = str.toCharArray()
        for(x in allChar.indices) {
            val tempStr: String = rowStr + allChar[x]
            var tempStrLength: Int = 0
            var utf8Bytes: ByteArray
            try {
                utf8Bytes = tempStr.toByteArray(charset("GB18030"))
                tempStrLength = utf8Bytes.size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // A break happens when the row plus the new character plus one exceeds length, so a
            // row holds at most length-1 bytes. With length 5, "abcdef" breaks after "abcd".
            if(tempStrLength+1 > length){
                result  = result + deliminator + allChar[x]
                rowStr = allChar[x].toString()
            } else {
                result  = result + allChar[x]
                rowStr = rowStr + allChar[x]
            }
        }


        return result
    }

    /**
     * Wraps each newline-separated sentence by words, measuring GB18030 bytes. The first output
     * line uses width length and later lines use length2. Words wider than a line are split by
     * character. For "ab cd ef" with widths 5 and 5 and deliminator "\n", the rows are "ab" and
     * "cd ef", returned as "ab\ncd ef".
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")
        var result: String = ""
        var current_line: Int = 1
        var word_length: Int = 0
        var row_length: Int = 0
        var token_length: Int = 0
        var row_length2: Int = 0
        // current_line carries across sentences, so only the very first output line uses length.
        for(sentence: String in s.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()){
            var rowStr: String = ""

            for (word1: String in sentence.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
                val word: String = word1
                var utf8Bytes: ByteArray
                try {
                    utf8Bytes = word.toByteArray(charset("GB18030"))
                    word_length = utf8Bytes.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    utf8Bytes = rowStr.toByteArray(charset("GB18030"))
                    row_length = utf8Bytes.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                //From the second line on, the second line width applies
                if(row_length+word_length+1 <= (if (current_line > 1) length2 else length)){
                    rowStr = rowStr + " " + word
                } else {
                    if (rowStr != "") {
                        // When result is still empty, this puts a leading deliminator in front.
                        // The final trim removes it when the deliminator is whitespace or a
                        // control character such as "\n".
                        result += deliminator + rowStr
                        current_line++
                    }
                    // The check is made after current_line may have advanced, so an overflowing
                    // word is measured against the width of the line it will start.
                    if(word_length <= (if (current_line > 1) length2 else length)){
                        rowStr = word // start next rowStr with the next executed token
                    } else {
                        //Word too long for one line, break it by character
                        rowStr = ""
                        for(pos in word.indices){

                            val token: String = word.get(pos).toString()
                            try {
                                utf8Bytes = token.toByteArray(charset("GB18030"))
                                token_length = utf8Bytes.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                            try {
                                utf8Bytes = rowStr.toByteArray(charset("GB18030"))
                                row_length2 = utf8Bytes.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            Log.d("TestWrap 2", token + "(" + token_length + ")")

                            // The +1 margin also applies to single characters, so a split row
                            // holds at most one byte less than the width.
                            if(row_length2+token_length+1 <= (if (current_line > 1) length2 else length)){
                                rowStr = rowStr + token
                            } else {
                                if(result == ""){
                                    result += rowStr
                                    current_line++
                                } else {
                                    result += deliminator + rowStr
                                    current_line++
                                }
                                rowStr = token
                            }
                        }
                    }
                }
            }
            // Flushes the last row of each sentence. Rows from separate input lines are always
            // joined with deliminator.
            if (result == "") {
                result = rowStr
                current_line++
            } else {
                result = result + deliminator + rowStr
            }
        }
        // With an empty or whitespace-only input, nothing is built and the input is returned
        // unchanged.
        if(result == ""){
            result = s
        }

        Log.d("WrapString", "AfterWrap: " + result)
        // Removes leading and trailing characters up to the space character, including newlines
        // and tabs.
        return result.trim { it <= ' ' }
    }

    /**
     * Appends spaces until the GB18030 byte length reaches n. For example, "ab" with n 5 gets
     * three spaces. A string already n bytes or longer is returned unchanged and never cut.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST", "Padding Called")
        //Pad by GB18030 byte length
        var text_length: Int = 0
        try {
            val utf8Bytes = s.toByteArray(charset("GB18030"))
            text_length = utf8Bytes.size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        var padding_text: String = ""
        var pad_n: Int = n - text_length
        Log.d("TEST", "PAD: " + pad_n)
        // A zero or negative difference adds no padding.
        if(pad_n > 0){
            for(x in 0 until pad_n){
                padding_text = padding_text + " "
            }
        }

        padding_text = s + padding_text

        return padding_text
    }

    fun padRight(s: String?, n: Int): String? {
        // Left-justifies through a Java format width, padding with trailing spaces up to n
        // characters without truncating. padRight("Date", 6) gives "Date  ". A null s formats as
        // "null". n must be positive for the format string to be valid.
        val result: String = String.format("%1\$-" + n + "s", s)

        return result
    }

    fun padLeft(s: String?, n: Int): String? {
        // Right-justifies the same way with leading spaces. padLeft("3", 4) gives "   3". This
        // counts characters, not printer bytes.
        val result: String = String.format("%1\$" + n + "s", s)

        return result
    }

    /**
     * Finds the bonded device whose name equals printerName exactly and stores it in mmDevice. On
     * any failure, or when no name matches, mmDevice is left as it was.
     */
    private fun findBluetooth(printerName: String) {
        try {
            // From Android 12, reading bonded devices needs BLUETOOTH_CONNECT. Without it, this
            // only asks for the permission and returns, so mmDevice stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    handlerHelper.checkPermission()
                    return
                }
            }

            val bluetoothManager: BluetoothManager =
                thisContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter

            if (mBluetoothAdapter == null) {   //device has no bluetooth adapter
                Log.d("BT", "No Adapter")
            }
            if (!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d("BT", "Bluetooth Not Enabled")
            }
            // Only already-paired devices are searched, and the first name match wins.
            var pairedDevices: Set<BluetoothDevice> = mBluetoothAdapter!!.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    Log.d("BT", "Finding Device...${device.name}")
                    if (device.name == printerName) { // select the paired device matching the printer name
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

    @Throws(IOException::class)
    private fun openBluetooth(printerName: String) {
        //Initial code when new connection to bluetooth
        if(mmDevice == null) {
            // findBluetooth runs only while no device is cached, so a printer renamed later keeps
            // the old device until the instance is replaced.
            findBluetooth(printerName)
        }

        // The same permission gate as findBluetooth. Returning here leaves the socket and stream
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(thisContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                handlerHelper.checkPermission()
                return
            }
        }

        try{
            Log.d("BT", "Trying Connection")
            val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb") //Standard
            //Standard SerialPortService ID
            mmSocket = null

            //Method 1
            try {
                Log.d("BT", "trying connect...")
                // If mmDevice is still null, this throws, the catch only logs it, and the connect
                // below then throws NullPointerException, which lands in the outer catch without
                // opening a stream.
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            }  catch (e: Exception) {
                Log.e("BT", "Error creating socket")
            }

            try {
                // Only an IOException from this connect triggers the fallback. Other exceptions go
                // straight to the outer catches.
                mmSocket!!.connect()
                mmOutputStream = mmSocket!!.getOutputStream()
                Log.d("BT", "Connected")
            } catch (e: IOException) {
                Log.d("BT", e.message!!)
                try {
                    Log.d("BT", "trying fallback...")
                    // The fallback uses reflection to call createRfcommSocket with channel 1 on
                    // the device class. If that also fails, the error is only logged and
                    // mmOutputStream is not set.
                    var m: Method = mmDevice!!::class.java.getMethod("createRfcommSocket", Integer.TYPE)
                    mmSocket =  m.invoke(mmDevice,1) as BluetoothSocket
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.getOutputStream()
                    Log.d("BT", "Connection Established")
                    Log.d("BT", "Device Socket Established")
                }catch (e2: Exception) {
                    Log.e("BT", "Couldn't establish Bluetooth connection. :"+ e2);
                }
            }
        }  catch (e: NullPointerException) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e)
        }
    }


    /**
     * Closes the stream and then the socket. Neither field is set to null, and every exception is
     * logged and swallowed, so callers can call this freely before reconnecting.
     */
    @Throws(IOException::class)
    private fun closeBluetooth(){      //Close bluetooth
        Log.w("BT", "Closed Invoice")
        try {
            // Each close is guarded separately, so a missing stream does not stop the socket from
            // being closed.
            if(mmOutputStream != null){
                mmOutputStream!!.close()
            }
            if(mmSocket != null){
                mmSocket!!.close()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
