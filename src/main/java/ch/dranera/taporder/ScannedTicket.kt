/*
 * Holds the result of one scan: either a ticket with seat, event and validity data, or a wallet
 * card marked only by a non-empty wallet code. Derived properties merge the two flags into one
 * standing and pick the tokens that may be redeemed, falling back to the ticket's own number when
 * no grouped token is valid.
 */
package ch.dranera.taporder

import java.util.Date
import java.util.UUID

/**
 * id and timestamp default to a fresh random UUID and the current time, so two entries built
 * separately from the same data are not equal.
 */
data class ScannedTicket(
    val ticketNumber  : String,
    val orderDetails  : String,
    val seatRow       : String?,
    val seatNumber    : String?,
    val seatUID       : String?,
    val eventName     : String?,
    val sessionRef    : String?,
    val firstName     : String,
    val lastName      : String,
    val variant       : String,
    val price         : Double?,
    val roomPlanSeats : List<RoomPlanSeat>,
    val roomPlan      : RoomPlanData?,
    val validFrom     : Date?,
    val validUntil    : Date?,
    val eventStart    : Date?,
    val eventEnd      : Date?,
    val isValid       : Boolean,
    val isScanned     : Boolean,
    val group         : List<GroupedTicket>,
    val id            : String  = UUID.randomUUID().toString(),
    val timestamp     : Date    = Date(),
    /** Nicht leer → Wertkarte statt Ticket. */
    val walletCode    : String? = null,
) {
    val isWalletCard: Boolean get() = !walletCode.isNullOrEmpty()
    enum class Standing { valid, alreadyScanned, invalid }

    /**
     * isValid is checked first, so a ticket with both flags true counts as valid; only a ticket
     * with neither flag ends as invalid.
     */
    val standing: Standing get() = when {
        isValid   -> Standing.valid
        isScanned -> Standing.alreadyScanned
        else      -> Standing.invalid
    }

    // Gültige Gruppen-Tokens; ohne solche das eigene Ticket, falls gültig.
    val redeemableTokens: List<String>
        get() = group.filter { it.isValid }.map { it.token }
            .ifEmpty { if (isValid) listOf(ticketNumber) else emptyList() }

    /**
     * A wallet entry has isValid false and an empty group, so its standing is invalid and its
     * redeemableTokens list is empty.
     */
    companion object {
        /** Erzeugt einen Wertkarte-Eintrag. */
        fun walletCard(code: String, eventName: String? = null) = ScannedTicket(
            ticketNumber  = "",
            orderDetails  = "Wertkarte – bitte im Abschnitt Wertkarte scannen",
            seatRow       = null, seatNumber    = null, seatUID = null,
            eventName     = eventName, sessionRef    = null,
            firstName     = "", lastName = "", variant   = "",
            price         = null,
            roomPlanSeats = emptyList(), roomPlan = null,
            validFrom     = null, validUntil  = null,
            eventStart    = null, eventEnd    = null,
            isValid       = false, isScanned  = false, group = emptyList(),
            walletCode    = code,
        )
    }
}
