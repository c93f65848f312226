package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.prettySqlDate
import kotlin.math.round

/** Display formatters for the recent sales list. */
object RecentSaleFormat {

    /** "CHF 3" for whole-number prices (no ".0"), "CHF 3.50" for fractional. */
    fun priceText(p: Double, cur: String): String =
        if (round(p) == p) "$cur ${p.toInt()}" else "$cur ${fmt2(p)}"

    /** Payment method code → short German display label. */
    fun paymentLabel(m: String): String = when (m) {
        "cash"     -> "Bar"
        "card"     -> "Karte"
        "twint"    -> "TWINT"
        "other"    -> "Wertkarte"
        else       -> m
    }

    /** Formats an SQL date string for display. */
    fun prettyDate(s: String): String = prettySqlDate(s)
}
