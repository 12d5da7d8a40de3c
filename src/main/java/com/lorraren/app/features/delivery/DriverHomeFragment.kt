/*
 * Builds the driver's home screen from DriverStore.State: a greeting header, an availability card
 * with a switch, and a body that shows skeletons, an error with retry, or the active mission or
 * delivery, three counters and up to three ongoing deliveries. Each state emission rebuilds the
 * header and list from scratch through render. Loads are started on bind, pull-to-refresh, every
 * push message, reappearance, retry, and after switching to available. The switching flag is
 * shared by toggle and availabilityCard, so the switch is disabled while an availability change is
 * in flight.
 */
package com.lorraren.app.features.delivery

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.services.LocationService
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.core.utils.Format
import com.lorraren.app.databinding.FragmentListBinding
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.SkeletonView
import com.lorraren.app.design.StepProgressView
import com.lorraren.app.design.dp
import com.lorraren.app.design.dpi
import com.lorraren.app.design.col
import com.lorraren.app.design.oval
import com.lorraren.app.design.pressable
import com.lorraren.app.design.rounded
import com.lorraren.app.design.withAlpha
import com.lorraren.app.design.hstack
import com.lorraren.app.design.vstack
import com.lorraren.app.design.text
import com.lorraren.app.design.lp
import com.lorraren.app.design.statTile
import com.lorraren.app.design.orderRow
import com.lorraren.app.design.style
import com.lorraren.app.design.panel
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.heroSurface
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.main.MainFragment
import com.lorraren.app.features.main.Tab
import com.lorraren.app.features.main.Tabs
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.features.orders.OrderStatus
import com.lorraren.app.nav.push
import java.util.Locale

class DriverHomeFragment : BaseFragment<FragmentListBinding>(FragmentListBinding::inflate) {

    override val pageName = "driver_home"

    private val permission = locationPermission()
    /**
     * True while an availability change is in flight; toggle ignores new changes while it is set,
     * and each rebuilt switch is disabled.
     */
    private var switching = false

    override fun onBind(savedInstanceState: Bundle?) {
        val c = requireContext()
        b.topBar.asRoot()
        b.topBar.setTitle("Accueil")
        b.largeTitle.text = "Accueil"
        b.topBar.followLargeTitle(b.scroll, b.largeTitle)

        val bell = b.topBar.addIconAction(R.drawable.ic_bell) { push(NotificationsFragment()) }
        // The bell badge follows the unread count for as long as the view collects the flow.
        collectOnView(NotificationStore.unread) { bell.setBadge(it) }

        b.search.visibility = View.GONE
        b.filters.visibility = View.GONE
        b.content.padTopInset()
        // Keep the list clear of the navigation bar and the floating tab bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v, insets ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + c.dpi(MainFragment.TAB_BAR_SPACE_DP))
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        b.refresh.setColorSchemeColors(c.col(R.color.brand))
        // The spinner is turned off only after load returns, so it stays visible for the whole
        // reload.
        b.refresh.setOnRefreshListener { launch { DriverStore.load(c); b.refresh.isRefreshing = false } }

        // Every state emission triggers a full rebuild of the header and list.
        collectOnView(DriverStore.state) { render(it) }
        // Any push message triggers a full reload, whatever its content.
        collectOnView(PushService.messages) { DriverStore.load(c) }
        DriverStore.listen()

        // Ask for the location permission as soon as the screen opens.
        if (!LocationService.hasPermission(c)) permission.launch(LOCATION_PERMISSIONS)

        // First load for this view; later loads come from refresh, push, reappearance, retry and
        // toggle.
        launch { DriverStore.load(c) }
    }

    override fun onReappear() { super.onReappear(); launch { DriverStore.load(requireContext()) } }

    // --- Render --------------------------------------------------------------------------------

