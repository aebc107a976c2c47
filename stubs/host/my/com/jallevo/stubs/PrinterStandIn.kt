/*
 * Stand-in for a network receipt printer (raw ESC/POS on TCP port 9100), for tests and runs: it
 * listens on a loopback port, takes each print job's connection, keeps the bytes the job sent and
 * gives back the receipt's text. It never answers; the print classes read nothing back.
 */
package my.com.jallevo.stubs

import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * @param port The port to listen on; the print classes dial 9100
 */
class PrinterStandIn(port: Int = 9100) {
    private val server = bind(port)

    /** The bytes of each job, in the order the jobs connected. */
    val jobs: MutableList<ByteArray> = CopyOnWriteArrayList()

    init {
        // One job at a time: a job connects, writes its receipt and closes.
        thread(isDaemon = true, name = "PrinterStandIn") {
            while (!server.isClosed) {
                try {
                    server.accept().use { jobs.add(it.getInputStream().readBytes()) }
                } catch (e: Exception) {
                    // A closed server ends the loop; a broken connection only ends that job.
                }
            }
        }
    }

    /** The text of each job's receipt (see [receiptText]). */
    fun receipts(): List<String> = jobs.map { receiptText(it) }

    /** Stops listening. */
    fun stop() {
        server.close()
    }

    companion object {
        private fun bind(port: Int): ServerSocket {
            // The port is the printer's own, so another run on this machine may hold it a while.
            val end = System.currentTimeMillis() + 60_000
            while (true) {
                try {
                    return ServerSocket(port, 50, InetAddress.getLoopbackAddress())
                } catch (e: BindException) {
                    if (System.currentTimeMillis() > end) throw e
                    Thread.sleep(200)
                }
            }
        }

        /**
         * The receipt's text: the GB18030 text of [bytes] without the ESC/POS commands the print
         * classes send (ESC a n, ESC ! n, GS V n, DLE DC4 n m t, NUL).
         */
        fun receiptText(bytes: ByteArray): String {
            val text = java.io.ByteArrayOutputStream()
            var i = 0
            while (i < bytes.size) {
                when (bytes[i].toInt()) {
                    0x1B, 0x1D -> i += 3
                    0x10 -> i += 5
                    0x00 -> i += 1
                    else -> text.write(bytes[i++].toInt())
                }
            }
            return String(text.toByteArray(), Charset.forName("GB18030"))
        }

        /** The drawer kick the print classes send: NUL, DLE DC4 0 0 0. */
        val DRAWER_KICK = byteArrayOf(0x00, 0x10, 0x14, 0x00, 0x00, 0x00)
    }
}
