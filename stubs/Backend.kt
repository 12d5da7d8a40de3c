// Stands in for the Lorraren backend's state and rules: sign-in, the driver, orders, missions, notifications,
// support tickets, push tokens and tracking logs, and the acts of the system's other people (dispatcher, preparer,
// cashier, support agent). Held in memory, loaded from stubs/data.json. Callers hold the object's lock.
package com.lorraren.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Refused(val code: Int, message: String) : Exception(message)

// Android's org.json drops a key put with null, and the contract wants every key present.
fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)

/** Great-circle distance in km between two (lat, lng) points. */
fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val r = Math::toRadians
    val h = sin(r(b.first - a.first) / 2).pow(2) +
        cos(r(a.first)) * cos(r(b.first)) * sin(r(b.second - a.second) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

private fun list(a: JSONArray) = MutableList(a.length()) { a.getJSONObject(it) }
private fun st(o: JSONObject) = o.getString("status")
private fun iso() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun plain(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
    is JSONArray -> List(v.length()) { plain(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
}

class Backend(data: JSONObject, private val emit: (event: String, data: JSONObject) -> Unit) {
    private val driver = data.getJSONObject("driver")
    private val me = driver.getString("id")
    private val warehouse = data.getJSONObject("warehouse")
    private val shops = list(data.getJSONArray("shops")).associateBy { it.getString("id") }
    private val orders = list(data.getJSONArray("orders")).associateBy { it.getString("id") }
    private val missions = list(data.getJSONArray("missions")).associateBy { it.getString("id") }
    private val notifications = list(data.getJSONArray("notifications"))
    private val tickets = data.getJSONObject("tickets").let { t -> t.keys().asSequence().associateWith { list(t.getJSONArray(it)) } }
    private val tokens = mutableSetOf<String>()
    val locations = mutableListOf<Map<String, Any?>>()
    val pushTokens = mutableListOf<String>()
    val trackingLogs = mutableListOf<Map<String, Any?>>()

    fun login(b: JSONObject): JSONObject {
        if (b.optString("phone") != driver.getString("phone") || b.optString("password") != driver.getString("password"))
            throw Refused(401, "Telephone ou mot de passe incorrect")
        val token = UUID.randomUUID().toString().also { tokens += it }
        return obj("token" to token, "user" to obj("id" to me, "firstName" to driver["firstName"],
            "lastName" to driver["lastName"], "phone" to driver["phone"]))
    }

    fun knows(token: String?) = token in tokens

    // --- orders

    fun order(id: String) = orders[id] ?: throw Refused(404, "Commande introuvable")
    private fun items(o: JSONObject) = list(o.getJSONArray("items"))
    private fun lineTotal(i: JSONObject) = i.getDouble("unitPrice") * i.getInt("quantity")
    private fun total(o: JSONObject) = items(o).sumOf(::lineTotal)
    private fun shop(o: JSONObject) = shops.getValue(o.getString("shop"))
    private fun place(o: JSONObject) = shop(o).let { it.getDouble("lat") to it.getDouble("lng") }
    private fun missionOf(o: JSONObject) = o.str("mission")?.let(missions::getValue)
    private fun delivered(o: JSONObject) = st(o) == "DELIVERED"

    fun orderJson(o: JSONObject): JSONObject {
        val s = shop(o)
        return obj("id" to o["id"], "number" to o["number"], "ownerName" to s["name"], "address" to s["address"],
            "phoneNumber" to s["phone"], "status" to st(o), "createdAt" to o["createdAt"], "deliveryDate" to o.opt("deliveryDate"),
            "total" to total(o), "destLat" to s["lat"], "destLng" to s["lng"], "itemCount" to items(o).sumOf { it.getInt("quantity") },
            "items" to JSONArray(items(o).map {
                obj("name" to it["name"], "imageUrl" to it.opt("imageUrl"), "quantity" to it["quantity"],
                    "unitPrice" to it["unitPrice"], "lineTotal" to lineTotal(it))
            }))
    }

    fun deliveries() = JSONArray(orders.values.filter { o ->
        val m = missionOf(o)
        if (m == null) o.str("driver") == me && st(o) != "DELIVERED" && st(o) != "CANCELLED"
        else m.str("driver") == me && st(m) == "IN_TRANSIT"
    }.map(::orderJson))

    fun history() = JSONArray(orders.values.filter {
        (it.str("driver") ?: missionOf(it)?.str("driver")) == me && (delivered(it) || st(it) == "CANCELLED")
    }.map(::orderJson))

    private fun move(o: JSONObject, from: String, to: String, refusal: String) {
        if (st(o) != from) throw Refused(409, refusal)
        o.put("status", to)
        emit("order_update", obj("orderId" to o["id"]))
    }

    fun pickup(id: String): JSONObject {
        val o = order(id)
        if (missionOf(o) != null) throw Refused(409, "Cette commande part avec sa mission")
        move(o, "READY", "IN_TRANSIT", "Cette commande n'est pas prete a partir")
        return orderJson(o)
    }

    fun arrive(id: String) = order(id).also { move(it, "IN_TRANSIT", "DELIVERING", "Cette commande n'est pas en route") }.let(::orderJson)

    fun deliver(id: String) = order(id).also(::deliverOrder).let(::orderJson)

    /** True when it was its mission's last stop, which sends the mission to settlement. */
    private fun deliverOrder(o: JSONObject): Boolean {
        move(o, "DELIVERING", "DELIVERED", "Signalez d'abord votre arrivee chez le client")
        val m = missionOf(o) ?: return false
        val last = stops(m).all(::delivered)
        if (last) m.put("status", "SETTLEMENT")
        emit("mission_update", obj("missionId" to m["id"]))
        return last
    }

    fun location(b: JSONObject): JSONObject {
        locations += mapOf("lat" to b.getDouble("lat"), "lng" to b.getDouble("lng"), "orderId" to b.str("orderId"))
        return JSONObject()
    }

    // --- missions

    fun mission(id: String) = missions[id] ?: throw Refused(404, "Mission introuvable")
    private fun stops(m: JSONObject) = m.getJSONArray("orders").let { a -> List(a.length()) { orders.getValue(a.getString(it)) } }

    private fun stopJson(o: JSONObject, distanceKm: Double? = null): JSONObject {
        val j = orderJson(o)
        return obj("id" to j["id"], "isDelivered" to delivered(o), "orderStatus" to st(o), "shopName" to j["ownerName"],
            "phoneNumber" to j["phoneNumber"], "address" to j["address"], "destLat" to j["destLat"], "destLng" to j["destLng"],
            "total" to j["total"], "itemCount" to j["itemCount"], "distanceFromPrevKm" to distanceKm,
            "clientConfirmed" to o.optBoolean("clientConfirmed"), "clientIssue" to o.opt("clientIssue"))
    }

    fun missionJson(m: JSONObject): JSONObject {
        val s = stops(m)
        val v = driver.getJSONObject("vehicle")
        return obj("id" to m["id"], "number" to m["number"], "status" to st(m), "stops" to JSONArray(s.map { stopJson(it) }),
            "deliveredCount" to s.count(::delivered), "amountDue" to s.filter(::delivered).sumOf(::total),
            "amountReceived" to m.opt("amountReceived"), "total" to s.sumOf(::total), "totalWeightKg" to m["totalWeightKg"],
            "vehicle" to "${v["label"]} · ${v["plate"]}", "warehouse" to warehouse, "loadIssue" to m.opt("loadIssue"),
            "offerDeadline" to m.opt("offerDeadline"), "orderCount" to s.size, "notes" to m.opt("notes"))
    }

    fun missions() = JSONArray(missions.values.filter { it.str("driver") == me && st(it) != "OFFERED" }.map(::missionJson))

    /** Undelivered stops nearest-first (greedy), from the given position or the warehouse. */
    fun route(id: String, lat: Double?, lng: Double?): JSONArray {
        var at = if (lat != null && lng != null) lat to lng else warehouse.getDouble("lat") to warehouse.getDouble("lng")
        val left = stops(mission(id)).filterNot(::delivered).toMutableList()
        val out = JSONArray()
        while (left.isNotEmpty()) {
            val next = left.minBy { km(at, place(it)) }
            out.put(stopJson(next, Math.round(km(at, place(next)) * 100) / 100.0))
            at = place(next)
            left -= next
        }
        return out
    }

    fun products(id: String) = JSONArray(stops(mission(id)).flatMap(::items).groupBy { it.getString("name") }.map { (name, l) ->
        obj("name" to name, "imageUrl" to l[0].opt("imageUrl"), "totalQuantity" to l.sumOf { it.getInt("quantity") },
            "unitPrice" to l[0]["unitPrice"], "totalPrice" to l.sumOf(::lineTotal))
    })

    private fun offered() = missions.values.firstOrNull { st(it) == "OFFERED" && it.optLong("offerDeadline") > System.currentTimeMillis() }

    fun driverState() = obj("available" to driver.getBoolean("available"), "vehicle" to driver["vehicle"],
        "offer" to offered()?.let(::missionJson),
        "currentMission" to missions.values.firstOrNull { it.str("driver") == me && st(it) != "COMPLETED" }?.let(::missionJson))

    fun setAvailable(b: JSONObject): JSONObject {
        driver.put("available", b.getBoolean("available"))
        return driverState()
    }

    private fun need(m: JSONObject, status: String, refusal: String) {
        if (st(m) != status) throw Refused(409, refusal)
    }

    private fun set(m: JSONObject, status: String): JSONObject {
        m.put("status", status)
        emit("mission_update", obj("missionId" to m["id"]))
        return missionJson(m)
    }

    fun accept(id: String): JSONObject {
        val m = mission(id)
        need(m, "OFFERED", "Cette mission ne vous est plus proposee")
        if (m.optLong("offerDeadline") <= System.currentTimeMillis()) throw Refused(409, "Proposition expiree")
        m.put("driver", me).put("offerDeadline", JSONObject.NULL)
        return set(m, "ACCEPTED")
    }

    // Unassigned and ACCEPTED is how the dispatcher holds a mission it may offer (again).
    fun refuse(id: String): JSONObject {
        val m = mission(id)
        need(m, "OFFERED", "Cette mission ne vous est plus proposee")
        m.put("offerDeadline", JSONObject.NULL)
        set(m, "ACCEPTED")
        return JSONObject()
    }

    fun validateLoading(id: String): JSONObject {
        val m = mission(id)
        need(m, "LOADED", "Le chargement n'est pas termine")
        m.put("loadIssue", JSONObject.NULL)
        return set(m, "READY")
    }

    fun reportLoading(id: String, b: JSONObject): JSONObject {
        val m = mission(id)
        need(m, "LOADED", "Le chargement n'est pas termine")
        val issue = b.optString("issue").trim().ifEmpty { throw Refused(400, "Decrivez le probleme") }
        m.put("loadIssue", issue)
        return set(m, "LOADING")
    }

    fun pickupMission(id: String): JSONObject {
        val m = mission(id)
        need(m, "READY", "Validez d'abord le chargement")
        stops(m).filter { st(it) == "READY" }.forEach { move(it, "READY", "IN_TRANSIT", "") }
        return set(m, "IN_TRANSIT")
    }

    fun deliverStop(id: String, orderId: String): JSONObject {
        val m = mission(id)
        val o = order(orderId)
        if (missionOf(o) !== m) throw Refused(404, "Cet arret n'est pas dans la mission")
        need(m, "IN_TRANSIT", "La mission n'est pas en cours")
        val last = deliverOrder(o)
        return obj("last" to last, "mission" to missionJson(m))
    }

    // --- the dispatcher, the preparer and the cashier

    fun offer(id: String, b: JSONObject): JSONObject {
        val m = mission(id)
        if (m.str("driver") != null || st(m) !in listOf("ACCEPTED", "OFFERED")) throw Refused(409, "Mission deja attribuee")
        m.put("offerDeadline", System.currentTimeMillis() + b.optLong("deadlineSeconds", 60) * 1000)
        m.put("status", "OFFERED")
        emit("mission_offer", obj("missionId" to id))
        return missionJson(m)
    }

    fun prepare(id: String, b: JSONObject): JSONObject {
        val m = mission(id)
        when (val s = b.optString("status")) {
            "LOADING" -> if (m.str("driver") == null || st(m) != "ACCEPTED") throw Refused(409, "Mission non acceptee")
            "LOADED" -> need(m, "LOADING", "Le chargement n'a pas commence")
            else -> throw Refused(400, "Statut inconnu: $s")
        }
        return set(m, b.getString("status"))
    }

    fun settle(id: String, b: JSONObject): JSONObject {
        val m = mission(id)
        need(m, "SETTLEMENT", "La mission n'est pas au versement")
        m.put("amountReceived", b.getDouble("amount"))
        return set(m, "COMPLETED")
    }

    // --- notifications, tickets, push, tracking

    // Reversed first so that, createdAt being equal, the later one still comes first.
    fun notifications() = JSONArray(notifications.asReversed().sortedByDescending { it.getString("createdAt") })

    fun unreadCount() = obj("count" to notifications.count { !it.getBoolean("read") })

    fun read(id: String): JSONObject {
        (notifications.find { it["id"] == id } ?: throw Refused(404, "Notification introuvable")).put("read", true)
        return JSONObject()
    }

    fun notifyDriver(b: JSONObject): JSONObject {
        val n = obj("id" to "n${notifications.size + 1}", "title" to b.getString("title"), "body" to b.optString("body"),
            "read" to false, "createdAt" to iso(), "data" to (b.optJSONObject("data") ?: JSONObject()))
        notifications += n
        emit("notification", obj("id" to n["id"]))
        return n
    }

    private fun ticket(id: String) = tickets[id] ?: throw Refused(404, "Ticket introuvable")

    fun messages(id: String) = JSONArray(ticket(id))

    fun postMessage(id: String, author: String, b: JSONObject): JSONObject {
        val t = ticket(id)
        val text = b.optString("text").trim().ifEmpty { throw Refused(400, "Message vide") }
        val msg = obj("id" to "$id-m${t.size + 1}", "author" to author, "text" to text, "createdAt" to iso())
        t += msg
        emit("ticket_message", obj("ticketId" to id))
        return msg
    }

    fun pushToken(b: JSONObject): JSONObject {
        b.getString("token").let { if (it !in pushTokens) pushTokens += it }
        return JSONObject()
    }

    @Suppress("UNCHECKED_CAST")
    fun logs(b: JSONObject): JSONObject {
        b.getJSONArray("events").let { a -> repeat(a.length()) { trackingLogs += plain(a.getJSONObject(it)) as Map<String, Any?> } }
        return JSONObject()
    }
}
