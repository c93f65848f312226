/*
 * Runs two payment screens over a shared BarRelaySocket: one asks a terminal to collect a card or
 * TWINT charge and follows its queue and result messages, and the other asks a handset for before
 * and after Wertkarte photos and returns them as payloads. Each screen sets its handlers on the
 * relay when it first starts and clears them again before it reports through onDone. Because each
 * handler slot holds one function, a later assignment replaces an earlier one. The charge screen
 * sends the charge and then reacts to matching messages. Back and the cancel button both send a
 * cancel for the same charge id before finishing.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemPurple
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

import kotlinx.coroutines.launch

import java.util.UUID

import kotlin.math.roundToInt

/** Terminal-Ladefenster für eine Zahlung über das Relay. */
@Composable
fun BarRelayChargeView(
    relay: BarRelaySocket,
    kind: String,
    amount: Double,
    qrPath: String = "",
    reference: String? = null,
    referencePrefix: String = "bar",
    onDone: (Boolean) -> Unit,
) {
    // Created once per screen instance. It filters relay callbacks down to this charge and is the
    // suffix of the default reference.
    val chargeId = remember { UUID.randomUUID().toString().uppercase() }
    // Starts at "pending" and then takes the status string of every matching result. The UI
    // branches on "pending", "collecting", "failed" and "cancelled".
    var status by remember { mutableStateOf("pending") }
    var message by remember { mutableStateOf("") }
    // Non-null while the queue reports "waiting". It switches the text to the waiting message and
    // hides the TWINT confirm button.
    var busyStation by remember { mutableStateOf<String?>(null) }
    // Set before anything is sent, so the effect body sends the charge at most once for this
    // remembered state.
    var started by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The relay callbacks outlive recompositions, so they read onDone through this state and
    // always call the latest lambda.
    val currentOnDone by rememberUpdatedState(onDone)

    // Clears both handlers before reporting, so later messages for this charge no longer change
    // this screen's state.
    fun finish(success: Boolean) {
        relay.onChargeResult = null
        relay.onQueue = null
        currentOnDone(success)
    }

    // Notifies the relay with the same charge id, then finishes as unsuccessful. Back gestures use
    // this path.
    fun cancel() {
        relay.sendCancel(chargeId)
        finish(false)
    }

    BackHandler { cancel() }
    HoldsBackAlerts()

    // Both handlers are installed before sendCharge at the end, so a reply that arrives
    // immediately still finds them.
    LaunchedEffect(Unit) {
        if (started) return@LaunchedEffect
        started = true
        // Messages for other charge ids are ignored. The third argument is not used.
        relay.onQueue = { cid, state, _, busy ->
            if (cid == chargeId) {
                when (state) {
                    "waiting" -> busyStation = busy
                    "starting" -> busyStation = null
                    "cancelled" -> {
                        busyStation = null
                        status = "cancelled"
                        message = "Terminal hat die Anfrage verworfen"
                        // Waits 1200 ms so the cancel message is visible before the screen closes.
                        scope.launch {
                            kotlinx.coroutines.delay(1200)
                            finish(false)
                        }
                    }
                    else -> Unit
                }
            }
        }
        // Any other status, for example "collecting", only updates status and message and leaves
        // the screen open.
        relay.onChargeResult = { cid, st, msg, _, s1 ->
            if (cid == chargeId) {
                status = st
                message = msg
                when (st) {
                    "success" -> {
                        // Success records the last argument with the Tap to Pay service and closes
                        // right away, without the delay used for failures.
                        StripeTapToPayService.shared.noteTerminalCardPayment(s1)
                        finish(true)
                    }
                    "failed", "cancelled" -> {
                        scope.launch {
                            kotlinx.coroutines.delay(1200)
                            finish(false)
                        }
                    }
                    else -> Unit
                }
            }
        }

        // Rounds instead of truncating, because 4.35 * 100.0 is 434.99999999999994 as a Double.
        // roundToInt gives 435 cents, where truncation would give 434.
        val cents = (amount * 100.0).roundToInt()
        // Without an explicit reference, this gives "bar-" followed by the charge id when the
        // default prefix is used.
        val ref = reference ?: "$referencePrefix-$chargeId"
        // The QR path is only sent for TWINT. Card charges send an empty path.
        val path = if (kind == "twint") qrPath else ""
        relay.sendCharge(kind, cents, ref, path, chargeId)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Spacer(Modifier.weight(1f))
            SymbolIcon(
                name = when {
                    kind == "twint" -> "qrcode"
                    else -> "iphone.gen3.radiowaves.left.and.right"
                },
                size = 60.dp,
                tint = when {
                    status == "failed" -> Color.systemRed
                    kind == "twint" -> Color.systemPurple
                    else -> Color.systemBlue
                },
            )
            Text(
                fmtChf(amount),
                style = monospacedDigit(AppFont.system(40, FontWeight.ExtraBold)),
                color = Color.label,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // && binds tighter than ||. The spinner shows while the charge is queued and not
                // cancelled or failed, or for card charges while pending or collecting. Example:
                // TWINT, no busy station, "pending" gives false, since the guest scans without any
                // terminal work.
                val working = busyStation != null && status != "cancelled" && status != "failed" ||
                    kind != "twint" && (status == "pending" || status == "collecting")
                if (working) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.secondaryLabel,
                        strokeWidth = 2.dp,
                    )
                }
                Text(
                    when {
                        // Uses the same priority as the spinner, so the queue waiting text wins
                        // over every per-kind text.
                        busyStation != null && status != "cancelled" && status != "failed" ->
                            BarRelayQueueText.waiting(busyStation!!)
                        // TWINT shows the scan hint for every status except "cancelled", "failed"
                        // included.
                        kind == "twint" ->
                            if (status != "cancelled") "Gast scannt den QR am Handy …" else message.ifEmpty { "Abgebrochen" }
                        else -> when (status) {
                            "pending", "collecting" -> "Zahlung am Handy – Karte anhalten …"
                            "failed" -> message.ifEmpty { "Zahlung fehlgeschlagen" }
                            "cancelled" -> message.ifEmpty { "Abgebrochen" }
                            else -> "…"
                        }
                    },
                    style = AppFont.title3,
                    color = Color.secondaryLabel,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))

            val cancelSource = remember { MutableInteractionSource() }
            val cancelPressAlpha = rememberStandardButtonPressAlpha(cancelSource)
            // The fill is 15 % of the secondary label's own alpha.
            val cancelFill = Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.15f)

            // TWINT: Zahlungseingang wird hier manuell bestätigt.
            if (kind == "twint" && busyStation == null) {
                // This button is hidden while another station is busy. Tapping it finalizes the
                // charge as successful on the relay.
                val confirmSource = remember { MutableInteractionSource() }
                val confirmPressAlpha = rememberStandardButtonPressAlpha(confirmSource)
                Box(
                    Modifier
                        .padding(horizontal = 40.dp)
                        .fillMaxWidth()
                        .alpha(confirmPressAlpha)
                        .clip(CircleShape)
                        .background(Color.systemGreen)
                        .clickable(interactionSource = confirmSource, indication = null) {
                            relay.sendFinalize(chargeId, "success")
                            // This manual path does not call noteTerminalCardPayment, unlike a
                            // terminal "success" result.
                            finish(true)
                        }
                        .padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Zahlung erhalten",
                        style = weight(AppFont.headline, FontWeight.Bold),
                        color = Color.White,
                    )
                }
            }
            Box(
                Modifier
                    .padding(horizontal = 40.dp)
                    .padding(bottom = 26.dp)
                    .fillMaxWidth()
                    .alpha(cancelPressAlpha)
                    .clip(CircleShape)
                    .background(cancelFill)
                    .clickable(interactionSource = cancelSource, indication = null) {
                        // Does the same as cancel(), inlined in the click handler.
                        relay.sendCancel(chargeId)
                        finish(false)
                    }
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Abbrechen",
                    style = weight(AppFont.headline, FontWeight.Bold),
                    color = Color.accentColor,
                )
            }
        }
    }
}

