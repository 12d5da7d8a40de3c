/*
 * Shows the driver's notifications as tappable cards. The list is loaded from the server when the
 * page is built, on pull to refresh and each time the screen reappears. On success, load replaces
 * the whole content; on failure it either toasts or shows a retry state, depending on loaded.
 * Tapping a card routes through PushRouting using the notification's data, marks the notification
 * read, refreshes the unread count in NotificationStore and reloads the list so the card's dot can
 * go away.
 */
package com.lorraren.app.features.notifications

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ProgressBar
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.oval
import com.lorraren.app.design.panel
import com.lorraren.app.design.pressable
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.features.main.PushRouting

/** The driver's notifications, newest first as the server sends them. */
class NotificationsFragment : PageFragment() {

    override val title = "Notifications"
    override val pageName get() = "notifications"

    /**
     * Set after the first successful fetch and never cleared. It decides whether a later failure
     * only shows a toast.
     */
    private var loaded = false

    override fun buildPage(savedInstanceState: Bundle?) {
        enableRefresh { load() }
        // A placeholder spinner that stays until the first load clears the content.
        content.addView(ProgressBar(requireContext()), lp(MATCH_PARENT, requireContext().dpi(200)))
        launch { load() }
    }

    override fun onReappear() {
        super.onReappear()
        launch { load() }
    }

    private suspend fun load() {
        val list = try {
            ApiClient.get("/notifications").array
        } catch (e: Exception) {
            // A failed refresh leaves the list on screen; only a first failure shows the error state.
            if (loaded) toastError(e) else if (hasView) {
                content.removeAllViews()
                add(EmptyStateView(requireContext()).set(R.drawable.ic_wifi_off, "Connexion impossible",
                    "Impossible de charger vos notifications.", "Reessayer") { launch { load() } })
            }
            return
        }
        // Set before the view check, so a fetch that finishes while the view is gone still counts
        // as loaded.
        loaded = true
        if (!hasView) return
        content.removeAllViews()
        if (list.isEmpty()) add(EmptyStateView(requireContext()).set(R.drawable.ic_bell, "Aucune notification", "Vous n'avez recu aucune notification."))
        // The first card gets no top gap, and every later card gets a gap of 10.
        list.forEachIndexed { i, n -> add(row(n), if (i == 0) 0 else 10) }
    }

    private fun row(n: Json.Node): View {
        val c = requireContext()
        return c.vstack(16, c.panel()).apply {
            addView(c.hstack().apply {
                addView(c.text(n["title"].string.orEmpty(), 15f, Fonts.semibold(c)), lp(0, WRAP_CONTENT, 1f))
                // The unread dot is added only when the read field is false.
                if (!n["read"].bool) addView(View(c).apply { background = c.oval(c.col(R.color.brand)) },
                    lp(c.dpi(10), c.dpi(10), start = c.dpi(8)))
            })
            addView(c.text(n["body"].string.orEmpty(), 13f, Fonts.regular(c), c.col(R.color.secondary_label)), lp(top = c.dpi(4)))
            addView(c.text(Format.date(n["createdAt"].string.orEmpty(), true, true), 12f, Fonts.regular(c),
                c.col(R.color.tertiary_label)), lp(top = c.dpi(6)))
            pressable(0.98f)
            setOnClickListener { open(n) }
        }
    }

    private fun open(n: Json.Node) {
        // Each value in the notification's data is read as a string and becomes empty when it has
        // none.
        val data = n["data"].obj.mapValues { it.value.string.orEmpty() }
        // With no target PushRouting would open this same list again.
        if (data.isNotEmpty()) PushRouting.open(data)
        launch {
            // A failed mark is swallowed, so the unread count and the list are still refreshed
            // afterwards.
            if (!n["read"].bool) runCatching { ApiClient.post("/notifications/${n["id"].string}/read") }
            NotificationStore.refreshUnread()
            // This screen stays in its stack (hidden when the target opened elsewhere), so its marks are refreshed now.
            load()
        }
    }
}
