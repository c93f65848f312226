package ch.dranera.taporder

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.value
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Live-Reservierung knapper Lagerartikel über den Cluster.
 *
 * Quellen melden ihre Mengen über [report]; gesendet wird der summierte Bedarf
 * je Artikel, gebündelt nach kurzer Verzögerung. Die **Ableitung** aus dem
 * Serverstand ([holds]/[notice]/[demotions]) sitzt an genau einem Ort: [handle].
 */
public class StockHoldStore private constructor() {

    public companion object { public val shared: StockHoldStore = StockHoldStore() }

    // -- Beobachtete Inhalte ----------------------------------------------

    /** Anzeigebare Reservierungen, je Artikel. */
    public var holds: Map<Int, StockHoldEntry> by mutableStateOf(emptyMap())
        private set

    /** Offener Hinweis; geschlossen wird er mit [dismissNotice]. */
    public var notice: StockHoldNotice? by mutableStateOf(null)
        private set

    /** Jüngste Drosselungen – je Artikel die noch erlaubte Menge. */
    public var demotions: Map<Int, Int> by mutableStateOf(emptyMap())
        private set

    /**
     * Zähler der Drosselungen: steigt, sobald sich [demotions] zu einem
     * nicht-leeren Stand ändert.
     */
    public var demotionRevision: Int by mutableStateOf(0)
        private set

    // -- Intern ------------------------------------------------------------

    /** Veranstaltung der laufenden Sitzung; ein Wechsel verwirft die abgeleiteten Anzeigen. */
    private var eventId: Int = 0

    public var service: LoginWebSocketService? = null

    private val sources = HashMap<UUID, Map<Int, Int>>()

    /** Von anderen Geräten gehaltene Menge eines Artikels. */
    public fun heldByOthers(itemId: Int): Int = holds[itemId]?.heldByOthers ?: 0

    /**
     * Wählbare Menge nach Abzug der Reservierungen anderer Geräte. Unbeschränkt
     * → null. Ohne Reservierung → unverändert. Lager ausgeschöpft → 0.
     */
    public fun availableForMe(itemId: Int, local: Int?): Int? {
        local ?: return null
        val entry = holds[itemId] ?: return local
        val limit = entry.stockLeft ?: local
        // Example: local 5, stockLeft 3, heldByOthers 2 gives min(5, 3) - 2 = 1. With heldByOthers
        // 4 the result is clamped to 0 rather than -1. Without stockLeft, the local value acts as
        // the limit.
        return max(0, min(local, limit) - entry.heldByOthers)
    }

    /** Zuletzt erfolgreich gesendeter Stand; null = seit Sitzungsstart noch nichts gesendet. */
    private var lastSent: Map<Int, Int>? = null

    /**
     * Meldet die Mengen einer Quelle. Nur positive Artikel-IDs und Mengen zählen;
     * ein leerer Stand entfernt die Quelle. Gesendet wird verzögert und gebündelt.
     */
    public fun report(source: UUID, quantities: Map<Int, Int>) {
        val cleaned = quantities.filter { it.key > 0 && it.value > 0 }  // nie senden, was niemand hält
        if (sources[source] == cleaned) return
        if (cleaned.isEmpty()) sources.remove(source) else sources[source] = cleaned
        scheduleSend()
    }

    /** Entfernt den Stand einer Quelle und sendet den neuen Gesamtstand verzögert. */
    public fun remove(source: UUID) {
        if (sources.remove(source) == null) return
        scheduleSend()
    }

    /** Gemeinsamer Bedarf je Artikel über alle Quellen. */
    private val merged: Map<Int, Int>
        get() = HashMap<Int, Int>().also { m ->
            for (q in sources.values) for ((item, n) in q) {
                // Sums demand per item across sources. For example, A {7: 2} and B {7: 1} give {7:
                // 3}.
                m[item] = (m[item] ?: 0) + n
            }
        }

    /** Bündelt schnell aufeinanderfolgende Meldungen zu einem Send. */
    private fun scheduleSend() {
        // Removing the pending run before posting restarts the 300 ms window, so a burst of
        // reports leads to one send after the last one.
        handler.removeCallbacks(sendWork)
        handler.postDelayed(sendWork, 300L)
    }

    /** Sendet den summierten Bedarf je Artikel; leere Liste nimmt alles zurück.
     * Gesendet wird nur bei Änderung gegenüber dem zuletzt gesendeten Stand. */
    private fun flush() {
        handler.removeCallbacks(sendWork)
        val current = merged
        if (lastSent == current) return
        // Nothing has been sent this session and there is nothing to send, so the empty state is
        // recorded without calling the service.
        if (lastSent == null && current.isEmpty()) { lastSent = emptyMap(); return } // nie gemeldet
        // Without a service, lastSent stays unchanged, so the next flush tries again.
        val svc = service ?: return
        // Sorting the keys keeps the payload order stable for the same demand.
        val items = current.keys.sorted().map { item ->
            buildMap {
                put("item_id", item)
                put("qty", current[item] ?: 0)
            }
        }
        // Nur ein erfolgreicher Send gilt als gemeldet – ein verpasster Send
        // wiederholt sich so beim nächsten Anlass.
        if (svc.sendCartHold(items)) lastSent = current
    }

    // -- Sitzungsgrenzen ----------------------------------------------------

    /**
     * Sitzungsstart. Bei einer anderen Veranstaltung werden [holds], [demotions]
     * und die Sättigungs-Hinweise verworfen; danach wird der aktuelle Stand
     * sofort neu gesendet.
     */
    public fun sessionStarted(eventId: Int) {
        if (eventId != this.eventId) {
            this.eventId = eventId
            holds = emptyMap()
            announcedFull.clear()
            demotions = emptyMap()
        }
        // Clearing lastSent makes the flush below send the current demand even if it matches what
        // was sent earlier. Empty demand is still skipped by the check in flush.
        lastSent = null
        handler.removeCallbacks(sendWork)
        flush()
    }

