/*
 * Shows the driver's deliveries from DriverStore, narrowed by a status chip and a free-text
 * search. onBind sets up the bar, insets, search box, chips and pull to refresh, then starts
 * collecting DriverStore.state and triggers a load. A state change, a chip tap or a query edit
 * calls render, which rebuilds the whole list from the store state plus the local filter and
 * query. onReappear reloads the store when the page comes back.
 */
package com.lorraren.app.features.delivery

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.databinding.FragmentListBinding
import com.lorraren.app.design.ChipView
import com.lorraren.app.design.SkeletonView
import com.lorraren.app.design.col
import com.lorraren.app.design.dp
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.orderRow
import com.lorraren.app.design.rounded
import com.lorraren.app.features.main.MainFragment
import com.lorraren.app.features.orders.OrderStatus
import com.lorraren.app.nav.push

/**
 * The driver's full list of deliveries. Selecting a row opens its detail.
 */
class DeliveriesFragment : BaseFragment<FragmentListBinding>(FragmentListBinding::inflate) {

    override val pageName get() = "deliveries"

    private enum class Filter(val title: String) {
        ALL("Toutes"), TO_DELIVER("A livrer"), ACTIVE("En cours"), DONE("Livrees"), CANCELLED("Annulees")
    }

    /**
     * Selected chip, kept locally and read by render; starts at ALL.
     */
    private var filter = Filter.ALL
    /**
     * Raw search text; render trims and lowercases it before matching.
     */
    private var query = ""
    /**
     * Chips in Filter.entries order, so a chip's index equals its filter's index; the click
     * handler relies on that.
     */
    private val chips = mutableListOf<ChipView>()

    override fun onBind(savedInstanceState: Bundle?) {
        val c = requireContext()
        b.topBar.asRoot()
        b.topBar.setTitle("Livraisons")
        b.largeTitle.text = "Livraisons"
        b.topBar.followLargeTitle(b.scroll, b.largeTitle)
        b.content.padTopInset()
        // Bottom padding is the navigation bar inset plus the tab bar's space, so the last row can
        // scroll clear of the bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v, i ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                i.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + c.dpi(MainFragment.TAB_BAR_SPACE_DP))
            i
        }

        b.search.background = c.rounded(c.col(R.color.card), 12)
        b.query.addTextChangedListener(object : TextWatcher {
            // The query is not part of the store state, so the current store value is re-rendered
            // directly.
            override fun afterTextChanged(s: Editable?) { query = s.toString(); render(DriverStore.state.value) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        buildFilters()

        // Pull to refresh reloads the driver store.
        b.refresh.setColorSchemeColors(c.col(R.color.brand))
        b.refresh.setOnRefreshListener {
            // The spinner is cleared only once load returns.
            launch { DriverStore.load(c); b.refresh.isRefreshing = false }
        }

        collectOnView(DriverStore.state) { render(it) }
        // Initial load; the collector above renders each state the store emits.
        launch { DriverStore.load(c) }
    }

    override fun onReappear() {
        super.onReappear()
        launch { DriverStore.load(requireContext()) }
    }

    /** Horizontal filter chip strip. */
    private fun buildFilters() {
        val c = requireContext()
        b.filters.visibility = View.GONE   // replaced by chips in the header
        // Insert a chips row above the list, under the search box.
        b.header.addView(HorizontalScrollView(c).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            val row = c.hstack()
            Filter.entries.forEachIndexed { i, f ->
                val chip = ChipView(c).set(f.title)
                // Only the chip for the current filter starts on.
                chip.setOn(f == filter, false)
                chip.setOnClickListener {
                    filter = f
                    // Turns on only the tapped chip (j == i) and turns off every other one.
                    chips.forEachIndexed { j, ch -> ch.setOn(j == i) }
                    render(DriverStore.state.value)
                }
                chips += chip
                row.addView(chip, lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, start = if (i == 0) 0 else c.dpi(8)))
            }
            addView(row)
        }, lp(top = c.dpi(14)))
        // Moves the search box to sit just before the header. The index is read after removal, so
        // it stays correct if the box was above the header. If the parent is not a LinearLayout,
        // nothing moves.
        b.search.parent.let { (it as? LinearLayout)?.let { container ->
            container.removeView(b.search)
            container.addView(b.search, container.indexOfChild(b.header))
        } }
    }

    private fun render(s: DriverStore.State) {
        // render is reached from the collector and from listeners; without a view it does nothing.
        if (!hasView) return
        val c = requireContext()
        val pool = when (filter) {
            Filter.ALL -> s.all
            Filter.TO_DELIVER -> s.toDeliver
            Filter.ACTIVE -> s.onTheRoad
            Filter.DONE -> s.delivered
            // The store has no cancelled list, so cancelled orders are picked out of all.
            Filter.CANCELLED -> s.all.filter { it.status == OrderStatus.CANCELLED }
        }
        // Example: "  Rue " becomes "rue", which matches the address "12 rue X" but not "Route 5".
        val q = query.trim().lowercase()
        // An empty query keeps the whole pool. A non-empty one matches number, owner or address.
        // Results are sorted newest first by createdAt.
        val list = pool.filter {
            q.isEmpty() || it.number.lowercase().contains(q) ||
                it.ownerName.lowercase().contains(q) || it.address.lowercase().contains(q)
        }.sortedByDescending { it.createdAt }

        // Every render clears and rebuilds the rows and hides the empty state.
        b.list.removeAllViews()
        b.empty.visibility = View.GONE

        when {
            // Loading wins over everything else: four skeleton placeholders show even when
            // filtered orders exist.
            s.loading -> repeat(4) {
                b.list.addView(SkeletonView(c).apply { setRadius(c.dp(24)) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, c.dpi(110)).apply { bottomMargin = c.dpi(12) })
            }
            // The empty state shows only when not loading and nothing matched.
            list.isEmpty() -> {
                b.empty.visibility = View.VISIBLE
                b.empty.set(R.drawable.ic_box, "Rien ici", "Aucune livraison ne correspond a ce filtre.")
            }
            else -> list.forEach { o ->
                b.list.addView(c.orderRow(o) { push(DeliveryDetailFragment.create(o.id)) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { bottomMargin = c.dpi(12) })
            }
        }
    }
}
