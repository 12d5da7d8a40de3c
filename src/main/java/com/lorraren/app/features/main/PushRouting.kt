/*
 * Turns a notification payload into a screen and a tab, handed to Tabs.open: support tickets
 * first, then mission ids, then delivery order ids, else the notifications list on HOME.
 */
package com.lorraren.app.features.main

import com.lorraren.app.features.delivery.DeliveryDetailFragment
import com.lorraren.app.features.delivery.DriverMissionDetailFragment
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.features.support.TicketChatFragment

/** Opens the screen a push/notification payload points to. */
object PushRouting {
    fun open(data: Map<String, String>) {
        val ticketId = data["ticketId"]
        val status = data["status"]
        // A status starting with MISSION in any case makes orderId a mission id: {status
        // "mission_new", orderId "7"} gives missionId "7" and no deliveryId; an explicit missionId
        // still wins.
        val missionKind = status?.uppercase()?.startsWith("MISSION") == true
        val deliveryId = if (missionKind) null else data["orderId"]
        val missionId = data["missionId"] ?: if (missionKind) data["orderId"] else null
        when {
            // A support payload without ticketId falls through to the later branches.
            data["type"] == "support" && ticketId != null ->
                Tabs.open(TicketChatFragment.create(ticketId), Tab.ACCOUNT)
            missionId != null -> Tabs.open(DriverMissionDetailFragment.create(missionId), Tab.MISSIONS)
            deliveryId != null -> Tabs.open(DeliveryDetailFragment.create(deliveryId), Tab.DELIVERIES)
            else -> Tabs.open(NotificationsFragment(), Tab.HOME)
        }
    }
}
