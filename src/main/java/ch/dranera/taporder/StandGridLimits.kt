/*
 * Parses raw grid column and row counts, keeping them only if they fall in 1..8 columns or 1..10
 * rows, else null.
 */
package ch.dranera.taporder

object StandGridLimits {
    val columnsRange: IntRange = 1..8
    val rowsRange: IntRange = 1..10
    const val pageNameMax: Int = 60

    fun columns(raw: Any?): Int? = BonJSON.optInt(raw)?.takeIf { it in columnsRange }

    fun rows(raw: Any?): Int? = BonJSON.optInt(raw)?.takeIf { it in rowsRange }
}
