/*
 * Shows the shared missions list for the driver role and pushes the driver detail screen for a
 * tapped mission.
 */
package com.lorraren.app.features.delivery

import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionsFragment
import com.lorraren.app.nav.push

/** Missions du livreur. */
class DriverMissionsFragment : MissionsFragment() {
    override val role = "driver"
    override fun openMission(m: Mission) = push(DriverMissionDetailFragment.create(m.id))
}
