/*
 * Renders the ticket list on a checkout screen. Helper functions derive each SaleSelection's title
 * and subtitle from its seat, table, variant and sector fields, and put selections in table and
 * seat order. The composable sorts the list and shows an uppercased header. It then draws a
 * rounded card with one row per ticket (icon, title, optional subtitle and price) and ends with a
 * ticket count footer.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator
import kotlin.comparisons.compareBy

/**
 * Picks the title by precedence: seat label first, with the table appended when there is one. Next
 * comes the table, with an optional seat number, then fallbackLabel, and finally "Ticket". For
 * example, seatLabel "A3" and tableNumber "7" give "A3 · Tisch 7".
 */
fun ticketCheckoutSeatTitle(s: SaleSelection): String {
    if (s.seatLabel.isNotEmpty()) {
        return if (s.tableNumber.isNotEmpty()) {
            "${s.seatLabel} · Tisch ${s.tableNumber}"
        } else {
            s.seatLabel
        }
    }
    if (s.tableNumber.isNotEmpty()) {
        return if (s.seatNumber.isNotEmpty()) {
            "Tisch ${s.tableNumber} · Platz ${s.seatNumber}"
        } else {
            "Tisch ${s.tableNumber}"
        }
    }
    return s.fallbackLabel.ifEmpty { "Ticket" }
}

fun ticketCheckoutSeatSubtitle(s: SaleSelection): String {
    val parts = mutableListOf<String>()
    // With no variantName but a variantId, sector stands in as the variant name. Without a
    // variantId, sector is used as the seat sector on the next check instead, so sector feeds at
    // most one of the two.
    val variantName = s.variantName.ifEmpty { if (s.variantId.isNotEmpty()) s.sector else "" }
    if (variantName.isNotEmpty()) parts.add(variantName)
    val seatSector = s.seatSector.ifEmpty { if (s.variantId.isEmpty()) s.sector else "" }
    // A case-insensitive match drops a seat sector that repeats the variant name, so "Parkett" and
    // "parkett" yield just "Parkett". If both parts are empty, the result is an empty string.
    if (seatSector.isNotEmpty() && !seatSector.equals(variantName, ignoreCase = true)) {
        parts.add(seatSector)
    }
    return parts.joinToString(" · ")
}

// Leading digits as a number; values without a numeric prefix sort last.
private fun ticketCheckoutSortedNum(s: String): Int =
    s.takeWhile { it.isDigit() }.toIntOrNull() ?: Int.MAX_VALUE

/**
 * Sorts by the numeric table prefix, then the raw table string to split ties such as "10" and
 * "10a", then the numeric seat prefix, seat label and chairKey. Tables "B", "10" and "2" end up in
 * the order 2, 10, B. sortedWith is stable, so entries with equal keys keep their input order.
 */
fun ticketCheckoutSorted(selections: List<SaleSelection>): List<SaleSelection> =
    selections.sortedWith(
        compareBy(
            { ticketCheckoutSortedNum(it.tableNumber) },
            { it.tableNumber },
            { ticketCheckoutSortedNum(it.seatNumber) },
            { it.seatLabel },
            { it.chairKey },
        )
    )

@Composable
fun TicketCheckoutTicketList(
    selections: List<SaleSelection>,
    sessionLabel: String,
    currency: String,
) {
    // Keyed on selections, so the sort is redone only when that list changes and not on every
    // recomposition.
    val sorted = remember(selections) { ticketCheckoutSorted(selections) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // Falls back to "Tickets" when sessionLabel is empty and uppercases the result.
        Text(
            text = sessionLabel.ifEmpty { "Tickets" }.uppercase(),
            modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            style = AppFont.footnote,
            color = Color.secondaryLabel,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.secondarySystemGroupedBackground),
        ) {
            sorted.forEachIndexed { index, selection ->
                if (index > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        thickness = 0.5.dp,
                        color = Color.separator,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(
                        "ticket",
                        size = 18.dp,
                        tint = Color.secondaryLabel,
                    )
                    // weight(1f) gives the text column all leftover width, which pushes the price
                    // to the trailing edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            ticketCheckoutSeatTitle(selection),
                            style = AppFont.system(16, FontWeight.SemiBold),
                            color = Color.label,
                        )
                        val subtitle = ticketCheckoutSeatSubtitle(selection)
                        // The subtitle Text is skipped when neither a variant nor a distinct
                        // sector is available.
                        if (subtitle.isNotEmpty()) {
                            Text(
                                subtitle,
                                style = AppFont.subheadline,
                                color = Color.secondaryLabel,
                            )
                        }
                    }
                    Text(
                        "${selection.price.fmt2()} $currency",
                        style = AppFont.system(16, FontWeight.SemiBold).monospacedDigit(),
                        color = Color.label,
                    )
                }
            }
        }
        // Counts the unsorted input, which has the same size as the sorted list. The singular
        // "Ticket" appears only for exactly one, and 0 shows "0 Tickets".
        Text(
            text = "${selections.size} ${if (selections.size == 1) "Ticket" else "Tickets"}",
            modifier = Modifier.padding(start = 16.dp, top = 6.dp),
            style = AppFont.footnote,
            color = Color.secondaryLabel,
        )
    }
}
