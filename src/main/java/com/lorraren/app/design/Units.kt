package com.lorraren.app.design

import android.content.Context
import android.graphics.Typeface
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

fun Context.dpi(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

fun Context.dp(dp: Int): Float = dp * resources.displayMetrics.density

fun Context.col(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)

/** Replaces the alpha channel; [alpha] goes from 0 (clear) to 1 (opaque). */
fun Int.withAlpha(alpha: Float): Int = (this and 0x00FFFFFF) or ((alpha * 255).roundToInt().coerceIn(0, 255) shl 24)

/** The system's sans-serif families, so no font file ships with the app. */
object Fonts {
    fun regular(c: Context): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    fun medium(c: Context): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // The system has no 600-weight family name, so semibold is the medium family.
    fun semibold(c: Context): Typeface = medium(c)
    fun bold(c: Context): Typeface = Typeface.create("sans-serif", Typeface.BOLD)
}

object Toasts {
    fun show(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    fun success(c: Context, msg: String) = show(c, msg)
    // Errors stay longer: they usually ask the driver to do something.
    fun error(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_LONG).show()
}
