/*
 * Shows one delivery mission to a driver and drives it through its pre-departure, transit and
 * settlement steps. Every refresh goes through load, which fetches the mission and may reorder its
 * stops along a computed route. Before departure, load also fetches the products to carry. It
 * stores the results in the mission and products fields. render then rebuilds the whole page and
 * the bottom action bar from those two fields, choosing the panels and actions by status.
 * Refreshes come from the pull gesture, the first display, each return to the page and DriverStore
 * status changes. Each action (validate loading, start, report a problem) calls the repository,
 * then reloads both this mission and DriverStore.
 */
package com.lorraren.app.features.delivery

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.DashedDividerView
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.missionHeader
import com.lorraren.app.design.panel
import com.lorraren.app.design.productLine
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.stopsCard
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.fulfillment.ConsolidatedProduct
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.fulfillment.MissionStop
import com.lorraren.app.nav.push

class DriverMissionDetailFragment : PageFragment() {

    override val title = "Mission"
    /**
     * Built from the argument id, so it can only be read once arguments exist, as set by create.
     */
    override val pageName get() = "mission_$missionId"

    /**
     * Stays null until the first successful load. While null, a failed load shows the error state
     * and DriverStore updates are ignored.
     */
    private var mission: Mission? = null
    /** Produits à charger (chargement préparé par l'entrepôt). Affiché sur les
     *  statuts d'avant-départ ; chargé une fois, gardé en mémoire ensuite. */
    private var products: List<ConsolidatedProduct> = emptyList()

    companion object {
        // The only place the "id" argument is set. A fragment built any other way throws in
        // missionId, through requireArguments or the !! on a missing key.
        fun create(id: String) = DriverMissionDetailFragment().apply {
            arguments = bundleOf("id" to id)
        }
    }

    private val missionId get() = requireArguments().getString("id")!!

    override fun buildPage(savedInstanceState: Bundle?) {
        // The 200dp progress bar is only a placeholder. Both render and the error state clear
        // content before adding their own views.
        enableRefresh { load() }
        // Indicateur de chargement initial
        content.addView(ProgressBar(requireContext()), lp(MATCH_PARENT,
            requireContext().dpi(200)))
        // Recharge quand le statut de la mission active du DriverStore
        // diffère de celui de la mission affichée.
        collectOnView(DriverStore.state) { s ->
            if (mission != null && s.activeMission?.status != mission?.status) {
                // Compares only statuses, not mission ids. A null active mission therefore also
                // counts as different. For example, the shown mission is READY and the store
                // reports IN_TRANSIT after a start, so the page reloads.
                load()
            }
        }
        launch { load() }
    }

    /** Retour sur la page : recharge la mission. */
    override fun onReappear() {
        super.onReappear()
        // Reloads on every return so that changes made on the map or stop pages appear here.
        launch { load() }
    }

