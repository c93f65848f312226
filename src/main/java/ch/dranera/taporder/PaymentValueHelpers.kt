package ch.dranera.taporder

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

// Small helpers shared by the payment and device models.

/** The value as JSON object; anything else (also JSON text) gives null. */
internal fun objectOrNull(raw: Any?): JSONObject? = raw as? JSONObject

/** The value as JSON array; anything else gives null. */
internal fun arrayOrNull(raw: Any?): JSONArray? = raw as? JSONArray

@JvmName("arrayOrNullOf")
internal fun Any?.arrayOrNull(): JSONArray? = arrayOrNull(this)

/** Rounded to whole cents (half away from zero), e.g. 0.1 + 0.2 gives 0.3. */
internal fun round2(x: Double): Double = (x * 100.0).roundToLong() / 100.0

@JvmName("round2Of")
internal fun Double.round2(): Double = round2(this)
