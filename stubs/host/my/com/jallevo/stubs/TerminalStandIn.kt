/*
 * Stand-in for the card terminal device (HandlerEDC's "Paysys" terminal), for tests and runs: it
 * listens on a loopback port and answers sale, void, refund and settlement commands in HandlerEDC's
 * framing, with replies in the layouts the handleredc parsers read.
 */
package my.com.jallevo.stubs

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Host "01" takes card sales ("CP") and answers in the card layout; host "02" takes QR sales
 * ("QR") and answers in the 'G' layout. Every other host answers "92". Each host keeps a batch of
 * the sales it approved, which a settlement totals and then closes.
 * @param port The loopback port to listen on; 0 takes any free one
 */
class TerminalStandIn(port: Int = 0) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    /** The port the stand-in listens on. */
    val port: Int get() = server.localPort

    /** When true, every command is answered with status code "05" (declined). */
    @Volatile
    var decline = false

    private class Batch(var number: Int = 1, var count: Int = 0, var amount: Long = 0)

    private class Sale(val host: String, val amount: Long)

    private val batches = mapOf("01" to Batch(), "02" to Batch())

    // Approved sales of the open batches, by trace number, so that a void can find its sale.
    private val sales = HashMap<String, Sale>()
    private var lastTrace = 0

    init {
        // One command at a time, like the device.
        thread(isDaemon = true, name = "TerminalStandIn") {
            while (!server.isClosed) {
                try {
                    server.accept().use { answer(it) }
                } catch (e: Exception) {
                    // A closed server ends the loop; a broken connection only ends that exchange.
                }
            }
        }
    }

    /** Stops listening. */
    fun stop() {
        server.close()
    }

    private fun answer(socket: Socket) {
        socket.soTimeout = 10_000
        val input = DataInputStream(socket.getInputStream())
        val length = ByteArray(4).also { input.readFully(it) }.toString(Charsets.ISO_8859_1).toInt()
        val command = ByteArray(length).also { input.readFully(it) }.toString(Charsets.ISO_8859_1)
        // A command the stand-in does not know gets no reply.
        val reply = reply(command) ?: return
        val message = reply.length.toString().padStart(4, '0') + reply
        socket.getOutputStream().write(message.toByteArray(Charsets.ISO_8859_1))
        socket.getOutputStream().flush()
    }

    private fun reply(command: String): String? {
        return when {
            command.startsWith("C200") && command.length >= 18 -> sale(command.substring(4, 6), command.substring(6, 18))
            command.startsWith("C201") && command.length >= 24 ->
                void(command.substring(4, 6), command.substring(6, 18), command.substring(18, 24))
            command.startsWith("C203") && command.length >= 18 -> refund(command.substring(4, 6), command.substring(6, 18))
            command.startsWith("C500") && command.length >= 6 -> settle(command.substring(4, 6))
            else -> null
        }
    }

    private fun sale(mode: String, amountField: String): String {
        val host = if (mode == "QR") "02" else "01"
        val amount = amountField.toLongOrNull()
        val trace = newTrace()
        val status = when {
            mode != "CP" && mode != "QR" -> "30"
            amount == null || amountField.any { it !in '0'..'9' } || amount == 0L -> "13"
            decline -> "05"
            else -> "00"
        }
        val batch = batches.getValue(host)
        if (status == "00") {
            batch.count++
            batch.amount += amount!!
            sales[trace] = Sale(host, amount)
        }
        return if (host == "02") {
            walletReply("G200", status, trace, batch.number)
        } else {
            cardReply("R200", status, trace, batch.number)
        }
    }

    private fun void(host: String, amountField: String, originalTrace: String): String {
        val sale = sales[originalTrace]
        val status = when {
            decline -> "05"
            batches[host] == null -> "92"
            sale == null || sale.host != host -> "25"
            sale.amount != amountField.toLongOrNull() -> "13"
            else -> "00"
        }
        if (status == "00") {
            sales.remove(originalTrace)
            batches.getValue(host).count--
            batches.getValue(host).amount -= sale!!.amount
        }
        return "R201" + amountField + status + approval(status, originalTrace) + rrn(originalTrace) +
            newTrace() + number(batches[host]?.number ?: 0, 6) + host
    }

    // A refund is made after the sale's batch was settled, so it does not change the open batch.
    private fun refund(host: String, amountField: String): String {
        val trace = newTrace()
        val status = when {
            decline -> "05"
            batches[host] == null -> "92"
            amountField.any { it !in '0'..'9' } -> "13"
            else -> "00"
        }
        val batchNumber = batches[host]?.number ?: 0
        return if (host == "02") {
            walletReply("G203", status, trace, batchNumber)
        } else {
            cardReply("R203", status, trace, batchNumber, host) + amountField + amountField +
                " ".repeat(32 + 64 + 32)
        }
    }

    private fun settle(host: String): String {
        val batch = batches[host]
        val status = when {
            decline -> "05"
            batch == null -> "92"
            else -> "00"
        }
        val reply = "R500" + host + status + number(batch?.number ?: 0, 6) + number(batch?.count ?: 0, 3) +
            number(batch?.amount ?: 0, 12)
        if (status == "00") {
            // The settled batch closes; the host's next sales go into a new one.
            batch!!.number++
            batch.count = 0
            batch.amount = 0
            sales.values.removeAll { it.host == host }
        }
        return reply
    }

    // Card layout, 142 characters.
    private fun cardReply(response: String, status: String, trace: String, batch: Int, host: String = "01"): String {
        return response + text("411111******1111", 19) + "2812" + status + approval(status, trace) +
            rrn(trace) + trace + number(batch, 6) + host + "T0000001" + "M00000000000001" +
            text("A0000000031010", 14) + text("TC$trace", 16) + text("TEST CARD", 26) + "VC"
    }

    // 'G' layout, 195 characters.
    private fun walletReply(response: String, status: String, trace: String, batch: Int): String {
        return response + status + trace + number(batch, 6) + "02" + "T0000001" + "M00000000000001" +
            text("MAH$trace", 40) + text("APP$trace", 40) + text("E-Wallet QR", 40) + text("", 16) + text("", 16)
    }

    private fun newTrace(): String {
        lastTrace++
        return number(lastTrace.toLong(), 6)
    }

    private fun approval(status: String, trace: String): String = if (status == "00") "A" + trace.takeLast(5) else text("", 6)

    private fun rrn(trace: String): String = "000000$trace"

    private fun text(value: String, width: Int): String = value.padEnd(width).take(width)

    private fun number(value: Number, width: Int): String = value.toString().padStart(width, '0')
}
