package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGroupedBackground
import kotlin.math.roundToInt

/**
 * Banknote values in whole currency units, smallest first.
 */
private val cashPaymentAllBills = listOf(10, 20, 50, 100, 200)

/**
 * Coin values as fractions of a unit. 0.05 is the smallest step.
 */
private val cashPaymentAllCoins = listOf(0.05, 0.10, 0.20, 0.50, 1.00, 2.00, 5.00)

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
    val webService = LocalLoginService.current
    SecureScreen()
    // The key depends only on eventId, so every card and Twint sale of one event shares it. With
    // the default eventId of 0 it is "abendkasse-0".
    val saleReferenceKey = "abendkasse-$eventId"

    // At 600dp or more, method buttons get a fixed half-width instead of the full width.
    val isWideLayout = LocalConfiguration.current.screenWidthDp >= 600
    val scope = rememberCoroutineScope()
    var pendingCash by remember { mutableStateOf(false) }
    var pendingTwint by remember { mutableStateOf(false) }
    var pendingCard by remember { mutableStateOf(false) }
    var pendingWertkarte by remember { mutableStateOf(false) }
    // This is the method string the Wertkarte sheet passes to onPaid. It starts as "other" and is
    // replaced by whatever startWertkarteFlow sets before opening the sheet.
    var pendingWertkarteSaleKind by remember { mutableStateOf("other") }
    var cardRelayForCheckout by remember { mutableStateOf<BarRelaySocket?>(null) }
    var twintRelayForCheckout by remember { mutableStateOf<BarRelaySocket?>(null) }
    // The prices are summed as Double. The exact total is kept for onPaid and display, and it is
    // rounded only where whole Rappen are needed.
    val total = selections.sumOf { it.price }
    // This is re-read on every recomposition and feeds methodAllowed, so the set of visible
    // buttons can change while the screen is open.
    val hasActiveRemote = relay?.peerConnected == true

    // This handler applies while no sheet is up. Each sheet below registers its own BackHandler
    // later in composition, so while a sheet is shown, back closes only that sheet and does not
    // cancel the checkout.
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
                Text(
                    text = "Zurück",
                    color = Color.White,
                    style = AppFont.body,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onCancel() }
                )
                // Equal-weight spacers on both sides of the title split the free width evenly. The
                // fixed spacer after them offsets the back label.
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
                        // The total is shown with two decimals and digits of equal width, so the
                        // amount does not shift in width as it changes.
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
                // With no configured methods, a cash button is the sole fallback, and
                // methodAllowed is not consulted for it. With a non-empty list, each method needs
                // both to be listed and to pass methodAllowed, and the buttons appear in the fixed
                // order card, Twint, cash, other.
                if (paymentMethods.isEmpty()) {
                    TicketCheckoutMethodButton(
                        method = TicketCheckoutMethod.cash,
                        twoColumns = isWideLayout,
                        onClick = { pendingCash = true }
                    )
                } else {
                    if (paymentMethods.contains("card") && methodAllowed(hasActiveRemote, relay, webService, total, "card")) {
                        TicketCheckoutMethodButton(
                            method = TicketCheckoutMethod.card,
                            twoColumns = isWideLayout,
                            onClick = {
                                cardRelayForCheckout = relay?.takeIf { it.peerConnected }
                                pendingCard = true
                            }
                        )
                    }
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
                    if (paymentMethods.contains("other") && methodAllowed(hasActiveRemote, relay, webService, total, "other")) {
                        TicketCheckoutMethodButton(
                            method = TicketCheckoutMethod.other,
                            twoColumns = isWideLayout,
                            onClick = {
                                startWertkarteFlow(
                                    wertkarteRequiresPhotoConfirmation,
                                    onPaid,
                                    { pendingWertkarteSaleKind = it },
                                    { pendingWertkarte = it },
                                    "other"
                                )
                            }
                        )
                    }
                }
            }
        }

        FullScreenCover(visible = pendingCash) {
            BackHandler { pendingCash = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    ModalSheetHeader(
                        title = "Cash",
                        onCancel = { pendingCash = false }
                    )

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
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

                        // The sheet header already offers cancel, so the calculator's own cancel
                        // button is hidden. The sale is always reported with the full total and no
                        // photos, not with the amount tendered.
                        CashPaymentCalculator(
                            total = total,
                            onCancel = { pendingCash = false },
                            onCashConfirmed = { pendingCash = false },
                            onPaymentSubmitted = {
                                onPaid("cash", total, emptyList())
                            },
                            hideCancelButton = true,
                            modifier = Modifier.padding(bottom = 24.dp)
                        )
                    }
                }
            }
        }

        FullScreenCover(visible = pendingTwint) {
            BackHandler { pendingTwint = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    ModalSheetHeader(
                        title = "Twint",
                        onCancel = { pendingTwint = false }
                    )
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
                            remoteName = twintRelayForCheckout?.remoteName,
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
                        // Confirmation is manual. This tap alone reports the Twint payment with
                        // the full total and no photos.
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
            BackHandler { pendingCard = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    ModalSheetHeader(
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
                        CardTerminalPaymentForm(
                            saleReferenceKey = saleReferenceKey,
                            amountRappen = (total * 100).roundToInt(),
                            remoteName = cardRelayForCheckout?.remoteName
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
                        // As with Twint, the card sale is reported on the operator's tap with the
                        // full total and no photos.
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

        FullScreenCover(visible = pendingWertkarte) {
            // Photo and camera state is remembered inside the Wertkarte cover, separately from the
            // checkout state above.
            var capturedCameraImages by remember { mutableStateOf(emptyList<ByteArray>()) }
            var cameraCaptureError by remember { mutableStateOf<String?>(null) }
            var cameraRequested by remember { mutableStateOf(false) }
            BackHandler { pendingWertkarte = false }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.systemBackground),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    ModalSheetHeader(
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
                                Text(
                                    text = "KARTENZAHLUNG (CUMULUS)\n(1) Bitte Betrag ${fmt2(total)} an der Kasse erfassen.\n(2) Wenn die Zahlung erfolgreich war, diesen Bereich offen lassen.\n(3) Wenn Probleme auftreten (Abstürze etc.), bitte ein Bild des Displays aufnehmen.",
                                    color = Color.Gray,
                                    style = AppFont.caption
                                )
                            }
                        }
                        // The label marks the photo as optional unless photo confirmation is
                        // required. The button itself only requests the camera.
                        AppPrimaryStackButton(
                            title = if (wertkarteRequiresPhotoConfirmation) "Fehlerfoto Hinzufügen" else "Fehlerfoto Hinzufügen (optional)",
                            onClick = {
                                cameraRequested = true
                            },
                            fullWidth = false,
                            alignment = Alignment.CenterEnd
                        )
                        // The count shows how many photos are currently attached and drops when
                        // one is removed below.
                        if (capturedCameraImages.isNotEmpty()) {
                            AppAttachmentItem(
                                text = "Weiteres Foto hinzufügen (${capturedCameraImages.size})",
                                symbolName = "paperclip"
                            )
                        }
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
                            CameraImageAttachments(
                                images = capturedCameraImages,
                                title = "FOTO-ANHÄNGE"
                            ) { index ->
                                capturedCameraImages = capturedCameraImages.filterIndexed { i, _ -> i != index }
                            }
                        }
                        // The host is driven by cameraRequested. Both callbacks reset it to false
                        // so the next tap on the photo button can request the camera again. A
                        // successful capture also clears any earlier error message.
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
    // Two-column width is half the screen width minus 72dp, using integer division. On an 800dp
    // screen that is (800 - 72) / 2 = 364dp, and on 601dp it is 529 / 2 = 264dp, with the odd dp
    // dropped. buttonWidth is non-null exactly when twoColumns is true, so the !! below only runs
    // in that case.
    val buttonWidth = if (twoColumns) ((LocalConfiguration.current.screenWidthDp - 72) / 2).dp else null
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
        Icon(
            imageVector = methodIcon(method),
            contentDescription = null,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.size(10.dp))
        Text(
            methodTitle(method),
            color = Color.White,
            style = AppFont.body.bold(),
            fontFamily = AppFont.fontFamily
        )
    }
}
