/*
 * Wraps each driver-facing server endpoint in one suspend call that sends the request through
 * ApiClient and turns the JSON reply into a fulfillment model. Single objects pass the whole reply
 * to the model's from parser, and lists go through array and map with the same per-record parser.
 * The object holds no state of its own, so any call can be made at any time; the only ordering is
 * whatever the server enforces.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.ApiClient

/** The driver's side of the fulfillment API; failures surface as ApiClient's exceptions. */
object FulfillmentRepository {
    suspend fun driverState() = DriverState.from(ApiClient.get("/driver/state"))
    suspend fun setAvailability(on: Boolean) = DriverState.from(ApiClient.post("/driver/availability", mapOf("available" to on)))
    suspend fun deliveries() = ApiClient.get("/driver/deliveries").array.map(FulfillmentOrder::from)
    /**
     * The role goes into the query string unchanged, exactly as the caller passes it.
     */
    suspend fun history(role: String) = ApiClient.get("/orders/history?role=$role").array.map(FulfillmentOrder::from)
    suspend fun missions(role: String) = ApiClient.get("/missions?role=$role").array.map(Mission::from)
    suspend fun mission(id: String) = Mission.from(ApiClient.get("/missions/$id"))

    /** Without a position the server orders the stops from the warehouse. */
    suspend fun missionRoute(missionId: String, lat: Double?, lng: Double?): List<MissionStop> {
        // A position is sent only when both coordinates are given. For example, lat 4.05 and lng
        // 9.7 give "?lat=4.05&lng=9.7", while lat 4.05 with a null lng gives an empty suffix.
        val from = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
        return ApiClient.get("/missions/$missionId/route$from").array.map(MissionStop::from)
    }

    suspend fun missionProducts(missionId: String) =
        ApiClient.get("/missions/$missionId/products").array.map(ConsolidatedProduct::from)
    suspend fun acceptMission(id: String) = Mission.from(ApiClient.post("/missions/$id/accept"))
    /**
     * The reply body is ignored, so only a thrown failure reaches the caller.
     */
    suspend fun refuseMission(id: String) { ApiClient.post("/missions/$id/refuse") }
    suspend fun validateLoading(missionId: String) = Mission.from(ApiClient.post("/missions/$missionId/validate-loading"))
    suspend fun reportLoading(missionId: String, issue: String) =
        Mission.from(ApiClient.post("/missions/$missionId/report-loading", mapOf("issue" to issue)))
    suspend fun pickupMission(missionId: String) = Mission.from(ApiClient.post("/missions/$missionId/pickup"))

    /** True when this was the mission's last stop (the mission then waits for settlement). */
    suspend fun deliverStop(missionId: String, orderId: String) =
        ApiClient.post("/missions/$missionId/stops/$orderId/deliver")["last"].bool

    suspend fun order(id: String) = FulfillmentOrder.from(ApiClient.get("/orders/$id"))
    suspend fun pickup(orderId: String) = FulfillmentOrder.from(ApiClient.post("/orders/$orderId/pickup"))
    suspend fun arrive(orderId: String) = FulfillmentOrder.from(ApiClient.post("/orders/$orderId/arrive"))
    suspend fun deliver(orderId: String) = FulfillmentOrder.from(ApiClient.post("/orders/$orderId/deliver"))

    /**
     * The orderId is posted with each position, and nothing is returned.
     */
    suspend fun sendLocation(lat: Double, lng: Double, orderId: String) {
        ApiClient.post("/driver/location", mapOf("lat" to lat, "lng" to lng, "orderId" to orderId))
    }
}
