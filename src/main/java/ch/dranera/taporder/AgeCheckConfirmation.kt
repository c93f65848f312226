/*
 * Holds a confirmed age level and builds a fresh payload on each access, with "confirmed" always
 * true.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.jsonOf
import org.json.JSONObject

/** Ergebnis einer bestätigten Altersprüfung. */
public data class AgeCheckConfirmation(public val level: Int) {
    public val payload: JSONObject get() = jsonOf("level" to level, "confirmed" to true)
}
