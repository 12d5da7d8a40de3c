/*
 * Shows one support ticket's messages as chat bubbles and sends new ones from a field pinned in
 * the bottom bar. Messages are fetched by load when the page is built, on pull to refresh, on
 * reappearance, after each send, and when a realtime ticket_message arrives for this ticket. The
 * companion keeps a weak reference to the chat last built or reappeared, and its single realtime
 * handler reloads only that chat. The reloads counter lets only the most recently started load
 * draw.
 */
package com.lorraren.app.features.support

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.PageFragment
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.core.utils.Format
import com.lorraren.app.design.EmptyStateView
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.hstack
import com.lorraren.app.design.lp
import com.lorraren.app.design.rounded
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.styleAsPrimary
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.design.withAlpha
import java.lang.ref.WeakReference

/** A support ticket's conversation: the driver's messages on the right, the agent's on the left. */
class TicketChatFragment : PageFragment() {

    override val title = "Support"
    override val pageName get() = "ticket_$ticketId"

    /**
     * The id comes from the arguments set by create, and a fragment built without it throws here.
     */
    private val ticketId get() = requireArguments().getString("id")!!
    private var loaded = false
    // Reloads overlap (a send, a realtime reply): only the latest one started may draw.
    private var reloads = 0

    companion object {
        // RealtimeService never drops a handler, so one is registered for the class and it reaches
        // the chat on screen through a weak reference.
        private var shown: WeakReference<TicketChatFragment>? = null
        /**
         * The realtime handler posts its work to the main looper, so hasView, ticketId and the
         * reload are checked and started on the main thread.
         */
        private val main = Handler(Looper.getMainLooper())

        init {
            RealtimeService.on("ticket_message") { data ->
                val id = data["ticketId"].string
                main.post {
                    // A message for another ticket is ignored, as is one arriving while the shown
                    // chat has no view.
                    shown?.get()?.takeIf { it.hasView && it.ticketId == id }?.let { f -> f.launch { f.load() } }
                }
            }
        }

        /**
         * This is where the id read by ticketId is placed into the arguments.
         */
        fun create(ticketId: String): Fragment = TicketChatFragment().apply { arguments = bundleOf("id" to ticketId) }
    }

    override fun buildPage(savedInstanceState: Bundle?) {
        val c = requireContext()
        // Makes this the chat that the realtime handler reloads, replacing any earlier one.
        shown = WeakReference(this)
        enableRefresh { load() }
        content.addView(ProgressBar(c), lp(MATCH_PARENT, c.dpi(200)))

        val field = EditText(c).apply {
            hint = "Votre message"
            background = c.rounded(c.col(R.color.card), 22)
            setPadding(c.dpi(16), c.dpi(12), c.dpi(16), c.dpi(12))
        }
        val send = MaterialButton(c).apply { styleAsPrimary(); text = "Envoyer" }
        send.setOnClickListener { send(field, send) }
        b.bottom.addView(c.hstack().apply {
            addView(field, lp(0, WRAP_CONTENT, 1f))
            addView(send, lp(WRAP_CONTENT, c.dpi(54), start = c.dpi(8)))
        })
        b.bottom.visibility = View.VISIBLE
        launch { load() }
    }

    override fun onReappear() {
        super.onReappear()
        // Takes the realtime target back when this chat returns after another chat had claimed it.
        shown = WeakReference(this)
        launch { load() }
    }

    private fun send(field: EditText, button: MaterialButton) {
        val text = field.text.toString().trim()
        // Input that is empty or only whitespace sends nothing and leaves the button untouched.
        if (text.isEmpty()) return
        button.setLoading(true)
        launch {
            try {
                ApiClient.post("/tickets/$ticketId/messages", mapOf("text" to text))
                // The field is cleared only after the post succeeds; on failure the typed text
                // stays for another try.
                if (hasView) field.setText("")
                load()
            } catch (e: Exception) {
                toastError(e)
            }
            // Runs after both success and failure, so the button leaves its loading state whenever
            // the view still exists.
            if (hasView) button.setLoading(false)
        }
    }

    private suspend fun load() {
        // For example, a reload started by a send takes 3 and a realtime reload then takes 4. If
        // the reply for 3 arrives after 4 has started, 3 no longer equals reloads, so that load
        // returns without drawing.
        val reload = ++reloads
        val list = try {
            ApiClient.get("/tickets/$ticketId/messages").array
        } catch (e: Exception) {
            // Only a first failure replaces the page; later ones leave the conversation shown.
            if (loaded) toastError(e) else if (hasView) {
                content.removeAllViews()
                add(EmptyStateView(requireContext()).set(R.drawable.ic_wifi_off, "Connexion impossible",
                    "Impossible de charger la conversation.", "Reessayer") { launch { load() } })
            }
            return
        }
        // The check comes after the fetch, so an outdated reply neither draws nor sets loaded.
        if (reload != reloads) return
        loaded = true
        if (!hasView) return
        val c = requireContext()
        content.removeAllViews()
        if (list.isEmpty()) add(EmptyStateView(c).set(R.drawable.ic_notification, "Aucun message", "Ecrivez votre message au support ci-dessous."))
        list.forEach { m ->
            val mine = m["author"].string == "driver"
            val ink = if (mine) Color.WHITE else c.col(R.color.label)
            // Each bubble wraps its content. Its layout gravity puts the driver's messages at the
            // end side and the agent's at the start.
            content.addView(c.vstack(12, c.rounded(c.col(if (mine) R.color.brand else R.color.card), 18)).apply {
                addView(c.text(m["text"].string.orEmpty(), 15f, Fonts.regular(c), ink).apply {
                    // Caps a bubble's text at three quarters of the screen width, for example 810
                    // px on a 1080 px wide screen.
                    maxWidth = resources.displayMetrics.widthPixels * 3 / 4
                }, lp(WRAP_CONTENT))
                // On the driver's brand-coloured bubble, the time is white at 75 percent alpha.
                addView(c.text(Format.date(m["createdAt"].string.orEmpty(), true, false), 11f, Fonts.regular(c),
                    if (mine) ink.withAlpha(0.75f) else c.col(R.color.tertiary_label)), lp(WRAP_CONTENT, top = c.dpi(4)))
            }, lp(WRAP_CONTENT, top = c.dpi(8)).apply { gravity = if (mine) Gravity.END else Gravity.START })
        }
        // The newest message is the last one.
        b.scroll.post { if (hasView) b.scroll.scrollTo(0, content.height) }
    }
}
