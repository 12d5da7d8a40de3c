/*
 * Defines the fulfillment data types and, in each companion from, how one Json.Node becomes that
 * type. Required text goes through str, which turns a missing field into an empty string. Optional
 * nested objects go through opt, which yields null when the node does not exist. Nested lists are
 * parsed element by element with the same per-record parsers, so a Mission parses its stops and a
 * FulfillmentOrder its items.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json
import com.lorraren.app.features.orders.OrderStatus

// Parsers tolerate missing fields (empty text, 0, null) so one odd record never breaks a list.
private fun Json.Node.str(key: String) = this[key].string.orEmpty()
/**
 * Checks exists before parsing, so an absent warehouse, vehicle, offer or current mission becomes
 * null rather than an object built from empty fields.
 */
private fun <T> Json.Node.opt(parse: (Json.Node) -> T): T? = if (exists) parse(this) else null

data class OrderItem(val name: String, val imageUrl: String?, val quantity: Int, val unitPrice: Double, val lineTotal: Double) {
    companion object {
        /**
         * The name uses str and becomes empty when missing, while imageUrl is read with string and
         * keeps its nullable type.
         */
        fun from(n: Json.Node) = OrderItem(n.str("name"), n["imageUrl"].string, n["quantity"].int,
            n["unitPrice"].doubleValue, n["lineTotal"].doubleValue)
    }
}

data class FulfillmentOrder(
    val id: String,
    val number: String,
    val ownerName: String,
    val address: String,
    val phoneNumber: String,
    val status: OrderStatus,
    val createdAt: String,
    val deliveryDate: String?,
    val total: Double,
    val destLat: Double?,
    val destLng: Double?,
    val itemCount: Int,
    val items: List<OrderItem>,
) {
    /**
     * Both coordinates must be present, so a destination with only a latitude counts as no
     * destination.
     */
    val hasDestination get() = destLat != null && destLng != null

    companion object {
        /**
         * The dates stay as the raw server strings. The status goes through OrderStatus.from, and
         * the coordinates stay nullable.
         */
        fun from(n: Json.Node) = FulfillmentOrder(n.str("id"), n.str("number"), n.str("ownerName"), n.str("address"),
            n.str("phoneNumber"), OrderStatus.from(n["status"].string), n.str("createdAt"), n["deliveryDate"].string,
            n["total"].doubleValue, n["destLat"].double, n["destLng"].double, n["itemCount"].int,
            n["items"].array.map(OrderItem::from))
    }
}

data class MissionStop(
    val id: String,
    val isDelivered: Boolean,
    val orderStatus: OrderStatus,
    val shopName: String,
    val phoneNumber: String,
    val address: String,
    val destLat: Double?,
    val destLng: Double?,
    val total: Double,
    val itemCount: Int,
    val distanceFromPrevKm: Double?,
    val clientConfirmed: Boolean = false,
    val clientIssue: String? = null,
) {
    companion object {
        /**
         * The distance from the previous stop is read with double, so its nullable type is kept.
         * clientConfirmed and clientIssue are read from the node even though the constructor has
         * defaults for them.
         */
        fun from(n: Json.Node) = MissionStop(n.str("id"), n["isDelivered"].bool, OrderStatus.from(n["orderStatus"].string),
            n.str("shopName"), n.str("phoneNumber"), n.str("address"), n["destLat"].double, n["destLng"].double,
            n["total"].doubleValue, n["itemCount"].int, n["distanceFromPrevKm"].double, n["clientConfirmed"].bool,
            n["clientIssue"].string)
    }
}

data class Warehouse(val name: String, val address: String?, val lat: Double, val lng: Double) {
    companion object {
        fun from(n: Json.Node) = Warehouse(n.str("name"), n["address"].string, n["lat"].doubleValue, n["lng"].doubleValue)
    }
}

data class Mission(
    val id: String,
    val number: String,
    val status: MissionStatus,
    val stops: List<MissionStop>,
    val deliveredCount: Int,
    val amountDue: Double,
    val amountReceived: Double?,
    val total: Double,
    val totalWeightKg: Double,
    val vehicle: String?,
    val warehouse: Warehouse?,
    val loadIssue: String?,
    val offerDeadline: Long?,
    val orderCount: Int,
    val notes: String?,
) {
    companion object {
        /**
         * An unknown status becomes OFFERED through MissionStatus.from. The warehouse goes through
         * opt, so a mission without one keeps a null warehouse. offerDeadline is read as a long.
         */
        fun from(n: Json.Node) = Mission(n.str("id"), n.str("number"), MissionStatus.from(n["status"].string),
            n["stops"].array.map(MissionStop::from), n["deliveredCount"].int, n["amountDue"].doubleValue,
            n["amountReceived"].double, n["total"].doubleValue, n["totalWeightKg"].doubleValue, n["vehicle"].string,
            n["warehouse"].opt(Warehouse::from), n["loadIssue"].string, n["offerDeadline"].long, n["orderCount"].int,
            n["notes"].string)
    }
}

data class Vehicle(val label: String, val plate: String, val maxWeightKg: Double, val maxVolumeM3: Double) {
    companion object {
        fun from(n: Json.Node) = Vehicle(n.str("label"), n.str("plate"), n["maxWeightKg"].doubleValue, n["maxVolumeM3"].doubleValue)
    }
}

data class DriverState(
    val available: Boolean = false,
    val vehicle: Vehicle? = null,
    val offer: Mission? = null,
    val currentMission: Mission? = null,
) {
    companion object {
        /**
         * Every field has a default, so DriverState() is the empty state. The parser still reads
         * each field, and opt turns absent objects into null.
         */
        fun from(n: Json.Node) = DriverState(n["available"].bool, n["vehicle"].opt(Vehicle::from),
            n["offer"].opt(Mission::from), n["currentMission"].opt(Mission::from))
    }
}

data class ConsolidatedProduct(val name: String, val imageUrl: String?, val totalQuantity: Int, val unitPrice: Double, val totalPrice: Double) {
    companion object {
        fun from(n: Json.Node) = ConsolidatedProduct(n.str("name"), n["imageUrl"].string, n["totalQuantity"].int,
            n["unitPrice"].doubleValue, n["totalPrice"].doubleValue)
    }
}
