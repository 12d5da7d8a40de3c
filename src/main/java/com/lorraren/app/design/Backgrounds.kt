package com.lorraren.app.design

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.ColorUtils
import com.lorraren.app.R

fun Context.rounded(color: Int, radiusDp: Int): Drawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(radiusDp)
}

/** White card on the grey canvas. */
fun Context.panel(radiusDp: Int = 20): Drawable = rounded(col(R.color.card), radiusDp)

/** A disc; a non-zero [ring] draws a 2dp ring of that colour around it. */
fun Context.oval(color: Int, ring: Int = 0): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(color)
    if (ring != 0) setStroke(dpi(2), ring)
}

/** Fully rounded ends whatever the height. */
fun Context.capsule(color: Int): Drawable = rounded(color, 999)

/** Translucent white, for cards floating over the map. */
fun Context.glass(radiusDp: Int): Drawable = GradientDrawable().apply {
    setColor(Color.WHITE.withAlpha(0.92f))
    cornerRadius = dp(radiusDp)
    setStroke(dpi(1), Color.WHITE)
}

/** Brand gradient for the screen's main card. */
fun Context.heroSurface(radiusDp: Int): Drawable {
    val brand = col(R.color.brand)
    return GradientDrawable(GradientDrawable.Orientation.TL_BR,
        intArrayOf(brand, ColorUtils.blendARGB(brand, Color.BLACK, 0.35f))).apply { cornerRadius = dp(radiusDp) }
}
