/*
 * Builds a job order slip for one invoice and sends it as raw bytes to a paired Bluetooth printer
 * chosen by its name. initPrint either prints over an open socket or first closes and reopens the
 * link through openBluetooth. openBluetooth looks the device up once with findBluetooth, then
 * connects over RFCOMM and falls back to a socket created by reflection. print reads the setting,
 * invoice and invoice_item tables and encodes every heading, column and control sequence as
 * GB18030 byte arrays in one list, which it writes only once the list is complete, then closes the
 * link. The wrap and pad helpers measure text in GB18030 bytes so mixed Latin and Chinese rows fit
 * fixed-width columns, and the socket, stream and device fields shared by all these methods are
 * not synchronised.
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
import java.util.Calendar
import java.util.UUID

import my.com.jallevo.pkopitiam.elite.R
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one printer connection at a time. The context supplies resources, the permission
 * check and the Bluetooth system service, and the activity is passed only to HandlerHelper.
 */
class PJobOrderBluetooth(context: Context, activity: Activity){

    /**
     * Set by findBluetooth from the system BluetoothManager.
     */
    private var mBluetoothAdapter : BluetoothAdapter? =null
    /**
     * closeBluetooth closes this socket but does not clear the field, so initPrint checks
     * isConnected as well as null.
     */
    private var mmSocket: BluetoothSocket? =null
    /**
     * Cached after the first name match. openBluetooth skips the lookup while this is set, so a
     * later call with a different printerName still uses the first device found.
     */
    private var mmDevice: BluetoothDevice?= null
    /**
     * Assigned only after a connect succeeds. print treats null as no connection and returns false
     * without building anything.
     */
    private var mmOutputStream: OutputStream? =null
    private var mmInputStream: InputStream? =null
    /**
     * Source of the database name, column widths and separator line, all read from resources.
     */
    internal var thisContext : Context = context
    /**
     * Single-byte control values that print adds between text pieces. The same arrays are added to
     * the list by reference and are only read when written.
     */
    private val bytes_1B = byteArrayOf(27)
    private val bytes_01 = byteArrayOf(1)
    private val bytes_39 = byteArrayOf(57)
    private val bytes_00 = byteArrayOf(0)
    private val bytes_08 = byteArrayOf(8)
    private val bytes_18 = byteArrayOf(24)
    private val bytes_1D = byteArrayOf(29)
    private val bytes_56 = byteArrayOf(86)
    private val handlerHelper: HandlerHelper

    init {
        // HandlerHelper provides the database handle and the permission request used when
        // BLUETOOTH_CONNECT is missing.
        handlerHelper = HandlerHelper(activity, context)
    }

