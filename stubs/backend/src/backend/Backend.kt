// Stand-in for the app's own backend, which cannot be had here. It serves the endpoints the app
// calls, over plain HTTP on loopback, and keeps everything in memory: every answer is computed
// from the requests it got. Its own rules (points, prices, prizes, limits) are few and written at
// the top of the file of each part (State.kt, Accounts.kt, ...).
//
// Errors answer a 4xx with {"success":false,"message":...}; an endpoint that needs a user answers
// 401 without a valid "Authorization: Bearer <token>".
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** An answer with a 4xx (or other) status and a message, as the app reads it. */
class ApiError(val status: Int, override val message: String) : RuntimeException(message)

/** A body that is not JSON: a file the app downloads. */
class RawBody(val bytes: ByteArray, val contentType: String)

/** One part of a multipart/form-data body. */
class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

/** One request, as a handler sees it. */
class Call(
    val backend: Backend,
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val bodyBytes: ByteArray,
) {
    val state: State get() = backend.state

    val token: String?
        get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    /** The signed-in user, or null. */
    val userOrNull: UserRec? get() = state.userByToken(token)

    /** The signed-in user; 401 without a valid token. */
    val user: UserRec get() = userOrNull ?: throw ApiError(401, "登录已失效，请重新登录")

    fun header(name: String): String? = headers[name.lowercase()]

    fun path(name: String): String = pathParams.getValue(name)
    fun pathLong(name: String): Long = path(name).toLongOrNull() ?: throw ApiError(400, "参数错误")
    fun pathInt(name: String): Int = pathLong(name).toInt()

    fun q(name: String): String? = query[name]
    fun qInt(name: String): Int? = query[name]?.toIntOrNull()

    /** The JSON body; an empty body reads as {}. */
    val json: JsonObject by lazy {
        val text = bodyBytes.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { throw ApiError(400, "请求格式错误") }
    }

    fun str(name: String): String? = json.get(name)?.takeUnless { it.isJsonNull }?.asString
    fun int(name: String): Int? = json.get(name)?.takeUnless { it.isJsonNull }?.asInt
    fun long(name: String): Long? = json.get(name)?.takeUnless { it.isJsonNull }?.asLong
    fun bool(name: String): Boolean? = json.get(name)?.takeUnless { it.isJsonNull }?.asBoolean
    fun double(name: String): Double? = json.get(name)?.takeUnless { it.isJsonNull }?.asDouble
    fun element(name: String): JsonElement? = json.get(name)?.takeUnless { it.isJsonNull }

    /** A field that must be present and not blank; 400 with [message] otherwise. */
    fun required(name: String, message: String): String =
        str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, message)

    /** The parts of a multipart/form-data body, by name. */
    val parts: Map<String, Part> by lazy { parseMultipart() }

    private fun parseMultipart(): Map<String, Part> {
        val type = header("content-type") ?: return emptyMap()
        val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyMap()
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the bytes.
        val text = String(bodyBytes, Charsets.ISO_8859_1)
        val out = mutableMapOf<String, Part>()
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = chunk.substring(0, headerEnd)
            val data = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            val disposition = head.lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: continue
            val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
            val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val contentType = head.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(":")?.trim()
            out[name] = Part(name, filename, contentType, data.toByteArray(Charsets.ISO_8859_1))
        }
        return out
    }
}

private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Any?)

/**
 * The server. `start(port = 0)` binds a free loopback port and returns the base URL. Handlers run
 * one at a time (under one lock), so the state needs no further locking.
 */
class Backend {
    val state = State()
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = mutableListOf<Route>()
    private val commands = mutableMapOf<String, (List<String>) -> String>()
    private var server: HttpServer? = null

    /** Lines this stand-in "prints on its console" (sent mail among them), newest last. */
    val console = mutableListOf<String>()

    init {
        installAll()
    }

    fun get(path: String, handler: (Call) -> Any?) = route("GET", path, handler)
    fun post(path: String, handler: (Call) -> Any?) = route("POST", path, handler)
    fun put(path: String, handler: (Call) -> Any?) = route("PUT", path, handler)
    fun patch(path: String, handler: (Call) -> Any?) = route("PATCH", path, handler)
    fun delete(path: String, handler: (Call) -> Any?) = route("DELETE", path, handler)

    private fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    /** A console command for a person (the runner's `console`): `name args...` answers one line. */
    fun command(name: String, handler: (List<String>) -> String) {
        commands[name] = handler
    }

    fun runCommand(line: String): String {
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        val handler = commands[words[0]] ?: return "unknown command; known: ${commands.keys.sorted().joinToString(" ")}"
        return synchronized(this) { runCatching { handler(words.drop(1)) }.getOrElse { "error: ${it.message}" } }
    }

    fun log(line: String) {
        synchronized(console) { console += line }
        println("[backend] $line")
    }

    /** Starts on loopback; port 0 takes a free one. Returns the base URL, e.g. http://127.0.0.1:40123 */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return url
    }

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var payload: Any?
        try {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.rawPath
            val segments = path.trim('/').split('/')
            val match = routes.asSequence().mapNotNull { r -> match(r, method, segments)?.let { r to it } }.firstOrNull()
                ?: throw ApiError(404, "接口不存在：$method $path")
            val call = Call(
                backend = this,
                method = method,
                path = path,
                pathParams = match.second,
                query = parseQuery(exchange.requestURI.rawQuery),
                headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                bodyBytes = exchange.requestBody.readBytes(),
            )
            payload = synchronized(this) { match.first.handler(call) }
        } catch (e: ApiError) {
            status = e.status
            payload = mapOf("success" to false, "message" to e.message)
        } catch (e: Exception) {
            status = 500
            payload = mapOf("success" to false, "message" to (e.message ?: "服务器错误"))
            log("error: $e")
        }
        val (bytes, type) = when (payload) {
            is RawBody -> payload.bytes to payload.contentType
            null, Unit -> """{"success":true}""".toByteArray() to "application/json; charset=utf-8"
            else -> gson.toJson(payload).toByteArray() to "application/json; charset=utf-8"
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun match(route: Route, method: String, segments: List<String>): Map<String, String>? {
        if (route.method != method || route.segments.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((pattern, actual) in route.segments.zip(segments)) {
            if (pattern.startsWith("{") && pattern.endsWith("}")) {
                params[pattern.substring(1, pattern.length - 1)] = URLDecoder.decode(actual, "UTF-8")
            } else if (pattern != actual) {
                return null
            }
        }
        return params
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
