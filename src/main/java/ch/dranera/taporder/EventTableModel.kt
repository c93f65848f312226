package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import org.json.JSONArray
import org.json.JSONObject

/// A table of an event.
data class EventTableModel(
    /// Table number; also serves as the table's id.
    val number: String,
    val name: String?,
    /// Optional sector this table belongs to.
    val sector: String?,
) {
    val id: String get() = number

    /// "7" / "7 · Terrasse" for display.
    val displayLabel: String
        get() = name?.takeIf { it.isNotEmpty() }
            ?.let { "$number · $it" }
            ?: number

    val title: String get() = "Tisch $number"

    companion object {
        /// null when the record carries no usable table number.
        fun parse(raw: Any?): EventTableModel? {
            val obj = raw as? JSONObject ?: return null

            // A non-text number is read as an integer instead; zero or negative gives "", so such
            // records are dropped below.
            val number = BonJSON.trimmedOrNil(obj.value("number")) ?: run {
                val n = BonJSON.intVal(obj.value("number"))
                if (n > 0) n.toString() else ""
            }
            if (number.isEmpty()) return null

            return EventTableModel(
                number = number,
                name = BonJSON.trimmedOrNil(obj.value("name")),
                sector = BonJSON.trimmedOrNil(obj.value("sector")),
            )
        }

        /// Parses a JSON array, drops entries without a number and de-dupes numbers (keeping
        /// the first), preserving the incoming order.
        fun parseList(raw: Any?): List<EventTableModel> {
            val array = raw as? JSONArray ?: return emptyList()
            val seen = mutableSetOf<String>()
            // Parsing runs before de-duping, so invalid entries never claim a number; seen.add
            // returns false on repeats, keeping only the first.
            return array.anyList().mapNotNull { parse(it) }.filter { seen.add(it.number) }
        }

        /// Tables grouped by sector, sectors in first-occurrence order with table order kept
        /// inside each group. Tables without a sector form one group titled null.
        fun groupedBySector(tables: List<EventTableModel>): List<EventTableSectorGroup> {
            val order = mutableListOf<String>()
            val bySector = mutableMapOf<String, MutableList<EventTableModel>>()
            for (table in tables) {
                // Unsectored tables share the "" key, mapped back to a null sector below; a table
                // whose sector is "" joins that same group.
                val sector = table.sector ?: ""
                if (bySector[sector] == null) {
                    order += sector
                    bySector[sector] = mutableListOf()
                }
                bySector[sector]?.add(table)
            }
            // Example: sectors A, null, A, B yield groups A (two tables), null, B.
            return order.map {
                EventTableSectorGroup(
                    sector = it.ifEmpty { null },
                    tables = bySector[it]?.toList().orEmpty(),
                )
            }
        }
    }
}