    private suspend fun load() {
        val m = try {
            // On failure, the error page with its retry button is shown only if nothing was
            // displayed yet. Otherwise the mission already on screen stays as it is and no error
            // is shown.
            FulfillmentRepository.mission(missionId)
        } catch (e: Exception) {
            if (mission == null && hasView) {
                content.removeAllViews()
                add(
                    EmptyStateView(requireContext()).set(
                        R.drawable.ic_wifi_off,
                        "Mission introuvable",
                        "Impossible de charger cette mission.",
                        "Reessayer"
                    ) { launch { load() } }
                )
            }
            // Returning here leaves mission and products untouched, so no partial state is kept.
            return
        }
        // Mission prête ou en cours : les arrêts suivent l'itinéraire calculé
        // depuis la position du driver.
        val finalMission = if (m.status == MissionStatus.READY || m.status == MissionStatus.IN_TRANSIT) {
            // The last known location may be null. Null coordinates are then passed through to
            // missionRoute unchanged.
            val here = DriverTracker.location.value
            // Any route failure becomes an empty list, which keeps the mission's own stop order.
            val etaRoute = runCatching {
                FulfillmentRepository.missionRoute(missionId, here?.latitude, here?.longitude)
            }.getOrDefault(emptyList())
            if (etaRoute.isNotEmpty()) {
                // Indexes the mission's stops so each route entry can reuse the full stop and keep
                // only the route's leg distance.
                val byId = m.stops.associateBy { it.id }
                val routeIds = etaRoute.map { it.id }.toSet()
                // Arrêts absents de l'itinéraire (déjà traités).
                val retainedStops = m.stops.filter { it.id !in routeIds }
                // Dans l'ordre de l'itinéraire, avec la distance depuis
                // l'arrêt précédent.
                val activeStops = etaRoute.map { etaStop ->
                    byId[etaStop.id]?.copy(
                        distanceFromPrevKm = etaStop.distanceFromPrevKm,
                    ) ?: etaStop
                }
                // Arrêts traités en tête, puis les arrêts de l'itinéraire.
                m.copy(stops = retainedStops + activeStops)
            } else m
        } else m
        // Chargement préparé : chargé une fois quand la mission y entre.
        if (finalMission.status in listOf(
                MissionStatus.ACCEPTED, MissionStatus.LOADING, MissionStatus.LOADED
            ) && products.isEmpty()
        ) {
            // Fetched only while the list is empty. An empty or failed result is therefore retried
            // on every load, while a non-empty one is never refreshed.
            products = runCatching { FulfillmentRepository.missionProducts(missionId) }
                .getOrDefault(emptyList())
        }
        // Stored even when the view is gone. The stored value is what the status check in the
        // DriverStore collector compares against.
        mission = finalMission
        if (hasView) render()
    }

    private fun render() {
        val ctx = requireContext()
        // Without a loaded mission, render leaves the page unchanged.
        val m = mission ?: return
        b.topBar.setTitle(m.number)
        content.removeAllViews()

        // Header and guidance always come first, whatever the status.
        add(missionHeader(ctx, m), 8)
        add(guidance(m), 14)

        // Versement entrepôt — quand le driver doit rendre l'argent.
        if (m.status == MissionStatus.SETTLEMENT || m.status == MissionStatus.COMPLETED) {
            add(ctx.vstack(18, ctx.panel()).apply {
                addView(TextView(ctx).apply {
                    eyebrow(if (m.status == MissionStatus.COMPLETED)
                        "Versement enregistre" else "Compensation a l'entrepot")
                })
                addView(ctx.hstack().apply {
                    addView(ctx.text("Montant a verser", 17f, Fonts.semibold(ctx)),
                        lp(0, WRAP_CONTENT, 1f))
                    // The received amount wins when present; otherwise the amount due is shown.
                    addView(ctx.text(Format.fcfa(m.amountReceived ?: m.amountDue),
                        24f, Fonts.bold(ctx)))
                }, lp(top = ctx.dpi(10)))
                addView(ctx.text("Donnez le numero ${m.number} au bureau de l'entrepot.",
                    13f, Fonts.regular(ctx), ctx.col(R.color.secondary_label)),
                    lp(top = ctx.dpi(8)))
            }, 14)
        }

        // Accès à la carte de la mission quand des arrêts sont géolocalisés.
        if (m.status == MissionStatus.IN_TRANSIT || m.status == MissionStatus.READY) {
            // The map button appears only if at least one stop has a latitude; ungeolocated stops
            // alone give no button.
            if (m.stops.any { it.destLat != null }) {
                val label = if (m.status == MissionStatus.READY)
                    "Voir les points a livrer" else "Voir l'itineraire"
                add(secondaryButton(label, R.drawable.ic_route) {
                    push(DeliveryMapFragment.forMission(m.id))
                }, 14)
            }
        }

        // À charger — produits préparés par l'entrepôt (avant départ).
        if (m.status in listOf(
                MissionStatus.ACCEPTED, MissionStatus.LOADING, MissionStatus.LOADED
            ) && products.isNotEmpty()
        ) {
            add(ctx.vstack(18, ctx.panel()).apply {
                addView(TextView(ctx).apply { eyebrow("Chargement attendu") })
                for (p in products) addView(
                    productLine(ctx, p.name, p.imageUrl, p.totalQuantity,
                        p.unitPrice, p.totalPrice),
                    lp(top = ctx.dpi(12))
                )
                addView(DashedDividerView(ctx),
                    lp(top = ctx.dpi(14)))
                addView(ctx.hstack().apply {
                    addView(ctx.text("Total mission", 17f, Fonts.semibold(ctx)),
                        lp(0, WRAP_CONTENT, 1f))
                    // The total is the sum of the product lines. For example, lines of 1500 and
                    // 3000 show 4500.
                    addView(ctx.text(Format.fcfa(products.sumOf { it.totalPrice }),
                        20f, Fonts.bold(ctx)))
                }, lp(top = ctx.dpi(12)))
            }, 14)
        }

        // Tous les arrêts de la mission ; touchables en cours de route pour
        // ouvrir l'arrêt.
        val openStop: ((MissionStop) -> Unit)? = if (m.status == MissionStatus.IN_TRANSIT) {
            { s -> push(DeliveryDetailFragment.create(s.id)) }
        } else null
        add(stopsCard(ctx, m.stops, openStop), 14)

        // The notes panel is added only when notes is non-null.
        m.notes?.let { notes ->
            add(ctx.vstack(16, ctx.panel()).apply {
                addView(TextView(ctx).apply { eyebrow("Notes") })
                addView(ctx.text(notes, 15f, Fonts.regular(ctx)), lp(top = ctx.dpi(8)))
            }, 14)
        }

        // Action principale « ancrée » en bas de l'écran — toujours visible et atteignable au pouce, pas perdue dans le défilement.
        when (m.status) {
            // Only LOADED, READY and IN_TRANSIT get bottom actions. Every other status hides the
            // bottom bar.
            MissionStatus.LOADED -> twoButtons(
                secondary = "Signaler un probleme", onSecondary = { reportIssue() },
                primary = "Valider le chargement"
            ) { btn -> act(btn, "Chargement valide") { FulfillmentRepository.validateLoading(m.id) } }
            MissionStatus.READY -> bottomButton("Demarrer la mission") { btn -> start(btn) }
            MissionStatus.IN_TRANSIT -> bottomButton("Suivre la carte") {
                push(DeliveryMapFragment.forMission(m.id))
            }
            else -> b.bottom.visibility = View.GONE
        }
    }

