/*
 * Holds an editable bon redemption and converts it to and from JSON: parseList builds drafts from
 * a server list, and payload turns drafts back into request objects. cleanHelperName is the single
 * normalisation used both for the payload and for helperNameOrNil. equals and hashCode ignore id,
 * so two drafts with the same bon, helper and name compare equal.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.value
import java.util.UUID
import org.json.JSONObject

/** Editierbarer Entwurf einer Bon-Einlösung (Helfername optional). */
data class BonRedemptionDraft(
    val bonId: Int,
    var helperName: String = "",
    var bonName: String? = null,
    var id: UUID = UUID.randomUUID(),
) {
    /**
     * Null when the cleaned name is empty; for example "\t \n" loses its control characters, trims
     * to "" and yields null.
     */
    val helperNameOrNil: String? get() = cleanHelperName(helperName).takeIf { it.isNotEmpty() }

    /** Gleichheit ohne [id]. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val draft = other as? BonRedemptionDraft ?: return false
        return bonId == draft.bonId && helperName == draft.helperName && bonName == draft.bonName
    }

    /**
     * Uses the same three fields as equals, so equal drafts with different ids get the same hash.
     */
    override fun hashCode(): Int = (bonId * 31 + helperName.hashCode()) * 31 + (bonName?.hashCode() ?: 0)

    companion object {
        fun cleanHelperName(raw: String): String {
            val builder = StringBuilder(raw.length)
            var i = 0
            // Steps by code point rather than by char, so surrogate pairs such as emoji stay
            // whole.
            while (i < raw.length) {
                val codePoint = raw.codePointAt(i)
                val type = Character.getType(codePoint)
                // Steuer- und Formatzeichen entfernen
                if (type != Character.CONTROL.toInt() && type != Character.FORMAT.toInt()) {
                    builder.appendCodePoint(codePoint)
                }
                i += Character.charCount(codePoint)
            }
            // Trimming happens after stripping, so "\tAnna\n" becomes "Anna" before it is passed
            // to graphemePrefix with 150.
            return graphemePrefix(builder.toString().trim(), 150)
        }

        // Sends the cleaned name, which is an empty string when none was given; bonName and id are
        // not sent.
        fun payloadEntry(draft: BonRedemptionDraft): JSONObject =
            jsonOf(
                "bon_id" to draft.bonId,
                "helper_name" to cleanHelperName(draft.helperName),
            )

        fun payload(drafts: List<BonRedemptionDraft>): List<JSONObject> =
            drafts.map { d -> payloadEntry(d) }

        fun parseList(raw: Any?): List<BonRedemptionDraft> {
            // A raw value that is not a list gives an empty list.
            val array = dictListOrNull(raw) ?: return emptyList()
            return array.mapNotNull { dict ->
                val bonId = BonJSON.intVal(dict.value("bon_id"))
                // Entries without a positive bon_id are dropped without failing the rest of the
                // list.
                if (bonId <= 0) return@mapNotNull null
                BonRedemptionDraft(
                    bonId = bonId,
                    helperName = BonJSON.trimmedOrNil(dict.value("helper_name")).orEmpty(),
                    bonName = BonJSON.trimmedOrNil(dict.value("name")) ?: BonJSON.trimmedOrNil(dict.value("bon_name")),
                )
            }
        }
    }
}
