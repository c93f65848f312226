/*
 * Models one stand item read from a JSON object and derives the values shown for it. parse reads
 * each field through the BonJSON and StandJSON helpers, rejects objects without a positive
 * item_id, and treats a missing active flag as true. parseList applies parse to an array and drops
 * the rejects. A null stock means unlimited stock; withStock recomputes sold from stockAdded
 * whenever stock changes. stockSummary, labels and allergenList build the German display strings,
 * and sortedForList orders items for listing.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

data class StandItemModel(
    val itemId: Int,
    val name: String,
    val price: Double,
    val stock: Int?,
    val stockAdded: Int,
    val sold: Int,
    val active: Boolean,
    val allergens: String,
    val isVegan: Boolean,
    val isVegetarian: Boolean,
    val minAge16: Boolean,
    val minAge18: Boolean,
    val imagePath: String?,
    val imageURL: String?,
    val descriptionText: String,
    val itemNumber: String?,
    val createdByName: String?,
    val createdAt: Date?,
    /** Ausgabestelle. */
    val orderPoint: Int = -1
) {
    val id: Int get() = itemId

    fun withStock(newStock: Int?): StandItemModel {
        // Sold is stockAdded minus the non-negative new stock, clamped to 0..stockAdded: with
        // stockAdded 20, newStock 7 gives 13, -3 gives 20 and 25 gives 0. With null stock or no
        // stockAdded, the old sold value is kept.
        val sold = if (newStock != null && stockAdded > 0) {
            min(stockAdded, max(0, stockAdded - max(0, newStock)))
        } else {
            this.sold
        }
        return copy(stock = newStock, sold = sold)
    }

    val isUnlimited: Boolean get() = stock == null
    /**
     * Negative stock counts as sold out, the same as zero.
     */
    val isSoldOut: Boolean get() = stock != null && stock <= 0

    val remaining: Int?
        get() = stock?.let { max(0, it) }

    val stockSummary: String
        get() {
            val r = remaining
            if (r != null) {
                // The total never falls below sold plus remaining, so it stays consistent when
                // stockAdded is 0 or too low: sold 5, remaining 3 and stockAdded 0 give "5 von 8
                // verkauft · 3 übrig".
                val baseline = max(stockAdded, sold + r)
                val rest = if (r == 0) "ausverkauft" else "$r übrig"
                return "$sold von $baseline verkauft · $rest"
            }
            return "$sold verkauft · unbegrenzt"
        }

    val labels: List<String>
        get() {
            val result = mutableListOf<String>()
            // Vegan outranks vegetarian and 18 outranks 16, so at most one diet label and one age
            // label appear.
            if (isVegan) result.add("vegan") else if (isVegetarian) result.add("vegetarisch")
            if (minAge18) result.add("ab 18") else if (minAge16) result.add("ab 16")
            return result
        }

    val allergenList: List<String>
        get() = StandAllergens.parts(allergens)

    companion object {
        fun parse(raw: Any?): StandItemModel? {
            val j = raw as? JSONObject ?: return null
            val itemId = BonJSON.intVal(j.value("item_id"))
            // parseList relies on this null return to drop entries without a positive id.
            if (itemId <= 0) return null
            val stock = BonJSON.optInt(j.value("stock"))
            // Only a missing active value defaults to true; a present value goes through boolVal.
            val active = j.value("active")?.let { BonJSON.boolVal(it) } ?: true
            return StandItemModel(
                itemId = itemId,
                name = BonJSON.trimmedOrNil(j.value("name")) ?: "",
                price = BonJSON.doubleVal(j.value("price")),
                stock = stock,
                stockAdded = max(0, BonJSON.intVal(j.value("stock_added"))),
                sold = max(0, BonJSON.intVal(j.value("sold"))),
                active = active,
                allergens = BonJSON.trimmedOrNil(j.value("allergens")) ?: "",
                isVegan = BonJSON.boolVal(j.value("is_vegan")),
                isVegetarian = BonJSON.boolVal(j.value("is_vegetarian")),
                minAge16 = BonJSON.boolVal(j.value("min_age_16")),
                minAge18 = BonJSON.boolVal(j.value("min_age_18")),
                imagePath = BonJSON.trimmedOrNil(j.value("image_path")),
                imageURL = StandJSON.httpsUrl(j.value("image_url")),
                descriptionText = BonJSON.trimmedOrNil(j.value("description")) ?: "",
                itemNumber = BonJSON.trimmedOrNil(j.value("item_number")),
                createdByName = BonJSON.trimmedOrNil(j.value("created_by_name")),
                createdAt = StandJSON.date(j.value("created_at")),
                orderPoint = StandOutputPoint.parseOrderPoint(if (j.has("order_point")) j.opt("order_point") else null)
            )
        }

        fun parseList(raw: Any?): List<StandItemModel> {
            val arr = raw as? JSONArray ?: return emptyList()
            return arr.anyList().mapNotNull { parse(it) }
        }

        // false sorts before true, so negating active puts active items first, each group ordered
        // by ascending itemId.
        fun sortedForList(list: List<StandItemModel>): List<StandItemModel> =
            list.sortedWith(compareBy({ !it.active }, { it.itemId }))
    }
}
