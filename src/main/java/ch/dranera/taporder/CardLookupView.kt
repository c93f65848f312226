/*
 * Shows a full-screen flow that reads a guest's card through the shared tap-to-pay service and
 * lists the orders the service returns for it. The screen keeps almost no state of its own: both
 * the body and the bottom button switch on service.cardLookupState, and each draws one layout per
 * lookup phase. The only local state is the CardLookupResult returned by lookupCard, which feeds
 * the "which card was read" badge. On entry a finished lookup is reset and the reader is prepared.
 * On leaving, the guard extension at the bottom clears only a finished lookup, so back and the
 * header cancel call cancelCardLookup themselves before closing.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.PaymentResultIconKind
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.PaymentResultIcon
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.formatDateTimeShort
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed

import kotlinx.coroutines.launch

/**
 * Full-screen card lookup: the guest's card or phone is read on the device and the
 * orders paid with that card are listed. Nothing is charged.
 */
@Composable
fun CardLookupView(
    onSelect: (orderId: Int) -> Unit,
    onClose: () -> Unit,
) {
    // All lookup state lives on this shared service instance, so anything the screen draws can
    // change when the service's state changes, not only when this screen acts.
    val service = StripeTapToPayService.shared
    // Holds the value returned by lookupCard (brand, last4, wallet) for the card badge; the
    // service state carries only the matching orders, so this is kept separately.
    var result: CardLookupResult? by remember { mutableStateOf(null) }
    val scope = rememberCoroutineScope()

    // True while the reader is waiting for a card or the orders are being fetched. It is
    // recomputed on every composition from the service state, so it always follows the service and
    // never a stale local flag.
    val busy = service.cardLookupState is CardLookupState.Reading ||
        service.cardLookupState is CardLookupState.Searching

    // Taps are ignored while busy, so a second lookupCard never starts on top of one that is still
    // running.
    val startLookup: () -> Unit = {
        if (!busy) {
            // Clears the previous card first, so the badge of the old card is not shown next to a
            // later result before the new return value arrives.
            result = null
            Haptics.light()
            // The coroutine belongs to this composition's scope and is cancelled when the screen
            // leaves composition; in that case result is never assigned.
            scope.launch { result = service.lookupCard() }
        }
    }

    // The guard run on dispose leaves a running read alone, so back must cancel the lookup
    // explicitly before closing or the reader would keep reading after the page is gone.
    BackHandler {
        service.cancelCardLookup()
        onClose()
    }
    HoldsBackAlerts()
    // Opening this page resets a finished lookup (a running one is left alone) and
    // prepares the reader.
    DisposableEffect(Unit) {
        if (!busy) service.resetCardLookup()
        service.prepareForPayment()
        // Runs when the page leaves composition; see releaseCardLookupGuard for which states are
        // cleared.
        onDispose { service.releaseCardLookupGuard() }
    }

    val state = service.cardLookupState
    // Haptic feedback per outcome: a result with no orders gets a warning, a result with at least
    // one order gets success, and a failure gets an error; the other states give none.
    OnChange(state) { newState ->
        when (newState) {
            is CardLookupState.Result -> {
                if (newState.orders.isEmpty()) Haptics.warning() else Haptics.success()
            }

            is CardLookupState.Failed -> Haptics.error()

            else -> Unit
        }
    }

    // Three stacked parts: the header, a scrolling body that takes the leftover height, and a
    // bottom button that stays on screen while the list scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Cancel does the same as system back: it stops any running lookup, then closes.
        PaymentPageHeader(
            title = "Karte suchen",
            onCancel = {
                service.cancelCardLookup()
                onClose()
            },
        )

        // weight(1f) gives the body all the height not used by the header and the bottom box, so a
        // long order list scrolls inside it instead of pushing the button off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 22.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The body gets the locally held result only for the card badge; which block it
                // shows is decided by the service state.
                CardLookupStatusArea(service, result, onSelect)
            }
        }

        // One primary action, pinned to the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
        ) {
            // Gets the same startLookup as the body would use, so the busy guard and the reset of
            // result apply to every button that starts a read.
            CardLookupActionArea(
                service = service,
                onStartLookup = startLookup,
                onClose = onClose,
            )
        }
    }
}

