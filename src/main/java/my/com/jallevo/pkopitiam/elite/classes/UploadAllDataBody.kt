package my.com.jallevo.pkopitiam.elite.classes

import android.content.ContentValues
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

suspend fun CoroutineScope.sendAllData(invoiceMap: HashMap<String, JSONObject>, handlerDatabase: HandlerDatabase, context: Context, urlStr: String){

    invoiceMap.forEach{
            (invoiceID, value) ->

        val docNo = value.getString("document_no")

        // Awaited right away, so invoices upload one at a time in map order.
        val response = async {

            uploadAllDataResponse(context, urlStr, value)

        }

        val response_data = response.await()
        val output = response_data[1]

        Log.w("TEST NETWORK", output)

        // An empty response leaves the invoice unmarked and adds no log entry.
        if(output != "") {

            // A response that does not parse leaves the invoice unmarked and adds no log entry.
            val jsonOut = try { JSONObject(output) } catch (e: JSONException) { return@forEach }
            val upStatus = try { jsonOut.getJSONObject("upload").getString("status") } catch (e: JSONException) { return@forEach }

            // Only an exact "YES" marks the invoice and its paysys_log rows as uploaded.
            if (upStatus == "YES") {

                val values = ContentValues()
                values.put("UPLOAD_STATUS", "YES")
                handlerDatabase.updateData("invoice", values, invoiceID)

                // quotes in the document number are doubled so the SQL literal stays intact
                val sql = "update paysys_log set UPLOAD_STATUS = 'YES' where DOC_NO = '${docNo.replace("'", "''")}' "
                handlerDatabase.updateData(sql)

            }

            // Every response that parses and carries an upload status is appended, whatever that
            // status is; the whole log file is rewritten each time.
            val fileContent = HandlerUpload.readFile(context, "ALL_DATA", "upload_log.json")

            var jsonLog = JSONArray()

            if (fileContent != "") {

                jsonLog = JSONArray(fileContent)

            }

            jsonLog.put(jsonOut)

            HandlerUpload.writeFile(context, "ALL_DATA", "upload_log.json", jsonLog.toString())


        }

    }

}
