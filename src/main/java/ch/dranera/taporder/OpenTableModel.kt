/*
 * Models an open table read from JSON, plus German display text for its label, age and order
 * count. parse reads one JSONObject through BonJSON and DepositJSON helpers and clamps the count
 * and amounts to at least zero. parseList keeps only the first table for each number. The age
 * comes from the server's oldestAgeSeconds when present; otherwise it is computed from
 * oldestCreatedAt.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.value
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class OpenTableModel(
    val number: String,
    val name: String?,
    val sector: String?,
    val orderCount: Int,
    val openAmount: Double,
    val depositAmount: Double,
    val oldestCreatedAt: Date?,
    val oldestAgeSeconds: Int?,
    val claimedByName: String?,
) {
    val id: String get() = number

    val displayLabel: String
        get() = if (name.isNullOrEmpty()) number else "$number · $name"

    val title: String get() = "Tisch $number"

    val isClaimed: Boolean get() = !claimedByName.isNullOrEmpty()

    fun ageSeconds(now: Date = Date()): Int? {
        // A server-supplied age wins over the timestamp, with negative values raised to 0.
        oldestAgeSeconds?.let { return maxOf(0, it) }
        val oldest = oldestCreatedAt ?: return null
        // Milliseconds are cut to whole seconds and floored at 0 for a timestamp after now; for
        // example, 90500 ms gives 90.
        return maxOf(0, ((now.time - oldest.time) / 1000L).toInt())
    }

    fun ageText(now: Date = Date()): String {
        // With no age known, the text is empty.
        val seconds = ageSeconds(now) ?: return ""
        if (seconds < 60) return "gerade eben"
        val minutes = seconds / 60
        return if (minutes < 60) {
            "vor $minutes Min"
        } else {
            val h = minutes / 60
            val m = minutes % 60
            // For example, 3725 s is 62 minutes, which gives "vor 1 Std 02 Min".
            String.format(Locale.US, "vor %d Std %02d Min", h, m)
        }
    }

    val orderCountText: String
        get() = if (orderCount == 1) "1 Bestellung" else "$orderCount Bestellungen"

    companion object {
        /** Parst ein einzelnes JSON-Objekt. */
        fun parse(raw: Any?): OpenTableModel? {
            val obj = raw as? JSONObject ?: return null
            // A textual number is used when trimmedOrNil returns one; otherwise a positive integer
            // is used. Anything else leaves an empty string, and the object is rejected.
            val number = BonJSON.trimmedOrNil(obj.value("number"))
                ?: run {
                    val n = BonJSON.intVal(obj.value("number"))
                    if (n > 0) n.toString() else ""
                }
            if (number.isEmpty()) return null
            return OpenTableModel(
                number = number,
                name = BonJSON.trimmedOrNil(obj.value("name")),
                sector = BonJSON.trimmedOrNil(obj.value("sector")),
                orderCount = maxOf(0, BonJSON.intVal(obj.value("order_count"))),
                openAmount = maxOf(0.0, BonJSON.doubleVal(obj.value("open_amount"))),
                depositAmount = maxOf(0.0, BonJSON.doubleVal(obj.value("deposit_amount"))),
                oldestCreatedAt = DepositJSON.parseDate(obj.value("oldest_created_at")),
                oldestAgeSeconds = BonJSON.optInt(obj.value("oldest_age_seconds")),
                claimedByName = BonJSON.trimmedOrNil(obj.value("claimed_by_name")),
            )
        }

        /** Dedupliziert nach `number`. */
        fun parseList(raw: Any?): List<OpenTableModel> {
            val data = raw as? JSONArray ?: return emptyList()
            val result = ArrayList<OpenTableModel>()
            val seen = LinkedHashSet<String>()
            for (item in data.anyList()) {
                val table = parse(item) ?: continue
                // LinkedHashSet.add returns false for a number already seen, so later duplicates
                // are dropped and the input order is kept.
                if (seen.add(table.number)) result.add(table)
            }
            return result
        }
    }
}
