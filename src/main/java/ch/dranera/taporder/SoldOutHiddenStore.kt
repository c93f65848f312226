/*
 * Keeps, per event id, the set of item ids hidden as sold out, loaded once from app preferences
 * when the object first initializes. The map sits in Compose state, so readers recompose on
 * change. Each of hide, show and showAll builds a new map, assigns it and then writes the whole
 * map back to preferences as JSON.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.AppPrefs
import org.json.JSONArray
import org.json.JSONObject

object SoldOutHiddenStore {
    private const val storageKey = "soldOutHiddenItems.v1"
    /**
     * Always replaced by a new map, never mutated in place, so each assignment is a state write
     * that readers observe.
     */
    var hiddenByEvent by mutableStateOf(load())
        private set

    private fun load(): Map<Int, Set<Int>> {
        // A failed read or a missing key gives an empty map instead of an exception.
        val raw = try { AppPrefs.standard.getString(storageKey, null) } catch (_: Exception) { null } ?: return emptyMap()
        val json = try { JSONObject(raw) } catch (_: Exception) { return emptyMap() }
        val result = hashMapOf<Int, Set<Int>>()
        for (eventIdText in json.keys()) {
            val eventId = eventIdText.toIntOrNull() ?: continue
            val itemArray = json.optJSONArray(eventIdText) ?: continue
            val hiddenIds = hashSetOf<Int>()
            for (index in 0 until itemArray.length()) {
                val value = itemArray.opt(index)
                // Both numbers and numeric strings are accepted: 7 and "7" both give 7, and any
                // other entry is skipped.
                val id = (value as? Number)?.toInt() ?: (value as? String)?.toIntOrNull()
                if (id != null) hiddenIds += id
            }
            // Events with no valid ids are left out, so a key present here never maps to an empty
            // set.
            if (hiddenIds.isNotEmpty()) result[eventId] = hiddenIds
        }
        return result
    }

    fun hidden(eventId: Int): Set<Int> = hiddenByEvent[eventId].orEmpty()

    fun hide(itemId: Int, eventId: Int) {
        // Event ids of zero or below are ignored, so nothing is stored for them.
        if (eventId <= 0) return
        val current = hidden(eventId)
        if (itemId in current) return
        hiddenByEvent = hiddenByEvent + (eventId to (current + itemId))
        persist()
    }

    fun show(itemId: Int, eventId: Int) {
        val current = hiddenByEvent[eventId] ?: return
        if (itemId !in current) return
        val next = current - itemId
        // Removing the last id drops the event key, which keeps the rule that no empty set is
        // stored.
        hiddenByEvent = if (next.isEmpty()) hiddenByEvent - eventId else hiddenByEvent + (eventId to next)
        persist()
    }

    fun showAll(eventId: Int) {
        if (eventId !in hiddenByEvent) return
        hiddenByEvent = hiddenByEvent - eventId
        persist()
    }

    private fun persist() {
        val json = JSONObject()
        for ((eventId, ids) in hiddenByEvent) {
            if (ids.isNotEmpty()) {
                // Ids are written sorted, so {9, 2} is stored as [2,9].
                json.put(eventId.toString(), JSONArray(ids.sorted()))
            }
        }
        // A failed write is ignored, and the in-memory state keeps the change.
        try {
            AppPrefs.standard.edit().putString(storageKey, json.toString()).apply()
        } catch (_: Exception) {
        }
    }
}
