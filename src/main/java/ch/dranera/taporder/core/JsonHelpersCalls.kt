package ch.dranera.taporder.core

import org.json.JSONArray
import org.json.JSONObject

// The helpers of JsonHelpersKt called with the object or array as first argument, and `int`/`double`
// under the names `int_`/`double_`.

fun value(obj: JSONObject, key: String): Any? = obj.value(key)
fun string(obj: JSONObject, key: String): String? = obj.string(key)
fun array(obj: JSONObject, key: String): JSONArray? = obj.array(key)

@JvmName("intOf")
fun int_(obj: JSONObject, key: String): Int? = obj.int(key)
fun JSONObject.int_(key: String): Int? = int(key)
fun JSONObject.double_(key: String): Double? = double(key)
fun dicts(array: JSONArray?): List<JSONObject> = array.dicts()
fun anyList(array: JSONArray?): List<Any?> = array.anyList()
