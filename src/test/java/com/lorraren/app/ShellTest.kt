/*
 * Checks the signed-in shell's four-tab navigation under Robolectric, using helpers inherited from
 * AppTest. Two orders are picked up before the activity starts, so the Livraisons tab has a badge
 * to show. The test then opens a delivery inside Livraisons and checks that reselecting the tab,
 * or pressing back, returns to its root with the bar shown. It ends with back presses that leave
 * Livraisons for Accueil and then finish the activity.
 */
package com.lorraren.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorraren.app.design.TabBarView
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

class ShellTest : AppTest() {
    /** Signed in, the four tabs; switch, reselect pops to the root, back pops then returns to Accueil; bar and badge. */
    @Test
    fun tabsKeepTheirStacks() {
        signIn()
        runBlocking { FulfillmentRepository.pickup("o1"); FulfillmentRepository.pickup("o2") }
        val a = start()
        val bar = a.findViewById<TabBarView>(R.id.tabBar)
        // This is the bar's second tab, the one reselected below as Livraisons; its badge is that
        // tab's second child.
        val badge = (bar.getChildAt(1) as ViewGroup).getChildAt(1) as TextView
        until(what = "badge of 2 deliveries on the road") { badge.isShown && badge.text == "2" }
        waitText(a, "Bonjour Paul")

        tap(a, "Livraisons")
        waitText(a, "CMD-1042")
        assertFalse("Bonjour Paul" in texts(a))
        fun openDelivery() {
            tap(a, "CMD-1041")
            waitText(a, "Sur place")
            until(what = "tab bar hidden") { bar.visibility == View.GONE }
        }
        openDelivery()
        bar.getChildAt(1).performClick() // reselect Livraisons
        until(what = "Livraisons back at its root") { bar.isShown && "Sur place" !in texts(a) && "CMD-1042" in texts(a) }

        openDelivery()
        a.onBackPressedDispatcher.onBackPressed()
        until(what = "back pops the delivery") { bar.isShown && "CMD-1042" in texts(a) }
        // With frames paused, idleFor(100 ms) moves the bar only partway through hiding, so the
        // back press lands mid-animation. The 500 ms idle must still end with the bar fully shown.
        ShadowChoreographer.setPaused(true) // frames come with the clock, not all at once
        tap(a, "CMD-1041")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        a.onBackPressedDispatcher.onBackPressed() // while the bar still slides away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue("tab bar back at the root", bar.isShown && bar.alpha == 1f)
        a.onBackPressedDispatcher.onBackPressed()
        waitText(a, "Bonjour Paul")
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
