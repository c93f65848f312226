package ch.dranera.taporder

/**
 * Kennzeichnung von Gast-Bestellungen.
 */
object GuestOrderLabel {
    /** Die Gast-Kennung als verkaufsrolle. */
    const val saleRole = "gast"
    /** Badge-Text neben dem Icon. */
    const val badgeText = "Gast"
    /** SF-Symbol des Badges. */
    const val badgeSymbol = "person.crop.circle.badge.checkmark"
    /** account-Präfix von Gast-Konten. */
    const val accountPrefix = "guest:"
    /** Namens-Präfix von Gast-Bestellungen. */
    const val namePrefix = "Gast ·"

    /**
     * Erkennung einer Gast-Bestellung:
     * verkaufsrolle == "gast", ODER Gast-Präfix am Account, ODER das
     * Präfix "Gast ·" am Namen.
     */
    fun isGuest(saleRole: String?, account: String?, name: String?): Boolean {
        // Null counts as empty, and role and account are compared trimmed and lowercased, so "
        // GAST " matches.
        val role = (saleRole ?: "").trim().lowercase()
        if (role == GuestOrderLabel.saleRole) return true
        val acct = (account ?: "").trim().lowercase()
        if (acct.startsWith(accountPrefix)) return true
        // Unlike role and account, the name check is case-sensitive: only trimmed, not lowercased,
        // so "gast ·" is not a match.
        return (name ?: "").trim().startsWith(namePrefix)
    }
}
