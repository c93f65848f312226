/*
 * Turns a free search string into optional table and seat filters plus leftover words. parse
 * lowercases the text, splits it on whitespace, commas, semicolons and colons, and walks the
 * tokens once. Each token is read as a glued keyword and number, a keyword taking the next token,
 * a table-seat pair, or a plain word. A later table or seat value replaces an earlier one.
 */
package ch.dranera.taporder

import java.util.Locale

/**
 * Zerlegt einen freien Suchtext in strukturierte Filter (Tisch, Sitzplatz) und
 * normale Wörter. Unterstützt Kurzformen wie "1-2", "1/2", "tisch1", "platz2",
 * "sitz2" sowie "Tisch 1", "t 1", "Platz 2", "Sitz 2", "p 2".
 */
data class TicketSearchQuery(
    val table: String?,
    val seat: String?,
    val words: List<String>
) {
    val isEmpty: Boolean get() = table == null && seat == null && words.isEmpty()

    companion object {
        private val tableWords = setOf("tisch", "t", "table")
        private val seatWords = setOf("platz", "sitz", "sitzplatz", "p", "seat")
        private val pairRegex = Regex("^([0-9a-z]+)[-/]([0-9]+)$")

        fun parse(raw: String): TicketSearchQuery {
            val tokens = raw.lowercase(Locale.ROOT)
                .split(Regex("[\\s,;:]+"))
                .filter { it.isNotEmpty() }
            var table: String? = null
            var seat: String? = null
            val words = mutableListOf<String>()
            var i = 0
            while (i < tokens.size) {
                val token = tokens[i]
                val next = tokens.getOrNull(i + 1)
                // Only these three long keywords can be glued to digits, so "tisch3" sets the
                // table but "t3" stays a word.
                val compact = Regex("^(tisch|platz|sitz)([0-9]+)$").find(token)
                when {
                    compact != null -> {
                        if (compact.groupValues[1] == "tisch") table = compact.groupValues[2]
                        else seat = compact.groupValues[2]
                    }
                    // keyword followed by its value consumes the next token as well
                    token in tableWords && next != null -> { table = next; i++ }
                    // A keyword that is the last token has no value, so it falls through to the
                    // plain words.
                    token in seatWords && next != null -> { seat = next; i++ }
                    token.matches(pairRegex) && token.any { it.isDigit() } -> {
                        val match = pairRegex.find(token)!!
                        // The table part may contain letters, so "b4-2" gives table b4 and seat 2.
                        table = match.groupValues[1]
                        seat = match.groupValues[2]
                    }
                    else -> words += token
                }
                i++
            }
            return TicketSearchQuery(table, seat, words)
        }
    }
}
