/*
 * Stand-in for the company PMS REST server, for development and tests only.
 * The real server cannot be had on this machine, so this small replacement serves the paths the app
 * calls (the members of com.drataro.app.data.Api that app code uses, plus api/app/version,
 * api/app/download and api/media/{id}/file), on 127.0.0.1 only, with all state in memory (Store.kt).
 * It runs in-process: the tests start it on a free port (`PmsServer().start()`), the start command
 * (Launch) on the port of app.properties.
 */
package stubserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PmsServer(val releasesDir: File = File("stubs/server/releases")) {
    private val store = Store(releasesDir)
    private val gson = Gson()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = http?.address?.port ?: error("server not started")
    val url: String get() = "http://127.0.0.1:$port/"

    /** Starts listening on 127.0.0.1; port 0 takes any free port. */
    fun start(port: Int = 0): PmsServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val exec = Executors.newCachedThreadPool { r -> Thread(r, "pms-stub").apply { isDaemon = true } }
        server.executor = exec
        server.createContext("/") { handle(it) }
        server.start()
        http = server; pool = exec
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val raw = ex.requestBody.readBytes()
            val res = synchronized(store) { store.dispatch(ex.requestMethod, ex.requestURI, ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Content-Type"), raw) }
            if (res is Bytes) {
                type = res.mime
                if (res.fileName != null) ex.responseHeaders.set("Content-Disposition",
                    (if (res.attachment) "attachment" else "inline") + "; filename*=UTF-8''" + URLEncoder.encode(res.fileName, "UTF-8").replace("+", "%20"))
                res.data
            } else gson.toJson(res ?: mapOf("ok" to true)).toByteArray()
        } catch (e: HttpError) {
            status = e.status; gson.toJson(mapOf("message" to e.message)).toByteArray()
        } catch (e: Exception) {
            status = 500; gson.toJson(mapOf("message" to "服务器内部错误：${e.message}")).toByteArray()
        }
        try {
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
            if (out.isNotEmpty()) ex.responseBody.write(out)
        } finally { ex.close() }
    }
}

internal class HttpError(val status: Int, message: String) : RuntimeException(message)
internal fun bad(msg: String): Nothing = throw HttpError(400, msg)
internal fun notFound(msg: String = "不存在或已删除"): Nothing = throw HttpError(404, msg)
internal fun forbidden(msg: String = "没有权限"): Nothing = throw HttpError(403, msg)

/** A non-JSON answer (file bytes). */
internal class Bytes(val data: ByteArray, val mime: String, val fileName: String? = null, val attachment: Boolean = false)
