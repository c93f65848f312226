package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Pairing wizard: shows an Aztec code that a phone scans to become the
// card terminal (Tap to Pay) for this station.

@Composable
fun TerminalPairingView(
    relay: BarRelaySocket,
    eventId: Int,
    pairingId: String,
    stationTitle: String,
    allowCancel: Boolean = true,
    cancelTitle: String = "Abbrechen",
    /** When true the wizard refuses to advance unless the scanned device is
     *  card-capable (Tap to Pay). */
    requireCardCapable: Boolean = false,
    /** Called when a scanned device reports that it is NOT card-capable. */
    onCardRejected: (() -> Unit)? = null,
    onReady: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Error shown under the info texts (failed registration or card gate).
    var pairError by remember { mutableStateOf<String?>(null) }
    // Sheet listing the Android devices that support Tap to Pay.
    var showAndroidDevices by remember { mutableStateOf(false) }
    // Short hint under the code after a new code was requested by tapping it.
    var newCodeHint by remember { mutableStateOf(false) }
    // Pending reset of the hint; a new tap replaces it.
    var newCodeHintJob by remember { mutableStateOf<Job?>(null) }
    // Second track: after 8 s with a peer present but no terminal_hello, allow
    // pairing by connection alone (legacy parity). New scans wait for the hello.
    var pairLegacyAccepted by remember { mutableStateOf(false) }
    // A device counts as ready only while a peer is connected and has either sent terminal_hello
    // or passed the 8 s legacy window. With the card gate on, only an explicit false blocks it; an
    // unknown (null) capability still passes.
    val pairingReady = relay.peerConnected &&
        (relay.terminalConfirmed || pairLegacyAccepted) &&
        (!requireCardCapable || relay.terminalCardCapable != false)
    // No pairing token yet → no payload, the spinner is shown instead of a code.
    val pairingToken = relay.pairingToken
    // Keyed on everything that goes into the payload, so any new token, pairing or gate setting
    // yields a fresh code. A null or empty token, or a failure while building the JSON, yields
    // null, and PairingCode then shows the spinner.
    val pairingPayload = remember(pairingId, eventId, pairingToken, requireCardCapable) {
        // Without a scannable token yet, show the spinner – never a code.
        if (pairingToken.isNullOrEmpty()) return@remember null
        try {
            val j = jsonOf(
                "v" to 2,
                "type" to "bar_terminal_pair",
                "pairing" to pairingId,
                "pt" to pairingToken,
                "event" to eventId,
            )
            // Hard card gate: tell the scanning device that a card-capable
            // terminal is required.
            if (requireCardCapable) j.put("card_required", true)
            j.toString()
        } catch (_: Exception) { null }
    }

    // Back is always consumed; when cancelling is not allowed, it does nothing.
    BackHandler { if (allowCancel) onCancel() }

    // A failed registration must surface as a pairing error instead of
    // leaving the code spinner running forever.
    DisposableEffect(relay) {
        relay.onRegisterFailed = { message -> pairError = message }
        // The relay can outlive this screen, so the callback is cleared to stop it writing into
        // state that is gone. Keying on relay re-registers it when a different socket is passed.
        onDispose { relay.onRegisterFailed = null }
    }

    // Legacy fallback timer: once a peer is present, wait 8 s for the
    // terminal_hello; if it never comes, accept the connection-only pairing.
    LaunchedEffect(relay.peerConnected) {
        // This runs on every change of peerConnected, so a disconnect drops an earlier legacy
        // acceptance and a reconnect starts a new 8 s window.
        pairLegacyAccepted = false
        if (!relay.peerConnected) return@LaunchedEffect
        delay(8_000)
        // Both flags are checked again after the wait: the hello may have arrived during the
        // delay, and then the confirmed track already applies.
        if (relay.peerConnected && !relay.terminalConfirmed) pairLegacyAccepted = true
    }

    // Device self-declared NOT card-capable: the card gate refuses it, but say
    // *why* in plain language – with the device name – instead of a bare
    // "pairing rejected". OnChange fires on changes of the capability flag.
    OnChange(relay.terminalCardCapable) { capable ->
        if (requireCardCapable && capable == false) {
            // A blank device name falls back to a generic phone label, so the message never
            // contains an empty name.
            val name = relay.terminalDeviceName.trim().ifEmpty { "Das Handy" }
            val reason = relay.terminalCardReason
                .ifEmpty { "Dieses Handy unterstützt Tap to Pay nicht." }
            Haptics.warning()
            // pairingReady is already false here because capable is false. The error only explains
            // the refusal and asks for a rescan of the rotated code.
            pairError = "Kopplung abgebrochen – $name kann nicht als Kartenterminal dienen. " +
                reason + " Bitte ein Handy mit Tap to Pay (iPhone oder unterstütztes " +
                "Android) mit dem neuen Code koppeln."
            onCardRejected?.invoke()
        }
    }

    // Active pairing window: a code that was never scanned is rotated after
    // 4½ min. The delay is keyed on the token, so each new code starts its
    // own window.
    LaunchedEffect(pairingToken) {
        // This reads the live token, not the key. No timer runs until a token exists.
        if (relay.pairingToken == null) return@LaunchedEffect
        // 270_000 ms = 4½ min. A new token restarts this effect and cancels the pending rotation.
        delay(270_000)
        relay.requestNewPairingToken()
    }

    Box(Modifier.fillMaxSize().background(Color.systemBackground), Alignment.TopStart) {
        PairTerminalStep(
            stationTitle = stationTitle,
            relay = relay,
            pairingPayload = pairingPayload,
            allowCancel = allowCancel,
            cancelTitle = cancelTitle,
            terminalReady = pairingReady,
            pairError = pairError,
            newCodeHint = newCodeHint,
            onCodeTap = {
                Haptics.light()
                // Neuen Code erzeugen; ein kurzer Hinweis unter dem Code
                // bestätigt es und verschwindet von selbst.
                pairError = null
                relay.requestNewPairingToken()
                newCodeHint = true
                newCodeHintJob?.cancel()
                newCodeHintJob = scope.launch {
                    // scope belongs to the composition, so leaving the screen cancels this reset.
                    delay(5_000)
                    newCodeHint = false
                }
            },
            onShowAndroidDevices = { Haptics.light(); showAndroidDevices = true },
            onCancel = { Haptics.light(); onCancel() },
            onContinue = { Haptics.light(); onReady() },
        )
        FullScreenCover(showAndroidDevices) {
            AndroidDeviceListView { showAndroidDevices = false }
        }
    }
}

