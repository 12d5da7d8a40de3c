/*
 * Shows a delivery map for either one order or a whole mission, depending on which argument the
 * fragment was built with. onBind sets up the map and the driver's dot, subscribes to
 * DriverTracker.location, renders a loading panel and launches loadStops. loadStops fills stops
 * and mission, then draws the markers, rebuilds the panel, fits the camera and asks OSRM for a
 * route to the next pending stop. Each location update moves the dot and may re-route, fit the
 * camera or play an arrival beep, and render() rebuilds the bottom panel from the shared fields
 * after every state change. The action buttons call FulfillmentRepository, then reload the stops.
 */
package com.lorraren.app.features.delivery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.base.BaseFragment
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.services.LocationService
import com.lorraren.app.core.utils.Format
import com.lorraren.app.databinding.FragmentMapBinding
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dp
import com.lorraren.app.design.dpi
import com.lorraren.app.design.eyebrow
import com.lorraren.app.design.glass
import com.lorraren.app.design.hstack
import com.lorraren.app.design.iconBadge
import com.lorraren.app.design.lp
import com.lorraren.app.design.oval
import com.lorraren.app.design.setLoading
import com.lorraren.app.design.styleAsPrimary
import com.lorraren.app.design.text
import com.lorraren.app.design.vstack
import com.lorraren.app.design.dial
import com.lorraren.app.design.map.Maps
import com.lorraren.app.features.fulfillment.FulfillmentRepository
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.fulfillment.MissionStop
import com.lorraren.app.features.main.Tabs
import com.lorraren.app.features.orders.OrderStatus
import com.lorraren.app.nav.pop

import java.util.Locale

import kotlin.comparisons.compareBy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Carte de livraison : itineraire OSRM vers le prochain point, position du livreur
 * et points numerotes de la tournee.
 */
class DeliveryMapFragment : BaseFragment<FragmentMapBinding>(FragmentMapBinding::inflate) {

    /**
     * Order is set by loadStops, and index + 1 is the number painted on each marker.
     */
    private var stops: List<MissionStop> = emptyList()
    private var mission: Mission? = null
    private var route: Polyline? = null
    private val markers = mutableListOf<Marker>()
    /**
     * Becomes true only after a fit made with a known driver location, so onLocation stops
     * re-fitting the camera on later updates once the driver has been framed.
     */
    private var fitted = false
    /**
     * Id of the stop whose arrival beep has already played, so staying within 150 m does not beep
     * again on every location update.
     */
    private var announcedArrival: String? = null
    /**
     * Distance and duration of the last successful OSRM route, shown in the panel's ETA column.
     */
    private var routeMeters: Double? = null
    private var routeSeconds: Double? = null
    /**
     * Origin of the current route. It is set before the request is sent, so a failed request is
     * not retried until the driver has moved more than 150 m from it.
     */
    private var routedFrom: Location? = null
    /**
     * Created in onBind for each new view, because it needs that view's b.map.
     */
    private lateinit var me: Marker
    /** The order or mission could not be loaded: the panel offers a retry instead of waiting. */
    private var loadFailed = false
    /**
     * True while a start or arrive request is in flight; primary buttons built by render() in that
     * time are created disabled.
     */
    var working = false
    override val pageName = "delivery_map"

    /**
     * The companion factories set only one of these; if both were present, the mission's stops
     * would replace the order's.
     */
    private val orderId get() = arguments?.getString("order")
    private val missionId get() = arguments?.getString("mission")
    /**
     * First undelivered stop that has coordinates; undelivered stops without coordinates are
     * skipped, and null means no such stop remains.
     */
    private val next: MissionStop?
        get() = stops.firstOrNull { !it.isDelivered && it.destLat != null && it.destLng != null }

    /**
     * Straight-line distance of at most 150 m from the last fix to the next stop; false when there
     * is no fix or no next stop. The !! cannot fail because next only returns stops with both
     * coordinates.
     */
    private val isNearNext: Boolean
        get() {
            val loc = DriverTracker.location.value ?: return false
            val s = next ?: return false
            val r = FloatArray(1)
            Location.distanceBetween(loc.latitude, loc.longitude, s.destLat!!, s.destLng!!, r)
            return r[0] <= 150
        }

