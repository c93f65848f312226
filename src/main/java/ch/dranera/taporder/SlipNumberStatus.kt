/*
 * Holds whether one slip number is available, plus an optional reason and message.
 */
package ch.dranera.taporder

data class SlipNumberStatus(
    val number: Int,
    val available: Boolean,
    val reason: String?,
    val message: String?
)
