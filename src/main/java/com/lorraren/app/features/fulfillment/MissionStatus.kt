/*
 * Maps each mission status name sent by the server to its French label, icon, colour and progress
 * step, and falls back to OFFERED for anything it does not recognise.
 */
package com.lorraren.app.features.fulfillment

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.lorraren.app.R

/** Declared in timeline order: [step] is the index shown by the home card's progress bar. */
enum class MissionStatus(val title: String, @DrawableRes val icon: Int, val step: Int, @ColorRes val colorRes: Int) {
    OFFERED("Proposee", R.drawable.ic_bell, 0, R.color.gold_deep),
    ACCEPTED("Acceptee", R.drawable.ic_verified, 1, R.color.brand),
    LOADING("Chargement", R.drawable.ic_box, 2, R.color.warning),
    LOADED("Chargee", R.drawable.ic_box, 3, R.color.brand),
    READY("Prete", R.drawable.ic_truck, 4, R.color.success),
    IN_TRANSIT("En route", R.drawable.ic_route, 5, R.color.brand),
    SETTLEMENT("Versement", R.drawable.ic_home, 6, R.color.warning),
    COMPLETED("Terminee", R.drawable.ic_verified, 7, R.color.success);

    companion object {
        /**
         * Lists every status in declaration order, so walking it yields steps 0 through 7 in
         * sequence.
         */
        val TIMELINE = entries.toList()
        /**
         * Matching is on the exact enum name. A null, or a name that differs only in case such as
         * "offered", gives OFFERED.
         */
        fun from(s: String?) = entries.firstOrNull { it.name == s } ?: OFFERED
    }
}