// Kopplungsschritt: Info-Texte und Kopplungscode – auf schmalen Screens
// untereinander, sonst nebeneinander.
@Composable
fun PairTerminalStep(
    stationTitle: String,
    relay: BarRelaySocket,
    pairingPayload: String?,
    allowCancel: Boolean,
    cancelTitle: String,
    terminalReady: Boolean,
    pairError: String?,
    newCodeHint: Boolean,
    onCodeTap: () -> Unit,
    onShowAndroidDevices: () -> Unit,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
) {
    SecureScreen()
    BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // Below 500 dp height the compact layout applies; below 640 dp width info and code are
        // stacked.
        val boxMaxHeight = maxHeight
        val compact = maxHeight < 500.dp
        val narrow = maxWidth < 640.dp
        // Compute code size so the code fits in the compact-height layout without overflow.
        val qrSize = if (compact) {
            // 150: text block + buttons + paddings
            maxOf(170f, minOf(maxHeight.value - 150f, 240f)).dp
        } else 340.dp

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier.fillMaxWidth().heightIn(min = boxMaxHeight).padding(if (compact) 24.dp else 64.dp),
                Alignment.Center,
            ) {
                if (narrow) {
                    // Narrow screens: info on top, code below.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(if (compact) 18.dp else 28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PairInfoColumn(
                            compact, stationTitle, relay, allowCancel, cancelTitle,
                            terminalReady, pairError, onShowAndroidDevices, onCancel, onContinue,
                        )
                        PairingCode(pairingPayload, qrSize, newCodeHint, onCodeTap)
                    }
                } else {
                    // Wide screens: info left, code right.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(if (compact) 28.dp else 56.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.widthIn(max = if (compact) 360.dp else 440.dp), Alignment.CenterStart) {
                            PairInfoColumn(
                                compact, stationTitle, relay, allowCancel, cancelTitle,
                                terminalReady, pairError, onShowAndroidDevices, onCancel, onContinue,
                            )
                        }
                        PairingCode(pairingPayload, qrSize, newCodeHint, onCodeTap)
                    }
                }
            }
        }
    }
}

/** The pairing code: shown once its token has arrived, else a spinner. Tapping
 *  the code calls onTap; newCodeHint shows a short hint below it. */
@Composable
fun PairingCode(
    payload: String?,
    size: Dp,
    newCodeHint: Boolean,
    onTap: () -> Unit,
) {
    if (payload != null) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier.clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = { onTap() },
                ),
            ) {
                AztecCodeView(payload, size)
            }
            // Erscheint beim Tippen für ein paar Sekunden und verschwindet dann
            // von selbst.
            Crossfade(
                targetState = newCodeHint,
                animationSpec = AppAnimations.appStandard,
                label = "newCodeHint",
            ) { show ->
                if (show) {
                    Text(
                        "Neuer Code erzeugt – dieser hier gilt zuletzt.",
                        color = Color.secondaryLabel,
                        style = AppFont.caption2,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    } else {
        // The spinner takes the same size as the code, so the layout does not jump when the token
        // arrives.
        Column(
            Modifier.size(size),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.secondaryLabel)
            Text("Kopplungscode wird erzeugt …", color = Color.secondaryLabel, style = AppFont.footnote)
        }
    }
}

