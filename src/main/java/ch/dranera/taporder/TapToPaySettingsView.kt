/*
 * Renders the Tap to Pay settings screen in Compose. The screen has a header with a back action, a
 * reader status card derived from the shared payment service's state, a device-support notice, a
 * setup row or a paired-phone hint, a button for the how-to guide, and a card of permission rows.
 * The main composable holds the screen-local state (whether the sheet is shown, the optional
 * fallback note, the alert message) and passes callbacks down to the rows that change it. A
 * permission row reports an "already granted" message upward, and the main composable shows it in
 * an alert dialog. The how-to callback stores a note and opens a sheet that lists
 * tapToPayHowToSteps.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.OnScenePhase
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.thinMaterial
import ch.dranera.taporder.core.weight

import java.util.Locale

/**
 * Each entry becomes one row in the permission card, in list order. Only location is listed, so no
 * camera row appears, even though tapToPaySettingsFreigabeIcon also handles camera.
 */
val tapToPayFreigaben: List<AppPermissionCenter.PermissionType> = listOf(
    AppPermissionCenter.PermissionType.location,
)

/** Schritte der Anleitung „So funktioniert Tap to Pay": Nummer, Symbol, Text. */
val tapToPayHowToSteps: List<Triple<String, String, String>> = listOf(
    Triple("1", "creditcard", "Betrag eingeben und Kartenzahlung wählen."),
    Triple("2", "wave.3.right", "Kontaktlose Karte, Google Pay oder eine andere Wallet an die Rückseite des Geräts halten."),
    Triple("3", "hand.tap", "Falls Stripe einen PIN-Bildschirm zeigt, gibt der Gast seine PIN selbst auf dem sicheren Bildschirm ein. Die dort angebotenen Bedienungshilfen können bei Bedarf verwendet werden."),
    Triple("4", "hourglass", "Karte ruhig halten und warten, bis die Verarbeitung abgeschlossen ist."),
    Triple("5", "arrow.triangle.branch", "Kann die Karte nicht verarbeitet werden, eine andere Karte versuchen oder TWINT, Barzahlung beziehungsweise Wertkarte wählen."),
    Triple("6", "checkmark.seal", "Ergebnis abwarten – anschliessend kann ein vertraulicher digitaler Beleg gesendet werden."),
)