    /** Sitzungsende: ausstehenden Send verwerfen, alle Anzeigen weg. */
    public fun sessionEnded() {
        handler.removeCallbacks(sendWork)
        lastSent = null
        holds = emptyMap()
        announcedFull.clear()
        demotions = emptyMap()
        notice = null
    }

    // -- Empfang der WS-Nutzlast -------------------------------------------

    /** Nutzlast mit `items`-Feld einlesen und den von der UI beobachteten Stand setzen.
     * [ownEvent] ist die eigene Veranstaltung des Empfängers – nur zum
     * Veranstaltungsabgleich; fremde Veranstaltung → wirkungslos. */
    public fun handle(json: JSONObject, ownEvent: Int) {
        // Immer nur die EIGENE Veranstaltung auswerten.
        val eventId = BonJSON.intVal(json.value("event_id"))
        // The payload is only rejected when both ids are positive and differ. A zero or missing id
        // on either side lets it through.
        if (eventId > 0 && ownEvent > 0 && eventId != ownEvent) return
        val entries = StockHoldEntry.parseList(json.value("items"))
        // An empty list therefore never clears holds, demotions or notices.
        if (entries.isEmpty()) return   // keine Auswahl-Angabe → Stand unverändert
        val newHolds = HashMap(holds)
        val newDemotions = HashMap(demotions)
        val lines = mutableListOf<String>()
        val sold = merged
        for (e in entries) {
            // An entry is kept only when stock is limited and someone, this device or another,
            // holds some of it.
            if (e.stockLeft != null && (e.heldByOthers != 0 || e.myQty != 0)) newHolds[e.itemId] = e
            else newHolds.remove(e.itemId)

            val demotion = e.stockLeft
            if (demotion != null && e.myQty > e.allowedMe) {
                // A demotion is recorded only while local demand still exceeds allowedMe. If the
                // cart already complies, the entry is dropped.
                if ((sold[e.itemId] ?: 0) > e.allowedMe) newDemotions[e.itemId] = e.allowedMe
                else newDemotions.remove(e.itemId)
            } else {
                newDemotions.remove(e.itemId)
            }

            val stock = e.stockLeft ?: 0
            // The item counts as saturated when others hold all remaining stock and this device
            // holds none.
            if (e.stockLeft != null && stock > 0 && e.heldByOthers >= stock && e.myQty == 0) {
                // add returns false for an item already announced, so a saturation that persists
                // is not reported again.
                if (announcedFull.add(e.itemId)) {
                    val name = itemTitle(e.itemId)
                    // Without a menu name, no line is added, but the item still counts as
                    // announced.
                    if (name != null) {
                        lines.add(if (stock == 1) "$name: das letzte Stück ist ausgewählt und zurzeit nicht verfügbar"
                                  else "Alle $stock $name sind ausgewählt und zurzeit nicht verfügbar")
                    }
                }
            } else {
                announcedFull.remove(e.itemId)
            }
        }
        // New maps are assigned only on change, so observers are not triggered by identical
        // states.
        if (newHolds != holds) holds = newHolds
        if (newDemotions != demotions) {
            demotions = newDemotions
            // Nur ein geänderter, nicht-leerer Drosselungsstand zählt als neuer Auslöser.
            if (newDemotions.isNotEmpty()) demotionRevision += 1
        }
        if (lines.isNotEmpty()) show(lines.joinToString("\n"))
    }

    /** Meldet die lokal tatsächlich vorgenommenen Reduktionen je Artikel
     * (0 = entfernt) und zeigt dazu einen Hinweis. */
    public fun didDemote(reduced: Map<Int, Int>) {
        demotions = emptyMap()
        if (reduced.isEmpty()) return
        // Items removed locally are marked as announced, so the next payload does not also report
        // them as saturated.
        for ((id, quantity) in reduced) if (quantity == 0) announcedFull.add(id)
        val lines = reduced.keys.sorted().map { id ->
            val name = itemTitle(id) ?: "Artikel"
            val quantity = reduced[id] ?: 0
            if (quantity > 0) "$name: auf $quantity reduziert – ein anderes Gerät hat ebenfalls ausgewählt"
            else "$name: entfernt – ein anderes Gerät hat ebenfalls ausgewählt"
        }
        Haptics.warning()
        show(lines.joinToString("\n"))
    }

    /** Hinweis schließen, sofern er noch der angezeigte ist. */
    public fun dismissNotice(id: UUID) {
        // Only the notice currently shown is closed. A newer notice survives a dismissal of an
        // older one.
        if (notice?.id == id) notice = null
    }

    // -- Intern -------------------------------------------------------------

    private val handler = Handler(Looper.getMainLooper())
    private val sendWork = Runnable { flush() }

    /** Artikel, für die zuletzt „ausgewählt und zurzeit nicht verfügbar" gemeldet
     * wurde. Bleibt der Stand stehen, schweigt der Store. Ist der Artikel wieder
     * wählbar, darf die nächste Sättigung erneut gemeldet werden. */
    private val announcedFull = HashSet<Int>()

    private fun show(text: String) { notice = StockHoldNotice(text) }

    /** Anzeigename eines Artikels – Artikel oder Untervariante. */
    private fun itemTitle(itemId: Int): String? {
        val menu = service?.menuData ?: return null
        for (page in menu.pages) for (item in page.items) {
            if (item.itemId == itemId) return item.displayName
            // A variant is shown as "parent – variant". The first match across pages wins.
            item.variants.find { it.itemId == itemId }?.let { return "${item.displayName} – ${it.displayName}" }
        }
        return null
    }
}
