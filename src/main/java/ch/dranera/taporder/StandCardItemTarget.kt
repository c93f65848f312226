package ch.dranera.taporder

/**
 * A long-pressed article tile of the stand layout that is not a stand item; placedOnPageId and
 * position are null while it lies in the pool.
 */
internal data class StandCardItemTarget(
    val itemId: Int,
    val name: String,
    val placedOnPageId: Int?,
    val position: Int?
)
