/*
 * Builds one catalog item from a JSON object, rejecting objects that are not JSONObject or whose
 * id is not positive. The result feeds the id-keyed catalog of StandLayout.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

data class StandLayoutCatalogEntry(
    val itemId: Int,
    val name: String,
    val price: Double,
    val imageURL: String?,
    val color: String?,
    val isStandItem: Boolean,
    val active: Boolean
) {
    /**
     * Alias of itemId, so the entry can be identified by id.
     */
    val id: Int get() = itemId

    companion object {
        fun parse(raw: Any?): StandLayoutCatalogEntry? {
            val obj = raw as? JSONObject ?: return null
            val id = BonJSON.intVal(obj.value("item_id"))
            // Ids of zero or below mean no entry, and StandLayout.parse then drops it.
            if (id <= 0) return null
            // A missing name becomes an empty string. A missing active key defaults to true, while
            // stand_item always goes through boolVal.
            return StandLayoutCatalogEntry(
                itemId = id,
                name = BonJSON.trimmedOrNil(obj.value("name")).orEmpty(),
                price = BonJSON.doubleVal(obj.value("price")),
                imageURL = StandJSON.httpsUrl(obj.value("image_url")),
                color = BonJSON.trimmedOrNil(obj.value("color")),
                isStandItem = BonJSON.boolVal(obj.value("stand_item")),
                active = obj.value("active")?.let { BonJSON.boolVal(it) } ?: true
            )
        }
    }
}
