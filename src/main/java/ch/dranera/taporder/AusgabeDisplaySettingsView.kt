/*
 * Builds the settings page for the displays paired to an event, plus the reusable cards and rows
 * it is made of. AusgabeDisplaySettingsView stacks four parts in a scrolling column: the device
 * list from DisplayRelaySocket, the display toggles, a pairing card and the pairing-protection
 * switch. The relay supplies the count, the device list, the limit flags and the disconnect calls.
 * The two toggles write into MutableState objects owned by the caller. The browser toggle's value
 * picks the pairing card: a QR code of a link built from the pairing ID and secret, or an Aztec
 * code of the app payload. When the relay reports that no more devices can pair, a limit notice
 * replaces both cards.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.monospaced
import ch.dranera.taporder.core.rememberAppStorageBool
import ch.dranera.taporder.core.shareText
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemRed

/**
 * Aztec-Nutzlast für die Anzeige-Kopplung einer Veranstaltung.
 * Delegiert an [AusgabeDisplayPairing.codePayload].
 */
fun ausgabeDisplayAztecPayload(eventId: Int, pairingId: String, secret: String): String =
    AusgabeDisplayPairing.codePayload(eventId, pairingId, secret)

/**
 * Kopplungsschutz: Schalter für den gespeicherten Wert `kitchenPairingLock` samt Hinweistext.
 */
@Composable
fun PairingProtectionSection() {
    // The delegated property reads and writes through rememberAppStorageBool under this key,
    // defaulting to false. Flipping the switch assigns to it directly, with no confirmation. The
    // icon, its tint and the label colour below all follow the same value.
    var locked by rememberAppStorageBool("kitchenPairingLock", false)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.secondarySystemBackground)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The inner row takes weight 1, so the icon and label fill the free width and the switch
        // is pushed to the trailing edge.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The symbol and the tint swap together. A closed lock in green means protected;
                // an open lock in the normal label colour means unprotected.
                SymbolIcon(
                    name = if (locked) "lock.fill" else "lock.open",
                    size = 17.dp,
                    tint = if (locked) Color.systemGreen else Color.label,
                )
                Text(
                    "Kopplung schützen",
                    color = if (locked) Color.systemGreen else Color.label,
                    style = AppFont.body,
                )
            }
            // Uses the same colour set as AusgabeSettingsToggle. Any change to one switch's
            // colours should be made in both places to keep them matching.
            Switch(
                checked = locked,
                onCheckedChange = { locked = it },
                // Leerer Inhalt hält den Daumen in beiden Zuständen gleich gross.
                thumbContent = {},
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Color.systemGreen,
                    checkedBorderColor = Color.Transparent,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color(0xFFE9E9EA),
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
        // Shown in every state, not only when locked.
        Text(
            "Gekoppelte Geräte können die Anzeige nicht selbst verlassen. Trennen nur hier.",
            color = Color.secondaryLabel,
            style = AppFont.caption,
        )
    }
}

/**
 * Roter Knopf (rot getönter Hintergrund mit 0,12 Deckkraft, roter Text) mit optionalem SF-Symbol;
 * deaktiviert halbtransparent.
 */
