package com.lorraren.app.features.delivery

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.lorraren.app.core.services.LocationService
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Envoie la position GPS au serveur (toutes les 10 s) et la rend observable pour la carte.
 * L'écoute GPS tourne tant qu'un écran l'observe (watch / unwatch) ou qu'une course est suivie ;
 * l'envoi toutes les 10 s ne tourne que pendant une course (start / stop).
 */
object DriverTracker {
    private const val INTERVAL_MS = 10_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location
    var orderId: String? = null
        private set
    private var loop: Job? = null
    /**
     * This guards against registering the listener twice. Only stopUpdates resets it.
     */
    private var updating = false
    private var watchers = 0
    private var app: Context? = null

    /** Démarre l'écoute GPS pour un écran observateur (compté). */
    fun watch(context: Context) {
        app = context.applicationContext
        watchers++
        startUpdates()
    }

    /** Arrête l'écoute GPS si personne n'observe et qu'aucune course n'est active. */
    fun unwatch() {
        // Clamped at zero so an extra unwatch cannot push the count negative and block later
        // stops.
        watchers = (watchers - 1).coerceAtLeast(0)
        if (watchers == 0 && orderId == null) stopUpdates()
    }

    fun start(context: Context, orderId: String) {
        app = context.applicationContext
        // Same order with a running loop: only retries the GPS listener, and returns early so
        // repeated calls do not reset the 10 s cadence.
        if (orderId == this.orderId && loop?.isActive == true) return startUpdates()
        this.orderId = orderId
        startUpdates()
        // Cancelling first keeps a single send loop, even when switching to another order.
        loop?.cancel()
        loop = scope.launch {
            while (isActive) {
                // Sends before waiting, so the first post is immediate. It is skipped if there is
                // no fix yet.
                send()
                delay(INTERVAL_MS)
            }
        }
    }

    fun stop() {
        orderId = null
        loop?.cancel()
        loop = null
        // If screens still watch, GPS keeps running and the map keeps updating.
        if (watchers == 0) stopUpdates()
    }

    private val listener = LocationListener { loc ->
        val first = _location.value == null
        _location.value = loc
        // Première position obtenue : on la pousse aussitôt au lieu d'attendre le prochain cycle de 10 s.
        if (first && orderId != null) scope.launch { send() }
    }

    @SuppressLint("MissingPermission") // permission vérifiée avant d'appeler requestLocationUpdates
    fun startUpdates() {
        // Without a prior watch or start there is no context, so the permission callback alone
        // does nothing.
        val c = app ?: return
        if (!updating && LocationService.hasPermission(c)) {
            val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Seuls les fournisseurs actifs.
            val providers = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
            ).filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
            var registered = false
            providers.forEach { provider ->
                if (runCatching { lm.requestLocationUpdates(provider, 5_000L, 10f, listener, Looper.getMainLooper()) }.isSuccess) registered = true
                // Dernière position connue, en attendant un nouveau fix.
                if (_location.value == null) {
                    // GPS is checked first, so its last known position wins over the network one.
                    runCatching { lm.getLastKnownLocation(provider) }.getOrNull()?.let { _location.value = it }
                }
            }
            // Set only once a provider took the listener, so with location off or a failed
            // registration the next watch, start or permission callback tries again.
            updating = registered
        }
    }

    private fun stopUpdates() {
        val c = app ?: return
        (c.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        // The last location is kept, so observers still see the final position.
        updating = false
    }

    private suspend fun send() {
        val id = orderId ?: return
        val loc = _location.value ?: return
        // A failed send is dropped. The next cycle posts the latest position.
        runCatching { FulfillmentRepository.sendLocation(loc.latitude, loc.longitude, id) }
    }
}
