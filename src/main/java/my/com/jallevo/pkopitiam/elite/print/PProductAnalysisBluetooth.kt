/*
 * Builds a product-analysis report from the stall settings in the local database and a JSON object
 * of rows, then sends it to a paired Bluetooth printer found by name. The report is assembled as
 * GB18030-encoded byte chunks mixed with single-byte printer command values. initPrint and
 * initDrawer are the entry points. Each reuses mmSocket if it is connected; otherwise it closes
 * the streams and runs openBluetooth, which calls findBluetooth only while mmDevice is unset, and
 * then writes. The fields mmDevice, mmSocket and mmOutputStream hold the connection state shared
 * by every method. Each successful write ends in closeBluetooth, so the next job normally takes
 * the reconnect branch.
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
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Calendar
import java.util.UUID

/**
 * The activity is used only to build handlerHelper; the context supplies string and integer
 * resources and the Bluetooth system service.
 */
class PProductAnalysisBluetooth(context:Context, activity: Activity){
    /**
     * Cached by findBluetooth. Once set, openBluetooth never searches again, so a later call with
     * a different printerName on the same instance still connects to this device.
     */
    var mmDevice:BluetoothDevice? = null
    internal var thisContext:Context = context
    var mmSocket:BluetoothSocket? = null
    var mmInputStream:InputStream? = null
    var mmOutputStream: OutputStream? = null

    //Printer Command Byte
    var bytes_1B: ByteArray = byteArrayOf(27)
    /**
     * Each name is its value in hex, e.g. bytes_39 holds 57 = 0x39. bytes_00 and bytes_0 hold the
     * same value. Every array is one byte and is appended as a separate chunk.
     */
    var bytes_01: ByteArray = byteArrayOf(1)
    var bytes_39: ByteArray = byteArrayOf(57)
    var bytes_00: ByteArray = byteArrayOf(0)
    var bytes_08: ByteArray = byteArrayOf(8)
    var bytes_18: ByteArray = byteArrayOf(24)
    var bytes_1D: ByteArray = byteArrayOf(29)
    var bytes_56: ByteArray = byteArrayOf(86)
    var bytes_41: ByteArray = byteArrayOf(65)
    var bytes_10: ByteArray = byteArrayOf(16)
    var bytes_14: ByteArray = byteArrayOf(20)
    var bytes_70: ByteArray = byteArrayOf(112)
    var bytes_0: ByteArray = byteArrayOf(0)
    var bytes_19: ByteArray = byteArrayOf(25)
    /**
     * 250 is outside Kotlin's Byte range, so toByte() wraps it to -6; the bit pattern sent is
     * still 0xFA.
     */
    var bytes_FA: ByteArray = byteArrayOf(250.toByte())

    //Other
    private var handlerHelper:HandlerHelper = HandlerHelper(activity, context)
    /**
     * Filled by findBluetooth from the system BluetoothManager; stays null until a search runs.
     */
    var mBluetoothAdapter: BluetoothAdapter? = null

    /**
     * Returns true only if print wrote and flushed the whole report. It returns false if the
     * output stream is null or anything throws. openBluetooth catches its own errors and returns
     * nothing, so a failed connection shows up only in print's result.
     */
    fun initPrint(printerName: String, dataObject: JSONObject): Boolean {
        try {
            if(mmSocket != null && mmSocket!!.isConnected == true){
                Log.d("BT","Connected")
                return print(printerName, dataObject)
            }else{
                Log.d("BT","Disconnected, re-connect")
                // Releases the old stream and socket before openBluetooth replaces mmSocket with a
                // new one.
                closeBluetooth()
                openBluetooth(printerName)
                return print(printerName, dataObject)
            }
        }catch (ex:IOException){
            ex.printStackTrace()
            return false
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }
    }

