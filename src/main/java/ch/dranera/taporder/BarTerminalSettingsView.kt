/*
 * Renders the station-side settings page for the phone paired as its card terminal. Connection
 * facts are read live from the relay socket, and five host-owned MutableState values are edited in
 * place. Each control writes its state first and then sends to the phone only if one is connected.
 * Brightness, auto-dim, theme and the lock travel together through pushSettings, while the
 * multi-station switch goes alone through sendMulti. When multi-station is on and a phone is
 * connected, a button asks the phone to open or close its link scanner, and the relay's reported
 * scan state appears as text. Pairing, disconnecting and closing are handed to the host callbacks.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlin.math.roundToInt

/**
 * Settings of the phone paired as card terminal of a station (bar, service, Abendkasse): state of
 * the terminal, screen brightness, auto-dim, colour scheme, device lock and several stations.
 * Changes go to the terminal right away; the host persists them.
 */
@Composable
fun BarTerminalSettingsView(
    relay: BarRelaySocket,
    brightness: MutableState<Double>,
    autoDim: MutableState<Int>,
    theme: MutableState<String>,
    lockTerminal: MutableState<Boolean>,
    multiTerminal: MutableState<Boolean>,
    onPair: () -> Unit,
    onDisconnect: () -> Unit,
    onClose: () -> Unit,
) {
    // Drives the confirmation dialog at the end of the function; every dialog button and a dismiss
    // reset it to false.
    var confirmDisconnect by remember { mutableStateOf(false) }
    // System back leaves the page through onClose, the same as the header's back arrow.
    BackHandler { onClose() }

    // Sends all four display values as one message, so changing one resends the other three with
    // their current values. When no phone is connected, nothing is sent or queued here, so this
    // function never delivers that change later.
    fun pushSettings() {
        if (relay.peerConnected) {
            relay.sendSettings(brightness.value, autoDim.value, theme.value, lockTerminal.value)
        }
    }

    Column(Modifier.fillMaxSize().background(Color.systemGroupedBackground).statusBarsPadding().navigationBarsPadding()) {
        SidebarPageHeader(title = "Kartenterminal", onBack = onClose)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                TerminalSettingsCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Picks icon, tint and text together. Only a connected phone whose
                        // terminalCardCapable equals false gets the orange warning; any other
                        // value counts as ready while connected.
                        val (icon, tint, text) = when {
                            relay.peerConnected && relay.terminalCardCapable == false ->
                                Triple("exclamationmark.triangle.fill", Color.systemOrange, "Verbunden – kann keine Karten lesen")
                            relay.peerConnected -> Triple("checkmark.circle.fill", Color.systemGreen, "Handy verbunden")
                            else -> Triple("wifi.slash", Color.systemRed, "Handy nicht verbunden")
                        }
                        SymbolIcon(icon, size = 22.dp, tint = tint)
                        Column {
                            Text(text, style = AppFont.headline, color = Color.label)
                            // takeIf yields null when the name is blank or no phone is connected,
                            // and let then draws nothing.
                            relay.terminalDeviceName.takeIf { it.isNotBlank() && relay.peerConnected }?.let {
                                Text(it, style = AppFont.footnote, color = Color.secondaryLabel)
                            }
                        }
                    }
                    // The reason line is not tied to the warning branch; it shows in any connected
                    // state whenever the relay holds non-blank text.
                    if (relay.peerConnected && relay.terminalCardReason.isNotBlank()) {
                        Text(relay.terminalCardReason, style = AppFont.footnote, color = Color.secondaryLabel)
                    }
                }

                TerminalSettingsCard {
                    // Shown as a whole percentage: a stored 0.35 reads "35 %".
                    Text("Helligkeit: ${(brightness.value * 100).roundToInt()} %", style = AppFont.subheadline, color = Color.label)
                    Slider(
                        value = brightness.value.toFloat(),
                        onValueChange = { brightness.value = (it * 20).roundToInt() / 20.0 },
                        onValueChangeFinished = { pushSettings() },
                        valueRange = 0.1f..1f,
                    )
                    Text("Abdunkeln nach Inaktivität", style = AppFont.subheadline, color = Color.label)
                    // Values are seconds of inactivity, with 0 meaning never. A stored value
                    // missing from this list leaves no chip highlighted.
                    TerminalChoiceRow(
                        options = listOf(0 to "Nie", 15 to "15 s", 30 to "30 s", 60 to "1 min", 120 to "2 min"),
                        selected = autoDim.value,
                        onSelect = { autoDim.value = it; pushSettings() },
                    )
                    Text("Darstellung", style = AppFont.subheadline, color = Color.label)
                    // The stored and sent value is the key ("system", "light", "dark"), not the
                    // German label.
                    TerminalChoiceRow(
                        options = listOf("system" to "System", "light" to "Hell", "dark" to "Dunkel"),
                        selected = theme.value,
                        onSelect = { theme.value = it; pushSettings() },
                    )
                }

                TerminalSettingsCard {
                    // The lock flag rides in the same settings message as brightness, auto-dim and
                    // theme.
                    AusgabeSettingsToggle("Trennen nur hier erlauben", lockTerminal.value, { lockTerminal.value = it; pushSettings() })
                    Text(
                        "Das Handy kann die Kopplung dann nicht selbst aufheben.",
                        style = AppFont.footnote, color = Color.secondaryLabel,
                    )
                    // Multi-station is sent on its own via sendMulti and is not part of
                    // pushSettings. It is also never resent with the other settings.
                    AusgabeSettingsToggle("Mehrere Stationen", multiTerminal.value, {
                        multiTerminal.value = it
                        if (relay.peerConnected) relay.sendMulti(it)
                    })
                    Text(
                        "Weitere Stationen dürfen dieses Handy mitbenutzen (höchstens ${CardTerminalViewState.maxStations}); ihre Zahlungen warten, bis es frei ist.",
                        style = AppFont.footnote, color = Color.secondaryLabel,
                    )
                }

                // The phone scans the further station's pairing code; its answer is shown below.
                if (multiTerminal.value && relay.peerConnected) {
                    // Only "open" turns the button into "close". After "failed", "done" or
                    // "cancelled", the same button starts a new scan.
                    val scanOpen = relay.linkScanState == "open"
                    TerminalSettingsButton(if (scanOpen) "Koppel-Scanner schliessen" else "Weitere Station koppeln", Color.accentColor) {
                        // Sends the opposite of the reported state. The label changes only when
                        // the relay reports a new linkScanState, not on the tap itself.
                        Haptics.light(); relay.sendLinkScan(!scanOpen)
                    }
                    // Maps each known state to a footnote. "failed" prefers the phone's own
                    // message when it is not empty. Any other state, including none yet, yields
                    // null and shows nothing.
                    when (relay.linkScanState) {
                        "open" -> "Das Handy scannt jetzt den Kopplungscode der weiteren Station."
                        "failed" -> relay.linkScanMessage.ifEmpty { "Die Station konnte nicht gekoppelt werden." }
                        "done" -> "Weitere Station gekoppelt."
                        "cancelled" -> "Der Koppel-Scanner wurde am Handy geschlossen."
                        else -> null
                    }?.let { Text(it, style = AppFont.footnote, color = Color.secondaryLabel) }
                }

                // Starting a new pairing is left entirely to the host callback.
                TerminalSettingsButton("Neues Handy koppeln", Color.accentColor) { Haptics.light(); onPair() }
                // Only opens the confirmation; onDisconnect runs from the dialog's destructive
                // button.
                TerminalSettingsButton("Terminal trennen", Color.systemRed) { Haptics.light(); confirmDisconnect = true }
            }
        }
    }

    // Cancel and dismiss only clear the flag. "Trennen" clears it first and then calls
    // onDisconnect.
    AppAlertDialog(
        visible = confirmDisconnect,
        title = "Terminal trennen?",
        message = "Das Handy dient danach nicht mehr als Kartenterminal dieser Station.",
        buttons = listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { confirmDisconnect = false },
            AlertButton("Trennen", AlertButton.Role.Destructive) { confirmDisconnect = false; onDisconnect() },
        ),
        onDismiss = { confirmDisconnect = false },
    )
}

@Composable
private fun TerminalSettingsCard(content: @Composable () -> Unit) {
    // Shared card frame: full width, rounded 14 dp corners, secondary grouped background, and 10
    // dp between children.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.secondarySystemGroupedBackground).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * Generic chip row: each option's value is compared to selected with ==. The same row therefore
 * serves Int seconds and String theme keys.
 */
@Composable
private fun <T> TerminalChoiceRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((value, title) in options) {
            val active = value == selected
            Text(
                title,
                style = if (active) AppFont.subheadline.weight(FontWeight.SemiBold) else AppFont.subheadline,
                color = if (active) Color.White else Color.label,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(if (active) Color.accentColor else Color.secondaryLabel.copy(alpha = 0.12f))
                    .clickable { Haptics.selection(); onSelect(value) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

@Composable
private fun TerminalSettingsButton(title: String, color: Color, onClick: () -> Unit) {
    // Full-width, card-styled text button; color tints only the text, never the background.
    Text(
        title,
        style = AppFont.headline,
        color = color,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.secondarySystemGroupedBackground)
            .clickable(onClick = onClick).padding(16.dp),
    )
}
