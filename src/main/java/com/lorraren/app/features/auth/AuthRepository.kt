/*
 * Logs in through the API and stores the returned token and user fields in UserSession. Logging
 * out clears that session and disconnects the realtime service.
 */
package com.lorraren.app.features.auth

import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiException
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.core.session.Session
import com.lorraren.app.core.session.UserSession

object AuthRepository {
    suspend fun login(phone: String, password: String) {
        val r = ApiClient.post("/auth/login", mapOf("phone" to phone, "password" to password))
        // The HTTP call succeeded, so a missing token is reported with status 200.
        val token = r["token"].string ?: throw ApiException("Reponse du serveur invalide", 200)
        val u = r["user"]
        // Missing user fields become empty strings. The phone falls back to the one that was
        // typed.
        UserSession.save(Session(token, u["id"].string.orEmpty(), u["firstName"].string.orEmpty(),
            u["lastName"].string.orEmpty(), u["phone"].string ?: phone))
    }

    fun isLoggedIn() = UserSession.current.isLoggedIn

    fun logout() {
        UserSession.clear()
        RealtimeService.disconnect()
    }
}