/** Tap-to-Pay-Einstellungen mit eigener Kopfzeile und Zurück-Button. */
@Composable
fun TapToPaySettingsView(
    onClose: () -> Unit,
    showLocalSetup: Boolean = true,
) {
    // Both are shared instances. The view reads their current values each time it composes and
    // keeps no copies of its own.
    val stripe = StripeTapToPayService.shared
    val permissions = AppPermissionCenter.shared
    // Bind is called on every composition, before any permission state is read further down.
    permissions.Bind()
    var showHowTo by remember { mutableStateOf(false) }
    // Only the showHowToTap callback sets this. It survives closing the sheet, and the next
    // callback overwrites it.
    var fallbackNote by remember { mutableStateOf<String?>(null) }
    // A non-null value makes the alert visible. Both the OK button and dismissal set it back to
    // null.
    var alertMessage by remember { mutableStateOf<String?>(null) }
    // Connecting shows a percentage when configProgress is known. For example, 0.437 becomes 43.7
    // and toInt gives "Wird eingerichtet … 43 %". Out-of-range values are clamped first, so 1.2
    // shows 100 %. A null progress gives the text without a number. Success reads "Bereit" just
    // like Ready, and Failed shows the service's own message.
    val readerStatus = when (val state = stripe.state) {
        is TapToPayState.Idle -> "Noch nicht eingerichtet"
        is TapToPayState.Connecting -> stripe.configProgress?.let { progress ->
            val prozent = (progress.coerceIn(0f, 1f) * 100f).toInt()
            "Wird eingerichtet … $prozent %"
        } ?: "Wird eingerichtet …"
        is TapToPayState.Ready -> "Bereit"
        is TapToPayState.Processing -> "Zahlung läuft …"
        is TapToPayState.Success -> "Bereit"
        is TapToPayState.Failed -> state.message
    }
    // Processing and Success count as ready here. As a result, the setup row further down is
    // hidden while a payment runs or has just succeeded, and it appears only for Idle, Connecting
    // and Failed.
    val isReady = stripe.state.let { it is TapToPayState.Ready || it is TapToPayState.Success || it is TapToPayState.Processing }
    // Exhaustive over the same six states as readerStatus. A new TapToPayState case must be added
    // to both when expressions.
    val statusColor = when (stripe.state) {
        is TapToPayState.Ready, is TapToPayState.Success -> Color.systemGreen
        is TapToPayState.Connecting, is TapToPayState.Processing -> Color.systemOrange
        is TapToPayState.Failed -> Color.systemRed
        is TapToPayState.Idle -> Color.secondaryLabel
    }
    // Evaluated again on every composition, so the notice and setup rows below always reflect the
    // current result.
    val deviceCheck = TapToPayDeviceSupport.getStatus()

    // The system back gesture does the same as the header's back button.
    BackHandler(onBack = onClose)
    // Keyed on Unit, so this runs once each time the screen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) { permissions.refreshStatuses() }
    // Refreshes statuses again whenever OnScenePhase reports the screen active. Without this, a
    // change made outside the app would not show until the screen is reopened.
    OnScenePhase(onActive = { permissions.refreshStatuses() })

    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The background is applied before statusBarsPadding, so the panel colour also fills the
        // area behind the status bar.
        Box(
            modifier = Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            SidebarPageHeader("Tap to Pay", onBack = onClose)
        }
        // verticalScroll comes before padding and navigationBarsPadding, so the padding scrolls
        // with the content and the last card can scroll clear of the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Shown only when this device is set up locally; the paired-phone mode skips the
            // status card.
            if (showLocalSetup) {
                // Statuszeile „Kontaktlos bezahlen mit diesem Gerät".
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.secondarySystemBackground)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shown in a fixed accent colour; only the small dot below changes colour with
                    // the state.
                    SymbolIcon("wave.3.right.circle.fill", size = 22.dp, tint = Color.systemBlue)
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Kontaktlos bezahlen mit diesem Gerät", style = AppFont.headline, color = Color.label)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // An 8 dp round dot in statusColor: green when ready, orange while
                            // busy, red on failure, grey when idle.
                            Box(Modifier.size(8.dp).clip(CircleShape).background(statusColor))
                            // Failure messages can be long, so they are cut to two lines with an
                            // ellipsis.
                            Text(
                                readerStatus,
                                style = AppFont.subheadline,
                                color = Color.secondaryLabel,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }

            // Shown whether or not showLocalSetup is set, because an unsupported device can use
            // neither mode.
            if (!deviceCheck.isSupported) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.secondarySystemBackground)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The fixed 34 dp icon column matches TapToPaySettingsActionRow, so the icons
                    // line up with the rows below.
                    Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                        SymbolIcon(
                            deviceCheck.icon, size = 20.dp,
                            tint = if (deviceCheck == TapToPayDeviceSupport.Status.needsIOSUpdate) Color.systemOrange else Color.secondaryLabel,
                        )
                    }
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(deviceCheck.title, style = AppFont.body.weight(FontWeight.SemiBold), color = Color.label)
                        Text(deviceCheck.text, style = AppFont.caption, color = Color.secondaryLabel)
                    }
                }
            }

            // Three cases. A supported local device that is not ready gets the setup row. A
            // supported device without local setup gets the paired-phone card. An unsupported
            // device, or a local one that is already ready, gets neither.
            if (showLocalSetup && deviceCheck.isSupported && !isReady) {
                TapToPaySettingsActionRow(
                    icon = "checkmark.seal.fill",
                    title = "Tap to Pay einrichten",
                    subtitle = "Verbindet dieses Gerät als Kartenleser. Die Kartenzahlung muss zuvor vom Vereinsadministrator im Tap&Order-Webportal eingerichtet werden.",
                ) {
                    Haptics.light()
                    // The result is not awaited here. Progress and the outcome reach the screen
                    // only through stripe.state and configProgress in the status card.
                    StripeTapToPayService.shared.setupNow()
                }
            } else if (deviceCheck.isSupported && !showLocalSetup) {
                // Reiner Kartenleser: Das Geraet liest Karten nur ueber ein gekoppeltes Handy. Die Einrichtung der Tap-to-Pay-Kartenzahlung liegt beim Vereinsadministrator im Web-Portal.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.secondarySystemBackground)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same 34 dp icon column as the other cards, for alignment.
                    Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                        SymbolIcon("iphone.gen3", size = 20.dp, tint = Color.systemBlue)
                    }
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("Kartenleser: gekoppeltes Handy", style = AppFont.body.weight(FontWeight.SemiBold), color = Color.label)
                        Text(
                            "Die Karten liest ein gekoppeltes Handy (iPhone oder Android). Verbinden oder Trennen unter Kartenterminal. Die Kartenzahlung richtet zuvor der Vereinsadministrator im Tap&Order-Webportal ein.",
                            style = AppFont.caption,
                            color = Color.secondaryLabel,
                        )
                    }
                }
            }

            // So funktioniert Tap to Pay — Anleitung jederzeit abrufbar.
            TapToPaySettingsActionRow(
                icon = "graduationcap.fill",
                title = "So funktioniert Tap to Pay",
                subtitle = "Kurze Anleitung: kontaktlose Karten, Google Pay und andere Wallets annehmen.",
            ) {
                Haptics.light()
                // The sheet opens only when showHowToTap invokes this callback. The note it passes
                // may be null or empty, and the fallback view then leaves out the note row.
                TapToPayEducation.showHowToTap { note ->
                    fallbackNote = note
                    // The note is assigned before the sheet becomes visible, so the first frame of
                    // the sheet already has it.
                    showHowTo = true
                }
            }

            // Messages come back through onFreigabeHinweis and end up in alertMessage, which
            // drives the dialog below.
            TapToPaySettingsBerechtigungenKarte(
                permissions = permissions,
                onFreigabeHinweis = { message -> alertMessage = message },
            )
        }
    }
    // Bestätigungshinweis bei bereits aktiver Freigabe.
    AppAlertDialog(
        visible = alertMessage != null,
        title = "Freigabe",
        message = alertMessage,
        buttons = listOf(
            AlertButton("OK", role = AlertButton.Role.Cancel) { alertMessage = null },
        ),
        onDismiss = { alertMessage = null },
    )
    // Placed outside the scrolling Column so the sheet overlays the whole screen, not just the
    // list.
    AppSheet(visible = showHowTo, onDismiss = { showHowTo = false }) {
        // The sheet's Fertig button, back handling and onDismiss all set showHowTo to false.
        // fallbackNote is left as it is.
        TapToPayHowToFallbackView(note = fallbackNote, onClose = { showHowTo = false })
    }
}