@Composable
private fun DisplayBorderedButton(
    title: String,
    systemImage: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The interaction source is remembered so it survives recomposition. With indication set to
    // null, a press shows no ripple, and only the tinted background marks the control.
    val interaction = remember { MutableInteractionSource() }
    // Alpha is applied before clip and background, so a disabled button fades as a whole to 0.4.
    // The enabled flag is also passed to clickable, so a faded button takes no taps.
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.systemRed.copy(alpha = 0.12f))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no symbol name the row holds only the text, and the 5 dp spacing is never used.
        if (systemImage != null) {
            SymbolIcon(name = systemImage, size = 13.dp, tint = Color.systemRed)
        }
        // Limited to one line so a long title never makes the button taller.
        Text(
            title,
            color = Color.systemRed,
            style = AppFont.caption.weight(FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}

/**
 * Status der gekoppelten Anzeige-Geräte: grüner/grauer Statuspunkt + Zählung, roter
 * „Alle trennen“-Knopf mit Rückfrage, Liste der Geräte mit Einzel-Trennen-Knöpfen.
 *
 * [noun]/[nounPlural] bestimmen den Begriff in den Texten.
 */
@Composable
fun DisplayDevicesSection(
    relay: DisplayRelaySocket,
    noun: String = "Gerät",
    nounPlural: String = "Geräte",
) {
    // Remembered locally. It only controls whether the confirmation dialog at the bottom of this
    // function is visible, and every button and the dismiss path set it back to false.
    val confirmDisconnect = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 9 dp dot that is green as soon as at least one device is connected, and grey at
            // zero.
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(if (relay.displayCount > 0) Color.systemGreen else Color.secondaryLabel),
            )
            // The singular noun is used only for exactly one device. For example, 0 gives "0
            // Geräte verbunden", 1 gives "1 Gerät verbunden", and 3 gives "3 Geräte verbunden".
            Text(
                if (relay.displayCount == 1) "1 $noun verbunden" else "${relay.displayCount} $nounPlural verbunden",
                color = Color.secondaryLabel,
                style = AppFont.subheadline,
            )
            // The weighted spacer takes up the free width, pushing the disconnect-all button to
            // the end of the row.
            Spacer(Modifier.weight(1f))
            // Shown only when something is connected. Tapping it just opens the dialog; the actual
            // disconnect happens in the dialog's destructive button.
            if (relay.displayCount > 0) {
                DisplayBorderedButton(
                    title = "Alle trennen",
                    systemImage = "xmark.circle",
                    onClick = { Haptics.light(); confirmDisconnect.value = true },
                )
            }
        }

        // Shown in addition to the list whenever the relay reports a rejected registration,
        // whatever the device count.
        if (relay.registrationRejected) {
            Text(
                "Kopplung abgelehnt – bitte neu anmelden.",
                color = Color.systemRed,
                style = AppFont.subheadline,
            )
        }

        // Durchnummerierte Gerätenamen je Geräte-ID.
        val labels = DisplayDevice.numberedLabels(relay.displays)
        // key(device.id) ties each row's composition to its device ID rather than its position, so
        // removing or reordering devices does not move row state onto the wrong device. If a
        // device ID has no numbered label, its own getLabel() is shown instead.
        relay.displays.forEach { device ->
            key(device.id) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 22 dp box centres either symbol, so the name columns line up
                    // whatever the icon's width.
                    Box(modifier = Modifier.width(22.dp), contentAlignment = Alignment.Center) {
                        SymbolIcon(
                            name = if (device.isBrowser()) "globe" else "iphone.gen3",
                            size = 17.dp,
                            tint = Color.secondaryLabel,
                        )
                    }
                    // Weight 1 lets the name take all the width left beside the button; long names
                    // are cut off with an ellipsis.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(
                            labels[device.id] ?: device.getLabel(),
                            color = Color.label,
                            style = AppFont.subheadline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The kind label uses the same isBrowser() check as the icon, so the two
                        // always agree.
                        Text(
                            if (device.isBrowser()) "Browser-Ansicht" else "App",
                            color = Color.secondaryLabel,
                            style = AppFont.caption2,
                        )
                    }
                    // Disconnects a single device at once, with no confirmation step, unlike
                    // disconnect-all.
                    DisplayBorderedButton(title = "Trennen") {
                        Haptics.light()
                        relay.disconnectDisplay(device.id)
                    }
                }
            }
        }
    }

    // Placed outside the Column so it is not laid out as a list row; visibility comes only from
    // confirmDisconnect.
    AppAlertDialog(
        visible = confirmDisconnect.value,
        title = "Alle ${nounPlural} trennen?",
        message = "Die verbundenen ${nounPlural} zeigen danach «Verbindung getrennt» und müssen den Code neu scannen.",
        buttons = listOf(
            AlertButton("Abbrechen", role = AlertButton.Role.Cancel) { confirmDisconnect.value = false },
            AlertButton("Alle trennen", role = AlertButton.Role.Destructive) {
                // The dialog is closed before disconnectAllDisplays is called, so it is already
                // hidden when the device list empties.
                confirmDisconnect.value = false
                relay.disconnectAllDisplays()
            },
        ),
        onDismiss = { confirmDisconnect.value = false },
    )
}

