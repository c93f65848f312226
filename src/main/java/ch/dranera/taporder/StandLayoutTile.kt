/*
 * Parses one layout tile from a JSON object and rejects anything that is not an object.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

data class StandLayoutTile(
    val itemId: Int,
    val gridPosition: Int,
    val outsideGrid: Boolean
) {
    companion object {
        fun parse(raw: Any?): StandLayoutTile? {
            val o = raw as? JSONObject ?: return null
            val itemId = BonJSON.intVal(value(o, "item_id"))
            // A zero or negative item_id yields null instead of a tile, while the other fields are
            // taken as read without checks.
            if (itemId <= 0) return null
            return StandLayoutTile(
                itemId = itemId,
                gridPosition = BonJSON.intVal(value(o, "grid_position")),
                outsideGrid = BonJSON.boolVal(value(o, "outside_grid"))
            )
        }
    }
}
