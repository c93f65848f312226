/*
 * Runs a card payment screen on top of the shared StripeTapToPayService. Every composition reads
 * the service state, and the header, status area, tip section and action buttons each branch on
 * that one value. A charge starts in one of two ways. Without tips it starts automatically after
 * the service is prepared; with tips it starts from the button, using the total including the tip.
 * Results go to the caller through a guard that lets only the first report through, and two text
 * builders produce the receipts shared after success or decline.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.*
import java.util.Date

/**
 * Tap-to-Pay payment screen.
 * Without tip selection the charge is started automatically once the screen appears.
 */
@Composable
fun StripeTapToPayView(
    targetAmount: Double,
    title: String = "Tap to Pay",
    reference: String? = null,
    allowsTip: Boolean = true,
    onResult: (success: Boolean, tip: Double) -> Unit
) {
    // The service is shared rather than owned by this screen. Leaving the screen through back or
    // cancel calls reset() on it first, so the next screen does not start in a stale state.
    val service = StripeTapToPayService.shared
    // The tip is kept as a MutableState object and not only as a delegate, because the tip section
    // writes into this same object. The tip delegate below reads and writes it too.
    val tipState = remember { mutableStateOf(0.0) }
    var tip by tipState
    var showKeypad by remember { mutableStateOf(false) }
    // Survives recomposition, so the automatic charge below is launched at most once while the
    // screen stays in composition.
    var didAutoStart by remember { mutableStateOf(false) }
    // A charge reports its success at once and the caller closes the screen; a tap on "Fertig"
    // or back while it closes must not report the same payment again.
    var reported by remember { mutableStateOf(false) }
    // Only the first call reaches onResult. For example, a Success callback reports (true, 0.0); a
    // later tap on "Fertig" calling (true, tip) is then dropped.
    val report: (Boolean, Double) -> Unit = { ok, paidTip -> if (!reported) { reported = true; onResult(ok, paidTip) } }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Shown amount and charged amount when tips are allowed. For example, 42.50 + 3.50 gives
    // 46.00.
    val effectiveTotal = targetAmount + tip
    val state = service.state
    // Busy covers both connecting and processing. It blocks back, header cancel and tip changes,
    // and it switches the buttons to the waiting label.
    val isBusy = state is TapToPayState.Connecting || state is TapToPayState.Processing

    // Back does nothing while busy. Otherwise it resets the service before reporting a failure
    // with zero tip.
    BackHandler { if (!isBusy) { service.reset(); report(false, 0.0) } }
    HoldsBackAlerts()
    // Runs once when the screen enters composition. The prewarm call only happens with a
    // reference, and it uses the bill amount without tip.
    LaunchedEffect(Unit) {
        service.prepareForPayment()
        reference?.let { service.prewarmPaymentIntent(targetAmount, it) }
        // Automatic start only when no tip can be chosen. It charges targetAmount and reports a
        // tip of 0.0. The 150 ms delay and the check against Processing keep it from starting over
        // a charge already running.
        if (!allowsTip && !didAutoStart) {
            didAutoStart = true
            scope.delayed(150) {
                if (service.state !is TapToPayState.Processing) {
                    service.charge(targetAmount, title, reference) { outcome ->
                        when (outcome) {
                            is CardPaymentOutcome.Success -> report(true, 0.0)
                            is CardPaymentOutcome.Failed -> service.fail(outcome.message)
                            // A cancelled charge reports nothing and leaves the screen open.
                            CardPaymentOutcome.Cancelled -> {}
                        }
                    }
                }
            }
        }
    }
    // Haptic feedback fires on changes into Success or Failed; all other states are silent.
    OnChange(state) { s ->
        when (s) {
            is TapToPayState.Success -> Haptics.success()
            is TapToPayState.Failed -> Haptics.error()
            else -> {}
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color.systemBackground).navigationBarsPadding()
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header
        StripeTapToPayHeader(title, isBusy) { if (!isBusy) { service.reset(); report(false, 0.0) } }

        // Amount display
        Text(
            fmtChf(effectiveTotal),
            color = Color.label,
            style = AppFont.system(42, FontWeight.Bold, rounded = true).monospacedDigit(),
        )
        // The 0.001 threshold hides the breakdown for a zero tip and for tiny floating-point
        // leftovers.
        if (tip > 0.001) {
            Text(
                "Rechnung ${fmt2(targetAmount)} + Trinkgeld ${fmt2(tip)}",
                color = Color.secondaryLabel,
                style = AppFont.caption,
            )
        }

        // Status area
        StripeTapToPayStatusArea(service)

        // Takes all free height, pushing the tip selector and buttons to the bottom.
        Spacer(Modifier.weight(1f))

        // Tip selector
        if (allowsTip) {
            // Gets the MutableState itself, so a preset choice changes tip directly. onCustom only
            // opens the keypad sheet.
            StripeTapToPayTipSection(targetAmount, tipState, isBusy, onCustom = { showKeypad = true })
        }

        // Action buttons
        StripeTapToPayActionButtons(
            service, title, reference, targetAmount, tip, effectiveTotal,
            onShare = { text -> shareText(context, text) },
            onResult = report,
        )
    }

    // Closing the sheet either way keeps the current tip. A confirmed keypad value replaces the
    // tip, rather than adding to it, and closes the sheet.
    AppSheet(showKeypad, { showKeypad = false }) {
        CustomTipKeypadView(targetAmount, { showKeypad = false }) { value ->
            tip = value
            showKeypad = false
        }
    }
}

