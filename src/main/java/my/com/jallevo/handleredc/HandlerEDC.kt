package my.com.jallevo.handleredc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.DataInputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Link to the card terminal (the "Paysys" terminal on the shop LAN) for card and QR payments.
 *
 * What it speaks: TCP/IP, one connection per command. The POS connects to the terminal at
 * PAYSYS_IP_ADDRESS:PAYSYS_PORT, writes one request, reads one reply on the same connection and
 * closes it. Each message, in both directions, is a 4-digit ASCII length (the number of characters
 * that follow, zero-padded, e.g. "0006C50001") and then the fixed-width ASCII fields, one byte per
 * character. The replies' own variable fields carry the same kind of 4-digit length (see the 'Q'
 * layouts), and the replies differ in length (a card reply is 142 or 294 characters, a 'Q' reply
 * depends on its ids), so the length tells the reader where a reply ends. sendReceive strips it, so
 * "data" is the bare reply whose first character picks the layout in the parsers.
 *
 * POS_IP_ADDRESS:POS_PORT is this POS's own address as registered at the backend. The terminal
 * answers on the connection the POS opened, so the link neither binds nor listens there: the POS
 * address only heads the log, so that every paysys_log row says which lane spoke to which terminal.
 */
class HandlerEDC(
    private val posIpAddress: String,
    private val posPort: Int,
    private val paysysIpAddress: String,
    private val paysysPort: Int
) {
    companion object {
        // Waiting time for the terminal to accept the connection.
        private const val CONNECT_TIMEOUT_MS = 10_000

        // Waiting time for a reply. A sale waits while the customer presents a card or scans a
        // code, so this is long.
        private const val READ_TIMEOUT_MS = 120_000

        /** Plain descriptions of the terminal's two-character status codes. */
        val STATUS_CODES: Map<String, String> = mapOf(
            "00" to "Approved or completed successfully",
            "01" to "Refer to the card issuer",
            "03" to "Invalid merchant",
            "05" to "Declined by the card issuer",
            "12" to "Invalid transaction",
            "13" to "Invalid amount",
            "14" to "Invalid card number",
            "25" to "Original transaction not found",
            "30" to "Message format error",
            "51" to "Insufficient funds",
            "54" to "Card expired",
            "55" to "Incorrect PIN",
            "57" to "Transaction not allowed for this card",
            "58" to "Transaction not allowed on this terminal",
            "91" to "Card issuer or bank not reachable",
            "92" to "Host not set up on this terminal",
            "94" to "Duplicate transaction",
            "96" to "Terminal or system error",
            "ZE" to "No host could be settled"
        )

        /** Card brand names for the two-character card_type of a card reply. */
        val CARD_TYPE: Map<String, String> = mapOf(
            "VC" to "Visa",
            "MC" to "Mastercard",
            "AX" to "American Express",
            "JC" to "JCB",
            "UP" to "UnionPay",
            "DC" to "Diners Club",
            "MD" to "MyDebit"
        )
    }

    /**
     * Sends one command to the terminal and waits for its reply.
     * @param command The request fields, e.g. "C50001"
     * @return status "YES" and data (the reply without its length) when the terminal answered,
     * otherwise status "NO" and no data; message and log are always present
     */
    suspend fun sendReceive(command: String): JSONObject = withContext(Dispatchers.IO) {
        val log = StringBuilder()
        val result = JSONObject(mapOf("status" to "NO", "message" to ""))
        var connected = false
        try {
            openConnection(log).use { socket ->
                connected = true
                val request = command.length.toString().padStart(4, '0') + command
                socket.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
                socket.getOutputStream().flush()
                log.appendLine("${timestamp()} Sent: [$request]")

                val input = DataInputStream(socket.getInputStream())
                val lengthField = ByteArray(4).also { input.readFully(it) }.toString(Charsets.ISO_8859_1)
                // The length must be four digits; anything else means the reply cannot be read.
                if (!lengthField.all { it in '0'..'9' }) {
                    log.appendLine("${timestamp()} Received an unreadable length: [$lengthField]")
                    result.put("message", "The terminal sent a reply that cannot be read")
                } else {
                    val reply = ByteArray(lengthField.toInt()).also { input.readFully(it) }
                        .toString(Charsets.ISO_8859_1)
                    log.appendLine("${timestamp()} Received: [$lengthField$reply]")
                    // An empty reply has no layout to parse, so it counts as no answer.
                    if (reply.isEmpty()) {
                        result.put("message", "The terminal sent an empty reply")
                    } else {
                        result.put("status", "YES")
                        result.put("message", "Reply received from the terminal")
                        result.put("data", reply)
                    }
                }
            }
        } catch (e: Exception) {
            val message = failureMessage(e, connected)
            log.appendLine("${timestamp()} $message")
            result.put("message", message)
        }
        result.put("log", log.toString().trim())
        result
    }

    /**
     * Checks that the terminal accepts a connection. No command is sent, so the test never starts
     * a transaction on the terminal.
     * @return status "YES" and data.status_code "00" when the terminal accepted the connection,
     * otherwise status "NO"; message and log are always present
     */
    suspend fun testConnection(): JSONObject = withContext(Dispatchers.IO) {
        val log = StringBuilder()
        val result = JSONObject()
        try {
            openConnection(log).close()
            log.appendLine("${timestamp()} Connected")
            result.put("status", "YES")
            result.put("message", "The terminal accepted the connection")
            result.put("data", JSONObject(mapOf("status_code" to "00")))
        } catch (e: Exception) {
            val message = failureMessage(e, false)
            log.appendLine("${timestamp()} $message")
            result.put("status", "NO")
            result.put("message", message)
        }
        result.put("log", log.toString().trim())
        result
    }

    /**
     * Describes a terminal status code.
     * @param code The two-character status code, e.g. "51"
     * @return The description, or "Unknown Status Code" like the parsers when the code is not known
     */
    fun getStatusCodeDescription(code: String): String {
        return STATUS_CODES[code] ?: "Unknown Status Code"
    }

    // Opens the connection to the terminal, waiting READ_TIMEOUT_MS at most for each read after.
    private fun openConnection(log: StringBuilder): Socket {
        log.appendLine("${timestamp()} POS $posIpAddress:$posPort to terminal $paysysIpAddress:$paysysPort")
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(paysysIpAddress, paysysPort), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        return socket
    }

    // Turns a failed exchange into the message the callers show.
    private fun failureMessage(e: Exception, connected: Boolean): String {
        return when {
            e is SocketTimeoutException && connected ->
                "No reply from the terminal within ${READ_TIMEOUT_MS / 1000} seconds"
            e is EOFException ->
                "The terminal closed the connection before its reply was complete"
            else ->
                "Cannot reach the terminal at $paysysIpAddress:$paysysPort (${e.message ?: e.javaClass.simpleName})"
        }
    }

    private fun timestamp(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    }
}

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
