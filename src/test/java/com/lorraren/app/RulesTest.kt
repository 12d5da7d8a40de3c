/*
 * Checks app rules one at a time, mostly away from the screens. These cover push routing and how
 * push data is read from an Intent, and how DriverStore merges live orders with history and when
 * it reports failure. They also cover the guidance line for each mission status, the activity
 * tracker's batching, and the money, date and lenient JSON helpers.
 */
package com.lorraren.app

import android.content.Intent
import androidx.core.os.bundleOf
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.core.utils.Format
import com.lorraren.app.features.delivery.DriverStore
import com.lorraren.app.features.delivery.MissionGuidance
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.main.PushRouting
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    /** A ticket comes first, then a mission (also an orderId under a MISSION status), then a delivery, else the list. */
    @Test
    fun pushRoutingAndPayloads() {
        signIn()
        val a = start()
        for ((data, seen) in listOf(
            mapOf("type" to "support", "orderId" to "o1") to "CMD-1041", // support without a ticket
            mapOf("type" to "support", "ticketId" to "t1", "missionId" to "m1") to "nous avons bien recu",
            mapOf("status" to "mission_offered", "orderId" to "m1") to "MIS-031",
            mapOf("type" to "promo") to "Reponse du support", // the notifications list
            mapOf("missionId" to "m1", "orderId" to "o1") to "MIS-031",
        )) {
            // Each payload is routed while the activity is open, and the screen it lands on is
            // recognised by one of its texts.
            PushRouting.open(data)
            waitText(a, seen)
        }
        assertEquals(mapOf("orderId" to "o1"), PushService.dataFrom(Intent().putExtra(PushService.EXTRA_DATA, hashMapOf("orderId" to "o1"))))
        // Of Firebase's extras, only the app's own string entries remain: the google. and gcm.
        // keys are dropped, and so is the non-string count.
        assertEquals(mapOf("type" to "support", "ticketId" to "t1"), PushService.dataFrom(Intent().putExtras(bundleOf(
            "google.message_id" to "1", "gcm.n.title" to "x", "type" to "support", "ticketId" to "t1", "count" to 2))))
        assertNull(PushService.dataFrom(Intent().putExtra("ticketId", "t1")))
        assertNull(PushService.dataFrom(null))
    }

    /** Live copies win over history; failed only when nothing is reachable and no delivery is known. */
    @Test
    fun driverStoreListsAndFailure() {
        fun o(id: String, status: String) = FulfillmentOrder.from(Json.parse("""{"id":"$id","status":"$status"}"""))
        fun ids(l: List<FulfillmentOrder>) = l.joinToString { it.id }
        // b is live as IN_TRANSIT and in history as DELIVERED. The live copy wins, so all lists b
        // once, b counts as on the road with c, and only d counts as delivered.
        val s = DriverStore.State(listOf(o("a", "READY"), o("b", "IN_TRANSIT"), o("c", "DELIVERING")),
            listOf(o("b", "DELIVERED"), o("d", "DELIVERED")))
        assertEquals(listOf("a, b, c, d", "a", "b, c", "d"), listOf(s.all, s.toDeliver, s.onTheRoad, s.delivered).map(::ids))

        signIn()
        val up = System.getProperty("lorraren.api")
        fun load(api: String): DriverStore.State {
            System.setProperty("lorraren.api", api)
            runBlocking { DriverStore.load() }
            return DriverStore.state.value
        }
        // The store was reset before the test and knows no delivery, so an unreachable backend
        // marks it failed.
        assertTrue(load("http://127.0.0.1:1/api").failed)
        assertFalse(load(up).failed)
        // After one good load, the same failure keeps the known deliveries and leaves failed
        // unset.
        load("http://127.0.0.1:1/api").let { assertFalse(it.failed); assertEquals("o1, o2", ids(it.deliveries)) }
    }

    @Test
    fun missionGuidancePerStatus() {
        fun text(status: String, more: String = "") = MissionGuidance.text(Mission.from(Json.parse(
            """{"status":"$status","number":"MIS-9","deliveredCount":1,"amountDue":12500,"stops":[{},{}]$more}""")))
        assertEquals("Allez vous garer au lieu de chargement : Kotto.", text("ACCEPTED", ""","warehouse":{"name":"Kotto"}"""))
        assertEquals("Allez vous garer au lieu de chargement.", text("ACCEPTED"))
        assertEquals("Probleme signale, le preparateur corrige le chargement.", text("LOADING", ""","loadIssue":"manque 2 sacs""""))
        assertEquals("Le preparateur charge votre vehicule.", text("LOADING"))
        assertEquals("Suivez la carte jusqu'au prochain point (1/2 livres).", text("IN_TRANSIT"))
        // The amount due, 12500, is written with grouped thousands, as in Format.fcfa's output
        // below.
        assertEquals("Retournez a l'entrepot et versez 12 500 FCFA (mission MIS-9).", text("SETTLEMENT"))
    }

    /** Signed-out events are dropped, the upload's own call is not tracked, and 20 events are sent at once. */
    @Test
    fun trackerBuffersAndSkips() {
        // Calls of the last test's screens, failing against its stopped stand-in, end well within this pause.
        Thread.sleep(300)
        (ActivityTracker::class.java.getDeclaredField("buffer").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        // Sent before signIn, so it must reach neither the buffer nor the upload below.
        ActivityTracker.trackAction("hors session")
        signIn()
        // A call to the upload endpoint itself is not buffered, so after the 19 actions nothing
        // has been sent yet.
        ActivityTracker.trackApiCall("POST", "/api/tracking/logs", 200, 0)
        repeat(19) { ActivityTracker.trackAction("a$it") }
        Thread.sleep(500)
        assertTrue(stub.trackingLogs.toString(), stub.trackingLogs.isEmpty())
        ActivityTracker.trackAction("a19")
        until(what = "20 events uploaded") { stub.trackingLogs.size >= 20 }
        assertEquals((0..19).map { "a$it" }, stub.trackingLogs.take(20).map { it["action"] })
    }

    @Test
    fun formatAndLenientJson() {
        // Thousands are grouped with spaces, and a decimal comma appears only when there is a
        // fraction.
        assertEquals("1 234 567 FCFA", Format.fcfa(1234567.0))
        assertEquals("12 500,5 FCFA", Format.fcfa(12500.5))
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Douala")) // UTC+1: the next day, the next year
        try {
            // 23:30 UTC on 31 December is 00:30 on 1 January 2027 in Douala, so day, month and
            // year all roll over.
            assertEquals("1 janv. 2027 a 00:30", Format.date("2026-12-31T23:30:00Z", true, true))
            // Without a zone suffix the time stays as written, so 23:30 does not move the 5th to
            // the 6th.
            assertEquals("05/01/2026", Format.date("2026-01-05T23:30:00", false, false))
            assertEquals("demain", Format.date("demain", true, true))
        } finally {
            TimeZone.setDefault(zone)
        }
        val j = Json.parse("""{"a":[1,{"b":"x"}],"n":null}""")
        assertEquals("x", j["a"][1]["b"].string)
        // None of these nodes exists: a missing key, an index past the end, a key on an array, a
        // JSON null, an index on an object, and text that does not parse.
        for (n in listOf(j["z"]["y"][3], j["a"][9], j["a"]["k"], j["n"], j[0], Json.parse("{pas du json")["a"]))
            assertFalse(n.exists)
        j["z"].let { assertTrue(it.string == null && it.int == 0 && it.doubleValue == 0.0 && it.array.isEmpty() && it.obj.isEmpty()) }
    }
}
