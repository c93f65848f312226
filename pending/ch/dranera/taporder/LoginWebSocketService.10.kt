package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import ch.dranera.taporder.core.NetworkMonitor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

// This file shows one part of the class LoginWebSocketService: the code that stores,
// loads and flushes the orders queued while the connection is down, the reconnect
// loop and the cleanup. Members declared in other parts that this code uses:
//   val connectionState: ConnectionState
//   val activeUser: ScannedLoginUser?
//   val ownAccountKey: String
//   var pendingOfflineCount: Int
//   var offlineSyncReport: List<OfflineSyncItem>
//   var resumedFromPreviousSessionMessage: String
//   internal fun isNetworkAvailable(): Boolean
//   internal fun encode(payload: JSONObject): String?
//   internal fun sendText(text: String): String?
//   internal fun connectWebSocket()
//   companion object (visiblePendingCount, isSilentQueueEntry, tableNumber)
//   sealed class ConnectionState
class LoginWebSocketService {

    private var hasPendingFromPreviousSession = false

    /** Active WebSocket instance (null when disconnected). */
    private var socketTask: WebSocket? = null

    private val scope: CoroutineScope
    private val parseDispatcher: ExecutorCoroutineDispatcher

    private var flushedAlertAnswers: MutableMap<Int, JSONObject> = mutableMapOf()
    private var flushedRefs: MutableMap<String, FlushedRefInfo> = mutableMapOf()

    private val monitor: NetworkMonitor

    /**
     * Reconnect-Backoff-Task. Stellt sicher dass max. EIN Reconnect pro
     * Backoff-Fenster gleichzeitig läuft.
     */
    internal var reconnectTask: Job? = null

    private val pendingOrdersKey: String
    private val legacyPendingOrdersKey: String

    /**
     * Schedule a reconnect attempt with exponential backoff (3s, 6s, 12s, 24s, then 30s).
     * Stoppt sobald connectionState == Connected, kein Netz da ist oder der Scope
     * beendet wurde.
     *
     * Idempotent: wird ein zweiter Aufruf gemacht, während schon ein
     * Reconnect-Job läuft, returnt sofort. Sonst stapeln sich parallele
     * Reconnect-Coroutines.
     */
    internal fun scheduleReconnect() {
        // A second call while a job exists does nothing, so only one loop runs.
        if (reconnectTask != null) return // bereits geplant
        reconnectTask = scope.launch {
            var delaySec = 3L
            while (isActive) {
                // The first attempt also waits: 3s, then 6s, 12s, 24s, and 30s from then on.
                delay(delaySec * 1000)
                if (!isActive) return@launch
                if (connectionState == ConnectionState.Connected || !isNetworkAvailable()) {
                    // Cleared only when the loop stops itself, so a later call can start a new
                    // loop.
                    reconnectTask = null
                    return@launch
                }
                connectWebSocket()
                delaySec = minOf(30L, delaySec * 2)
            }
        }
    }

    // MARK: - Persistence (SharedPreferences)

    /** Verzeichnis für externalisierte Offline-Fotos (im filesDir der App). */
    internal fun getOfflinePhotoDir(): File {
        val dir = File(AppPrefs.context.filesDir, "offline_photos")
        try { dir.mkdirs() } catch (_: Exception) {}
        return dir
    }

    internal fun migrateLegacyPendingOrders() {
        val raw = try { AppPrefs.standard.getString(legacyPendingOrdersKey, null) } catch (_: Exception) { null } ?: return
        // The legacy key is removed before parsing, so unreadable legacy data is dropped and the
        // migration runs only once.
        try { AppPrefs.standard.edit().remove(legacyPendingOrdersKey).apply() } catch (_: Exception) {}
        if (raw.isEmpty()) return
        val legacy = try { JSONArray(raw) } catch (_: Exception) { return }
        val orders = legacy.dicts()
        if (orders.isNotEmpty()) {
            val secure = loadPendingOrders().toMutableList()
            // Legacy orders are appended after the entries already in secure storage.
            secure.addAll(orders)
            savePendingOrders(secure)
        }
    }

    internal fun loadPendingOrders(): List<JSONObject> {
        val raw = try { AppPrefs.secure.getString(pendingOrdersKey, null) } catch (_: Exception) { null } ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        // Unparsable stored data yields an empty queue.
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        // externalisierte Fotos (photo_file) → base64 wieder inline zurück,
        // damit flushPendingOrders das Payload 1:1 senden kann.
        return arr.dicts().map { inlineOfflinePhotos(it) }
    }

