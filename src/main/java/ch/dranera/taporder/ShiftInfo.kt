/*
 * A named shift with optional from and to values.
 */
package ch.dranera.taporder

data class ShiftInfo(val name: String?, val from: String?, val to: String?)
