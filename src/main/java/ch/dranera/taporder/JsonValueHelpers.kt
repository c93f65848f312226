package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import org.json.JSONArray
import org.json.JSONObject

/** Betrag auf Rappen (2 Nachkommastellen) gerundet. */
fun round2(x: Double): Double = Math.round(x * 100.0) / 100.0

@JvmName("round2Receiver")
fun Double.round2(): Double = round2(this)

/** Der Wert als JSON-Objekt, sonst null. */
fun objectOrNull(raw: Any?): JSONObject? = raw as? JSONObject

/** Der Wert als JSON-Array, sonst null. */
fun arrayOrNull(raw: Any?): JSONArray? = raw as? JSONArray

@JvmName("arrayOrNullReceiver")
fun Any?.arrayOrNull(): JSONArray? = this as? JSONArray

// Aufruf-Formen der core-Helfer, wie sie die Service-Dateien schreiben: dict(obj, key), dicts(array), anyList(array).
fun dict(obj: JSONObject, key: String): JSONObject? = obj.dict(key)

fun dicts(array: JSONArray?): List<JSONObject> = array.dicts()

fun anyList(array: JSONArray?): List<Any?> = array.anyList()

/** Aufruf-Form von [JSONObject.walletRaw]. */
internal fun walletRaw(obj: JSONObject, key: String): Any? = obj.walletRaw(key)