/** Kartenfläche mit den Tap-to-Pay-Berechtigungen. */
@Composable
fun TapToPaySettingsBerechtigungenKarte(
    permissions: AppPermissionCenter,
    onFreigabeHinweis: (String) -> Unit,
) {
    // Uses the same rounded card styling as the other cards on the screen.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.secondarySystemBackground)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Berechtigungen", style = AppFont.headline, color = Color.label)
        // Each row reads its own state from the shared permissions object and reports messages
        // through the same callback.
        tapToPayFreigaben.forEach { typ ->
            TapToPaySettingsBerechtigungsZeile(
                typ = typ,
                permissions = permissions,
                onFreigabeHinweis = onFreigabeHinweis,
            )
        }
    }
}

/** Zeile dieser Karte: Etikett links, Freigabestatus-Knopf rechts mit dynamischem Text und Zustandsfarbe. */
@Composable
fun TapToPaySettingsBerechtigungsZeile(
    typ: AppPermissionCenter.PermissionType,
    permissions: AppPermissionCenter,
    onFreigabeHinweis: (String) -> Unit,
) {
    // Read during composition. The click handler below uses this captured value, so a tap acts on
    // the state from the last composition.
    val zustand = permissions.state(typ)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
            SymbolIcon(tapToPaySettingsFreigabeIcon(typ), size = 20.dp, tint = Color.systemBlue)
        }
        Text(typ.title, style = AppFont.body.weight(FontWeight.SemiBold), color = Color.label)
        // The weighted spacer pushes the status button to the end of the row. The 8 dp minimum
        // keeps a gap from the label when the title is long.
        Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
        // The same colour drives the dot and the text, and at 14 % alpha it also tints the button
        // background.
        val zustandsFarbe = zustand.color
        // Remembered so the same interaction source is kept across recompositions. With indication
        // set to null there is no ripple.
        val knopfInteraction = remember { MutableInteractionSource() }
        // clip comes before background, so the tint takes the capsule shape (50 percent corners).
        // clickable comes before padding, so the padded area is also tappable.
        Row(
            modifier = Modifier
                .pressable()
                .clip(RoundedCornerShape(50))
                .background(zustandsFarbe.copy(alpha = 0.14f))
                .clickable(
                    interactionSource = knopfInteraction,
                    indication = null,
                ) {
                    Haptics.light()
                    // The haptic runs first; the action is then chosen from the state captured in
                    // this composition.
                    tapToPaySettingsFreigabeAntippen(typ, zustand, permissions, onFreigabeHinweis)
                }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(zustandsFarbe))
            // softWrap false and maxLines 1 keep the button label on a single line so the capsule
            // keeps its height.
            Text(
                tapToPaySettingsKnopfText(zustand),
                style = AppFont.caption.weight(FontWeight.SemiBold),
                color = zustandsFarbe,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Exhaustive over the five permission states. Denied and restricted show "Einstellungen", but
 * tapping them still goes through requestPermission, as tapToPaySettingsFreigabeAntippen shows.
 */
fun tapToPaySettingsKnopfText(zustand: AppPermissionCenter.PermissionState): String = when (zustand) {
    AppPermissionCenter.PermissionState.authorized -> "Freigegeben"
    AppPermissionCenter.PermissionState.denied,
    AppPermissionCenter.PermissionState.restricted,
    -> "Einstellungen"
    AppPermissionCenter.PermissionState.notDetermined,
    AppPermissionCenter.PermissionState.unknown,
    -> "Freigeben"
}

/**
 * Only authorized produces a message, "<title> ist bereits freigegeben.", for the dialog. The
 * other four states, including denied and restricted, call requestPermission(typ), and what that
 * does is up to AppPermissionCenter.
 */
fun tapToPaySettingsFreigabeAntippen(
    typ: AppPermissionCenter.PermissionType,
    zustand: AppPermissionCenter.PermissionState,
    permissions: AppPermissionCenter,
    onFreigabeHinweis: (String) -> Unit,
) {
    when (zustand) {
        AppPermissionCenter.PermissionState.authorized -> onFreigabeHinweis("${typ.title} ist bereits freigegeben.")
        AppPermissionCenter.PermissionState.notDetermined,
        AppPermissionCenter.PermissionState.denied,
        AppPermissionCenter.PermissionState.restricted,
        AppPermissionCenter.PermissionState.unknown,
        -> permissions.requestPermission(typ)
    }
}

/**
 * Used as an expression, so the when must cover every PermissionType. Adding a type fails to
 * compile until it gets an icon here.
 */
fun tapToPaySettingsFreigabeIcon(typ: AppPermissionCenter.PermissionType): String = when (typ) {
    AppPermissionCenter.PermissionType.location -> "location.fill"
    AppPermissionCenter.PermissionType.camera -> "camera.fill"
}

/**
 * A full-width card that is tappable as a whole. The 34 dp icon column, the weighted text column
 * and the trailing chevron give every action row the same layout.
 */
@Composable
fun TapToPaySettingsActionRow(
    icon: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Remembered per row, and indication is null, so a tap gives no ripple; the callers play a
    // haptic instead.
    val interactionSource = remember { MutableInteractionSource() }
    // clickable comes before padding, so a tap anywhere in the padded card triggers onClick.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.secondarySystemBackground)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
            SymbolIcon(icon, size = 20.dp, tint = Color.systemBlue)
        }
        // weight(1f) lets the subtitle wrap across several lines while the chevron stays at the
        // row's end.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = AppFont.body.weight(FontWeight.SemiBold), color = Color.label)
            Text(subtitle, style = AppFont.caption, color = Color.secondaryLabel)
        }
        SymbolIcon("chevron.right", size = 12.dp, tint = Color.tertiaryLabel)
    }
}

