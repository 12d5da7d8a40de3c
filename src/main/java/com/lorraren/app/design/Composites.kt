/*
 * Builds the cards and rows that the fulfillment screens show. Each function assembles stacks with
 * the layout helpers, fills them from an order, a mission, a stop or plain values, and returns a
 * ready view. Clicks go out through callbacks the caller passes in, so the caller decides where a
 * tap leads. The private status pill, info row and chevron are shared between several of these
 * builders. productLine also starts a worker thread that fetches a product picture, downsamples it
 * and swaps it into its ImageView on the UI thread.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.lorraren.app.R
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.utils.Format
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.fulfillment.MissionStop
import com.lorraren.app.features.orders.OrderStatus
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** An icon in a tinted disc, [size] dp wide; filled uses the full colour with a white icon. */
fun Context.iconBadge(@DrawableRes icon: Int, color: Int, size: Int = 44, filled: Boolean = false, withRing: Boolean = false): View =
    ImageView(this).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(if (filled) Color.WHITE else color)
        background = oval(if (filled) color else color.withAlpha(0.12f), if (withRing) color.withAlpha(0.25f) else 0)
        // Padding is 27% of the disc, using integer maths. For example, size 44 at density 2 is
        // 88px, and 88 * 27 / 100 = 23px on each side, leaving about 42px for the icon.
        val p = dpi(size) * 27 / 100
        setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(dpi(size), dpi(size))
    }

/** A counter card; the prominent one is filled with its colour. */
fun Context.statTile(value: Int, label: String, @DrawableRes icon: Int, color: Int, prominent: Boolean, onClick: () -> Unit): View {
    val fg = if (prominent) Color.WHITE else col(R.color.label)
    return vstack(14, if (prominent) rounded(color, 22) else panel(22)).apply {
        // The prominent tile shows a filled disc of 22% white on the coloured card, which gives a
        // white icon on a lighter patch. The other tiles get a tinted badge in their own colour.
        addView(if (prominent) iconBadge(icon, Color.WHITE.withAlpha(0.22f), 34, filled = true) else iconBadge(icon, color, 34))
        // The -0.8 tracking is in points; style divides it by the 26sp size to get ems.
        addView(text(value.toString(), 26f, Fonts.bold(this@statTile), fg, -0.8f), lp(top = dpi(10)))
        addView(text(label, 12f, Fonts.medium(this@statTile), if (prominent) Color.WHITE.withAlpha(0.85f) else col(R.color.secondary_label)))
        pressable(0.97f)
        setOnClickListener { onClick() }
    }
}

/** Coloured pill holding a status title. */
private fun Context.statusPill(title: String, color: Int): View = text(title, 12f, Fonts.semibold(this), color).apply {
    background = capsule(color.withAlpha(0.12f))
    setPadding(dpi(10), dpi(4), dpi(10), dpi(4))
}

/**
 * The whole card is pressable. It holds the number and status pill, then the owner, a one-line
 * address, and the total with a chevron.
 */
fun Context.orderRow(order: FulfillmentOrder, onClick: () -> Unit): View = vstack(16, panel(22)).apply {
    addView(hstack().apply {
        // Zero width with weight 1 takes all the space left over, which pushes the pill to the
        // right end of the row.
        addView(text(order.number, 13f, Fonts.semibold(this@orderRow), col(R.color.secondary_label)), lp(0, WRAP_CONTENT, 1f))
        addView(statusPill(order.status.title, col(order.status.colorRes)))
    })
    addView(text(order.ownerName, 17f, Fonts.semibold(this@orderRow)), lp(top = dpi(6)))
    // An empty address shows placeholder text, so the row never collapses to a blank line.
    addView(text(order.address.ifEmpty { "Adresse non renseignee" }, 13f, Fonts.regular(this@orderRow), col(R.color.secondary_label))
        .apply { maxLines = 1 }, lp(top = dpi(2)))
    addView(hstack().apply {
        addView(text(Format.fcfa(order.total), 15f, Fonts.bold(this@orderRow)), lp(0, WRAP_CONTENT, 1f))
        addView(chevron(this@orderRow), LinearLayout.LayoutParams(dpi(16), dpi(16)))
    }, lp(top = dpi(10)))
    pressable(0.98f)
    setOnClickListener { onClick() }
}

fun statusHeader(c: Context, status: OrderStatus, subtitle: String): View = c.vstack().apply {
    addView(c.text(status.title, 30f, Fonts.bold(c), c.col(status.colorRes), -0.8f))
    addView(c.text(subtitle, 13f, Fonts.regular(c), c.col(R.color.secondary_label)), lp(top = c.dpi(2)))
}

