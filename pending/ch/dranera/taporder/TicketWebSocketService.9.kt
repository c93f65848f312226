package ch.dranera.taporder

import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.stringOrNumber
import ch.dranera.taporder.core.value
import ch.dranera.taporder.core.NetworkMonitor
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class TicketWebSocketService(private val monitor: NetworkMonitor) {
    /**
     * SupervisorJob keeps one failing task from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var timeoutTask: Job? = null
    private var pingTask: Job? = null
    private var performancePollTask: Job? = null
    private var scanTimeoutTask: Job? = null
    private var socketTask: WebSocket? = null

    internal fun parseRoomPlanSeats(from: JSONObject): List<RoomPlanSeat> {
        val roomPlanData = from.dict("roomPlanData") ?: return emptyList()
        val elements = roomPlanData.array("elements") ?: return emptyList()
        val out = mutableListOf<RoomPlanSeat>()

        elements.dicts().forEachIndexed { index, element ->
            val type = element.string("type")?.lowercase().orEmpty()
            // Only "chair" elements become seats, matched case-insensitively.
            if (type != "chair") return@forEachIndexed

            // The fallback id uses the element's position among all elements, not just among
            // chairs.
            val id = element.string("uid") ?: element.string("id") ?: "chair_$index"
            // A chair without a readable x or y is skipped.
            val x = parseRoomPlanSeatsToDouble(element.value("x")) ?: return@forEachIndexed
            val y = parseRoomPlanSeatsToDouble(element.value("y")) ?: return@forEachIndexed
            val width = parseRoomPlanSeatsToDouble(element.value("width")) ?: parseRoomPlanSeatsToDouble(element.value("w")) ?: 24.0
            // "depth" wins over "height" and "h"; each size defaults to 24.0.
            val height = parseRoomPlanSeatsToDouble(element.value("depth")) ?: parseRoomPlanSeatsToDouble(element.value("height")) ?: parseRoomPlanSeatsToDouble(element.value("h")) ?: 24.0
            val rotation = parseRoomPlanSeatsToDouble(element.value("rotation")) ?: parseRoomPlanSeatsToDouble(element.value("r")) ?: 0.0

            val tableNumber = element.string("tableNumber").orEmpty()
            val customLabel = element.string("customLabel").orEmpty()
            // Only non-empty parts are joined. Example: "5" and "Window" give "5 Window", and two
            // empty parts give "".
            val label = listOf(tableNumber, customLabel)
                .filter { it.isNotEmpty() }
                .joinToString(" ")

            out += RoomPlanSeat(
                id = id,
                x = x,
                y = y,
                width = width,
                height = height,
                rotation = rotation,
                label = label,
            )
        }
        return out
    }

    private fun parseRoomPlanSeatsToDouble(value: Any?): Double? = JsonHelpers.doubleValue(value)

    internal fun schedulePing() {
        // Cancelling the previous loop keeps at most one ping loop running. The first ping goes
        // out 30 s after the call.
        pingTask?.cancel()
        pingTask = scope.launch {
            while (isActive) {
                delay(30_000)
                if (!isActive) break
                sendWebSocketMessage(jsonOf("type" to "ping"))
            }
        }
    }

    fun close() {
        releaseSaleHold()
        stopSaleSeatmapPolling()
        timeoutTask?.cancel()
        pingTask?.cancel()
        performancePollTask?.cancel()
        scanTimeoutTask?.cancel()
        // 1000 is the WebSocket normal-closure code.
        socketTask?.close(1000, null)
        monitor.stop()
        // Cancelled last; after this the scope starts no new work, so the service cannot be
        // reused.
        scope.cancel()
    }

    companion object {
        internal val FORM_URLENCODED = "application/x-www-form-urlencoded".toMediaType()

        /**
         * A null or non-numeric ref gives 0.
         */
        internal fun performanceId(forSessionRef: String?): Int = forSessionRef?.toIntOrNull() ?: 0

        internal fun parseSaleSeatmap(data: String): ParsedSaleSeatmap {
            // Missing or non-numeric values count as 0.0
            fun toD(value: Any?): Double = JsonHelpers.doubleValue(value) ?: 0.0

            val json = try { JSONObject(data) } catch (e: Exception) { null }
                ?: return ParsedSaleSeatmap(null, "Sitzplan konnte nicht geladen werden.")
            if (json.value("ok").asBool() != true) {
                return ParsedSaleSeatmap(null, json.string("error") ?: "Sitzplan konnte nicht geladen werden.")
            }

            val seats = mutableListOf<SaleSeat>()
            json.array("seats")?.dicts()?.forEach { seat ->
                val chairKey = seat.string("chairKey").orEmpty()
                // Seats without a chairKey are dropped, so every key in seatsByKey is non-empty.
                if (chairKey.isEmpty()) return@forEach
                seats += SaleSeat(
                    chairKey = chairKey,
                    sold = seat.value("sold").asBool() ?: false,
                    sellable = seat.value("sellable").asBool() ?: false,
                    price = toD(seat.value("price")),
                    sector = seat.string("sector").orEmpty(),
                    sectorId = seat.string("sectorId").orEmpty(),
                    held = seat.value("held").asBool() ?: false,
                    mine = seat.value("mine").asBool() ?: false,
                    tableNumber = seat.string("tableNumber"),
                    seatNumber = seat.string("seatNumber"),
                    seatLabel = seat.string("seatLabel"),
                )
            }

            // Sized at twice the count so filling it does not rehash. When chairKeys repeat, the
            // list keeps every entry but this map keeps the last one.
            val seatsByKey = HashMap<String, SaleSeat>(seats.size * 2)
            for (seat in seats) seatsByKey[seat.chairKey] = seat

            val variantsBySector = HashMap<String, List<SaleVariant>>()
            json.dict("variantsBySector")?.let { variantsJson ->
                val keys = variantsJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val list = variantsJson.array(key)?.dicts()?.mapNotNull { variant ->
                        val id = variant.string("id") ?: return@mapNotNull null
                        SaleVariant(
                            id = id,
                            name = variant.string("name").orEmpty(),
                            price = toD(variant.value("price")),
                        )
                    } ?: continue
                    variantsBySector[key] = list
                }
            }

            val methods = json.dict("payment")?.array("methods")?.let { arr ->
                buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that stringValue turns into null are skipped rather than failing
                        // the parse.
                        JsonHelpers.stringValue(arr.opt(i))?.let { add(it) }
                    }
                }
            }.orEmpty()

            return ParsedSaleSeatmap(
                map = SaleSeatmap(
                    sessionRef = json.string("sessionRef").orEmpty(),
                    sessionLabel = json.string("sessionLabel").orEmpty(),
                    basePrice = toD(json.value("basePrice")),
                    currency = json.string("currency") ?: "CHF",
                    roomPlanData = RoomPlanParser.parse(json.value("roomPlan")),
                    seats = seats,
                    seatsByKey = seatsByKey,
                    variantsBySector = variantsBySector,
                    paymentMethods = methods,
                    twintQrPath = json.dict("payment")?.string("twintQrPath"),
                    wertkarteConfirmPhoto = json.dict("payment")?.value("wertkarteConfirmPhoto")?.asBool() ?: false,
                    collectOnDevice = json.value("collectOnDevice").asBool() ?: false,
                ),
                error = null,
            )
        }

        /**
         * Returns null when the text is not JSON, "ok" is not true, or the incremental payload has
         * no "seats" array.
         */
        internal fun parseSaleSeatStatus(data: String): ParsedSeatStatus? {
            val json = try { JSONObject(data) } catch (e: Exception) { null } ?: return null
            if (json.value("ok").asBool() != true) return null
            val sessionRef = json.stringOrNumber("sessionRef").orEmpty()
            // A payload that carries a roomPlan is treated as a full snapshot: it is reparsed as a
            // seatmap, the status map stays empty and the sessionRef comes from that seatmap.
            if (json.value("roomPlan") != null) {
                val parsed = parseSaleSeatmap(data)
                val seatmap = parsed.map ?: return null
                return ParsedSeatStatus(sessionRef = seatmap.sessionRef, map = emptyMap(), snapshot = seatmap)
            }
            val seatsJson = json.array("seats") ?: return null
            val map = HashMap<String, SeatStatus>(seatsJson.length() * 2)
            seatsJson.dicts().forEach { obj ->
                val key = obj.string("chairKey").orEmpty()
                if (key.isEmpty()) return@forEach
                // A later entry with the same chairKey overwrites an earlier one.
                map[key] = SeatStatus(
                    sold = obj.value("sold").asBool() ?: false,
                    held = obj.value("held").asBool() ?: false,
                    mine = obj.value("mine").asBool() ?: false,
                )
            }
            return ParsedSeatStatus(sessionRef = sessionRef, map = map, snapshot = null)
        }

        /**
         * Null and empty strings are skipped, and duplicates collapse.
         */
        internal fun stringSet(arr: JSONArray?): Set<String> {
            if (arr == null) return emptySet()
            val out = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val s = JsonHelpers.stringValue(arr.opt(i))
                if (!s.isNullOrEmpty()) out += s
            }
            return out
        }

        internal fun enc(s: String): String {
            val bytes = s.toByteArray(Charsets.UTF_8)
            val sb = StringBuilder()
            bytes.forEach { b ->
                val c = b.toInt() and 0xFF
                if (
                    (c in 'A'.code..'Z'.code) ||
                    (c in 'a'.code..'z'.code) ||
                    (c in '0'.code..'9'.code)
                ) {
                    sb.append(c.toChar())
                } else {
                    sb.append('%')
                    // Locale.US keeps the hex digits ASCII whatever the device locale is.
                    sb.append(String.format(Locale.US, "%02X", c))
                }
            }
            return sb.toString()
        }
    }
}
