/*
 * Order age verification parsed from JSON: required when level exceeds zero, missing until
 * confirmed.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

/** Altersverifikation einer Bestellung. */
data class OrderAgeCheck(
    val level: Int? = null,
    val confirmed: Boolean = false,
    val byName: String? = null,
    val at: Date? = null,
) {
    /**
     * A null level counts as 0.
     */
    val isRequired: Boolean
        get() = (level ?: 0) > 0

    val isMissing: Boolean
        get() = isRequired && !confirmed

    companion object {
        /**
         * Date parsing is delegated to the caller's parseDate.
         */
        fun parse(raw: Any?, parseDate: (Any?) -> Date?): OrderAgeCheck? {
            // Input that is not a JSONObject yields null.
            val dict = raw as? JSONObject ?: return null
            val level = BonJSON.optInt(dict.value("level"))
            // Non-positive levels become null, so level 0 gives isRequired false.
            return OrderAgeCheck(
                level = level?.takeIf { it > 0 },
                confirmed = BonJSON.boolVal(dict.value("confirmed")),
                byName = BonJSON.trimmedOrNil(dict.value("by_name")),
                at = parseDate(dict.value("at")),
            )
        }
    }
}
