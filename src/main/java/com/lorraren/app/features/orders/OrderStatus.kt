package com.lorraren.app.features.orders

import androidx.annotation.ColorRes
import com.lorraren.app.R

enum class OrderStatus(val title: String, @ColorRes val colorRes: Int) {
    READY("A livrer", R.color.brand),
    IN_TRANSIT("En route", R.color.gold_deep),
    DELIVERING("Sur place", R.color.warning),
    DELIVERED("Livree", R.color.success),
    CANCELLED("Annulee", R.color.danger);

    companion object {
        /** An unknown status from a newer backend reads as READY rather than crashing the list. */
        fun from(s: String?) = entries.firstOrNull { it.name == s } ?: READY
    }
}
