// Stand-in for the app's own server, which cannot be had: REST over the JDK's HTTP server and the
// ActionCable socket over Java-WebSocket. State lives in memory, loaded from the seed files in
// stubs/server/seed/; every answer is computed from that state.
package io.aida.plato.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class HttpError(val code: Int, message: String) : Exception(message)

class Request(val method: String, val params: Map<String, String>, val query: Map<String, String>,
              val body: JSONObject, val rawBody: ByteArray, val userId: String?)

class StubServer(private val seedDir: File = File("stubs/server/seed")) {
    /** The whole state: the seed files' top-level keys merged into one object. */
    lateinit var db: JSONObject
    private val routes = ArrayList<Triple<String, Regex, (Request) -> Any?>>()
    private val names = ArrayList<List<String>>()
    private lateinit var http: HttpServer
    lateinit var cable: CableServer
    /** The cable's channels by name; installers add theirs here. */
    val channels = HashMap<String, CableChannel>()
    val apiUrl get() = "http://127.0.0.1:${http.address.port}"
    val socketUrl get() = "ws://127.0.0.1:${cable.port}/cable"

    init {
        reset()
        installers.forEach { it(this) }
    }

    fun reset() {
        db = JSONObject()
        seedDir.listFiles { f -> f.name.endsWith(".json") }!!.sorted().forEach { file ->
            val seed = JSONObject(file.readText())
            seed.keys().forEach { db.put(it, seed.get(it)) }
        }
    }

    /** Adds a route; the pattern names path parts as {name}, e.g. /organisations/{org}/users/{id}. */
    fun route(method: String, pattern: String, handler: (Request) -> Any?) {
        val keys = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        routes.add(Triple(method, Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$"), handler))
        names.add(keys)
    }

    /** The user a request's token belongs to; 401 without a valid one. */
    fun userOf(request: Request): JSONObject {
        val id = request.userId ?: throw HttpError(401, "unauthorised")
        return find("users", id) ?: throw HttpError(401, "unauthorised")
    }

    fun collection(name: String): JSONArray = db.optJSONArray(name) ?: JSONArray().also { db.put(name, it) }

    fun find(name: String, id: String): JSONObject? =
        collection(name).let { list -> (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == id } }

    fun all(name: String): List<JSONObject> = collection(name).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    fun start(port: Int = 0, cablePort: Int = 0): StubServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        cable = CableServer(this, cablePort).also { it.startAndWait() }
        return this
    }

    fun stop() {
        http.stop(0)
        cable.stop(1000)
    }

    private fun handle(exchange: HttpExchange) {
        var code = 200
        val text: String = try {
            val path = exchange.requestURI.path
            val index = routes.indices.firstOrNull { routes[it].first == exchange.requestMethod && routes[it].second.matches(path) }
                ?: throw HttpError(404, "not found: " + exchange.requestMethod + " " + path)
            val values = routes[index].second.find(path)!!.groupValues.drop(1)
            val raw = exchange.requestBody.readBytes()
            val json = exchange.requestHeaders.getFirst("Content-Type") == "application/json"
            val body = if (json && raw.isNotEmpty()) JSONObject(String(raw)) else JSONObject()
            val request = Request(exchange.requestMethod, names[index].zip(values).toMap(), query(exchange.requestURI.rawQuery),
                body, raw, tokenUser(exchange.requestHeaders.getFirst("Authorization")))
            synchronized(this) { routes[index].third(request) }?.toString() ?: "{}"
        } catch (e: HttpError) {
            code = e.code
            JSONObject().put("errors", JSONArray().put(e.message)).toString()
        } catch (e: Exception) {
            code = 500
            JSONObject().put("errors", JSONArray().put(e.toString())).toString()
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The user id a token was issued to (db "tokens": token -> user id). */
    fun tokenUser(header: String?): String? =
        header?.removePrefix("Token ")?.let { db.optJSONObject("tokens")?.optString(it, null) }

    private fun query(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.contains("=") }
        ?.associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        ?: emptyMap()

    companion object {
        /** Each screen's routes; every file of routes adds its installer here. */
        val installers: List<(StubServer) -> Unit> = listOf(
            ::organisationRoutes,
            ::peopleRoutes,
            ::sessionRoutes,
            ::notificationRoutes,
            ::jobRoutes,
            ::postRoutes,
            ::chatRoutes,
            ::agendaSponsorRoutes,
        )
    }
}
