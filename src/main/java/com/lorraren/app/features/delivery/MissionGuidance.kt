/*
 * Turns a mission's status into one French instruction for the driver. Where the status calls for
 * it, the text includes the warehouse name, delivery progress, amount due or mission number. Any
 * status not listed falls back to its own title.
 */
package com.lorraren.app.features.delivery

import com.lorraren.app.core.utils.Format
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus

/** Indication d'action selon l'état de la mission (FR). */
object MissionGuidance {
    fun text(m: Mission): String = when (m.status) {
        MissionStatus.OFFERED -> "Une mission vous est proposee : acceptez-la ou refusez-la."
        // With no warehouse, the name part is dropped and the text ends at the period.
        MissionStatus.ACCEPTED -> "Allez vous garer au lieu de chargement" +
            (m.warehouse?.let { " : ${it.name}" } ?: "") + "."
        MissionStatus.LOADING -> if (m.loadIssue != null)
            "Probleme signale, le preparateur corrige le chargement."
        else "Le preparateur charge votre vehicule."
        MissionStatus.LOADED -> "Chargement termine : verifiez-le puis validez-le."
        MissionStatus.READY -> "Chargement valide. Demarrez la mission et suivez la carte."
        // With 2 of 5 stops delivered, the text ends "(2/5 livres)."
        MissionStatus.IN_TRANSIT -> "Suivez la carte jusqu'au prochain point " +
            "(${m.deliveredCount}/${m.stops.size} livres)."
        MissionStatus.SETTLEMENT -> "Retournez a l'entrepot et versez ${Format.fcfa(m.amountDue)} " +
            "(mission ${m.number})."
        MissionStatus.COMPLETED -> "Versement enregistre. Mission terminee."
        else -> m.status.title
    }
}
