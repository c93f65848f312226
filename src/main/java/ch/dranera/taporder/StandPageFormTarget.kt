package ch.dranera.taporder

private data class StandPageFormTarget(
    val page: StandLayoutPage?,
    val id: Long = System.nanoTime()
)
