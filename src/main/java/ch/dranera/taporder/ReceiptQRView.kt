/*
 * Renders the receipt screen for one order. ReceiptQRView fetches the receipt link through load()
 * and then picks one of three states to show: the QR code with share and terminal actions, a
 * spinner, or an error with a retry button. qrSize works out how large the QR code is from the
 * space that BoxWithConstraints measures, and QRCodeView draws it. A single isShownOnTerminal
 * state is shared with ReceiptTerminalButton, so the toggle button, the close path and disposal
 * all read and clear the same flag. The first fetch runs from a LaunchedEffect after the first
 * composition.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.platform.LocalDensity
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.shareText
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.tertiaryLabel
import kotlinx.coroutines.launch

// Full-screen receipt QR: loads the receipt link for an order and shows it as a
// QR code that can be shared or shown on the paired terminal.

@Composable
fun QRCodeView(content: String, size: Dp = 240.dp) {
    // Converts the dp size to whole pixels at the current density, so the bitmap is built at the
    // drawn resolution. For example, 240 dp at density 2.0 gives 480 px.
    val pixelSize = with(LocalDensity.current) { size.roundToPx() }
    // Keyed on both the text and the pixel size, so a new bitmap is generated only when one of
    // them changes, not on every recomposition.
    val image = remember(content, pixelSize) { QRCodeGenerator.image(content, pixelSize) }
    // A null result from the generator drops to the text fallback below instead of drawing an
    // image.
    if (image != null) {
        // The padding comes before size, so the 16 dp white margin lies outside the QR area. The
        // total footprint is size plus 32 dp, for example 240 dp gives 272 dp, while pixelSize
        // matches only the inner area.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .border(1.dp, Color.label.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                .padding(16.dp)
                .size(size),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None // keep QR modules crisp
        )
    } else {
        // When no image is produced, the raw link stays selectable so it can still be copied by
        // hand.
        SelectionContainer {
            Text(
                text = content,
                style = AppFont.footnote,
                color = Color.secondaryLabel
            )
        }
    }
}

/** Fills most of the shorter side, clamped to 240–520 dp; falls back to 240 dp when the size is unknown. */
private fun qrSize(containerSize: DpSize): Dp {
    val shortSide = minOf(containerSize.width, containerSize.height)
    // Zero or negative sizes also take this branch, not just an unmeasured container.
    if (shortSide <= 0.dp) return 240.dp
    // A 390 by 700 dp area gives 390 × 0.62 = 241.8 dp. A 300 dp short side gives 186, which is
    // raised to 240. A 1000 dp short side gives 620, which is capped at 520.
    return (shortSide.value * 0.62f).coerceAtLeast(240f).coerceAtMost(520f).dp
}

/**
 * Holds the per-screen state. A non-null shareLink selects the QR branch, isLoading selects the
 * spinner, and loadError is shown only when there is no link and no fetch is running.
 */
