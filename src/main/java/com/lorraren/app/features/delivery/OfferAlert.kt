/*
 * Plays a looping alarm sound and repeated vibration while a mission offer is waiting, and gives a
 * single short beep for other events. start keeps the ringtone and a self-reposting vibration
 * runnable in shared singleton state on the main looper, and stop clears both. A non-null ringtone
 * or runnable marks the alert as running, so start does nothing until stop has been called.
 */
package com.lorraren.app.features.delivery

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Son + vibration en boucle pour les propositions de mission. */
object OfferAlert {
    private var ringtone: Ringtone? = null
    private var vibrating: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    fun start(context: Context) {
        if (ringtone != null || vibrating != null) return
        // Uses the alarm sound, or the ringtone if no alarm sound is set.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Looping needs API 28; on older versions the vibration runnable restarts the sound
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        val vibrator = vibrator(context)
        // Each run vibrates 400 ms, pauses 200 ms, vibrates 400 ms without repeating (-1), then
        // posts itself again after 2.5 s, so the pattern keeps going until stop removes it.
        vibrating = object : Runnable {
            override fun run() {
                vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
                // Versions anciennes : le ringtone ne boucle pas, on le relance.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && ringtone?.isPlaying == false) ringtone?.play()
                handler.postDelayed(this, 2_500)
            }
        }.also { handler.post(it) }
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
        // Removing the runnable ends the cycle; a vibration already in progress still finishes.
        vibrating?.let(handler::removeCallbacks)
        vibrating = null
    }

    /** Bip court. */
    fun bip(context: Context) {
        RingtoneManager.getRingtone(context.applicationContext,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        // One 250 ms pulse at the default amplitude.
        vibrator(context)?.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * On API 31 and later the vibrator comes from VibratorManager; older versions use the
     * deprecated vibrator service. Either path may return null, and callers then skip vibrating.
     */
    private fun vibrator(context: Context): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
}