/**
 * While busy, the header is dimmed to 60 % and covered by an empty pointerInput box that takes
 * touches before the cancel control gets them. The caller's onCancel checks isBusy again.
 */
@Composable
fun StripeTapToPayHeader(title: String, isBusy: Boolean, onCancel: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().alpha(if (isBusy) 0.6f else 1f).background(Color.appPanelBackground)
            .statusBarsPadding()
    ) {
        PaymentPageHeader(title, onCancel)
        // Overlay that swallows touches while a payment is in progress
        if (isBusy) Box(
            Modifier.matchParentSize().pointerInput(Unit) { }
        )
    }
}

/**
 * Shows one layout per service state. The Failed branch shows the service's message followed by a
 * fixed hint to try another card or another payment method.
 */
@Composable
fun StripeTapToPayStatusArea(service: StripeTapToPayService) {
    when (val s = service.state) {
        is TapToPayState.Idle -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SymbolIcon(
                "iphone.gen3.radiowaves.left.and.right", size = 90.dp, tint = Color.systemBlue
            )
            Text("Tap to Pay bereit machen", color = Color.label, style = AppFont.headline)
            Text(
                "Erst verbinden, dann Karte an das Gerät halten.",
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
                style = AppFont.subheadline,
            )
        }
        is TapToPayState.Connecting -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A non-null configProgress gives a determinate bar; null falls back to the spinner.
            // The value is clamped to 0..1 and truncated for the label. For example, 0.374 shows
            // "37 %", and 1.2 shows "100 %".
            service.configProgress?.let { prog ->
                val pct = prog.coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { pct },
                    modifier = Modifier.widthIn(max = 220.dp).fillMaxWidth(),
                    color = Color.systemBlue,
                    trackColor = Color.systemGray5,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
                Text(
                    "Tap to Pay wird eingerichtet … ${(pct * 100).toInt()} %",
                    color = Color.secondaryLabel, style = AppFont.subheadline.monospacedDigit(),
                )
            } ?: run {
                CircularProgressIndicator(
                    Modifier.size(20.dp), color = Color.systemGray, strokeWidth = 2.dp
                )
                Text("Tap to Pay wird eingerichtet …", color = Color.secondaryLabel, style = AppFont.subheadline)
            }
            Text("Einen Moment – Tap to Pay ist gleich bereit.", color = Color.tertiaryLabel, style = AppFont.caption)
        }
        is TapToPayState.Ready -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SymbolIcon("checkmark.circle.fill", size = 90.dp, tint = Color.systemGreen)
            Text("Tap to Pay ist bereit", color = Color.label, style = AppFont.headline)
        }
        is TapToPayState.Processing -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.systemGray, strokeWidth = 2.dp)
            Text(
                service.readerPrompt ?: "Karte oder Wallet an das Gerät halten …",
                color = Color.secondaryLabel, style = AppFont.subheadline,
            )
        }
        is TapToPayState.Success -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PaymentResultIcon("checkmark.circle.fill", Color.systemGreen)
            Text("Zahlung erfolgreich", color = Color.label, style = AppFont.headline)
        }
        is TapToPayState.Failed -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PaymentResultIcon(
                "xmark.circle.fill", Color.systemRed,
                kind = PaymentResultIconKind.failure,
            )
            Text(
                s.message, color = Color.secondaryLabel, textAlign = TextAlign.Center,
                style = AppFont.subheadline, modifier = Modifier.padding(horizontal = 24.dp),
            )
            Text(
                "Versuche eine andere kontaktlose Karte – oder brich ab und kassiere mit TWINT, bar oder Wertkarte.",
                color = Color.secondaryLabel, textAlign = TextAlign.Center,
                style = AppFont.caption, modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }
}

/**
 * The selector stays visible while disabled, but an overlay over its full size takes all touches.
 */
@Composable
fun StripeTapToPayTipSection(
    targetAmount: Double,
    tip: MutableState<Double>,
    disabled: Boolean,
    onCustom: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        TipSelector(targetAmount, tip, onCustom = onCustom)
        // Overlay that swallows touches while a payment is in progress
        if (disabled) Box(
            Modifier.matchParentSize().pointerInput(Unit) { }
        )
    }
}

/**
 * Builds the success receipt as newline-joined lines, stamped with the time of the call. For
 * example, targetAmount 40 with tip 0 gives a "Betrag" line and a "Gesamt" line but no "Trinkgeld"
 * line, because the same 0.001 threshold applies.
 */
