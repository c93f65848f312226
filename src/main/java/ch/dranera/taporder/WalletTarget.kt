package ch.dranera.taporder

/** Where a top-up goes: an existing wallet card by code, or a new card. */
sealed class WalletTarget {
    data class Existing(val code: String) : WalletTarget()
    /**
     * Name and email may both be null; neither is required here.
     */
    data class New(val name: String?, val email: String?) : WalletTarget()
}
