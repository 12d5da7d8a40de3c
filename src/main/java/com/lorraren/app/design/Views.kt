/*
 * Small custom views and helpers shared by the screens: a filter chip, a pulsing skeleton, an
 * empty state, a step progress bar, a dashed divider, and the count badge with its showCount
 * setter. Each view keeps its own drawable or paint. It redraws from a few setters or from the
 * attach and detach callbacks, and keeps no state outside itself.
 */
package com.lorraren.app.design

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R

/** A filter pill: brand when on, white when off. */
class ChipView(context: Context) : TextView(context) {
    /**
     * A 999dp radius rounds the ends fully at any height a chip will have.
     */
    private val bg = GradientDrawable().apply { cornerRadius = context.dp(999) }
    private var on = false

    init {
        background = bg
        gravity = Gravity.CENTER
        setPadding(context.dpi(16), context.dpi(8), context.dpi(16), context.dpi(8))
        // A chip is created off without animating.
        setOn(false, false)
    }

    fun set(title: String): ChipView = apply { text = title }

    fun setOn(on: Boolean, animate: Boolean = true) {
        // from is read before this.on is updated. Doing it afterwards would make from equal to to,
        // and no animation would run.
        val from = if (this.on) context.col(R.color.brand) else context.col(R.color.card)
        val to = if (on) context.col(R.color.brand) else context.col(R.color.card)
        this.on = on
        style(14f, Fonts.semibold(context), if (on) Color.WHITE else context.col(R.color.label))
        // The animation runs only when the colour actually changes; otherwise the colour is set at
        // once.
        if (animate && from != to) ValueAnimator.ofArgb(from, to).apply {
            duration = 180
            addUpdateListener { bg.setColor(it.animatedValue as Int) }
        }.start() else bg.setColor(to)
    }
}

/** Grey placeholder block that pulses while data loads. */
class SkeletonView(context: Context) : View(context) {
    private val bg = GradientDrawable().apply { setColor(context.col(R.color.label).withAlpha(0.07f)) }
    /**
     * Alpha moves between 1 and 0.45 over 800ms, reverses, and repeats without end.
     */
    private val pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.45f).apply {
        duration = 800
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    init { background = bg }

    fun setRadius(radius: Float) { bg.cornerRadius = radius }

    /**
     * The pulse runs only while the view is attached. Detaching cancels the animator, which would
     * otherwise never stop.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); pulse.start() }
    override fun onDetachedFromWindow() { pulse.cancel(); super.onDetachedFromWindow() }
}

/** Icon, title, message and an optional action, centred; used in XML as well as in code. */
class EmptyStateView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val icon = ImageView(context)
    private val title = context.text("", 20f, Fonts.bold(context)).apply { gravity = Gravity.CENTER }
    private val message = context.text("", 15f, Fonts.regular(context), context.col(R.color.secondary_label)).apply { gravity = Gravity.CENTER }
    private val action = MaterialButton(context).apply { styleAsPrimary() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(context.dpi(24), context.dpi(40), context.dpi(24), context.dpi(40))
        icon.background = context.oval(context.col(R.color.brand).withAlpha(0.1f))
        icon.imageTintList = ColorStateList.valueOf(context.col(R.color.brand))
        val p = context.dpi(18)
        icon.setPadding(p, p, p, p)
        addView(icon, LayoutParams(context.dpi(68), context.dpi(68)))
        addView(title, lp(top = context.dpi(16)))
        addView(message, lp(top = context.dpi(6)))
        addView(action, lp(LayoutParams.WRAP_CONTENT, context.dpi(54), top = context.dpi(20)))
        action.setPadding(context.dpi(28), 0, context.dpi(28), 0)
    }

    fun set(@DrawableRes icon: Int, title: String, message: String, action: String? = null, onAction: (() -> Unit)? = null): EmptyStateView {
        this.icon.setImageResource(icon)
        this.title.text = title
        this.message.text = message
        // A null action hides the button; the click listener is set either way.
        this.action.text = action
        this.action.visibility = if (action == null) GONE else VISIBLE
        this.action.setOnClickListener { onAction?.invoke() }
        return this
    }
}

/** A row of equal segments, the first [filled] of them coloured: the mission's steps. */
class StepProgressView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var count = 1
    private var filled = 0
    private var color = 0
    private var track = 0

    fun set(count: Int, filled: Int, color: Int, trackColor: Int) {
        // count is kept at 1 or more, since onDraw divides by it. filled is not clamped, so any
        // value of count or above colours every segment.
        this.count = count.coerceAtLeast(1)
        this.filled = filled
        this.color = color
        track = trackColor
        invalidate()
    }

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(getDefaultSize(0, w), resolveSize(context.dpi(6), h))

    override fun onDraw(canvas: Canvas) {
        val gap = context.dp(4)
        // Gaps are subtracted before splitting. For example, width 300px, 4 segments and an 8px
        // gap give (300 - 24) / 4 = 69px each.
        val seg = (width - gap * (count - 1)) / count
        // A radius of half the height gives each segment round ends.
        val r = height / 2f
        for (i in 0 until count) {
            paint.color = if (i < filled) color else track
            val x = i * (seg + gap)
            rect.set(x, 0f, x + seg, height.toFloat())
            canvas.drawRoundRect(rect, r, r, paint)
        }
    }
}

/** Dashed line, like the tear line of a receipt. */
class DashedDividerView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(1)
        color = context.col(R.color.tertiary_label).withAlpha(0.6f)
        pathEffect = DashPathEffect(floatArrayOf(context.dp(6), context.dp(4)), 0f)
    }
    private val path = Path()

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(getDefaultSize(0, w), resolveSize(context.dpi(2), h))

    // A path, since hardware drawing ignores path effects on lines on older systems.
    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.moveTo(0f, height / 2f)
        path.lineTo(width.toFloat(), height / 2f)
        canvas.drawPath(path, paint)
    }
}

/** Red count bubble for tabs and bar icons; hidden at 0. */
internal fun Context.badge(): TextView = text("", 11f, Fonts.bold(this), Color.WHITE).apply {
    gravity = Gravity.CENTER
    background = capsule(col(R.color.danger))
    minWidth = dpi(18)
    minHeight = dpi(18)
    setPadding(dpi(5), 0, dpi(5), 0)
    visibility = View.GONE
}

internal fun TextView.showCount(count: Int) {
    // Counts above 99 read "99+". Zero or a negative count hides the bubble.
    text = if (count > 99) "99+" else count.toString()
    visibility = if (count > 0) View.VISIBLE else View.GONE
}
