/*
 * Lists the two drag axes, horizontal and vertical, as enum values.
 */
package ch.dranera.taporder

enum class DragAxis { horizontal, vertical }
