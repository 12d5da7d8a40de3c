package com.lorraren.app

import com.lorraren.app.features.delivery.DriverStore
import com.lorraren.app.features.main.Tab
import com.lorraren.app.features.main.Tabs
import org.junit.Test
import org.robolectric.Robolectric

class TrackingTest : AppTest() {
    /** The home's and a selected tab's page views and the API calls are uploaded when the app goes to the background. */
    @Test
    fun activityIsUploadedOnStop() {
        signIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        until(what = "driver loaded") { !DriverStore.state.value.loading }
        Tabs.select(Tab.MISSIONS)
        waitText(c.get(), "Aucune mission")
        c.pause().stop()
        until(what = "logs uploaded") {
            val l = stub.trackingLogs
            l.any { it["action"] == "page_view" && it["target"] == "driver_home" && it["platform"] == "delivery_app" } &&
                l.any { it["action"] == "page_view" && it["target"] == "missions" } &&
                l.any { it["target"] == "GET /api/driver/state" && (it["metadata"] as Map<*, *>)["statusCode"] == 200 }
        }
    }
}