    override fun onBind(savedInstanceState: Bundle?) {
        val ctx = requireContext()
        Maps.setup(b.map)
        b.map.controller.setZoom(14.0)
        // Starting centre shown until fit() has points to frame.
        b.map.controller.setCenter(GeoPoint(4.0511, 9.7679))
        b.card.background = ctx.glass(26)

        b.back.setOnClickListener { pop() }
        b.recenter.setOnClickListener { fit(animated = true) }

        // Decale la barre du haut et le panneau sous les bords (edge-to-edge).
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            b.top.setPadding(b.top.paddingLeft, sys.top + ctx.dpi(8), b.top.paddingRight, b.top.paddingBottom)
            b.card.updateLayoutParams<FrameLayout.LayoutParams> {
                bottomMargin = sys.bottom + ctx.dpi(12)
            }
            insets
        }

        // A new marker is built for each view because it is bound to this view's map.
        me = Marker(b.map)
        me.setIcon(dot(ctx.col(R.color.brand)))
        me.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        me.infoWindow = null

        // Paired with unwatch in onDestroyView; location updates are only collected while the view
        // exists.
        DriverTracker.watch(ctx)
        collectOnView(DriverTracker.location) { loc -> loc?.let { onLocation(it) } }

        // Rendered before loading so the panel shows the loading text straight away.
        render()
        launch { loadStops() }
    }

    /**
     * The map's own lifecycle is forwarded only while a view exists.
     */
    override fun onResume() { super.onResume(); if (hasView) b.map.onResume() }
    override fun onPause() { if (hasView) b.map.onPause(); super.onPause() }
    override fun onDestroyView() { DriverTracker.unwatch(); super.onDestroyView() }

    suspend fun loadStops() {
        orderId?.let { id ->
            val o = runCatching { FulfillmentRepository.order(id) }.getOrNull() ?: run { loadFailed = true; return render() }
            // Wraps the single order as a one-stop list so the rest of the fragment handles both
            // modes the same way.
            stops = listOf(MissionStop(o.id, o.status == OrderStatus.DELIVERED, o.status,
                o.ownerName, o.phoneNumber, o.address, o.destLat, o.destLng, o.total, o.itemCount, null))
        }
        missionId?.let { id ->
            val m = runCatching { FulfillmentRepository.mission(id) }.getOrNull() ?: run { loadFailed = true; return render() }
            mission = m
            val loc = DriverTracker.location.value
            // Server-side stop order from the current position; a failed call gives an empty list,
            // leaving only the delivered-first sort.
            val ordered = runCatching { FulfillmentRepository.missionRoute(id, loc?.latitude, loc?.longitude) }
                .getOrNull().orEmpty()
            val rank = ordered.map { it.id }
            // false sorts before true, so delivered stops come first, then pending stops by server
            // rank, with unranked ones last. Example: rank [B, A] with pending A, B, C gives B, A,
            // C.
            stops = m.stops.sortedWith(compareBy({ !it.isDelivered }, { rank.indexOf(it.id).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }))
        }
        // The view may have been destroyed while the calls above were suspended.
        if (!hasView) return
        drawStops(); render(); fit(false)
        DriverTracker.location.value?.let { loc ->
            computeRoute(loc)
        }
    }

    private fun onLocation(loc: Location) {
        if (!hasView) return
        me.position = GeoPoint(loc.latitude, loc.longitude)
        if (me !in b.map.overlays) b.map.overlays.add(me)
        b.map.invalidate()
        // Re-routes on the first fix or after moving more than 150 m from the last route origin.
        if (routedFrom == null || loc.distanceTo(routedFrom!!) > 150) launch { computeRoute(loc) }
        if (!fitted) fit(animated = true)
        // Beeps once per stop, when the driver first comes within 150 m of it.
        if (isNearNext) if (next?.id != announcedArrival) { announcedArrival = next?.id; OfferAlert.bip(requireContext()) }
        render()
    }

    /** Trace les points colores et numerotes. */
    private fun drawStops() {
        val ctx = requireContext()
        // Old markers are removed first so that repeated calls do not stack duplicates on the map.
        markers.forEach { b.map.overlays.remove(it) }
        markers.clear()
        // Numbers come from the position in stops, so a stop without coordinates leaves a gap in
        // the numbering.
        stops.forEachIndexed { i, s ->
            val lat = s.destLat ?: return@forEachIndexed
            val lng = s.destLng ?: return@forEachIndexed
            val color = when {
                s.isDelivered -> ctx.col(R.color.success)
                s.id == next?.id -> ctx.col(R.color.brand)
                else -> ctx.col(R.color.gold_deep)
            }
            markers += Marker(b.map).apply {
                position = GeoPoint(lat, lng)
                icon = numbered(i + 1, color, "${s.shopName} · ${Format.fcfa(s.total)}")
                // The icon is about 54 dp tall, with the disc centred 15 dp from the top, so 0.25
                // of the height puts the map point close to the disc's centre.
                setAnchor(Marker.ANCHOR_CENTER, 0.25f)
                title = "${i + 1}. ${s.shopName}"
                snippet = "${Format.fcfa(s.total)} · ${s.address}"
            }
        }
        b.map.overlays.addAll(markers)
        b.map.invalidate()
    }

    private suspend fun computeRoute(from: Location) {
        // With no pending stop, nothing is requested and any earlier route line stays on the map.
        val dest = next ?: return
        routedFrom = from
        // OSRM expects longitude before latitude in each coordinate pair.
        val url = "${AppConfig.routingBaseUrl}/route/v1/driving/" +
                "${from.longitude},${from.latitude};${dest.destLng},${dest.destLat}?overview=full&geometries=geojson"
        // Runs on the IO dispatcher; any network or parse exception becomes null and ends the call
        // silently.
        val json = withContext(Dispatchers.IO) {
            runCatching { ApiClient.http.newCall(Request.Builder().url(url).build()).execute().use { Json.parse(it.body?.string()) } }.getOrNull()
        } ?: return
        val r = json["routes"][0]
        // Requires an "Ok" code and a first route, and a view that still exists after the
        // suspension.
        if (json["code"].string != "Ok" || !r.exists || !hasView) return
        // GeoJSON coordinates are [lon, lat], so they are swapped for GeoPoint.
        val points = r["geometry"]["coordinates"].array.map { GeoPoint(it[1].doubleValue, it[0].doubleValue) }
        routeMeters = r["distance"].double
        routeSeconds = r["duration"].double
        route?.let { b.map.overlays.remove(it) }
        route = Polyline(b.map).apply {
            setPoints(points)
            outlinePaint.color = requireContext().col(R.color.brand)
            outlinePaint.strokeWidth = requireContext().dp(6)
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
        }
        // Index 0 draws the line beneath the stop markers and the driver dot.
        b.map.overlays.add(0, route)
        b.map.invalidate()
        render()
        fit(animated = true)
    }

    /**
     * Frames the driver and the next stop, plus the route line when there is one; only when
     * neither driver nor next stop is known does it fall back to every stop with coordinates.
     */
    private fun fit(animated: Boolean) {
        if (!hasView) return
        val pts = mutableListOf<GeoPoint>()
        DriverTracker.location.value?.let { pts += GeoPoint(it.latitude, it.longitude) }
        next?.let { s -> s.destLat?.let { pts += GeoPoint(it, s.destLng!!) } }
        if (pts.isEmpty()) stops.forEach { s ->
            val lat = s.destLat
            val lng = s.destLng
            if (lat != null && lng != null) pts += GeoPoint(lat, lng)
        }
        route?.actualPoints?.let { pts += it }
        if (pts.isEmpty()) return
        // Only a fit that includes the driver counts, so a stop-only fit made before the first fix
        // is redone when the fix arrives.
        fitted = DriverTracker.location.value != null
        // Posted so that the zoom runs after the map view has been laid out.
        b.map.post {
            // A single point cannot form a box, so the camera animates to it at zoom 15.5;
            // otherwise the box is enlarged by a factor of 1.4 and padded by 48 dp.
            if (pts.size == 1) b.map.controller.animateTo(pts.first(), 15.5, if (animated) 600L else 0L)
            else b.map.zoomToBoundingBox(BoundingBox.fromGeoPointsSafe(pts).increaseByScale(1.4f), animated, requireContext().dpi(48))
        }
    }

    /** Reconstruit le panneau bas. */
    fun render() {
        // Clears the card and rebuilds it entirely from the current fields, so callers only need
        // to update state and call this.
        if (!hasView) return
        val ctx = requireContext()
        b.card.removeAllViews()
        if (!LocationService.hasPermission(ctx)) {
            b.card.addView(ctx.text("Activez la localisation pour vous guider et partager votre position.",
                15f, Fonts.medium(ctx), ctx.col(R.color.danger)), lp())
        }
        val s = next
        if (s == null) {
            b.card.addView(ctx.text(
                if (stops.isNotEmpty()) "Tous les points sont livres."
                else if (loadFailed) "Impossible de charger les points." else "Chargement des points…",
                15f, Fonts.medium(ctx), ctx.col(R.color.secondary_label)), lp())
            // The retry clears the failure flag first, so the panel shows the loading text while
            // loadStops runs again.
            if (loadFailed && stops.isEmpty()) b.card.addView(primary("Reessayer") { loadFailed = false; render(); launch { loadStops() } },
                lp(MATCH_PARENT, ctx.dpi(50), top = ctx.dpi(14)))
        } else {
            b.card.addView(ctx.hstack().apply {
                addView(ctx.iconBadge(R.drawable.ic_location, ctx.col(R.color.brand), 42, withRing = true))
                addView(ctx.vstack().apply {
                    addView(TextView(ctx).apply { eyebrow(if (isNearNext) "Vous etes arrive" else "Prochain point") })
                    addView(ctx.text(s.shopName, 17f, Fonts.semibold(ctx)))
                    addView(ctx.text("${Format.fcfa(s.total)} · ${s.address.ifEmpty { "Adresse non renseignee" }}",
                        12f, Fonts.regular(ctx), ctx.col(R.color.secondary_label)).apply { maxLines = 1 })
                }, lp(0, WRAP_CONTENT, 1f, start = ctx.dpi(12)))
                val sec = routeSeconds
                // The ETA is hidden once the driver is on site.
                if (sec != null && routeMeters != null && !isNearNext) addView(ctx.vstack().apply {
                    gravity = Gravity.END
                    // Minutes are truncated but never shown as zero; for example 30 s gives 0 and
                    // is raised to 1 min.
                    addView(ctx.text("${(sec / 60).toInt().coerceAtLeast(1)} min", 18f, Fonts.bold(ctx)))
                    // The French locale gives a decimal comma, so 2300 m is shown as "2,3 km".
                    addView(ctx.text("%.1f km".format(Locale.FRANCE, routeMeters!! / 1000), 12f, Fonts.regular(ctx),
                        ctx.col(R.color.secondary_label)))
                })
            }, lp(top = if (b.card.childCount > 0) ctx.dpi(10) else 0))
            b.card.addView(actions(s), lp(top = ctx.dpi(14)))
        }
        if (DriverTracker.orderId != null) {
            b.card.addView(ctx.hstack().apply {
                addView(View(ctx).apply { background = ctx.oval(ctx.col(R.color.success)) },
                    LinearLayout.LayoutParams(ctx.dpi(7), ctx.dpi(7)))
                addView(ctx.text("Position partagee avec le client", 12f, Fonts.medium(ctx),
                    ctx.col(R.color.secondary_label)), lp(WRAP_CONTENT, WRAP_CONTENT, start = ctx.dpi(6)))
            }, lp(top = ctx.dpi(12)))
        }
    }

    /**
     * The enabled state is read once when the button is created; render() rebuilds buttons to pick
     * up later changes.
     */
    private fun primary(label: String, act: (MaterialButton) -> Unit) =
        MaterialButton(requireContext()).apply {
            styleAsPrimary()
            text = label
            isEnabled = !working
            setOnClickListener { act(this) }
        }

    /**
     * The first matching case wins: a READY mission can only be started, a stop being delivered
     * leads to validation, and arrival is offered directly when near; otherwise call, route and
     * on-site buttons are shown.
     */
    private fun actions(s: MissionStop): View {
        val ctx = requireContext()
        return ctx.hstack().apply {
            when {
                mission?.status == MissionStatus.READY ->
                    addView(primary("Demarrer la mission") { startMission(it) }, lp(0, ctx.dpi(50), 1f))
                s.orderStatus == OrderStatus.DELIVERING ->
                    addView(primary("Decharger et valider") { Tabs.open(DeliveryDetailFragment.create(s.id)) }, lp(0, ctx.dpi(50), 1f))
                isNearNext ->
                    addView(primary("Sur place") { arrive(s, it) }, lp(0, ctx.dpi(50), 1f))
                else -> {
                    if (s.phoneNumber.isNotEmpty()) addView(
                        secondaryButton("Appeler", R.drawable.ic_phone) { ctx.dial(s.phoneNumber) },
                        lp(0, ctx.dpi(50), 1f))
                    addView(secondaryButton("Itineraire", R.drawable.ic_route) { openNavigation(s) },
                        lp(0, ctx.dpi(50), 1f, start = if (s.phoneNumber.isNotEmpty()) ctx.dpi(8) else 0))
                    addView(primary("Sur place") { arrive(s, it) },
                        lp(0, ctx.dpi(50), 1f, start = ctx.dpi(8)))
                }
            }
        }
    }

    private fun startMission(btn: MaterialButton) {
        val m = mission ?: return
        // The flag and spinner are cleared after the request whether it succeeded or not; render()
        // then rebuilds the buttons.
        working = true; btn.setLoading(true)
        launch {
            try {
                FulfillmentRepository.pickupMission(m.id)
                toastSuccess("Mission demarree. Bonne route !")
                DriverStore.load(requireContext())
                loadStops()
            } catch (e: Exception) {
                toastError(e)
            }
            working = false; render()
        }
    }

    private fun arrive(s: MissionStop, btn: MaterialButton) {
        working = true; btn.setLoading(true)
        launch {
            try {
                // After the server accepts the arrival, the detail screen opens before the stops
                // are reloaded.
                FulfillmentRepository.arrive(s.id)
                DriverStore.load(requireContext())
                Tabs.open(DeliveryDetailFragment.create(s.id))
                loadStops()
            } catch (e: Exception) {
                toastError(e)
            }
            working = false; if (hasView) render()
        }
    }

    /**
     * Tries the Google navigation URI first; if no activity handles it, falls back to a generic
     * geo: URI, and a second failure is ignored.
     */
    private fun openNavigation(s: MissionStop) {
        val gmaps = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${s.destLat},${s.destLng}"))
        runCatching { startActivity(gmaps) }.onFailure {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${s.destLat},${s.destLng}?q=${s.destLat},${s.destLng}"))) }
        }
    }

    /** Point GPS aux bords contrastes. */
    private fun dot(color: Int): BitmapDrawable {
        val ctx = requireContext()
        val size = ctx.dpi(22)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.WHITE
        c.drawCircle(size / 2f, size / 2f, size / 2f, p)
        p.color = color
        c.drawCircle(size / 2f, size / 2f, size / 2f - ctx.dp(4), p)
        return BitmapDrawable(resources, bmp)
    }

    /** Pastille numerotee (= ordre de la tournee) + libelle. */
    private fun numbered(n: Int, color: Int, label: String): BitmapDrawable {
        val ctx = requireContext()
        val size = ctx.dpi(30)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = ctx.dp(11)
        p.typeface = Fonts.semibold(ctx)
        // Labels longer than 34 characters keep 33 of them plus an ellipsis.
        val text = if (label.length > 34) label.take(33) + "…" else label
        val labelW = p.measureText(text) + ctx.dp(12)
        val labelH = ctx.dp(20)
        val w = maxOf(size.toFloat(), labelW).toInt()
        val h = (size + ctx.dp(4) + labelH).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        // Pastille + numero
        p.color = Color.WHITE
        c.drawCircle(cx, size / 2f, size / 2f, p)
        p.color = color
        c.drawCircle(cx, size / 2f, size / 2f - ctx.dp(2), p)
        p.color = Color.WHITE
        p.textAlign = Paint.Align.CENTER
        // Copies p, so the white colour and centred alignment carry over to the number paint.
        val numPaint = Paint(p).apply { textSize = ctx.dp(13); typeface = Fonts.bold(ctx) }
        // Subtracting half of descent + ascent from the centre places the baseline so the digits
        // sit vertically centred in the disc.
        c.drawText("$n", cx, size / 2f - (numPaint.descent() + numPaint.ascent()) / 2f, numPaint)
        // Libelle
        val top = size + ctx.dp(4)
        p.color = Color.WHITE
        c.drawRoundRect(RectF(cx - labelW / 2f, top, cx + labelW / 2f, top + labelH),
            ctx.dp(10), ctx.dp(10), p)
        p.color = ctx.col(R.color.label)
        c.drawText(text, cx, top + labelH / 2f - (p.descent() + p.ascent()) / 2f, p)
        return BitmapDrawable(resources, bmp)
    }

    companion object {
        /**
         * Each factory sets only one argument, which decides whether loadStops runs in order mode
         * or mission mode.
         */
        fun forOrder(id: String) = DeliveryMapFragment().apply { arguments = bundleOf("order" to id) }
        fun forMission(id: String) = DeliveryMapFragment().apply { arguments = bundleOf("mission" to id) }
    }
}
