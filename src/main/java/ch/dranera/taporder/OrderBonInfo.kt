/*
 * A bon linked to an order, parsed from JSON, with a helper-aware display label.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

/** Ein mit dieser Bestellung verknuepfter Bon. */
data class OrderBonInfo(
    val bonId: Int,
    val name: String,
    val helperName: String?,
    val coveredAmount: Double,
) {
    val label: String
        get() {
            val helper = helperName
            // Without a helper the label is just the name; name Bar with helper H gives Bar (H).
            return if (!helper.isNullOrEmpty()) "$name ($helper)" else name
        }

    companion object {
        fun parse(dict: JSONObject): OrderBonInfo? {
            val id = BonJSON.intVal(dict.value("bon_id"))
            // Entries without a positive bon_id are dropped.
            if (id <= 0) return null
            // The name falls back to bon_name, then to Bon.
            val name = BonJSON.trimmedOrNil(dict.value("name"))
                ?: BonJSON.trimmedOrNil(dict.value("bon_name"))
                ?: "Bon"
            val helper = BonJSON.trimmedOrNil(dict.value("helper_name"))
            val covered = BonJSON.doubleVal(dict.value("covered_amount"))
            return OrderBonInfo(id, name, helper, covered)
        }

        /**
         * Entries that fail parse are skipped.
         */
        fun parseList(raw: Any?): List<OrderBonInfo> =
            (dictListOrNull(raw) ?: emptyList()).mapNotNull { parse(it) }
    }
}