    internal fun savePendingOrders(orders: List<JSONObject>) {
        val out = JSONArray()
        val keptFiles = HashSet<String>()
        for (o in orders) out.put(externalizeOfflinePhotos(o, keptFiles))
        try {
            AppPrefs.secure.edit().putString(pendingOrdersKey, out.toString()).apply()
        } catch (_: Exception) {
            // Persistieren der Queue fehlgeschlagen — trotzdem Count nachziehen.
        }
        // Waise Foto-Dateien aufräumen (z.B. nach Flush oder verworfener Zahlung).
        try {
            // Any file not named by a queued entry is deleted, so this directory must hold only
            // queue photos.
            getOfflinePhotoDir().listFiles()?.forEach { f ->
                if (f.name !in keptFiles) f.delete()
            }
        } catch (_: Exception) {}
        // The count is updated even when writing the queue fails.
        pendingOfflineCount = visiblePendingCount(orders)
    }

    /**
     * Verwirft die Offline-Warteschlange (pending_orders + externalisierte
     * Fotos). Gequeuete Lese-Bestätigungen (ack_app_alert mit _queued_for)
     * bleiben erhalten.
     */
    internal fun clearPendingOrders() {
        val queued = loadPendingOrders()
        val keptAcks = queued.filter {
            it.string("type") == "ack_app_alert" && it.string("_queued_for") != null
        }
        try { AppPrefs.secure.edit().remove(pendingOrdersKey).apply() } catch (_: Exception) {}
        // Every photo file is removed before the kept acknowledgements are saved again.
        try { getOfflinePhotoDir().listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
        if (keptAcks.isNotEmpty()) savePendingOrders(keptAcks)
        // Set after the save, so the count reads 0 even when acknowledgements are kept.
        pendingOfflineCount = 0
        hasPendingFromPreviousSession = false
    }

    /**
     * Ersetzt base64-Fotos im Queue-Payload durch On-Disk-Dateien, damit
     * die Queue klein bleibt. Payloads ohne payment_photos werden
     * unverändert zurückgegeben. keptFiles sammelt die weiterhin
     * benötigten Dateinamen für das Aufräumen.
     */
    internal fun externalizeOfflinePhotos(
        payload: JSONObject,
        keptFiles: MutableSet<String>
    ): JSONObject {
        val photos = payload.array("payment_photos") ?: return payload
        // Work on a copy made via toString so the caller's object is never changed.
        val copy = JSONObject(payload.toString())
        val newPhotos = JSONArray()
        // Without a client_ref, a random base name is used, so each save writes a new file for
        // that entry.
        val baseRef = payload.string("client_ref") ?: UUID.randomUUID().toString()
        photos.dicts().forEachIndexed { i, photo ->
            val p = JSONObject(photo.toString())
            val b64 = p.string("data_base64")
            if (b64 != null) {
                val nameRaw = "${baseRef}_$i.b64"
                // The file name is base ref, underscore, photo index, ".b64". Other characters
                // become "_"; for example, ref "a/b" with index 0 gives "a_b_0.b64".
                val fileName = nameRaw.replace(Regex("[^A-Za-z0-9_.-]"), "_")
                try {
                    File(getOfflinePhotoDir(), fileName).writeText(b64, Charsets.UTF_8)
                    p.remove("data_base64")
                    p.put("photo_file", fileName)
                } catch (_: Exception) {
                    // Disk-Write gescheitert -> Foto wird verworfen,
                    // damit die Queue nicht aufquillt.
                    p.remove("data_base64")
                }
            }
            // Photos that already point to a file keep that file from being cleaned up.
            p.string("photo_file")?.let { keptFiles.add(it) }
            newPhotos.put(p)
        }
        copy.put("payment_photos", newPhotos)
        return copy
    }

    /**
     * Rekonstruiert base64-Fotos aus On-Disk-Dateien (Gegenstück zu externalizeOfflinePhotos).
     * Fotos, deren Datei fehlt oder leer ist, werden weggelassen.
     */
    internal fun inlineOfflinePhotos(payload: JSONObject): JSONObject {
        val photos = payload.array("payment_photos") ?: return payload
        val copy = JSONObject(payload.toString())
        val newPhotos = JSONArray()
        photos.dicts().forEach { photo ->
            val p = JSONObject(photo.toString())
            val fileName = p.string("photo_file")
            if (fileName != null) {
                val b64 = try { File(getOfflinePhotoDir(), fileName).readText(Charsets.UTF_8) } catch (_: Exception) { null }
                // photo_file is dropped even when reading fails, and the photo is then left out.
                p.remove("photo_file")
                if (b64 == null || b64.isEmpty()) return@forEach
                p.put("data_base64", b64)
            }
            newPhotos.put(p)
        }
        copy.put("payment_photos", newPhotos)
        return copy
    }

    internal fun persistOrder(payload: JSONObject) {
        val list = loadPendingOrders().toMutableList()
        list.add(payload)
        savePendingOrders(list)
    }

    internal fun flushPendingOrders() {
        val list = loadPendingOrders()
        if (list.isEmpty() || socketTask == null || connectionState != ConnectionState.Connected) return

        // Counted before the queue is cleared, so the message below reports the number of entries
        // loaded, not the number that were sent.
        val sessionCount = visiblePendingCount(list)
        val wasFromPreviousSession = hasPendingFromPreviousSession
        hasPendingFromPreviousSession = false
        // Clear the stored queue before sending. Entries that fail or belong to another account or
        // event go back through persistOrder onto this fresh list. Photo files are deleted here,
        // but the entries in memory still hold their photos inline, and re-queuing writes them to
        // disk again.
        savePendingOrders(emptyList())

        val now = System.currentTimeMillis()
        val expiryMillis = 48L * 60 * 60 * 1000 // 48 hours
        for (entry in list) {
            val sendEntry: JSONObject = if (entry.string("type") == "ack_app_alert") {
                // An entry with no _queued_at counts as queued now and so never expires.
                val queuedAt = (entry.value("_queued_at") as? Number)?.toLong() ?: now
                if (now - queuedAt > expiryMillis) continue
                val queuedFor = entry.string("_queued_for")
                val queuedEvent = (entry.value("_queued_event") as? Number)?.toInt()
                // A read acknowledgement queued for another account or event is put back unchanged
                // so it can be sent when that user is active.
                if ((queuedFor != null && queuedFor != ownAccountKey) ||
                    (queuedEvent != null && queuedEvent != activeUser?.eventId)) {
                    persistOrder(entry)
                    continue
                }
                val alertId = (entry.value("alert_id") as? Number)?.toInt() ?: 0
                if (alertId > 0) flushedAlertAnswers[alertId] = entry
                // The _queued_ fields are stripped only from the copy that is sent. A failed send
                // re-queues the original entry with these fields intact.
                val clean = JSONObject(entry.toString())
                clean.remove("_queued_for")
                clean.remove("_queued_event")
                clean.remove("_queued_at")
                clean
            } else entry

            val encoded = encode(sendEntry) ?: continue
            val clientRef = sendEntry.string("client_ref")
            if (clientRef != null && !isSilentQueueEntry(sendEntry)) {
                val isPayment = sendEntry.string("type") == "mark_paid"
                val tableId = sendEntry.string("table_id") ?: ""
                val number = tableNumber(tableId)
                // A table number of "9999" is shown as "Theke". An empty number is shown as "?".
                val display = PickupNumber.label(tableId) ?: when {
                    number == "9999" -> "Theke"
                    number.isEmpty() -> "?"
                    else -> number
                }
                flushedRefs[clientRef] = FlushedRefInfo(
                    if (isPayment) OfflineSyncItem.Kind.payment else OfflineSyncItem.Kind.order,
                    display,
                    (sendEntry.value("price") as? Number)?.toDouble() ?: 0.0
                )
            }
            val sendError = sendText(encoded)
            if (sendError != null) {
                // Undo the tracking above so that only entries actually handed to the socket are
                // reported.
                if (clientRef != null) flushedRefs.remove(clientRef)
                val alertId = (sendEntry.value("alert_id") as? Number)?.toInt()
                if (alertId != null) flushedAlertAnswers.remove(alertId)
                persistOrder(entry)
                Log.w("LoginWebSocketService", "Flush queued order failed → re-queued: $sendError")
            }
        }
        if (wasFromPreviousSession && sessionCount > 0) {
            resumedFromPreviousSessionMessage =
                "$sessionCount offene ${if (sessionCount == 1) "Bestellung" else "Bestellungen"} aus der vorherigen Sitzung wurden gesendet."
        }

        // Gesendete Alert-Antworten im Hintergrund nachbearbeiten.
        val flushedIds = flushedAlertAnswers.keys.toList()
        if (flushedIds.isNotEmpty()) {
            scope.launch { syncAlertAnswers(flushedIds, this@LoginWebSocketService) }
        }

        // client_refs aller geflushten Einträge im Hintergrund abgleichen.
        val flushedRefList = list.mapNotNull { it.string("client_ref") }
        if (flushedRefList.isNotEmpty()) {
            scope.launch { syncClientRefs(flushedRefList, this@LoginWebSocketService) }
        }
    }

    fun clearOfflineSyncReport() {
        offlineSyncReport = emptyList()
    }

    // MARK: - Cleanup

    fun close() {
        try { monitor.stop() } catch (_: Exception) {}
        // Code 1001 is the WebSocket "going away" status.
        try { socketTask?.close(1001, null) } catch (_: Exception) {}
        socketTask = null
        // Cancelling the scope also ends a running reconnect loop and any background sync jobs.
        scope.cancel()
        try { parseDispatcher.close() } catch (_: Exception) {}
    }

    private val isDebugBuild: Boolean by lazy {
        try {
            (AppPrefs.context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (_: Exception) {
            // Treated as a release build when the flags cannot be read.
            false
        }
    }

    private val shortTimeFormatter by lazy {
        SimpleDateFormat("HH:mm", Locale.forLanguageTag("de-CH"))
    }
}