    /** Guidage contextuel — la prochaine chose à faire, selon l'étape. */
    private fun guidance(m: Mission): View {
        val ctx = requireContext()
        // The first line comes from MissionGuidance and is coloured by the status's colour
        // resource.
        return ctx.vstack(16, ctx.panel()).apply {
            addView(ctx.text(MissionGuidance.text(m), 15f, Fonts.semibold(ctx),
                ctx.col(m.status.colorRes)))
            // The driver's own load report is echoed only while the mission is in LOADING.
            if (m.status == MissionStatus.LOADING) m.loadIssue?.let {
                addView(ctx.text("Votre signalement : $it", 13f, Fonts.regular(ctx),
                    ctx.col(R.color.secondary_label)), lp(top = ctx.dpi(6)))
            }
            // The warehouse row appears only in the steps spent at the warehouse: before departure
            // and at settlement. Its link opens navigation to the warehouse coordinates.
            m.warehouse?.let { w ->
                if (m.status in listOf(
                        MissionStatus.ACCEPTED, MissionStatus.LOADING,
                        MissionStatus.LOADED, MissionStatus.SETTLEMENT
                    )
                ) {
                    addView(ctx.hstack().apply {
                        addView(ctx.vstack().apply {
                            addView(ctx.text(w.name, 13f, Fonts.semibold(ctx)))
                            w.address?.let { addView(ctx.text(it, 12f, Fonts.regular(ctx), ctx.col(R.color.secondary_label))) }
                        }, lp(0, WRAP_CONTENT, 1f))
                        addView(ctx.text("Itineraire", 13f, Fonts.semibold(ctx), ctx.col(R.color.brand)).apply {
                            setPadding(ctx.dpi(10), ctx.dpi(6), 0, ctx.dpi(6))
                            setOnClickListener { openNavigation(w.lat, w.lng) }
                        })
                    }, lp(top = ctx.dpi(10)))
                }
            }
        }
    }