/**
 * Shows the mission number and status pill, a step bar and a summary of stops and total, all
 * tinted with the status colour.
 */
fun missionHeader(c: Context, mission: Mission): View = c.vstack(18, c.panel()).apply {
    val color = c.col(mission.status.colorRes)
    addView(c.hstack().apply {
        addView(c.text(mission.number, 24f, Fonts.bold(c), tracking = -0.6f), lp(0, WRAP_CONTENT, 1f))
        addView(c.statusPill(mission.status.title, color))
    })
    // There is one segment per timeline status, and step + 1 of them are filled, so the first step
    // already colours one segment. For example, a four-status timeline at step 1 fills 2 of 4. The
    // track is the label colour at 8% alpha.
    addView(StepProgressView(c).apply {
        set(MissionStatus.TIMELINE.size, mission.status.step + 1, color, c.col(R.color.label).withAlpha(0.08f))
    }, lp(top = c.dpi(14)))
    val n = mission.stops.size
    addView(c.hstack().apply {
        // The "s" is added only above 1, so 0 and 1 stay singular. For example, 1 stop and 3
        // delivered gives "1 arret · 3 livres".
        addView(c.text("$n arret${if (n > 1) "s" else ""} \u00B7 ${mission.deliveredCount} livre${if (mission.deliveredCount > 1) "s" else ""}",
            13f, Fonts.medium(c), c.col(R.color.secondary_label)), lp(0, WRAP_CONTENT, 1f))
        addView(c.text(Format.fcfa(mission.total), 15f, Fonts.bold(c)))
    }, lp(top = c.dpi(14)))
}

/** Icon and text on one line, the card rows below. */
private fun infoRow(c: Context, @DrawableRes icon: Int, text: String, color: Int): LinearLayout = c.hstack().apply {
    // The 18dp icon is tinted with the same colour as the text beside it.
    addView(ImageView(c).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(color)
    }, LinearLayout.LayoutParams(c.dpi(18), c.dpi(18)))
    addView(c.text(text, 15f, Fonts.regular(c), color), lp(0, WRAP_CONTENT, 1f, start = c.dpi(10)))
}

/**
 * The phone row appears only for a non-empty phone, and tapping it dials that number. The date row
 * appears only when a date is given. The address row always shows, with a placeholder when the
 * address is empty.
 */
fun clientCard(c: Context, shopName: String, phone: String, address: String, date: String?): View = c.vstack(18, c.panel()).apply {
    addView(TextView(c).apply { eyebrow("Client") })
    addView(c.text(shopName, 17f, Fonts.semibold(c)), lp(top = c.dpi(6)))
    if (phone.isNotEmpty()) addView(infoRow(c, R.drawable.ic_phone, phone, c.col(R.color.brand)).apply {
        setOnClickListener { c.dial(phone) }
    }, lp(top = c.dpi(12)))
    addView(infoRow(c, R.drawable.ic_location, address.ifEmpty { "Adresse non renseignee" }, c.col(R.color.label)), lp(top = c.dpi(10)))
    date?.let {
        addView(infoRow(c, R.drawable.ic_clock, "Livraison prevue le ${Format.date(it, true, true)}", c.col(R.color.secondary_label)),
            lp(top = c.dpi(10)))
    }
}

