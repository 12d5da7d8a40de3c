/*
 * Shows one delivery order to a driver. It loads the order and the mission that contains it, then
 * rebuilds the whole page from those two values. buildPage shows a progress bar and starts load.
 * load fetches the order, makes sure DriverStore has data, looks up the mission and calls render
 * only while the view exists. render chooses a single bottom action from the mission status, the
 * stop state and the order status; each action reloads the store and the page, or leaves the page,
 * on success.
 */
package com.lorraren.app.features.delivery

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.DashedDividerView
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.clientCard
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.hstack
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.pressable
import com.lorraren.app.design.productLine
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.statusHeader
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.main.Tabs
import com.lorraren.app.features.orders.OrderStatus
import com.lorraren.app.nav.pop
import com.lorraren.app.nav.push

/** Détail d'une livraison : client, articles, encaissement, actions. */
class DeliveryDetailFragment : PageFragment() {

    /**
     * The "id" argument is required; create sets it, and a fragment built without it throws here
     * on first access.
     */
    private val orderId get() = requireArguments().getString("id")!!
    override val title = "Livraison"
    override val pageName get() = "delivery_$orderId"

    private var order: FulfillmentOrder? = null
    private var mission: Mission? = null
    /**
     * Recomputed on every read: the stop of the current mission whose id equals the order id, or
     * null when there is no mission or no matching stop.
     */
    private val stop get() = mission?.stops?.firstOrNull { it.id == orderId }

    companion object {
        fun create(id: String) = DeliveryDetailFragment().apply {
            arguments = bundleOf("id" to id)
        }
    }

    override fun buildPage(savedInstanceState: Bundle?) {
        // Pull-to-refresh reuses load, so a refresh replaces order and mission exactly like the
        // first load.
        enableRefresh { load() }
        // Placeholder only; render clears it with removeAllViews once an order arrives.
        content.addView(ProgressBar(requireContext()), lp(MATCH_PARENT, requireContext().dpi(200)))
        launch { load() }
    }

    private suspend fun load() {
        try {
            order = FulfillmentRepository.order(orderId)
            // The store is loaded here only while its state still says loading, so
            // missionContaining has data to search; otherwise the current store state is reused as
            // is.
            if (DriverStore.state.value.loading) DriverStore.load(requireContext())
            mission = DriverStore.missionContaining(orderId)
        } catch (e: Exception) {
            // The error page appears only when no order was ever loaded; a failed refresh after a
            // good load leaves the previous page untouched. hasView avoids touching content after
            // the view is gone.
            if (order == null && hasView) {
                content.removeAllViews()
                add(EmptyStateView(requireContext()).set(
                    R.drawable.ic_wifi_off,
                    "Livraison introuvable",
                    "Impossible de charger cette livraison.",
                    "Reessayer",
                ) { launch { load() } })
            }
            // Returning here skips render, so a failed load never redraws the page.
            return
        }
        // load suspends, so the view may have been destroyed before the data came back.
        if (hasView) render()
    }