/** Info column for PairTerminalStep – scales text and spacing for compact screens.
 *  The "Weiter" button is enabled only once the terminal is ready. */
@Composable
fun PairInfoColumn(
    compact: Boolean,
    stationTitle: String,
    relay: BarRelaySocket,
    allowCancel: Boolean,
    cancelTitle: String,
    terminalReady: Boolean,
    pairError: String?,
    onShowAndroidDevices: () -> Unit,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Handy als Kartenterminal koppeln",
            color = Color.label,
            style = AppFont.system(if (compact) 24 else 34, FontWeight.ExtraBold),
        )
        Text(
            "Scanne diesen Code mit dem iPhone oder Android-Handy, das die Kartenzahlungen " +
                "abwickeln soll. Danach dient es als Tap-to-Pay-Terminal für diese $stationTitle.",
            color = Color.secondaryLabel,
            style = if (compact) AppFont.subheadline else AppFont.title3,
        )
        Text(
            "Jedes iPhone, auf dem die App läuft, kann Tap to Pay. Bei Android klappt es nur " +
                "auf Geräten, die Tap to Pay unterstützen.",
            color = Color.secondaryLabel,
            style = if (compact) AppFont.footnote else AppFont.subheadline,
        )
        // Muted in-context link: which Android devices support Tap to Pay.
        Row(
            Modifier.clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = { onShowAndroidDevices() },
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolIcon(
                "list.bullet.rectangle.portrait",
                size = if (compact) 13.dp else 15.dp,
                tint = Color.accentColor,
            )
            Text(
                "Unterstützte Android-Geräte nachschlagen",
                color = Color.accentColor,
                style = if (compact) AppFont.footnote.weight(FontWeight.SemiBold)
                    else AppFont.subheadline.weight(FontWeight.SemiBold),
            )
        }

        if (pairError != null) {
            Text(pairError, color = Color.systemRed, style = if (compact) AppFont.footnote else AppFont.subheadline)
        }

        Row(
            Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val statusStyle = if (compact) AppFont.subheadline else AppFont.headline
            // Order matters: readiness wins. A connected peer that is not ready yet (no hello,
            // legacy window still open, or refused by the card gate) shows the confirm prompt.
            when {
                terminalReady -> {
                    // The icon size follows the status font size, using its sp value directly as
                    // dp.
                    SymbolIcon("checkmark.circle.fill", size = statusStyle.fontSize.value.dp, tint = Color.systemGreen)
                    Text("Handy gekoppelt", color = Color.label, style = statusStyle)
                }
                relay.peerConnected -> {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.secondaryLabel)
                    Text("Bitte am Handy bestätigen …", color = Color.systemOrange, style = statusStyle)
                }
                else -> {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.secondaryLabel)
                    Text("Warte auf Handy …", color = Color.secondaryLabel, style = statusStyle)
                }
            }
        }

        Row(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (allowCancel) {
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    Modifier
                        .pressable()
                        .clip(CircleShape)
                        .background(Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.15f))
                        .clickable(indication = null, interactionSource = interactionSource, onClick = { onCancel() })
                        .padding(horizontal = if (compact) 22.dp else 28.dp)
                        .padding(vertical = if (compact) 13.dp else 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(cancelTitle, color = Color.label, style = if (compact) AppFont.headline else AppFont.title3.weight(FontWeight.Bold))
                }
            }
            val buttonInteractionSource = remember { MutableInteractionSource() }
            // Until the terminal is ready the button is greyed, has no press effect, and its click
            // is disabled, so onReady cannot fire early.
            Box(
                Modifier
                    .then(if (terminalReady) Modifier.pressable() else Modifier)
                    .clip(CircleShape)
                    .background(
                        if (terminalReady) Color.accentColor
                        else Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.4f)
                    )
                    .clickable(indication = null, interactionSource = buttonInteractionSource, enabled = terminalReady, onClick = { onContinue() })
                    .padding(horizontal = if (compact) 28.dp else 34.dp)
                    .padding(vertical = if (compact) 13.dp else 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Weiter", color = Color.White, style = if (compact) AppFont.headline else AppFont.title3.weight(FontWeight.Bold))
            }
        }
    }
}
