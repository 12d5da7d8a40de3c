/*
 * Sends requests to the backend and turns the replies into Json nodes or exceptions. get and post
 * put AppConfig.apiBaseUrl in front of the path and pass the request to call, which runs it on the
 * IO dispatcher through the shared http client. The client's interceptor adds the session token
 * only to backend URLs and reports each call to ActivityTracker.
 */
package com.lorraren.app.core.network

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.core.tracking.ActivityTracker
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A refusal from the backend; [message] is the server's French text, shown as is. */
class ApiException(message: String, val status: Int) : Exception(message)

object ApiClient {
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    val http: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val started = System.currentTimeMillis()
        var req = chain.request()
        val token = UserSession.current.token
        // Only our backend gets the token: the routing server is a third party.
        if (token != null && req.url.toString().startsWith(AppConfig.apiBaseUrl)) {
            req = req.newBuilder().header("Authorization", "Bearer $token").build()
        }
        // The tracker gets only the path, without host or query.
        val path = req.url.encodedPath
        try {
            chain.proceed(req).also { ActivityTracker.trackApiCall(req.method, path, it.code, started) }
        } catch (e: Exception) {
            // Status 0 records a call that got no response, and the exception is then rethrown.
            ActivityTracker.trackApiCall(req.method, path, 0, started)
            throw e
        }
    }.build()

    suspend fun get(path: String): Json.Node = call(Request.Builder().url(AppConfig.apiBaseUrl + path).build())

    /**
     * A null body is sent as an empty JSON object.
     */
    suspend fun post(path: String, body: Map<String, Any?>? = null): Json.Node = call(
        Request.Builder().url(AppConfig.apiBaseUrl + path)
            .post(Json.stringify(body ?: emptyMap<String, Any?>()).toRequestBody(JSON_TYPE)).build()
    )

    private suspend fun call(req: Request): Json.Node = withContext(Dispatchers.IO) {
        val (code, text) = try {
            http.newCall(req).execute().use { it.code to it.body?.string() }
        } catch (e: IOException) {
            // Network failures reach the screens with a French message they can show, and the
            // original error is kept as the cause.
            throw IOException("Connexion impossible", e)
        }
        val json = Json.parse(text)
        // Example: a 404 whose body has no message field throws ApiException("Une erreur est
        // survenue (404)", 404).
        if (code !in 200..299) throw ApiException(json["message"].string ?: "Une erreur est survenue ($code)", code)
        json
    }
}