    /**
     * Assembles the whole report in printRowList before writing anything. A database, resource or
     * JSON error therefore aborts before a single byte reaches the printer. Section order is stall
     * header, date range, column header, item rows, then footer.
     */
    private fun print(printerName: String, dataObject: JSONObject): Boolean {
        var dataArray: JSONArray

        if(mmOutputStream != null){
            try {
                // If the database handle is null, the ?. below yields a null cursor and every
                // stall field stays "". The name then prints blank and the address block is
                // skipped.
                var posDB: HandlerDatabase? = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))
                var printRowList = ArrayList<ByteArray>()
                var rowSeperator = thisContext.resources.getString(R.string.seperator_line)
                var deviceID:String = ""
                var stallID:String = ""
                var stallName:String = ""
                var stallAddress:String = ""
                var stallContact:String = ""
                var stallEmail:String = ""
                var stallRegistrationNo:String = ""
                var stallServiceChargeApplied:String = ""
                var stallServiceChargePercentage:Int = 0
                var stallTaxPercentage:Int = 0
                var headerText:String = ""
                // The width helpers measure in the same charset, so padding matches the bytes
                // actually sent: ASCII characters are 1 byte, common Chinese characters 2.
                val byteCharset = Charset.forName("GB18030")

                Log.d("BT","Device Printing Started")

                //Get Stall Settings
                val checkCursor: Cursor? = posDB?.getData("select * from setting")
                // Only the first row of setting is read. A missing column makes
                // getColumnIndexOrThrow throw; the finally still closes the cursor, and the outer
                // catch returns false.
                if (checkCursor != null) {
                    try {
                    if (checkCursor.getCount() > 0) {
                        if (checkCursor.moveToFirst()) {
                            deviceID = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            stallID = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            stallName = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stallAddress = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            stallContact = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            stallEmail = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            stallRegistrationNo = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            stallServiceChargeApplied = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            // Percentages are stored as text and truncated, e.g. "10.5" becomes
                            // 10.5 and then 10. Non-numeric text throws NumberFormatException,
                            // which ends the job with false.
                            stallServiceChargePercentage =  checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            stallTaxPercentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()
                        }
                    }
                    } finally {
                        checkCursor.close()
                    }
                }


                printRowList.add("\n".toByteArray(byteCharset))

                //Print Stall Details [START]
                printRowList.add(bytes_1B)
                // Each command is sent as three chunks: bytes_1B, a letter, then a value byte.
                // Here "a" is set to bytes_01 and "!" to bytes_39, and both are set back to
                // bytes_00 after the name, so the settings apply only to that line.
                printRowList.add("a".toByteArray(byteCharset))
                printRowList.add(bytes_01)
                printRowList.add(bytes_1B)
                printRowList.add("!".toByteArray(byteCharset))
                printRowList.add(bytes_39)
                printRowList.add(stallName.toByteArray(byteCharset))
                printRowList.add(bytes_1B)
                printRowList.add("!".toByteArray(byteCharset))
                printRowList.add(bytes_00)
                printRowList.add("\n".toByteArray(byteCharset))
                printRowList.add(bytes_1B)
                printRowList.add("a".toByteArray(byteCharset))
                printRowList.add(bytes_00)
                if(stallAddress != ""){
                    printRowList.add(bytes_1B)
                    printRowList.add("a".toByteArray(byteCharset))
                    printRowList.add(bytes_01)
                    // The argument is the two characters backslash and n, and Kotlin's
                    // split(String) matches literally. A stored address containing a literal
                    // backslash-n therefore prints as separate lines, while real newline
                    // characters are not split here.
                    var addressArray:List<String> = stallAddress.split("\\n")
                    addressArray.forEach {
                        printRowList.add(it.toByteArray(byteCharset))
                        printRowList.add("\n".toByteArray(byteCharset))
                    }
                    printRowList.add(bytes_1B)
                    printRowList.add("a".toByteArray(byteCharset))
                    printRowList.add(bytes_00)
                    printRowList.add("\n".toByteArray(byteCharset))
                }
                printRowList.add(bytes_1B)
                printRowList.add("a".toByteArray(byteCharset))
                printRowList.add(bytes_01)
                printRowList.add(bytes_1B)
                printRowList.add("!".toByteArray(byteCharset))
                printRowList.add(bytes_39)
                // headerText is still "" at this point, so the block always assigns and prints
                // "Product Analysis".
                printRowList.add(run {
                    if(headerText == ""){
                        headerText = "Product Analysis"
                    }
                    headerText
                }.toByteArray(byteCharset))
                printRowList.add(bytes_1B)
                printRowList.add("!".toByteArray(byteCharset))
                printRowList.add(bytes_00)
                printRowList.add("\n".toByteArray(byteCharset))
                //Print Stall Details [END]


                printRowList.add("\n".toByteArray(byteCharset))


                //Print Details [START]
                printRowList.add(bytes_1B)
                printRowList.add("a".toByteArray(byteCharset))
                printRowList.add(bytes_00)
                // Labels are padded to margin_left_1 and values to margin_right_1, both counted in
                // characters. A missing date_from or date_to key makes dataObject.get throw,
                // ending the job with false.
                printRowList.add(padRight("Date from", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(byteCharset))
                printRowList.add(padRight(": ${dataObject.get("date_from")}", thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))
                printRowList.add(padRight("Date To", thisContext.resources.getInteger(R.integer.margin_left_1)).toByteArray(byteCharset))
                printRowList.add(padRight(": ${dataObject.get("date_to")}", thisContext.resources.getInteger(R.integer.margin_right_1)).toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))
                //Print Details [END]


                //Separator Line
                printRowList.add(rowSeperator.toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))


