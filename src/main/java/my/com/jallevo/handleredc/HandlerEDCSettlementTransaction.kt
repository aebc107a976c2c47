/*
 * Runs settlement on the terminal through sendReceive and parses each fixed-width reply into named
 * fields. With a host number it settles that one host and returns its reply object itself. With
 * none it settles hosts 01 to 09 in turn, collecting approved replies into a data array and
 * joining every reply's log. A status code other than 00 turns a reply's status into NO with the
 * code and its STATUS_CODES text.
 */
package my.com.jallevo.handleredc

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun HandlerEDC.settlementTransaction(hostNumber: String = ""): JSONObject {
    var mainResponse = JSONObject(mapOf("status" to "YES", "message" to "", "log" to ""))

    if (hostNumber.isNotEmpty()) {
        // The host number is appended as given, so "03" yields C50003 and the caller must supply
        // the width.
        val command = "C500${hostNumber}"
        val response = sendReceive(command)
        // The reply object itself becomes the result, so the edits below show up in what is
        // returned.
        mainResponse = response

        if (response.has("data")) {
            // A reply shorter than 29 characters makes substring throw, since batch_amount is read
            // from characters 17 to 28.
            val data = response.getString("data")

            // Fixed-width settlement reply fields
            val dataMap = JSONObject(mapOf(
                "response" to data.substring(0, 4).trim(),
                "host_no" to data.substring(4, 6).trim(),
                "status_code" to data.substring(6, 8).trim(),
                "batch_number" to data.substring(8, 14).trim(),
                "batch_count" to data.substring(14, 17).trim(),
                "batch_amount" to data.substring(17, 29).trim()
            ))

            response.put("data", dataMap)

            if (dataMap.getString("status_code") != "00") {
                response.put("status", "NO (${dataMap.getString("status_code")})")
                response.put("message", HandlerEDC.STATUS_CODES[dataMap.getString("status_code")] ?: "Unknown Status Code")
            }
        }
    } else {
        // No host given: settle hosts 1 to 9 and collect the approved ones
        var mainLog = StringBuilder()
        mainResponse.put("data", JSONArray())

        for (i in 1..9) {
            // Each host gets a leading zero, so i = 4 sends C50004.
            val command = "C5000$i"
            var response = sendReceive(command)

            if (response.has("data")) {
                val data = response.getString("data")

                val dataMap = JSONObject(mapOf(
                    "response" to data.substring(0, 4).trim(),
                    "host_no" to data.substring(4, 6).trim(),
                    "status_code" to data.substring(6, 8).trim(),
                    "batch_number" to data.substring(8, 14).trim(),
                    "batch_count" to data.substring(14, 17).trim(),
                    "batch_amount" to data.substring(17, 29).trim()
                ))

                response.put("data", dataMap)

                if (dataMap.getString("status_code") != "00") {
                    response.put("status", "NO (${dataMap.getString("status_code")})")
                    response.put("message", HandlerEDC.STATUS_CODES[dataMap.getString("status_code")] ?: "Unknown Status Code")
                } else {
                    // Each approved host overwrites this message, so the last approved host's
                    // message is the one kept.
                    mainResponse.put("message", response.getString("message"))

                    // The copy is made through its JSON text, so removing log here leaves the
                    // original's log for mainLog below.
                    val responseCopy = JSONObject(response.toString())
                    responseCopy.remove("log")

                    mainResponse.getJSONArray("data").put(responseCopy)
                }
            }

            // Every reply's log is kept here, whether it was approved or not.
            mainLog.appendLine(response.getString("log"))
        }

        // When no host was approved, the overall status becomes NO (ZE).
        if (mainResponse.getJSONArray("data").length() == 0) {
            mainResponse.put("status", "NO (ZE)")
            mainResponse.put("message", HandlerEDC.STATUS_CODES["ZE"] ?: "Unknown Status Code")
        }

        mainResponse.put("log", mainLog.toString().trim())
    }

    return mainResponse
}
