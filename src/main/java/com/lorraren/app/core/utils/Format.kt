package com.lorraren.app.core.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

object Format {
    private val MONTHS = listOf("janv.", "fevr.", "mars", "avr.", "mai", "juin", "juil.", "aout", "sept.", "oct.", "nov.", "dec.")

    /** "12 500 FCFA"; decimals only when the amount has some. A new formatter per call: DecimalFormat isn't thread-safe. */
    fun fcfa(amount: Double): String {
        val symbols = DecimalFormatSymbols(Locale.FRANCE).apply { groupingSeparator = ' '; decimalSeparator = ',' }
        return DecimalFormat("#,##0.##", symbols).format(amount) + " FCFA"
    }

    /** "16 dec. 2026 a 08:30" (long) or "16/12/2026 a 08:30", in the phone's time zone; an unreadable value is shown as is. */
    fun date(value: String, withTime: Boolean, long: Boolean): String {
        val t = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }
            .recoverCatching { LocalDateTime.parse(value) }.getOrNull() ?: return value
        val day = if (long) "${t.dayOfMonth} ${MONTHS[t.monthValue - 1]} ${t.year}"
        else "%02d/%02d/%d".format(Locale.US, t.dayOfMonth, t.monthValue, t.year)
        return if (withTime) day + " a %02d:%02d".format(Locale.US, t.hour, t.minute) else day
    }
}
