package com.lorraren.app.core.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Firebase's entry point: hands new tokens and incoming messages to PushService. */
class LorrarenMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PushService.send(token)

    override fun onMessageReceived(message: RemoteMessage) = PushService.received(this, message)
}
