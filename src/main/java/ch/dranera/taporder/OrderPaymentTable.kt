/*
 * Turns a raw object into a table number, positive order ids and a total of at least 0.0, or
 * returns null when objectOrNull yields nothing.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.value

/**
 * Tischnummer, Bestell-IDs und Gesamtbetrag einer Bestellung.
 */
data class OrderPaymentTable(
    val number: String,
    val orderIds: List<Int>,
    val total: Double,
) {
    companion object {
        fun parse(raw: Any?): OrderPaymentTable? {
            val data = objectOrNull(raw) ?: return null
            var number = BonJSON.trimmedOrNil(data.value("number"))
            // When no string number is found, the field is read as an int: 12 becomes "12", while
            // 0 or a negative value becomes "" before normalization.
            if (number == null) {
                val id = BonJSON.intVal(data.value("number"))
                number = if (id > 0) id.toString() else ""
            }
            val blocks = arrayOrNull(data.value("order_ids"))
            // A missing array gives an empty list, and non-positive ids are dropped, so [3, 0, -1]
            // becomes [3].
            val ids = if (blocks != null)
                (0 until blocks.length())
                    .map { BonJSON.intVal(blocks.opt(it)) }
                    .filter { it > 0 }
            else emptyList()
            return OrderPaymentTable(
                number = TableJSON.normalizedTableNumber(number),
                orderIds = ids,
                total = Math.max(0.0, BonJSON.doubleVal(data.value("total"))),
            )
        }
    }
}
