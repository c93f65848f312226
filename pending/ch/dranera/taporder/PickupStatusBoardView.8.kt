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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground

/**
 * Aztec-Payload für den Abholstatus-Bildschirm, gebaut von [PickupStatusPairing].
 */
fun pickupStatusAztecPayload(eventId: Int, pairingId: String, secret: String): String =
    PickupStatusPairing.codePayload(eventId, pairingId, secret)

/**
 * Einrichtung eines Abholstatus-Bildschirms dieses Events: Geräteliste,
 * Browser-Schalter und der Code für Browser oder App.
 */
@Composable
fun PickupStatusSettingsView(
    eventId: Int,
    relay: DisplayRelaySocket,
    browserEnabled: MutableState<Boolean>,
    pairingId: String,
    secret: String,
    onClose: () -> Unit,
) {
    // The system back gesture closes the view through the same onClose as the header.
    BackHandler(onBack = onClose)
    // This screen shows the pairing secret, both as a link and inside the codes.
    SecureScreen()

    // The link carries the pairing id and secret as query parameters, so it opens the status page
    // without the app. It is only displayed while the browser toggle is on.
    val statusUrl = "https://app.pickup-board.example/status.php?p=$pairingId&s=$secret"
    // Der Payload hängt nur von Event und Pairing ab.
    val aztecPayload = remember(eventId, pairingId, secret) {
        pickupStatusAztecPayload(eventId, pairingId, secret)
    }
    // Screens at least 600 dp wide get a 240 dp code, narrower ones 180 dp.
    val qrSize = (if (LocalConfiguration.current.screenWidthDp >= 600) 240 else 180).dp

    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()) {
            SidebarPageHeader("Statusbildschirm", onClose)
        }
        // weight(1f) gives the scrolling content only the height below the header, so the header
        // stays fixed.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(20.dp),
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState()).padding(18.dp).navigationBarsPadding(),
        ) {
            DisplayDevicesSection(relay, "Bildschirm", "Bildschirme")
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color.secondarySystemBackground).padding(horizontal = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DisplayBrowserToggleRow(browserEnabled,
                    "Zeigt einen QR-Code, mit dem fast jedes Gerät – auch ein Fernseher oder " +
                        "Smart-TV – den Bestellstatus im Browser öffnen kann – ohne App.")
            }
            // browserEnabled is shared state that the toggle row above changes. Flipping it swaps
            // which card is shown: the browser link code or the app code, never both.
            if (browserEnabled.value) {
                DisplayBrowserCodeCard(
                    url = statusUrl,
                    qrSize = qrSize,
                    footnote = "QR-Code scannen oder den Link auf dem Fernseher, " +
                        "Smart-TV-Browser oder einem Tablet ohne App öffnen. Auch die App erkennt " +
                        "diesen Code.",
                    loadLastOnTap = true,
                )
            } else {
                // App: Code mit dem Aztec-Payload.
                DisplayAppCodeCard(qrPayload = aztecPayload, qrSize = qrSize)
            }
            PairingProtectionSection()
        }
    }
}
