package com.lorraren.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import com.lorraren.app.core.services.LorrarenMessagingService
import com.lorraren.app.design.TopBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

class PushTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val service get() = Robolectric.buildService(LorrarenMessagingService::class.java).create().get()

    private fun launch(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A message handed over as Firebase would; the notification it became. */
    private fun push(vararg data: Pair<String, String>): Notification {
        service.onMessageReceived(RemoteMessage(bundleOf("google.message_id" to "1", *data)))
        return shadowOf(manager).allNotifications.single()
    }

    /** Channels, the token sent to the backend, an offer on its own channel, its tap opens the mission. */
    @Test
    fun pushReachesTheDriver() {
        val c = launch()
        assertEquals(setOf("lorraren_messages", "lorraren_notifications", "lorraren_mission_offer"),
            manager.notificationChannels.map { it.id }.toSet())
        assertTrue(manager.getNotificationChannel("lorraren_mission_offer").shouldVibrate())
        service.onNewToken("jeton-1")
        until(what = "token sent") { "jeton-1" in stub.pushTokens }
        val n = push("title" to "Nouvelle mission", "missionId" to "m1", "channel" to "lorraren_mission_offer")
        assertEquals("lorraren_mission_offer", n.channelId)
        c.newIntent(shadowOf(n.contentIntent).savedIntent)
        waitText(c.get(), "MIS-031")
    }

    /** The bell shows the unread count; opening a notification marks it read and the count drops. */
    @Test
    fun bellCountsUnread() {
        signIn()
        admin("notifications", """{"title":"Consigne du jour","body":"Passez au bureau"}""")
        val a = start()
        val bell = shown(a).filterIsInstance<TopBarView.Action>().single()
        val badge = bell.getChildAt(1) as TextView
        until(what = "badge 2") { badge.isShown && badge.text == "2" }
        bell.performClick()
        tap(a, "Consigne du jour")
        until(what = "badge 1") { badge.text == "1" }
    }

    /** A support push opens its ticket; the agent's reply comes in live; the driver answers. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real, so a bubble's lines can be checked
    fun supportChat() {
        val c = launch()
        val n = push("title" to "Support", "type" to "support", "ticketId" to "t1")
        assertEquals("lorraren_messages", n.channelId)
        c.newIntent(shadowOf(n.contentIntent).savedIntent)
        val a = c.get()
        waitText(a, "nous avons bien recu votre signalement")
        subscribed()
        admin("tickets/t1/reply", """{"text":"Pouvez-vous preciser ?"}""")
        waitText(a, "Pouvez-vous preciser ?")
        // A bubble holds its whole message: the text is as tall as the lines it is laid out on.
        fun whole(t: String) = shown(a).any { it is TextView && t in it.text && it.layout?.height == it.height }
        assertTrue(whole("bien recu"))
        val field = shown(a).filterIsInstance<EditText>().single()
        field.setText("Un carton de riz est abime")
        tap(a, "Envoyer")
        until(what = "message sent in full") { field.text.isEmpty() && whole("Un carton de riz est abime") }
    }
}
