package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.systemGroupedBackground

// Detail screen for one order: its cards, the support-question sheet and the full-screen TWINT QR view.
@Composable
fun OrderDetailView(
    order: ServerOrderModel,
    onClose: () -> Unit,
    onResumePayment: (() -> Unit)? = null,
    onShowReceipt: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onStorno: (() -> Unit)? = null,
) {
    val service = LocalLoginService.current
    val config = LocalConfiguration.current
    // Screens 600dp wide or wider use the larger tablet QR ratio and height.
    val isTablet = config.screenWidthDp >= 600
    val rueckfrageState = remember { mutableStateOf(false) }
    var rueckfrageOffen by rueckfrageState
    val qrVollbildState = remember { mutableStateOf(false) }
    var qrVollbild by qrVollbildState
    // Prefer the live copy from the service's order list so sums and the TWINT card follow
    // payments made while this screen is open; the passed-in order is only the fallback when the
    // list no longer holds it.
    val aktuell = service.orders.firstOrNull { it.id == order.id } ?: order
    val anzahl = aktuell.items.sumOf { it.quantity }
    val bezahlt = aktuell.items.sumOf { it.paidQuantity }
    val betragBezahlt = aktuell.items.sumOf { it.paidQuantity * it.itemPrice }
    // Clamped per item so an overpaid line never lowers the open amount, e.g. quantity 2, paid 3,
    // price 5 adds 0 instead of -5.
    val betragOffen = aktuell.items.sumOf { maxOf(0, it.quantity - it.paidQuantity) * it.itemPrice }
    // A blank or whitespace-only path counts as no QR.
    val twintQrPath = service.eventSettings?.twintQrPath?.trim()?.takeIf { it.isNotEmpty() }
    // TWINT needs all three: the order is unpaid, the event offers "twint", and a QR path exists.
    val zeigeTwint = aktuell.isUnpaid() && service.eventSettings?.paymentMethods?.contains("twint") == true && twintQrPath != null
    val zahlungsdetails = PaymentDetailsText.summary(aktuell)
    val verfuegbar = kotlin.math.min(config.screenWidthDp, config.screenHeightDp).toFloat()
    // On a 360×800 phone this gives 360 × 0.62 = 223.2; with the 300 cap below the QR stays at
    // 223.2dp.
    val qrBreite = if (isTablet) verfuegbar * 0.42f else verfuegbar * 0.62f
    val qrHoehe = if (isTablet) 360f else 300f
    val maxQr = kotlin.math.min(qrBreite, qrHoehe).dp
    BackHandler { onClose() }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.systemGroupedBackground),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.appPanelBackground)
                    .statusBarsPadding(),
            ) {
                SidebarPageHeader(
                    title = "Bestellung #${order.id}",
                    onClose = onClose,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 680.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    orderDetailViewKopfKarte(aktuell, service)
                    orderDetailViewPositionenKarte(aktuell, anzahl)
                    orderDetailViewSummenKarte(aktuell, bezahlt, anzahl, betragBezahlt, betragOffen)
                    OrderPaymentDetailsCard(zahlungsdetails)
                    orderDetailViewRueckfrageKarte(rueckfrageState)

                    // The null check is repeated because zeigeTwint does not smart-cast
                    // twintQrPath to non-null.
                    if (zeigeTwint && twintQrPath != null) {
                        orderDetailViewTwintKarte(maxQr, betragOffen, qrVollbildState, twintQrPath)
                    }
                    orderDetailViewAktionen(onResumePayment, aktuell, bezahlt, onShowReceipt, onEdit, onStorno)
                }
            }
        }

        AppSheet(
            visible = rueckfrageOffen,
            onDismiss = { rueckfrageOffen = false },
        ) {
            NewSupportTicketSheet(
                title = "Rückfrage zu Bestellung #${aktuell.id}",
                initialMessage = orderDetailViewRueckfrageVorlage(aktuell, betragOffen),
                onDismiss = { rueckfrageOffen = false },
            )
        }

        FullScreenCover(
            visible = qrVollbild && zeigeTwint,
        ) {
            QRCodeFullScreenView(
                eventUrl = twintQrPath.orEmpty(),
                qrCodeUrl = null,
                title = "TWINT-Zahlung",
                subtitle = fmtPrice(betragOffen),
                onDismiss = { qrVollbild = false },
                isTwintPayment = true,
                paymentAmount = betragOffen,
            )
        }

        // Keyed on the unpaid flag, so this reruns whenever the order turns paid and closes a QR
        // view that is still open.
        LaunchedEffect(aktuell.isUnpaid()) {
            if (!aktuell.isUnpaid()) {
                qrVollbild = false
            }
        }
    }
}
