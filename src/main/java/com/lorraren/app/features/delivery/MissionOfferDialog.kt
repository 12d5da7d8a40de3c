/*
 * Shows an incoming delivery mission as a full-screen dialog that the driver must accept or refuse
 * before a deadline runs out. onCreate builds the screen from the offer's totals and stops, starts
 * the looping alert and begins the one-second countdown through tick. A tap goes to answer, which
 * calls the repository in the given coroutine scope, and expiry is handled in tick. Every exit
 * goes through finish, which stops the alert and the timer, closes the dialog and hands the
 * accepted mission or null to onDone. The answered flag is shared by all of these paths, so only
 * the first tap counts and the countdown stops once a reply is sent.
 */
package com.lorraren.app.features.delivery

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.LifecycleCoroutineScope

import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.Toasts
import com.lorraren.app.design.capsule
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.heroSurface
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.oval
import com.lorraren.app.design.panel
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.styleAsPrimary
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.design.withAlpha
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.fulfillment.Mission

import kotlinx.coroutines.launch

/**
 * Proposition de mission entrante : plein ecran, compte a rebours,
 * sonnerie + vibration. On peut accepter ou refuser ; sans reponse,
 * la proposition expire.
 */
class MissionOfferDialog(
    private val activity: Activity,
    private val offer: Mission,
    private val scope: LifecycleCoroutineScope,
    private val onDone: (Mission?) -> Unit
) : Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen) {

    /**
     * Assigned only while onCreate builds the header, so tick must not run before onCreate.
     */
    private lateinit var countdown: TextView
    /**
     * Runs on the main looper, so the countdown updates views directly; finish removes every
     * pending callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by answer or finish; once true, tick stops rescheduling and any later button tap is
     * ignored.
     */
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back and outside taps cannot close the dialog, so it ends only through a button or
        // expiry, and onDone always receives a result.
        setCancelable(false)
        // Lets the offer wake the device, appear over the lock screen and keep the screen on while
        // the countdown runs.
        window?.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        val root = context.vstack().apply { setBackgroundColor(context.col(R.color.canvas)) }
        val hero = context.vstack(24, context.heroSurface(0)).apply {
            setPadding(context.dpi(24), context.dpi(56), context.dpi(24), context.dpi(24))
        }
        val header = context.hstack().apply {
            addView(
                TextView(context).also { it.eyebrow("Nouvelle mission", Color.WHITE.withAlpha(0.8f)) },
                lp(0, WRAP_CONTENT, 1f)
            )
            countdown = context.text("", 15f, Fonts.bold(context), Color.WHITE).apply {
                background = context.capsule(Color.WHITE.withAlpha(0.2f))
                gravity = Gravity.CENTER
                setPadding(context.dpi(12), context.dpi(6), context.dpi(12), context.dpi(6))
            }
            addView(countdown)
        }
        hero.addView(header)
        hero.addView(context.text(Format.fcfa(offer.total), 38f, Fonts.bold(context), Color.WHITE, -1.2f), lp(bottom = context.dpi(18)))
        val totals = context.hstack()
        // Three cells of equal width: the stop count, the weight rounded to whole kilos (12.6
        // gives "13 kg", 0 gives a dash) and the last " · " part of the vehicle ("A · B" gives
        // "B"; a string with no separator is shown whole).
        listOf(
            offer.stops.size.toString() to "points",
            (if (offer.totalWeightKg > 0) "${Math.round(offer.totalWeightKg)} kg" else "–") to "charge",
            (offer.vehicle?.split(" · ")?.last() ?: "–") to "vehicule"
        ).forEach { (value, label) ->
            val cell = context.vstack().apply {
                addView(context.text(value, 17f, Fonts.bold(context), Color.WHITE).apply { maxLines = 1 })
                addView(context.text(label, 12f, Fonts.regular(context), Color.WHITE.withAlpha(0.75f)))
            }
            totals.addView(cell, lp(0, WRAP_CONTENT, 1f))
        }
        hero.addView(totals, lp(bottom = context.dpi(18)))
        // The loading place line is added only when the offer names a warehouse.
        offer.warehouse?.let {
            hero.addView(context.text("Chargement : ${it.name}", 13f, Fonts.medium(context), Color.WHITE.withAlpha(0.9f)), lp(bottom = context.dpi(14)))
        }
        root.addView(hero)

        val list = context.vstack(16).apply {
            addView(TextView(context).also { it.eyebrow("Commandes de la mission") })
            // Stops are numbered from 1 in list order, so index 0 shows "1".
            offer.stops.forEachIndexed { i, stop ->
                val row = context.hstack().apply {
                    background = context.panel(18)
                    setPadding(context.dpi(12), context.dpi(12), context.dpi(12), context.dpi(12))
                    addView(context.text("${i + 1}", 13f, Fonts.bold(context), Color.WHITE).apply {
                        gravity = Gravity.CENTER
                        background = context.oval(context.col(R.color.brand))
                    }, LinearLayout.LayoutParams(context.dpi(28), context.dpi(28)))
                    addView(context.vstack().apply {
                        addView(context.text(stop.shopName, 15f, Fonts.semibold(context)))
                        // An empty address shows a placeholder text so the row keeps its height.
                        addView(context.text(stop.address.ifEmpty { "Adresse non renseignee" }, 12f, Fonts.regular(context), context.col(R.color.secondary_label)).apply { maxLines = 1 })
                    }, lp(0, WRAP_CONTENT, 1f, start = context.dpi(12)))
                    addView(context.text(Format.fcfa(stop.total), 15f, Fonts.semibold(context)))
                }
                addView(row, lp(bottom = context.dpi(10)))
            }
        }
        // A height of 0 with weight 1 lets the stop list take the leftover space and scroll, which
        // keeps the button bar fixed at the bottom.
        root.addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val refuseBtn = MaterialButton(context, null, 0).apply {
            text = "Refuser"; isAllCaps = false; insetTop = 0; insetBottom = 0
            gravity = Gravity.CENTER
            cornerRadius = context.dpi(27)
            backgroundTintList = ColorStateList.valueOf(context.col(R.color.brand).withAlpha(0.1f))
            setTextColor(context.col(R.color.brand)); typeface = Fonts.semibold(context)
        }
        val acceptBtn = MaterialButton(context).apply { styleAsPrimary(); text = "Accepter" }
        // The tapped button is passed first so it shows the loading state, and the other button is
        // disabled.
        refuseBtn.setOnClickListener { answer(false, refuseBtn, acceptBtn) }
        acceptBtn.setOnClickListener { answer(true, acceptBtn, refuseBtn) }
        root.addView(context.hstack().apply {
            setPadding(context.dpi(16), context.dpi(12), context.dpi(16), context.dpi(28))
            addView(refuseBtn, lp(0, context.dpi(54), 1f))
            addView(acceptBtn, lp(0, context.dpi(54), 1f, start = context.dpi(12)))
        })
        setContentView(root, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The alert starts before the first tick; answer and finish both stop it.
        OfferAlert.start(context)
        tick()
    }

    /**
     * Rounds down to whole seconds and never goes below 0: a deadline 12,400 ms away gives 12, and
     * a past deadline gives 0. With no deadline, end equals now, so the result is 0 and the offer
     * expires on the first tick.
     */
    private fun secondsLeft(): Int {
        val end = offer.offerDeadline ?: System.currentTimeMillis()
        return (((end - System.currentTimeMillis()) / 1000).toInt()).coerceAtLeast(0)
    }

    /**
     * Shows the remaining seconds, then either expires the offer or runs again one second later.
     */
    private fun tick() {
        if (answered) return
        val s = secondsLeft()
        countdown.text = "$s s"
        if (s == 0) {
            // Expiry closes the dialog with null, the same result as a refusal.
            finish(null)
            Toasts.show(activity, "Proposition expiree")
            return
        }
        handler.postDelayed({ tick() }, 1000)
    }

    /**
     * Sets answered before any async work, so a second tap, or a tick already queued, does nothing
     * while the request is pending.
     */
    private fun answer(accept: Boolean, busy: MaterialButton, other: MaterialButton) {
        if (answered) return
        answered = true
        OfferAlert.stop()
        busy.setLoading(true); other.isEnabled = false
        // The request runs in the lifecycle scope the caller passed in. Only an accept returns the
        // active mission; refusal and failure both end with null.
        scope.launch {
            try {
                if (accept) {
                    val active = FulfillmentRepository.acceptMission(offer.id)
                    Toasts.success(activity, "Mission acceptee. Allez vous garer au lieu de chargement.")
                    finish(active)
                } else {
                    FulfillmentRepository.refuseMission(offer.id)
                    Toasts.show(activity, "Mission refusee")
                    finish(null)
                }
            } catch (e: Exception) {
                // Any exception shows its message, or a general message if it has none, and closes
                // the dialog with no mission.
                Toasts.error(activity, e.message ?: "Une erreur est survenue")
                finish(null)
            }
        }
    }

    /**
     * This is the single exit. It repeats the stop steps because expiry reaches it without going
     * through answer, and isShowing guards against calling dismiss a second time.
     */
    private fun finish(mission: Mission?) {
        answered = true
        OfferAlert.stop()
        handler.removeCallbacksAndMessages(null)
        if (isShowing) dismiss()
        onDone(mission)
    }
}
