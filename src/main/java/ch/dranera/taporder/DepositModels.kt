/*
 * Helpers that copy org.json arrays into Kotlin lists, and that cut strings to a count of
 * user-perceived characters.
 */
package ch.dranera.taporder

import java.text.BreakIterator

import org.json.JSONArray
import org.json.JSONObject

/** Defensive JSON-Objektliste; `null`, sobald ein Eintrag kein Objekt ist. */
internal fun depositDictListOrNull(raw: Any?): List<JSONObject>? {
    val arr = raw as? JSONArray ?: return null
    val out = ArrayList<JSONObject>(arr.length())
    for (i in 0 until arr.length()) {
        // One entry that is not an object makes the whole result null, rather than a shorter list.
        out.add(arr.opt(i) as? JSONObject ?: return null)
    }
    return out
}

/** JSON-Array als Liste; `JSONObject.NULL` wird zu `null`. */
internal fun depositAnyListOrNull(raw: Any?): List<Any?>? {
    val arr = raw as? JSONArray ?: return null
    val out = ArrayList<Any?>(arr.length())
    for (i in 0 until arr.length()) {
        val v = arr.opt(i)
        // Unlike the object list, mixed entry types are kept as they are.
        out.add(if (v == null || v == JSONObject.NULL) null else v)
    }
    return out
}

/** Die ersten `maxCount` Zeichen (Grapheme) von `s`. */
fun depositPrefix(s: String, maxCount: Int): String {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(s)
    var end = iterator.first()
    var next = iterator.next()
    var count = 0
    // Each step moves to the next character boundary. maxCount 0 or below gives an empty string,
    // and a string with fewer graphemes than maxCount is returned whole.
    while (next != BreakIterator.DONE && count < maxCount) {
        count++
        end = next
        next = iterator.next()
    }
    // end is always a boundary, so a base letter and its combining marks are never split.
    return s.substring(0, end)
}
