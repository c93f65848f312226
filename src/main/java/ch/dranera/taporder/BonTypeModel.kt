/*
 * Describes a bon type and its redemption rules, built from server JSON by parse. parse clamps and
 * defaults the raw fields, so the getters can rely on positive ids, menu quantities of at least 1
 * and non-negative counts. quantityTotal and quantityUsed are mutable, and remaining, isExhausted
 * and availabilityText are recomputed from them on every access. A null quantityTotal means no
 * limit.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

/** Bon-Typ mit seinen Einlöseregeln. */
data class BonTypeModel(
    val id: Int,
    val name: String,
    val description: String?,
    val color: String?,
    val menuItems: List<MenuItem>,
    val freeItems: List<FreeItem>,
    val freeQty: Int,
    val amount: Double?,
    var quantityTotal: Int?,
    var quantityUsed: Int,
    val requiresHelperName: Boolean,
) {
    data class MenuItem(val itemId: Int, val name: String, val qty: Int)

    data class FreeItem(val itemId: Int, val name: String)

    /**
     * Null means unlimited, and overuse is clamped: a total of 5 with 7 used gives 0, not -2.
     */
    val remaining: Int? get() = quantityTotal?.let { maxOf(0, it - quantityUsed) }

    /**
     * An unlimited type is never exhausted.
     */
    val isExhausted: Boolean get() = remaining?.let { it <= 0 } ?: false

    val availabilityText: String
        get() {
            val total = quantityTotal ?: return "unbegrenzt"
            // Example: a total of 10 with 3 used gives "noch 7 von 10".
            val left = maxOf(0, total - quantityUsed)
            return when {
                left <= 0 -> "aufgebraucht"
                else -> "noch $left von $total"
            }
        }

    val hasAnyRule: Boolean
        get() =
            menuItems.isNotEmpty() || (freeItems.isNotEmpty() && freeQty > 0) || (amount ?: 0.0) > 0.001

    /** Kurzbeschreibung der Regeln. */
    val ruleSummary: String
        get() {
            // Example: menu items Burger (qty 2) and Cola (qty 1) with amount 5 give "Menü: Burger
            // ×2, Cola · Guthaben CHF " followed by chf(5.0); a type with no rules gives an empty
            // string.
            val parts = mutableListOf<String>()
            if (menuItems.isNotEmpty()) {
                val menuText =
                    menuItems.joinToString(", ") { item ->
                        if (item.qty > 1) "${item.name} ×${item.qty}" else item.name
                    }
                parts += "Menü: $menuText"
            }
            if (freeItems.isNotEmpty() && freeQty > 0) {
                val freeNames = freeItems.joinToString(", ") { it.name }
                parts += "$freeQty gratis aus $freeNames"
            }
            val amt = amount
            if (amt != null && amt > 0.001) {
                parts += "Guthaben CHF ${BonJSON.chf(amt)}"
            }
            return parts.joinToString(" · ")
        }

    companion object {
        fun parse(dict: JSONObject): BonTypeModel? {
            val id = BonJSON.intVal(dict.value("id"))
            // A non-positive id rejects the whole type, whereas a missing name only falls back to
            // "Bon".
            if (id <= 0) return null
            val name = BonJSON.trimmedOrNil(dict.value("name")) ?: "Bon"
            val menuItems =
                dictListOrNull(dict.value("menu_items")).orEmpty().mapNotNull { m ->
                    val itemId = BonJSON.intVal(m.value("item_id"))
                    // Menu entries without a positive item_id are skipped individually.
                    if (itemId <= 0) return@mapNotNull null
                    MenuItem(
                        itemId = itemId,
                        name = BonJSON.trimmedOrNil(m.value("name")) ?: "Artikel",
                        qty = maxOf(1, BonJSON.intVal(m.value("qty"))),
                    )
                }
            val freeItems =
                anyListOrNull(dict.value("free_items")).orEmpty().mapNotNull { entry ->
                    when (entry) {
                        is JSONObject -> {
                            val itemId = BonJSON.intVal(entry.value("item_id"))
                            if (itemId <= 0) return@mapNotNull null
                            FreeItem(itemId, BonJSON.trimmedOrNil(entry.value("name")) ?: "Artikel")
                        }
                        else -> {
                            val itemId = BonJSON.intVal(entry)
                            if (itemId <= 0) return@mapNotNull null
                            FreeItem(itemId, "Artikel $itemId")
                        }
                    }
                }
            // Amounts up to 0.001 become null, so tiny leftovers do not count as credit.
            val amount = BonJSON.optDouble(dict.value("amount"))?.takeIf { it > 0.001 }
            // A non-positive quantity_total becomes null, which means unlimited.
            val quantityTotal = BonJSON.optInt(dict.value("quantity_total"))?.takeIf { it > 0 }
            return BonTypeModel(
                id = id,
                name = name,
                description = BonJSON.trimmedOrNil(dict.value("description")),
                color = BonJSON.trimmedOrNil(dict.value("color")),
                menuItems = menuItems,
                freeItems = freeItems,
                freeQty = maxOf(0, BonJSON.intVal(dict.value("free_qty"))),
                amount = amount,
                quantityTotal = quantityTotal,
                quantityUsed = maxOf(0, BonJSON.intVal(dict.value("quantity_used"))),
                requiresHelperName = BonJSON.boolVal(dict.value("require_helper_name")),
            )
        }
    }
}
