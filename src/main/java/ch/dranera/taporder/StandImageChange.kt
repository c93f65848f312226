/*
 * Says how a save treats an item's image: leave it unchanged, clear it, or set a new path.
 */
package ch.dranera.taporder

sealed class StandImageChange {
    object Keep : StandImageChange()
    object Remove : StandImageChange()
    data class Set(val path: String) : StandImageChange()
}
