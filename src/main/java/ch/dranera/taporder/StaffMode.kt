/*
 * Enumerates staff modes, each mapped to a capitalized display title and a flag for ticket scanner
 * use.
 */
package ch.dranera.taporder

enum class StaffMode {
    abendkasse,
    service,
    ausgabe,
    bar,
    kasse,
    stand;

    val title: String
        get() = when (this) {
            abendkasse -> "Abendkasse"
            service -> "Service"
            ausgabe -> "Ausgabe"
            bar -> "Bar"
            kasse -> "Kasse"
            stand -> "Stand"
        }

    /**
     * True for abendkasse alone.
     */
    val usesTicketScanner: Boolean
        get() = this == abendkasse
}
