// Stand-in for the app listing site https://apps.updates.example/ that AppUpdateManager.checkForUpdates()
// reads: serves a listing page (stubs/data/app-listing.html) at "/" on 127.0.0.1, 404 for any other path,
// 500 when the page cannot be read. The app is pointed at it with -Dhisnkids.update.url=<start()>.
package stubs.server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val page: File = File("stubs/data/app-listing.html")) {
    private var server: HttpServer? = null

    /** Starts on a free port and returns the base URL. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val (status, body) = when {
                exchange.requestURI.path != "/" -> 404 to "not found".toByteArray()
                !page.canRead() -> 500 to "listing unavailable".toByteArray()
                else -> 200 to page.readBytes()
            }
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