/**
 * Aztec-Code für [content]; reicht Grösse und Modifier an [AztecCodeView] weiter.
 */
@Composable
fun StableAztecCodeView(content: String, size: Dp = 260.dp, modifier: Modifier = Modifier) {
    // A thin pass-through, so callers depend on this name and its 260 dp default rather than on
    // AztecCodeView's signature.
    AztecCodeView(content, size, modifier)
}

/**
 * Schalter „Browser-Ansicht erlauben“ mit darunterliegendem Hinweistext [hint].
 */
@Composable
fun DisplayBrowserToggleRow(isOn: MutableState<Boolean>, hint: String) {
    // Reads and writes the caller's MutableState, so the toggle and every other reader of isOn
    // stay in sync. The switch and the hint are emitted as siblings into the caller's layout,
    // which is expected to be a Column.
    AusgabeSettingsToggle(label = "Browser-Ansicht erlauben", isOn = isOn.value, onChange = { isOn.value = it }, modifier = Modifier.padding(vertical = 12.dp))
    Text(
        hint,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        color = Color.secondaryLabel,
        style = AppFont.caption,
    )
}

/**
 * Karte für die Browser-Ansicht: zeigt [url] als QR-Code und als markierbaren Text,
 * bei [showShare] zusätzlich einen Knopf „Link teilen“.
 */