/** Wertkarte-Erfassung mit Fotos vom Handy über das Relay; Ergebnis über [onDone]. */
@Composable
fun BarRelayWertkarteCaptureView(
    relay: BarRelaySocket,
    amount: Double,
    onDone: (ok: Boolean, photos: List<PaymentPhotoPayload>) -> Unit,
) {
    // The photos are held as base64 strings. The decoded images below are recomputed only when
    // their string changes.
    var beforeB64 by remember { mutableStateOf<String?>(null) }
    var afterB64 by remember { mutableStateOf<String?>(null) }
    val beforeImg = remember(beforeB64) { beforeB64?.let { WertkartePhoto.image(it) } }
    val afterImg = remember(afterB64) { afterB64?.let { WertkartePhoto.image(it) } }
    // Slot name whose photo has been requested and has not yet arrived. The fields view receives
    // it as pendingSlot.
    var pending by remember { mutableStateOf<String?>(null) }

    fun cancel() {
        // Detaches the photo handler before reporting, so late photos are dropped.
        relay.onCapturePhoto = null
        onDone(false, emptyList())
    }

    BackHandler { cancel() }

    LaunchedEffect(Unit) {
        // Any slot other than "before" is stored as the after photo. The pending marker clears
        // only when the arriving slot matches it, so a reply for the other slot leaves it set.
        relay.onCapturePhoto = { slot, b64 ->
            if (slot == "before") beforeB64 = b64 else afterB64 = b64
            if (pending == slot) pending = null
        }
    }

    WertkarteFieldsView(
        amount = amount,
        beforeImage = beforeImg,
        afterImage = afterImg,
        pendingSlot = pending,
        onCaptureSlot = { slot ->
            pending = slot
            relay.sendCaptureRequest(slot)
        },
        onConfirm = {
            val out = buildList {
                // Missing photos are left out, so the list holds zero to two entries, each
                // labelled as JPEG.
                beforeB64?.let { add(PaymentPhotoPayload(kind = "before", mime = "image/jpeg", dataBase64 = it)) }
                afterB64?.let { add(PaymentPhotoPayload(kind = "after", mime = "image/jpeg", dataBase64 = it)) }
            }
            relay.onCapturePhoto = null
            onDone(true, out)
        },
        onCancel = { cancel() },
    )
}

/** Opacity of a plain button: dimmed while [source] reports a press. */
@Composable
private fun rememberStandardButtonPressAlpha(source: MutableInteractionSource): Float {
    // A pressed button is drawn at 60 % opacity, and at full opacity otherwise.
    val pressed by source.collectIsPressedAsState()
    return if (pressed) 0.6f else 1f
}
