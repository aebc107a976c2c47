/*
 * Uploads one rejected-item record and sets UPLOAD_STATUS to "YES" on its item_rejected row only
 * when the reply's upload status is "YES". Any parsed reply carrying a status, accepted or not, is
 * appended to upload_log.json, which is read whole and rewritten. The handler is closed once the
 * try block finishes.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.ContentValues
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

suspend fun sendRejectedItem(context: Context, urlStr: String, postData: JSONObject, handlerDatabase: HandlerDatabase, id: String){

    try {

        val response_data = HandlerApi(null, context).httpPost(urlStr, postData)
        val output = response_data[1]

        Log.w("TEST NETWORK", output)

        val jsonOut = JSONObject(output)

        val upStatus = jsonOut.getJSONObject("upload").getString("status")

        if (upStatus == "YES") {

            val values = ContentValues()
            values.put("UPLOAD_STATUS", "YES")
            handlerDatabase.updateData("item_rejected", values, id)

        }

        // A reply lacking the upload object or its status throws before this point, so it is never
        // logged.
        val fileContent = HandlerUpload.readFile(context, "ALL_DATA", "upload_log.json")

        var jsonLog = JSONArray()

        if (fileContent != "") {

            jsonLog = JSONArray(fileContent)

        }

        jsonLog.put(jsonOut)

        HandlerUpload.writeFile(context, "ALL_DATA", "upload_log.json", jsonLog.toString())

    } catch (e: JSONException) {

        e.printStackTrace()

    }

    handlerDatabase.close()

}