/** One product: picture (or a box icon), name, quantity at unit price, line total. */
fun productLine(c: Context, name: String, imageUrl: String?, quantity: Int, unitPrice: Double, lineTotal: Double): View = c.hstack().apply {
    // This is the 48dp size in pixels. It sets the picture's square and is also the target used
    // when downsampling the download.
    val size = c.dpi(48)
    val image = ImageView(c).apply {
        background = c.rounded(c.col(R.color.canvas), 12)
        // The picture, once loaded, is cut to the rounded background.
        clipToOutline = true
        setImageResource(R.drawable.ic_box)
        imageTintList = ColorStateList.valueOf(c.col(R.color.tertiary_label))
        val p = c.dpi(12)
        setPadding(p, p, p, p)
    }
    addView(image, LinearLayout.LayoutParams(size, size))
    addView(c.vstack().apply {
        addView(c.text(name, 15f, Fonts.semibold(c)).apply { maxLines = 2 })
        addView(c.text("$quantity x ${Format.fcfa(unitPrice)}", 12f, Fonts.regular(c), c.col(R.color.secondary_label)), lp(top = c.dpi(2)))
    }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(12)))
    addView(c.text(Format.fcfa(lineTotal), 15f, Fonts.semibold(c)), lp(WRAP_CONTENT, WRAP_CONTENT, start = c.dpi(8)))
    // A null or blank URL starts no thread, so the tinted box icon stays in place.
    if (!imageUrl.isNullOrBlank()) thread {
        // Relative paths are served by the backend; any failure keeps the placeholder.
        val bitmap = runCatching {
            // A relative path resolves against the API base URL. Each !! throws inside
            // runCatching, which turns any failure into null.
            val url = AppConfig.apiBaseUrl.toHttpUrlOrNull()!!.resolve(imageUrl)!!
            // A non-success response gives null bytes. The !! below then throws, and the
            // placeholder is kept.
            val bytes = ApiClient.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (r.isSuccessful) r.body?.bytes() else null
            }!!
            // Decoded near the 48dp it is shown at, not at full size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass only reads the dimensions into bounds; no pixels are decoded.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val opts = BitmapFactory.Options().apply {
                // The sample factor is the shorter side divided by the target size, and at least
                // 1. For example, a 1200x800 picture with size 96px gives 800 / 96 = 8, so it
                // decodes at about 150x100.
                inSampleSize = (minOf(bounds.outWidth, bounds.outHeight) / size).coerceAtLeast(1)
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }.getOrNull() ?: return@thread
        // The view may only be changed on the UI thread, so the swap is posted to it.
        image.post {
            // The tint and padding belong to the placeholder. Removing them lets the photo fill
            // the square uncoloured, and centre crop trims it to fit.
            image.imageTintList = null
            image.setPadding(0, 0, 0, 0)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setImageBitmap(bitmap)
        }
    }
}

/** The mission's stops in order, numbered; delivered ones carry a green tick. */
fun stopsCard(c: Context, stops: List<MissionStop>, onStop: ((MissionStop) -> Unit)?): View = c.vstack(18, c.panel()).apply {
    // The eyebrow shows the stop count, for example "ARRETS (3)".
    addView(TextView(c).apply { eyebrow("Arrets (${stops.size})") })
    stops.forEachIndexed { i, s ->
        val success = c.col(R.color.success)
        addView(c.hstack().apply {
            // A delivered stop gets a green verified badge. Any other stop gets a brand disc with
            // its 1-based position.
            addView(if (s.isDelivered) c.iconBadge(R.drawable.ic_verified, success, 30)
            else c.text("${i + 1}", 13f, Fonts.bold(c), Color.WHITE).apply {
                gravity = Gravity.CENTER
                background = c.oval(c.col(R.color.brand))
            }, LinearLayout.LayoutParams(c.dpi(30), c.dpi(30)))
            addView(c.vstack().apply {
                addView(c.text(s.shopName, 15f, Fonts.semibold(c), if (s.isDelivered) c.col(R.color.secondary_label) else c.col(R.color.label)))
                // The French locale gives a decimal comma, so 2.5 reads "2,5 km" after a middle
                // dot. A null distance adds nothing.
                val km = s.distanceFromPrevKm?.let { " \u00B7 " + "%.1f km".format(Locale.FRANCE, it) } ?: ""
                addView(c.text(s.address.ifEmpty { "Adresse non renseignee" } + km, 12f, Fonts.regular(c), c.col(R.color.secondary_label))
                    .apply { maxLines = 1 })
            }, lp(0, WRAP_CONTENT, 1f, start = c.dpi(12)))
            // A delivered stop shows "Livre" in green instead of its amount.
            addView(c.text(if (s.isDelivered) "Livre" else Format.fcfa(s.total), 13f, Fonts.semibold(c),
                if (s.isDelivered) success else c.col(R.color.label)), lp(WRAP_CONTENT, WRAP_CONTENT, start = c.dpi(8)))
            // A chevron, press feedback and a click are added only when onStop is given; without
            // it the rows are read-only.
            if (onStop != null) {
                addView(chevron(c), lp(c.dpi(16), c.dpi(16), start = c.dpi(6)))
                pressable(0.98f)
                setOnClickListener { onStop(s) }
            }
        }, lp(top = c.dpi(12)))
    }
}

/**
 * A right-pointing arrow in the tertiary label colour, used on tappable rows.
 */
private fun chevron(c: Context) = ImageView(c).apply {
    setImageResource(R.drawable.ic_chevron_right)
    imageTintList = ColorStateList.valueOf(c.col(R.color.tertiary_label))
}
