package ch.dranera.taporder

/**
 * One assigned seat as a searchable row.
 * `haystack` builds the lowercased substring-match surface; `displayLine` the row subtitle shown
 * under the name. If `name` is empty, the display falls back to the seat/variant.
 */
data class TicketSearchEntry(
    val name: String,
    val variant: String,
    val table: String,
    val seat: String,
    val seatLabel: String,
) {
    val displayLine: String
        get() {
            val parts = ArrayList<String>()
            if (name.isNotEmpty()) parts.add(name)
            // The table is prefixed only if the label doesn't already contain it. Digits next to
            // the match don't count, so table "1" with label "12" still gets the prefix.
            if (seatLabel.isNotEmpty() && table.isNotEmpty() &&
                !Regex("(?<!\\d)" + Regex.escape(table) + "(?!\\d)").containsMatchIn(seatLabel)
            ) {
                parts.add("Tisch $table")
                parts.add(seatLabel)
            } else if (seatLabel.isNotEmpty()) {
                parts.add(seatLabel)
            } else {
                if (table.isNotEmpty()) parts.add("Tisch $table")
                if (seat.isNotEmpty()) parts.add("Platz $seat")
            }
            if (variant.isNotEmpty()) parts.add(variant)
            return parts.joinToString(" · ")
        }

    /**
     * Adds "tisch 4", "platz 2" and "4-2" forms so queries typed that way match. Empty fields only
     * add spaces.
     */
    val haystack: String
        get() = listOf(
            name,
            variant,
            seatLabel,
            if (table.isNotEmpty()) "tisch $table" else "",
            if (seat.isNotEmpty()) "platz $seat" else "",
            if (table.isNotEmpty() && seat.isNotEmpty()) "$table-$seat" else "",
        ).joinToString(" ").lowercase()
}