                //Print Reciept Item Header [START]
                printRowList.add(padRight("Product",  thisContext.resources.getInteger(R.integer.margin_left_3)).toByteArray(byteCharset))
                // Product is left-aligned in margin_left_3, while Qty and Amt are right-aligned in
                // margin_center_3 and margin_right_3. Item rows use the same three widths so their
                // columns line up under these headings.
                printRowList.add(padLeft("Qty",  thisContext.resources.getInteger(R.integer.margin_center_3)).toByteArray(byteCharset))
                printRowList.add(padLeft("Amt",  thisContext.resources.getInteger(R.integer.margin_right_3)).toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))
                //Print Reciept Item Header [END]

                printRowList.add(rowSeperator.toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))

                //Print Product Items [START]
                dataArray = dataObject.getJSONArray("items")
                Log.d("DATA",dataArray.toString())
                dataArray.let { its ->
                    for (i in 0 until its.length()){
                        val itemArray:JSONArray = its.getJSONArray(i)
                        // HEADER rows produce no output.
                        if(itemArray.getString(0)=="HEADER"){

                        }else if(itemArray.getString(0)=="CATEGORY"){
                            // The category name sits alone on its line, with "!" set to bytes_08
                            // before it and reset to bytes_00 after it.
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_08)
                            var itemName:String = itemArray.getString(1).toString()
                            printRowList.add(itemName.toByteArray(byteCharset))
                            printRowList.add("\n".toByteArray(byteCharset))
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_00)
                        }else if(itemArray.getString(0)=="PRODUCT"){
                            var itemName:String = itemArray.getString(1).toString()
                            // Breaks the name into rows of at most margin_left_3 minus 1 GB18030
                            // bytes, at any character. For example, with a width of 10, a Chinese
                            // name gets 4 characters (8 bytes) per row.
                            itemName = wrapStringUnicode(itemName, "\n", (thisContext.resources.getInteger(R.integer.margin_left_3)))

                            // Pieces are trimmed and empty ones are skipped, which also drops a
                            // leading delimiter from the wrapper. Quantity and amount go only on
                            // the first non-empty piece; continuation rows carry just the padded
                            // name.
                            var itemNameArray:MutableList<String> = itemName.split("\n").toMutableList()
                            var i1:Int = itemNameArray.size
                            var printPrice = false
                            for(x1 in 0 until i1){
                                itemNameArray[x1] = itemNameArray[x1].trim()

                                if(itemNameArray[x1] != ""){
                                    // Pads by bytes rather than characters, so wide characters do
                                    // not push Qty right. For example, a 2-character Chinese name
                                    // is 4 bytes, so with n=10 it gets 6 spaces.
                                    printRowList.add(padRightChinese(itemNameArray[x1], thisContext.resources.getInteger(R.integer.margin_left_3)).toByteArray(byteCharset))
                                    if(!printPrice){
                                        printPrice = true
                                        printRowList.add(padLeft(itemArray.getString(2).toString(), thisContext.resources.getInteger(R.integer.margin_center_3)).toByteArray(byteCharset))
                                        printRowList.add(padLeft(itemArray.getString(3).toString(), thisContext.resources.getInteger(R.integer.margin_right_3)).toByteArray(byteCharset))
                                    }
                                    printRowList.add("\n".toByteArray(byteCharset))
                                }
                            }
                        }else if(itemArray.getString(0)=="VARIATION"){
                            // Same layout as PRODUCT, but the whole block is framed by "!" set to
                            // bytes_01 and reset to bytes_00.
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_01)
                            var itemName:String = itemArray.getString(1).toString()
                            itemName = wrapStringUnicode(itemName, "\n", (thisContext.resources.getInteger(R.integer.margin_left_3)))

                            var itemNameArray:MutableList<String> = itemName.split("\n").toMutableList()
                            var i1:Int = itemNameArray.size
                            var printPrice = false
                            for(x1 in 0 until i1){
                                itemNameArray[x1] = itemNameArray[x1].trim()
                                if(itemNameArray[x1] != ""){
                                    printRowList.add(padRightChinese(itemNameArray[x1], thisContext.resources.getInteger(R.integer.margin_left_3)).toByteArray(byteCharset))
                                    if(!printPrice){
                                        printPrice = true
                                        printRowList.add(padLeft(itemArray.getString(2).toString(), thisContext.resources.getInteger(R.integer.margin_center_3)).toByteArray(byteCharset))
                                        printRowList.add(padLeft(itemArray.getString(3).toString(), thisContext.resources.getInteger(R.integer.margin_right_3)).toByteArray(byteCharset))
                                    }
                                    printRowList.add("\n".toByteArray(byteCharset))
                                }
                            }
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_00)
                        }else if(itemArray.getString(0)=="SUBTOTAL"){
                            // Element 1 is ignored; the fixed label "Sub-Total" takes the name
                            // column, between "!" set to bytes_08 and reset to bytes_00.
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_08)
                            printRowList.add(padRight("Sub-Total", thisContext.resources.getInteger(R.integer.margin_left_3)).toByteArray(byteCharset))
                            printRowList.add(padLeft(itemArray.getString(2).toString(), thisContext.resources.getInteger(R.integer.margin_center_3)).toByteArray(byteCharset))
                            printRowList.add(padLeft(itemArray.getString(3).toString(), thisContext.resources.getInteger(R.integer.margin_right_3)).toByteArray(byteCharset))
                            printRowList.add("\n".toByteArray(byteCharset))
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_00)
                        } else if(itemArray.getString(0)=="TOTAL"){
                            // TOTAL is framed by separator lines above and below, with the same
                            // command framing as SUBTOTAL.
                            printRowList.add(rowSeperator.toByteArray(byteCharset))
                            printRowList.add("\n".toByteArray(byteCharset))
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_08)
                            printRowList.add(padRight("Total", thisContext.resources.getInteger(R.integer.margin_left_3)).toByteArray(byteCharset))
                            printRowList.add(padLeft(itemArray.getString(2).toString(), thisContext.resources.getInteger(R.integer.margin_center_3)).toByteArray(byteCharset))
                            printRowList.add(padLeft(itemArray.getString(3).toString(), thisContext.resources.getInteger(R.integer.margin_right_3)).toByteArray(byteCharset))
                            printRowList.add("\n".toByteArray(byteCharset))
                            printRowList.add(bytes_1B)
                            printRowList.add("!".toByteArray(byteCharset))
                            printRowList.add(bytes_00)
                            printRowList.add(rowSeperator.toByteArray(byteCharset))
                            printRowList.add("\n".toByteArray(byteCharset))
                        }
                    }
                }
                //Print Product Items [END]


                printRowList.add("\n".toByteArray(byteCharset))


                //Print Footer [START]
               printRowList.add("\n".toByteArray(byteCharset))
                // Uses the device's current local time. Calendar.MONTH is zero-based, hence the +1
                // below: March gives 2, which prints as "03". The result has the form yyyy-MM-dd
                // HH:mm:ss plus a trailing space.
                val c = Calendar.getInstance()
                val thisYear: Int = c.get(Calendar.YEAR)
                val thisMonth: Int = c.get(Calendar.MONTH)
                val thisDay: Int = c.get(Calendar.DAY_OF_MONTH)
                val hourofDay: Int = c.get(Calendar.HOUR_OF_DAY)
                val minute: Int = c.get(Calendar.MINUTE)
                val seconds: Int = c.get(Calendar.SECOND)
                var thisTimeStamp:String  = thisYear.toString() +"-"+ (String.format("%02d", thisMonth + 1))+"-"+ String.format("%02d",thisDay) +" "
                thisTimeStamp += (String.format("%02d", hourofDay + 0))+":"+ (String.format("%02d", minute + 0))+":"+String.format("%02d", seconds) + " "
                printRowList.add("Printed on: ".toByteArray(byteCharset))
                printRowList.add(thisTimeStamp.toByteArray(byteCharset))
                printRowList.add("\n".toByteArray(byteCharset))
                var msg:String = ""
                // 1 until 4 runs three times, giving three line feeds.
                for (lf in 1 until 4){
                    msg += "\n"
                }
                printRowList.add(msg.toByteArray(byteCharset))
                // These final single-byte chunks are sent after the feed lines, in exactly this
                // order.
                printRowList.add(bytes_00)
                printRowList.add(bytes_1D)
                printRowList.add(bytes_56)
                printRowList.add(bytes_01)
                printRowList.add(bytes_00)
                //Print Footer [END]


                printRowList.forEach {
                    // Chunks are written in the order they were added, so a command byte always
                    // follows its bytes_1B and letter. If a write throws midway, the printer has
                    // received part of the report and the job returns false.
                    val thisPrintLine: ByteArray = it
                    mmOutputStream!!.write(thisPrintLine)
                }
                //send data
                mmOutputStream!!.flush()
                // Closes after every job; the fields are not nulled, so initPrint then sees a
                // closed socket and reconnects.
                closeBluetooth()
                return true
            }catch (ex:NullPointerException){
                ex.printStackTrace()
                closeBluetooth()
                return false
            }catch (e:Exception){
                e.printStackTrace()
                closeBluetooth()
                return false
            }
        }

        // Reached only when mmOutputStream is null; nothing is closed on this path.
        return false
    }

    /**
     * Same connect-or-reconnect logic as initPrint, but it sends openCashDrawer's byte sequence
     * instead of a report.
     */
    fun initDrawer(printerName: String): Boolean {
        try {
            if(mmSocket != null && mmSocket!!.isConnected == true){
                Log.d("BT","Connected")
                return openCashDrawer()
            }else{
                Log.d("BT","Disconnected, re-connect")
                closeBluetooth()
                openBluetooth(printerName)
                return openCashDrawer()
            }
        }catch (ex:IOException){
            ex.printStackTrace()
            return false
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }
    }

    /**
     * Sends six single-byte chunks with no text. This method has no try/catch: a write failure
     * propagates to initDrawer's catch and returns false without calling closeBluetooth.
     */
    private fun openCashDrawer(): Boolean {
        if(mmOutputStream != null){
            var printRowList = ArrayList<ByteArray>()
            printRowList.add(bytes_00)
            printRowList.add(bytes_10)
            printRowList.add(bytes_14)
            printRowList.add(bytes_00)
            printRowList.add(bytes_00)
            printRowList.add(bytes_00)


            printRowList.forEach {
                val thisPrintLine: ByteArray = it
                mmOutputStream!!.write(thisPrintLine)
            }

            //send data
            mmOutputStream!!.flush()
            closeBluetooth()
            return true
        }

        return false
    }

    /**
     * Word wrap by character count. It splits on spaces, dropping trailing empty tokens.
     * lastdelimPos marks where the current line starts in result. Trace with length 5 on "ab cd
     * ef": "ab" (0+2), then "ab cd" (2+2≤5), then "ef" gives 5+2>5, so the result is "ab cd\nef"
     * and lastdelimPos becomes 6.
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var result: String = ""
        var lastdelimPos:Int = 0
        val words = s.split(" ").dropLastWhile {
            it.isEmpty()
        }.toTypedArray()
        for (token in words){
            if ((result.length-lastdelimPos)+token.length > length){
                result += (deliminator + token)
                lastdelimPos = result.length - token.length
            } else {
                result += (if (result.isEmpty()) "" else " ") + token
            }
        }
        return result
    }
    /**
     * Wraps by GB18030 byte length, ignoring word boundaries. A row's bytes plus 1 must stay
     * within length, so with length 10 an ASCII row holds 9 characters. rowStr restarts with the
     * overflowing character, and that character opens the new line after the delimiter.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var result: String = ""
        var rowStr:String = ""

        var tempStrLength:Int = 0
        var byteCharSet:Charset = Charset.forName("GB18030")

        var allChar:CharArray = s.toCharArray()
        allChar.forEachIndexed { index, cha ->
            var tempStr:String = rowStr + cha
            tempStrLength = 0
            try {
                tempStrLength = tempStr.toByteArray(byteCharSet).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // If even a single character fails this test, the result begins with the delimiter;
            // print's split and skip-empty step absorbs that.
            if ((tempStrLength+1) > length){
                result += (deliminator  + cha)
                rowStr = cha.toString()
            } else {
                result += cha
                rowStr = rowStr + cha
            }
        }
        return result
    }
    /**
     * Word wraps each \n-separated paragraph by GB18030 bytes. The first line may use length bytes
     * and every later line length2. current_line counts lines across all paragraphs. Words longer
     * than a line are broken per character.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap","Start")
        var result: String = ""
        var row:String = ""
        val paragraphs = s.split("\n").dropLastWhile {
            it.isEmpty()
        }
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0
        var current_line:Int = 1
        var word:String = ""
        var byteCharSet=Charset.forName("GB18030")

        for (token_paragraph in paragraphs){
            row = ""
            var words:List<String> = token_paragraph.split(" ").dropLastWhile {
                it.isEmpty()
            }
            for (i_word in words.indices){
                word = words[i_word]

                try {
                    word_length = word.toByteArray(byteCharSet).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                //Detect if token can be wrap perfectly
                try {
                    row_length = row.toByteArray(byteCharSet).size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // Chooses this row's limit: length on the first line, length2 once current_line
                // has passed 1.
                var thisLineLength = length
                if(current_line>1){
                    thisLineLength = length2
                }

                // Trace with limit 10: row " abc" is 4 bytes and word "defgh" is 5, so 4+5+1=10
                // does not exceed the limit. The else branch then makes " abc defgh", which is 10
                // bytes including the added space.
                if ((row_length + word_length + 1) > thisLineLength ){ // + 1 --> '\n'
                    //Check if row is set, if set to empty start the line
                    if(row != ""){
                        //Send and start a new line here
                        result += (deliminator + row)
                        // Flushing a row advances the line count, so the next check uses length2.
                        current_line++
                        if(current_line>1){
                            thisLineLength=length2
                        }
                    }

                    //check if single word fits in the line
                    if(word_length <= thisLineLength){
                        // A word that fits starts the new row without a leading space.
                        row = word
                    }else{
                        //If more just parts

                        //Reset
                        row = ""
                        // Characters are added until the next one would overflow the limit. Then
                        // the row is flushed, without a delimiter if result is still empty, and
                        // the character starts a fresh row.
                        for (i2_word in 0 until word.length){
                            val token = word[i2_word].toString()
                            try {
                                token_length = token.toByteArray(byteCharSet).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            //Ensure Row don't exceed max char length
                            try {
                                row_length2 = row.toByteArray(byteCharSet).size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            Log.d("TestWrap 2",token + "("+token_length+")")
                            thisLineLength=length
                            if(current_line>1){
                                thisLineLength=length2
                            }

                            if ((row_length2 + token_length + 1) > thisLineLength){ // + 1 --> '\n'
                                //Check if row is set, if set to empty start the line
                                if(result == ""){
                                    result = row
                                    current_line++
                                    if(current_line>1){
                                        thisLineLength=length2
                                    }
                                }
                                else {
                                    result += (deliminator + row)
                                    current_line++
                                    if(current_line>1){
                                        thisLineLength=length2
                                    }
                                }
                                //set word to row
                                row = token
                            }else{
                                row += token
                            }
                        }
                    }
                }else{
                    // Words are joined by prefixing a space, so a row that starts empty here
                    // begins with a space; only the final trim removes whitespace, and only at the
                    // ends of the whole result.
                    row += " "
                    row += word
                }
            }
            // Each paragraph's last row is flushed here, so paragraph boundaries become the
            // delimiter. The very first flushed row has no leading delimiter.
            if(result==""){
                result = row
                current_line++
            }else{
                result += (deliminator + row)
            }
        }

        // Falls back to the input when nothing was produced, e.g. for an empty string.
        if(result == ""){
            result = s
        }
        Log.d("WrapString", "AfterWrap: "+result)
        // The trim removes every character at or below the space character, including a "\n"
        // delimiter, but only at both ends.
        return result.trim { it <= ' ' }
    }
    /**
     * Pads with spaces to n GB18030 bytes rather than n characters. For example, "鸡饭" is 4 bytes,
     * so n=10 adds 6 spaces. When the text is already n bytes or longer, pad_n is 0 or less and s
     * is returned unchanged.
     */
    fun padRightChinese(s: String, n: Int): String {
        Log.d("TEST","Padding Called")
        var text_length = 0
        var byteCharSet=Charset.forName("GB18030")
        try {
            text_length = s.toByteArray(byteCharSet).size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        var padding_text:String = ""
        var pad_n:Int = (n-text_length)


        Log.d("TEST","PAD: "+ pad_n)
        if(pad_n > 0){
            for (i in 0 until pad_n) {
                padding_text += " "
            }
        }

        return "$s"+padding_text
    }
    /**
     * Left-justifies s in a field of n characters, e.g. "Qty" with n=5 gives "Qty  ". Longer
     * strings are not cut, and a null s formats as "null".
     */
    fun padRight(s: String?, n: Int): String {
        return String.format("%1$-" + n + "s", s)
    }
    /**
     * Right-justifies s in n characters, e.g. "12" with n=6 gives four spaces then "12". Like
     * padRight, it counts characters, not bytes.
     */
    fun padLeft(s: String?, n: Int): String {
        return String.format("%1$" + n + "s", s)
    }

    //Bluetooth Operation
    private fun findBluetooth(printerName: String) {
        // On Android 12 (API S) and later, a missing BLUETOOTH_CONNECT permission makes
        // handlerHelper ask for it and returns with mmDevice unset. Otherwise the bonded devices
        // are searched for an exact, case-sensitive name match, and the first match wins. No match
        // leaves mmDevice unchanged.
        try{
            // check Manifest permission
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                if (ActivityCompat.checkSelfPermission(
                        thisContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED) {
                    handlerHelper.checkPermission()
                    return
                }
            }

            //Find Bluetooth
            val bluetoothManager = thisContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
            // A null adapter is only logged; the !! below then throws, and the
            // NullPointerException catch ends the search with mmDevice unset.
            if(mBluetoothAdapter == null) {
                Log.d("BT","No Adapter")
            }

            // A disabled adapter is only logged, and the search continues with the bonded device
            // set.
            if(!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d("BT","Bluetooth Not Enabled")
            }

            val pairedDevices = mBluetoothAdapter!!.bondedDevices
            if(pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    Log.d("BT","Finding Device..."+device.name)
                    if(device.name == printerName){
                        mmDevice = device
                        Log.d("BT","Device Selected")
                        return
                    }
                }
            }
        }catch (ex:NullPointerException){
            ex.printStackTrace()
            return
        }catch (e:Exception){
            e.printStackTrace()
            return
        }
    }

    private fun openBluetooth(printerName: String) {

        // Searches only when no device is cached, so a found device is reused for every later
        // connection.
        if(mmDevice == null){
            findBluetooth(printerName)
        }

        // check Manifest permission
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            // Checked again here because findBluetooth returns silently when the permission is
            // missing, and the socket calls below need it.
            if (ActivityCompat.checkSelfPermission(
                    thisContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED) {
                handlerHelper.checkPermission()
                return
            }
        }

        try
        {
                Log.d("BT", "Trying Connection")
                val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb") //Standard SerialPortService ID

                // If socket creation fails, mmSocket stays null. The mmSocket!! below then throws
                // a NullPointerException, which is not an IOException, so the fallback is skipped
                // and the outer catch logs it.
                mmSocket = null;
                try {
                    Log.d("BT", "trying connect...");
                    mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
                } catch (e:Exception) {
                    Log.e("BT", "Error creating socket");
                }
                // On success, mmOutputStream points at the new socket. Only an IOException here
                // leads to the fallback path.
                try {
                    mmSocket!!.connect();
                    mmOutputStream = mmSocket!!.getOutputStream();

                    Log.d("BT", "Connected");
                } catch (e:IOException) {
                    Log.d("BT", e.message!!);
                    try {
                        Log.d("BT", "trying fallback...");
                        try { mmSocket?.close() } catch (e3: IOException) { e3.printStackTrace() }
                        // Fallback: createRfcommSocket is not part of the public BluetoothDevice
                        // API, so it is looked up by reflection and given channel 1 directly
                        // instead of the service UUID. If this fails, the error is only logged,
                        // and mmOutputStream keeps whatever value it held before.
                        val m = mmDevice!!.javaClass.getMethod("createRfcommSocket", Integer.TYPE)
                        mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket
                        mmSocket!!.connect();
                        mmOutputStream = mmSocket!!.getOutputStream();
                        Log.d("BT", "Connection Established");
                        Log.d("BT","Device Socket Established");
                    } catch (e2:Exception) {
                        Log.e("BT", "Couldn't establish Bluetooth connection. :" + e2);
                    }
                }
        }catch (ex:NullPointerException){
            ex.printStackTrace()
            Log.d("BT", "Fail open Device Socket",ex)
        }catch (e:Exception){
            e.printStackTrace()
            Log.d("BT", "Fail open Device Socket",e)
        }
    }

    /**
     * Closes the stream, then the socket, and swallows any error. The fields keep their closed
     * objects, which is why initPrint's isConnected check fails afterwards and it reconnects.
     */
    private fun closeBluetooth() {
        Log.w("BT", "Closed Invoice")
        try{
            if(mmOutputStream != null){
                mmOutputStream!!.close()
            }
            if(mmSocket != null){
                mmSocket!!.close()
            }
        }catch (ex:NullPointerException){
            ex.printStackTrace()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }
    //Bluetooth Operation end
}
