// Stand-in for the app's cloud file storage: a small HTTP server on 127.0.0.1 that serves a folder
// (system property storage.folder, by default stubs/storage). Fuel's requests for the storage host
// are routed to it; "$BASE" in a served JSON file stands for the server's own address, so the image
// links in info.json point back at it.
package localstorage

import com.github.kittinunf.fuel.core.FuelManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder

object StorageServer {
    private const val STORAGE_HOST = "firebasestorage.googleapis.com"

    /** The server's address, http://127.0.0.1:port; the first use starts it and routes Fuel to it. */
    val base: String by lazy {
        val folder = File(System.getProperty("storage.folder", "stubs/storage"))
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath
            // Storage links name the file after "/o/", URL-encoded; other links name it directly.
            val name = URLDecoder.decode(path.substringAfter("/o/", path.removePrefix("/")), "UTF-8")
            val file = File(folder, name)
            if (name.contains("..") || !file.isFile) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                var body = file.readBytes()
                if (name.endsWith(".json")) body = String(body).replace("\$BASE", base).toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        FuelManager.instance.addRequestInterceptor { next ->
            { request ->
                if (request.url.host == STORAGE_HOST) {
                    val url = request.url
                    request.url = URL("$base${url.path}${url.query?.let { "?$it" } ?: ""}")
                }
                next(request)
            }
        }
        base
    }
}
