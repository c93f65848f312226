package ch.dranera.taporder

/**
 * Only one state holds at a time. Failed's action may be null, unlike Working and Succeeded.
 */
sealed class StandLayoutCommandState {
    object Idle : StandLayoutCommandState()
    data class Working(
        /** client_ref of the in-flight command. */
        val clientRef: String,
        val action: StandLayoutAction
    ) : StandLayoutCommandState()

    data class Succeeded(
        val action: StandLayoutAction,
        val pageId: Int?,
        val itemId: Int?,
        /** Items moved to the unplaced list. */
        val movedToUnplaced: List<Int>
    ) : StandLayoutCommandState()

    /** A failed command with its error code and the text to show. */
    data class Failed(
        val action: StandLayoutAction?,
        val code: String?,
        val message: String
    ) : StandLayoutCommandState()

    /**
     * True only for Working. Idle, Succeeded and Failed all report false.
     */
    val isWorking: Boolean
        get() = this is Working
}
