package com.lorraren.app.features.delivery

import android.content.Context
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.features.fulfillment.DriverState
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.orders.OrderStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Driver delivery store: deliveries, history, missions and driver state loaded from
 * [FulfillmentRepository]. Anything that can't be loaded keeps its previous value; if neither
 * the driver state nor the deliveries can be reached and none are known, [State.failed] is set.
 */
object DriverStore {
    data class State(
        val deliveries: List<FulfillmentOrder> = emptyList(),
        val history: List<FulfillmentOrder> = emptyList(),
        val missions: List<Mission> = emptyList(),
        val driver: DriverState = DriverState(),
        val loading: Boolean = true,
        val failed: Boolean = false,      // true when nothing could be loaded and no deliveries are known
    ) {
        /**
         * Live deliveries come first, so a history entry with the same id is dropped in favour of
         * the current copy.
         */
        val all get() = deliveries + history.filter { h -> deliveries.none { it.id == h.id } }
        val toDeliver get() = deliveries.filter { it.status == OrderStatus.READY }
        val onTheRoad get() = deliveries.filter { it.status == OrderStatus.IN_TRANSIT || it.status == OrderStatus.DELIVERING }
        val delivered get() = all.filter { it.status == OrderStatus.DELIVERED }
        val activeMission get() = driver.currentMission
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private var listening = false
    private var app: Context? = null

    suspend fun load(context: Context? = null) {
        if (context != null) app = context.applicationContext
        coroutineScope {
            // Each fetch catches its own failure and yields null, so one failing call neither
            // cancels the others nor throws out of load; null keeps the previous value below.
            val s = async { runCatching { FulfillmentRepository.driverState() }.getOrNull() }
            val d = async { runCatching { FulfillmentRepository.deliveries() }.getOrNull() }
            val h = async { runCatching { FulfillmentRepository.history("driver") }.getOrNull() }
            val m = async { runCatching { FulfillmentRepository.missions("driver") }.getOrNull() }
            val dr = s.await(); val ds = d.await(); val hi = h.await(); val mi = m.await()
            val cur = _state.value
            // failed checks the deliveries known before this load, so earlier data suppresses the
            // failure flag even when both fetches fail.
            _state.value = cur.copy(
                deliveries = ds ?: cur.deliveries,
                history = hi ?: cur.history,
                missions = mi ?: cur.missions,
                driver = dr ?: cur.driver,
                loading = false,
                failed = dr == null && ds == null && cur.deliveries.isEmpty(),
            )
        }
        // Tracking follows what you're actually delivering.
        syncTracking()
    }

    suspend fun setAvailable(on: Boolean) {
        // If the call throws, state is left unchanged and the exception reaches the caller.
        val driver = FulfillmentRepository.setAvailability(on)
        _state.value = _state.value.copy(driver = driver)
    }

    /** Start tracking while you're out on a delivery (or the active mission's next stop), else stop. */
    private fun syncTracking() {
        // Without a context from an earlier load call, tracking is left as it is.
        val ctx = app ?: return
        val s = _state.value
        val onTheRoad = s.onTheRoad.firstOrNull()
        // A mission only drives tracking once IN_TRANSIT; an order already on the road takes
        // priority over it.
        val mission = s.activeMission?.takeIf { it.status == MissionStatus.IN_TRANSIT }
        when {
            onTheRoad != null -> DriverTracker.start(ctx, onTheRoad.id)
            // Tracks the first undelivered stop; when every stop is delivered, tracking stops.
            mission != null -> mission.stops.firstOrNull { !it.isDelivered }?.let { DriverTracker.start(ctx, it.id) }
                ?: DriverTracker.stop()
            else -> DriverTracker.stop()
        }
    }

    /** Resolve the full mission that owns [orderId], if any. */
    suspend fun missionContaining(orderId: String): Mission? {
        val active = _state.value.activeMission
        if (active?.stops?.any { it.id == orderId } == true) {
            // Falls back to the summary held in state if the full fetch fails.
            return runCatching { FulfillmentRepository.mission(active.id) }.getOrNull() ?: active
        }
        // Missions are fetched one at a time, and one that fails to load is skipped.
        for (m in _state.value.missions.filter { it.status == MissionStatus.READY || it.status == MissionStatus.IN_TRANSIT || it.status == MissionStatus.SETTLEMENT }) {
            val full = runCatching { FulfillmentRepository.mission(m.id) }.getOrNull() ?: continue
            if (full.stops.any { it.id == orderId }) return full
        }
        return null
    }

    /** Real-time: any order or mission event → reload. */
    fun listen() {
        // Subscribing runs on every call, while the handlers below are registered only once.
        RealtimeService.subscribe("fulfillment:orders")
        if (listening) return
        listening = true
        listOf("order_update", "order_created", "mission_update", "mission_offer").forEach { ev ->
            RealtimeService.on(ev) { scope.launch { load() } }
        }
        // Light poll every 20 s, checked only while you could have a live job
        // (available, or on a mission); reloads when the offer or mission status changed.
        scope.launch {
            while (true) {
                delay(20_000)
                val s = _state.value
                if (!(s.driver.available || s.activeMission != null)) continue
                val fresh = runCatching { FulfillmentRepository.driverState() }.getOrNull() ?: continue
                val prev = s.driver
                val offerChanged = fresh.offer?.id != prev.offer?.id
                // Compared by status only, so other mission changes wait for a realtime event.
                val missionChanged = fresh.currentMission?.status != prev.currentMission?.status
                if (offerChanged || missionChanged) load()
            }
        }
    }
}
