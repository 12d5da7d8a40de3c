// Stands in for the three servers the app talks to, on one port: the backend's HTTP API under /api (rules in
// Backend), its realtime WebSocket server at /ws, and the OSRM routing server at /route/v1/driving; plus /admin
// endpoints through which tests act as the dispatcher, preparer, cashier and support agent.
// Run: main(port, dataFile); tests start StubServer in-process.
package com.lorraren.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArraySet

private const val CITY_SPEED_MS = 25 / 3.6

class StubServer(dataFile: File) {
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    private val backend = Backend(JSONObject(dataFile.readText())) { event, data ->
        val text = obj("event" to event, "data" to data).toString()
        sockets.forEach { it.send(text) }
    }
    private val server = MockWebServer().apply { dispatcher = Router() }

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    val locations: List<Map<String, Any?>> get() = synchronized(backend) { backend.locations.toList() }
    val pushTokens: List<String> get() = synchronized(backend) { backend.pushTokens.toList() }
    val trackingLogs: List<Map<String, Any?>> get() = synchronized(backend) { backend.trackingLogs.toList() }

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun shutdown() = server.shutdown()

    private fun reply(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    // MockWebServer calls this from one thread per connection.
    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            val path = url.pathSegments
            return try {
                val text = request.body.readUtf8()
                val b = if (text.isBlank()) JSONObject() else JSONObject(text)
                when (path[0]) {
                    "ws" -> socket(url.queryParameter("token"))
                    "route" -> reply(200, osrm(request.method!!, path))
                    else -> reply(200, synchronized(backend) {
                        backend.answer(listOf(request.method!!) + path, b, request.getHeader("Authorization")) {
                            url.queryParameter(it)?.toDouble()
                        }
                    })
                }
            } catch (e: Refused) {
                reply(e.code, obj("message" to e.message))
            } catch (e: JSONException) {
                reply(400, obj("message" to "Requete invalide"))
            } catch (e: IllegalArgumentException) {
                reply(400, obj("message" to "Requete invalide"))
            }
        }
    }

    private fun Backend.answer(parts: List<String>, b: JSONObject, auth: String?, query: (String) -> Double?): Any {
        fun on(pattern: String) = pattern.split(' ', '/').let { p -> p.size == parts.size && p.zip(parts).all { (x, y) -> x == "*" || x == y } }
        val id = parts.getOrElse(3) { "" }
        when {
            on("POST admin/missions/*/offer") -> return offer(id, b)
            on("POST admin/missions/*/status") -> return prepare(id, b)
            on("POST admin/missions/*/settle") -> return settle(id, b)
            on("POST admin/notifications") -> return notifyDriver(b)
            on("POST admin/tickets/*/reply") -> return postMessage(id, "agent", b)
            on("POST api/auth/login") -> return login(b)
            parts[1] != "api" -> throw Refused(404, "Introuvable")
            !knows(auth?.removePrefix("Bearer ")) -> throw Refused(401, "Session expiree, reconnectez-vous")
        }
        return when {
            on("GET api/driver/state") -> driverState()
            on("POST api/driver/availability") -> setAvailable(b)
            on("GET api/driver/deliveries") -> deliveries()
            on("POST api/driver/location") -> location(b)
            on("GET api/orders/history") -> history()
            on("GET api/orders/*") -> orderJson(order(id))
            on("POST api/orders/*/pickup") -> pickup(id)
            on("POST api/orders/*/arrive") -> arrive(id)
            on("POST api/orders/*/deliver") -> deliver(id)
            on("GET api/missions") -> missions()
            on("GET api/missions/*") -> missionJson(mission(id))
            on("GET api/missions/*/route") -> route(id, query("lat"), query("lng"))
            on("GET api/missions/*/products") -> products(id)
            on("POST api/missions/*/accept") -> accept(id)
            on("POST api/missions/*/refuse") -> refuse(id)
            on("POST api/missions/*/validate-loading") -> validateLoading(id)
            on("POST api/missions/*/report-loading") -> reportLoading(id, b)
            on("POST api/missions/*/pickup") -> pickupMission(id)
            on("POST api/missions/*/stops/*/deliver") -> deliverStop(id, parts[5])
            on("GET api/notifications") -> notifications()
            on("GET api/notifications/unread-count") -> unreadCount()
            on("POST api/notifications/*/read") -> read(id)
            on("GET api/tickets/*/messages") -> messages(id)
            on("POST api/tickets/*/messages") -> postMessage(id, "driver", b)
            on("POST api/push/token") -> pushToken(b)
            on("POST api/tracking/logs") -> logs(b)
            else -> throw Refused(404, "Introuvable")
        }
    }

    /** OSRM's answer for a straight line between the two "lng,lat" points, driven at city speed. */
    private fun osrm(method: String, path: List<String>): JSONObject {
        if (method != "GET" || path.size != 4 || path[1] != "v1" || path[2] != "driving") throw Refused(404, "Introuvable")
        // Only the first two coordinates are used, whereas OSRM's route service goes through every
        // coordinate in the path, in order.
        val (from, to) = path[3].split(';').map { p -> p.split(',').map(String::toDouble) }
        // Gives a straight-line distance instead of a road route, and the duration comes from one
        // fixed speed of 25 km/h (about 6.94 m/s), so 1000 m gives about 144 s.
        val metres = km(from[1] to from[0], to[1] to to[0]) * 1000
        val line = obj("type" to "LineString", "coordinates" to JSONArray().put(JSONArray(from)).put(JSONArray(to)))
        // Real OSRM returns the geometry as an encoded polyline unless geojson is asked for, and
        // it adds waypoints and leg detail. This stub ignores query parameters, always sends a
        // GeoJSON line, and sends only the code and routes fields.
        return obj("code" to "Ok", "routes" to JSONArray().put(obj("geometry" to line, "distance" to metres, "duration" to metres / CITY_SPEED_MS)))
    }

    // The token travels in the query string; an unknown one gets no upgrade.
    private fun socket(token: String?): MockResponse {
        if (!synchronized(backend) { backend.knows(token) }) return reply(401, obj("message" to "Session expiree, reconnectez-vous"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (runCatching { JSONObject(text).optString("type") }.getOrNull() == "subscribe") sockets += webSocket
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets -= webSocket
            }
        })
    }
}

fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(1) { "stubs/data.json" }))
    server.start(args.getOrNull(0)?.toInt() ?: 8090)
    println(server.baseUrl)
    Thread.currentThread().join()
}