    /**
     * Returns true only when print built and wrote the whole job. print closes the connection at
     * the end of every job it attempts, so after any earlier job the socket is no longer connected
     * and the call takes the reconnect branch.
     */
    fun initPrint(docNo: String, printerName : String): Boolean {
        var initPrintFlag = false

        Log.d("BT", "Print Job Order")
        try {
            //check bt connection
            if(mmSocket != null && mmSocket!!.isConnected){
                //print directly
                Log.d("BT", "Connected")
                return print(docNo)
            } else {
                //disconnected, reconnect before printing
                Log.d("BT", "Disconnected, re-connect")
                // Closing first releases a stale stream and socket before openBluetooth replaces
                // them. If the reopen fails, mmOutputStream is still null or still the closed
                // stream, so print returns false either way.
                closeBluetooth()
                openBluetooth(printerName)
                return print(docNo)
            }
        }catch(ex: IOException) {
            ex.printStackTrace()
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only if an exception escapes the reconnect or print; initPrintFlag is still
        // false here.
        return initPrintFlag
    }
    /**
     * Collects the whole job in print_row_list before touching the stream. A database, JSON or
     * number error part way through therefore prints nothing, and the catch blocks close the
     * connection and return false. A successful job also closes the connection, so each job needs
     * its own openBluetooth.
     */
    private fun print(docNo : String): Boolean {
        if(mmOutputStream != null){
            try {
                // posDB may be null. Every query below uses ?. so a missing database yields only
                // the title, the timestamp and the cut.
                val posDB: HandlerDatabase? = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))

                // Each entry is written as-is in list order, so the order of the adds is the order
                // of bytes on the paper.
                var print_row_list: ArrayList<ByteArray> = arrayListOf()
                var this_print_line: ByteArray

                Log.d("BT","Device Printing Started")
                var headerText = ""

                /*BEGIN SETTING*/
                //retrieve stall info
                val checkCursor: Cursor? = posDB?.getData("select * from setting")
                var deviceID: String = ""
                var stallID: String = ""
                var stallName: String = ""
                var stallAddress: String = ""
                var stallContact: String = ""
                var stallEmail: String = ""
                var stallRegNo: String = ""
                var stall_sc_applied: String = ""
                var stall_sc_percent: Int = 0
                var stall_tax_percent: Int = 0
                // Only the first setting row is read; with no rows every value keeps its default
                // above. A percentage that is not numeric throws NumberFormatException, which ends
                // the job through the generic catch.
                if(checkCursor != null) {
                    if (checkCursor.count > 0 && checkCursor.moveToFirst()) {
                        deviceID = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                        stallID = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                        stallName = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                        stallAddress = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                        stallContact = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                        stallEmail = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                        stallRegNo = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                        stall_sc_applied = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                        // Percentages are parsed as doubles and truncated, so a stored 6.5 becomes
                        // 6.
                        stall_sc_percent = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                        stall_tax_percent = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                    }
                    checkCursor.close()
                }
                /*END SETTING*/

                /*BEGIN HEADER*/
                //set align Centre
                this_print_line = bytes_1B
                // Each control sequence is three separate entries, bytes_1B, a letter and a value
                // byte, added one after another so they reach the printer contiguously.
                print_row_list.add(this_print_line)
                this_print_line =  "a".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                this_print_line = bytes_01
                print_row_list.add(this_print_line)

                this_print_line =  bytes_1B
                print_row_list.add(this_print_line)
                // The bytes_1B, "!", bytes_39 sequence before the title and the same sequence
                // ending in bytes_00 after it enclose the title, so the mode change covers only
                // that text.
                this_print_line =  "!".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                this_print_line =  bytes_39
                print_row_list.add(this_print_line)
                // headerText starts empty, so the printed title is Job Order.
                if(headerText == "") {
                    headerText = "Job Order"
                }
                this_print_line = headerText.toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                this_print_line =  bytes_1B
                print_row_list.add(this_print_line)
                this_print_line =  "!".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                this_print_line =  bytes_00
                print_row_list.add(this_print_line)

                this_print_line =  "\n".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                this_print_line =  "\n".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)

                //reset text alignment
                this_print_line =  bytes_1B
                print_row_list.add(this_print_line)
                this_print_line =  "a".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                // bytes_00 after "a" returns to the alignment used for the body rows that follow.
                this_print_line = bytes_00
                print_row_list.add(this_print_line)
                /*END HEADER*/

                /*BEGIN INVOICE HEADER*/
                //reference docNo
                var header_cls : String = "DOC_NO = '"+docNo.replace("'", "''")+"' "

                // Each single quote in docNo is doubled before it goes into the quoted SQL
                // literal, so AB'1 matches a stored AB'1 instead of closing the string early.
                var headerCursor: Cursor? = posDB?.getData("select * from invoice where "+header_cls)
                // If no invoice row matches, the whole invoice section is skipped and the job
                // still prints the title, the timestamp and the cut.
                if(headerCursor!= null && headerCursor.count > 0 && headerCursor.moveToFirst()) {

                    //set align Centre
                    this_print_line = bytes_1B
                    print_row_list.add(this_print_line)
                    this_print_line = "a".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_01
                    print_row_list.add(this_print_line)


                    this_print_line =  bytes_1B
                    print_row_list.add(this_print_line)
                    this_print_line =  "!".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line =  bytes_39
                    print_row_list.add(this_print_line)
                    // The document number uses the same centred, enclosed mode as the title and is
                    // prefixed with #.
                    this_print_line = ("#"+docNo).toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line =  bytes_1B
                    print_row_list.add(this_print_line)
                    this_print_line =  "!".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line =  bytes_00
                    print_row_list.add(this_print_line)

                    this_print_line =  "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    //reset text alignment
                    this_print_line =  bytes_1B
                    print_row_list.add(this_print_line)
                    this_print_line =  "a".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = bytes_00
                    print_row_list.add(this_print_line)

                    //check buzzer
                    if(headerCursor.getString(headerCursor.getColumnIndexOrThrow("TABLE_BUZZER")) != ""){

                        // Reached only when TABLE_BUZZER is not empty. The tag gets a blank line
                        // above it and the same centred, enclosed mode as the document number.
                        this_print_line =  "\n".toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)

                        //set align Centre
                        this_print_line =  bytes_1B
                        print_row_list.add(this_print_line)
                        this_print_line =  "a".toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)
                        this_print_line = bytes_01
                        print_row_list.add(this_print_line)

                        this_print_line =  bytes_1B
                        print_row_list.add(this_print_line)
                        this_print_line =  "!".toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)
                        this_print_line =  bytes_39
                        print_row_list.add(this_print_line)
                        var table_tag = "Table Tag : "+headerCursor.getString(headerCursor.getColumnIndexOrThrow("TABLE_BUZZER"))
                        this_print_line = table_tag.toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)
                        this_print_line =  bytes_1B
                        print_row_list.add(this_print_line)
                        this_print_line =  "!".toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)
                        this_print_line =  bytes_00
                        print_row_list.add(this_print_line)

                        this_print_line =  "\n".toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)
                        //reset text alignment
                        this_print_line =  bytes_1B
                        print_row_list.add(this_print_line)
                        this_print_line =  "a".toByteArray(charset("GB18030"))
                        print_row_list.add(this_print_line)
                        this_print_line = bytes_00
                        print_row_list.add(this_print_line)
                    }

                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)

                    //PRINT DOC DATE DATE
                    this_print_line = padRight("Date", thisContext.resources.getInteger(R.integer.margin_left_1))!!.toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = padRight(": "+headerCursor.getString(headerCursor.getColumnIndexOrThrow("DOC_DATE")),thisContext.resources.getInteger(R.integer.margin_right_1))!!.toByteArray(charset(
                        "GB18030"
                    ))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)

                    //PRINT DOC CASHIER NAME
                    this_print_line = padRight("Cashier", thisContext.resources.getInteger(R.integer.margin_left_1))!!.toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = padRight(": "+headerCursor.getString(headerCursor.getColumnIndexOrThrow("USER_NAME")),thisContext.resources.getInteger(R.integer.margin_right_1))!!.toByteArray(charset(
                        "GB18030"
                    ))
                    print_row_list.add(this_print_line)
                    /*END INVOICE HEADER*/

                    //line spacing new
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)

                    /*START PRODUCT NAME HEADER*/
                    this_print_line = thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)

                    // The narrower _1b widths are also used by every item, variation and remark
                    // row, which keeps the Qty and Product columns aligned.
                    this_print_line = padRight("Qty", thisContext.resources.getInteger(R.integer.margin_left_1b))!!.toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = padRight("Product", thisContext.resources.getInteger(R.integer.margin_right_1b))!!.toByteArray(charset(
                        "GB18030"
                    ))
                    print_row_list.add(this_print_line)

                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)

                    this_print_line = thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    /*END PRODUCT NAME HEADER*/

                    /*RETREIVE INVOICE ITEMS*/
                    var itemCls: String = "HEADER_DOC_NO = '"+docNo.replace("'", "''")+"' "
                    // Makes the quantity appear only on the first non-empty wrapped piece of a
                    // product name; it is reset for each item.
                    var right_side_printed: Boolean = false

                    // Items come back in whatever order the query returns, since there is no ORDER
                    // BY, and docNo is quoted the same way as for the invoice.
                    var itemCursor: Cursor? = posDB?.getData("select * from invoice_item where "+itemCls)
                    if(itemCursor != null && itemCursor.moveToFirst()) {
                        do{
                            var product_name: String = itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_NAME"))
                            product_name = wrapStringUnicode(product_name, "\n", thisContext.resources.getInteger(R.integer.margin_right_1b))!!
                            // Splitting on the delimiter turns the wrapped name back into one
                            // piece per printed row.
                            var product_name_array = product_name.split("\n").toMutableList()

                            right_side_printed = false
                            for (item_right_index in product_name_array.indices) {
                                //PRINT ITEMS
                                product_name_array[item_right_index] = product_name_array[item_right_index].trim()
                                // Pieces that are empty after trimming are skipped, so they
                                // neither print a row nor take the quantity.
                                if(product_name_array[item_right_index] != ""){
                                    if(!right_side_printed){
                                        //quantity only on the first line of the item
                                        right_side_printed = true
                                        // Three decimals in the default locale, so 2.0 prints as
                                        // 2.000 and the decimal mark follows the device locale.
                                        this_print_line = padRight((String.format("%.3f", itemCursor.getDouble(
                                            itemCursor.getColumnIndexOrThrow("TOTAL_QUANTITY")
                                        ))),thisContext.resources.getInteger(R.integer.margin_left_1b))!!.toByteArray(charset(
                                            "GB18030"
                                        ))
                                        print_row_list.add(this_print_line)
                                    }else{
                                        // Continuation rows get a blank left column of the same
                                        // width, so the name stays in the product column.
                                        this_print_line = padRight("",thisContext.resources.getInteger(R.integer.margin_left_1b))!!.toByteArray(charset("GB18030"))
                                        print_row_list.add(this_print_line)
                                    }

                                    // padRightChinese pads by GB18030 bytes where padRight pads by
                                    // characters, so a name with two-byte characters still ends at
                                    // the column edge.
                                    this_print_line = padRightChinese(product_name_array[item_right_index],thisContext.resources.getInteger(R.integer.margin_right_1b))!!.toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)
                                    this_print_line = "\n".toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)
                                }
                            }

                            //GET VARIATIONS
                            var var_list_str: String = itemCursor.getString(itemCursor.getColumnIndexOrThrow("VARIATION_LIST"))
                            // VARIATION_LIST must hold a JSON array, and each entry needs var_name
                            // and var_quantity. An empty or invalid value throws JSONException,
                            // and the job is abandoned through the generic catch.
                            val var_list_str_array = JSONArray(var_list_str)
                            for(var_count in 0 until var_list_str_array.length()){
                                val var_item_obj: JSONObject = var_list_str_array.getJSONObject(var_count)

                                // For example, var_name Less Ice with var_quantity 2 gives the row
                                // *Less Ice X2.
                                var var_name: String = "*"+var_item_obj.getString("var_name") + " X" +var_item_obj.getString("var_quantity")
                                var_name = wrapStringUnicode(var_name, "\n", thisContext.resources.getInteger(R.integer.margin_right_1b))!!
                                var var_name_array = var_name.split("\n").toMutableList()

                                // Unlike the product name loop, every wrapped piece of a variation
                                // is printed, including one that is empty after trimming, which
                                // gives an indented blank row.
                                for (item_var_index in var_name_array.indices) {
                                    //PRINT ITEMS
                                    var_name_array[item_var_index] = var_name_array[item_var_index].trim()

                                    //empty space for left column
                                    this_print_line = padRight("",thisContext.resources.getInteger(R.integer.margin_left_1b))!!.toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)

                                    this_print_line = padRightChinese(var_name_array[item_var_index],thisContext.resources.getInteger(R.integer.margin_right_1b))!!.toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)

                                    this_print_line = "\n".toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)
                                }
                            }
                            //GET VARIATIONS END

                            if(itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK")) != ""){

                                // A non-empty REMARK is prefixed with * and wrapped like the
                                // variations, under a blank quantity column.
                                var item_remark: String = wrapStringUnicode("*"+itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK")), "\n", thisContext.resources.getInteger(R.integer.margin_right_1b))!!
                                var remark_array = item_remark.split("\n").toMutableList()

                                for (remark_index in remark_array.indices) {
                                    //PRINT Remarks
                                    remark_array[remark_index] = remark_array[remark_index].trim()

                                    //empty space for left column
                                    this_print_line = padRight("",thisContext.resources.getInteger(R.integer.margin_left_1b))!!.toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)

                                    this_print_line = padRightChinese(remark_array[remark_index],thisContext.resources.getInteger(R.integer.margin_right_1b))!!.toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)

                                    this_print_line = "\n".toByteArray(charset("GB18030"))
                                    print_row_list.add(this_print_line)
                                }
                            }

                            // A blank line separates one item from the next.
                            this_print_line = "\n".toByteArray(charset("GB18030"))
                            print_row_list.add(this_print_line)

                        }while(itemCursor.moveToNext())

                    }
                    // The item cursor is closed after the loop whether or not it had any rows.
                    itemCursor?.close()
                    //CLOSING SEPERATOR
                    this_print_line = thisContext.resources.getString(R.string.seperator_line).toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)

                    this_print_line = "\n".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                }
                // Both cursors are closed before the database is closed just below. Nothing has
                // reached the printer yet at this point.
                headerCursor?.close()
                /*END INVOICE ITEMS*/

                handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))

                //current time stamp
                val c = Calendar.getInstance()
                val yr = c.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, hence mon + 1, so month index 0 prints as 01.
                val mon = c.get(Calendar.MONTH)
                val dy = c.get(Calendar.DAY_OF_MONTH)
                val hr = c.get(Calendar.HOUR_OF_DAY)
                val min = c.get(Calendar.MINUTE)
                val sec = c.get(Calendar.SECOND)
                // Each field is zero-padded to two digits, so 9 hours, 5 minutes and 3 seconds
                // print as 09:05:03. The + 0 terms leave the values unchanged.
                val current_time_stamp: String = yr.toString() + '-' + String.format("%02d", mon + 1)+'-'+String.format("%02d", dy)+" "+String.format("%02d", hr + 0) +':'+String.format("%02d", min+ 0)+':'+String.format("%02d", sec)+" "
                this_print_line = "Printed on: ".toByteArray(charset("GB18030"))
                    print_row_list.add(this_print_line)
                this_print_line = current_time_stamp.toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)
                this_print_line = "\n".toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)

                var string_chk = ""
                // The loop runs for 1, 2 and 3, so three newlines feed paper before the cut.
                for(string_chk_loop in 1 until 4){
                    string_chk += "\n"
                }
                this_print_line = string_chk.toByteArray(charset("GB18030"))
                print_row_list.add(this_print_line)

                // bytes_00 is sent on its own before the cut sequence.
                this_print_line = bytes_00
                print_row_list.add(this_print_line)

                //cut paper
                this_print_line = bytes_1D
                // The cut is four entries, bytes_1D, bytes_56, bytes_01 and bytes_00, and they are
                // the last bytes of the job.
                print_row_list.add(this_print_line)
                this_print_line = bytes_56
                print_row_list.add(this_print_line)
                this_print_line = bytes_01
                print_row_list.add(this_print_line)
                this_print_line = bytes_00
                print_row_list.add(this_print_line)

                // Data reaches the printer only here. An IOException on any write stops the loop,
                // bytes already sent stay printed, and the catch closes the connection and returns
                // false.
                for(this_print_line in print_row_list){
                    mmOutputStream!!.write(this_print_line)
                }
                // Flushing before closeBluetooth pushes out any buffered bytes while the socket is
                // still open.
                mmOutputStream!!.flush()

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
        // With no open stream, nothing is queried or built and the connection is left as it is.
        return false
    }

    /**
     * Splits on single spaces and rejoins the words with spaces, starting a new segment before any
     * word that would make the current segment longer than length. The check ignores the joining
     * space. With length 10, ab and cdef give 2 + 4 = 6 and are joined. ghijk then gives 7 + 5 =
     * 12 > 10, so the result is ab cdef, the delimiter, ghijk, and last_delim_pos becomes 8 so the
     * new segment is measured from there. A word longer than length is kept whole, and if it is
     * the first word the result starts with the delimiter.
     */
    fun wrapString(s: String, deliminator: String, length: Int):String{
        var string_to_return = ""
        var last_delim_pos = 0
        val array_string = s.split(" ").dropLastWhile { it.isEmpty() }
        for (token in array_string){
            if (string_to_return.length - last_delim_pos + token.length > length){
                string_to_return += deliminator + token
                last_delim_pos = string_to_return.length - token.length
            }else{
                string_to_return += (if (string_to_return.isEmpty()) "" else " ") + token
            }
        }
        return string_to_return
    }
    //wraps by GB18030 byte width so wide characters count double
    fun wrapStringUnicode(s: String, deliminator: String, length: Int):String?{
        // The whole current row is re-encoded after every character, so the work grows with row
        // length. If the first character alone reaches the limit, the result starts with the
        // delimiter. The delimiter is added to the output but never counted in the row.
        var string_to_return = ""
        var row : String = ""
        s.toCharArray().forEach {
            row += it
            var tempStrLenSize = 0
            try {
                tempStrLenSize = row.toByteArray(charset("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // The +1 keeps a row one byte under length. Example: length 5 and "abcdefgh" give
            // "abcd\nefgh". The next row starts with the character that caused the wrap, so it is
            // counted in that row.
            if (tempStrLenSize + 1 > length){
                string_to_return += deliminator + it
                row = it.toString()
            }else{
                string_to_return += it
            }
        }
        return string_to_return
    }
    /**
     * Wraps word by word in GB18030 bytes and reserves one byte for the joining space. The first
     * output line may hold length bytes and every later line length2, with current_line tracking
     * which applies. Existing newlines are kept as breaks and trailing empty lines are dropped. A
     * word wider than the current limit is broken character by character, and the leftover stays
     * in row so later words join it.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int):String{

        Log.d("TestWrap", "Start")
        var string_to_return = ""
        var row = ""
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var current_line = 1//lines after the first use the second length
        // This local shadows the parameter so the limit can switch to length2 once current_line
        // passes 1.
        var length = length

        //To Keep the empty line
        val lines_array = s.split("\n").dropLastWhile { it.isEmpty() }

        // Each input line adds at least one row at its end, so a blank line in the middle of s
        // stays as an empty row.
        for (line in lines_array) {
            row = ""
            val array_string = line.split(" ").dropLastWhile { it.isEmpty() }

            for (i in array_string.indices){
                var word = array_string[i]
                try {
                    word_length = word.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    row_length = row.toByteArray(charset("GB18030")).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                if(current_line > 1){
                    length = length2
                }
                // Example with length 10: the first word ab is joined to the empty row as " ab" (3
                // bytes). cdefgh gives 3 + 6 + 1 = 10, which is not over, so row is 10 bytes. xyz
                // gives 10 + 3 + 1 = 14 > 10, so the row is flushed and xyz starts the next one.
                if (row_length + word_length + 1 > length){//+1 for space char " "

                    // An empty row is not flushed, so a long first word adds no blank line.
                    // current_line advances here only when a row is actually emitted.
                    if(row != ""){
                        string_to_return += deliminator + row
                        current_line++
                        if(current_line > 1){
                            length = length2
                        }
                    }

                    // A word that fits on its own starts the new row without a leading space.
                    if(word_length <= length){
                        row = word
                    }else{
                        //word too long for one row, split it by character
                        row = ""
                        for(l in 0 until word.length){
                            var token = word[l].toString()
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

                            Log.d("TestWrap 2", token + "("+token_length+")")

                            if(current_line > 1){
                                length = length2
                            }

                            // Each row of a broken word also keeps one byte free. When this
                            // produces the first output, it is stored without a leading delimiter.
                            if(row_length2 + token_length + 1 > length){
                                if(string_to_return == ""){
                                    string_to_return = row
                                    current_line++
                                }else{
                                    string_to_return += deliminator + row
                                    current_line++
                                }
                                row = ""
                                row += token
                            }else{
                                row += token
                            }
                        }
                    }
                }else{
                    row += " " + word
                }
            }
            // Closes the current input line by appending its last row, even when nothing in the
            // line overflowed.
            string_to_return = if (string_to_return == "") row else
                string_to_return + deliminator + row
            current_line++
        }
        // Falls back to the input when nothing was produced, for example when s holds only spaces
        // or only newlines.
        if (string_to_return == "") string_to_return = s

        Log.d("WrapString", "AfterWrap: "+string_to_return)

        // Only the two ends of the whole result are trimmed. A row that begins a later input line
        // keeps the space added when its first word was joined to an empty row.
        return (string_to_return.trim())
    }
    /**
     * Pads with spaces up to n GB18030 bytes. Two common Chinese characters take four bytes, so
     * with n = 10 six spaces follow. Text of n bytes or more is returned unchanged and is never
     * cut.
     */
    fun padRightChinese(s: String, n: Int):String?{
        Log.d("TEST", "Padding Called")
        var text_length = 0
        try {
            text_length = s.toByteArray(charset("GB18030")).size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var padding_text = ""
        val pad_n = n - text_length
        Log.d("TEST", "PAD: "+pad_n)
        if (pad_n > 0){
            for(i in 0 until pad_n){
                padding_text += " "
            }
        }
        return s + padding_text
    }

    /**
     * Left-justifies s in a field of n characters through the format width, so Qty with n = 8
     * becomes Qty plus five spaces. A null s prints as null. n must be positive, because a width
     * of zero or less makes the format string invalid. Width counts characters, not bytes.
     */
    fun padRight(s: String?, n: Int):String? {
        return String.format("%1\$-"+n+"s", s)
    }
    /**
     * Right-justifies s in a field of n characters, with the same null and width rules as
     * padRight.
     */
    fun padLeft(s: String?, n: Int):String? {
        return String.format("%1\$"+n+"s", s)
    }

    /**
     * From API level S on, this needs BLUETOOTH_CONNECT. Without it, it calls
     * handlerHelper.checkPermission and returns with mmDevice unchanged. Otherwise it scans only
     * bonded devices, with no discovery. If no name matches, mmDevice stays null and socket
     * creation in openBluetooth fails.
     */
    private fun findBluetooth(printerName : String){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(
                    thisContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                handlerHelper.checkPermission()
                return
            }
            //step 1: initialize bluetooth manager
            val bluetoothManager = thisContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
            if(mBluetoothAdapter == null){
                Log.d("BT","No Adapter")
            }
            if(!mBluetoothAdapter!!.isEnabled){
                val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d("BT","Bluetooth Not Enabled")
            }
            //step 2: look through the paired devices

            val pairedDevices: Set<BluetoothDevice> = mBluetoothAdapter!!.bondedDevices
            //step 3: select the device with the printer's name
            if(pairedDevices.isNotEmpty()){
                // The name must equal printerName exactly, and the first match wins.
                for(device in pairedDevices){
                    Log.d("BT","Finding Device..."+device.name)
                    if(device.name == printerName){
                        mmDevice = device
                        Log.d("BT","Device Selected")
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

    /**
     * Connects in two attempts: a socket from the serial port service record, then, on
     * IOException, a socket made by reflection on RFCOMM channel 1. mmOutputStream is replaced
     * only after a connect succeeds, so if both attempts fail it keeps its earlier value, which
     * after closeBluetooth is a closed stream.
     */
    private fun openBluetooth(printerName : String){
        if(mmDevice == null){
            findBluetooth(printerName)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(
                thisContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            handlerHelper.checkPermission()
            return
        }
        try{
            Log.d("BT","Trying Connection")
            // mmSocket is cleared first, so if createRfcommSocketToServiceRecord throws, it stays
            // null. The connect below then throws NullPointerException, which bypasses the
            // IOException fallback and reaches the outer catch.
            mmSocket = null
            //serial port profile
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
            try {
                Log.d("BT","trying connect...")
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            } catch (e: Exception) {
                Log.e("BT","Error creating socket")
            }

            try {
                // connect blocks the calling thread until the link is up or an IOException is
                // thrown.
                mmSocket!!.connect()
                mmOutputStream = mmSocket!!.outputStream
                Log.d("BT","Connected")
            } catch (e: IOException) {
                Log.d("BT",e.message!!)
                try {
                    //fall back to the hidden channel-based socket
                    Log.d("BT","trying fallback...")
                    // createRfcommSocket is looked up by name with an Int parameter and called
                    // with channel 1. Any failure here is only logged, which leaves mmOutputStream
                    // as it was.
                    val m: Method = mmDevice!!.javaClass.getMethod("createRfcommSocket", Int::class.java)
                    mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.outputStream
                    Log.d("BT","Connection Established")
                    Log.d("BT","Device Socket Established")
                } catch (e2: Exception) {
                    Log.e("", "Couldn't establish Bluetooth connection. :"+e2)
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e
            )
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket", e
            )
        }
    }

    /**
     * Closes the stream before the socket. The fields keep the closed objects, so later code
     * depends on isConnected or on a failing write rather than on null checks. Errors while
     * closing are logged and ignored.
     */
    private fun closeBluetooth(){
        Log.w("BT","Closed JO")
        try {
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
