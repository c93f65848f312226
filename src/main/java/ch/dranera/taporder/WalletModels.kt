package ch.dranera.taporder

import org.json.JSONArray
import org.json.JSONObject

/// Liste von JSON-Objekten; `null`, sobald `raw` kein Array ist oder ein
/// Element kein JSON-Objekt ist.
internal fun walletDictListOrNull(raw: Any?): List<JSONObject>? {
    val array = raw as? JSONArray ?: return null
    val list = ArrayList<JSONObject>(array.length())
    for (i in 0 until array.length()) {
        // One element that is not an object rejects the whole list instead of being skipped.
        val item = array.opt(i) as? JSONObject ?: return null
        list.add(item)
    }
    return list
}

/// Liste beliebiger Werte; `JSONObject.NULL` wird zu `null`.
internal fun walletAnyListOrNull(raw: Any?): List<Any?>? {
    val array = raw as? JSONArray ?: return null
    val list = ArrayList<Any?>(array.length())
    for (i in 0 until array.length()) {
        val item = array.opt(i)
        // JSON null becomes a Kotlin null, so callers only need a null check.
        list.add(if (item == null || item == JSONObject.NULL) null else item)
    }
    return list
}

/// Rohwert zum Schlüssel oder `null`, wenn der Schlüssel fehlt.
internal fun JSONObject.walletRaw(key: String): Any? = if (has(key)) opt(key) else null
@JvmName("walletRawOf")
internal fun walletRaw(dict: JSONObject, key: String): Any? = dict.walletRaw(key)
