/*
 * A floating bottom tab bar. It turns a list of items into equal-width cells, each with an icon, a
 * title and a count badge. setItems rebuilds every cell and keeps references to them. A tap is
 * only reported through onSelect; the cells change colour and icon only when the host calls
 * select. setBadge updates one cell's bubble.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.lorraren.app.R

/**
 * Floating bottom tab bar. A tap only reports the index (a re-tap too, so the host can pop to the
 * root); the host then calls [select].
 */
class TabBarView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * icon is shown while the tab is not selected, and selectedIcon while it is.
     */
    data class Item(val title: String, @DrawableRes val icon: Int, @DrawableRes val selectedIcon: Int)

    private class Cell(val item: Item, val icon: ImageView, val title: TextView, val badge: TextView)

    var onSelect: ((Int) -> Unit)? = null
    private val cells = mutableListOf<Cell>()
    /**
     * The selection survives setItems, so rebuilding the items keeps the current tab where
     * possible.
     */
    private var selected = 0

    init {
        orientation = HORIZONTAL
        background = context.rounded(context.col(R.color.card), 30)
        elevation = context.dp(10)
        val p = context.dpi(6)
        setPadding(p, p, p, p)
    }

    fun setItems(items: List<Item>) {
        // Clearing first means that calling setItems again replaces the cells instead of adding
        // more.
        removeAllViews()
        cells.clear()
        items.forEachIndexed { i, item ->
            val c = context
            val icon = ImageView(c)
            val title = c.text(item.title, 11f, Fonts.semibold(c)).apply { gravity = Gravity.CENTER; maxLines = 1 }
            val badge = c.badge()
            val column = c.vstack().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(icon, LayoutParams(c.dpi(24), c.dpi(24)))
                addView(title, lp(top = c.dpi(3)))
            }
            addView(FrameLayout(c).apply {
                setPadding(0, c.dpi(8), 0, c.dpi(8))
                addView(column)
                // Sits on the icon's top right corner.
                addView(badge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL).apply { leftMargin = c.dpi(20); topMargin = -c.dpi(4) })
                pressable(0.94f)
                // Each listener captures its own index i.
                setOnClickListener { onSelect?.invoke(i) }
            }, lp(0, WRAP_CONTENT, 1f))
            cells += Cell(item, icon, title, badge)
        }
        // The previous selection is clamped to the new list. For example, 3 with two items becomes
        // 1, and an empty list gives 0 with no cells to colour.
        select(selected.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }

    /**
     * The index is not checked; an out-of-range value leaves every cell shown as unselected.
     */
    fun select(index: Int) {
        selected = index
        cells.forEachIndexed { i, cell ->
            val on = i == index
            val color = context.col(if (on) R.color.brand else R.color.secondary_label)
            cell.icon.setImageResource(if (on) cell.item.selectedIcon else cell.item.icon)
            cell.icon.imageTintList = ColorStateList.valueOf(color)
            cell.title.setTextColor(color)
        }
    }

    fun setBadge(index: Int, count: Int) {
        // An index with no cell is ignored.
        cells.getOrNull(index)?.badge?.showCount(count)
    }
}
