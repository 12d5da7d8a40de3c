/*
 * Shows incoming push messages as system notifications and passes their data to the app. Each
 * received message is emitted on messages, triggers an unread refresh through NotificationStore,
 * and is posted on a channel that createChannel sets up. Tapping the notification reopens
 * MainActivity with the data map as an extra, which dataFrom reads back. Tokens from Firebase are
 * posted to the server only for a signed-in user, on an IO scope whose SupervisorJob keeps one
 * failed job from cancelling the others.
 */
package com.lorraren.app.core.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lorraren.app.MainActivity
import com.lorraren.app.R
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.notifications.NotificationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object PushService {
    const val CHANNEL_ID = "lorraren_messages"
    /** Canal dedie aux offres de mission : sonnerie, vibration, urgence max. */
    const val OFFER_CHANNEL_ID = "lorraren_mission_offer"
    const val EXTRA_DATA = "push_data"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * There is no replay, so collectors see only messages emitted after they subscribe; once the
     * 8-slot buffer is full, tryEmit drops the message for them, though it is still shown.
     */
    private val _messages = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 8)
    val messages: SharedFlow<Map<String, String>> = _messages

    var pendingTap: Map<String, String>? = null

    /**
     * Recreating an existing channel only updates details such as its name, so show can call this
     * each time; the sound and vibration set here apply only when a channel is first created.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Messages Lorraren",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = AppConfig.PUSH_CHANNEL_DESCRIPTION
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "lorraren_notifications",
                "Notifications Lorraren",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        // Canal des offres de mission : son d'alarme + vibration.
        manager.createNotificationChannel(
            NotificationChannel(
                OFFER_CHANNEL_ID,
                "Missions proposees",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Sonnerie quand une mission vous est proposee"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                )
                enableVibration(true)
                // Values alternate wait and vibrate times in milliseconds: no initial wait, then
                // three 400 ms pulses with 200 ms pauses between them.
                vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
            }
        )
    }

    /**
     * registerForActivityResult throws if the activity has already started, so runCatching turns a
     * late call into no request; the empty callback means a refusal shows up only when show later
     * finds the permission missing.
     */
    fun requestPermission(activity: ComponentActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        runCatching {
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun registerToken() {
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { send(it) }
        }
    }

    fun send(token: String?) {
        // A token seen while signed out is dropped; it reaches the server only through a later
        // call made while signed in.
        if (token.isNullOrEmpty() || !AuthRepository.isLoggedIn()) return
        scope.launch { sendTokenToServer(token) }
    }

    internal fun received(context: Context, message: RemoteMessage) {
        val data = message.data
        _messages.tryEmit(data)
        scope.launch { recordReceived() }

        // Title falls back from the notification payload to data["title"] to the app name; body
        // goes to data["body"], then data["message"], then an empty string.
        val title = message.notification?.title ?: data["title"] ?: AppConfig.APP_NAME
        val body = message.notification?.body ?: data["body"] ?: data["message"].orEmpty()
        show(context, title, body, data)
    }

    private suspend fun sendTokenToServer(token: String) {
        // A failed send is dropped: the next token or sign-in sends again.
        runCatching {
            ApiClient.post("/push/token", mapOf(
                "token" to token, "platform" to AppConfig.PLATFORM, "appVersion" to AppConfig.appVersion
            ))
        }
    }

    /** A push usually means a new notification, so the bell's badge is refreshed. */
    private suspend fun recordReceived() {
        NotificationStore.refreshUnread()
    }

    private fun show(context: Context, title: String, body: String, data: Map<String, String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        createChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            // The HashMap copy is Serializable, which is the type dataFrom casts back from.
            putExtra(EXTRA_DATA, HashMap(data))
        }
        // The request code follows the clock, so each notification gets its own PendingIntent
        // instead of FLAG_UPDATE_CURRENT overwriting an earlier one's extras; the remainder keeps
        // it within 0 to 2147483646.
        val tapIntent = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Les offres de mission passent par leur canal dedie.
        val isMissionOffer = data["channel"] == OFFER_CHANNEL_ID
        val notification = NotificationCompat.Builder(
            context,
            if (isMissionOffer) OFFER_CHANNEL_ID else CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tapIntent)
            .build()
        NotificationManagerCompat.from(context).notify(
            (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            notification
        )
    }

    /**
     * The map stored by show wins; otherwise, an intent opened from a notification the system
     * posted itself carries the message fields as extras, recognised by google.message_id or type,
     * and anything else yields null.
     */
    fun dataFrom(intent: Intent?): Map<String, String>? {
        if (intent == null) return null
        (intent.getSerializableExtra(EXTRA_DATA) as? HashMap<*, *>)?.let { raw ->
            @Suppress("UNCHECKED_CAST")
            return raw as Map<String, String>
        }
        val extras = intent.extras ?: return null
        if (!extras.containsKey("google.message_id") && !extras.containsKey("type")) return null
        // Firebase's own google. and gcm. keys are dropped and only String values are kept.
        return extras.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") }
            .mapNotNull { key -> extras.getString(key)?.let { key to it } }
            .toMap()
    }
}
