/*
 * Describes one placed room plan element by type, position, size, rotation and labels. For chairs
 * it derives a key from uid, id or rounded coordinates.
 */
package ch.dranera.taporder

import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate

data class RoomPlanElement(
    val type: String,
    val uid: String?,
    val id: String?,
    val x: Double,
    val y: Double,
    val width: Double,
    val depth: Double,
    val rotation: Double,
    val tableNumber: String?,
    val customLabel: String?,
    val color: String?,
    val groupId: String?,
    val shape: String?,
    val subtype: String?,
    val doorOpen: String?,
    val doorHinge: String?,
    val index: Int,
) {
    // Falls back to a position-based key when neither uid nor id is set
    val chairKey: String
        get() = uid?.takeIf { it.isNotEmpty() }
            ?: id?.takeIf { it.isNotEmpty() }
            ?: "${roundedAwayFromZero(x * 10.0).toInt()}_${roundedAwayFromZero(y * 10.0).toInt()}"

    private companion object {
        // Rounds halves away from zero (e.g. -0.5 -> -1)
        fun roundedAwayFromZero(v: Double): Double {
            // Example: x = 1.25 and y = -0.75 scale to 12.5 and -7.5, which round to 13 and -8, so
            // the key is "13_-8".
            val truncated = truncate(v)
            return if (abs(v - truncated) >= 0.5) truncated + sign(v) else truncated
        }
    }
}
