package com.lorraren.app

import com.lorraren.app.features.delivery.DriverStore
import org.junit.Test
import org.robolectric.Robolectric

class TrackingTest : AppTest() {
    /** J17: the home's page view and its API calls are uploaded when the app goes to the background. */
    @Test
    fun activityIsUploadedOnStop() {
        signIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        until(what = "driver loaded") { !DriverStore.state.value.loading }
        c.pause().stop()
        until(what = "logs uploaded") {
            val l = stub.trackingLogs
            l.any { it["action"] == "page_view" && it["target"] == "driver_home" && it["platform"] == "delivery_app" } &&
                l.any { it["target"] == "GET /api/driver/state" && (it["metadata"] as Map<*, *>)["statusCode"] == 200 }
        }
    }
}