    /**
     * Deux actions ancrées en bas : secondaire à gauche (signaler un
     * problème), principale à droite (valider). Remplace le contenu du bas
     * par un seul rang contenant les deux boutons.
     */
    private fun twoButtons(
        secondary: String,
        onSecondary: () -> Unit,
        primary: String,
        onPrimary: (MaterialButton) -> Unit
    ) {
        val ctx = requireContext()
        // Clearing b.bottom before re-adding main matters if bottomButton left it attached there,
        // since Android refuses to add a view that already has a parent.
        val main = bottomButton(primary, onPrimary)  // bouton principal, replacé dans le rang ci-dessous
        b.bottom.removeAllViews()
        b.bottom.addView(ctx.hstack().apply {
            // Both buttons get equal weight at 54dp height, with a 10dp gap before the primary
            // one.
            addView(secondaryButton(secondary, R.drawable.ic_warning) { onSecondary() },
                lp(0, ctx.dpi(54), 1f))
            addView(main,
                lp(0, ctx.dpi(54), 1f, start = ctx.dpi(10)))
        }, FrameLayout.LayoutParams(MATCH_PARENT, ctx.dpi(54)))
    }

    /** Signale au préparateur un écart entre le chargement reçu et la
     *  commande, décrit par le driver. */
    private fun reportIssue() {
        val ctx = requireContext()
        // A multi-line field aligned to the top so the description reads like a note.
        val input = EditText(ctx).apply {
            hint = "Ex : il manque 2 cartons de sardines"
            minLines = 3
            gravity = Gravity.TOP
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Probleme de chargement")
            .setMessage("Decrivez ce qui ne correspond pas a la commande (produit manquant, quantite, colis abime…).")
            .setView(FrameLayout(ctx).apply {
                setPadding(ctx.dpi(20), ctx.dpi(8), ctx.dpi(20), 0); addView(input)
            })
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Envoyer") { _, _ ->
                val issue = input.text.toString().trim()
                // Blank input is dropped without a message, and the dialog still closes as usual
                // for its buttons.
                if (issue.isEmpty()) return@setPositiveButton
                launch {
                    try {
                        // After a report, this mission is reloaded first, then DriverStore.
                        FulfillmentRepository.reportLoading(missionId, issue)
                        toastSuccess("Probleme signale au preparateur")
                        load(); DriverStore.load(requireContext())
                    } catch (e: Exception) { toastError(e) }
                }
            }
            .show()
    }

    private fun start(button: MaterialButton) {
        // The spinner is reset only on failure. After success the reload re-renders the bottom
        // bar.
        button.setLoading(true)
        launch {
            try {
                FulfillmentRepository.pickupMission(missionId)
                toastSuccess("Mission demarree. Bonne route !")
                // Unlike act, DriverStore is refreshed before the mission reload here, and the map
                // opens only after both finish.
                DriverStore.load(requireContext())   // rafraîchit l'état du driver
                load()
                // Puis ouvre la carte de la mission.
                push(DeliveryMapFragment.forMission(missionId))
            } catch (e: Exception) {
                toastError(e)
                // The button is only touched if the view still exists, since the fragment may have
                // left the screen during the call.
                if (hasView) button.setLoading(false)
            }
        }
    }

    /**
     * Ouvre une app de navigation vers un point (google.navigation, sinon
     * une URI geo:).
     */
    private fun openNavigation(lat: Double, lng: Double) {
        try {
            // Throws if no app handles the google.navigation scheme. For lat 5.3 and lng -4.0 the
            // URI is "google.navigation:q=5.3,-4.0".
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng")))
        } catch (e: Throwable) {
            try {
                // Fallback geo: URI with the point as both location and query. If this fails too,
                // nothing is shown to the driver.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
            } catch (e: Throwable) {}
        }
    }

    /**
     * Shared runner for one-shot repository calls. It shows a spinner on the button, then a toast
     * on success, reloads the mission and then DriverStore, in that order.
     */
    private fun act(button: MaterialButton, success: String, call: suspend () -> Unit) {
        button.setLoading(true)
        launch {
            try {
                call(); toastSuccess(success); load()
                DriverStore.load(requireContext())   // rafraîchit l'état du driver
            } catch (e: Exception) { toastError(e); if (hasView) button.setLoading(false) }
        }
    }
}
