package ch.dranera.taporder

import java.util.Date

/// Ein Chat-Kontakt.
data class ChatPartnerModel(
    val id: String,
    var name: String? = null,
    val lastText: String,
    val lastMessageAt: Date?,
    val unread: Int,
)
