package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import org.json.JSONArray

/**
 * JSON-Hilfen für Tisch-Daten.
 */
object TableJSON {
    /** Extrahiert positive Integer-IDs aus einem JSONArray, Iterable oder Array und filtert Duplikate. */
    fun intList(raw: Any?): List<Int> {
        // Any other input type, including null, yields an empty list.
        val arr: List<Any?> = when (raw) {
            is JSONArray -> raw.anyList()
            is Iterable<*> -> raw.toList()
            is Array<*> -> raw.toList()
            else -> return emptyList()
        }
        val out = mutableListOf<Int>()
        val seen = mutableSetOf<Int>()
        for (item in arr) {
            val n = BonJSON.intVal(item)
            // Only positive IDs are kept, and the first occurrence wins, so deduplication keeps
            // the input order.
            if (n > 0 && !seen.contains(n)) {
                seen.add(n)
                out.add(n)
            }
        }
        return out
    }

    /** Normalisiert den Tisch-Nummern-Wert: trim + ggf. nur den Teil nach dem letzten `|` behalten. */
    fun normalizedTableNumber(raw: String?): String {
        val s = (raw ?: "").trim()
        val idx = s.lastIndexOf('|')
        // Example: " 4 | 12 " gives "12"; null or blank input gives an empty string.
        return if (idx < 0) s else s.substring(idx + 1).trim()
    }
}
