/*
 * Typed readers for JSONObject fields and JSONArray entries, built on JsonHelpers, plus builders
 * that turn Kotlin values into org.json values. Every field reader goes through value(), so a
 * missing key and JSONObject.NULL both reach JsonHelpers as null. The builders leave null values
 * out of objects but keep them as JSONObject.NULL in arrays, so array positions survive.
 */
@file:JvmName("JsonHelpersKt")

package ch.dranera.taporder.core

import org.json.JSONArray
import org.json.JSONObject

// ===== JSONObject helpers =====

fun JSONObject.value(key: String): Any? =
    if (!has(key)) null else opt(key).let { if (it == null || it === JSONObject.NULL) null else it }

/**
 * A missing key, a null value and an unconvertible value all give null here; bool instead gives
 * false.
 */
fun JSONObject.int(key: String): Int? = JsonHelpers.intValue(value(key))
fun JSONObject.long(key: String): Long? = JsonHelpers.longValue(value(key))
fun JSONObject.double(key: String): Double? = JsonHelpers.doubleValue(value(key))
fun JSONObject.bool(key: String): Boolean = JsonHelpers.boolValue(value(key))
fun JSONObject.string(key: String): String? = JsonHelpers.stringValue(value(key))
fun JSONObject.stringOrNumber(key: String): String? = JsonHelpers.stringOrNumber(value(key))
fun JSONObject.dict(key: String): JSONObject? = JsonHelpers.dictValue(value(key))
fun JSONObject.array(key: String): JSONArray? = JsonHelpers.arrayValue(value(key))

/**
 * Entries that are not objects are skipped, so [{"a":1}, 2, null] gives a single object. A null
 * array gives an empty list.
 */
fun JSONArray?.dicts(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = ArrayList<JSONObject>(length())
    for (i in 0 until length()) {
        val item = opt(i)
        if (item is JSONObject) out.add(item)
    }
    return out
}

/**
 * JSONObject.NULL becomes Kotlin null in place, so the list always has the array's length.
 */
fun JSONArray?.anyList(): List<Any?> {
    if (this == null) return emptyList()
    val out = ArrayList<Any?>(length())
    for (i in 0 until length()) {
        val item = opt(i).takeIf { it !== JSONObject.NULL }
        out.add(item)
    }
    return out
}

/**
 * Entries that are not strings, numbers or booleans are dropped, so [1, "a", null, {}] gives ["1",
 * "a"].
 */
fun JSONArray?.stringList(): List<String> = anyList().mapNotNull { JsonHelpers.stringOrNumber(it) }
fun JSONArray?.intList(): List<Int> = anyList().mapNotNull { JsonHelpers.intValue(it) }

// ===== JSON-Bau =====

fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    // A null value leaves the key out entirely rather than writing JSON null.
    for ((k, v) in pairs) {
        if (v != null) o.put(k, toJsonValue(v))
    }
    return o
}

fun jsonArrayOf(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    for (it in items) a.put(if (it == null) JSONObject.NULL else toJsonValue(it))
    return a
}

/**
 * Recursive conversion: nested maps and collections are converted at every depth. Numbers other
 * than the listed scalars, such as Short, become Double. Map keys are stringified, and entries
 * with a null key or value are dropped.
 */
fun toJsonValue(v: Any): Any = when (v) {
    is JSONObject, is JSONArray, is String, is Boolean, is Int, is Long, is Double, is Float -> v
    is Number -> v.toDouble()
    is Map<*, *> -> JSONObject().apply {
        for ((k, value) in v) if (k != null && value != null) put(k.toString(), toJsonValue(value))
    }
    is Iterable<*> -> jsonArrayOf(v)
    is Array<*> -> jsonArrayOf(v.asIterable())
    else -> v.toString()
}