    private fun render() {
        val c = requireContext()
        // Without an order nothing is drawn, and the page keeps whatever it showed before.
        val o = order ?: return
        b.topBar.setTitle(o.number)
        // Each render rebuilds everything, so repeated loads and refreshes never stack duplicate
        // views.
        content.removeAllViews()

        add(statusHeader(c, o.status, "Commande du ${Format.date(o.createdAt, true, true)}"), 8)

        mission?.let { add(missionLink(it), 14) }

        // The hint repeats the amount to collect only while the order is in DELIVERING.
        if (o.status == OrderStatus.DELIVERING) {
            val hint = c.text(
                "Dechargez la commande, encaissez ${Format.fcfa(o.total)} puis validez.",
                15f, Fonts.medium(c), c.col(R.color.brand),
            )
            hint.background = c.panel()
            hint.setPadding(c.dpi(16), c.dpi(16), c.dpi(16), c.dpi(16))
            add(hint, 14)
        }

        // Confirmation ou réserve du client
        val s = stop
        // The box appears only when the stop has a confirmation or an issue, and an issue wins for
        // title and colour. For example, a confirmed stop with an issue text shows "Reserve du
        // client" in the warning colour, with the issue text underneath.
        if (s != null && (s.clientConfirmed || s.clientIssue != null)) {
            val box = c.vstack(16, c.panel())
            box.addView(
                c.text(
                    if (s.clientIssue != null) "Reserve du client" else "Reception confirmee par le client",
                    15f, Fonts.semibold(c),
                    c.col(if (s.clientIssue != null) R.color.warning else R.color.success),
                ),
            )
            s.clientIssue?.let {
                box.addView(c.text(it, 13f, Fonts.regular(c), c.col(R.color.secondary_label)), lp(top = c.dpi(4)))
            }
            add(box, 14)
        }

        // Carte, tant que la livraison n'est pas terminée
        if (o.hasDestination && o.status != OrderStatus.DELIVERED) {
            add(
                secondaryButton("Voir sur la carte", R.drawable.ic_map, {
                    // The map opens on the whole mission when the order belongs to one, and on
                    // this order alone otherwise.
                    push(mission?.let { DeliveryMapFragment.forMission(it.id) }
                        ?: DeliveryMapFragment.forOrder(o.id))
                }),
                14,
            )
        }

        // Client : commerce, contact, adresse
        add(
            clientCard(
                c,
                shopName = s?.shopName ?: o.ownerName,
                phone = o.phoneNumber,
                address = o.address,
                date = o.deliveryDate,
            ),
            14,
        )

        // La commande à la façon d'un ticket
        val ticket = c.vstack(18, c.panel())
        ticket.addView(TextView(c).also { it.eyebrow("Colis a decharger") })
        // With no items, a placeholder line is shown, but the amount to collect below is still
        // drawn.
        if (o.items.isEmpty()) {
            ticket.addView(
                c.text("Aucun detail disponible", 15f, Fonts.regular(c), c.col(R.color.secondary_label)),
                lp(top = c.dpi(12)),
            )
        } else {
            o.items.forEach { item ->
                ticket.addView(
                    productLine(c, item.name, item.imageUrl, item.quantity, item.unitPrice, item.lineTotal),
                    lp(top = c.dpi(12)),
                )
            }
        }
        ticket.addView(DashedDividerView(c), lp(top = c.dpi(14)))
        val cash = c.hstack()
        cash.addView(c.text("A encaisser", 17f, Fonts.semibold(c)), lp(0, WRAP_CONTENT, 1f))
        cash.addView(c.text(Format.fcfa(o.total), 24f, Fonts.bold(c), tracking = -0.7f))
        ticket.addView(cash, lp(top = c.dpi(12)))
        add(ticket, 14)

        // Action principale selon le contexte
        fun deliverAndReturn(button: MaterialButton) = act(button, "Livraison validee. Bravo !") {
            FulfillmentRepository.deliver(o.id)
        }

        val m = mission
        // A mission takes precedence: when one exists, the order-status branches below are never
        // reached, even if the mission is not IN_TRANSIT.
        when {
            m != null -> {
                // A missing stop counts as not delivered.
                val done = stop?.isDelivered == true
                when {
                    // Inside an in-transit mission, an undelivered stop whose order is still
                    // IN_TRANSIT gets "Sur place". Any other order status gets the
                    // pay-and-validate button. A delivered stop, or a mission in another status,
                    // hides the bottom bar. Example: mission IN_TRANSIT, stop not delivered, order
                    // DELIVERING gives the validate button.
                    m.status == MissionStatus.IN_TRANSIT && !done && o.status == OrderStatus.IN_TRANSIT ->
                        bottomButton("Sur place") { act(it, "Le client est prevenu : dechargez la commande") {
                            FulfillmentRepository.arrive(o.id)
                        } }
                    m.status == MissionStatus.IN_TRANSIT && !done ->
                        bottomButton("Paye · Valider la livraison") { button ->
                            button.setLoading(true)
                            // This action does not go through act, because on success it leaves
                            // this page instead of reloading it.
                            launch {
                                try {
                                    // deliverStop tells whether this was the mission's last stop.
                                    // The store is reloaded before pop so the next screens read
                                    // fresh state.
                                    val last = FulfillmentRepository.deliverStop(m.id, o.id)
                                    DriverStore.load(requireContext())
                                    pop()
                                    if (last) {
                                        toastSuccess("Tournee terminee. Retournez a l'entrepot pour le versement.")
                                        // The last stop leads to the mission detail; otherwise the
                                        // mission map is opened so the driver heads to the next
                                        // stop.
                                        Tabs.open(DriverMissionDetailFragment.create(m.id))
                                    } else {
                                        toastSuccess("Livraison validee. Direction le point suivant.")
                                        Tabs.open(DeliveryMapFragment.forMission(m.id))
                                    }
                                } catch (e: Exception) {
                                    toastError(e)
                                    // The button is re-enabled only on failure, since on success
                                    // the page has already been popped.
                                    if (hasView) button.setLoading(false)
                                }
                            }
                        }
                    else -> b.bottom.visibility = View.GONE
                }
            }
            // Without a mission, the order status alone picks the action: READY leads to pickup,
            // IN_TRANSIT to arrive, DELIVERING to deliver; any other status hides the bottom bar.
            o.status == OrderStatus.READY ->
                bottomButton("Prendre en charge") { act(it, "Commande prise en charge. Bonne route !") {
                    FulfillmentRepository.pickup(o.id)
                } }
            o.status == OrderStatus.IN_TRANSIT ->
                bottomButton("Sur place") { act(it, "Le client est prevenu de votre arrivee") {
                    FulfillmentRepository.arrive(o.id)
                } }
            o.status == OrderStatus.DELIVERING ->
                bottomButton("Paye · Valider la livraison") { deliverAndReturn(it) }
            else -> b.bottom.visibility = View.GONE
        }
    }

