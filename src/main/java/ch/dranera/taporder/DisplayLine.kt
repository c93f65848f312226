/*
 * Writes display lines to JSON and reads them back, with fromJson returning null rather than a
 * partial line.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.int_
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import org.json.JSONObject

/** Anzeige-Zeile mit Name, Menge, optionalem Pfand-Label und optionaler Bemerkung. */
data class DisplayLine(
    val name: String,
    val quantity: Int,
    val depositLabel: String? = null,
    val comment: String? = null,
) {
    fun toJson(): JSONObject =
        jsonOf("name" to name, "quantity" to quantity, "depositLabel" to depositLabel, "comment" to comment)

    companion object {
        // A missing name or quantity aborts with null; a blank deposit label becomes null, while
        // comment is kept untrimmed.
        fun fromJson(json: JSONObject): DisplayLine? =
            DisplayLine(
                name = string(json, "name") ?: return null,
                quantity = int_(json, "quantity") ?: return null,
                depositLabel = string(json, "depositLabel")?.trim()?.takeIf { it.isNotEmpty() },
                comment = string(json, "comment"),
            )
    }
}
