/*
 * Turns loosely shaped JSON objects and arrays into output-device records, skipping entries
 * without an id, and derives display labels from them. parse supplies the fallbacks for id, kind
 * and client, parseList applies it to each element, and numberedLabels uses getLabel to tell
 * identical labels apart case-insensitively.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.parseISO8601
import ch.dranera.taporder.core.string
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/** Als Ausgabe-Ziel verbundenes Gerät. */
data class DisplayDevice(
    val id: String,
    val name: String,
    val kind: String,
    val client: String = "",
    val since: Date? = null,
) {
    /**
     * A blank or whitespace-only name falls back to a kind-based label, so two unnamed browsers
     * both read "Browser".
     */
    fun getLabel(): String {
        val n = name.trim()
        if (n.isNotEmpty()) return n
        return if (isBrowser()) "Browser" else "App-Gerät"
    }

    fun isBrowser(): Boolean = kind == "browser"

    companion object {
        fun parse(raw: Any?): DisplayDevice? {
            val o = raw as? JSONObject ?: return null
            // Takes "id" or, if that is absent, "display_id"; surrounding spaces are trimmed, and
            // an id that is then empty rejects the whole entry.
            val id = (string(o, "id") ?: string(o, "display_id") ?: "").trim()
            if (id.isEmpty()) return null
            val client = (string(o, "client") ?: "").trim().lowercase()
            val kindRaw = string(o, "kind")?.lowercase()?.takeIf { it.isNotEmpty() }
            // Kind comes from the lowercased "kind"; only when that is missing or empty does
            // client decide, e.g. client " Browser " gives kind "browser" and anything else gives
            // "app".
            val kind = kindRaw ?: if (client == "browser") "browser" else "app"
            // An absent or empty "since" leaves since null; otherwise whatever parseISO8601
            // returns is stored.
            val since = string(o, "since")?.takeIf { it.isNotEmpty() }?.let { parseISO8601(it) }
            return DisplayDevice(
                id = id,
                name = string(o, "name") ?: "",
                kind = kind,
                client = client,
                since = since,
            )
        }

        fun parseList(raw: Any?): List<DisplayDevice> {
            val arr = raw as? JSONArray ?: return emptyList()
            val out = ArrayList<DisplayDevice>()
            for (i in 0 until arr.length()) {
                // Elements that are not objects or have no id are dropped, so the result can be
                // shorter than the array.
                parse(arr.opt(i))?.let { out.add(it) }
            }
            return out
        }

        /** Beschriftung je Geräte-ID; nur bei gleichem Namen mit (1), (2) nummeriert. */
        fun numberedLabels(devices: List<DisplayDevice>): Map<String, String> {
            // Counting by the lowercased label makes "Bar" and "bar" duplicates, while the shown
            // label keeps its own casing.
            val counts = devices.groupingBy { it.getLabel().lowercase() }.eachCount()
            val seen = HashMap<String, Int>()
            val map = LinkedHashMap<String, String>()
            for (d in devices) {
                val base = d.getLabel().lowercase()
                val nth = (seen[base] ?: 0) + 1
                seen[base] = nth
                val duplicate = (counts[base] ?: 0) > 1
                // E.g. labels Bar, bar, Kitchen give "Bar (1)", "bar (2)", "Kitchen"; numbering
                // follows list order, and a repeated id overwrites its earlier entry.
                map[d.id] = if (duplicate) "${d.getLabel()} ($nth)" else d.getLabel()
            }
            return map
        }
    }
}