    /**
     * Builds a tappable summary row with a truck badge, the mission number, delivered over total
     * stops with the status title, and a chevron. For 3 delivered stops out of 5 it reads "3/5
     * arrets livres".
     */
    private fun missionLink(m: Mission): View {
        val c = requireContext()
        val row = c.hstack().also { it.background = c.panel(radiusDp = 22); it.setPadding(c.dpi(14), c.dpi(14), c.dpi(14), c.dpi(14)) }
        row.addView(
            c.iconBadge(R.drawable.ic_truck, c.col(R.color.brand), 40),
        )
        val texts = c.vstack()
        texts.addView(c.text("Mission ${m.number}", 15f, Fonts.semibold(c)))
        texts.addView(
            c.text(
                "${m.deliveredCount}/${m.stops.size} arrets livres · ${m.status.title}",
                12f, Fonts.regular(c), c.col(R.color.secondary_label),
            ),
        )
        // Zero width with weight 1 makes the text column fill the remaining space, which pushes
        // the chevron to the end.
        row.addView(texts, lp(0, WRAP_CONTENT, 1f, start = c.dpi(12)))
        row.addView(ImageView(c).also {
            it.setImageResource(R.drawable.ic_chevron_right)
            it.imageTintList = ColorStateList.valueOf(c.col(R.color.tertiary_label))
        }, LinearLayout.LayoutParams(c.dpi(16), c.dpi(16)))
        row.pressable(0.98f)
        // The mission detail is pushed on top of this page, so going back returns here.
        row.setOnClickListener { push(DriverMissionDetailFragment.create(m.id)) }
        return row
    }

    /**
     * Shows the button as loading while action runs. On failure, it shows the error and re-enables
     * the button if the view still exists.
     */
    private fun act(button: MaterialButton, success: String, action: suspend () -> Unit) {
        button.setLoading(true)
        launch {
            try {
                action()
                toastSuccess(success)
                // The store reloads before load so that missionContaining sees the mission after
                // the action.
                DriverStore.load(requireContext())
                load()
            } catch (e: Exception) {
                toastError(e)
                if (hasView) button.setLoading(false)
            }
        }
    }
}
