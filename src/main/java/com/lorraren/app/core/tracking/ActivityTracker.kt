/*
 * Collects user activity events in memory and uploads them in batches to /tracking/logs. Page
 * views, page leaves, actions and API calls all go through add under one lock, and only while the
 * session is logged in. A batch is sent when the 30-second timer from start fires or when the
 * buffer reaches MAX_BUFFER, and a failed upload is put back for the next flush.
 */
package com.lorraren.app.core.tracking

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.session.UserSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ActivityTracker {
    private const val MAX_BUFFER = 20
    private val buffer = mutableListOf<Map<String, Any>>()
    private var currentPage: String? = null
    private var pageEnteredAt: Long = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var timer: Job? = null
    private val lock = Any()

    private fun timestamp(): String {
        // SimpleDateFormat keeps mutable state, so a new one per call avoids sharing it across
        // threads.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    fun start() {
        timer?.cancel()
        timer = scope.launch {
            while (true) {
                delay(30_000)
                flush()
            }
        }
    }

    /**
     * Entering B 5000 ms after A records page_leave for A with durationMs 5000, then page_view for
     * B.
     */
    fun trackPageView(page: String) {
        synchronized(lock) {
            currentPage?.let {
                add("page_leave", it, mapOf("durationMs" to (System.currentTimeMillis() - pageEnteredAt)))
            }
            currentPage = page
            pageEnteredAt = System.currentTimeMillis()
            add("page_view", page, null)
        }
    }

    fun trackAction(action: String, target: String? = null, metadata: Map<String, Any>? = null) {
        synchronized(lock) { add(action, target, metadata) }
    }

    fun trackApiCall(method: String, path: String, status: Int, started: Long) {
        // Skips the upload's own request, so sending a batch does not queue a new event.
        if (path.endsWith("/tracking/logs")) return
        synchronized(lock) {
            // Statuses 200 to 399 count as success, so 304 does and 404 does not.
            add("api_call", "$method $path", mapOf(
                "method" to method,
                "statusCode" to status,
                "durationMs" to (System.currentTimeMillis() - started),
                "success" to (status in 200..399)
            ))
        }
    }

    fun flush() {
        val events: List<Map<String, Any>>
        synchronized(lock) {
            // An empty buffer sends nothing; the copy is taken and cleared under the lock, and the
            // upload runs outside it.
            if (buffer.isEmpty()) return
            events = buffer.toList()
            buffer.clear()
        }
        scope.launch { uploadEvents(events) }
    }

    private suspend fun uploadEvents(events: List<Map<String, Any>>) {
        try {
            ApiClient.post("/tracking/logs", mapOf("events" to events))
        } catch (e: Exception) {
            // Back at the front, ahead of newer events, so the next flush retries them in order.
            synchronized(lock) { buffer.addAll(0, events) }
        }
    }

    /**
     * Callers already hold lock; reaching 20 events launches a flush on the scope.
     */
    private fun add(action: String, target: String?, metadata: Map<String, Any>?) {
        if (!UserSession.current.isLoggedIn) return
        val event = mutableMapOf<String, Any>(
            "action" to action,
            "platform" to AppConfig.TRACKING_PLATFORM,
            "timestamp" to timestamp()
        )
        target?.let { event["target"] = it }
        metadata?.let { event["metadata"] = it }
        buffer.add(event)
        if (buffer.size >= MAX_BUFFER) scope.launch { flush() }
    }
}
