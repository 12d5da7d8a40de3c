package com.lorraren.app.core.config

object AppConfig {
    const val APP_NAME = "Lorraren Livreur"
    const val HISTORY_TITLE = "Mes missions"
    const val PLATFORM = "delivery"
    const val TRACKING_PLATFORM = "delivery_app"
    const val PUSH_CHANNEL_DESCRIPTION = "Notifications de livraison et support"

    /**
     * Computed getters, not constants, so every read re-evaluates the expression. The System
     * properties let a run point the app at another backend (e.g. the stand-in server).
     */
    val apiBaseUrl: String get() = System.getProperty("lorraren.api") ?: "https://test.api.delivery-backend.example/api"
    val webSocketUrl: String get() = System.getProperty("lorraren.ws") ?: "wss://realtime.delivery-backend.example/ws"
    val routingBaseUrl: String get() = System.getProperty("lorraren.routing") ?: "https://router.project-osrm.org"
    val appVersion: String get() = "1.0.0"
}
