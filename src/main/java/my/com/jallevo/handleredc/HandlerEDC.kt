package my.com.jallevo.handleredc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun HandlerEDC.refundTransaction(
    hostNumber: String,
    amount: String
): JSONObject = withContext(Dispatchers.IO) {
    // Request is "C203", the host number, the amount left-padded with zeros to 12 characters (e.g.
    // "1500" becomes "000000001500"), then 24 spaces; padStart never truncates, so longer amounts
    // pass through as is.
    val requestFields = StringBuilder()
        .append("C203")
        .append(hostNumber)
        .append(amount.padStart(12, '0'))
        .append(" ".repeat(24))
    val response = this@refundTransaction.sendReceive(requestFields.toString())
    // Without a "data" field the response is returned untouched, with no parsing and no status
    // rewrite.
    if (!response.has("data")) {
        return@withContext response
    }
    val responseData = response.getString("data")
    // The first character picks the layout: 'G' and 'Q' have their own, and anything else uses the
    // card layout. An empty string throws here, and a string shorter than the chosen layout makes
    // substring throw.
    val dataMap: JSONObject = when (responseData.first()) {
        'G' -> {
            JSONObject(
                mapOf(
                    "response" to responseData.substring(0, 4).trim(),
                    "status_code" to responseData.substring(4, 6).trim(),
                    "transaction_trace" to responseData.substring(6, 12).trim(),
                    "batch_number" to responseData.substring(12, 18).trim(),
                    "host_no" to responseData.substring(18, 20).trim(),
                    "terminal_id" to responseData.substring(20, 28).trim(),
                    "merchant_id" to responseData.substring(28, 43).trim(),
                    "mah_txn_id" to responseData.substring(43, 83).trim(),
                    "application_txn_id" to responseData.substring(83, 123).trim(),
                    "product_brand" to responseData.substring(123, 163).trim(),
                    "total_rmb" to responseData.substring(163, 179).trim(),
                    "exchange_rate" to responseData.substring(179, 195).trim()
                )
            )
        }
        'Q' -> {
            val dataMap = JSONObject(
                mapOf(
                    "response" to responseData.substring(0, 4).trim(),
                    "status_code" to responseData.substring(4, 6).trim(),
                    "status_desk" to responseData.substring(6, 38).trim(),
                    "transaction_trace" to responseData.substring(38, 44).trim(),
                    "batch_number" to responseData.substring(44, 50).trim(),
                    "host_no" to responseData.substring(50, 52).trim(),
                    "terminal_id" to responseData.substring(52, 60).trim(),
                    "merchant_id" to responseData.substring(60, 75).trim(),
                    "app_id" to responseData.substring(75, 83).trim(),
                    "cash_refund_currency" to responseData.substring(83, 86).trim(),
                    "cash_refund_amount" to responseData.substring(86, 98).trim(),
                    "refund_no" to responseData.substring(98, 130).trim()
                )
            )
            // Two variable-length fields follow, each with a 4-character length before it. For
            // example, "0010" puts mbb_transaction_id at 134..144 and the refund_id length at
            // 144..148. A non-numeric length makes toInt throw.
            val mbbTransactionIdLength = responseData.substring(130, 134).trim().toInt()
            val refundIdLength =
                responseData.substring(134 + mbbTransactionIdLength, 138 + mbbTransactionIdLength)
                    .trim().toInt()
            dataMap.put(
                "mbb_transaction_id",
                responseData.substring(134, 134 + mbbTransactionIdLength)
            )
            dataMap.put(
                "refund_id",
                responseData.substring(138 + mbbTransactionIdLength, 138 + mbbTransactionIdLength + refundIdLength)
            )
            // After both variable fields, every later offset shifts by their combined length;
            // refund_end_time is 14 characters.
            dataMap.put(
                "refund_end_time",
                responseData.substring(
                    138 + mbbTransactionIdLength + refundIdLength,
                    152 + mbbTransactionIdLength + refundIdLength
                )
            )
            // Each of the following fields is preceded by a 4-character field that is skipped
            val lengthFieldWidth = 4
            // The 4-character prefix and the value fill 128 characters, leaving 124 for the value,
            // which is kept untrimmed.
            dataMap.put(
                "user_account",
                responseData.substring(
                    152 + mbbTransactionIdLength + refundIdLength + lengthFieldWidth,
                    280 + mbbTransactionIdLength + refundIdLength
                )
            )
            // The same scheme gives card_type_desc 96 characters.
            dataMap.put(
                "card_type_desc",
                responseData.substring(
                    280 + mbbTransactionIdLength + refundIdLength + lengthFieldWidth,
                    380 + mbbTransactionIdLength + refundIdLength
                )
            )
            dataMap
        }
        else -> {
            val dataMap = JSONObject(
                mapOf(
                    "response" to responseData.substring(0, 4).trim(),
                    "card_number" to responseData.substring(4, 23).trim(),
                    "expiry_date" to responseData.substring(23, 27).trim(),
                    "status_code" to responseData.substring(27, 29).trim(),
                    "approval_code" to responseData.substring(29, 35).trim(),
                    "rrn" to responseData.substring(35, 47).trim(),
                    "transaction_trace" to responseData.substring(47, 53).trim(),
                    "batch_number" to responseData.substring(53, 59).trim(),
                    "host_no" to responseData.substring(59, 61).trim(),
                    "terminal_id" to responseData.substring(61, 69).trim(),
                    "merchant_id" to responseData.substring(69, 84).trim(),
                    "aid" to responseData.substring(84, 98).trim(),
                    "tc" to responseData.substring(98, 114).trim(),
                    "cardholder_name" to responseData.substring(114, 140).trim(),
                    "card_type" to responseData.substring(140, 142).trim()
                )
            )
            // Extra fields are only read when the response goes beyond card_type
            if (responseData.length > 142) {
                // These values keep their padding, unlike the trimmed fields above.
                dataMap.put("amount", responseData.substring(142, 154))
                dataMap.put("original_amount", responseData.substring(154, 166))
                dataMap.put("partner_txn_id", responseData.substring(166, 198))
                dataMap.put("alipay_txn_id", responseData.substring(198, 262))
                dataMap.put("customer_id", responseData.substring(262, 294))
            }
            dataMap
        }
    }
    response.put("data", dataMap)
    // Only "00" counts as success. Any other code replaces status and message, and the lookup
    // falls back to a fixed text for codes missing from STATUS_CODES.
    if (dataMap.getString("status_code") != "00") {
        response.put("status", "NO (${dataMap.getString("status_code")})")
        response.put(
            "message",
            HandlerEDC.STATUS_CODES.get(dataMap.getString("status_code")) ?: "Unknown Status Code"
        )
    }
    response
}
