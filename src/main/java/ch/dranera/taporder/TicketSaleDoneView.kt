/*
 * Shows the screen that follows a paid ticket sale: a confirmation header, a QR code of `url` and
 * a "Fertig" button. When `canCollect` holds, it also shows a form that sends the guest's email
 * and name through the ticket service. `TicketSaleQRView` keeps every form field and outcome in
 * remembered state. A submit validates with `ticketSaleEmailValid`, calls `collectSaleDetails` in
 * a coroutine and turns failures into text with `ticketSaleCollectErrorText`. A success or a
 * saved-but-not-sent result replaces both form and QR with a card. Tapping the QR opens a
 * fullscreen overlay that brightens the window while it is shown and restores the previous
 * brightness when it leaves.
 */
package ch.dranera.taporder

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.LocalTicketService
import ch.dranera.taporder.core.LocalActivity
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.brandBlue
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import kotlinx.coroutines.launch

/** Prüft die Form einer E-Mail-Adresse (nach Trimmen). */
fun ticketSaleEmailValid(raw: String): Boolean =
    Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(raw.trim())

/** Liefert die Meldung des Ergebnisses, sonst einen Text nach Fehlercode. */
fun ticketSaleCollectErrorText(r: SaleCollectResult): String {
    // A non-blank server message wins over the code mapping. A message of "  " trims to empty and
    // falls through to the error code.
    val sv = r.message?.trim().orEmpty()
    if (sv.isNotEmpty()) return sv
    // An unknown or null `error` reaches the generic `else` text.
    return when (r.error) {
        "INVALID_EMAIL" -> "Bitte eine gültige E-Mail-Adresse eingeben."
        "SEND_FAILED"   -> "Daten gespeichert, die Mail konnte aber nicht gesendet werden. Später unter «Letzte Verkäufe» erneut senden."
        "DISABLED"      -> "Die Erfassung an der Abendkasse ist für diesen Anlass ausgeschaltet. Bitte den QR-Code verwenden."
        "NOT_FOUND"     -> "Verkauf nicht gefunden."
        "OFFLINE"       -> "Keine Verbindung. Bitte erneut versuchen."
        "RATE_LIMIT"    -> "Zu viele Versuche. Bitte kurz warten oder den QR-Code verwenden."
        else            -> "Senden fehlgeschlagen. Bitte erneut versuchen oder den QR-Code verwenden."
    }
}

/**
 * Abschlussansicht nach dem Ticketverkauf: im Querformat Formular links und QR rechts,
 * sonst gestapelt. Das Formular erscheint nur mit collectOnDevice und vorhandenem saleToken.
 */