@Composable
fun DisplayBrowserCodeCard(
    url: String,
    size: Dp,
    description: String,
    showShare: Boolean = false,
    title: String = "Im Browser öffnen",
) {
    // Captured here because shareText needs a Context and the click lambda runs outside
    // composition.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.secondarySystemBackground)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = AppFont.headline)
        Text(
            description,
            color = Color.secondaryLabel,
            textAlign = TextAlign.Center,
            style = AppFont.caption,
        )
        // The QR code encodes the full URL. The selectable text below it may be cut off after two
        // lines, so copying from it can yield only part of a long link.
        QRCodeImageView(url, size = size)
        // URL zusätzlich als markierbarer Text
        SelectionContainer {
            Text(
                url,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AppFont.caption2.monospaced(),
            )
        }
        // The share row is optional and defaults to off. The settings page below does not set it,
        // so the page shows no share link.
        if (showShare) {
            // The interaction source is remembered inside the if, so it is created only while
            // sharing is shown. Tapping anywhere in the row hands the URL to shareText.
            Row(
                modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { shareText(context, url) },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("square.and.arrow.up", size = 15.dp, tint = Color.accentColor)
                Text(
                    "Link teilen",
                    color = Color.accentColor,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Karte für die Kopplung per App: zeigt [payload] als Aztec-Code über [StableAztecCodeView].
 */
@Composable
fun DisplayAppCodeCard(payload: String, size: Dp, title: String = "Gerät mit App verbinden") {
    // Same card shape, padding and spacing as the browser card, so switching modes swaps content
    // without changing the layout around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.secondarySystemBackground)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = AppFont.headline)
        Text(
            "Auf dem anderen Gerät die App öffnen und diesen Code scannen.",
            color = Color.secondaryLabel,
            textAlign = TextAlign.Center,
            style = AppFont.caption,
        )
        // Unlike the browser card, there is no text copy of the payload, only the code.
        StableAztecCodeView(payload, size = size)
    }
}

/**
 * Einstellungsseite „Anzeige-Geräte“: gekoppelte Geräte, Anzeige-Optionen,
 * Kopplungscode je nach Modus und Kopplungsschutz.
 */
@Composable
fun AusgabeDisplaySettingsView(
    eventId: Int,
    relay: DisplayRelaySocket,
    showReadyLocally: MutableState<Boolean>,
    browserEnabled: MutableState<Boolean>,
    pairingId: String,
    secret: String,
    onClose: () -> Unit,
) {
    // Sends the system back gesture to the same onClose as the header's back arrow, so both ways
    // of leaving run the caller's close logic.
    BackHandler(onBack = { onClose() })
    // Link und Aztec-Nutzlast enthalten Kopplungs-ID und Geheimnis.
    SecureScreen()

    // Rebuilt on every recomposition. The Aztec payload on the next line is cached by remember and
    // is recomputed only when the event ID, pairing ID or secret changes.
    val browserUrl = "https://app.kiosk-service.example/ausgabe.php?p=$pairingId&s=$secret"
    val aztecPayload = remember(eventId, pairingId, secret) { ausgabeDisplayAztecPayload(eventId, pairingId, secret) }
    // Screens at least 600 dp wide get 240 dp codes, narrower ones 180 dp. For example, a 411 dp
    // wide phone gets 180 dp, and an 800 dp tablet gets 240 dp.
    val codeSize = if (LocalConfiguration.current.screenWidthDp >= 600) 240.dp else 180.dp

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
    ) {
        // The header panel draws its background under the status bar, then pads its content below
        // it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            SidebarPageHeader("Anzeige-Geräte", onBack = onClose)
        }

        // Weight 1 gives the scroll area all the height below the header. Navigation-bar padding
        // comes after the 18 dp padding, so the last section can scroll clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            DisplayDevicesSection(
                relay = relay,
                noun = "Gerät",
                nounPlural = "Geräte",
            )

            // Anzeige-Optionen: lokale Anzeige fertiger Bestellungen und Browser-Ansicht.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.secondarySystemBackground)
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Writes straight into the caller's showReadyLocally state.
                AusgabeSettingsToggle(
                    label = "Fertige Bestellungen hier anzeigen",
                    isOn = showReadyLocally.value,
                    onChange = { showReadyLocally.value = it },
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                // The hint appears only while the toggle is off, and its wording depends on
                // whether any device is connected right now.
                if (!showReadyLocally.value) {
                    Text(
                        if (relay.displayCount > 0) "Aus – die fertigen Bestellungen laufen nur über die verbundenen Geräte."
                        else "Aus – solange kein Gerät verbunden ist, werden sie hier trotzdem angezeigt.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                }
                // Separates the two toggles inside the one rounded group.
                HorizontalDivider(color = Color.separator)
                DisplayBrowserToggleRow(
                    isOn = browserEnabled,
                    hint = "Zeigt einen QR-Code, mit dem fast jedes Gerät die fertigen Bestellungen im Browser öffnen kann – ohne App.",
                )
            }

            // Read once here and used for the titles of both pairing cards and for the extra hint
            // in app mode.
            val hasDisplays = relay.displayCount > 0
            // Kopplungs-Karte je nach Modus; bei erreichter Höchstzahl stattdessen ein Hinweis.
            if (!relay.canPairMoreDisplays) {
                // At the limit, neither code is shown. The notice uses effectiveDisplayLimit,
                // while the hint texts below pass displayLimit to moreHint.
                DisplayLimitCard(relay.effectiveDisplayLimit)
            } else {
                // Browser mode shows only the link's QR code; app mode shows only the Aztec code.
                // The browser description says the app can scan the QR code too.
                if (browserEnabled.value) {
                    // moreHint is attached to the end of the description as returned, with no
                    // separator added here; the app branch trims it before showing it alone.
                    DisplayBrowserCodeCard(
                        url = browserUrl,
                        size = codeSize,
                        description = "Mit der Kamera eines beliebigen Geräts scannen – die fertigen Bestellungen erscheinen direkt im Browser (ohne App). Auch die App erkennt diesen Code." +
                            AusgabeDisplaySettingsTexts.moreHint(relay.displayCount, relay.displayLimit),
                        title = if (hasDisplays) "Weiteres Gerät koppeln"
                            else "Im Browser öffnen",
                    )
                } else {
                    // The payload is the remembered Aztec value, so a recomposition with unchanged
                    // IDs does not rebuild it.
                    DisplayAppCodeCard(
                        payload = aztecPayload,
                        size = codeSize,
                        title = if (hasDisplays) "Weiteres Gerät koppeln"
                            else "Gerät mit App verbinden",
                    )
                    // In app mode, the count hint appears as its own centred line, and only once
                    // at least one device is connected.
                    if (hasDisplays) {
                        val moreHint = AusgabeDisplaySettingsTexts.moreHint(relay.displayCount, relay.displayLimit)
                        Text(
                            moreHint.trim(),
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.secondaryLabel,
                            textAlign = TextAlign.Center,
                            style = AppFont.caption,
                        )
                    }
                }
            }

            // Always the last section, whatever the mode or limit state.
            PairingProtectionSection()
        }
    }
}

/** Hinweis-Karte, wenn bereits [limit] Geräte gekoppelt sind und kein weiteres dazukommen kann. */
@Composable
private fun DisplayLimitCard(limit: Int) {
    // Uses the card styling of the pairing cards, so it fills the same spot in the page without a
    // jump in layout.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.secondarySystemBackground)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SymbolIcon("rectangle.on.rectangle", size = 28.dp, tint = Color.secondaryLabel)
        Text("Höchstzahl erreicht", style = AppFont.headline)
        Text(
            "Es sind bereits $limit Geräte gekoppelt. Um ein weiteres zu koppeln, zuerst oben ein Gerät trennen.",
            color = Color.secondaryLabel,
            textAlign = TextAlign.Center,
            style = AppFont.caption,
        )
    }
}

