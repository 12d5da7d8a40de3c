package com.lorraren.app

import com.lorraren.app.features.fulfillment.FulfillmentRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test

class LiveTest : AppTest() {
    /** The preparer's change reaches the open app as a realtime event, which reloads the driver's data. */
    @Test
    fun missionChangeReloadsTheDriver() {
        signIn()
        admin("missions/m1/offer", """{"deadlineSeconds":60}""")
        runBlocking { FulfillmentRepository.acceptMission("m1") }
        val a = start()
        waitText(a, "Allez vous garer au lieu de chargement")
        subscribed()
        admin("missions/m1/status", """{"status":"LOADING"}""")
        waitText(a, "Le preparateur charge votre vehicule.")
    }
}
