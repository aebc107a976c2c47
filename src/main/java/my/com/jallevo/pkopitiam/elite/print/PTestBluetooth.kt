/*
 * Prints a test receipt and opens a cash drawer on a paired Bluetooth printer chosen by name, and
 * offers text wrap and pad helpers that measure width in GB18030 bytes. initPrint and initDrawer
 * reuse a connected socket or close it and call openBluetooth, which uses findBluetooth to pick a
 * bonded device before connecting. print and openCashDrawer then write a list of byte arrays to
 * mmOutputStream and close the connection. The socket, device and stream fields are shared state
 * across these calls, and outcomes are reported as Boolean results while exceptions are only
 * logged.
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
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Takes a Context used for resources, the Bluetooth system service and permission checks; the
 * Activity is only handed on to HandlerHelper.
 */
class PTestBluetooth(context: Context, activity: Activity) {
    internal var thisContext: Context = context
    var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Connection state shared by every call: openBluetooth fills mmSocket, mmDevice and
     * mmOutputStream, print and openCashDrawer write through mmOutputStream, and closeBluetooth
     * closes them without clearing the references.
     */
    var mmSocket: BluetoothSocket? = null
    var mmDevice: BluetoothDevice? = null
    var mmOutputStream: OutputStream? = null
    var mmInputStream: InputStream? = null

    /**
     * Single-byte arrays added to job lists and written as raw bytes between the GB18030-encoded
     * text; as mutable properties, reassigning one changes every later job that uses it.
     */
    var bytes_1B = byteArrayOf(
            0x1B.toByte()
    )
    var bytes_01 = byteArrayOf(
            0x01.toByte()
    )
    var bytes_39 = byteArrayOf(
            0x39.toByte()
    )
    var bytes_00 = byteArrayOf(
            0x00.toByte()
    )
    var bytes_08 = byteArrayOf(
            0x08.toByte()
    )
    var bytes_18 = byteArrayOf(
            0x18.toByte()
    )
    var bytes_1D = byteArrayOf(
            0x1D.toByte()
    )
    var bytes_56 = byteArrayOf(
            0x56.toByte()
    )
    var bytes_41 = byteArrayOf(
            0x41.toByte()
    )
    var bytes_10 = byteArrayOf(
            0x10.toByte()
    )
    var bytes_14 = byteArrayOf(
            0x14.toByte()
    )
    var bytes_70 = byteArrayOf(
            0x70.toByte()
    )
    var bytes_0 = byteArrayOf(
            0x0.toByte()
    )
    var bytes_19 = byteArrayOf(
            0x19.toByte()
    )
    var bytes_FA = byteArrayOf(
            0xFA.toByte()
    )

    /**
     * Gives access to the POS database read by print and to the permission request made when the
     * Bluetooth connect permission is missing.
     */
    private var handlerHelper: HandlerHelper = HandlerHelper(activity, context)

    @Suppress("PrivatePropertyName")

