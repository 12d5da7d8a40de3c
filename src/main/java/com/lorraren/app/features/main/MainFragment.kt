/*
 * Hosts the main screen as four tab containers, each holding a StackHostFragment that is created
 * once and found again by its tab-name tag after recreation. The tab bar picks a tab, which shows
 * only that tab's container, and the bar slides away while the selected stack is deeper than its
 * root. Driver state drives the deliveries badge and the mission offer dialog. Pending
 * notification taps are routed through PushRouting. A companion weak reference exposes the live
 * instance to outside callers.
 */
package com.lorraren.app.features.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.services.PushService
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.databinding.FragmentMainBinding
import com.lorraren.app.design.TabBarView
import com.lorraren.app.features.delivery.DeliveriesFragment
import com.lorraren.app.features.delivery.DriverHomeFragment
import com.lorraren.app.features.delivery.DriverMissionDetailFragment
import com.lorraren.app.features.delivery.DriverMissionsFragment
import com.lorraren.app.features.delivery.DriverStore
import com.lorraren.app.features.delivery.MissionOfferDialog
import com.lorraren.app.features.delivery.OfferAlert
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.profile.AccountFragment
import com.lorraren.app.nav.BackHandling
import com.lorraren.app.nav.StackHostFragment
import java.lang.ref.WeakReference

/**
 * Shell with four independent tab stacks:
 * bottom tabs Accueil / Livraisons / Missions / Compte.
 */
class MainFragment : BaseFragment<FragmentMainBinding>(FragmentMainBinding::inflate), BackHandling {

    /**
     * One host per Tab, filled in onBind; select, open, handleBack and updateTabBar all look up
     * the selected tab's host here.
     */
    private val hosts = mutableMapOf<Tab, StackHostFragment>()
    private var selected = Tab.HOME
    private var offerDialog: MissionOfferDialog? = null
    /**
     * Id of the last offer shown, so the same offer repeated on every DriverStore emission does
     * not reopen the dialog once it was closed.
     */
    private var shownOffer: String? = null

    override fun onBind(savedInstanceState: Bundle?) {
        // Set on each view creation so code outside the fragment can reach the live instance;
        // cleared in onDestroyView.
        current = WeakReference(this)

        val roots = mapOf(
            Tab.HOME to (R.id.tab_home to DriverHomeFragment::class.java),
            Tab.DELIVERIES to (R.id.tab_deliveries to DeliveriesFragment::class.java),
            Tab.MISSIONS to (R.id.tab_missions to DriverMissionsFragment::class.java),
            Tab.ACCOUNT to (R.id.tab_account to AccountFragment::class.java),
        )
        for ((tab, spec) in roots) {
            val (containerId, rootClass) = spec
            // After recreation the child manager already holds a host tagged with the tab name, so
            // it is reused instead of added twice; commitNow attaches a new host before the loop
            // goes on.
            val host = (childFragmentManager.findFragmentByTag(tab.name) as? StackHostFragment)
                ?: StackHostFragment.create(rootClass).also {
                    childFragmentManager.beginTransaction()
                        .add(containerId, it, tab.name).commitNow()
                }
            // Depth changes in background tabs are ignored; only the selected stack decides
            // whether the tab bar shows.
            host.onDepthChanged = { if (tab == selected) updateTabBar() }
            hosts[tab] = host
        }

        b.tabBar.setItems(
            listOf(
                TabBarView.Item("Accueil", R.drawable.ic_home_outline, R.drawable.ic_home),
                TabBarView.Item("Livraisons", R.drawable.ic_truck_outline, R.drawable.ic_truck),
                TabBarView.Item("Missions", R.drawable.ic_box_outline, R.drawable.ic_box),
                TabBarView.Item("Compte", R.drawable.ic_account_outline, R.drawable.ic_account),
            )
        )
        // The item index is mapped to Tab by ordinal, so the item order above must match the
        // enum's declaration order.
        b.tabBar.onSelect = { select(Tab.entries[it]) }
        ViewCompat.setOnApplyWindowInsetsListener(b.tabBar) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // With spacing of 16px and a 48px navigation bar, bottomMargin becomes 8 + 48 = 56;
            // the insets are returned unconsumed.
            val margin = resources.getDimensionPixelSize(R.dimen.spacing) / 2
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = margin + navBottom
            v.requestLayout()
            insets
        }

