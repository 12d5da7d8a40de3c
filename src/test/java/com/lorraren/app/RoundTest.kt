package com.lorraren.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import com.lorraren.app.features.delivery.DriverTracker
import com.lorraren.app.features.fulfillment.FulfillmentRepository as Repo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf

class RoundTest : AppTest() {
    /** Mission m1 on the road, as the dispatcher, the preparer and the driver take it there; then [delivered] stops. */
    private fun onTheRoad(vararg delivered: String) {
        signIn()
        admin("missions/m1/offer", """{"deadlineSeconds":60}""")
        runBlocking {
            Repo.acceptMission("m1")
            admin("missions/m1/status", """{"status":"LOADING"}""")
            admin("missions/m1/status", """{"status":"LOADED"}""")
            Repo.validateLoading("m1")
            Repo.pickupMission("m1")
            for (o in delivered) { Repo.arrive(o); Repo.deliverStop("m1", o) }
        }
    }

    /** The app started with the location permission, once it tracks a delivery on the road. */
    private fun located() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION).let {
        start().also { until(what = "tracking") { DriverTracker.orderId != null } }
    }

    // A minute between fixes: the app asks for one every 5 s at most.
    private var minute = 0L
    private fun at(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lng; it.elapsedRealtimeNanos = ++minute * 60_000_000_000
        })

    /** On site then paid, stop after stop (detail, then the map to the next one); the last leads to settlement. */
    @Test
    fun stopsEndInSettlement() {
        onTheRoad("o4")
        val a = start()
        tap(a, "Missions"); tap(a, "MIS-031"); tap(a, "Depot Ndogbong")
        tap(a, "Sur place"); tap(a, "Valider la livraison")
        waitText(a, "PROCHAIN POINT") // the mission map, at the last stop
        tap(a, "Sur place")
        tap(a, "Valider la livraison")
        waitText(a, "COMPENSATION A L'ENTREPOT")
        assertTrue("147 400 FCFA" in texts(a))
        subscribed()
        admin("missions/m1/settle", """{"amount":147400}""")
        waitText(a, "VERSEMENT ENREGISTRE")
    }

    /** Numbered stops in route order, the driver's dot, minutes and km from the routing server, then arrival. */
    @Test
    fun mapGuidesToTheNextStop() {
        onTheRoad()
        val a = located()
        at(4.0560, 9.7750) // the warehouse
        tap(a, "Missions"); tap(a, "MIS-031")
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        tap(a, "Suivre la carte")
        waitText(a, "Impossible de charger les points.")
        System.setProperty("lorraren.api", stub.baseUrl + "/api")
        tap(a, "Reessayer")
        until(what = "route card") { texts(a).containsAll(listOf("3 min", "1,3 km")) } // 1.27 km at 25 km/h
        val marks = shown(a).filterIsInstance<MapView>().single().overlays.filterIsInstance<Marker>()
        assertEquals(listOf("1. Epicerie Saint Michel", "2. Superette Cite SIC", "3. Depot Ndogbong"),
            marks.map { it.title }.filter { !it.isNullOrEmpty() })
        assertEquals(4.0560, marks.single { it.title.isNullOrEmpty() }.position.latitude, 1e-9)
        at(4.0627, 9.7841) // some 15 m from Epicerie Saint Michel
        waitText(a, "VOUS ETES ARRIVE")
    }

    /** While a delivery is on the road, the position reaches the backend with its order, also once location is turned on late. */
    @Test
    fun positionIsShared() {
        signIn()
        runBlocking { Repo.pickup("o1") }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val a = located()
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap(a, "Livraisons"); tap(a, "CMD-1041"); tap(a, "Voir sur la carte") // the map watches the position again
        at(4.05, 9.76)
        until(what = "position posted") { stub.locations.any { it["orderId"] == "o1" && it["lat"] == 4.05 } }
    }

    /** The mission detail lists delivered stops first, then the server's route from the driver, with distances. */
    @Test
    fun missionDetailFollowsTheRoute() {
        onTheRoad("o5")
        val a = located()
        at(4.0402, 9.7796) // at Superette Cite SIC
        until(what = "position") { DriverTracker.location.value != null }
        tap(a, "Missions"); tap(a, "MIS-031")
        waitText(a, "Cite SIC, bloc 12 \u00B7 0,0 km")
        val t = texts(a)
        assertEquals(listOf("Depot Ndogbong", "Superette Cite SIC", "Epicerie Saint Michel"),
            t.filter { it in listOf("Depot Ndogbong", "Superette Cite SIC", "Epicerie Saint Michel") })
        assertTrue("Logpom, entree du lycee \u00B7 2,6 km" in t && "Marche Ndogbong" in t)
    }
}
