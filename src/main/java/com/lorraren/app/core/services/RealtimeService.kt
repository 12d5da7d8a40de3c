package com.lorraren.app.core.services

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.session.UserSession
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One WebSocket to the realtime server. Channels and handlers outlive the socket, so a reconnect
 * re-subscribes by itself. Handlers run on OkHttp's thread.
 */
object RealtimeService {
    private const val RETRY_MS = 5_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val channels = linkedSetOf<String>()
    private val handlers = mutableMapOf<String, MutableList<(Json.Node) -> Unit>>()
    private var socket: WebSocket? = null
    private var open = false

    @Synchronized fun connect() {
        val token = UserSession.current.token ?: return
        if (socket != null) return
        val url = "${AppConfig.webSocketUrl}?token=${URLEncoder.encode(token, "UTF-8")}"
        socket = ApiClient.http.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    @Synchronized fun subscribe(channel: String) {
        // Before the socket opens the channel is only remembered; onOpen sends it.
        if (channels.add(channel) && open) socket?.send(message(channel))
    }

    @Synchronized fun on(event: String, handler: (Json.Node) -> Unit) {
        handlers.getOrPut(event) { mutableListOf() } += handler
    }

    @Synchronized fun disconnect() {
        socket?.close(1000, null)
        socket = null
        open = false
    }

    private fun message(channel: String) = Json.stringify(mapOf("type" to "subscribe", "channel" to channel))

    /** A socket we no longer hold (replaced or disconnected) is ignored, so only the live one retries. */
    @Synchronized private fun dropped(ws: WebSocket) {
        if (socket !== ws) return
        socket = null
        open = false
        // connect() does nothing once signed out, which ends the retries.
        scope.launch { delay(RETRY_MS); connect() }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(RealtimeService) {
                if (socket !== webSocket) return
                open = true
                channels.forEach { webSocket.send(message(it)) }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val j = Json.parse(text)
            val event = j["event"].string ?: return
            val list = synchronized(RealtimeService) { handlers[event]?.toList() }.orEmpty()
            list.forEach { runCatching { it(j["data"]) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
    }
}
