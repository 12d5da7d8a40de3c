package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lorraren.app.R

/**
 * The screen's top bar: back arrow (unless [asRoot]), title and icon actions. It pads itself
 * below the status bar.
 */
class TopBarView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** An icon button with a count bubble. */
    class Action(context: Context, @DrawableRes icon: Int) : FrameLayout(context) {
        private val badge = context.badge()

        init {
            addView(ImageView(context).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(context.col(R.color.label))
                val p = context.dpi(9)
                setPadding(p, p, p, p)
            }, LayoutParams(context.dpi(42), context.dpi(42)))
            addView(badge, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END))
        }

        fun setBadge(count: Int) = badge.showCount(count)
    }

    var onBack: (() -> Unit)? = null
    private val back = ImageView(context)
    private val title = context.text("", 17f, Fonts.semibold(context)).apply { maxLines = 1; gravity = Gravity.CENTER_VERTICAL }
    private val actions = context.hstack()
    private var titleShown = true

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(context.col(R.color.canvas))
        setPadding(context.dpi(8), 0, context.dpi(8), 0)
        back.setImageResource(R.drawable.ic_back)
        back.imageTintList = ColorStateList.valueOf(context.col(R.color.brand))
        val p = context.dpi(9)
        back.setPadding(p, p, p, p)
        back.contentDescription = "Retour"
        back.setOnClickListener { onBack?.invoke() }
        addView(back, LayoutParams(context.dpi(42), context.dpi(42)))
        // 56dp high below the status bar: the list layouts leave that much room above their content.
        addView(title, lp(0, context.dpi(56), 1f, start = context.dpi(8)))
        addView(actions)
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            v.setPadding(v.paddingLeft, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, v.paddingRight, v.paddingBottom)
            insets
        }
    }

    /** A tab's first screen: nothing to go back to. */
    fun asRoot() {
        back.visibility = View.GONE
    }

    fun setTitle(text: String) {
        title.text = text
    }

    /**
     * The small title stays hidden while the large one is on screen, and fades in once the large
     * title has scrolled under the bar.
     */
    fun followLargeTitle(scroll: View, title: TextView) {
        this.title.alpha = 0f
        titleShown = false
        val large = IntArray(2)
        val bar = IntArray(2)
        scroll.setOnScrollChangeListener { _, _, _, _, _ ->
            title.getLocationInWindow(large)
            getLocationInWindow(bar)
            val show = large[1] + title.height <= bar[1] + height
            if (show != titleShown) {
                titleShown = show
                this.title.animate().alpha(if (show) 1f else 0f).setDuration(160).start()
            }
        }
    }

    fun addIconAction(@DrawableRes icon: Int, onClick: () -> Unit): Action =
        Action(context, icon).also {
            it.setOnClickListener { onClick() }
            actions.addView(it)
        }
}
