/*
 * Press states the controller's timers check before firing haptics or callbacks.
 */
package ch.dranera.taporder

enum class CartPriceControlPhase {
    idle,
    pressing,
    completed,
    cancelled
}
