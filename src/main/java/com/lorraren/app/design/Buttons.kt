package com.lorraren.app.design

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R

/**
 * A spinner replaces the label and the button is disabled. The label and icon wait in the tag,
 * so a later setLoading(false) puts them back.
 */
fun MaterialButton.setLoading(loading: Boolean) {
    if (loading) {
        if (tag !is Pair<*, *>) tag = text to icon
        icon = CircularProgressDrawable(context).apply {
            setColorSchemeColors(currentTextColor)
            strokeWidth = context.dp(2)
            centerRadius = context.dp(7)
            start()
        }
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        text = ""
    } else (tag as? Pair<*, *>)?.let { (label, saved) ->
        (icon as? CircularProgressDrawable)?.stop()
        icon = saved as Drawable?
        text = label as CharSequence?
        tag = null
    }
    isEnabled = !loading
}

/** Brand filled pill with white text, the screen's main action. */
fun MaterialButton.styleAsPrimary() {
    val brand = context.col(R.color.brand)
    isAllCaps = false
    // Zero insets let the background fill the whole height.
    insetTop = 0
    insetBottom = 0
    cornerRadius = context.dpi(27)
    minimumHeight = context.dpi(54)
    setPaddingRelative(context.dpi(8), paddingTop, context.dpi(8), paddingBottom) // fits a label in a third of a row
    backgroundTintList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(brand.withAlpha(0.6f), brand),
    )
    style(17f, Fonts.semibold(context), Color.WHITE)
}

/** Shrinks the view while pressed; the touch still reaches the click listener. */
@SuppressLint("ClickableViewAccessibility")
fun View.pressable(scale: Float) = setOnTouchListener { v, e ->
    when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale).setDuration(90).start()
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
    }
    false
}

/** Opens the dialer with the number filled in; the driver still confirms the call. */
fun Context.dial(phone: String) {
    runCatching {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
