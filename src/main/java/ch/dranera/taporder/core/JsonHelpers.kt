/*
 * Coerces loosely typed values read from org.json into Kotlin types. Each function treats null and
 * JSONObject.NULL as absent. Each accepts the numeric or textual forms it knows, and returns null
 * (or false for booleans) for anything it cannot convert, instead of throwing.
 */
package ch.dranera.taporder.core

import kotlin.math.floor

import org.json.JSONArray
import org.json.JSONObject

object JsonHelpers {
    /**
     * Fractions are cut toward zero: "3.9" fails toIntOrNull, then parses as 3.9 and yields 3. The
     * value true yields 1.
     */
    fun intValue(any: Any?): Int? = when (any) {
        null, JSONObject.NULL -> null
        is Int -> any
        is Long -> any.toInt()
        is Double -> any.toInt()
        is Float -> any.toInt()
        is Number -> any.toInt()
        is Boolean -> if (any) 1 else 0
        is String -> any.trim().toIntOrNull() ?: any.trim().toDoubleOrNull()?.toInt()
        else -> null
    }

    fun longValue(any: Any?): Long? = when (any) {
        null, JSONObject.NULL -> null
        is Number -> any.toLong()
        is String -> any.trim().toLongOrNull() ?: any.trim().toDoubleOrNull()?.toLong()
        else -> null
    }

    /**
     * Commas become dots before parsing, so "2,5" yields 2.5, while "1,234.5" turns into "1.234.5"
     * and yields null.
     */
    fun doubleValue(any: Any?): Double? = when (any) {
        null, JSONObject.NULL -> null
        is Number -> any.toDouble()
        is Boolean -> if (any) 1.0 else 0.0
        is String -> any.trim().replace(",", ".").toDoubleOrNull()
        else -> null
    }

    /**
     * Never null: missing or unrecognised values count as false. Strings match after trim and
     * lowercasing, so " YES " is true and "2" is false. A number goes through toInt first, so 0.5
     * becomes 0 and is false.
     */
    fun boolValue(any: Any?): Boolean = when (any) {
        null, JSONObject.NULL -> false
        is Boolean -> any
        is Number -> any.toInt() != 0
        is String -> {
            val lowered = any.trim().lowercase()
            lowered == "1" || lowered == "true" || lowered == "yes" || lowered == "ja" || lowered == "on"
        }
        else -> false
    }

    fun stringValue(any: Any?): String? = when (any) {
        null, JSONObject.NULL -> null
        is String -> any
        else -> null
    }

    /**
     * Whole doubles lose their fraction, so 5.0 gives "5" and 5.5 gives "5.5". Infinity keeps its
     * toString text.
     */
    fun stringOrNumber(any: Any?): String? = when (any) {
        null, JSONObject.NULL -> null
        is String -> any
        is Int, is Long -> any.toString()
        is Double -> if (any.equals(floor(any)) && !any.isInfinite()) any.toLong().toString() else any.toString()
        is Number -> any.toString()
        is Boolean -> if (any) "1" else "0"
        else -> null
    }

    /**
     * Also parses JSON text held in a string, so "{\"a\":1}" yields an object. Malformed text
     * yields null.
     */
    fun dictValue(any: Any?): JSONObject? = when (any) {
        is JSONObject -> any
        is String -> try { JSONObject(any) } catch (e: Exception) { null }
        else -> null
    }

    fun arrayValue(any: Any?): JSONArray? = when (any) {
        is JSONArray -> any
        is String -> try { JSONArray(any) } catch (e: Exception) { null }
        else -> null
    }
}