@Composable
fun TicketSaleQRView(
    url: String,
    count: Int,
    saleToken: String = "",
    collectOnDevice: Boolean = false,
    onDone: () -> Unit,
) {
    SecureScreen()
    val service = LocalTicketService.current
    // The scope belongs to this composition, so a send still in flight is cancelled if the view
    // leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Drives the fullscreen overlay's `AnimatedVisibility` at the bottom of the root `Box`.
    var showFullscreen by remember { mutableStateOf(false) }
    // Both conditions are required: with an empty `saleToken` the form stays hidden even if
    // `collectOnDevice` is true, and only the QR tile is shown.
    val canCollect = collectOnDevice && saleToken.isNotEmpty()
    // The form fields are held with plain `remember`, so they survive recomposition but not
    // recreation of the activity.
    var email by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    // While true, this blocks a second submit, the back gesture and the "Fertig" button, so the
    // screen cannot be left mid-request.
    var sending by remember { mutableStateOf(false) }
    // Failure text shown in the form footer. It is cleared when the email is edited and when a new
    // submit starts, so the user can retry.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Non-null means success. An empty string still counts as success, and the card then omits the
    // "an …" line.
    var sentTo by remember { mutableStateOf<String?>(null) }
    // Non-null when the server stored the details but the mail failed. The card then replaces the
    // form permanently, so no retry is offered here.
    var savedNotSent by remember { mutableStateOf<String?>(null) }
    // Set on the first submit, so the invalid-email hint and red field appear only after the user
    // has tried once.
    var attempted by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the current email, so validity tracks each keystroke.
    val emailValid = ticketSaleEmailValid(email)
    // Zurück-Geste schliesst die Ansicht, ausser während des Sendens.
    BackHandler { if (!sending) onDone() }

    // The root box layers the main content and the fullscreen overlay. The overlay's `zIndex(10f)`
    // keeps it above everything.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The constraints are measured after status bar, navigation bar and keyboard padding, so
        // `maxWidth` and `maxHeight` describe the space actually usable.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Landscape needs at least 600dp width and a width above 0.9 of the height. For
            // example, 800×500 gives 800 > 450, so landscape; 500×900 is stacked.
            val landscape = maxWidth >= 600.dp && maxWidth > maxHeight * 0.9f
            // Seitenlänge der QR-Kachel je nach Layout.
            val qrSide = (if (sentTo != null || savedNotSent != null) 0.dp
            else if (canCollect && landscape)
                minOf(360f, maxHeight.value - 260f, maxWidth.value * 0.4f).dp
            else if (canCollect) minOf(300f, maxWidth.value - 80f).dp
            else minOf(350f, maxWidth.value - 80f, maxHeight.value - 330f).dp).coerceAtLeast(160.dp)

            // Splits the screen into the scrolling content and the fixed "Fertig" button below it.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // `weight(1f)` gives this column all height the button leaves free, keeping the
                // button at the bottom. Scrolling lets the content survive the keyboard shrinking
                // the space, and centered spacing centers it when it fits.
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(top = 24.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    SymbolIcon(
                        "checkmark.circle.fill", size = 54.dp,
                        tint = Color(red = 0.13f, green = 0.72f, blue = 0.35f),
                    )
                    Text(
                        "Bezahlt",
                        style = AppFont.largeTitle.weight(FontWeight.ExtraBold),
                    )
                    // Only a count of exactly 1 uses the singular; 0 and above 1 read "Tickets".
                    Text(
                        "$count ${if (count == 1) "Ticket" else "Tickets"} erstellt und eingelöst.",
                        color = Color.secondaryLabel, textAlign = TextAlign.Center,
                        style = AppFont.subheadline,
                    )
                    // The branch order matters: a result (`sentTo`, then `savedNotSent`) is
                    // checked before `canCollect`, so once either is set the form and QR disappear
                    // for good.
                    when {
                        // Erfolg als Bestätigungskarte statt der QR-Ansicht darstellen.
                        sentTo != null -> TicketSaleSentCard(sentTo!!)
                        // The stored-but-not-sent case shows the orange card with the mapped text.
                        savedNotSent != null -> TicketSaleSavedNotSentCard(savedNotSent!!)
                        canCollect -> {
                            // The form and QR are lambdas so the same content can be placed side
                            // by side in landscape or stacked otherwise without duplicating it.
                            val form: @Composable () -> Unit = {
                                TicketSaleCollectForm(
                                    email = email,
                                    onEmail = { email = it; errorText = null },
                                    firstName = firstName,
                                    onFirstName = { firstName = it },
                                    lastName = lastName,
                                    onLastName = { lastName = it },
                                    emailInvalid = attempted && !emailValid,
                                    sending = sending,
                                    errorText = errorText,
                                    onSubmit = {
                                        attempted = true
                                        if (!sending && emailValid) {
                                            // Clearing focus hides the keyboard before the request
                                            // starts.
                                            focusManager.clearFocus()
                                            // `sending` is set before launching, so taps during
                                            // the coroutine hit the `!sending` guard and the
                                            // button shows its spinner.
                                            sending = true
                                            errorText = null
                                            scope.launch {
                                                // The call suspends until the service answers. All
                                                // outcome state below is assigned after it returns.
                                                val r = service.collectSaleDetails(
                                                    saleToken,
                                                    email,
                                                    firstName,
                                                    lastName,
                                                )
                                                // Reset before the result is examined, so the button
                                                // re-enables on every outcome.
                                                sending = false
                                                if (r.success) {
                                                    Haptics.success()
                                                    // A missing masked address becomes "", which keeps
                                                    // `sentTo` non-null so the success card still
                                                    // appears.
                                                    sentTo = r.emailMasked ?: ""
                                                } else {
                                                    Haptics.error()
                                                    // `saved` separates the two failures.
                                                    // Stored-but-unsent data gets the final orange card,
                                                    // while other failures stay in the form with
                                                    // `errorText` for a retry.
                                                    if (r.saved)
                                                        savedNotSent = ticketSaleCollectErrorText(r)
                                                    else
                                                        errorText = ticketSaleCollectErrorText(r)
                                                }
                                            }
                                        } else if (!emailValid) {
                                            // Reached with an invalid address. If a send is
                                            // running and the email is valid, neither branch runs
                                            // and the tap does nothing.
                                            Haptics.warning()
                                        }
                                    },
                                )
                            }
                            // The QR column with its caption. Tapping the tile opens the
                            // fullscreen overlay.
                            val qr: @Composable () -> Unit = {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Text(
                                        "Oder mit dem eigenen Handy scannen",
                                        color = Color.secondaryLabel, textAlign = TextAlign.Center,
                                        style = AppFont.footnote.weight(FontWeight.SemiBold),
                                    )
                                    TicketSaleQRTile(
                                        url = url, side = qrSide,
                                        onTap = { showFullscreen = true },
                                    )
                                }
                            }
                            // In landscape the form takes the remaining width through `weight(1f)`
                            // and the QR keeps its computed side. Stacked, the form is capped at
                            // 520dp above the QR.
                            if (landscape) {
                                Row(
                                    modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(Modifier.weight(1f)) {
                                        form()
                                    }
                                    qr()
                                }
                            } else {
                                Box(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                                    form()
                                }
                                qr()
                            }
                        }
                        else -> {
                            // Without the form, the tile alone is shown at the `qrSide` computed
                            // for this case.
                            TicketSaleQRTile(
                                url = url,
                                side = qrSide,
                                onTap = { showFullscreen = true },
                            )
                        }
                    }
                }
                // The "Fertig" button dims to half opacity while sending and ignores clicks then.
                // `indication = null` removes the ripple.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .padding(top = 4.dp, bottom = 20.dp)
                        .widthIn(max = 520.dp)
                        .fillMaxWidth()
                        .alpha(if (sending) 0.5f else 1f)
                        .clip(CircleShape)
                        .background(Color.accentColor)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { if (!sending) onDone() },
                        )
                        .padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Fertig",
                        color = Color.White,
                        style = AppFont.headline.weight(FontWeight.Bold),
                    )
                }
            }
        }

        // The overlay fades in and out over the whole screen. When it leaves composition, its
        // `DisposableEffect` restores brightness.
        AnimatedVisibility(
            visible = showFullscreen,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize().zIndex(10f),
        ) {
            // Closing only resets `showFullscreen`. The form state underneath is untouched.
            TicketSaleQRFullscreen(url = url, onClose = { showFullscreen = false })
        }
    }
}