    fun initPrint(printerName: String): Boolean {
        // Returns true only when print wrote and flushed the whole job; any exception from the
        // reconnect or the print is logged and becomes false.
        try {
            // A socket still connected from an earlier call is reused as is; because print and
            // openCashDrawer close the connection after every job, later calls normally take the
            // reconnect path below.
            if (mmSocket != null) {
                if (mmSocket!!.isConnected) {
                    Log.d("BT", "Connected")
                    return print(printerName)
                }
            }
            Log.d("BT", "Disconnected, re-connect")

            // closeBluetooth does not null the fields, so mmDevice survives and openBluetooth
            // skips the paired-device lookup while its name matches printerName. A failed reconnect leaves
            // the old closed stream in mmOutputStream, so print then fails on write and returns
            // false rather than at its null check.
            closeBluetooth()
            openBluetooth(printerName)
            return print(printerName)
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns false at once when there is no output stream; otherwise it builds the whole receipt
     * as a list before writing any of it, so a failure while building, such as a missing settings
     * column, sends nothing to the printer.
     */
    private fun print(printerName: String): Boolean {
        if (mmOutputStream != null) {
            try {
                // A null database or cursor leaves every setting at its empty default, so the
                // receipt still prints, with a blank stall name and no address block.
                val posDB: HandlerDatabase? =
                        handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))
                val print_row_list = ArrayList<ByteArray>()
                Log.d("BT", "Device Printing Started")

                var device_id = ""
                var stall_id = ""
                var stall_name = ""
                var stall_address = ""
                var stall_contact = ""
                var stall_email = ""
                var stall_registration_no = ""
                var stall_sc_applied = ""
                var stall_sc_percentage = 0
                var stall_tax_percentage = 0

                var headerText = ""

                var checkCursor: Cursor? = null;
                // Setting
                if (posDB != null)
                    checkCursor = posDB!!.getData("select * from setting")

                if (checkCursor != null) {
                    try {
                    // Only the first row of setting is read; getColumnIndexOrThrow throws for a
                    // missing column, which the outer catch turns into a closed connection and a
                    // false result.
                    if (checkCursor!!.count > 0) {
                        if (checkCursor!!.moveToFirst()) {
                            device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            stall_contact = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            stall_email = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            stall_registration_no = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            stall_sc_applied = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            // Percentages are parsed as Double and truncated, so a stored "6.5"
                            // becomes 6 and a non-numeric value throws.
                            stall_sc_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble().toInt()
                            stall_tax_percentage = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble().toInt()

                        }
                    }
                    } finally {
                        // Closing in finally releases the cursor even when a column lookup or
                        // number parse throws.
                        checkCursor.close()
                    }
                }

                // All text is encoded with GB18030 so Chinese characters reach the printer as the
                // same multi-byte sequences the wrap and pad helpers measure; list order is the
                // exact order bytes are written.
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                // Print Header Text
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030"))) // Alignment
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030"))) // Font Size
                print_row_list.add(bytes_39)
                // The stall name sits between two font-size commands, so the first size applies
                // only to the name before the second replaces it.
                print_row_list.add(stall_name.toByteArray(charset("GB18030")))
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030"))) // Font Size
                print_row_list.add(bytes_00)
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030"))) // Alignment
                print_row_list.add(bytes_00)
                // The whole address block, including its trailing blank line, is skipped when the
                // setting is empty.
                if (stall_address != "") {
                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030"))) // Alignment
                    print_row_list.add(bytes_01)
                    // Kotlin's split with a String delimiter is literal, so this splits on the two
                    // characters backslash and n stored in the text, not on real line breaks; a
                    // stored "Lot 1\nJalan 2" prints as the lines "Lot 1" and "Jalan 2".
                    var address_array = stall_address.split("\\n")
                    for (address: String in address_array) {
                        print_row_list.add(address.toByteArray(charset("GB18030")))
                        print_row_list.add("\n".toByteArray(charset("GB18030")))
                    }
                    print_row_list.add(bytes_1B)
                    print_row_list.add("a".toByteArray(charset("GB18030"))) // Alignment
                    print_row_list.add(bytes_00)
                    print_row_list.add("\n".toByteArray(charset("GB18030")))
                }


                // Print Invoice Title
                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030"))) // Alignment
                print_row_list.add(bytes_01)

                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030"))) // Font Size
                print_row_list.add(bytes_39)

                // headerText is not filled from the settings, so the title falls back to the fixed
                // test label.
                if (headerText == "")
                    headerText = "Test Printing"

                print_row_list.add(headerText.toByteArray(charset("GB18030")))
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030"))) // Font Size
                print_row_list.add(bytes_00)
                print_row_list.add("\n".toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))



                print_row_list.add(bytes_1B)
                print_row_list.add("a".toByteArray(charset("GB18030"))) // Alignment
                print_row_list.add(bytes_00)

                // Labels and values are padded to widths from integer resources; unlike
                // padRightChinese the width counts characters, not GB18030 bytes, and longer text
                // is never cut.
                print_row_list.add(padRight("Printer Name", thisContext.resources.getInteger(R.integer.margin_left_1))!!.toByteArray(charset("GB18030")))
                print_row_list.add(padRight(": " + printerName, thisContext.resources.getInteger(R.integer.margin_right_1))!!.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                // The timestamp uses the device's default time zone and locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val currDate = sdf.format(Date())
                print_row_list.add(padRight("Printed On", thisContext.resources.getInteger(R.integer.margin_left_1))!!.toByteArray(charset("GB18030")))
                print_row_list.add(padRight(": " + currDate, thisContext.resources.getInteger(R.integer.margin_right_1))!!.toByteArray(charset("GB18030")))
                print_row_list.add("\n".toByteArray(charset("GB18030")))

                var msg = ""
                // The range 1 until 4 runs for 1, 2 and 3, adding three line feeds after the last
                // text line.
                for (lf in 1 until 4) {
                    msg += "\n"
                }

                print_row_list.add(msg.toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00) //end line spacing

                // cut paper
                print_row_list.add(bytes_1D)
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                // Writes go out in list order, then flush pushes any buffered bytes before
                // closeBluetooth closes the stream and socket; true is returned only after all of
                // this succeeded.
                for (this_print_line in print_row_list)
                    mmOutputStream!!.write(this_print_line)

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
        } else
            return false
    }

    /**
     * Same connect-or-reconnect flow as initPrint but sends the drawer bytes instead of a receipt;
     * exceptions thrown by openCashDrawer arrive here and become false.
     */
    fun initDrawer(printerName: String): Boolean {
        try {
            if (mmSocket != null) {
                if (mmSocket!!.isConnected) {
                    Log.d("BT", "Connected")
                    return openCashDrawer()
                }
            }
            Log.d("BT", "Disconnected, re-connect")

            closeBluetooth()
            openBluetooth(printerName)
            return openCashDrawer()
        } catch (ex: IOException) {
            ex.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Unlike print this has no catch: a write or flush failure still closes the connection in
     * finally, then reaches initDrawer's handlers, so true means every byte was written and
     * flushed.
     */
    private fun openCashDrawer(): Boolean {
        if (mmOutputStream != null) {
            // auto open cash drawer
            val print_row_list = ArrayList<ByteArray>()
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_10)
            print_row_list.add(bytes_14)
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_00)

            try {
                for (this_print_line in print_row_list)
                    mmOutputStream!!.write(this_print_line)

                mmOutputStream!!.flush()
            } finally {
                closeBluetooth()
            }

            return true
        } else
            return false
    }

    /**
     * Greedy word wrap on single spaces measured in characters: a token starts a new line,
     * prefixed by deliminator, when the current line plus the token would exceed length. With
     * length 5 and "\n", "aa bb cc" grows to "aa bb" (2+2 ≤ 5), then 5+2 > 5 gives "aa bb\ncc".
     */
    fun wrapString(s: String, deliminator: String, length: Int): String {
        var lastdelimPos = 0
        var result = ""
        for (token in s.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // result.length minus lastdelimPos is the current line's length so far; the joining
            // space is not counted, so a line can reach length plus one.
            if (result.length - lastdelimPos + token.length > length) {
                result += deliminator + token
                // lastdelimPos marks where the new line starts, just after the deliminator, so
                // later checks measure only that line.
                lastdelimPos = result.length - token.length
            } else
                result += (if (result.isEmpty()) "" else " ") + token
        }

        return result
    }

    /**
     * Wraps character by character by GB18030 byte width, where ASCII takes one byte and common
     * Chinese characters two; a row's bytes plus one must stay within length. With length 4,
     * "abcde" keeps "abc" (3+1=4), then d makes 5 > 4, giving "abc" + deliminator + "de".
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {
        var rowStr = ""
        var tempStrLength: Int
        var result = ""

        val allChar = s.toCharArray()

        for (i in allChar.indices) {
            tempStrLength = 0
            val tempStr = rowStr + allChar[i]
            try {
                // If encoding fails the width stays 0, so with length of at least 1 the character
                // stays on the current row.
                tempStrLength = tempStr.toByteArray(charset("GB18030")).size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            if (tempStrLength + 1 > length){
                result += deliminator + allChar[i]
                // rowStr restarts with the character that overflowed, so the next measurement
                // covers only the new row.
                rowStr = allChar[i].toString()
            }
            else{
                result += allChar[i]
                rowStr += allChar[i]
            }
        }

        return result
    }

    /**
     * Wraps on line breaks, then spaces, measuring GB18030 bytes; the first row may hold length
     * bytes and every later row length2, with one byte kept for the joining space, and each line
     * of s ends its own row.
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {
        Log.d("TestWrap", "Start")
        var result = ""
        var row = ""
        var row_length2 = 0
        var row_length = 0

        var word_length = 0
        var token = ""
        var token_length = 0
        var current_line = 1
        var cur_length = length

        // With "\n" as deliminator and length and length2 both 6, "ab cd ef" builds " ab"
        // (0+2+1=3), then " ab cd" (3+2+1=6); ef needs 9 > 6, so result becomes "\n ab cd" and row
        // "ef", the sentence end appends "\nef", and the trim returns "ab cd\nef".
        var sentences : Array<String> = s.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        for (sentence: String in sentences){
            row = ""
            var words : Array<String> = sentence.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (word: String in words){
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

                // current_line counts rows already emitted, including each sentence end, so from
                // the second row on the limit switches to length2.
                if (current_line > 1)
                    cur_length = length2
                if ((row_length + word_length + 1) <= cur_length)
                    row += " " + word
                else {
                    // An empty row is not emitted, so a word overflowing at the start of a row
                    // adds no blank line.
                    if (row != "") {
                        result += deliminator + row;
                        current_line++
                        if (current_line > 1)
                            cur_length = length2
                    }

                    // A word that fits starts the new row without a leading space; only words
                    // joined onto a row get one.
                    if(word_length <= cur_length) {
                        row = word
                    }
                    else {
                        // Word is longer than a line: break it character by character
                        row = ""
                        // Characters of an over-long word fill rows of at most cur_length minus
                        // one bytes; each full row is flushed before the overflowing character
                        // starts the next, and the last partial row stays in row so later words
                        // can join it.
                        for (l in word.indices) {
                            token = word[l].toString()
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

                            Log.d("TestWrap 2", token + "(" + token_length + ")")

                            if (current_line > 1)
                                cur_length = length2
                            if ((row_length2 + token_length + 1) <= cur_length)
                                row += token
                            else {
                                // When nothing has been emitted yet the row is stored without a
                                // leading deliminator.
                                if (result == "") {
                                    result = row
                                    current_line++
                                }
                                else {
                                    result += deliminator + row
                                    current_line++
                                }

                                row = token
                            }
                        }
                    }
                }
            }

            if (result == "") {
                result = row
            }
            else
                result += deliminator + row
            current_line++
        }

        // Input with no words, such as only spaces, leaves result empty, so the original string is
        // used and then trimmed.
        if (result == "")
            result = s

        Log.d("WrapString", "AfterWrap: " + result)
        // The trim drops characters up to the space code point at both ends, removing the first
        // row's leading space and any leading or trailing deliminator made of such characters.
        return result!!.trim { it <= ' ' }
    }

    /**
     * Pads with spaces to n GB18030 bytes, so two common Chinese characters count as 4 and padding
     * to 6 adds 2 spaces; a string already n bytes or longer is returned unchanged, never
     * truncated.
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
        val pad_n = (n - text_length)
        Log.d("TEST", "PAD: " + pad_n)
        if (pad_n > 0) {
            for (i in 0 until pad_n) {
                padding_text += " "
            }
        }

        return s + padding_text
    }

    /**
     * Left-justifies s to n characters with String.format; longer text is not cut, a null s prints
     * as "null", and n must be positive for the format string to be valid.
     */
    fun padRight(s: String?, n: Int): String? {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Same as padRight but right-justifies, putting the spaces before s.
     */
    fun padLeft(s: String?, n: Int): String? {
        return String.format("%1\$" + n + "s", s)
    }

    /**
     * Stores the matching bonded device in mmDevice; every failure here is only logged, so the
     * caller learns the outcome solely through mmDevice.
     */
    private fun findBluetooth(printerName: String) {
        try {

            // From Android 12 the connect permission is needed to read bonded devices and their
            // names; without it the user is asked and the lookup is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                                thisContext,
                                Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    handlerHelper.checkPermission()
                    return
                }
            }
            val bluetoothManager: BluetoothManager =
                    thisContext.getSystemService(Activity.BLUETOOTH_SERVICE) as BluetoothManager

            mBluetoothAdapter = bluetoothManager.adapter
            if (mBluetoothAdapter == null)
            // Device doesn't support Bluetooth
                Log.d("BT", "No Adapter")

            if (!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d("BT", "Bluetooth Not Enabled")
            }

            // Only already-bonded devices are searched, and the first whose name exactly equals
            // printerName is used. With no match mmDevice keeps its previous value: null on a first
            // lookup, so that openBluetooth then fails inside its catch.
            val pairedDevices = mBluetoothAdapter!!.bondedDevices
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.name)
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

    /**
     * Looks up the device only when none is cached or its name differs, then connects with the
     * serial-port UUID and, if that connect throws IOException, retries through createRfcommSocket
     * with the argument 1; success shows only as a new mmOutputStream.
     */
    private fun openBluetooth(printerName: String) {
        if (mmDevice == null || mmDevice!!.name != printerName)
            findBluetooth(printerName)

        // The permission is checked again because findBluetooth may have returned early without
        // it, and connecting needs it from Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                            thisContext,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                handlerHelper.checkPermission()
                return
            }
        }

