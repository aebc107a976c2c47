/*
 * Builds a printed invoice for one document number from the local point-of-sale database and sends
 * it as raw bytes to a paired Bluetooth printer, or sends only the drawer sequence. The public
 * entry points initPrint and initDrawer check the shared socket. If it is not connected they call
 * closeBluetooth and then openBluetooth, which calls findBluetooth only while no device is cached,
 * before handing off to print or openCashDrawer. print reads the setting, invoice and invoice_item
 * rows and appends text and control bytes to a list in paper order, then writes and flushes the
 * whole list and closes the connection, so the next call normally reconnects. The padding and
 * wrapping helpers measure text in GB18030 bytes or in chars, and the receipt's column widths come
 * from integer resources.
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
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.util.Calendar
import java.util.UUID

/**
 * One instance holds a single connection in its fields. The socket, streams and device are read
 * and replaced by every call, so overlapping calls on the same instance share one socket. The
 * context supplies resources and the Bluetooth system service; the activity is only passed on to
 * HandlerHelper.
 */
class PInvoiceBluetooth(context: Context, activity: Activity) {

    /**
     * Used for every resource lookup in this class (database name, column margins, separator line)
     * and for getSystemService in findBluetooth.
     */
    internal var thisContext: Context
    private val BT_TAG = "BT"

    /************************** GLOBAL VARIABLES **************************/

    //Bluetooth declarations
    private var mmSocket: BluetoothSocket? = null
    /**
     * Set by findBluetooth on the first paired device whose name matches. closeBluetooth does not
     * clear it and openBluetooth skips the lookup while it is non-null, so a later call with a
     * different printerName still connects to this device.
     */
    private var mmDevice: BluetoothDevice? = null
    /**
     * Assigned only after a connect succeeds. print and openCashDrawer return false without
     * sending anything while it is null. closeBluetooth closes it but does not set it back to
     * null.
     */
    private var mmOutputStream: OutputStream? = null
    private var mmInputStream: InputStream? = null
    /**
     * Filled by findBluetooth from the BluetoothManager system service; read only there.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null

    /************ ADVANCED PRINT LINES ******************/
    private val bytes_1B = byteArrayOf(0x1B)
    /**
     * Each control byte is its own one-element array so it can be added to the print list as a
     * separate chunk. What each sequence does on the printer is stated only by the comments beside
     * the places where print and openCashDrawer append them.
     */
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
    private val bytes_FA = byteArrayOf(0xFA.toByte())

    /**
     * Supplies the database opened and closed by name in print, and the permission request used by
     * findBluetooth and openBluetooth when BLUETOOTH_CONNECT is missing.
     */
    private var handlerHelper: HandlerHelper

    /***************************** METHOD FUNCTIONS *****************************/

    init {
        thisContext = context
        handlerHelper = HandlerHelper(activity, context)

    }