/**
 * Renders the tappable QR. The pixel size comes from `side` at the current density, with a floor
 * of 64 px. The bitmap is remembered per `url` and `px`, so it is rebuilt only when either
 * changes. If `makeQR` returns null, the URL is shown as selectable text instead.
 */
@Composable
private fun TicketSaleQRTile(url: String, side: Dp, onTap: () -> Unit) {
    val density = LocalDensity.current
    // For example, 280dp at density 2.75 gives 770 px.
    val px = with(density) { side.roundToPx() }.coerceAtLeast(64)
    val qr = remember(url, px) { TicketSaleQRView.makeQR(url, px) }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A tap gives a light haptic before calling `onTap`.
        qr?.let { bitmap ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White)
                    .border(1.dp, Color.label.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            Haptics.light()
                            onTap()
                        },
                    )
                    .padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // `FilterQuality.None` scales without smoothing, so module edges stay sharp.
                Image(
                    bitmap = bitmap,
                    contentDescription = "QR-Code, antippen zum Vergrössern",
                    modifier = Modifier.size(side),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.None,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                SymbolIcon("qrcode.viewfinder", size = 13.dp, tint = Color.secondaryLabel)
                Text(
                    "Antippen zum Vergrössern",
                    style = AppFont.caption,
                    color = Color.secondaryLabel,
                )
            }
        } ?: SelectionContainer {
            Text(url, style = AppFont.footnote, color = Color.secondaryLabel)
        }
    }
}

/**
 * Shows the stored-but-not-sent message. The retry hint is added only when the text does not
 * already name «Letzte Verkäufe». The `SEND_FAILED` mapping already does, so that case shows no
 * duplicate line.
 */
@Composable
private fun TicketSaleSavedNotSentCard(text: String) {
    Row(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.systemOrange.copy(alpha = 0.12f))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SymbolIcon("exclamationmark.triangle.fill", size = 22.dp, tint = Color.systemOrange)
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Mail nicht gesendet", style = AppFont.headline, color = Color.label)
            Text(text, style = AppFont.subheadline, color = Color.secondaryLabel)
            if (!text.contains("Letzte Verkäufe")) {
                Text(
                    "Unter «Letzte Verkäufe» erneut senden.",
                    style = AppFont.subheadline, color = Color.secondaryLabel,
                )
            }
        }
    }
}

/**
 * Success card. An empty `masked` leaves only the title.
 */
@Composable
private fun TicketSaleSentCard(masked: String) {
    Row(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.systemGreen.copy(alpha = 0.12f))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("envelope.fill", size = 22.dp, tint = Color.systemGreen)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text("Tickets gesendet", style = AppFont.headline, color = Color.label)
            if (masked.isNotEmpty())
                Text("an $masked", style = AppFont.subheadline, color = Color.secondaryLabel)
        }
    }
}

/**
 * Fullscreen QR. A back gesture or a tap anywhere closes it, and the window is brightened while it
 * is shown.
 */