    private fun render(s: DriverStore.State) {
        // render is also called from toggle's coroutine, which may finish after the view is gone.
        if (!hasView) return
        val c = requireContext()

        // Children are added again on every render, so the old ones are removed first to avoid
        // duplicates.
        b.header.removeAllViews()

        // Falls back to "livreur" when the session has no first name.
        b.header.addView(c.text("Bonjour ${UserSession.current.firstName.ifEmpty { "livreur" }} \uD83D\uDC4B", 15f, Fonts.medium(c), c.col(R.color.secondary_label)), lp(top = c.dpi(6)))
        b.header.addView(TextView(c).apply { style(26f, Fonts.bold(c), c.col(R.color.label), letterSpacing = -0.8f) }.also {
            // st is the length before the append, so the colour span covers only "aujourd'hui" and
            // not the trailing " ?".
            it.text = SpannableStringBuilder("Que livrons-nous ").apply { val st = length; append("aujourd'hui"); setSpan(ForegroundColorSpan(c.col(R.color.brand)), st, length, 0); append(" ?") }
        }, lp(top = c.dpi(2)))

        // The availability card is shown in every state, including loading and failure.
        b.header.addView(availabilityCard(s), lp(top = c.dpi(16)))

        // Body.
        b.list.removeAllViews()
        // Hidden by default; only the failed branch shows it again.
        b.empty.visibility = View.GONE

        // Branch order matters: loading wins over failed, and content is shown only when neither
        // flag is set.
        when {
            s.loading -> {
                b.list.addView(SkeletonView(c).apply { setRadius(c.dp(28)); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, c.dpi(170)) })
                repeat(2) { b.list.addView(SkeletonView(c).apply { setRadius(c.dp(24)); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, c.dpi(110)).apply { topMargin = c.dpi(12) } }) }
            }
            s.failed -> {
                b.empty.visibility = View.VISIBLE
                b.empty.set(R.drawable.ic_wifi_off, "Connexion impossible", "Impossible de charger vos livraisons.", "Reessayer") { launch { DriverStore.load(c) } }
            }
            else -> {
                // An active mission takes the hero slot. Otherwise the first order in onTheRoad,
                // taken in list order and not sorted, gets the delivery card.
                s.activeMission?.let { addRow(activeMissionCard(it)) }

                // The delivery a missionless driver is on.
                if (s.activeMission == null) s.onTheRoad.firstOrNull()?.let { addRow(activeDeliveryCard(it)) }

                // Counters.
                addRow(c.hstack().apply {
                    // All three tiles share the row equally through weight 1; the first two switch
                    // to the deliveries tab.
                    addView(c.statTile(s.onTheRoad.size, "En cours", R.drawable.ic_truck, c.col(R.color.gold_deep), prominent = true) { Tabs.select(Tab.DELIVERIES) }, lp(0, WRAP_CONTENT, 1f))
                    addView(c.statTile(s.delivered.size, "Livrees", R.drawable.ic_verified, c.col(R.color.success), prominent = false) { Tabs.select(Tab.DELIVERIES) }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(10)))
                    // Only missions with status COMPLETED are counted, not every mission in the
                    // list.
                    addView(c.statTile(s.missions.count { it.status == MissionStatus.COMPLETED }, "Missions", R.drawable.ic_box, c.col(R.color.brand), prominent = false) { Tabs.select(Tab.MISSIONS) }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(10)))
                }, top = 16)

                // Deliveries to carry.
                val active = s.onTheRoad.sortedBy { it.createdAt }
                // The list is sorted by createdAt with the oldest first, and only the first three
                // are shown; the full count appears in the tile above.
                if (active.isNotEmpty()) {
                    addRow(c.text("Livraisons en cours", 20f, Fonts.bold(c), tracking = -0.5f), top = 22)
                    active.take(3).forEach { o -> addRow(c.orderRow(o) { push(DeliveryDetailFragment.create(o.id)) }) }
                } else if (s.activeMission == null) {
                    // Shown only when there is no delivery and no mission, with a message that
                    // depends on whether the driver is available.
                    addRow(EmptyStateView(c).set(R.drawable.ic_truck,
                        if (s.driver.available) "En attente d'une mission" else "Vous etes indisponible",
                        if (s.driver.available) "Restez sur l'application : une mission vous sera proposee avec une sonnerie." else "Passez en mode disponible pour recevoir des missions."), top = 22)
                }
            }
        }
    }

    /**
     * The top margin is in dp and is dropped for the first child, so the list starts flush however
     * many rows follow.
     */
    private fun addRow(v: View, top: Int = 12) {
        val c = requireContext()
        b.list.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = c.dpi(if (b.list.childCount == 0) 0 else top) })
    }

    // --- Availability ---------------------------------------------------------------------------

    private fun availabilityCard(s: DriverStore.State): View {
        val c = requireContext()
        val on = s.driver.available
        return c.vstack(16, c.panel()).apply {
            addView(c.hstack().apply {
                addView(c.iconBadge(if (on) R.drawable.ic_flash else R.drawable.ic_clock,
                    if (on) c.col(R.color.success) else c.col(R.color.secondary_label), size = 46, filled = on))
                addView(c.vstack().apply {
                    addView(c.text(if (on) "Disponible" else "Indisponible", 17f, Fonts.semibold(c)))
                    addView(c.text(if (on) "Vous recevez les missions proposees" else "Aucune mission ne vous sera proposee", 12f, Fonts.regular(c), c.col(R.color.secondary_label)))
                }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(14)))
                addView(MaterialSwitch(c).apply {
                    // isChecked is set before the listener is attached, so setting the initial
                    // value does not call toggle.
                    isChecked = on; isEnabled = !switching
                    setOnCheckedChangeListener { _, v -> toggle(v) }
                })
            })
            // Vehicle and its capacity.
            s.driver.vehicle?.let { v ->
                val cap = listOfNotNull(
                    if (v.maxWeightKg > 0) "${v.maxWeightKg.toInt()} kg" else null,
                    if (v.maxVolumeM3 > 0) "%.1f m\u00B3".format(Locale.FRANCE, v.maxVolumeM3) else null,
                ).joinToString(" \u00B7 ")
                // The capacity text joins only positive limits. For example, 1200.0 kg and 3.5 m³
                // give "1200 kg · 3,5 m³", because Locale.FRANCE uses a comma and toInt truncates
                // the weight. With neither limit it is an empty string. The warning about a
                // missing vehicle is skipped while loading.
                addView(c.hstack().apply {
                    addView(c.text("${v.label} \u00B7 ${v.plate}", 13f, Fonts.semibold(c)), lp(0, WRAP_CONTENT, 1f))
                    addView(c.text(cap, 12f, Fonts.regular(c), c.col(R.color.secondary_label)))
                }, lp(top = c.dpi(12)))
            } ?: if (!s.loading) addView(c.text("Aucun vehicule ne vous est affecte : contactez l'entrepot.", 12f, Fonts.medium(c), c.col(R.color.warning)), lp(top = c.dpi(12))) else Unit
        }
    }

    /**
     * The guard drops repeated changes. switching is cleared whether setAvailable succeeds or
     * throws, and only then is the card rebuilt.
     */
    private fun toggle(on: Boolean) {
        if (switching) return
        switching = true
        launch {
            try {
                DriverStore.setAvailable(on)
                toastSuccess(if (on) "Vous etes disponible pour recevoir des missions" else "Vous ne recevrez plus de missions")
            } catch (e: Exception) { toastError(e) }
            switching = false
            // The switch has already flipped on screen. Rebuilding from the store's current value
            // brings it back in line with driver.available, for example after a failed call.
            render(DriverStore.state.value)
            // After going available, a reload fetches any missions that can now be offered.
            if (on) DriverStore.load(requireContext())
        }
    }

    // --- Active cards ---------------------------------------------------------------------------

    private fun activeMissionCard(m: Mission): View {
        val c = requireContext()
        // The mission card uses white text and icons on the hero surface; the whole card is
        // tappable.
        return c.vstack(20, c.heroSurface(28)).apply {
            addView(c.hstack().apply {
                addView(ImageView(c).apply {
                    setImageResource(m.status.icon); imageTintList = ColorStateList.valueOf(Color.WHITE)
                    background = c.oval(Color.WHITE.withAlpha(0.2f), Color.WHITE.withAlpha(0.3f)); setPadding(c.dpi(14), c.dpi(14), c.dpi(14), c.dpi(14))
                }, LinearLayout.LayoutParams(c.dpi(50), c.dpi(50)))
                addView(c.vstack().apply {
                    addView(TextView(c).apply { eyebrow(m.status.title, Color.WHITE.withAlpha(0.75f)) })
                    addView(c.text(m.number, 20f, Fonts.bold(c), Color.WHITE, tracking = -0.5f), lp(top = c.dpi(3)))
                }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(14)))
                addView(ImageView(c).apply {
                    // The up arrow is rotated 45 degrees so that it points diagonally.
                    setImageResource(R.drawable.ic_arrow_up); rotation = 45f; imageTintList = ColorStateList.valueOf(c.col(R.color.brand))
                    background = c.oval(Color.WHITE); setPadding(c.dpi(10), c.dpi(10), c.dpi(10), c.dpi(10))
                }, LinearLayout.LayoutParams(c.dpi(36), c.dpi(36)))
            })
            addView(c.text(MissionGuidance.text(m), 15f, Fonts.medium(c), Color.WHITE), lp(top = c.dpi(14)))
            // The filled count is step + 1 out of TIMELINE.size segments; for example, step 2
            // fills 3 segments.
            addView(StepProgressView(c).apply { set(MissionStatus.TIMELINE.size, m.status.step + 1, Color.WHITE, Color.WHITE.withAlpha(0.25f)) }, lp(top = c.dpi(14)))
            addView(c.hstack().apply {
                // Plural suffix: orderCount 1 gives "1 commande", 3 gives "3 commandes", and 0
                // gives "0 commande".
                addView(c.text("${m.orderCount} commande${if (m.orderCount > 1) "s" else ""} \u00B7 ${Format.fcfa(m.total)}", 13f, Fonts.semibold(c), Color.WHITE), lp(0, WRAP_CONTENT, 1f))
                // Shows a generic label when the mission has no vehicle, kept to one line.
                addView(c.text(m.vehicle ?: "Vehicule", 13f, Fonts.regular(c), Color.WHITE.withAlpha(0.85f)).apply { maxLines = 1 })
            }, lp(top = c.dpi(16)))
            pressable(0.98f)
            // Opens the mission detail for this mission's id.
            setOnClickListener { push(DriverMissionDetailFragment.create(m.id)) }
        }
    }

    private fun activeDeliveryCard(o: FulfillmentOrder): View {
        val c = requireContext()
        return c.hstack().apply {
            background = c.rounded(c.col(R.color.gold).withAlpha(0.14f), 24)
            setPadding(c.dpi(16), c.dpi(16), c.dpi(16), c.dpi(16))
            addView(c.iconBadge(R.drawable.ic_near_me, c.col(R.color.gold_deep), size = 48))
            addView(c.vstack().apply {
                // The eyebrow reads "Sur place" only for DELIVERING; every other status reads "En
                // route".
                addView(TextView(c).apply { eyebrow(if (o.status == OrderStatus.DELIVERING) "Sur place" else "En route", c.col(R.color.gold_deep)) })
                addView(c.text(o.ownerName, 17f, Fonts.semibold(c)), lp(top = c.dpi(3)))
                // An empty address shows a placeholder, kept to one line.
                addView(c.text(o.address.ifEmpty { "Adresse non renseignee" }, 12f, Fonts.regular(c), c.col(R.color.secondary_label)).apply { maxLines = 1 })
            }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(14)))
            addView(ImageView(c).apply { setImageResource(R.drawable.ic_chevron_right); imageTintList = ColorStateList.valueOf(c.col(R.color.tertiary_label)) }, LinearLayout.LayoutParams(c.dpi(16), c.dpi(16)))
            pressable(0.98f)
            // Opens the delivery detail, the same screen as the rows in the ongoing deliveries
            // list.
            setOnClickListener { push(DeliveryDetailFragment.create(o.id)) }
        }
    }
}
