package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.weight

/** Listenzeile einer Bestellung: Kopf, Meta-Zeile, Positionen, Status, Preis und optionale Aktionen. */
@Composable
fun OrderRow(
    order: ServerOrderModel,
    showsTable: Boolean = true,
    resumable: Boolean = false,
    resumeTitle: String? = null,
    showsReceiptHint: Boolean = false,
    onResume: (() -> Unit)? = null,
    onReceipt: (() -> Unit)? = null
) {
    // Unit totals across all items, used for the "x/y bezahlt" text and to choose the resume
    // title.
    val paidQty = order.items.sumOf { it.paidQuantity }
    val totalQty = order.items.sumOf { it.quantity }

    // Missing or empty parts are skipped, so the " · " joins never produce doubled or trailing
    // separators.
    val metaParts = buildList<String> {
        order.createdAt?.let { add(formatTimeShort(it)) }
        order.creatorDisplayName?.takeIf { it.isNotEmpty() }?.let { add(it) }
        // Zahlungsart nur bei bezahlten Bestellungen.
        if (order.paidAt != null || order.status == "paid") {
            // An empty label is dropped instead of adding a blank part.
            PaymentMethodLabel.text(order.paymentMethod).takeIf { it.isNotEmpty() }?.let { add(it) }
            // Karten-Label (z.B. "Visa").
            order.cardLabel?.let { add(it) }
        }
        // The 0.001 threshold keeps floating-point leftovers such as 0.0004 from producing a "Bon
        // −…" entry; only real deductions are listed.
        if (order.bonAmount > 0.001) add("Bon −${fmt2(order.bonAmount)}")
        if (order.walletAmount > 0.001) {
            // The suffix is built up front but only used in the non-wallet branch. For code "AB12"
            // it yields " (AB12)"; with no code it is empty, so nothing dangles.
            val shortPart = order.walletCodeShort?.let { " ($it)" } ?: ""
            // Bei paymentMethod="wallet": nur den Code anhängen.
            if (order.paymentMethod == "wallet") {
                order.walletCodeShort?.let { add(it) }
            } else {
                add("Wertkarte −${fmt2(order.walletAmount)}$shortPart")
            }
        }
    }.joinToString(" · ")

    // For example "2× Cola, 1× Pizza". With no items the string is empty and the line is not
    // shown.
    val itemsLine = order.items.joinToString(", ") { "${it.quantity}× ${it.itemName}" }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Titelzeile
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes up the free space, so the status badge and chevron always stay at
            // the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "#${order.id}",
                    style = AppFont.headline,
                    color = Color.label,
                )
                val tableId = order.tableId
                // An empty tableId is treated like null and shows no table text. The weight lets a
                // long table text shrink to an ellipsis instead of pushing the badge and chevron
                // out.
                if (showsTable && !tableId.isNullOrEmpty()) {
                    Text(
                        tableText(tableId),
                        style = AppFont.subheadline,
                        color = Color.secondaryLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            statusBadge(order)
            // Dezenter Chevron als Tap-Hinweis.
            SymbolIcon(
                "chevron.right",
                size = 12.dp,
                tint = Color.tertiaryLabel,
            )
        }

        if (metaParts.isNotEmpty()) {
            Text(
                metaParts,
                style = AppFont.caption,
                color = Color.secondaryLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        if (itemsLine.isNotEmpty()) {
            Text(
                itemsLine,
                style = AppFont.subheadline,
                color = Color.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancellation wins over partial-payment info. A cancelled order never shows the
            // hourglass line, even when resumable.
            if (order.isCancelled) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(
                        "xmark.octagon.fill",
                        size = 12.dp,
                        tint = Color.systemRed,
                    )
                    Text(
                        order.cancelledByName?.let { "Storniert · $it" } ?: "Storniert",
                        style = AppFont.caption.weight(FontWeight.SemiBold),
                        color = Color.systemRed,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else if (resumable && (paidQty > 0 || order.payment.accumulatedTip > 0.0)) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(
                        "hourglass",
                        size = 12.dp,
                        tint = Color.systemOrange,
                    )
                    val paidInfo = buildString {
                        // Counts item units, not lines: 2× Cola with 1 paid plus 1× Pizza with 2
                        // paid gives "3/3"... more precisely, paidQty and totalQty are sums over
                        // all items, e.g. 3 of 5 units gives "3/5 bezahlt".
                        if (paidQty > 0) append("$paidQty/$totalQty bezahlt")
                        if (order.payment.accumulatedTip > 0.0) {
                            // The separator goes in only after a paid part, so a tip-only order
                            // reads "Trinkgeld …" with no leading " · ".
                            if (isNotEmpty()) append(" · ")
                            append("Trinkgeld ${fmt2(order.payment.accumulatedTip)}")
                        }
                    }
                    Text(
                        paidInfo,
                        style = AppFont.caption,
                        color = Color.systemOrange,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Keeps the price at the right edge when there is no status text.
                Spacer(modifier = Modifier.weight(1f))
            }

            Text(
                order.price.fmtChf(),
                style = AppFont.headline.monospacedDigit(),
                color = Color.label,
            )
        }

        // „Quittung anzeigen"-Unterzeile; nur antippbar, wenn onReceipt gesetzt ist.
        if (showsReceiptHint) {
            // Indication is null, so there is no ripple; the haptic tap is the only press
            // feedback. The source is remembered so it survives recomposition.
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .alpha(if (onReceipt == null) 0.4f else 1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.secondarySystemBackground)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = onReceipt != null,
                    ) {
                        // The haptic fires before the callback, so there is feedback even if the
                        // callback navigates away.
                        Haptics.light()
                        onReceipt?.invoke()
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon(
                    "qrcode",
                    size = 17.dp,
                    tint = Color.secondaryLabel,
                )
                Text(
                    "Quittung anzeigen",
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = Color.secondaryLabel,
                )
                Spacer(modifier = Modifier.weight(1f))
                SymbolIcon(
                    "chevron.right",
                    size = 12.dp,
                    tint = Color.secondaryLabel,
                )
            }
        }

        if (resumable) {
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .alpha(if (onResume == null) 0.4f else 1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.accentColor)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = onResume != null,
                    ) {
                        Haptics.light()
                        onResume?.invoke()
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon(
                    "creditcard.fill",
                    size = 17.dp,
                    tint = Color.White,
                )
                // Once anything is paid, the fixed partial-payment title replaces resumeTitle. The
                // default text is used only when resumeTitle is null.
                Text(
                    if (paidQty > 0) "Teilzahlung fortsetzen"
                    else resumeTitle ?: "Diese Bestellung bezahlen",
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = Color.White,
                )
                Spacer(modifier = Modifier.weight(1f))
                SymbolIcon(
                    "chevron.right",
                    size = 12.dp,
                    tint = Color.White,
                )
            }
        }
    }
}

/** Status-Badge einer Bestellung; Reservationen zeigen stattdessen ihre Bestellnummer. */
@Composable
private fun statusBadge(model: ServerOrderModel) {
    // Reservations return here before the status check, so a reservation with status "cancelled"
    // still shows its order number, not "Storniert".
    if (model.isReservation) {
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                // Flache Reservation ohne Nummer.
                if (model.isFlatReservation) "Vorbestellung"
                else "Bestellung Nr. ${model.reservationOrderId ?: "?"}",
                style = AppFont.caption2,
                color = Color.secondaryLabel,
            )
            val kindLabel = ReservationKindLabel.label(model)
            if (kindLabel != null) {
                Text(
                    kindLabel,
                    style = AppFont.caption2,
                    color = Color.tertiaryLabel,
                    maxLines = 2,
                )
            }
        }
        return
    }
    // This check compares the status string, while the row below uses order.isCancelled. The two
    // are separate fields and are not forced to agree.
    if (model.status == "cancelled") {
        Text(
            "Storniert",
            style = AppFont.caption2.weight(FontWeight.SemiBold),
            color = Color.systemRed,
            modifier = Modifier
                .background(Color.systemRed.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
        return
    }
    val qtys = OrderProgress.quantities(model.items)
    // A `when` used as a value must cover every state, so Cancelled and FlatReservation need
    // branches even though cancelled status and reservations usually return earlier.
    val text = when (OrderProgress.state(
        servedQuantity = qtys.servedQuantity,
        totalQuantity = qtys.totalQuantity,
        priceTotal = model.price,
        amountPaid = model.amountPaid
    )) {
        // Store-spezifischer Fertig-Text.
        OrderProgress.State.Done ->
            if (model.store == "kitchen") "Fertig" else "Abgesessen"
        OrderProgress.State.Paid -> "Bezahlt"
        // Store-spezifischer Text für laufende Bestellungen.
        OrderProgress.State.InProgress ->
            if (model.store == "bar") "Wird gemacht" else "In Arbeit"
        OrderProgress.State.Ordered -> "Bestellt"
        OrderProgress.State.Cancelled -> "Storniert"
        OrderProgress.State.FlatReservation -> "Vorbestellung"
    }
    // The colour is computed from the same four inputs as the state, so the text and its colour
    // match.
    val fg = OrderProgress.statusForegroundColor(
        servedQuantity = qtys.servedQuantity,
        totalQuantity = qtys.totalQuantity,
        priceTotal = model.price,
        amountPaid = model.amountPaid
    )
    Text(
        text,
        style = AppFont.caption2.weight(FontWeight.SemiBold),
        color = Color.forEventColor(fg),
        modifier = Modifier
            .background(Color.forEventColor(fg).copy(alpha = 0.15f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

private fun tableText(tableId: String): String {
    val w = PublicConfig.tableWord
    // An id of exactly "table-" plus six lowercase hex digits (e.g. "table-0a1b2c") shows only the
    // table word. Any other id is appended, e.g. "12" gives the word followed by " 12". Uppercase
    // hex does not match, so it is shown in full.
    return if (tableId.matches(Regex("^table-[a-f0-9]{6}$"))) w else "$w $tableId"
}
