/*
 * Sends a void request for one transaction and parses the fixed-width reply into named fields,
 * marking a status code other than 00 as NO with its STATUS_CODES text.
 */
package my.com.jallevo.handleredc

import org.json.JSONObject

internal suspend fun HandlerEDC.voidTransaction(hostNumber: String, amount: String, transactionTrace: String): JSONObject {
    // The amount is zero-padded to 12 digits, so host "01", amount "1500" and trace "000123" give
    // C20101000000001500000123.
    val command = "C201$hostNumber${amount.padStart(12, '0')}$transactionTrace"

    val response = sendReceive(command)

    if (response.has("data")) {
        // The reply must hold at least 50 characters, since host_no is read from characters 48 to
        // 49.
        val data = response.getString("data")

        // Fixed-width void reply fields
        val dataMap = JSONObject(mapOf(
            "response" to data.substring(0, 4).trim(),
            "amount" to data.substring(4, 16).trim(),
            "status_code" to data.substring(16, 18).trim(),
            "approval_code" to data.substring(18, 24).trim(),
            "rrn" to data.substring(24, 36).trim(),
            "transaction_trace" to data.substring(36, 42).trim(),
            "batch_number" to data.substring(42, 48).trim(),
            "host_no" to data.substring(48, 50).trim()
        ))

        response.put("data", dataMap)

        if (dataMap.getString("status_code") != "00") {
            response.put("status", "NO (${dataMap.getString("status_code")})")
            response.put("message", HandlerEDC.STATUS_CODES[dataMap.getString("status_code")] ?: "Unknown Status Code")
        }
    }

    return response
}
