package com.lorraren.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorraren.app.features.delivery.MissionOfferDialog
import com.lorraren.app.features.delivery.OfferAlert
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.fulfillment.MissionStatus
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MissionsTest : AppTest() {
    private fun texts(d: Dialog): List<String> = mutableListOf<String>().also { out ->
        fun walk(v: View) {
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
    }

    private fun accepted() {
        admin("missions/m1/offer", """{"deadlineSeconds":60}""")
        runBlocking { FulfillmentRepository.acceptMission("m1") }
    }

    /** The dispatcher offers m1 once the shell is up; the offer reaches the app live. */
    private fun offered(seconds: Int): Pair<MainActivity, MissionOfferDialog> {
        signIn()
        val a = start()
        waitText(a, "Bonjour Paul")
        subscribed()
        admin("missions/m1/offer", """{"deadlineSeconds":$seconds}""")
        var d: MissionOfferDialog? = null
        until(what = "offer dialog") { d = ShadowDialog.getLatestDialog() as? MissionOfferDialog; d?.isShowing == true }
        return a to d!!
    }

    /** The preparer's LOADED reaches the open mission live. */
    private fun live(a: MainActivity) = until(what = "LOADED on screen") { texts(a).any { "Chargement termine" in it } }

    private fun toast(t: String) = until(what = "toast '$t'") { ShadowToast.getTextOfLatestToast() == t }

    /** The Missions tab lists the driver's missions; a row opens its detail. */
    @Test
    fun missionsListOpensDetail() {
        signIn()
        accepted()
        val a = start()
        tap(a, "Missions")
        waitText(a, "3 arrets \u00B7 147 400 FCFA")
        assertTrue("Mes missions" in texts(a) && "Acceptee" in texts(a))
        tap(a, "MIS-031")
        waitText(a, "Allez vous garer au lieu de chargement : Entrepot Lorraren Kotto.")
        assertTrue(texts(a).containsAll(listOf("Epicerie Saint Michel", "Depot Ndogbong", "Superette Cite SIC")))
    }

    /** The offer shows full screen with its countdown and figures; accepting opens the mission. */
    @Test
    fun offerAccepted() {
        val (a, d) = offered(60)
        val t = texts(d)
        assertTrue(t.toString(), t.any { Regex("[1-6]?[0-9] s").matches(it) } &&
            t.containsAll(listOf("147 400 FCFA", "3", "237 kg", "LT 123 AB", "Chargement : Entrepot Lorraren Kotto")))
        view(d.window!!.decorView) { it is TextView && it.text == "Accepter" }!!.performClick()
        until(what = "dialog closed") { !d.isShowing }
        waitText(a, "Packs d'eau en dernier au chargement") // the mission's own page, not the home card
        assertEquals(MissionStatus.ACCEPTED, runBlocking { FulfillmentRepository.mission("m1") }.status)
    }

    /** Refusing closes the offer and ends its alert, even one started twice; the backend no longer offers it. */
    @Test
    fun offerRefused() {
        val (a, d) = offered(60)
        OfferAlert.start(a) // the alert asked for again while it runs, here with no ringtone to be found
        view(d.window!!.decorView) { it is TextView && it.text == "Refuser" }!!.performClick()
        toast("Mission refusee")
        assertTrue(!d.isShowing && runBlocking { FulfillmentRepository.missions("driver") }.isEmpty())
        assertNull(runBlocking { FulfillmentRepository.driverState() }.offer)
        val vibrator = shadowOf(a.getSystemService(VibratorManager::class.java).defaultVibrator)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500)) // a vibration already under way ends
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertFalse("vibrating after the answer", vibrator.isVibrating)
        }
    }

    /** Without an answer the offer expires and closes by itself. */
    @Test
    fun offerExpires() {
        val (_, d) = offered(8)
        toast("Proposition expiree")
        assertTrue(!d.isShowing)
    }

    /** Loading, products to load, a reported problem, validation, then the start of the mission. */
    @Test
    fun missionBeforeDeparture() {
        signIn()
        accepted()
        admin("missions/m1/status", """{"status":"LOADING"}""")
        val a = start()
        tap(a, "Missions")
        tap(a, "MIS-031")
        waitText(a, "Le preparateur charge votre vehicule.")
        subscribed()
        assertTrue(texts(a).containsAll(listOf("CHARGEMENT ATTENDU", "Riz parfume 25 kg", "4 x 18 500 FCFA", "74 000 FCFA", "Total mission")))
        admin("missions/m1/status", """{"status":"LOADED"}""")
        live(a)
        tap(a, "Signaler un probleme")
        val report = ShadowDialog.getLatestDialog() as AlertDialog
        (view(report.window!!.decorView) { it is EditText } as EditText).setText("Il manque 2 cartons")
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitText(a, "Probleme signale, le preparateur corrige le chargement.")
        waitText(a, "Votre signalement : Il manque 2 cartons")
        admin("missions/m1/status", """{"status":"LOADED"}""")
        live(a)
        tap(a, "Valider le chargement")
        tap(a, "Demarrer la mission")
        toast("Mission demarree. Bonne route !")
        assertEquals(MissionStatus.IN_TRANSIT, runBlocking { FulfillmentRepository.mission("m1") }.status)
    }
}
