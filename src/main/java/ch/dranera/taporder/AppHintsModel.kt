/*
 * Holds the settings for six named app hints plus any extra hints, and builds them from a JSON
 * object. parse reads each known key with its built-in default as fallback, then limits the mode
 * of most hints. Keys it does not know are collected into others. hint then looks up one setting
 * by key, and anyActive tells whether any of them is active.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

data class AppHintsModel(
    val ageCheck: AppHint = defaultAgeCheck,
    val allergenHint: AppHint = defaultAllergenHint,
    val amountLimit: AppHint = defaultAmountLimit,
    val shiftStart: AppHint = defaultShiftStart,
    val cancelReason: AppHint = defaultCancelReason,
    val stockWarning: AppHint = defaultStockWarning,
    val others: Map<String, AppHint> = emptyMap(),
) {

    /**
     * The six known keys map to their own fields. Any other key is looked up in others, so a key
     * that was never parsed gives null.
     */
    fun hint(forKey: String): AppHint? = when (forKey) {
        "age_check" -> ageCheck
        "allergen_hint" -> allergenHint
        "amount_limit" -> amountLimit
        "shift_start" -> shiftStart
        "cancel_reason" -> cancelReason
        "stock_warning" -> stockWarning
        else -> others[forKey]
    }

    /**
     * Entries in others count as well, so a single active extra hint makes this true.
     */
    val anyActive: Boolean
        get() = ageCheck.isActive || allergenHint.isActive || amountLimit.isActive ||
            shiftStart.isActive || cancelReason.isActive || stockWarning.isActive ||
            others.values.any { it.isActive }

    object DefaultText {
        const val ageCheck = "Im Warenkorb sind Artikel ab {alter} Jahren. Bitte das Alter des Gastes prüfen – keine Abgabe an jüngere Personen."
        const val allergenHint = "Artikel mit Allergenen im Warenkorb ({artikel}). Den Gast nach Unverträglichkeiten fragen."
        const val amountLimit = "Hoher Betrag (über CHF {betrag}). Bitte besonders sorgfältig kassieren."
        const val shiftStart = ""
        const val cancelReason = "Bitte einen kurzen Grund für den Storno angeben."
        const val stockWarning = "Nur noch {n}x {artikel} verfügbar."
    }

    companion object {
        val defaultAgeCheck = AppHint(text = DefaultText.ageCheck)
        val defaultAllergenHint = AppHint(text = DefaultText.allergenHint)
        /**
         * Amount 200.0 and threshold 10 apply whenever the parsed data gives no override.
         */
        val defaultAmountLimit = AppHint(text = DefaultText.amountLimit, amount = 200.0)
        val defaultShiftStart = AppHint(text = DefaultText.shiftStart)
        val defaultCancelReason = AppHint(text = DefaultText.cancelReason)
        val defaultStockWarning = AppHint(text = DefaultText.stockWarning, threshold = 10)

        /**
         * This list has to match the keys handled in hint and parse. A known key missing from it
         * would also be copied into others.
         */
        val knownKeys = listOf(
            "age_check",
            "allergen_hint",
            "amount_limit",
            "shift_start",
            "cancel_reason",
            "stock_warning",
        )

        // These hints may at most show a hint; a confirm mode is downgraded.
        private fun capHint(mode: AppHint.Mode): AppHint.Mode =
            if (mode == AppHint.Mode.confirm) AppHint.Mode.hint else mode

        // These hints are either confirmed or off; a plain hint mode is turned off.
        private fun confirmOnly(mode: AppHint.Mode): AppHint.Mode =
            if (mode == AppHint.Mode.hint) AppHint.Mode.off else mode

        /**
         * A null object gives all defaults. Each known key falls back to its default. The modes
         * are then adjusted after parsing: for example, amount_limit sent with confirm becomes
         * hint, and shift_start sent with hint becomes off. age_check keeps whatever mode was
         * parsed.
         */
        fun parse(dict: JSONObject?): AppHintsModel {
            if (dict == null) return AppHintsModel()
            val allergenBase = AppHint.parse(dict.value("allergen_hint"), defaultAllergenHint)
            val amountBase = AppHint.parse(dict.value("amount_limit"), defaultAmountLimit)
            val stockBase = AppHint.parse(dict.value("stock_warning"), defaultStockWarning)
            val shiftBase = AppHint.parse(dict.value("shift_start"), defaultShiftStart)
            val cancelBase = AppHint.parse(dict.value("cancel_reason"), defaultCancelReason)
            val others = mutableMapOf<String, AppHint>()
            // Every key in the object is walked, but only keys outside knownKeys end up in others.
            val keys = dict.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!knownKeys.contains(key)) {
                    // Extra hints are parsed with no default passed and with no mode limit
                    // applied.
                    others[key] = AppHint.parse(dict.value(key))
                }
            }
            return AppHintsModel(
                ageCheck = AppHint.parse(dict.value("age_check"), defaultAgeCheck),
                allergenHint = allergenBase.copy(mode = capHint(allergenBase.mode)),
                amountLimit = amountBase.copy(mode = capHint(amountBase.mode)),
                shiftStart = shiftBase.copy(mode = confirmOnly(shiftBase.mode)),
                cancelReason = cancelBase.copy(mode = confirmOnly(cancelBase.mode)),
                stockWarning = stockBase.copy(mode = capHint(stockBase.mode)),
                others = others,
            )
        }
    }
}