@Composable
fun ReceiptQRView(
    orderId: Int,
    relay: BarRelaySocket? = null,
    onClose: () -> Unit
) {
    // Captured here because shareText needs a Context inside the click lambda, where composition
    // locals can't be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var shareLink by remember { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so the same instance can be passed
    // to ReceiptTerminalButton, which reads and writes it.
    val isShownOnTerminal = remember { mutableStateOf(false) }

    // Calls the relay only when the flag is set, so closing a screen that never showed the receipt
    // sends nothing. With a null relay, only the flag is cleared.
    fun hideOnTerminalIfShown() {
        if (isShownOnTerminal.value) {
            isShownOnTerminal.value = false
            relay?.sendReceipt("")
        }
    }

    // Closing the screen (system back or header) first hides the receipt on the terminal.
    fun closeView() {
        hideOnTerminalIfShown()
        onClose()
    }
    // Intercepts system back so the hide step runs before onClose. Without it, back would leave
    // the screen without going through closeView.
    BackHandler { closeView() }

    // Keyed on Unit, so it is set up once and onDispose runs when the screen leaves composition.
    // If closeView already hid the receipt, the flag is false and nothing is sent a second time.
    DisposableEffect(Unit) {
        onDispose {
            // Don't leave the receipt on the terminal once this screen is gone.
            hideOnTerminalIfShown()
        }
    }

    SecureScreen()

    fun load() {
        // Ignores calls while a fetch is running, so repeated retry taps don't start parallel
        // fetches.
        if (isLoading) return
        isLoading = true
        // Clears the old error so the spinner branch takes over while the request runs.
        loadError = null
        scope.launch {
            // runCatching turns any exception from fetchLink into a failed Result instead of
            // letting it escape the launched coroutine.
            val result = runCatching { ReceiptLinkService.fetchLink(orderId) }
            isLoading = false
            // On failure this sets shareLink to null, so the error branch is the one shown.
            shareLink = result.getOrNull()
            if (result.isFailure) {
                // Falls back to a fixed German message when the exception carries no message.
                loadError = result.exceptionOrNull()?.message ?: "Die Quittung kann gerade nicht geladen werden."
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                .statusBarsPadding()
        ) {
            SidebarPageHeader("Quittung", { closeView() })
        }
        // weight(1f) gives this box the height left under the header, and BoxWithConstraints
        // exposes that height and width to qrSize.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .navigationBarsPadding()
        ) {
            // The size is recomputed whenever the constraints change, for example on rotation.
            val qrSize = qrSize(DpSize(maxWidth, maxHeight))
            // Fill at least the visible height so the weighted spacers can center the content.
            val minHeight = if (maxHeight.isFinite) maxHeight else 0.dp
            // Scrolls when the content is taller than the available space, such as a large QR code
            // in landscape.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Caps the width at 640 dp on wide screens while still filling narrower ones.
                Column(
                    modifier = Modifier
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                        .heightIn(min = minHeight)
                        .padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // Local copies of the delegated state allow smart casts to non-null inside the
                    // branches.
                    val link = shareLink
                    val error = loadError
                    // The branches are checked in order: link, then loading, then error. Once a
                    // link exists, the spinner and error views are never shown.
                    if (link != null) {
                        Box(modifier = Modifier.padding(top = 8.dp)) {
                            QRCodeView(link, size = qrSize)
                        }

                        // This spacer and the one at the end split the leftover height equally,
                        // which places the text and buttons between the QR code and the bottom.
                        Spacer(Modifier.weight(1f))

                        Column(
                            modifier = Modifier.padding(horizontal = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                "Code scannen",
                                style = AppFont.headline,
                                color = Color.label
                            )
                            Text(
                                "Der Gast öffnet damit die Quittung im Browser und kann sie als PDF herunterladen.",
                                style = AppFont.subheadline,
                                color = Color.secondaryLabel,
                                textAlign = TextAlign.Center
                            )
                        }

                        // Remembered so the same interaction source survives recompositions.
                        // Passing null as the indication turns off the ripple.
                        val shareInteractionSource = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 24.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.secondarySystemBackground)
                                .clickable(shareInteractionSource, null) { shareText(context, link) }
                                .padding(vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SymbolIcon("square.and.arrow.up", size = 17.dp, tint = Color.label)
                            Text("Link senden", style = AppFont.headline, color = Color.label)
                        }

                        // The terminal button is composed only when a relay was passed in.
                        if (relay != null) {
                            ReceiptTerminalButton(
                                relay = relay,
                                link = link,
                                shownOnTerminal = isShownOnTerminal,
                                modifier = Modifier.padding(horizontal = 24.dp)
                            )
                        }

                        // Shows the order number so the staff member can match the receipt to the
                        // order.
                        Text(
                            "Bestellung Nr. $orderId",
                            style = AppFont.caption,
                            color = Color.tertiaryLabel
                        )

                        Spacer(Modifier.weight(1f))
                    } else if (isLoading) {
                        // Spinner shown while a fetch is in flight and no link exists yet.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(top = 60.dp)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.systemGray,
                                strokeWidth = 2.dp
                            )
                            Text("Quittung wird vorbereitet …", style = AppFont.subheadline, color = Color.secondaryLabel)
                        }
                    } else if (error != null) {
                        // Error view, reached only when there is no link and no fetch is running.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(top = 40.dp)
                        ) {
                            SymbolIcon("exclamationmark.triangle.fill", size = 54.dp, tint = Color.systemOrange)
                            Text(
                                error,
                                style = AppFont.subheadline,
                                color = Color.secondaryLabel,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(horizontal = 24.dp)
                            )
                            val retryInteractionSource = remember { MutableInteractionSource() }
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 24.dp)
                                    .fillMaxWidth()
                                    .pressable()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Color.systemBlue)
                                    .clickable(retryInteractionSource, null) { Haptics.light(); load() }
                                    .padding(vertical = 14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("Erneut versuchen", style = AppFont.headline, color = Color.White)
                            }
                        }
                    }
                }
            }
        }
    }
    // Runs once after the first composition and starts a fetch only while no link is held.
    LaunchedEffect(Unit) { if (shareLink == null) load() }
}

/**
 * Toggles the receipt on the paired terminal through the shared flag. If the peer is not
 * connected, it renders nothing and clears a flag that is still set.
 */
@Composable
private fun ReceiptTerminalButton(
    relay: BarRelaySocket,
    link: String,
    shownOnTerminal: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Read during composition, so the button is shown or hidden according to the value at the time
    // of each recomposition.
    if (relay.peerConnected) {
        // Reading the MutableState here means a change from closeView, disposal or a tap
        // recomposes the button with the matching colour and label.
        val isShown = shownOnTerminal.value
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = modifier
                .fillMaxWidth()
                .pressable()
                .clip(RoundedCornerShape(14.dp))
                .background(if (isShown) Color.systemGreen else Color.accentColor)
                .clickable(interactionSource, null) {
                    Haptics.light()
                    // A tap while shown calls sendReceipt with an empty string and clears the
                    // flag. A tap while not shown sends the link and sets the flag.
                    if (isShown) {
                        relay.sendReceipt("")
                        shownOnTerminal.value = false
                    } else {
                        relay.sendReceipt(link)
                        shownOnTerminal.value = true
                    }
                }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same label row holds the icon and the text, both white on the coloured
            // background.
            SymbolIcon("iphone", size = 17.dp, tint = Color.White)
            Text(
                if (isShown) "Auf Terminal ausblenden" else "Auf Terminal anzeigen",
                style = AppFont.headline,
                color = Color.White
            )
        }
    } else if (shownOnTerminal.value) {
        // The terminal is gone, so the receipt is no longer shown there.
        LaunchedEffect(Unit) { shownOnTerminal.value = false }
    }
}
