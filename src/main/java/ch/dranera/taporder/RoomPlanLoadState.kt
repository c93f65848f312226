/*
 * Models room plan loading as idle, loading, loaded or failed with a message.
 */
package ch.dranera.taporder

sealed class RoomPlanLoadState {
    object Idle : RoomPlanLoadState()
    object Loading : RoomPlanLoadState()
    object Loaded : RoomPlanLoadState()
    data class Failed(val message: String) : RoomPlanLoadState()
}