fun stripeTapToPayReceiptText(
    title: String, targetAmount: Double, tip: Double, effectiveTotal: Double,
): String {
    val lines = mutableListOf("Beleg – Tap & Order", "", title, "Betrag: ${fmt2(targetAmount)} CHF")
    if (tip > 0.001) lines += "Trinkgeld: ${fmt2(tip)} CHF"
    lines += "Gesamt: ${fmt2(effectiveTotal)} CHF"
    lines += "Datum: ${formatDateTimeMedium(Date())}"
    lines += "Bezahlt mit Karte (Tap to Pay)"
    return lines.joinToString("\n")
}

/**
 * The declined receipt shows only the attempted total and the service's message, with no split
 * between bill and tip.
 */
fun stripeTapToPayDeclinedReceiptText(
    title: String, effectiveTotal: Double, message: String,
): String = listOf(
    "Beleg – Tap & Order",
    "",
    title,
    "Versuchter Betrag: ${fmt2(effectiveTotal)} CHF",
    "Datum: ${formatDateTimeMedium(Date())}",
    "Status: Kartenzahlung nicht abgeschlossen",
    "Hinweis: $message",
).joinToString("\n")

@Composable
fun StripeTapToPayActionButtons(
    service: StripeTapToPayService,
    title: String,
    reference: String?,
    targetAmount: Double,
    tip: Double,
    effectiveTotal: Double,
    onShare: (String) -> Unit,
    onResult: (Boolean, Double) -> Unit,
) {
    // Charges effectiveTotal, tip included, and reports the tip on success. The screen's own
    // report guard keeps this success and a later "Fertig" tap from both reaching the caller.
    val startCharge: () -> Unit = {
        service.charge(effectiveTotal, title, reference) { outcome ->
            when (outcome) {
                is CardPaymentOutcome.Success -> onResult(true, tip)
                is CardPaymentOutcome.Failed -> service.fail(outcome.message)
                CardPaymentOutcome.Cancelled -> {}
            }
        }
    }

    // Processing and Connecting get a label without a click handler. Idle and Ready, through the
    // else branch, get the start button.
    when (val state = service.state) {
        is TapToPayState.Success -> Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            StripeTapToPayShareReceiptButton {
                onShare(stripeTapToPayReceiptText(title, targetAmount, tip, effectiveTotal))
            }
            // Repeats the success report; only the first of the two calls passes the screen's
            // guard.
            StripeTapToPayPrimaryLabel("Fertig", Color.systemGreen, { onResult(true, tip) })
        }
        is TapToPayState.Processing, is TapToPayState.Connecting -> StripeTapToPayPrimaryLabel(
            "Bitte warten …", Color.systemGray, null,
            modifier = Modifier.padding(horizontal = 16.dp).alpha(0.7f),
        )
        is TapToPayState.Failed -> Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StripeTapToPayShareReceiptButton {
                onShare(stripeTapToPayDeclinedReceiptText(title, effectiveTotal, state.message))
            }
            // Retry uses the same startCharge as the first attempt. The tip section is only
            // blocked while busy, so a tip changed after a failure is included in the retried
            // total.
            StripeTapToPayPrimaryLabel("Erneut versuchen", Color.systemBlue, startCharge)
            val source = remember { MutableInteractionSource() }
            // Cancel after a failure resets the service and reports failure with zero tip. The
            // null indication passed to clickable means no press ripple.
            Text(
                "Abbrechen",
                Modifier.clickable(source, null) { service.reset(); onResult(false, 0.0) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = Color.systemBlue, style = AppFont.subheadline,
            )
        }
        else -> Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            StripeTapToPayPrimaryLabel("Tap to Pay", Color.systemBlue, startCharge)
        }
    }
}

@Composable
fun StripeTapToPayShareReceiptButton(onClick: () -> Unit) {
    // The null indication means the share row shows no ripple when pressed.
    val source = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color.secondarySystemBackground).clickable(source, null) { onClick() }
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("square.and.arrow.up", size = 17.dp, tint = Color.label, weight = FontWeight.SemiBold)
        Text("Beleg senden", color = Color.label, style = AppFont.headline)
    }
}

/**
 * A null onClick leaves out both the pressable effect and clickable, so the label only displays,
 * as in the waiting state. With a handler, pressable is applied before the clip and background, so
 * it also affects the rounded background.
 */
@Composable
fun StripeTapToPayPrimaryLabel(
    text: String, color: Color,
    onClick: (() -> Unit)?, modifier: Modifier = Modifier,
) {
    val source = remember { MutableInteractionSource() }
    Box(
        modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.pressable() else Modifier)
            .clip(RoundedCornerShape(14.dp)).background(color)
            .then(if (onClick != null) Modifier.clickable(source, null) { onClick() } else Modifier)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, textAlign = TextAlign.Center, style = AppFont.title3.bold())
    }
}
