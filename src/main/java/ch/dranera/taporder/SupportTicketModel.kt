/*
 * Support ticket with mutable visibility and ownership flags.
 */
package ch.dranera.taporder

import java.util.Date

data class SupportTicketModel(
    val id: Int,
    val subject: String,
    val status: String,
    val createdAt: Date?,
    val updatedAt: Date?,
    var visibility: String = "general",   // general | internal
    var isOwn: Boolean = true,
) {
    /**
     * Case-sensitive exact match; every other visibility reads as not internal.
     */
    val isInternal: Boolean get() = visibility == "internal"
}
