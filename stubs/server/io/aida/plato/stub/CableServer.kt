// Stand-in for the server's ActionCable socket: checks uid and token on connect, confirms channel
// subscriptions its channels accept and broadcasts to subscribers.
package io.aida.plato.stub

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/** A channel: whether it accepts a user's subscription with these params. */
typealias CableChannel = (user: JSONObject, params: JSONObject) -> Boolean

class CableServer(private val server: StubServer, port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val channels get() = server.channels
    private val users = ConcurrentHashMap<WebSocket, JSONObject>()
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }


    /** Sends message to every subscription of channel whose params pass the filter. */
    fun broadcast(channel: String, filter: (JSONObject) -> Boolean, message: Any) {
        subscriptions.forEach { (socket, identifiers) ->
            identifiers.filter { JSONObject(it).let { id -> id.optString("channel") == channel && filter(id) } }
                .forEach { socket.send(JSONObject().put("identifier", it).put("message", message).toString()) }
        }
    }

    /** How many subscriptions of channel pass the filter. */
    fun subscribers(channel: String, filter: (JSONObject) -> Boolean) =
        subscriptions.values.sumOf { ids -> ids.count { JSONObject(it).let { id -> id.optString("channel") == channel && filter(id) } } }

    fun startAndWait() {
        start()
        started.await()
    }

    override fun onStart() = started.countDown()

    override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
        val query = URI(handshake.resourceDescriptor).rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val user = synchronized(server) {
            server.tokenUser("Token " + query["token"])?.takeIf { it == query["uid"] }?.let { server.find("users", it) }
        }
        if (user == null) {
            socket.close(1008, "unauthorised")
            return
        }
        users[socket] = user
        subscriptions[socket] = ConcurrentHashMap.newKeySet()
        // Rails ActionCable keeps sending a ping message every three seconds after the welcome,
        // while this stub never sends pings.
        socket.send(JSONObject().put("type", "welcome").toString())
    }

    override fun onMessage(socket: WebSocket, text: String) {
        val command = JSONObject(text)
        val identifier = command.getString("identifier")
        val params = JSONObject(identifier)
        val channel = channels[params.optString("channel")]
        val user = users[socket] ?: return
        when (command.optString("command")) {
            "subscribe" -> {
                val accepted = channel != null && synchronized(server) { channel(user, params) }
                if (accepted) subscriptions[socket]!!.add(identifier)
                socket.send(JSONObject().put("identifier", identifier)
                    .put("type", if (accepted) "confirm_subscription" else "reject_subscription").toString())
            }
            "unsubscribe" -> subscriptions[socket]?.remove(identifier)
        }
    }

    override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean) {
        users.remove(socket)
        subscriptions.remove(socket)
    }

    override fun onError(socket: WebSocket?, e: Exception) {
    }
}
