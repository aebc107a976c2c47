/*
 * Builds a fixed-width sale command for the terminal, sends it through sendReceive on the IO
 * dispatcher, and turns the raw reply string into named fields. The first character of the reply
 * picks one of three fixed-offset layouts: 'G', 'Q' (which also holds a length-prefixed
 * transaction id), or a card layout for anything else. The parsed object replaces the raw "data"
 * value in the same result object. A status_code other than "00" also sets status and message.
 */
package my.com.jallevo.handleredc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Performs a sale transaction.
 * @param paymentMode Payment Mode
 * @param amount The Amount, left-padded with zeros to 12 characters
 * @return The result dict
 * */
internal suspend fun HandlerEDC.saleTransaction(
    paymentMode: String,
    amount: String,
): JSONObject = withContext(Dispatchers.IO) {
    // Shorter amounts are zero-filled on the left, so "1500" becomes "000000001500"; an amount
    // already 12 or more characters long is kept as it is.
    val paymentAmount = amount.padStart(12, '0')
    // The command is "C200", the payment mode as given, the 12-character amount and 24 spaces of
    // fill, joined with no separators.
    val command = ("C200$paymentMode$paymentAmount" + " ".repeat(24))

    val result: JSONObject = sendReceive(command)

    // A reply without "data" is returned exactly as sendReceive produced it.
    if (result.has("data")) {
        val response: String = result.getString("data")
        // Every branch slices by fixed offsets, so the reply must reach the last offset of its
        // layout (195 characters for 'G', 142 for the card layout) or substring throws; an empty
        // string throws from first().
        val dataMap: JSONObject = when (response.first()) {
            'G' ->
                JSONObject(
                    mapOf(
                        "response" to response.substring(0, 4).trim(),
                        "status_code" to response.substring(4, 6).trim(),
                        "transaction_trace" to response.substring(6, 12).trim(),
                        "batch_number" to response.substring(12, 18).trim(),
                        "host_no" to response.substring(18, 20).trim(),
                        "terminal_id" to response.substring(20, 28).trim(),
                        "merchant_id" to response.substring(28, 43).trim(),
                        "mah_txn_id" to response.substring(43, 83).trim(),
                        "application_txn_id" to response.substring(83, 123).trim(),
                        "product_brand" to response.substring(123, 163).trim(),
                        "total_rmb" to response.substring(163, 179).trim(),
                        "exchange_rate" to response.substring(179, 195).trim()
                    )
                )

            'Q' -> {
                // This local shadows the outer result, so the puts below fill the parsed map, not
                // the reply object.
                val result: JSONObject =
                    JSONObject(
                        mapOf(
                            "response" to response.substring(0, 4).trim(),
                            "status_code" to response.substring(4, 6).trim(),
                            "status_desk" to response.substring(6, 38).trim(),
                            "transaction_trace" to response.substring(38, 44).trim(),
                            "batch_number" to response.substring(44, 50).trim(),
                            "host_no" to response.substring(50, 52).trim(),
                            "terminal_id" to response.substring(52, 60).trim(),
                            "merchant_id" to response.substring(60, 75).trim(),
                            "app_id" to response.substring(75, 83).trim(),
                            "currency" to response.substring(83, 86).trim(),
                            "total_amount" to response.substring(86, 98).trim(),
                            "cash_fee_type" to response.substring(98, 101).trim(),
                            "cash_fee" to response.substring(101, 113).trim(),
                            "order_no" to response.substring(113, 127).trim()
                        )
                    )

                // variable-length transaction id, prefixed by its 4-digit length
                val mbbTxnIdLength: Int = response.substring(127, 131).trim().toInt()
                // With a length prefix of "0020", the id spans characters 131 to 151.
                result.put(
                    "mbb_transaction_id",
                    response.substring(131, 131 + mbbTxnIdLength).trim()
                )

                // Fields after the id shift with its length. For a length of 20, finalPos is 151,
                // end_time is 151 to 165, user_account 165 to 293 and card_type_desc 293 to 393,
                // so the reply needs at least 373 characters plus the id length.
                val finalPos: Int = 131 + mbbTxnIdLength

                result.put(
                    "end_time",
                    response.substring(finalPos, finalPos + 14).trim()
                )

                result.put(
                    "user_account",
                    response.substring(finalPos + 14, finalPos + 14 + 128).trim()
                )

                result.put(
                    "card_type_desc",
                    response.substring(finalPos + 14 + 128, finalPos + 14 + 128 + 100).trim()
                )

                result // return the result map
            }

            else -> {
                // Any first character other than 'G' or 'Q' uses this card layout.
                JSONObject(
                    mapOf(
                        "response" to response.substring(0, 4).trim(),
                        "card_number" to response.substring(4, 23).trim(),
                        "expiry_date" to response.substring(23, 27).trim(),
                        "status_code" to response.substring(27, 29).trim(),
                        "approval_code" to response.substring(29, 35).trim(),
                        "rrn" to response.substring(35, 47).trim(),
                        "transaction_trace" to response.substring(47, 53).trim(),
                        "batch_number" to response.substring(53, 59).trim(),
                        "host_no" to response.substring(59, 61).trim(),
                        "terminal_id" to response.substring(61, 69).trim(),
                        "merchant_id" to response.substring(69, 84).trim(),
                        "aid" to response.substring(84, 98).trim(),
                        "tc" to response.substring(98, 114).trim(),
                        "cardholder_name" to response.substring(114, 140).trim(),
                        "card_type" to response.substring(140, 142).trim()
                    )
                )
            }
        }

        result.put("data", dataMap) // replace the raw response string with the parsed fields

        // if the response code is not 00, response is not successful and should set the message
        if (dataMap.getString("status_code") != "00") {
            // For status_code "51" the status becomes "NO (51)"; when the code is "00", any status
            // from sendReceive is left untouched.
            result.put(
                "status",
                "NO (${dataMap.getString("status_code")})"
            )
            // Codes absent from STATUS_CODES fall back to the fixed text.
            result.put(
                "message",
                HandlerEDC.STATUS_CODES[dataMap.getString("status_code")] ?: "Unknown Status Code"
            )
        }
    }

    // The same object returned by sendReceive is handed back, with data, status and message
    // possibly overwritten.
    result
}
