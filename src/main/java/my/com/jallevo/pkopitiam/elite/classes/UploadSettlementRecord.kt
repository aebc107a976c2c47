/*
 * Posts one settlement record; when the reply's upload.status is "YES", it flags the settlement
 * row and the paysys_log rows with this DOC_NO as uploaded, then adds the reply to the same
 * upload_log.json array that the sales upload writes.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.ContentValues
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal suspend fun sendSettlement(
    context: Context, urlStr: String, postData: JSONObject,
    handlerDatabase: HandlerDatabase, settlementID: String, docNo: String
) {
    try {
        val handlerApi = HandlerApi(null, context)
        val api = handlerApi.httpPost("$urlStr", postData)
        val contentStr = api!![1]
        Log.w("TEST NETWORK", contentStr)
        val contentObject = JSONObject(contentStr)

        //JSON BODY CHECKING
        if (contentObject.getJSONObject("upload").getString("status") == "YES") {
            val contentValues = ContentValues()
            contentValues.put("UPLOAD_STATUS", "YES")
            handlerDatabase.updateData("settlement", contentValues, settlementID)
            // quotes in the document number are doubled so they stay inside the SQL literal
            handlerDatabase.updateData(
                "update paysys_log set UPLOAD_STATUS = 'YES' where DOC_NO = '${docNo.replace("'", "''")}' "
            )
        }

        //UPDATE THE LOG JSON
        val name = "upload_log.json"
        val path = "ALL_DATA"
        val fileStr = HandlerUpload.readFile(context, path, name)
        val content: JSONArray
        // Empty file contents start a fresh array; otherwise the stored entries stay and the reply
        // is added after them.
        content = if ((fileStr == "")) JSONArray()
        else JSONArray(fileStr)
        // Each parsed reply is logged, whatever its status.
        content.put(contentObject)
        HandlerUpload.writeFile(context, path, name, content.toString())
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    // Reached after a caught JSONException too, so the handle is released on that path.
    handlerDatabase.close()
}
