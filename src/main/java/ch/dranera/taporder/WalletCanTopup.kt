package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import org.json.JSONObject

/**
 * Ergebnis der Aufladeprüfung: darf die Karte aufgeladen werden und in
 * welchem Betragsbereich?
 */
data class WalletCanTopup(
    val ok: Boolean,
    /** Kleinster erlaubter Aufladebetrag. */
    val min: Double,
    /** Größter erlaubter Aufladebetrag. */
    val max: Double,
    /** Noch offener Spielraum bis zum Limit dieser Karte. */
    val room: Double,
    val blocked: Boolean
) {
    /** Obergrenze für eine Aufladung: das Kleinere aus [max] und [room], nie negativ. */
    val effectiveMax: Double get() = maxOf(0.0, minOf(max, room))

    val hint: String get() = when {
        blocked -> "Die Karte ist gesperrt oder abgelaufen."
        // When not ok, a card with no room left (for example min 10, room 5) is told apart from
        // other refusals. The 0.001 margin absorbs rounding.
        !ok -> if (effectiveMax < min - 0.001) {
            "Höchstguthaben erreicht – keine Aufladung möglich."
        } else {
            "Aufladen ist hier nicht möglich."
        }
        else -> "Aufladen von ${fmt2(min)} bis ${fmt2(effectiveMax)} CHF"
    }

    fun allows(amount: Double): Boolean {
        // Zero or negative amounts are always refused. Bounds are inclusive within 0.001, so with
        // min 10 and room 50, both 10.00 and 50.00 pass.
        if (!ok || blocked || amount <= 0.001) return false
        if (amount < min - 0.001) return false
        if (amount > effectiveMax + 0.001) return false
        return true
    }

    companion object {
        /**
         * Anything other than a JSONObject yields null.
         */
        fun parse(
            raw: Any?,
            fallbackMin: Double = 0.0,
            fallbackMax: Double = 0.0
        ): WalletCanTopup? {
            if (raw !is JSONObject) return null
            // Missing min and max use the fallbacks. Missing room falls back to fallbackMax, and a
            // negative room becomes 0.
            return WalletCanTopup(
                ok = BonJSON.boolVal(walletRaw(raw, "ok")),
                min = BonJSON.optDouble(walletRaw(raw, "min")) ?: fallbackMin,
                max = BonJSON.optDouble(walletRaw(raw, "max")) ?: fallbackMax,
                room = maxOf(0.0, BonJSON.optDouble(walletRaw(raw, "room")) ?: fallbackMax),
                blocked = BonJSON.boolVal(walletRaw(raw, "blocked"))
            )
        }
    }
}
