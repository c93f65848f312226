package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import org.json.JSONArray
import org.json.JSONObject

// Aufruf-Formen der core-Helfer, wie sie die Service-Dateien schreiben: dict(obj, key), dicts(array), anyList(array).
fun dict(obj: JSONObject, key: String): JSONObject? = obj.dict(key)

fun dicts(array: JSONArray?): List<JSONObject> = array.dicts()

fun anyList(array: JSONArray?): List<Any?> = array.anyList()