@Composable
private fun TicketSaleQRFullscreen(url: String, onClose: () -> Unit) {
    val activity = LocalActivity.current
    // Zurück-Geste schliesst das Vollbild (statt die ganze Ansicht).
    BackHandler { onClose() }

    // Bildschirm zum Scannen aufhellen, beim Schliessen den vorherigen Wert zurücksetzen.
    DisposableEffect(Unit) {
        // Keeps the current brightness for restoring. On failure it falls back to -1f, the
        // platform's value for no brightness override.
        val original = try {
            activity.window.attributes.screenBrightness
        } catch (_: Exception) {
            -1f
        }
        // Sets the window to 0.7. Errors are swallowed inside `setBrightness`.
        activity.setBrightness(0.7f)
        // Runs when the overlay leaves composition and writes back the brightness read above.
        onDispose { activity.setBrightness(original) }
    }

    // `pointerInput` sits before the bar paddings, so a tap anywhere on the white surface closes
    // the overlay.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Color.White)
            .pointerInput(Unit) { detectTapGestures { onClose() } }
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The shorter side minus a 48dp margin, at least 120dp. For example, 400×780 gives 352dp.
        val side = (minOf(maxWidth.value, maxHeight.value) - 48f).dp.coerceAtLeast(120.dp)
        val density = LocalDensity.current
        // There is no 64 px floor here, unlike the tile. Only the 120dp floor applies before
        // conversion.
        val px = with(density) { side.roundToPx() }
        val qr = remember(url, px) { TicketSaleQRView.makeQR(url, px) }
        qr?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = "QR-Code im Vollbild, antippen zum Schliessen",
                modifier = Modifier.size(side),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
        }
        // The close hint sits at the bottom center over the white background.
        Text(
            "Antippen zum Schliessen",
            style = AppFont.footnote,
            color = Color.Black.copy(alpha = 0.45f),
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
        )
    }
}

/**
 * Reads the window attributes, changes the brightness and assigns them back. Reassigning
 * `window.attributes` is what applies the change. Any exception is caught and ignored.
 */
private fun ComponentActivity.setBrightness(value: Float) {
    try {
        val attrs = window.attributes
        attrs.screenBrightness = value
        window.attributes = attrs
    } catch (_: Exception) {}
}

/**
 * A stateless form: every value and callback comes from the caller, which owns validation and
 * sending.
 */
@Composable
private fun TicketSaleCollectForm(
    email: String,
    onEmail: (String) -> Unit,
    firstName: String,
    onFirstName: (String) -> Unit,
    lastName: String,
    onLastName: (String) -> Unit,
    emailInvalid: Boolean,
    sending: Boolean,
    errorText: String?,
    onSubmit: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Footer priority: server error text first, then the invalid-email hint, then the neutral
        // hint.
        WalletFormSection(
            title = "Tickets per E-Mail senden",
            footer = {
                when {
                    errorText != null ->
                        Text(errorText, style = AppFont.footnote, color = Color.systemOrange)
                    emailInvalid ->
                        Text("Bitte eine gültige E-Mail-Adresse eingeben.", style = AppFont.footnote, color = Color.systemOrange)
                    else ->
                        Text("Der Gast erhält die Tickets an diese Adresse.", style = AppFont.footnote, color = Color.secondaryLabel)
                }
            },
        ) {
            // `requiredMissing` follows `emailInvalid`, so the field is marked only after a submit
            // attempt.
            WalletFormField(
                icon = "envelope",
                value = email,
                onValueChange = onEmail,
                placeholder = "E-Mail (Pflicht)",
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
                requiredMissing = emailInvalid,
            )
            WalletFormDivider()
            WalletFormField(
                icon = "person",
                value = firstName,
                onValueChange = onFirstName,
                placeholder = "Vorname",
                capitalization = KeyboardCapitalization.Words,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            )
            WalletFormDivider()
            WalletFormField(
                icon = "person",
                value = lastName,
                onValueChange = onLastName,
                placeholder = "Nachname",
                capitalization = KeyboardCapitalization.Words,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            )
        }

        // Checks only for a blank email, not its format. A non-blank invalid address still reaches
        // `onSubmit`, which then triggers the warning haptic.
        val canSubmit = !sending && !email.isBlank()
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.brandBlue.copy(alpha = if (canSubmit) 1f else 0.4f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = canSubmit,
                    onClick = onSubmit,
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While sending, a spinner and "Wird gesendet …" replace the icon and label. The click
            // is already disabled through `canSubmit`.
            if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.size(8.dp))
                Text("Wird gesendet …", style = AppFont.headline, color = Color.White)
            } else {
                SymbolIcon("paperplane.fill", size = 16.dp, tint = Color.White)
                Spacer(Modifier.size(8.dp))
                Text("Tickets senden", style = AppFont.headline, color = Color.White)
            }
        }
    }
}
