/*
 * Posts one sales record; when the reply's upload.status is "YES", it marks the invoice row and
 * the paysys_log rows for this DOC_NO as uploaded, then appends the reply to the upload_log.json
 * array under ALL_DATA.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.ContentValues
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal suspend fun sendSales(
    context: Context, urlStr: String, postData: JSONObject,
    handlerDatabase: HandlerDatabase, invoiceID: String, docNo: String
) {
    try {
        val handlerApi = HandlerApi(null, context)
        val api = handlerApi.httpPost(urlStr, postData)
        // Index 1 of the httpPost result is taken as the reply body and parsed as JSON.
        val contentStr = api!![1]
        Log.w("TEST NETWORK", contentStr)
        val contentObject = JSONObject(contentStr)

        //json body checking
        if (contentObject.getJSONObject("upload").getString("status") == "YES") {
            val contentValues = ContentValues()
            contentValues.put("UPLOAD_STATUS", "YES")
            handlerDatabase.updateData("invoice", contentValues, invoiceID)
            // quotes in the document number are doubled so they stay inside the SQL literal
            handlerDatabase.updateData(
                "update paysys_log set UPLOAD_STATUS = 'YES' where DOC_NO = '${docNo.replace("'", "''")}' "
            )
        }
        val name = "upload_log.json"
        val path = "ALL_DATA"
        val fileStr = HandlerUpload.readFile(context, path, name)
        val content: JSONArray
        // An empty read means no log exists yet, so a new array is started; otherwise earlier
        // entries are kept.
        if (fileStr != "") content = JSONArray(fileStr)
        else content = JSONArray()
        content.put(contentObject)
        HandlerUpload.writeFile(context, path, name, content.toString())
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    // Runs after the JSONException catch, so the handle is closed whether or not the reply parsed.
    handlerDatabase.close()
}