/** Einstellungszeile: Beschriftung links, Schalter rechts. */
@Composable
fun AusgabeSettingsToggle(label: String, isOn: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, and fillMaxWidth is added after it, so padding
    // passed in (12 dp vertically on this page) wraps the whole row.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = AppFont.body)
        // Fully controlled: the switch shows isOn and only reports changes through onChange, so it
        // moves only when the caller updates the value.
        Switch(
            checked = isOn,
            onCheckedChange = onChange,
            // Leerer Inhalt hält den Daumen in beiden Zuständen gleich gross.
            thumbContent = {},
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color.systemGreen,
                checkedBorderColor = Color.Transparent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color(0xFFE9E9EA),
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/**
 * QR-Code für [content] auf weissem Grund; lässt sich kein Bild erzeugen, wird [content]
 * als markierbarer Text angezeigt.
 */
@Composable
fun QRCodeImageView(content: String, size: Dp = 240.dp, modifier: Modifier = Modifier) {
    // The dp size is turned into whole pixels for the bitmap. For example, 240 dp at density 2.75
    // gives 660 px, matching the on-screen area.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // Cached on content and pixel size, so the image is rebuilt only when one of them changes.
    // make may return null, which leads to the text fallback.
    val bitmap = remember(content, sizePx) { QRCodeImageView.make(content, sizePx) }
    // The 10 dp padding comes before size, so it is added around the requested area. A 180 dp code
    // therefore sits in a 200 dp white rounded square.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(10.dp)
            .size(size),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // ContentScale.Fit keeps the code square. FilterQuality.None scales without smoothing,
            // so module edges stay sharp if the bitmap and the box differ slightly in size.
            Image(
                bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
        } else {
            // The fallback shows the raw content as selectable text inside the same white box, so
            // the value can still be copied.
            SelectionContainer {
                Text(content, style = AppFont.footnote)
            }
        }
    }
}
