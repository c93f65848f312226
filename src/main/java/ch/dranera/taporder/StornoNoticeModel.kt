/*
 * Holds the data for a notice about a cancelled order and builds its header text. The companion's
 * tableLabel derives a label from a raw table id, or from the order number when the id is missing.
 * subtitle adds the trimmed canceller name to the stored label.
 */
package ch.dranera.taporder

import java.util.UUID

data class StornoNoticeModel(
    val id: UUID,
    val orderId: Int,
    val orderNumber: Int,
    val tableLabel: String,
    val cancelledByName: String?,
    val reason: String?,
    val items: List<StornoNoticeItem>,
) {
    val subtitle: String
        get() {
            val by = cancelledByName?.trim().orEmpty()
            // A null or blank name gives the label alone; otherwise the name is trimmed and
            // appended after " · von ".
            return if (by.isNotEmpty()) "$tableLabel · von $by" else tableLabel
        }

    companion object {
        fun tableLabel(fromTableId: String?, orderNumber: Int): String {
            // Only tabs and space separators are trimmed here.
            val raw = fromTableId.orEmpty().trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
            if (raw.isNotEmpty()) {
                // A non-null pickup-number label takes precedence over every other form.
                PickupNumber.label(raw)?.let { return it }
                if (raw == "9999") return "Theke"

                val parts = raw.split("|")
                // Example: "A|12" gives "Tisch 12". An id without a pipe is used whole, and "A|"
                // gives "Tisch " with an empty suffix.
                val short = if (parts.size > 1) parts.lastOrNull().orEmpty() else raw
                return "Tisch $short"
            }

            // Reached only when the trimmed id is empty; a zero or negative number is left out.
            return when {
                orderNumber > 0 -> "Bestellung #$orderNumber"
                else -> "Bestellung"
            }
        }
    }
}