        try {
            Log.d("BT", "Trying Connection")

            val uuid =
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb") //Standard uuid.
            //Standard SerialPortService ID

            mmSocket = null
            // mmSocket was cleared just above, so a failed socket creation cannot leave an older
            // socket to be connected below.
            try {
                Log.d("BT", "trying connect...")
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            } catch (e: Exception) {
                Log.e("BT", "Error creating socket")
            }

            try//Create a bluetooth socket connection to the remote device.
            {
                mmSocket!!.connect() //Connect the physical Bluetooth device to this device.
                mmOutputStream = mmSocket!!.outputStream
                Log.d("BT", "Connected")
            } catch (e: IOException) {

                Log.d("BT", e.message!!)

                try {
                    Log.d("BT", "trying fallback...")

                    // createRfcommSocket is reached by reflection because it is not part of the
                    // public BluetoothDevice API; any failure here, including a missing method, is
                    // logged and leaves the previous mmOutputStream in place.
                    val m =
                        mmDevice!!.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType!!)
                    mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.outputStream

                    Log.d("BT", "Connection Established")
                    Log.d("BT", "Device Socket Established")
                } catch (e2: Exception) {
                    Log.e(
                            "BT",
                            "Couldn't establish Bluetooth connection. :$e2"
                    )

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

    /**
     * Closes the stream before the socket and keeps both references, so mmSocket.isConnected
     * reports false afterwards and the next init call reconnects.
     */
    private fun closeBluetooth() {
        Log.w("BT", "Closed Invoice")
        try {
            if (mmOutputStream != null) mmOutputStream!!.close()
            if (mmSocket != null) mmSocket!!.close()
        } catch (e: NullPointerException) {
            e.printStackTrace()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
