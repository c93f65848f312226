/*
 * Defines the two stock modes, add and set, each carrying its matching raw string.
 */
package ch.dranera.taporder

enum class StandStockMode(val rawValue: String) {
    add("add"),
    set("set"),
}
