package ch.dranera.taporder

/**
 * A single recent sale — summary meta-data for display plus the [saleToken]
 * identifying the sale.
 */
data class RecentSale(
    val saleToken: String,
    val url: String,
    val qty: Int,
    val total: Double,
    val currency: String,
    val sent: Boolean,
    val email: String,
    /** Masked version of [email]; defaults to [maskEmail] of it. */
    val emailMasked: String = maskEmail(email),
    val sessionLabel: String,
    val createdAt: String,
    val paymentMethod: String,
) {
    /** Stable identity, same as [saleToken]. */
    val id: String
        get() = saleToken

    companion object {
        /**
         * Masks an e-mail address, keeping only the first local character and the
         * last domain label. Produces e.g. `p•••@•••.com`.
         */
        fun maskEmail(email: String): String {
            val trimmed = email.trim()
            if (trimmed.isEmpty()) return ""
            val at = trimmed.lastIndexOf('@')
            // No '@' or a leading '@' keeps only the first character, e.g. "bob" gives "b•••" and
            // "@x.ch" gives "@•••".
            if (at <= 0) return trimmed.take(1) + "•••"
            val local  = trimmed.substring(0, at)
            val domain = trimmed.substring(at + 1)
            val firstLocal = local.take(1)
            val tld = if ("." in domain)
                domain.split(".").filter { it.isNotEmpty() }.lastOrNull()
                    ?.takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""
            else ""
            return "$firstLocal•••@•••$tld"
        }
    }
}
