/*
 * One support message; author account and name are mutable, defaulting to null.
 */
package ch.dranera.taporder

import java.util.Date

data class SupportMessageModel(
    val id: Int,
    val sender: String,
    var authorAccount: String? = null,
    var authorName: String? = null,
    val message: String,
    val createdAt: Date?,
)
