/*
 * Lists five gesture phases with lowercase names, so valueOf needs lowercase input.
 */
package ch.dranera.taporder

enum class RoomPlanGesturePhase {
    began,
    changed,
    ended,
    cancelled,
    failed,
}
