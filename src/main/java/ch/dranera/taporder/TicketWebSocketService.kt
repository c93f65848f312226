package ch.dranera.taporder

import org.json.JSONObject

/** Entfernt Tabs und Leerzeichen-Separatoren (auch geschützte Leerzeichen) an beiden Enden. */
private fun String.trimWhitespaces(): String =
    trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }

/** Liest einen JSON-Wert als Boolean; Zahlen 0 und 1 gelten als false/true. */
private fun asBool(v: Any?): Boolean? {
    // org.json uses JSONObject.NULL for JSON null, which is distinct from a Kotlin null, so both
    // are checked.
    if (v != null && v != JSONObject.NULL) {
        if (v is Boolean) return v
        if (v is Number) {
            val d = v.toDouble()
            // Only exactly 0 or 1 count; values like 2 or 0.5 return null.
            if (d == 0.0) return false
            if (d == 1.0) return true
        }
    }
    return null
}

/** Liest einen JSON-Wert als Zahl; Booleans werden zu 1.0/0.0. */
private fun asNumber(v: Any?): Double? {
    if (v != null && v != JSONObject.NULL) {
        if (v is Number) return v.toDouble()
        if (v is Boolean) return if (v) 1.0 else 0.0
    }
    return null
}
