/*
 * Holds one ticket entry with seat, validity, scan, guest-name, variant and price data; the token
 * doubles as its identifier.
 */
package ch.dranera.taporder

/// Ein Ticket-Eintrag; die ID ist das Token.
data class GroupedTicket(
    val token: String,
    val seatUID: String?,
    val seatNumber: String?,
    val isValid: Boolean,
    val isScanned: Boolean,
    val isPrimary: Boolean,
    val firstName: String = "",
    val lastName: String = "",
    val variant: String = "",
    val price: Double? = null,
    val seatLabel: String = "",
    val tableNumber: String = ""
) {
    val id: String get() = token
    /**
     * Joins first and last name with one space and passes the result to trimWhitespaces; both
     * names default to empty strings.
     */
    val fullName: String get() = trimWhitespaces(firstName + " " + lastName)
}
