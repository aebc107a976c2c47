package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper
import org.json.JSONArray

class DialogFragmentCheckout: DialogFragment(){

    internal lateinit var activity: Activity
    private lateinit var voucherAdapter: VoucherAdapter
    private var voucherArrayList = ArrayList<VoucherGroupArrayList>()
    private lateinit var handlerHelper: HandlerHelper
    private var selectedMethod = "CASHLESS"
    private var serviceChargePercentage = 0.0
    private var taxPercentage = 0.0
    private var authorizePassword = ""
    private var adminList = ArrayList<String>()
    private var autoCashTransaction = false

    private var userId = ""
    private var username = ""
    private var position = ""

    private var device_id = ""
    private var device_name= ""
    private var stall_id = ""
    private var serviceChargeApply = "NO"
    private var taxApply = "NO"
    private var mainPrintType = ""
    private var bluetoothPrinter = ""
    private var networkPrinter = ""
    private var networkPrinterList = ""
    private var printNoOfCopies = 1
    private var printJobOrderFromMain = "NO"

    private var pos_ip_address = ""
    private var pos_port = ""
    private var paysys_ip_address = ""
    private var paysys_port = ""

    @SuppressLint("Recycle")
    private fun retrieveProfile(){
        val sql = handlerHelper.getDatabase(getString(R.string.pos_db))
        var cursor = sql?.getData("select * from setting")
        if (cursor != null) {
            if(cursor.count> 0){
                if(cursor.moveToFirst()){

                    device_id = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = cursor.getString(cursor.getColumnIndexOrThrow("STALL_ID"))


                    taxApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    if (taxApply == "YES"){
                        taxPercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if (serviceChargeApply == "YES"){
                        serviceChargePercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }

                    authorizePassword = cursor.getString(cursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                    mainPrintType = cursor.getString(cursor.getColumnIndexOrThrow("MAIN_PRINTER_TYPE"))
                    bluetoothPrinter = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinter = cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER"))
                    networkPrinterList = cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    printJobOrderFromMain = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    printNoOfCopies = cursor.getString(cursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()

                    pos_ip_address = cursor.getString(cursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = cursor.getString(cursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            cursor.close()
        }
        cursor = sql?.getData("select * from user")
        if (cursor != null) {
            if(cursor.count> 0){
                if(cursor.moveToFirst()){

                    userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"))
                    username = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                    position = cursor.getString(cursor.getColumnIndexOrThrow("U_POSITION"))
                }
            }
            cursor.close()
        }
        autoCashTransaction = context.getSharedPreferences(
            "GENERAL_SETTING",
            Context.MODE_PRIVATE
        ).getBoolean("cash_transaction_no_password",false)

        handlerHelper.closeDatabase(getString(R.string.pos_db))

    }

    private fun retrieveUsers(){
        adminList.clear()
        val tempUser = handlerHelper.getFiles().readFile("ALL_DATA","users.json")

        val utilities = handlerHelper.getUtilities()
        adminList.add(utilities.md5(resources.getString(R.string.pcloud_pass)))
        val  tempUserArray = JSONArray(tempUser)
        for (i in 0 until tempUserArray.length()){
            val userData = tempUserArray.getJSONObject(i)

            if(userData.getString("position")=="ADMIN"){
                adminList.add(userData.getString("password"))
            }


        }
    }

    private fun retrieveProductData(){
        voucherArrayList.clear()
        var tempArrayList = HashMap<String,ArrayList<VoucherArrayList>>()

        val iProductFile = handlerHelper.getFiles().readFile("ALL_DATA","vouchers.json")

        val iProductArray = JSONArray(iProductFile)

        for (i in 0 until iProductArray.length()){
            val productDataArray = iProductArray.getJSONObject(i)

            if(tempArrayList.containsKey(productDataArray.getString("group"))){
                Log.d("TEST","MAP GOT KEY")
                val tempArrayList2 = tempArrayList[productDataArray.getString("group")]!!
                tempArrayList2.add(
                    VoucherArrayList(
                        productDataArray.getString("id"),
                        productDataArray.getString("code"),
                        productDataArray.getString("name"),
                        productDataArray.getString("type"),
                        productDataArray.getString("group"),
                        productDataArray.getString("amount").toDouble()
                    )
                )
                tempArrayList[productDataArray.getString("group")] = tempArrayList2
            }else{
                Log.d("TEST","MAP NO KEY")
                val tempArrayList2 = ArrayList<VoucherArrayList>()
                tempArrayList2.add(
                    VoucherArrayList(
                        productDataArray.getString("id"),
                        productDataArray.getString("code"),
                        productDataArray.getString("name"),
                        productDataArray.getString("type"),
                        productDataArray.getString("group"),
                        productDataArray.getString("amount").toDouble()
                    )
                )
                tempArrayList[productDataArray.getString("group")] = tempArrayList2
            }

        }

        for(voucher in tempArrayList){
            Log.d("TEST","MAP ${voucher.key}")
            voucherArrayList.add(VoucherGroupArrayList(voucher.key,voucher.value))
        }


        voucherAdapter.notifyDataSetChanged()
    }

    private lateinit var authorizeDialog: AlertDialog
    private var authorizeAction = ""
    private fun authorizeDialogPrompt(temp: ContentValues){
        val builderSingle = AlertDialog.Builder(this.context, R.style.RoundedCornersDialog)

        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_authorizer, null)


        builderSingle.setView(dialogLayout)

        builderSingle.setCancelable(false)

        authorizeDialog = builderSingle.create()

        authorizeDialog.show()

        val passText = dialogLayout.findViewById<EditText>(R.id.password_text)

        val btnSave = dialogLayout.findViewById<MaterialButton>(R.id.button_save)
        val btnCancel = dialogLayout.findViewById<MaterialButton>(R.id.button_cancel)

        btnSave.setOnClickListener {
            checkAuthorize(passText.text.toString(),temp)
        }

        btnCancel.setOnClickListener {
            authorizeDialog.dismiss()
        }

    }

    private fun checkAuthorize(password: String,temp: ContentValues){

        val utilities = handlerHelper.getUtilities()

        val pass = utilities.md5(password)


        if(pass == authorizePassword || adminList.contains(pass)) {

            Toast.makeText(this.context, "Authorization Success", Toast.LENGTH_SHORT).show()
            if (authorizeAction=="CASH_METHOD"){
                authorizeAction = ""
                selectedMethod = "CASH"
                if((activity as ActivityMain).mService != null){
                    (activity as ActivityMain).mService!!.changePaymentMode(selectedMethod)
                }
                setPaymentMethod()

            }else if(authorizeAction == "OVERRIDE_ACTION"){
                authorizeAction = ""
                authorizeDialog.dismiss()
                overwriteOrderDialog()
            }
            authorizeDialog.dismiss()

        } else {
            Toast.makeText(this.context, "Authorization Failed. Incorrect Password.", Toast.LENGTH_SHORT).show()


        }

    }

}
