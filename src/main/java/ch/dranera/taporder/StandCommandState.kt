package ch.dranera.taporder

/** The stand commands whose answers are tracked separately. */
enum class StandCommandKind { save, stock, visibility }

/** State of one stand command (save an item, change its stock or its visibility). */
sealed class StandCommandState {
    object Idle : StandCommandState()
    data class Working(val clientRef: String) : StandCommandState()
    data class Succeeded(val itemId: Int, val item: StandItemModel?) : StandCommandState()
    data class Failed(val code: String?, val message: String) : StandCommandState()

    fun isWorking(): Boolean = this is Working

    companion object {
        /** [Idle] typed as the sealed class, as initial value of a state holder. */
        val IDLE: StandCommandState = Idle
    }
}
