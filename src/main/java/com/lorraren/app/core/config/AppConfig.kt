package com.lorraren.app.core.config

object AppConfig {
    const val APP_NAME = "Lorraren Livreur"
    const val HISTORY_TITLE = "Mes missions"
    const val PLATFORM = "delivery"
    const val TRACKING_PLATFORM = "delivery_app"
    const val PUSH_CHANNEL_DESCRIPTION = "Notifications de livraison et support"

    /**
     * Computed getters, not constants, so every read re-evaluates the expression.
     */
    val apiBaseUrl: String get() = "https://test.api.delivery-backend.example/api"
    val webSocketUrl: String get() = "wss://realtime.delivery-backend.example/ws"
    val appVersion: String get() = "1.0.0"
}