        // Driver state: badge of deliveries on the road, and the offer dialog
        // whenever a mission is offered.
        collectOnView(DriverStore.state) { s ->
            b.tabBar.setBadge(Tab.DELIVERIES.ordinal, s.onTheRoad.size)
            // Runs on every emission; showOffer filters out repeats.
            s.driver.offer?.let { showOffer(it) }
        }
        DriverStore.listen()
        launch { DriverStore.load(requireContext()) }

        // Live messaging + notification badge.
        RealtimeService.connect()
        launch { NotificationStore.refreshUnread() }

        // Opens a notification tap that is still pending.
        b.root.post { consumePendingTap() }
    }

    private fun showOffer(offer: Mission) {
        // A different offer arriving while a dialog is still showing is dropped, not queued.
        if (offer.id == shownOffer || offerDialog?.isShowing == true) return
        shownOffer = offer.id
        offerDialog = MissionOfferDialog(
            requireActivity(), offer, viewLifecycleOwner.lifecycleScope,
        ) { accepted ->
            offerDialog = null
            launch { DriverStore.load(requireContext()) }
            if (accepted != null) {
                open(DriverMissionDetailFragment.create(accepted.id), Tab.HOME)
            }
        }.also { it.show() }
    }

    /** Consumes a pending notification tap and opens its target. */
    fun consumePendingTap() {
        val data = PushService.pendingTap ?: return
        // Without a view the tap stays pending for a later call; clearing it before routing keeps
        // a second call from opening it twice.
        if (!hasView) return
        PushService.pendingTap = null
        PushRouting.open(data)
    }

    fun select(tab: Tab) {
        if (tab == selected) {
            // Reselecting the current tab pops its stack back to the root screen instead of
            // switching.
            hosts[tab]?.popToRoot()
            return
        }
        selected = tab
        b.tabBar.select(tab.ordinal)
        // Container order must match Tab ordinals.
        listOf(b.tabHome, b.tabDeliveries, b.tabMissions, b.tabAccount).forEachIndexed { i, v ->
            v.visibility = if (i == tab.ordinal) View.VISIBLE else View.GONE
        }
        updateTabBar()
    }

    /** Pushes a screen inside the active tab, optionally switching tab first. */
    fun open(fragment: Fragment, tab: Tab? = null) {
        // The push always goes to the host selected after the optional switch.
        if (tab != null && tab != selected) select(tab)
        hosts[selected]?.push(fragment)
    }

    private fun updateTabBar() {
        if (!hasView) return
        val hidden = (hosts[selected]?.depth ?: 0) > 0
        val bar = b.tabBar
        // Starts a hide only while the bar is visible, sliding it down 1.6 times its height, so
        // repeated depth changes do not restart it.
        if (hidden && bar.visibility == View.VISIBLE) {
            bar.animate().translationY(bar.height * 1.6f).alpha(0f).setDuration(220)
                .withEndAction { bar.visibility = View.GONE }.start()
        } else if (!hidden) {
            // Also while a hide is still running and the bar still VISIBLE: starting this animation
            // cancels that one, and its GONE end action with it.
            bar.visibility = View.VISIBLE
            bar.animate().translationY(0f).alpha(1f).setDuration(260).start()
        }
    }

    override fun handleBack(): Boolean {
        // Back pops the current stack first, then returns other tabs to HOME; only at the HOME
        // root does it return false and leave back to the caller.
        if (hosts[selected]?.pop() == true) return true
        if (selected != Tab.HOME) {
            select(Tab.HOME)
            return true
        }
        return false
    }

    override fun onDestroyView() {
        offerDialog?.dismiss()
        OfferAlert.stop()
        // The identity check keeps an older instance's teardown from clearing a newer instance
        // already set in its onBind.
        if (current?.get() === this) current = null
        super.onDestroyView()
    }

    companion object {
        /** Space reserved for the tab bar, in dp. */
        const val TAB_BAR_SPACE_DP = 96

        var current: WeakReference<MainFragment>? = null
            private set
    }
}
