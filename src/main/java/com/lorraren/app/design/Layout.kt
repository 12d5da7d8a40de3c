package com.lorraren.app.design

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.lorraren.app.R

fun Context.vstack(padDp: Int = 0, background: Drawable? = null): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    val p = dpi(padDp)
    setPadding(p, p, p, p)
    this.background = background
}

fun Context.hstack(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/** Margins are in pixels: callers pass c.dpi(..). */
fun lp(width: Int = MATCH_PARENT, height: Int = WRAP_CONTENT, weight: Float = 0f, top: Int = 0, start: Int = 0, bottom: Int = 0) =
    LinearLayout.LayoutParams(width, height, weight).apply {
        topMargin = top
        marginStart = start
        bottomMargin = bottom
    }

fun Context.text(text: String, sizeSp: Float, typeface: Typeface, color: Int = col(R.color.label), tracking: Float = 0f): TextView =
    TextView(this).apply {
        this.text = text
        style(sizeSp, typeface, color, tracking)
    }

/**
 * [letterSpacing] is tracking in points, as designs give it (-0.8 on a 26sp title); Android wants
 * ems, hence the division by the size.
 */
fun TextView.style(sizeSp: Float, typeface: Typeface, color: Int, letterSpacing: Float = 0f) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    this.typeface = typeface
    setTextColor(color)
    this.letterSpacing = letterSpacing / sizeSp
}

/** Small uppercase tracked label above a section. */
fun TextView.eyebrow(text: String, color: Int = context.col(R.color.secondary_label)) {
    this.text = text.uppercase()
    style(12f, Fonts.semibold(context), color, 1f)
}
