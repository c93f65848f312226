package ch.dranera.taporder

import ch.dranera.taporder.core.value
import org.json.JSONObject

data class ShiftStartHint(val text: String) {
    companion object {
        /** Null unless [raw] is a JSON object with a non-blank "text". */
        fun parse(raw: Any?): ShiftStartHint? {
            // Any non-object input, including null, returns null instead of throwing.
            val o = raw as? JSONObject ?: return null
            val text = BonJSON.trimmedOrNil(value(o, "text")) ?: return null
            return ShiftStartHint(text)
        }
    }
}