    /**
     * Returns what print returns, or false when anything thrown during reconnect or printing
     * reaches the catch blocks. openBluetooth handles its own failures, so a failed connection
     * shows up as print finding no output stream and returning false. On a first call,
     * mmOutputStream is still null after a failed connect, so the result is false and nothing is
     * read from the database.
     */
    fun initPrint(docNo: String, printerName: String, openDrawer: Boolean=false): Boolean{
        try{

            // After a successful print the socket has already been closed by closeBluetooth, so
            // repeated calls normally take the reconnect branch rather than this one.
            if (mmSocket != null && mmSocket!!.isConnected) {
                Log.d(BT_TAG, "Connected")
                return print(docNo, openDrawer)
            }
            else{
                Log.d(BT_TAG, "Disconnected, re-connect")
                // Closing first releases any stream and socket left from an earlier call before
                // openBluetooth replaces mmSocket and mmOutputStream.
                closeBluetooth()
                openBluetooth(printerName)
                return print(docNo, openDrawer)
            }
        }
        catch (ex: java.io.IOException) {

            // IOException is handled the same way as any other exception below: the stack trace is
            // printed and false is returned.
            ex.printStackTrace()
            return false

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * The full receipt is assembled in memory before the first write. A database, column or JSON
     * error anywhere in the assembly therefore sends nothing to the printer and ends in a catch
     * that returns false. True is returned only after every chunk is written and flushed. Both the
     * success path and the catch paths close the Bluetooth connection. Requires an open output
     * stream; without one the method returns false without opening the database.
     */
    private fun print(doc_no: String, open_drawer: Boolean): Boolean {

        if (mmOutputStream != null) {
            // Declared outside the try so both catch blocks can close whichever cursors were
            // opened before the failure.
            var setCursor: Cursor? = null
            var headerCursor: Cursor? = null
            var itemCursor: Cursor? = null
            try {

                // The database is looked up by a name from string resources. Every query below
                // checks it for null. With no database the receipt still prints an empty stall
                // name, the Invoice heading, the printed-on line and the cut sequence, and print
                // returns true.
                var posDB = handlerHelper.getDatabase(thisContext.resources.getString(R.string.pos_db))

                // Each chunk is written in list order, so the position of each add is its position
                // on the paper. A control chunk must sit directly before the text it applies to.
                var print_row_list = ArrayList<ByteArray>()
                // Scratch string reused for every padded field before it is encoded and added.
                var msg = ""

                Log.d(BT_TAG, "Device Printing Started")

                /********** Setting Stall Data *******/
                var stall_name = ""
                // These defaults stay in force when the setting table has no row. In that case the
                // service charge line is skipped and the tax line shows 0%.
                var stall_address = ""
                var service_charge_apply = "NO"
                var service_charge_percentage = 0
                var tax_percentage = 0
                var header_text = ""

                //Get Stall Settings
                setCursor = null

                // Selects every row of setting, but only the first row is read below.
                if (posDB != null) {
                    setCursor = posDB.getData("select * from setting")
                }

                if (setCursor != null) {
                    if (setCursor.count > 0) {

                        if (setCursor.moveToFirst()) {
                            // Every column is looked up with getColumnIndexOrThrow. If any one of
                            // these names is missing from the table, an exception ends print with
                            // false, even when the value is held only in a local variable here.
                            val device_id = setCursor.getString(setCursor.getColumnIndexOrThrow("DEVICE_ID"))
                            val stall_id = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_ID"))
                            stall_name = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_NAME"))
                            stall_address = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_ADDRESS"))
                            val stall_contact_no = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_CONTACT"))
                            val stall_email = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_EMAIL"))
                            val stall_reg_no = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_REGISTRATION_NO"))
                            service_charge_apply = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                            val tmp_sc_percentage = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE"));
                            // Percentages are stored as text, parsed as doubles and truncated to
                            // whole numbers for the labels. For example, "7.5" becomes 7.5 and
                            // then 7, so the label reads "Service Charge (7%)". Text that does not
                            // parse as a number throws and ends print with false.
                            val sc_percentage_double = tmp_sc_percentage.toDouble()
                            service_charge_percentage = sc_percentage_double.toInt()
                            val tmp_tax_percentage = setCursor.getString(setCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE"));
                            val tex_percentage_double = tmp_tax_percentage.toDouble()
                            tax_percentage = tex_percentage_double.toInt()
                        }

                    }
                    // Closed as soon as the settings are copied out, before the next query opens
                    // another cursor.
                    setCursor.close()
                }
                /***********************************/

                //Receipt Header
                print_row_list.add(("\n").toByteArray(charset("GB18030"))) //New line Tag
                // From here each formatting change is added as three chunks that the printer
                // receives back to back: the 0x1B byte, a one-character string, then a parameter
                // byte. All text is encoded as GB18030, which keeps plain ASCII as single bytes
                // and lets Chinese names print. Each block that changes style or alignment ends by
                // switching back, so later lines start left-aligned and at normal size.
                print_row_list.add(bytes_1B) //Centered text
                print_row_list.add(("a").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_1B) //Double MH without bold
                print_row_list.add(("!").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_39)
                print_row_list.add(stall_name.toByteArray(charset("GB18030")))

                print_row_list.add(bytes_1B) //Back to single MH
                print_row_list.add(("!").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)
                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_1B) //Align left
                print_row_list.add(("a").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)

                // The address block, including its centring and the extra blank line, is added
                // only when an address is set.
                if (stall_address != "") {
                    print_row_list.add(bytes_1B) //Centered text
                    print_row_list.add(("a").toByteArray(charset("GB18030")))
                    print_row_list.add(bytes_01)
                    // The delimiter here is a backslash followed by n, written as two characters
                    // in the stored text, and Kotlin's split(String) matches it literally. A
                    // stored value "Lot 1\nJalan 2" with those two literal characters prints as
                    // two centred lines. A real line-break character in the address is not split
                    // on.
                    val address_array = stall_address.split("\\n")
                    // The loop variable shadows the outer stall_address. Each piece is printed on
                    // its own line.
                    for (stall_address in address_array) {
                        print_row_list.add((stall_address).toByteArray(charset("GB18030")))
                        print_row_list.add(("\n").toByteArray(charset("GB18030")))
                    }
                    print_row_list.add(bytes_1B) //Align left
                    print_row_list.add(("a").toByteArray(charset("GB18030")))
                    print_row_list.add(bytes_00)
                    print_row_list.add(("\n").toByteArray(charset("GB18030")))
                }

                print_row_list.add(bytes_1B) //Centered text
                print_row_list.add(("a").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_1B)
                print_row_list.add("!".toByteArray(charset("GB18030")))
                print_row_list.add(bytes_39)
                // header_text starts empty and nothing above assigns it, so this branch sets the
                // heading to Invoice.
                if (header_text == "") {
                    header_text = "Invoice"
                }
                print_row_list.add(("" + header_text).toByteArray(charset("GB18030")))
                print_row_list.add(bytes_1B)
                print_row_list.add(("!").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00)
                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                print_row_list.add(("\n").toByteArray(charset("GB18030")))

                print_row_list.add(bytes_1B) //Align left
                print_row_list.add(("a").toByteArray(charset("GB18030")))
                print_row_list.add(bytes_00) //Left align

                /*****************Sales Section****************/
                //Escape quotes so the document number stays a literal in the query
                val safe_doc_no = doc_no.replace("'", "''")
                // The escaped number is used both here against invoice.DOC_NO and later against
                // invoice_item.HEADER_DOC_NO, so the header and its items are matched on the same
                // value.
                var filter = "DOC_NO = '" + safe_doc_no + "' "

                headerCursor = null

                if ((posDB != null)) {
                    // Only the first matching row is printed if several invoices share a DOC_NO.
                    headerCursor = posDB.getData("select * from invoice where " + filter)
                }

                if (headerCursor != null)   {
                    // When no invoice matches, the whole body through the cashless section is
                    // skipped. The slip still carries the stall header, the printed-on time and
                    // the cut, and print returns true.
                    if (headerCursor.getCount() > 0) {
                        if (headerCursor.moveToFirst()) {

                            val status = headerCursor.getString(headerCursor.getColumnIndexOrThrow("STATUS"))
                            // Only the exact text REJECTED adds the enlarged banner. Any other
                            // status prints the invoice without a status line.
                            if (status == "REJECTED") {
                                //Sales Order Header
                                print_row_list.add(bytes_1B) //Centered text
                                print_row_list.add(("a").toByteArray(charset("GB18030")))
                                print_row_list.add(bytes_01)
                                print_row_list.add(bytes_1B) //Double MH without bold
                                print_row_list.add(("!").toByteArray(charset("GB18030")))
                                print_row_list.add(bytes_39)
                                print_row_list.add("[Rejected]".toByteArray(charset("GB18030")))
                                print_row_list.add(bytes_1B) //Back to normal
                                print_row_list.add(("!").toByteArray(charset("GB18030")))
                                print_row_list.add(bytes_00)
                                print_row_list.add(bytes_1B) //Align left
                                print_row_list.add(("a").toByteArray(charset("GB18030")))
                                print_row_list.add(bytes_00) //Left align
                                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                            }

                            // Two-column header rows: a label padded to margin_left_1 chars and a
                            // value padded to margin_right_1 chars. String.format pads but never
                            // cuts, so a longer value pushes past the column. If margin_left_1
                            // were 12, "Order No" would get 4 trailing spaces.
                            msg = padRight("Order No", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            // padRight counts UTF-16 chars, not printer bytes, so a value
                            // containing two-byte GB18030 characters takes more paper width than
                            // this padding assumes.
                            msg = padRight(": " + headerCursor.getString(headerCursor.getColumnIndexOrThrow("DOC_NO")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = padRight("Date", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + headerCursor.getString(headerCursor.getColumnIndexOrThrow("DOC_DATE")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            // The Table Tag row shows the TABLE_BUZZER column.
                            msg = padRight("Table Tag", thisContext.resources.getInteger(R.integer.margin_left_1))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padRight(": " + headerCursor.getString(headerCursor.getColumnIndexOrThrow("TABLE_BUZZER")), thisContext.resources.getInteger(R.integer.margin_right_1))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            /***** Print Product Header *****/
                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            // Product header: the name column is left-justified to margin_left_3,
                            // while Qty and Amt use padLeft so the figures below them end at the
                            // right edge of their columns.
                            msg = padRight("Product", thisContext.resources.getInteger(R.integer.margin_left_3))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padLeft("Qty", thisContext.resources.getInteger(R.integer.margin_center_3))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padLeft("Amt", thisContext.resources.getInteger(R.integer.margin_right_3))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            /***** Print Product Details *****/
                            filter = "HEADER_DOC_NO = '" + safe_doc_no + "' "

                            itemCursor = null

                            if ((posDB != null)) {
                                // All item rows of the invoice, in the order the query returns
                                // them.
                                itemCursor = posDB.getData("select * from invoice_item where " + filter)
                            }

                            // There is no count check here. An invoice with no items makes
                            // moveToFirst return false, so no item lines print, and the cursor is
                            // still closed below.
                            if (itemCursor != null)   {


                                if (itemCursor.moveToFirst()) {

                                    do {

                                        // The name is wrapped by wrapStringUnicode so that each
                                        // piece stays under margin_left_3 GB18030 bytes. It is
                                        // then split back into the lines that were produced.
                                        var product_name = itemCursor.getString(itemCursor.getColumnIndexOrThrow("PRODUCT_NAME"))

                                        /** Wrapping Product Name if Longer **/

                                        product_name = wrapStringUnicode(product_name, "\n", thisContext.resources.getInteger(R.integer.margin_left_3))

                                        // A mutable list so each piece can be trimmed in place.
                                        // Pieces that are empty after trimming are skipped, so
                                        // stray spaces at a wrap point do not produce blank rows.
                                        var split_product_name = product_name.split("\n").toMutableList()
                                        // Quantity and amount are printed only beside the first
                                        // non-empty piece. For a name wrapped into "Nasi Lemak
                                        // Spe" and "cial", the figures sit on the first row and
                                        // "cial" is printed alone below it.
                                        var right_side_printed = false
                                        for (i in 0..split_product_name.size - 1) {
                                            split_product_name[i] = split_product_name[i].trim()
                                            if (split_product_name[i] != "") {
                                                // padRightChinese pads by GB18030 byte count. A
                                                // two-byte character therefore uses two columns of
                                                // the margin, which keeps the quantity column
                                                // aligned after mixed-script names.
                                                msg = padRightChinese(split_product_name[i], thisContext.resources.getInteger(R.integer.margin_left_3))
                                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                                if (!right_side_printed) {
                                                    right_side_printed = true
                                                    // String.format uses the default locale. A quantity
                                                    // of 2.0 prints as "2.000" and an amount of 12.5
                                                    // prints as "12.50", right-justified into their
                                                    // columns.
                                                    msg = String.format("%.3f", itemCursor.getDouble(itemCursor.getColumnIndexOrThrow("TOTAL_QUANTITY")))
                                                    msg = padLeft(msg, thisContext.resources.getInteger(R.integer.margin_center_3))
                                                    print_row_list.add(msg.toByteArray(charset("GB18030")))
                                                    msg = String.format("%.2f", itemCursor.getDouble(itemCursor.getColumnIndexOrThrow("FINAL_AMOUNT")))
                                                    msg = padLeft(msg, thisContext.resources.getInteger(R.integer.margin_right_3))
                                                    print_row_list.add(msg.toByteArray(charset("GB18030")))
                                                }
                                                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                            }
                                        }

                                        /***************************************** Variation Printing *****************************************/

                                        //Variation
                                        var variationListStr = itemCursor.getString(itemCursor.getColumnIndexOrThrow("VARIATION_LIST"))


                                        //Convert to Variation JSONArray
                                        val variation_list = JSONArray(variationListStr)

                                        // VARIATION_LIST must parse as a JSON array. An empty
                                        // string or any text that is not an array makes the
                                        // JSONArray constructor throw, which ends print with
                                        // false. "[]" is accepted, and this loop then runs zero
                                        // times.
                                        val variation_list_length = variation_list.length()

                                        //Loop through Variation List JSONArray
                                        for (i in 0..(variation_list_length - 1)) {

                                            // Each variation needs both keys, because getString
                                            // throws when a key is absent. {"var_name":"Less
                                            // Sugar","var_quantity":"2"} prints as "*Less Sugar
                                            // X2".
                                            val variation_object = variation_list.getJSONObject(i)
                                            var var_name = "*" + variation_object.getString("var_name") + " X" + variation_object.getString("var_quantity") //Format naming

                                            var_name = wrapStringUnicode(var_name, "\n", thisContext.resources.getInteger(R.integer.margin_left_3))

                                            // The inner loop variable i shadows the outer loop's
                                            // i. The pieces are trimmed but, unlike the product
                                            // name, empty pieces are still printed as padded blank
                                            // rows.
                                            var split_var_name = var_name.split("\n").toMutableList()

                                            for (i in 0..split_var_name.size - 1) {
                                                split_var_name[i] = split_var_name[i].trim()
                                                msg = padRightChinese(split_var_name[i], thisContext.resources.getInteger(R.integer.margin_left_3))
                                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                            }

                                        }


                                        //Product Remark
                                        if (itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK")) != "") {

                                            // A non-empty remark prints after the variations with
                                            // a leading asterisk. It is wrapped and split the same
                                            // way as the name, reusing the split_product_name
                                            // list.
                                            msg = "*" + itemCursor.getString(itemCursor.getColumnIndexOrThrow("REMARK"))

                                            /** Wrapping Remark if Longer **/
                                            msg = wrapStringUnicode(msg, "\n", thisContext.resources.getInteger(R.integer.margin_left_3))

                                            split_product_name = msg.split("\n").toMutableList()
                                            for (i in 0..split_product_name.size - 1) {
                                                split_product_name[i] = split_product_name[i].trim()
                                                msg = padRightChinese(split_product_name[i], thisContext.resources.getInteger(R.integer.margin_left_3))
                                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                            }
                                        }

                                        // A blank line separates each item from the next one.
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                    } while (itemCursor.moveToNext())
                                }

                                itemCursor.close()
                            }

                            // The totals block switches to the margin_left_2 and margin_right_2
                            // widths: label on the left, amount right-justified on the right.
                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = padRight("Subtotal", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            // All totals are read as doubles from the invoice row and shown with
                            // two decimals. No amount is recomputed here; the values print as
                            // stored.
                            val total_before_discount = headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("BEFORE_DISCOUNT_AMOUNT"))
                            msg = padLeft(String.format("%.2f", total_before_discount), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = padRight("Discount", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            var discount_amount = headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("DISCOUNT_AMOUNT"))
                            msg = padLeft(String.format("%.2f", discount_amount), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            // Shown only when the setting's STALL_SC_APPLIED is exactly YES. The
                            // percentage in the label is the truncated whole number computed from
                            // the settings.
                            if (service_charge_apply == "YES") {
                                msg = padRight("Service Charge (" + service_charge_percentage + "%)", thisContext.resources.getInteger(R.integer.margin_left_2))
                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                var service_charge_amount = headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("SERVICE_CHARGE_AMOUNT"))
                                msg = padLeft(String.format("%.2f", service_charge_amount), thisContext.resources.getInteger(R.integer.margin_right_2))
                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                print_row_list.add(("\n").toByteArray(charset("GB18030")))
                            }

                            // The tax line is printed whenever the invoice row is found, even at
                            // 0%. The amount comes from the column named TAX_MOUNT.
                            msg = padRight("Tax (" + tax_percentage + "%)", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            var tax_amount = headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("TAX_MOUNT"))
                            msg = padLeft(String.format("%.2f", tax_amount), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = padRight("Total", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padLeft(String.format("%.2f", headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("TOTAL_AMOUNT"))), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            // Rounding and the rounded total follow the unrounded total, each as a
                            // separate stored column.
                            msg = padRight("Rounding", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padLeft(String.format("%.2f", headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("ROUNDING_AMOUNT"))), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = padRight("Total (Rounded)", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            msg = padLeft(String.format("%.2f", headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("TOTAL_AMOUNT_ROUNDED"))), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            /***************** Voucher Recap ***********************/
                            var voucher_list_recap = HashMap<String, Double>()
                            // Payment lines are gathered in one pass over PAYMENT_MODE_JSON.
                            // Vouchers are summed per voucher_type in the map. cash_type and
                            // cash_amount hold a single label and amount, and each CASH or
                            // CASHLESS entry overwrites them, so only the last such entry gets a
                            // line in the recap.
                            var cash_type = ""
                            var cash_amount = ""

                            // Each payment object must carry all five keys read below, because
                            // getString throws when a key is missing, which ends print with false.
                            val payment_mode_list_string = headerCursor.getString(headerCursor.getColumnIndexOrThrow("PAYMENT_MODE_JSON"))
                            val payment_mode_list = JSONArray(payment_mode_list_string)
                            val payment_mode_list_length = payment_mode_list.length()
                            for (i in 0..(payment_mode_list_length - 1)) {

                                val pay_obj = payment_mode_list.getJSONObject(i)

                                val payment_type = pay_obj.getString("payment_type")
                                val payment_cashless_type = pay_obj.getString("payment_cashless_type")
                                val payment_info_list_str = pay_obj.getString("payment_info_list")
                                val payment_name = pay_obj.getString("payment_name")
                                var payment_amount = pay_obj.getString("payment_amount")

                                // The cash line uses the entry's own payment_name as its label.
                                // Its amount is parsed and reformatted to two decimals, so "10.5"
                                // prints as "10.50".
                                if (payment_type == "CASH") {
                                    cash_type = payment_name
                                    cash_amount = String.format("%.2f", payment_amount.toDouble())

                                } else if (payment_type == "CASHLESS") {

                                    //Payment Type Cashless (Card or E-Wallet)
                                    var payment_info_list: JSONArray? = JSONArray()
                                    // The array is read only when the raw string is non-empty.
                                    // With an empty string the list stays empty, and
                                    // getJSONObject(0) below throws for a cashless entry, ending
                                    // print with false.
                                    if (payment_info_list_str != "") {
                                        payment_info_list = pay_obj.getJSONArray("payment_info_list")
                                    }

                                    var card_name = ""
                                    // The label defaults to Card and is replaced by card_type_name
                                    // when that key is present.
                                    if (payment_cashless_type == "CARD") {
                                        card_name = "Card"

                                        // Only the first info object is consulted for the label.
                                        val payment_info_obj = payment_info_list!!.getJSONObject(0)
                                        if (payment_info_obj.has("card_type_name")) {
                                            card_name = payment_info_obj.getString("card_type_name")
                                        }

                                    } else {
                                        // Any cashless type other than CARD is labelled as an
                                        // e-wallet here, with product_brand replacing the default
                                        // when present.
                                        card_name = "E-Wallet"

                                        val payment_info_obj = payment_info_list!!.getJSONObject(0)
                                        if (payment_info_obj.has("product_brand")) {
                                            card_name = payment_info_obj.getString("product_brand")
                                        }
                                    }

                                    // The label and amount overwrite whatever an earlier cash or
                                    // cashless entry stored.
                                    cash_type = card_name
                                    cash_amount = String.format("%.2f", payment_amount.toDouble())
                                } else {

                                    // Any payment_type other than CASH or CASHLESS is handled as a
                                    // list of vouchers. Each info entry needs voucher_type and
                                    // voucher_amount, with the amount given as text that parses to
                                    // a double.
                                    var payment_info_list: JSONArray? = JSONArray()
                                    if (payment_info_list_str != "") {
                                        payment_info_list = pay_obj.getJSONArray("payment_info_list")
                                    }

                                    val payment_info_list_length = payment_info_list!!.length()
                                    for (v in 0..(payment_info_list_length - 1)) {
                                        val payment_voucher_obj = payment_info_list.getJSONObject(v)
                                        val voucher_type = payment_voucher_obj.getString("voucher_type")
                                        val voucher_amount = payment_voucher_obj.getString("voucher_amount").toDouble()

                                        var voucher_amount_total = voucher_amount
                                        // Vouchers of the same type are summed. Entries A 5.00, A
                                        // 3.00 and B 2.00 leave A at 8.00 and B at 2.00.
                                        if (voucher_list_recap.containsKey(voucher_type)) {

                                            voucher_amount_total = voucher_list_recap.get(voucher_type)!! + voucher_amount
                                            voucher_list_recap[voucher_type] = voucher_amount_total
                                        } else {
                                            voucher_list_recap.put(voucher_type, voucher_amount)
                                        }


                                    }

                                }

                            }

                            // HashMap iteration order does not follow insertion order, so voucher
                            // lines may print in any order.
                            for (v in voucher_list_recap.entries) {
                                msg = padRight(v.key, thisContext.resources.getInteger(R.integer.margin_left_2))
                                print_row_list.add(msg.toByteArray(charset("GB18030")))

                                msg = String.format("%.2f", v.value)
                                msg = padLeft(msg, thisContext.resources.getInteger(R.integer.margin_right_2))
                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            }

                            //Print Cash if Exists
                            if (cash_type != "") {


                                // Printed only when a cash or cashless entry set a non-empty
                                // label. An entry whose payment_name is empty leaves cash_type
                                // empty and prints no line.
                                msg = padRight(cash_type, thisContext.resources.getInteger(R.integer.margin_left_2))
                                print_row_list.add(msg.toByteArray(charset("GB18030")))

                                msg = padLeft(cash_amount, thisContext.resources.getInteger(R.integer.margin_right_2))
                                print_row_list.add(msg.toByteArray(charset("GB18030")))
                                print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            }

                            // The change line is printed whenever the invoice row is found, taken
                            // from the stored CHANGE_AMOUNT.
                            msg = padRight("Change", thisContext.resources.getInteger(R.integer.margin_left_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))

                            var change_amount = headerCursor.getDouble(headerCursor.getColumnIndexOrThrow("CHANGE_AMOUNT"))
                            msg = padLeft(String.format("%.2f", change_amount), thisContext.resources.getInteger(R.integer.margin_right_2))
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            msg = thisContext.resources.getString(R.string.seperator_line)
                            print_row_list.add(msg.toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                            /********************** Cashless Transaction Data **********************/
                            for (i in 0..(payment_mode_list_length - 1)) {

                                // A second pass over the same payment list. Every CASHLESS entry
                                // gets its own block, with its own heading, separators and a
                                // no-signature notice.
                                val pay_obj = payment_mode_list.getJSONObject(i)

                                val payment_type = pay_obj.getString("payment_type")
                                if (payment_type == "CASHLESS") {

                                    //Adding New Line
                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                    print_row_list.add(bytes_1B) //Centered
                                    print_row_list.add("a".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_01)

                                    print_row_list.add(bytes_1B) //Bold
                                    print_row_list.add("!".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_08)

                                    // The heading is centred and in the style commented as Bold;
                                    // the block then switches back to normal left-aligned text.
                                    msg = "- Cashless Txn Information -"
                                    print_row_list.add(msg.toByteArray(charset("GB18030")))

                                    print_row_list.add(bytes_1B) //Back to normal
                                    print_row_list.add("!".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_00)

                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_1B) //Align left
                                    print_row_list.add("a".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_00)


                                    msg = thisContext.resources.getString(R.string.seperator_line)
                                    print_row_list.add(msg.toByteArray(charset("GB18030")))
                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))


                                    // Details are printed only for the exact types CARD and
                                    // E_WALLET. Any other cashless type still gets the heading,
                                    // separators and notice, but no detail rows.
                                    if (pay_obj.getString("payment_cashless_type") == "CARD") {

                                        // The card block needs every key it reads, both on the
                                        // payment object and on the first info object. Any missing
                                        // key throws and ends print with false.
                                        val pay_info_obj = pay_obj.getJSONArray("payment_info_list").getJSONObject(0)

                                        msg = padRight("Date & Time", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_obj.getString("payment_datetime"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Batch Number", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("batch_number"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Host", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("host_no"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("MID", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("merchant_id"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("TID", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("terminal_id"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Type", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        // The transaction type is fixed text, not read from the
                                        // data.
                                        msg = padRight(": SALE", thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Card Name", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("card_type_name"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Card Number", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("card_number"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Card Expiry", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("expiry_date"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Appr Code", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("approval_code"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Rref Number", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("rrn"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Trace", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("transaction_trace"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Appl Aid", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("aid"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Appl Crypt", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("tc"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        //Adding New Line
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Amount", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        // The amount is printed exactly as stored in the JSON,
                                        // without the two-decimal formatting used in the totals.
                                        // "10.5" prints as "10.5".
                                        msg = padRight(": " + pay_obj.getString("payment_amount"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))


                                        // An empty label padded to the label width puts the status
                                        // under the value column. The two leading spaces line it
                                        // up with the text that follows ": " above.
                                        msg = padRight("", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight("  " + pay_obj.getString("payment_status"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                    } else if (pay_obj.getString("payment_cashless_type") == "E_WALLET") {

                                        // E-wallet details come from the first info object. Only
                                        // product_brand is optional; every other key read here
                                        // must be present.
                                        val pay_info_obj = pay_obj.getJSONArray("payment_info_list").getJSONObject(0)

                                        msg = padRight("Date & Time", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_obj.getString("payment_datetime"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Batch Number", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("batch_number"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Host", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("host_no"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("MID", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("merchant_id"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("TID", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("terminal_id"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        msg = padRight("Type", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": SALE", thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        // The e-wallet name row appears only when product_brand
                                        // exists, matching the optional label used in the payment
                                        // recap.
                                        if (pay_info_obj.has("product_brand")) {
                                        msg = padRight("EWALLET Name", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("product_brand"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                        }

                                        msg = padRight("Trace", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_info_obj.getString("transaction_trace"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))


                                        msg = padRight("Amount", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight(": " + pay_obj.getString("payment_amount"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))


                                        msg = padRight("", thisContext.resources.getInteger(R.integer.margin_left_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        msg = padRight("  " + pay_obj.getString("payment_status"), thisContext.resources.getInteger(R.integer.margin_right_1))
                                        print_row_list.add(msg.toByteArray(charset("GB18030")))
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                        //Adding New Line
                                        print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                    }

                                    // The separator and blank lines close the detail section
                                    // before the notice.
                                    msg = thisContext.resources.getString(R.string.seperator_line)
                                    print_row_list.add(msg.toByteArray(charset("GB18030")))
                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))


                                    print_row_list.add(bytes_1B) //Centered
                                    print_row_list.add("a".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_01)

                                    print_row_list.add(bytes_1B) //Bold
                                    print_row_list.add("!".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_08)

                                    // This notice is added for every cashless entry, whatever its
                                    // type.
                                    msg = "No Signature Required"
                                    print_row_list.add(msg.toByteArray(charset("GB18030")))

                                    print_row_list.add(bytes_1B) //Back to normal
                                    print_row_list.add("!".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_00)

                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_1B) //Align left
                                    print_row_list.add("a".toByteArray(charset("GB18030")))
                                    print_row_list.add(bytes_00)


                                    msg = thisContext.resources.getString(R.string.seperator_line)
                                    print_row_list.add(msg.toByteArray(charset("GB18030")))
                                    print_row_list.add(("\n").toByteArray(charset("GB18030")))

                                }
                            }

                            // Two blank lines end the invoice body before the footer.
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))
                            print_row_list.add(("\n").toByteArray(charset("GB18030")))

                        } // close: if (headerCursor.moveToFirst())
                    }// close: if (headerCursor.getCount() > 0)
                    // The header cursor is closed here. The database is then closed by name,
                    // before the footer, because the printed-on line and the cut need no data.
                    headerCursor.close()
                }// close: if (headerCursor != null)

                /** Closing Database **/
                handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))

                //Printed On
                val c = Calendar.getInstance()
                // The printed-on stamp uses the device's current time and default time zone, not
                // any date stored with the invoice.
                val yr = c.get(Calendar.YEAR)
                // Calendar months count from zero, hence mon + 1 below. January is 0 and prints as
                // "01".
                val mon = c.get(Calendar.MONTH)
                val dy = c.get(Calendar.DAY_OF_MONTH)
                val hr = c.get(Calendar.HOUR_OF_DAY)
                val min = c.get(Calendar.MINUTE)
                val sec = c.get(Calendar.SECOND)

                var this_time_stamp = ""

                // Every part is zero-padded to two digits. Hour 9, minute 5, second 7 give
                // "09:05:07", and the string keeps a trailing space.
                this_time_stamp = (yr.toString() + "-" + String.format("%02d", mon + 1)+ "-" + String.format("%02d", dy)) + " "
                this_time_stamp = this_time_stamp  + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " "

                print_row_list.add(("Printed on: ").toByteArray(charset("GB18030")))
                print_row_list.add(this_time_stamp.toByteArray(charset("GB18030")))
                print_row_list.add(("\n").toByteArray(charset("GB18030")))

                msg = ""
                // Adds three empty lines after the timestamp as one chunk.
                for (i in 1..3) {
                    msg += "\n"
                }
                print_row_list.add(msg.toByteArray(charset("GB18030")))

                print_row_list.add(bytes_00)

                //Cut paper
                print_row_list.add(bytes_1D)
                // The bytes commented as Cut paper are appended after the footer, so the cut comes
                // after all printed text.
                print_row_list.add(bytes_56)
                print_row_list.add(bytes_01)
                print_row_list.add(bytes_00)

                //Open Drawer
                if (open_drawer) {
                    // The same six-byte sequence that openCashDrawer sends, added after the cut
                    // only when the caller asks for the drawer.
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_10) //Drawer Kick
                    print_row_list.add(bytes_14)
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_00)
                    print_row_list.add(bytes_00)
                }

                // Chunks go to the socket in list order. An IOException partway through leaves the
                // earlier chunks already sent and is handled by the generic catch.
                for (this_print_line in print_row_list) {
                    mmOutputStream!!.write(this_print_line)
                }
                // The flush happens before closeBluetooth, so buffered bytes are pushed before the
                // stream and socket are closed.
                mmOutputStream!!.flush()

                //Close Bluetooth
                closeBluetooth()

                // True means the bytes were written and flushed. A document that was not found
                // still returns true, because only the header and footer were sent.
                return true

            } catch (e: NullPointerException) {
                // Both catch blocks do the same cleanup: they close any open cursors, close the
                // database by name, close the connection and return false.
                e.printStackTrace()
                setCursor?.close()
                headerCursor?.close()
                itemCursor?.close()
                handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))
                closeBluetooth()
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                setCursor?.close()
                headerCursor?.close()
                itemCursor?.close()
                handlerHelper.closeDatabase(thisContext.resources.getString(R.string.pos_db))
                closeBluetooth()
                return false
            }
        }
        // Reached only when there is no output stream. Nothing was read or sent.
        return false
    }

    /**
     * Same connect-or-reuse logic as initPrint, but hands off to openCashDrawer and sends no
     * receipt.
     */
    fun initDrawer(printerName: String): Boolean {

        try{

            // A socket left open by an earlier drawer call that failed partway is reused here.
            // After a successful call it has already been closed.
            if (mmSocket != null && mmSocket!!.isConnected) {
                Log.d(BT_TAG, "Connected")
                return openCashDrawer()
            }
            else{
                Log.d(BT_TAG, "Disconnected, re-connect")
                closeBluetooth()
                openBluetooth(printerName)
                return openCashDrawer()
            }
        }
        catch (ex: java.io.IOException) {

            // Any exception, including one thrown by openCashDrawer's writes, is reported only
            // through the false result and the printed stack trace.
            ex.printStackTrace()
            return false

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Sends only the drawer sequence, with no text and no cut. It needs an open output stream and
     * returns false when there is none. If a write throws, the exception goes to initDrawer's
     * catch, and closeBluetooth is not called on that path.
     */
    private fun openCashDrawer(): Boolean {
        if (mmOutputStream != null) {
            val print_row_list = ArrayList<ByteArray>()
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_10) //Drawer Kick
            print_row_list.add(bytes_14)
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_00)
            print_row_list.add(bytes_00)
            for (this_print_line in print_row_list) {
                mmOutputStream!!.write(this_print_line)
            }
            mmOutputStream!!.flush()

            // Closed after the flush, so a later call reconnects.
            closeBluetooth()

            return true

        }
        return false
    }


    /***************************** GENERAL FUNCTIONS && ROUTINES ************************************/

    fun wrapString(s: String, deliminator: String, length: Int): String {


        // Word-wraps on single spaces, counting chars rather than bytes, and puts deliminator
        // before a word when the current line plus that word exceeds length. The joining space is
        // not part of the test. With "aa bb cc" and length 5, "aa bb" has 5 chars, and adding "cc"
        // (5 + 2 = 7) goes over, so the result is "aa bb", then the deliminator, then "cc".
        var result = ""

        // Index in result where the current line starts. After a break it points at the first char
        // of the word that started the new line.
        var lastdelimPos = 0


        // Consecutive spaces produce empty tokens that each add a single space. Only trailing
        // empty tokens are dropped.
        val sArray = s.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()

        for (token in sArray) {

            // The length of the current line is measured from lastdelimPos to the end of result.
            if ((result.length - lastdelimPos) + token.length > length) {
                result += deliminator + token
                lastdelimPos = result.length - token.length
            } else {
                result += (if (result.isEmpty()) "" else " ") + token
            }

        }

        return result

    }

    /**
     * Wraps char by char using the GB18030 byte length of the current row plus the next char. The
     * + 1 in the test keeps each row at most length − 1 bytes. With length 5 and "ABCDEFG", "ABCD"
     * plus "E" would be 5 + 1 = 6 > 5, so the result is "ABCD", the deliminator, then "EFG". A
     * two-byte character counts twice. With length 1 or less, even the first char gets a
     * deliminator before it, leaving an empty first piece.
     */
    fun wrapStringUnicode(s: String, deliminator: String, length: Int): String {


        var result = ""
        var row_str = ""

        // Iterates UTF-16 units, so a character outside the Basic Multilingual Plane is handled as
        // two separate units.
        val allChar = s.toCharArray()

        for (i in allChar.indices) {

            // row_str tracks only the current row, so each test measures the candidate row rather
            // than the whole result.
            val temp_str = row_str + allChar[i]
            var temp_str_length = 0
            try {
                val utf8Bytes = temp_str.toByteArray(charset("GB18030"))
                // If encoding fails the measured length stays 0, and the char is appended without
                // a break.
                temp_str_length = utf8Bytes!!.size
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // On a break, the char that caused it starts the next row.
            if (temp_str_length + 1 > length) {
                result += deliminator + allChar[i]
                row_str = allChar[i].toString()
            } else {

                result += allChar[i]
                row_str += allChar[i]
            }

        }

        return result

    }

    /**
     * Word-wraps each line of s by GB18030 byte length. The first output row is limited to length
     * and later rows to length2. A word longer than the limit is split char by char. Each input
     * line ends with a break. The result is trimmed, which removes the leading deliminator and
     * space produced on the first break only when the deliminator is whitespace. With "ab cd ef",
     * "\n", 6 and 6, the rows are built as " ab cd" then "ef", and after the trim the result is
     * "ab cd", a line break, then "ef".
     */
    fun wrapStringChinese(s: String, deliminator: String, length: Int, length2: Int): String {

        Log.d("TestWrap", "Start")

        var result = ""


        // Byte lengths are kept across iterations. If an encoding call fails, the value from the
        // previous measurement is used.
        var token_length = 0
        var word_length = 0
        var row_length = 0
        var row_length2 = 0

        // Counts output rows so far. Once it passes 1, split_length switches to length2 for the
        // rest of the text, across input lines as well.
        var current_line = 1
        var split_length = length

        // Only trailing empty lines are dropped. An empty line in the middle still produces a
        // break.
        val sArray = s.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()


        for (sentence in sArray) {


            var current_row = ""

            // Words are split on single spaces. Each word that fits is added with a leading space,
            // so the first word of a row also starts with a space.
            val word_array = sentence.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()

            for (word in word_array) {

                try {
                    // Byte lengths of the word and of the current row are measured fresh for each
                    // word.
                    var utf8Bytes = word.toByteArray(charset("GB18030"))
                    word_length = utf8Bytes!!.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                try {
                    var utf8Bytes_row = current_row.toByteArray(charset("GB18030"))
                    row_length = utf8Bytes_row!!.size
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                if (current_line > 1) {
                    split_length = length2
                }


                // The + 1 reserves one byte for the joining space. A row of 3 bytes and a 2-byte
                // word fit a limit of 6 exactly.
                if (row_length + word_length + 1 <= split_length) {
                    current_row += " " + word
                } else {
                    // The finished row is flushed only when it has content, so a long first word
                    // does not produce an empty row before it.
                    if (current_row != "") {
                        result += deliminator + current_row
                        current_line += 1
                        if (current_line > 1) {
                            split_length = length2
                        }
                    }

                    // A word within the limit starts a new row as is. Only a word longer than the
                    // row is split by characters.
                    if (word_length <= split_length) {
                        current_row = "" + word
                    } else {

                        //Split by character if full word > row length
                        current_row = ""

                        // Each char is measured in GB18030 bytes and added while the row stays
                        // under the limit. When a char does not fit, the row is flushed and the
                        // char starts the next row.
                        for (l in 0..(word.length - 1)) {

                            val token = word[l].toString()
                            try {

                                var utf8Bytes_token = token.toByteArray(charset("GB18030"))
                                token_length = utf8Bytes_token!!.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            try {
                                var utf8Bytes_row2 = current_row.toByteArray(charset("GB18030"))
                                row_length2 = utf8Bytes_row2!!.size
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                            Log.d("TestWrap 2", token + "(" + token_length + ")")

                            if (current_line > 1) {
                                split_length = length2
                            }

                            // The same + 1 reserve is used as in the word test, so rows built from
                            // a split word also stay at most split_length − 1 bytes.
                            if (row_length2 + token_length + 1 <= split_length) {
                                current_row += token
                            } else {
                                // When nothing has been output yet, the row is placed without a
                                // deliminator in front of it.
                                if (result == "") {
                                    result = current_row
                                    current_line += 1
                                } else {
                                    result += deliminator + current_row
                                    current_line += 1
                                }
                                current_row = "" + token
                            }

                        }
                    }
                }

            }
            // Closes each input line. Its last partial row is flushed, even when empty, so every
            // input line ends with a break.
            if (result == "") {
                result = "" + current_row
                current_line += 1
            } else {
                result += deliminator + current_row
            }

        }


        // When s yields no rows, for example when it is only spaces, the input is returned
        // unchanged (trimmed by the final step).
        if (result == "") {
            result = "" + s
        }

        Log.d("WrapString", "AfterWrap: " + result)

        // The trim also removes padding spaces at the ends of the whole result, not within rows.
        return result.trim()

    }

    /**
     * Right-pads with spaces up to n GB18030 bytes, so text that has two-byte characters lines up
     * with ASCII rows. Text already at or over n bytes is returned unchanged, never cut. Three
     * ASCII chars plus one two-byte character measure 5 bytes, so with n = 8 three spaces are
     * added.
     */
    fun padRightChinese(s: String, n: Int): String {

        Log.d("TEST", "Padding Called")

        var text_length = 0
        try {
            val utf8Bytes = s.toByteArray(charset("GB18030"))
            text_length = utf8Bytes!!.size
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var padding_text = ""

        // If encoding fails the length stays 0, and the text gets n spaces.
        val pad_n = n - text_length
        Log.d("TEST", "PAD: " + pad_n)
        // Zero or negative means the text already fills or overflows the width.
        if (pad_n > 0) {
            for (i in 0..(pad_n - 1)) {
                padding_text += " "
            }
        }
        return s + padding_text
    }

    /**
     * Left-justifies within n UTF-16 chars and never truncates. padRight("Date", 8) gives "Date"
     * plus four spaces, and a null s is formatted as the text "null".
     */
    fun padRight(s: String?, n: Int): String {
        return String.format("%1\$-" + n + "s", s)
    }

    /**
     * Right-justifies within n chars. padLeft("12.50", 8) gives three spaces then "12.50". Used
     * for amounts, so their decimal points line up when all values have two decimals.
     */
    fun padLeft(s: String?, n: Int): String {
        return String.format("%1\$" + n + "s", s)
    }

    /*****************************************************************/
    private fun findBluetooth(printerName: String) {

        // Finds the paired device whose name equals printerName and caches it in mmDevice. Any
        // exception is caught and printed. No match, a missing adapter or a missing permission all
        // leave mmDevice unchanged, so openBluetooth then fails to create a socket.
        try {

            // On Android 12 (API 31) and later, BLUETOOTH_CONNECT is needed to read paired
            // devices. Without it, HandlerHelper is asked to check the permission and the lookup
            // stops for this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(thisContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {

                    handlerHelper.checkPermission()
                    return
                }
            }

            // The adapter is read again on each lookup and stored in the field.
            val mBluetoothManager = thisContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = mBluetoothManager.getAdapter()

            // A missing adapter is only logged. The !! on the next use then throws, and the catch
            // below ends the lookup.
            if (mBluetoothAdapter == null) {
                Log.d(BT_TAG, "No Adapter")
            }

            // A disabled adapter is only logged, and the paired-device scan still runs.
            if (!mBluetoothAdapter!!.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                Log.d(BT_TAG, "Bluetooth Not Enabled")
            }

            // Only bonded devices are searched; no discovery scan is started.
            val pairedDevices = mBluetoothAdapter!!.getBondedDevices()

            if (pairedDevices.size > 0) {

                for (device in pairedDevices) {

                    Log.d(BT_TAG, "Finding Device..." + device.name)

                    // The match is exact and case-sensitive. The first device in the set with that
                    // name is kept, and the loop stops.
                    if (device.name == printerName) {
                        mmDevice = device
                        Log.d(BT_TAG, "Device Selected")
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
     * Connects to the cached device, looking it up first if none is cached. It tries the normal
     * service-record socket, and on an IOException retries once with a socket made by a reflected
     * createRfcommSocket call. Errors are logged rather than thrown, so callers find out about a
     * failure only through mmOutputStream.
     */
    private fun openBluetooth(printerName: String) {

        // The lookup runs only while no device is cached. A reconnect to the same printer skips
        // the paired-device scan.
        if (mmDevice == null) {
            findBluetooth(printerName)
        }


        // The same permission check as in findBluetooth is repeated here because this method also
        // runs when a device was already cached, in which case findBluetooth is not called.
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
            Log.d(BT_TAG, "Trying Connection")
            // A fixed service UUID, passed to createRfcommSocketToServiceRecord.
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
            // Cleared first so that a failed socket creation leaves null rather than the old
            // closed socket. The !! on connect then throws a NullPointerException, which the outer
            // catch logs.
            mmSocket = null
            try {
                Log.d(BT_TAG, "trying connect...")
                // With no cached device, mmDevice!! throws here and the catch only logs it, so the
                // connect step below fails as well.
                mmSocket = mmDevice!!.createRfcommSocketToServiceRecord(uuid)
            } catch (e: Exception) {
                Log.e(BT_TAG, "Error creating socket")
            }

            try {

                // connect blocks until the link is made or fails. Only the output stream is taken;
                // the receipt path sends and never reads.
                mmSocket!!.connect()
                mmOutputStream = mmSocket!!.getOutputStream()
                Log.d(BT_TAG, "Connected")

            } catch (e: IOException) {
                // The failed socket is closed before being replaced, so it does not stay open next
                // to the fallback socket.
                Log.d(BT_TAG, e.message!!)
                try {
                    mmSocket?.close()
                } catch (closeEx: IOException) {
                    closeEx.printStackTrace()
                }
                try {
                    Log.d(BT_TAG, "trying fallback...")
                    // The fallback looks up createRfcommSocket(int) on the device's class by
                    // reflection and calls it with 1. Any exception in this path, including a
                    // failed connect, ends in the catch below.
                    val m = mmDevice!!::class.java.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    mmSocket = m.invoke(mmDevice, 1) as BluetoothSocket
                    mmSocket!!.connect()
                    mmOutputStream = mmSocket!!.getOutputStream()
                    Log.d(BT_TAG, "Connection Established")
                    Log.d(BT_TAG, "Device Socket Established")

                } catch (e2: Exception) {
                    // When the fallback also fails, the error is only logged, and mmOutputStream
                    // keeps whatever it held before this call.
                    Log.e(BT_TAG, "Couldn't establish Bluetooth connection. :$e2")
                }

            }

        } catch (e: NullPointerException) {
            // Catches the NullPointerException when there is no device or socket. The failure is
            // logged, and the fields stay as they are.
            e.printStackTrace()
            Log.d(BT_TAG, "Fail open Device Socket", e)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(BT_TAG, "Fail open Device Socket", e)
        }
    }

    /**
     * Closes the stream before the socket. The fields keep their references and mmDevice stays
     * cached. Any error while closing is printed and not passed on. The same warning message is
     * logged on every call, whether it follows a print or a drawer call.
     */
    private fun closeBluetooth() {

        Log.w(BT_TAG, "Closed Invoice")
        try {

            // The stream is closed first so it is no longer used before the socket underneath it
            // is closed.
            if (mmOutputStream != null) {
                mmOutputStream!!.close()
            }

            // After close, isConnected on this socket reports false, which sends the next
            // initPrint or initDrawer call down the reconnect branch.
            if (mmSocket != null) {
                mmSocket!!.close()
            }

        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
