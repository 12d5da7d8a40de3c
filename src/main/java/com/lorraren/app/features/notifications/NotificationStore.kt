package com.lorraren.app.features.notifications

import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.services.RealtimeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The unread count behind the bell's badge. */
object NotificationStore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread

    // Registered once, on first use: RealtimeService keeps its handlers for good.
    init {
        RealtimeService.on("notification") { scope.launch { refreshUnread() } }
    }

    /** A failed request keeps the last known count. */
    suspend fun refreshUnread() {
        runCatching { ApiClient.get("/notifications/unread-count")["count"].int }.onSuccess { _unread.value = it }
    }
}
