/*
 * Builds the ticket checkout screen. It lists the chosen tickets, shows their summed total and
 * offers one button per allowed payment method. Each button opens a full-screen cover for cash,
 * Twint, card or Wertkarte. Button taps only set remembered flags; for card and Twint, the tap
 * also captures the relay socket if its peer is connected at that moment. When a relay was
 * captured, card and Twint go to BarRelayChargeView through cardContent and twintContent, which
 * clear their flag and socket before booking. Every booking path reaches onPaid with the full
 * total, so any tip reported by a payment view is dropped. Small read/write helpers over
 * MutableState let the helper functions change the same state the screen observes.
 */
package ch.dranera.taporder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.symbolVector
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemPurple
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TicketCheckoutView(
    selections: List<SaleSelection>,
    sessionLabel: String,
    currency: String,
    paymentMethods: List<String>,
    twintQrPath: String?,
    wertkarteRequiresPhotoConfirmation: Boolean,
    relay: BarRelaySocket? = null,
    eventId: Int = 0,
    onCancel: () -> Unit,
    onPaid: (String, Double, List<PaymentPhotoPayload>) -> Unit
) {
    // Used only to read the event settings inside methodAllowed.
    val webService = LocalLoginService.current
    SecureScreen()
    // Reference text shown in the Twint and card forms; with the default eventId of 0 it reads
    // abendkasse-0.
    val saleReferenceKey = "abendkasse-$eventId"

    // A width of 600dp or more counts as wide; only the sizing of TicketCheckoutMethodButton
    // reacts to it.
    val isWideLayout = LocalConfiguration.current.screenWidthDp >= 600
    // Passed to cardContent and twintContent, which launch the booking in it after closing their
    // cover.
    val scope = rememberCoroutineScope()
    // pendingCash is a bare delegate because only lambdas in this function write it; the other
    // flags also keep their MutableState object so the helper functions below can write them from
    // outside.
    var pendingCash by remember { mutableStateOf(false) }
    val pendingTwintState = remember { mutableStateOf(false) }
    var pendingTwint by pendingTwintState
    val pendingCardState = remember { mutableStateOf(false) }
    var pendingCard by pendingCardState
    val pendingWertkarteState = remember { mutableStateOf(false) }
    var pendingWertkarte by pendingWertkarteState
    // Sale kind for the Wertkarte cover; startWertkarteFlow writes "other" into it, and the
    // cover's booking button sends it as the method name.
    val pendingWertkarteSaleKindState = remember { mutableStateOf("other") }
    val pendingWertkarteSaleKind by pendingWertkarteSaleKindState
    // Relay captured at the card tap and cleared by closeCard when the charge ends; null means the
    // cover shows the manual terminal form instead.
    val cardRelayState = remember { mutableStateOf<BarRelaySocket?>(null) }
    var cardRelayForCheckout by cardRelayState
    val twintRelayState = remember { mutableStateOf<BarRelaySocket?>(null) }
    var twintRelayForCheckout by twintRelayState
    // Sum of the selection prices as a Double; for example, 12.50 and 5.40 give about 17.9, with
    // binary rounding that the Rappen conversion below rounds away.
    val total = selections.sumOf { it.price }
    // cardContent / twintContent report (method, tip, photos); the sale is booked with the total.
    val bookSale: (String, Double, List<PaymentPhotoPayload>) -> Unit = { method, _, photos -> onPaid(method, total, photos) }
    // True only when a relay is given and reports a connected peer; methodAllowed reads this as
    // the bar relay terminal being reachable for card.
    val hasActiveRemote = relay?.peerConnected == true

    // Back cancels the whole checkout. Each cover registers its own BackHandler while its content
    // is composed, and the most recently composed one receives the key first, so inside a cover
    // back closes only that cover.
    BackHandler { onCancel() }
    HoldsBackAlerts()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Sheet header: "Zurück" on the left, centered "Bezahlen" title,
            // spacer-balanced layout.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.appPanelBackground)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Tappable label without ripple (indication is null) that cancels exactly like the
                // back key.
                Text(
                    text = "Zurück",
                    color = Color.White,
                    style = AppFont.body,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onCancel() }
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "Bezahlen",
                    color = Color.White,
                    style = AppFont.headline
                )
                Spacer(modifier = Modifier.weight(1f))
                // Right-side spacer to balance the "Zurück" label on the left so
                // the title sits centered between them.
                Spacer(modifier = Modifier.size(width = 60.dp, height = 1.dp))
            }

            // The weight gives this scroll area all remaining height, so the payment footer below
            // stays pinned at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.systemGroupedBackground)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                TicketCheckoutTicketList(
                    selections = selections,
                    sessionLabel = sessionLabel,
                    currency = currency
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.secondarySystemGroupedBackground)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Total",
                            color = Color.label,
                            style = AppFont.title3.bold()
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // fmt2 formats the amount; the currency string is appended as given.
                        Text(
                            text = "${fmt2(total)} $currency",
                            color = Color.label,
                            style = AppFont.title2.bold().monospacedDigit()
                        )
                    }
                }
            }

            // Payment buttons pinned below the scrolling content as a footer bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.secondarySystemBackground)
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // With no configured methods, cash is the fallback and is offered without the
                // methodAllowed check.
                if (paymentMethods.isEmpty()) {
                    TicketCheckoutMethodButton(
                        method = TicketCheckoutMethod.cash,
                        twoColumns = isWideLayout,
                        onClick = { pendingCash = true }
                    )
                } else {
                    // Each method needs both to be configured and to pass methodAllowed; the order
                    // of these blocks fixes the button order card, Twint, cash, Wertkarte.
                    if (paymentMethods.contains("card") && methodAllowed(hasActiveRemote, relay, webService, total, "card")) {
                        // The relay is captured only if its peer is connected at tap time; if it
                        // dropped since composition, the card cover opens the manual terminal
                        // form.
                        TicketCheckoutMethodButton(
                            method = TicketCheckoutMethod.card,
                            twoColumns = isWideLayout,
                            onClick = {
                                cardRelayForCheckout = relay?.takeIf { it.peerConnected }
                                pendingCard = true
                            }
                        )
                    }
                    // Same capture rule as card; without a connected peer the Twint cover shows
                    // the QR form and manual confirmation.
                    if (paymentMethods.contains("twint") && methodAllowed(hasActiveRemote, relay, webService, total, "twint")) {
                        TicketCheckoutMethodButton(
                            method = TicketCheckoutMethod.twint,
                            twoColumns = isWideLayout,
                            onClick = {
                                twintRelayForCheckout = relay?.takeIf { it.peerConnected }
                                pendingTwint = true
                            }
                        )
                    }
                    if (paymentMethods.contains("cash") && methodAllowed(hasActiveRemote, relay, webService, total, "cash")) {
                        TicketCheckoutMethodButton(
                            method = TicketCheckoutMethod.cash,
                            twoColumns = isWideLayout,
                            onClick = { pendingCash = true }
                        )
                    }
                    // This button goes through startWertkarteFlow; with photo confirmation off it
                    // books "other" at once and no cover opens.
                    if (paymentMethods.contains("other") && methodAllowed(hasActiveRemote, relay, webService, total, "other")) {
                        TicketCheckoutMethodButton(
                            method = TicketCheckoutMethod.other,
                            twoColumns = isWideLayout,
                            onClick = {
                                startWertkarteFlow(
                                    wertkarteRequiresPhotoConfirmation,
                                    bookSale,
                                    pendingWertkarteSaleKindState,
                                    pendingWertkarteState,
                                    "other"
                                )
                            }
                        )
                    }
                }
            }
        }

        // Cash cover: header and back key only close it; a sale is booked only through
        // CashPaymentView's result.
        FullScreenCover(visible = pendingCash) {
            BackHandler { pendingCash = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    PaymentPageHeader(
                        title = "Cash",
                        onCancel = { pendingCash = false }
                    )

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(20.dp)
                        ) {
                            DetailsSection(
                                header = "CASH TOTAL",
                                footer = null,
                                horizontalPadding = 0.dp,
                                verticalPadding = 0.dp
                            ) {
                                AppKeyValueRow { Text(text = fmt2(total)) }
                            }
                        }

                        // CashPaymentView reports (paid, tip); the cover is closed first, the tip
                        // is ignored, and a result that is not paid just closes.
                        CashPaymentView(targetAmount = total) { paid, _ ->
                            pendingCash = false
                            if (paid) onPaid("cash", total, emptyList())
                        }
                    }
                }
            }
        }

        FullScreenCover(visible = pendingTwint) {
            // A phone captured at the tap charges the total there (kept while the cover slides out);
            // the sale is booked only when it reports the payment.
            if (remember { twintRelayForCheckout != null }) {
                // twintQrPath is passed as twintContent's twintLabel, which becomes the relay's
                // qrPath, or an empty string when null; no tip percent is given.
                twintContent(total, twintQrPath, null, scope, bookSale, twintRelayState, pendingTwintState)
                // Returning here keeps the manual QR form below from also being composed.
                return@FullScreenCover
            }
            BackHandler { pendingTwint = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    PaymentPageHeader(
                        title = "Twint",
                        onCancel = { pendingTwint = false }
                    )
                    // The QR form below receives the total in Rappen via roundToInt; a total that
                    // multiplies to 1789.9999… is shown as 1790, i.e. 17.90.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Paybutton QR for this sale, bound to the remote peer when one was connected.
                        TwintPaybuttonQrForm(
                            qrPath = twintQrPath,
                            saleReferenceKey = saleReferenceKey,
                            amountRappen = (total * 100).roundToInt(),
                            remoteName = twintRelayForCheckout?.terminalDeviceName,
                            deviceMac = null
                        )
                        DetailsSection(
                            header = "TWINT TOTAL",
                            footer = null,
                            modifier = Modifier.fillMaxWidth(),
                            horizontalPadding = 0.dp,
                            verticalPadding = 0.dp
                        ) {
                            AppKeyValueRow { Text(text = fmt2(total)) }
                        }
                        AppPrimaryStackButton(
                            title = "Zurück",
                            onClick = { pendingTwint = false },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                        // The operator's manual confirmation books "twint" for the full total with
                        // no photos.
                        AppPrimaryStackButton(
                            title = "Zahlung bestätigen",
                            onClick = {
                                onPaid("twint", total, emptyList())
                            },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                    }
                }
            }
        }

        FullScreenCover(visible = pendingCard) {
            // As with Twint: the paired phone reads the card; a decline leaves the sale unbooked.
            if (remember { cardRelayForCheckout != null }) {
                // The card relay path mirrors Twint: no tip percent, and the relay state is passed
                // so closeCard can clear it when the charge ends.
                cardContent(total, null, scope, bookSale, cardRelayState, pendingCardState)
                return@FullScreenCover
            }
            BackHandler { pendingCard = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    PaymentPageHeader(
                        title = "Karte",
                        onCancel = { pendingCard = false }
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // (total * 100).roundToInt() rounds to the nearest Rappen; for example,
                        // 12.345 becomes 1234.5 and then 1235.
                        CardTerminalPaymentForm(
                            saleReferenceKey = saleReferenceKey,
                            amountRappen = (total * 100).roundToInt(),
                            remoteName = cardRelayForCheckout?.terminalDeviceName
                        )
                        DetailsSection(
                            header = "KARTE TOTAL",
                            footer = null,
                            modifier = Modifier.fillMaxWidth(),
                            horizontalPadding = 0.dp,
                            verticalPadding = 0.dp
                        ) {
                            AppKeyValueRow { Text(text = fmt2(total)) }
                        }
                        AppPrimaryStackButton(
                            title = "Zurück",
                            onClick = { pendingCard = false },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                        // Manual confirmation books "card" for the full total with no photos, just
                        // like the Twint form.
                        AppPrimaryStackButton(
                            title = "Zahlung bestätigen",
                            onClick = {
                                onPaid("card", total, emptyList())
                            },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                    }
                }
            }
        }

        // The photo, error and camera-request state below are remembered inside the cover, so they
        // last only as long as the cover content stays composed.
        FullScreenCover(visible = pendingWertkarte) {
            // Captured images as byte arrays in capture order; the thumbnails remove entries by
            // their index in this list.
            var capturedCameraImages by remember { mutableStateOf(emptyList<ByteArray>()) }
            var cameraCaptureError by remember { mutableStateOf<String?>(null) }
            // Drives the camera dialog in CameraCaptureHost; both of its callbacks set it back to
            // false, which removes the dialog.
            var cameraRequested by remember { mutableStateOf(false) }
            BackHandler { pendingWertkarte = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    PaymentPageHeader(
                        title = "Wertkarte",
                        onCancel = { pendingWertkarte = false }
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        DetailsSection(
                            header = "HINWEIS",
                            footer = null,
                            modifier = Modifier.fillMaxWidth(),
                            horizontalPadding = 0.dp,
                            verticalPadding = 0.dp
                        ) {
                            AppDetailItem {
                                // The instruction text embeds the total formatted with fmt2.
                                Text(
                                    text = "KARTENZAHLUNG (CUMULUS)\n(1) Bitte Betrag ${fmt2(total)} an der Kasse erfassen.\n(2) Wenn die Zahlung erfolgreich war, diesen Bereich offen lassen.\n(3) Wenn Probleme auftreten (Abstürze etc.), bitte ein Bild des Displays aufnehmen.",
                                    color = Color.Gray,
                                    style = AppFont.caption
                                )
                            }
                        }
                        // The label changes with the photo flag; the tap only requests the camera.
                        AppPrimaryStackButton(
                            title = if (wertkarteRequiresPhotoConfirmation) "Fehlerfoto Hinzufügen" else "Fehlerfoto Hinzufügen (optional)",
                            onClick = {
                                cameraRequested = true
                            },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                        // Counter line appears once at least one photo is attached.
                        if (capturedCameraImages.isNotEmpty()) {
                            AppAttachmentItem(
                                text = "Weiteres Foto hinzufügen (${capturedCameraImages.size})",
                                symbolName = "paperclip"
                            )
                        }
                        // Books with the stored sale kind, the full total and the photos as base64
                        // payloads; with no photos the payload list is empty.
                        AppPrimaryStackButton(
                            title = "Verkauf Buchen (Zahlung bei Kasse bestätigt)",
                            onClick = {
                                onPaid(
                                    pendingWertkarteSaleKind,
                                    total,
                                    buildPaymentPhotoPayloads(capturedCameraImages)
                                )
                            },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                        AppPrimaryStackButton(
                            title = "Zurück",
                            onClick = { pendingWertkarte = false },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                        if (capturedCameraImages.isNotEmpty()) {
                            // Removal builds a new list without element index, so the state write
                            // recomposes; for example, removing index 1 from three photos leaves
                            // the first and third.
                            CameraImageAttachments(
                                images = capturedCameraImages,
                                title = "FOTO-ANHÄNGE"
                            ) { index ->
                                capturedCameraImages = capturedCameraImages.filterIndexed { i, _ -> i != index }
                            }
                        }
                        // The host sits at the end of the column; it shows the last capture error
                        // there and opens the dialog while cameraRequested is true.
                        CameraCaptureHost(
                            requested = cameraRequested,
                            failureMessage = cameraCaptureError,
                            onImageCaptured = { bytes ->
                                capturedCameraImages = capturedCameraImages + bytes
                                cameraCaptureError = null
                                cameraRequested = false
                            },
                            onFailure = { error ->
                                cameraCaptureError = error.message ?: "Kamera konnte nicht geöffnet werden."
                                cameraRequested = false
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun TicketCheckoutMethodButton(
    method: TicketCheckoutMethod,
    twoColumns: Boolean,
    onClick: () -> Unit
) {
    // Integer width math: an 800dp screen gives (800 - 72) / 2 = 364dp per button, and a 601dp
    // screen gives 264dp.
    val buttonWidth = if (twoColumns) ((LocalConfiguration.current.screenWidthDp - 72) / 2).dp else null
    // buttonWidth!! cannot fail here because it is non-null under the same twoColumns condition.
    Button(
        onClick = onClick,
        modifier = (if (twoColumns) Modifier.width(buttonWidth!!) else Modifier.fillMaxWidth())
            .height(76.dp),
        shape = RoundedCornerShape(8.dp),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = methodIconColor(method),
            contentColor = Color.White
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // Icon and button color both come from the per-method tables further down.
        Icon(
            imageVector = methodIcon(method),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.size(10.dp))
        // Title text comes from RecentSaleFormat by the enum name.
        Text(
            methodTitle(method),
            color = Color.White,
            style = AppFont.body.bold(),
            fontFamily = AppFont.fontFamily
        )
    }
}

/**
 * Thin accessors over MutableState.value; a write through them is a normal state write, so Compose
 * recomposes whatever reads the flag.
 */
private fun readCashFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeCashFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTwintFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeTwintFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCardFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeCardFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readWertkarteFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeWertkarteFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Internal, so it is visible elsewhere in the module as well as here.
 */
internal fun readSelectedMethod(state: MutableState<String>): String = state.value
private fun writeSelectedMethod(state: MutableState<String>, value: String) { state.value = value }

/**
 * Socket accessors; writing null is how closeCard and closeTwint drop the captured relay.
 */
private fun readCardSocket(state: MutableState<BarRelaySocket?>): BarRelaySocket? = state.value
private fun readTwintSocket(state: MutableState<BarRelaySocket?>): BarRelaySocket? = state.value
private fun writeCardSocket(state: MutableState<BarRelaySocket?>, value: BarRelaySocket?) { state.value = value }
private fun writeTwintSocket(state: MutableState<BarRelaySocket?>, value: BarRelaySocket?) { state.value = value }

/**
 * Decides whether one payment method's button is shown. cardAvailable is the connected-peer flag
 * and cardTerminal is the relay. Only card has device checks; every method then passes through the
 * event settings.
 */
private fun methodAllowed(
    cardAvailable: Boolean,
    cardTerminal: BarRelaySocket?,
    service: LoginWebSocketService,
    amount: Double,
    method: String,
): Boolean {
    if (method == "card") {
        // A bar relay terminal that reports no card support rules card out; otherwise card
        // needs either the relay terminal or Tap to Pay on this device.
        if (cardAvailable && cardTerminal?.terminalCardCapable == false) return false
        // A connected relay whose card capability is unknown (null) still counts; for example, a
        // peer with null capability on a device without Tap to Pay keeps card available.
        val barRelayCard = cardAvailable && cardTerminal?.terminalCardCapable != false
        // Without a usable relay terminal, card requires Tap to Pay support on this device.
        if (!TapToPayDeviceSupport.getStatus().isSupported && !barRelayCard) return false
    }
    // Missing event settings allow the method; otherwise allowsMethod decides from the method name
    // and amount.
    return service.eventSettings?.allowsMethod(method, amount) ?: true
}

/**
 * Starts the Wertkarte or "other" payment. It stores the method first, then either opens the photo
 * cover or pays right away.
 */
private fun startWertkarteFlow(
    pinEnabled: Boolean,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    selectedMethod: MutableState<String>,
    showWertkarteView: MutableState<Boolean>,
    method: String,
) {
    // Written before either branch, so the cover's booking button or a later readSelectedMethod
    // sees this method.
    writeSelectedMethod(selectedMethod, method)
    if (pinEnabled) {
        writeWertkarteFlag(showWertkarteView, true)
    } else {
        // Paying right away passes tip 0 and no photos; in the checkout this is bookSale, which
        // books the total.
        startPayment(method, 0.0, emptyList())
    }
}

/**
 * Cash payment view whose result closes the cash flag and, if paid, launches startPayment with the
 * reported tip.
 */
@Composable
private fun cashContent(
    amount: Double,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    showCashView: MutableState<Boolean>,
) {
    CashPaymentView(amount) { paid, tipAmount ->
        writeCashFlag(showCashView, false)
        // The booking is launched after the flag write, so the cover is already closing when
        // startPayment runs.
        if (paid) scope.launch { startPayment("cash", tipAmount, emptyList()) }
    }
}

/**
 * Clears both the Twint flag and its captured relay, so the next Twint tap captures afresh.
 */
private fun closeTwint(
    showTwintView: MutableState<Boolean>,
    twintSocket: MutableState<BarRelaySocket?>,
) {
    writeTwintFlag(showTwintView, false)
    writeTwintSocket(twintSocket, null)
}

@Composable
private fun twintContent(
    amount: Double,
    twintLabel: String?,
    tipPercent: String?,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    twintSocket: MutableState<BarRelaySocket?>,
    showTwintView: MutableState<Boolean>,
) {
    // Read once when first composed; closeTwint later nulls the state, but this remembered value
    // keeps the charge view in place while the cover closes.
    val connectedTwint = remember { readTwintSocket(twintSocket) }
    if (connectedTwint != null) {
        // BarRelayChargeView reports only success, so relay Twint always books with tip 0.
        BarRelayChargeView(
            relay = connectedTwint,
            kind = "twint",
            amount = amount,
            qrPath = twintLabel ?: "",
            onDone = { success ->
                closeTwint(
                    showTwintView,
                    twintSocket,
                )
                if (success) scope.launch { startPayment("twint", 0.0, emptyList()) }
            },
        )
    } else {
        // Without a relay, TwintPaymentView reports (paid, tip) and the tip is forwarded to
        // startPayment.
        TwintPaymentView(
            targetAmount = amount,
            qrPath = twintLabel,
            onResult = { paid, tipAmount ->
                closeTwint(showTwintView, twintSocket)
                if (paid) scope.launch { startPayment("twint", tipAmount, emptyList()) }
            },
        )
    }
}

/**
 * Clears both the card flag and its captured relay.
 */
private fun closeCard(
    showCardView: MutableState<Boolean>,
    cardSocket: MutableState<BarRelaySocket?>,
) {
    writeCardFlag(showCardView, false)
    writeCardSocket(cardSocket, null)
}

@Composable
private fun cardContent(
    amount: Double,
    tipPercent: String?,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    cardSocket: MutableState<BarRelaySocket?>,
    showCardView: MutableState<Boolean>,
) {
    // Remembered once, for the same reason as connectedTwint: the branch holds after closeCard
    // nulls the state.
    val connectedCard = remember { readCardSocket(cardSocket) }
    if (connectedCard != null) {
        BarRelayChargeView(
            relay = connectedCard,
            kind = "card",
            amount = amount,
            onDone = { success ->
                closeCard(
                    showCardView,
                    cardSocket,
                )
                if (success) scope.launch { startPayment("card", 0.0, emptyList()) }
            },
        )
    } else {
        // Without a relay, StripeTapToPayView charges on this device and reports (paid, tip).
        StripeTapToPayView(
            amount,
            "Tap to Pay",
            onResult = { paid, tipAmount ->
                closeCard(showCardView, cardSocket)
                if (paid) scope.launch { startPayment("card", tipAmount, emptyList()) }
            },
        )
    }
}

/**
 * Wertkarte payment view with photos; the selected method is read when the result arrives, not
 * when the view is composed.
 */
@Composable
private fun wertkarteContent(
    amount: Double,
    pinEnabled: Boolean,
    scope: CoroutineScope,
    startPayment: (method: String, tipAmount: Double, photos: List<PaymentPhotoPayload>) -> Unit,
    selectedMethod: MutableState<String>,
    showWertkarteView: MutableState<Boolean>,
) {
    // On success the photos from the view are passed on with tip 0; on failure the cover just
    // closes.
    WertkartePaymentView(
        targetAmount = amount,
        requiresPhotoConfirmation = pinEnabled,
        onResult = { success, photos ->
            writeWertkarteFlag(showWertkarteView, false)
            if (success) scope.launch { startPayment(readSelectedMethod(selectedMethod), 0.0, photos) }
        },
    )
}

// MARK: - Parts of the ticket checkout sheets

private fun methodTitle(method: TicketCheckoutMethod): String = RecentSaleFormat.paymentLabel(method.name)

/**
 * Symbol names resolved by symbolVector; the when covers all four enum values.
 */
private fun methodIcon(method: TicketCheckoutMethod): ImageVector = symbolVector(
    when (method) {
        TicketCheckoutMethod.cash -> "banknote"
        TicketCheckoutMethod.card -> "creditcard"
        TicketCheckoutMethod.twint -> "qrcode"
        TicketCheckoutMethod.other -> "wallet.pass"
    }
)

/**
 * Button colors per method: green cash, blue card, purple Twint, gray for other.
 */
private fun methodIconColor(method: TicketCheckoutMethod): Color = when (method) {
    TicketCheckoutMethod.cash -> Color.systemGreen
    TicketCheckoutMethod.card -> Color.systemBlue
    TicketCheckoutMethod.twint -> Color.systemPurple
    TicketCheckoutMethod.other -> Color.systemGray
}

/** A grouped section: caption above its rounded rows, an optional footer below. */
@Composable
private fun DetailsSection(
    header: String,
    footer: String?,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    verticalPadding: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer padding defaults to 16 by 8dp; the checkout covers pass 0dp to sit flush.
    Column(
        modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Header is inset 16dp to line up with the row contents inside the rounded container.
        Text(header, color = Color.secondaryLabel, style = AppFont.footnote, modifier = Modifier.padding(horizontal = 16.dp))
        // Rows are stacked inside one clipped, rounded container.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.secondarySystemGroupedBackground),
            content = content
        )
        // The footer is drawn only when it is non-null.
        footer?.let { Text(it, color = Color.secondaryLabel, style = AppFont.footnote, modifier = Modifier.padding(horizontal = 16.dp)) }
    }
}

@Composable
private fun AppKeyValueRow(content: @Composable RowScope.() -> Unit) {
    // Same 16 by 11dp padding as the Total row in the checkout list.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

@Composable
private fun AppDetailItem(content: @Composable () -> Unit) {
    // Box variant of the key-value row for free-form content such as multi-line text.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp)) { content() }
}

@Composable
private fun AppAttachmentItem(text: String, symbolName: String) {
    // Secondary-colored icon and text line, inset like the section header.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SymbolIcon(symbolName, size = 16.dp, tint = Color.secondaryLabel)
        Text(text, color = Color.secondaryLabel, style = AppFont.subheadline)
    }
}

/** A filled button in the sheet's column, full width or placed by [alignment]. */
@Composable
private fun AppPrimaryStackButton(title: String, onClick: () -> Unit, fullWidth: Boolean = true, alignment: Alignment = Alignment.Center) {
    // The outer Box spans the width so alignment can place a button that is not full width;
    // CenterEnd pushes it right.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = alignment) {
        Button(onClick = onClick, modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier, shape = RoundedCornerShape(10.dp)) {
            Text(title, style = AppFont.headline)
        }
    }
}

/** The event's Twint QR with the amount to enter; names the terminal that shows it too. */
@Composable
private fun TwintPaybuttonQrForm(qrPath: String?, saleReferenceKey: String, amountRappen: Int, remoteName: String?, deviceMac: String?) {
    // This scope is handed to loadTwintQr along with the states it fills.
    val scope = rememberCoroutineScope()
    val image = remember { mutableStateOf<Bitmap?>(null) }
    val svg = remember { mutableStateOf<String?>(null) }
    // Loading starts in Idle; only a Failed state changes the placeholder text.
    val loadState = remember { mutableStateOf<TwintLoadState>(TwintLoadState.Idle) }
    // Keyed on qrPath, so the load runs again when the path changes and is cancelled when the form
    // leaves composition.
    LaunchedEffect(qrPath) { loadTwintQr(qrPath, scope, image, svg, loadState, false) }
    Column(
        Modifier.padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // amountRappen / 100.0 converts back for display; for example, 1790 becomes 17.9 for
        // fmtChf.
        Text(fmtChf(amountRappen / 100.0), color = Color.label, style = AppFont.largeTitle.bold().monospacedDigit())
        Box(Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)).background(Color.White), contentAlignment = Alignment.Center) {
            val bitmap = image.value
            val markup = svg.value
            val failed = loadState.value as? TwintLoadState.Failed
            // A bitmap wins over SVG markup; with neither, a missing path says so, otherwise a
            // failure message shows, and a Failed state with a null message falls back to the
            // loading text.
            when {
                bitmap != null -> Image(bitmap.asImageBitmap(), contentDescription = "TWINT-QR", modifier = Modifier.fillMaxSize())
                markup != null -> TwintSvgView(svgMarkup = markup, modifier = Modifier.fillMaxSize())
                else -> Text(
                    if (qrPath.isNullOrEmpty()) "Kein TWINT-QR hinterlegt." else failed?.message ?: "QR wird geladen …",
                    color = Color.secondaryLabel, style = AppFont.footnote
                )
            }
        }
        // listOfNotNull drops a null deviceMac, so the line is then just the reference.
        Text(listOfNotNull("Referenz $saleReferenceKey", deviceMac).joinToString(" · "), color = Color.secondaryLabel, style = AppFont.caption)
        // The terminal line appears only for a non-empty remote name.
        remoteName?.takeIf { it.isNotEmpty() }?.let { Text("Auch auf dem Terminal $it", color = Color.secondaryLabel, style = AppFont.caption) }
    }
}

/** The amount to charge on the card terminal, with the sale's reference. */
@Composable
private fun CardTerminalPaymentForm(saleReferenceKey: String, amountRappen: Int, remoteName: String?) {
    Column(
        Modifier.padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SymbolIcon("creditcard", size = 56.dp, tint = Color.secondaryLabel)
        // Same Rappen-to-francs display as the Twint form.
        Text(fmtChf(amountRappen / 100.0), color = Color.label, style = AppFont.largeTitle.bold().monospacedDigit())
        Text(
            if (remoteName.isNullOrEmpty()) "Betrag am Kartenterminal einziehen." else "Betrag am Terminal $remoteName einziehen.",
            color = Color.secondaryLabel, style = AppFont.subheadline
        )
        // The reference line is shown so the terminal charge can be matched to this sale.
        Text("Referenz $saleReferenceKey", color = Color.secondaryLabel, style = AppFont.caption)
    }
}

/** Photos (JPEG bytes) as payment photo payloads. */
private fun buildPaymentPhotoPayloads(images: List<ByteArray>): List<PaymentPhotoPayload> =
    images.map { PaymentPhotoPayload(kind = "photo", mime = "image/jpeg", dataBase64 = Base64.encodeToString(it, Base64.NO_WRAP)) }

/** The attached photos as thumbnails; tapping one removes it. */
@Composable
private fun CameraImageAttachments(images: List<ByteArray>, title: String, onRemove: (Int) -> Unit) {
    // Sections default to 16 by 8dp padding here, unlike the checkout's flush sections.
    DetailsSection(header = title, footer = "Tippen entfernt ein Foto.", modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each decode is remembered per byte array; a null decode leaves an empty tile that
            // still removes its photo on tap.
            images.forEachIndexed { index, bytes ->
                val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color.secondarySystemBackground).clickable { onRemove(index) }) {
                    // Image is drawn only when decoding succeeded.
                    bitmap?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize()) }
                }
            }
        }
    }
}

/** Opens the camera while [requested]; a photo comes back as JPEG bytes, a cancelled one as a failure. */
@Composable
private fun CameraCaptureHost(
    requested: Boolean,
    failureMessage: String?,
    onImageCaptured: (ByteArray) -> Unit,
    onFailure: (Exception) -> Unit,
) {
    // The last failure text stays visible even when no capture is requested, until a successful
    // capture clears it.
    failureMessage?.let { Text(it, color = Color.systemOrange, style = AppFont.footnote) }
    // Nothing else is composed unless a capture is requested.
    if (!requested) return
    // Dismissing the dialog counts as a failure with the same message as an empty capture.
    Dialog(onDismissRequest = { onFailure(Exception("Kein Foto aufgenommen.")) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The captured bitmap is turned into base64 by WertkartePhoto and decoded back to bytes; a
        // null bitmap or null base64 reports failure.
        WertkarteSingleCaptureView("Foto") { bitmap ->
            val base64 = bitmap?.let { WertkartePhoto.base64(it) }
            if (base64 != null) onImageCaptured(Base64.decode(base64, Base64.NO_WRAP)) else onFailure(Exception("Kein Foto aufgenommen."))
        }
    }
}
