package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import org.json.JSONArray
import org.json.JSONObject
import java.text.BreakIterator

/** Liste von JSON-Objekten; null, wenn kein Array vorliegt oder ein Element kein JSONObject ist. */
internal fun dictListOrNull(raw: Any?): List<JSONObject>? {
    val array = raw as? JSONArray ?: return null
    val list = ArrayList<JSONObject>(array.length())
    for (i in 0 until array.length()) {
        // One non-object element discards the whole list instead of being skipped.
        list.add(array.opt(i) as? JSONObject ?: return null)
    }
    return list
}

internal fun anyListOrNull(raw: Any?): List<Any?>? = (raw as? JSONArray)?.anyList()

/** Entfernt Tabs und Leerzeichen der Unicode-Kategorie Zs (inkl. NBSP) an beiden Enden. */
internal fun trimWhitespaces(s: String): String =
    s.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }

/** Die ersten [maxCount] Grapheme von [s]. */
internal fun graphemePrefix(s: String, maxCount: Int): String {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var end = iterator.first()
    var next = iterator.next()
    var count = 0
    // Counts grapheme clusters, not chars. A maxCount of zero or less gives an empty string, and a
    // shorter string is returned whole.
    while (next != BreakIterator.DONE && count < maxCount) {
        count++
        end = next
        next = iterator.next()
    }
    return s.substring(0, end)
}
