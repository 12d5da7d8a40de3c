package com.lorraren.app.features.fulfillment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.utils.Format
import com.lorraren.app.databinding.FragmentListBinding
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.panel
import com.lorraren.app.design.pressable
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.delivery.DriverStore
import com.lorraren.app.features.main.MainFragment
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The missions of one role; the subclass says which role and which detail screen a row opens. */
abstract class MissionsFragment : BaseFragment<FragmentListBinding>(FragmentListBinding::inflate) {

    abstract val role: String
    abstract fun openMission(m: Mission)

    override val pageName get() = "missions"

    override fun onBind(savedInstanceState: Bundle?) {
        val c = requireContext()
        b.topBar.asRoot()
        b.topBar.setTitle(AppConfig.HISTORY_TITLE)
        b.largeTitle.text = AppConfig.HISTORY_TITLE
        b.topBar.followLargeTitle(b.scroll, b.largeTitle)
        b.content.padTopInset()
        // Keep the last row clear of the navigation bar and the floating tab bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v, i ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                i.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + c.dpi(MainFragment.TAB_BAR_SPACE_DP))
            i
        }
        b.search.visibility = View.GONE
        b.filters.visibility = View.GONE
        b.refresh.setColorSchemeColors(c.col(R.color.brand))
        b.refresh.setOnRefreshListener { reload() }
        // The refresh spinner doubles as the first load's indicator.
        b.refresh.isRefreshing = true
        // A tab switch only shows the container, so the list follows the driver's missions as the store reloads
        // them (realtime events, actions); the first emission is the first load.
        collectOnView(DriverStore.state.map { it.missions }.distinctUntilChanged()) { reload() }
    }

    override fun onReappear() {
        super.onReappear()
        reload()
    }

    private fun reload() {
        launch {
            try {
                render(FulfillmentRepository.missions(role))
            } catch (e: Exception) {
                // An error state only replaces an empty screen; missions already shown stay.
                if (hasView && b.list.childCount == 0) {
                    b.empty.visibility = View.VISIBLE
                    b.empty.set(R.drawable.ic_wifi_off, "Connexion impossible", "Impossible de charger vos missions.", "Reessayer") { reload() }
                } else toastError(e)
            }
            if (hasView) b.refresh.isRefreshing = false
        }
    }

    private fun render(missions: List<Mission>) {
        if (!hasView) return
        val c = requireContext()
        b.list.removeAllViews()
        b.empty.visibility = if (missions.isEmpty()) View.VISIBLE else View.GONE
        if (missions.isEmpty()) b.empty.set(R.drawable.ic_box, "Aucune mission", "Les missions qui vous sont confiees apparaitront ici.")
        missions.forEach { m ->
            val stops = m.stops.size
            b.list.addView(c.vstack(16, c.panel()).apply {
                addView(c.hstack().apply {
                    addView(c.text(m.number, 17f, Fonts.semibold(c)), lp(0, WRAP_CONTENT, 1f))
                    addView(c.text(m.status.title, 13f, Fonts.semibold(c), c.col(m.status.colorRes)))
                })
                addView(c.text("$stops arret${if (stops > 1) "s" else ""} \u00B7 ${Format.fcfa(m.total)}", 13f,
                    Fonts.regular(c), c.col(R.color.secondary_label)), lp(top = c.dpi(4)))
                pressable(0.98f)
                setOnClickListener { openMission(m) }
            }, lp(bottom = c.dpi(12)))
        }
    }
}
