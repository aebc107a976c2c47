/*
 * Stand-in for the vendor's cloud server (the HTTP API the app reaches at GENERAL_SETTING
 * general_url + api_version + script name), for tests and runs. It listens on a loopback port and
 * answers the scripts the app posts JSON to: check_activation.php, sync_data.php, sync_image.php,
 * upload_sales.php, upload_settlement.php, upload_closing.php and upload_rejected_item.php, under
 * whatever path prefix the settings give.
 *
 * For device activation it is a licence server that knows no device: check_activation.php and every
 * other reply that carries "activation" (sync_data.php, sync_image.php) refuse, with a message made
 * from the request. The upload scripts check no activation: each upload that names its record is
 * stored as posted and acknowledged with status "YES".
 */
package my.com.jallevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @param port The loopback port to listen on; 0 takes any free one
 */
class CloudServerStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** One request as it arrived: its path, the script name (the path's last part) and the posted JSON. */
    class Request(val path: String, val script: String, val body: JSONObject)

    private val received = CopyOnWriteArrayList<Request>()
    private val stored = CopyOnWriteArrayList<Request>()

    /** The port the stand-in listens on. */
    val port: Int get() = server.address.port

    /** The value for GENERAL_SETTING general_url; any api_version after it is served. */
    val url: String get() = "http://127.0.0.1:$port/"

    /** Every request the scripts received, in order of arrival. */
    val requests: List<Request> get() = received.toList()

    /** The uploads posted to [script] (e.g. "upload_sales.php") and stored, in order of arrival. */
    fun uploads(script: String): List<JSONObject> = stored.filter { it.script == script }.map { it.body }

    // The field each upload script needs to know which record it stores.
    private val uploadKeys = mapOf(
        "upload_sales.php" to "document_no", "upload_settlement.php" to "document_no",
        "upload_closing.php" to "document_no", "upload_rejected_item.php" to "rejected_id"
    )

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        try {
            val script = exchange.requestURI.path.substringAfterLast('/')
            val known = script in uploadKeys || script in listOf("check_activation.php", "sync_data.php", "sync_image.php")
            if (!known) return reply(exchange, 404, JSONObject().put("error", "No script $script"))
            if (exchange.requestMethod != "POST") return reply(exchange, 405, JSONObject().put("error", "$script takes POST"))
            val body = try {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (e: JSONException) {
                return reply(exchange, 400, JSONObject().put("error", "The body is not a JSON object"))
            }
            val request = Request(exchange.requestURI.path, script, body)
            received.add(request)
            reply(exchange, 200, when (script) {
                "check_activation.php" -> JSONObject().put("activation", refusal(body)).put("stall_id", "")
                "sync_data.php", "sync_image.php" -> JSONObject().put("activation", refusal(body))
                else -> upload(request)
            })
        } finally {
            exchange.close()
        }
    }

    private fun refusal(body: JSONObject): JSONObject {
        val deviceId = body.optString("device_id")
        val message = if (deviceId == "") "No device ID was sent."
            else "Device $deviceId is not registered for activation."
        return JSONObject().put("status", "NO").put("message", message)
    }

    private fun upload(request: Request): JSONObject {
        val key = uploadKeys.getValue(request.script)
        val record = request.body.optString(key)
        val upload = JSONObject().put(key, record)
        if (record == "") {
            upload.put("status", "NO").put("message", "The upload has no $key.")
        } else {
            stored.add(request)
            upload.put("status", "YES").put("message", "Stored $key $record.")
        }
        return JSONObject().put("upload", upload)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/**
 * Starts the stand-in outside a test, on the port given as the first argument (or any free one),
 * and keeps it running until the process is stopped. An emulator reaches it at 10.0.2.2 on that port.
 */
fun main(args: Array<String>) {
    val cloud = CloudServerStandIn(args.firstOrNull()?.toInt() ?: 0)
    println("Cloud server stand-in listening: general_url ${cloud.url}")
}