// ── Status (the body) ───────────────────────────────────────────────────────

@Composable
private fun CardLookupStatusArea(
    service: StripeTapToPayService,
    result: CardLookupResult?,
    onSelect: (Int) -> Unit,
) {
    // One block per lookup phase: Idle, Reading, Searching, Result and Failed each draw their own
    // layout.
    when (val state = service.cardLookupState) {
        is CardLookupState.Idle -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SymbolIcon("creditcard.and.123", tint = Color.systemBlue, size = 80.dp)
            Text(
                "Karte des Gasts auflegen",
                style = AppFont.headline,
                color = Color.label,
            )
            Text(
                "Karte oder Handy des Gasts an das Gerät halten. Es wird nichts belastet – das Gerät prüft " +
                    "die Karte nur, um die Bestellung zu finden.",
                style = AppFont.subheadline,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
            )
            CardLookupNotChargedNote()
        }

        is CardLookupState.Reading -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.systemGray,
                strokeWidth = 2.dp,
            )
            // While reading, the spinner and this line are always shown; an optional hint from the
            // service is added below in orange when it is not null.
            Text(
                "Karte oder Handy an das Gerät halten …",
                style = AppFont.headline,
                color = Color.label,
                textAlign = TextAlign.Center,
            )
            // Optional hint from the reader while reading.
            service.cardLookupHint?.let { hint ->
                Text(
                    hint,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = Color.systemOrange,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                "Es wird nichts belastet. Der Vorgang dient nur dazu, die Karte wiederzuerkennen, und wird " +
                    "sofort storniert.",
                style = AppFont.subheadline,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
            )
        }

        is CardLookupState.Searching -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.systemGray,
                strokeWidth = 2.dp,
            )
            Text(
                "Karte gelesen – Bestellungen werden gesucht …",
                style = AppFont.headline,
                color = Color.label,
                textAlign = TextAlign.Center,
            )
        }

        is CardLookupState.Result -> {
            // The orders come from the service state, while the card badge comes from the locally
            // held result; when result is null the badge draws nothing and only the orders are
            // shown.
            val orders = state.orders
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CardLookupReadCardBadge(result)

                // An empty list gets an explanation of why nothing matched instead of a list.
                if (orders.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolIcon(
                            "magnifyingglass",
                            tint = Color.tertiaryLabel,
                            size = 50.dp,
                        )
                        Text(
                            "Keine Bestellung zu dieser Karte gefunden.",
                            style = AppFont.headline,
                            color = Color.label,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            "Gefunden wird nur, was in diesem Anlass mit genau dieser Karte bezahlt " +
                                "wurde. Eine Karte in der Wallet (Apple Pay, Google Pay) zählt dabei " +
                                "nicht als dieselbe Karte wie dieselbe Karte in Plastik.",
                            style = AppFont.caption,
                            color = Color.secondaryLabel,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Singular or plural German label: 1 order gives "1 Bestellung gefunden",
                        // 3 orders give "3 Bestellungen gefunden".
                        Text(
                            "${orders.size} Bestellung${if (orders.size == 1) "" else "en"} gefunden",
                            style = AppFont.caption,
                            color = Color.secondaryLabel,
                        )
                        Spacer(Modifier.weight(1f))
                    }
                    // One full-width row per matching order.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // indication is null, so clickable draws no default ripple; pressable() is
                        // the only other press-related modifier on the row.
                        orders.forEach { order ->
                            val interaction = remember { MutableInteractionSource() }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .pressable()
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable(interactionSource = interaction, indication = null) {
                                        Haptics.light()
                                        // Only the order id is passed up; the screen does not
                                        // close or reset itself here, and what happens next is up
                                        // to the caller.
                                        onSelect(order.id)
                                    },
                            ) {
                                CardLookupHitRow(order)
                            }
                        }
                    }
                }
            }
        }

        is CardLookupState.Failed -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PaymentResultIcon(
                "xmark.circle.fill",
                color = Color.systemRed,
                kind = PaymentResultIconKind.failure,
            )
            // The failure text comes straight from the service's Failed state; this view adds only
            // the fixed note below it.
            Text(
                state.message,
                style = AppFont.subheadline,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
            )
            Text(
                "Es wurde nichts belastet. Die Karte kann sofort noch einmal aufgelegt werden.",
                style = AppFont.caption,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Short "nothing is charged" note on the idle page.
 */
@Composable
private fun CardLookupNotChargedNote() {
    // Clip comes before background so the grey fill follows the rounded corners; the inner padding
    // comes last so it sits inside the fill.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("checkmark.shield.fill", tint = Color.systemGreen, size = 17.dp)
        Text(
            "Keine Belastung – der Vorgang wird sofort storniert.",
            style = AppFont.caption,
            color = Color.secondaryLabel,
        )
        // Pushes the icon and text to the left edge of the full-width row.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Which card was read; hidden when nothing about the card is known.
 */
@Composable
private fun CardLookupReadCardBadge(result: CardLookupResult?) {
    // Draws nothing when no result has been received or when cardDescription finds nothing worth
    // showing.
    val d = result ?: return
    val text = cardDescription(d) ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("creditcard.fill", tint = Color.systemBlue, size = 17.dp)
        Text(text, style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.label)
        Spacer(Modifier.weight(1f))
    }
}

/** "Gelesen: <brand> •••• <last4> (<wallet>)", or null when neither brand nor last4 is known. */
private fun cardDescription(d: CardLookupResult): String? {
    // Example: with a brand label B, last4 "1234" and a wallet label W, the result is "Gelesen: B
    // •••• 1234 (W)". With only last4 "1234" it is "Gelesen: •••• 1234".
    val parts = mutableListOf<String>()
    CardLookupLabels.brand(d.brand)?.let { parts.add(it) }
    // An empty last4 counts as missing, the same as null.
    d.last4?.takeIf { it.isNotEmpty() }?.let { parts.add("•••• $it") }
    // A wallet label alone is not enough; without a brand label or last4 there is no badge at all.
    if (parts.isEmpty()) return null
    val base = "Gelesen: ${parts.joinToString(" ")}"
    val wallet = CardLookupLabels.wallet(d.wallet)
    return if (wallet != null) "$base ($wallet)" else base
}

// ── Actions ─────────────────────────────────────────────────────────────────

@Composable
private fun CardLookupActionArea(
    service: StripeTapToPayService,
    onStartLookup: () -> Unit,
    onClose: () -> Unit,
) {
    // The button follows the same phases as the body. Idle and Result start a read, Reading
    // cancels it, Searching shows an inert, dimmed label, and Failed offers a retry and a close
    // link.
    when (service.cardLookupState) {
        is CardLookupState.Idle -> CardLookupPrimaryLabel(
            "Karte lesen",
            color = Color.systemBlue,
            onClick = onStartLookup,
        )

        is CardLookupState.Reading -> CardLookupPrimaryLabel(
            "Abbrechen",
            color = Color.systemGray,
            onClick = { service.cancelCardLookup() },
        )

        is CardLookupState.Searching -> CardLookupPrimaryLabel(
            "Bitte warten …",
            color = Color.systemGray,
            modifier = Modifier.alpha(0.7f),
            onClick = null,
        )

        is CardLookupState.Result -> CardLookupPrimaryLabel(
            "Andere Karte lesen",
            color = Color.systemBlue,
            onClick = onStartLookup,
        )

        is CardLookupState.Failed -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Retry goes through startLookup, so the busy check and the clearing of result apply
            // here too.
            CardLookupPrimaryLabel("Erneut versuchen", color = Color.systemBlue, onClick = onStartLookup)
            val closeInteraction = remember { MutableInteractionSource() }
            // Closing from Failed does not call cancelCardLookup, since nothing is running; the
            // guard on dispose resets the failed state.
            Text(
                "Schliessen",
                modifier = Modifier.clickable(
                    interactionSource = closeInteraction,
                    indication = null,
                    onClick = onClose,
                ),
                style = AppFont.subheadline,
                color = Color.systemBlue,
            )
        }
    }
}

