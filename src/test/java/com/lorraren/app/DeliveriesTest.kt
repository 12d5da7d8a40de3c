package com.lorraren.app

import android.widget.EditText
import com.lorraren.app.design.ChipView
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.orders.OrderStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveriesTest : AppTest() {
    /** Filter chips and search narrow the list (newest first), an empty result says so, a row opens its delivery. */
    @Test
    fun filtersSearchAndOpen() {
        signIn()
        // Taking charge of o1, shown as CMD-1041, moves it from the to-deliver rows to the
        // on-the-road ones, which the chip expectations below rely on.
        runBlocking { FulfillmentRepository.pickup("o1") }
        val a = start()
        tap(a, "Livraisons")
        waitText(a, "CMD-1031")
        fun numbers() = texts(a).filter { it.startsWith("CMD-") }
        val all = listOf("CMD-1042", "CMD-1041", "CMD-1031")
        assertEquals(all, numbers())
        for ((chip, want) in listOf("A livrer" to listOf("CMD-1042"), "En cours" to listOf("CMD-1041"),
                "Livrees" to listOf("CMD-1031"), "Annulees" to listOf(), "Toutes" to all)) {
            view(a.window.decorView) { it is ChipView && it.text == chip }!!.performClick()
            assertEquals(chip, want, numbers())
            assertEquals(chip, want.isEmpty(), "Rien ici" in texts(a))
        }
        // The search must trim its input, ignore case and match more than the order number: the
        // padded store name, a lowercase number and a text matching neither each keep one row.
        val query = view(a.window.decorView) { it is EditText && it.isShown } as EditText
        for ((q, want) in listOf(" Bon Prix " to listOf("CMD-1042"), "makepe" to listOf("CMD-1041"),
                "cmd-1031" to listOf("CMD-1031"), "zzz" to listOf())) {
            query.setText(q)
            assertEquals(q, want, numbers())
        }
        assertTrue("Rien ici" in texts(a))
        query.setText("")
        tap(a, "CMD-1042")
        waitText(a, "Prendre en charge")
        assertTrue("Alimentation Le Bon Prix" in texts(a))
    }

    /** A delivery that can't be loaded offers a retry; then take charge, on site, paid and delivered. */
    @Test
    fun deliveryOutsideAMission() {
        signIn()
        val a = start()
        tap(a, "Livraisons")
        waitText(a, "CMD-1041")
        // Port 1 on loopback refuses connections, so the detail load fails while the list already
        // on screen stays.
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        tap(a, "CMD-1041")
        waitText(a, "Livraison introuvable")
        // The address is restored before the retry, so the tap on Reessayer loads the real
        // delivery.
        System.setProperty("lorraren.api", stub.baseUrl + "/api")
        tap(a, "Reessayer")
        tap(a, "Prendre en charge")
        tap(a, "Sur place")
        waitText(a, "Dechargez la commande, encaissez 56 500 FCFA puis validez.")
        tap(a, "Valider la livraison")
        until(what = "delivered") { "Livree" in texts(a) && texts(a).none { "Valider" in it } }
        assertEquals(OrderStatus.DELIVERED, runBlocking { FulfillmentRepository.order("o1") }.status)
    }
}
