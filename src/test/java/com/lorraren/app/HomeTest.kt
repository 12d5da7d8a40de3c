package com.lorraren.app

import com.google.android.material.materialswitch.MaterialSwitch
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    private fun switch(a: MainActivity) = view(a.window.decorView) { it is MaterialSwitch } as MaterialSwitch

    /**
     * True when the given texts appear back to back in layout order, so each counter value is
     * checked against the label right after it; indexOfSubList gives -1 when the run is absent.
     */
    private fun shows(a: MainActivity, vararg run: String) = Collections.indexOfSubList(texts(a), run.toList()) >= 0

    /** Greeting, availability, vehicle, the delivery on the road, counters; the switch changes the backend's state. */
    @Test
    fun homeShowsTheDriversDay() {
        signIn()
        runBlocking { FulfillmentRepository.pickup("o1") }
        val a = start()
        waitText(a, "EN ROUTE")
        for (t in listOf("Bonjour Paul", "Disponible", "Tricycle \u00B7 LT 123 AB", "500 kg \u00B7 1,5 m\u00B3", "Boutique Mama Ngo"))
            assertTrue(t, texts(a).any { t in it })
        assertTrue(texts(a).toString(), shows(a, "1", "En cours", "1", "Livrees", "0", "Missions"))

        switch(a).performClick()
        until(what = "switched off") { switch(a).isEnabled && !switch(a).isChecked && "Indisponible" in texts(a) }
        assertFalse(runBlocking { FulfillmentRepository.driverState() }.available)
    }

    /** An accepted mission takes the place of the delivery card; its guidance and numbers show, and it opens. */
    @Test
    fun activeMissionCard() {
        signIn()
        // Accepting follows an offer made through the admin endpoint, with a 60 second deadline.
        admin("missions/m1/offer", """{"deadlineSeconds":60}""")
        runBlocking { FulfillmentRepository.acceptMission("m1"); FulfillmentRepository.pickup("o1") }
        val a = start()
        waitText(a, "MIS-031")
        assertTrue(shows(a, "ACCEPTEE", "MIS-031", "Allez vous garer au lieu de chargement : Entrepot Lorraren Kotto.") &&
            shows(a, "3 commandes \u00B7 147 400 FCFA", "Tricycle \u00B7 LT 123 AB"))
        // EN ROUTE belongs to the delivery card from the first test, so its absence shows the
        // mission card replaced it.
        assertTrue("Livraisons en cours" in texts(a) && "EN ROUTE" !in texts(a))
        tap(a, "MIS-031")
        waitText(a, "Packs d'eau en dernier au chargement")
    }

    /** Backend down: "Connexion impossible"; a failed switch falls back; "Reessayer" loads once it is back. */
    @Test
    fun failedStateRetries() {
        signIn()
        // The API points at a refused port before start, so the home's first load fails.
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        val a = start()
        waitText(a, "Connexion impossible")
        switch(a).performClick()
        until(what = "error toast") { ShadowToast.getTextOfLatestToast() == "Connexion impossible" }
        until(what = "switch back off") { switch(a).isEnabled && !switch(a).isChecked }

        System.setProperty("lorraren.api", stub.baseUrl + "/api")
        tap(a, "Reessayer")
        waitText(a, "En attente d'une mission")
        assertFalse("Connexion impossible" in texts(a))
        // The reload brings back the backend's own availability, which is on for this driver, not
        // the off state that the failed switch left.
        assertEquals(true, switch(a).isChecked)
    }
}
