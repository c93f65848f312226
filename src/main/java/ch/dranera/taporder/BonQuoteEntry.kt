/*
 * Turns one bon's share of a quote, sent as a JSON object, into an immutable entry with its
 * covered items and display labels. The companion parse reads each field through value and the
 * BonJSON helpers. It fills in defaults for a missing name or kind and drops entries without a
 * positive bon id. The caller passes the position, which becomes the entry id.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

/** Bon-Anteil eines Quotes: gedeckter Betrag und die dadurch gedeckten Artikel. */
data class BonQuoteEntry(
    val id: Int,
    val bonId: Int,
    val name: String,
    val helperName: String?,
    val coveredAmount: Double,
    val coveredItems: List<CoveredItem>,
    /** Verbleibender Bon-Saldo, sofern der Server ihn mitschickt. */
    val remaining: Int?,
) {
    /**
     * With name "A" and helper "X" this gives "Bon A (X)". A null or empty helper gives just "Bon
     * A".
     */
    val label: String
        get() = if (!helperName.isNullOrEmpty()) "Bon $name ($helperName)" else "Bon $name"

    data class CoveredItem(
        val index: Int?,
        val orderItemId: Int?,
        val itemId: Int,
        val name: String,
        val quantity: Int,
        val amount: Double,
        val kind: String,
    ) {
        /**
         * Known kind codes map to German display text, and any other code is shown as it stands.
         */
        val kindLabel: String
            get() = when (kind) {
                "menu" -> "Menü"
                "free" -> "Gratis"
                "credit" -> "Guthaben"
                else -> kind
            }
    }

    companion object {
        fun parse(dict: JSONObject, position: Int): BonQuoteEntry? {
            val bonId = BonJSON.intVal(value(dict, "bon_id"))
            // Any bon_id that BonJSON.intVal turns into zero or less makes the whole entry null,
            // so callers must skip it.
            if (bonId <= 0) return null
            // A missing covered_items list gives no covered items. Per item, an order_item_id of
            // zero or less becomes null, and a quantity such as -2 is clamped to 0.
            val coveredItems = (dictListOrNull(value(dict, "covered_items")) ?: emptyList())
                .map { rawItem ->
                    CoveredItem(
                        index = BonJSON.optInt(value(rawItem, "index")),
                        orderItemId = BonJSON.optInt(value(rawItem, "order_item_id"))?.takeIf { it > 0 },
                        itemId = BonJSON.intVal(value(rawItem, "item_id")),
                        name = BonJSON.trimmedOrNil(value(rawItem, "name")) ?: "Artikel",
                        quantity = kotlin.math.max(0, BonJSON.intVal(value(rawItem, "quantity"))),
                        amount = BonJSON.doubleVal(value(rawItem, "amount")),
                        kind = BonJSON.trimmedOrNil(value(rawItem, "kind")) ?: "credit",
                    )
                }
            // The id comes from the caller's position, not from the server.
            return BonQuoteEntry(
                id = position,
                bonId = bonId,
                name = BonJSON.trimmedOrNil(value(dict, "name")) ?: "Bon",
                helperName = BonJSON.trimmedOrNil(value(dict, "helper_name")),
                coveredAmount = BonJSON.doubleVal(value(dict, "covered_amount")),
                coveredItems = coveredItems,
                remaining = BonJSON.optInt(value(dict, "remaining")),
            )
        }
    }
}
