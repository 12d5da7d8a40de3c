package com.lorraren.app.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.databinding.PageBinding
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.lp
import com.lorraren.app.design.styleAsPrimary
import com.lorraren.app.nav.pop

/** A pushed detail screen: top bar with back, a scrolling column and an optional bottom action. */
abstract class PageFragment : BaseFragment<PageBinding>(PageBinding::inflate) {

    abstract val title: String

    abstract fun buildPage(savedInstanceState: Bundle?)

    val content: LinearLayout get() = b.content

    override fun onBind(savedInstanceState: Bundle?) {
        b.topBar.setTitle(title)
        b.topBar.onBack = { pop() }
        // Keeps the bottom action (or the end of the list) above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            v.updatePadding(bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            insets
        }
        // Pull to refresh stays off until the page says what it reloads.
        b.refresh.isEnabled = false
        buildPage(savedInstanceState)
    }

    /** Adds a block to the column, [top] dp below the previous one. */
    fun add(view: View, top: Int = 0) {
        content.addView(view, lp(top = requireContext().dpi(top)))
    }

    fun enableRefresh(block: suspend () -> Unit) {
        b.refresh.isEnabled = true
        b.refresh.setColorSchemeColors(requireContext().col(R.color.brand))
        b.refresh.setOnRefreshListener {
            launch {
                try { block() } finally { if (hasView) b.refresh.isRefreshing = false }
            }
        }
    }

    /** Replaces the bottom bar with one primary button; it stays a direct child of b.bottom. */
    fun bottomButton(label: String, onClick: (MaterialButton) -> Unit): MaterialButton {
        val c = requireContext()
        val button = MaterialButton(c).apply {
            styleAsPrimary()
            text = label
            setOnClickListener { onClick(this) }
        }
        b.bottom.removeAllViews()
        b.bottom.addView(button, FrameLayout.LayoutParams(MATCH_PARENT, c.dpi(54)))
        b.bottom.visibility = View.VISIBLE
        return button
    }
}
