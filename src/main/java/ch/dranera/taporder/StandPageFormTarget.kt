/*
 * Pairs an optional page with a nanoTime id, so equal pages stay distinct.
 */
package ch.dranera.taporder

internal data class StandPageFormTarget(
    val page: StandLayoutPage?,
    val id: Long = System.nanoTime()
)