/**
 * Draws a full-width coloured button. When onClick is null, both the press modifier and clickable
 * are left out, so the label shows but cannot be tapped.
 */
@Composable
private fun CardLookupPrimaryLabel(
    text: String,
    color: Color,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.pressable() else Modifier)
            .clip(RoundedCornerShape(14.dp))
            .background(color)
            .then(
                if (onClick != null) {
                    // indication is null, so the coloured box shows no ripple; pressable() is the
                    // only other press-related modifier on the box.
                    Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = AppFont.title3.bold(),
            color = Color.White,
            textAlign = TextAlign.Center,
        )
    }
}

// ── Hit row ─────────────────────────────────────────────────────────────────

/**
 * One order that matched the read card.
 */
@Composable
fun CardLookupHitRow(order: CardLookupOrder) {
    // Draws one matching order as a card: id and optional table, a paid or open badge, a time,
    // item count and payment method, the paying card, and the total with a chevron.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Title row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "#${order.id}",
                style = AppFont.headline,
                color = Color.label,
            )
            // The table label is shown only for a non-empty table id and is cut to one line with
            // an ellipsis, so a long name cannot push the status badge out of the row.
            order.tableId?.takeIf { it.isNotEmpty() }?.let { table ->
                Text(
                    CardLookupLabels.table(table),
                    style = AppFont.subheadline,
                    color = Color.secondaryLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Pushes the status badge to the right end of the title row.
            Spacer(Modifier.weight(1f))
            CardLookupStatusBadge(order)
        }

        // Payment time when known, otherwise the time the order was taken.
        when {
            // paidAt wins over createdAt. When both are null, no time line is drawn.
            order.paidAt != null -> Text(
                "Bezahlt: ${formatDateTimeShort(order.paidAt)}",
                style = AppFont.caption,
                color = Color.systemGreen,
            )

            order.createdAt != null -> Text(
                "Aufgenommen: ${formatDateTimeShort(order.createdAt)}",
                style = AppFont.caption,
                color = Color.secondaryLabel,
            )
        }

        // Items / payment.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A count of zero is hidden rather than shown as "0 Artikel".
            if (order.itemCount > 0) {
                Text(
                    "${order.itemCount} Artikel",
                    style = AppFont.caption,
                    color = Color.secondaryLabel,
                )
            }
            val pay = PaymentMethodLabel.text(order.paymentMethod)
            // An empty payment label hides this part; the leading "·" is drawn even when the item
            // count before it is hidden.
            if (pay.isNotEmpty()) {
                Text(
                    "· $pay",
                    style = AppFont.caption,
                    color = Color.secondaryLabel,
                )
            }
            Spacer(Modifier.weight(1f))
        }

        // Card that paid the order.
        order.cardLast4?.takeIf { it.isNotEmpty() }?.let { card ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("creditcard", tint = Color.secondaryLabel, size = 12.dp)
                Text(
                    "Karte •••• $card",
                    style = AppFont.caption,
                    color = Color.secondaryLabel,
                )
                Spacer(Modifier.weight(1f))
            }
        }

        // Total + disclosure.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pushes the total and the chevron to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "Total: ${fmtChf(order.price)}",
                style = AppFont.headline.monospacedDigit(),
                color = Color.label,
            )
            SymbolIcon("chevron.right", tint = Color.secondaryLabel, size = 12.dp)
        }
    }
}

@Composable
private fun CardLookupStatusBadge(order: CardLookupOrder) {
    // isPaid() picks the label and colour. The badge fill is the same colour at 18 % alpha, with
    // the text in the full colour.
    val (text, color) = if (order.isPaid()) "Bezahlt" to Color.systemGreen else "Offen" to Color.systemGray
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        style = AppFont.caption.bold(),
        color = color,
        maxLines = 1,
        softWrap = false,
    )
}

/**
 * Leaving the lookup page: the reader is held only while a lookup runs, so a running read is left
 * alone (back and the close button cancel it), and a finished lookup is cleared.
 */
internal fun StripeTapToPayService.releaseCardLookupGuard() {
    val current = cardLookupState
    // Reads the state once, so the check and the reset act on the same value. Reading and
    // Searching are the same "busy" states the page tests on entry; Idle, Result and Failed fall
    // through to the reset.
    if (current is CardLookupState.Reading || current is CardLookupState.Searching) return
    resetCardLookup()
}