/**
 * In-App-Rückfallanleitung zu Tap to Pay mit optionalem Hinweis über der Schrittliste.
 */
@Composable
fun TapToPayHowToFallbackView(
    note: String? = null,
    onClose: () -> Unit,
) {
    // While the sheet is composed, this handler was registered after the settings screen's
    // handler, so back closes the sheet rather than the whole screen.
    BackHandler(onBack = onClose)
    val scrollState = rememberScrollState()
    // Animates from 0 to 1 once the content scrolls away from the top, and back to 0 at the top.
    // Halfway through the animation, the header and divider alphas are half their base values.
    val navigationsLeisteSichtbar by animateFloatAsState(
        targetValue = if (scrollState.value > 0) 1f else 0f,
        animationSpec = AppAnimations.appStandard,
        label = "fallbackNavBarChrome",
    )
    // Remembered so the Fertig button keeps one interaction source across recompositions.
    val closeInteraction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemGroupedBackground),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Kopfzeile: feste 44-dp-Leiste, zentrierte Überschrift, Abschlussknopf „Fertig" rechts.
        // Das Material blendet ein, sobald der Inhalt gescrollt ist.
        Box(
            modifier = Modifier.fillMaxWidth().height(44.dp)
                .background(Color.thinMaterial.copy(alpha = Color.thinMaterial.alpha * navigationsLeisteSichtbar)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The symmetric 80 dp padding keeps the centred title clear of Fertig on the right
            // without moving it off centre.
            Text(
                "Tap to Pay",
                style = AppFont.headline,
                color = Color.label,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp),
            )
            // clickable comes before padding, so the whole 16 by 11 dp padded area accepts the
            // tap.
            Text(
                "Fertig",
                style = AppFont.body.weight(FontWeight.SemiBold),
                color = Color.systemBlue,
                modifier = Modifier.align(Alignment.CenterEnd)
                    .clickable(interactionSource = closeInteraction, indication = null, onClick = onClose)
                    .padding(horizontal = 16.dp, vertical = 11.dp),
            )
        }
        // Faded with the same factor as the header background, so both are invisible at the top of
        // the content.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color.separator.copy(alpha = Color.separator.alpha * navigationsLeisteSichtbar),
        )
        // Scrolling uses scrollState, which also drives the header animation above.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp)
                .padding(top = 20.dp, bottom = 24.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The note box and its 24 dp spacer appear only for a non-empty note. Otherwise the
            // list heading starts directly below the top padding.
            note?.takeIf { it.isNotEmpty() }?.let {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.secondarySystemGroupedBackground)
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SymbolIcon("info.circle", size = 15.dp, tint = Color.secondaryLabel)
                    Text(it, style = AppFont.footnote, color = Color.secondaryLabel)
                }
                Spacer(Modifier.height(24.dp))
            }

            // Überschrift „SO FUNKTIONIERT TAP TO PAY" über der Nummernliste.
            Text(
                "So funktioniert Tap to Pay".uppercase(Locale.ROOT),
                style = AppFont.footnote,
                color = Color.secondaryLabel,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.secondarySystemGroupedBackground),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The badge shows step.first from the Triple, not index. The displayed numbers
                // therefore depend on the strings in tapToPayHowToSteps.
                tapToPayHowToSteps.forEachIndexed { index, step ->
                    // Nummernabzeichen (30 dp rund, Systemakzent) + Symbol + Text.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 11.dp)
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // A fixed 30 dp circle; its width is part of the divider inset computed
                        // below.
                        Box(
                            Modifier.size(30.dp).clip(CircleShape).background(Color.systemBlue),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(step.first, style = AppFont.headline, color = Color.White)
                        }
                        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
                            SymbolIcon(step.second, size = 20.dp, tint = Color.systemBlue)
                        }
                        // weight(1f) lets long step texts wrap inside the row instead of pushing
                        // the icons aside.
                        Text(step.third, style = AppFont.subheadline, color = Color.label, modifier = Modifier.weight(1f))
                    }
                    // Dividers go only between rows, so six steps give five dividers and none
                    // after the last step.
                    if (index < tapToPayHowToSteps.size - 1) {
                        // The 60 dp inset is the row's 16 dp start padding plus the 30 dp badge
                        // plus the 14 dp spacing, so each divider starts under the icon column.
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp + 30.dp + 14.dp), color = Color.separator)
                    }
                }
            }

            // Zahlungshinweise als Fussnote unter der Anleitungsliste.
            Text(
                "Unterstützt in der Schweiz kontaktlose Karten von Visa, Mastercard, American Express und Discover sowie Google Pay, Apple Pay und andere NFC-Wallets. Bei Kartenproblemen stehen TWINT, Barzahlung und Wertkarte als Alternativen bereit.",
                style = AppFont.footnote,
                color = Color.secondaryLabel,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
