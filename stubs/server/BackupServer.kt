// Stand-in for the cloud backup server https://backup-host.example that CloudBackupManager.backupToCloud /
// restoreFromCloud post to. It serves the same protocol at both of the app's paths, /api/backup.php (the primary)
// and /backup.php (the fallback): a form POST with action=backup stores `payload` under `email_hash`;
// action=restore returns the stored payload. Replies are JSON {"success", "message"|"payload"}.
// The app is pointed at it with -Dhisnkids.backup.url=<start()>.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BackupServer {
    private var server: HttpServer? = null
    private val backups = ConcurrentHashMap<String, String>()

    /** Starts on a free port and returns the base URL. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            if (exchange.requestURI.path !in setOf("/api/backup.php", "/backup.php")) reply(exchange, 404, "message" to "not found")
            else if (exchange.requestMethod != "POST") reply(exchange, 405, "message" to "POST only")
            else handle(exchange, form(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange, form: Map<String, String>) {
        val hash = form["email_hash"].orEmpty()
        val payload = form["payload"].orEmpty()
        when {
            hash.isBlank() -> reply(exchange, 400, "message" to "email_hash is required")
            form["action"] == "backup" && payload.isBlank() -> reply(exchange, 400, "message" to "payload is required")
            form["action"] == "backup" -> {
                backups[hash] = payload
                reply(exchange, 200, "message" to "backup stored", success = true)
            }
            form["action"] == "restore" -> when (val stored = backups[hash]) {
                null -> reply(exchange, 200, "message" to "no backup for this account")
                else -> reply(exchange, 200, "payload" to stored, success = true)
            }
            else -> reply(exchange, 400, "message" to "unknown action")
        }
    }

    private fun form(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (name, value) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun reply(exchange: HttpExchange, status: Int, field: Pair<String, String>, success: Boolean = false) {
        val json = JsonObject(mapOf("success" to JsonPrimitive(success), field.first to JsonPrimitive(field.second)))
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
