package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.pressable

/** Banner text while offline, or while queued offline orders are being sent. */
fun menuOrderBannerText(loginWebSocketService: LoginWebSocketService): String {
    val pendingOfflineCount = loginWebSocketService.pendingOfflineCount
    // Any state other than Connected counts as offline, including states between connecting and
    // connected.
    if (loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        val connectionLostMessage = loginWebSocketService.connectionLostMessage
            ?: "Keine Server-Verbindung. Bestellungen werden lokal gespeichert."
        // The waiting count is appended only when it is above zero.
        return if (pendingOfflineCount > 0) "$connectionLostMessage ($pendingOfflineCount wartend)"
        else connectionLostMessage
    }
    // Reached only while connected, so this line reports queued orders being sent. A count of 1
    // gives "1 Bestellung …" and 2 gives "2 Bestellungen …".
    return "$pendingOfflineCount Bestellung${if (pendingOfflineCount == 1) "" else "en"} wird gesendet \u2026"
}

/**
 * Top bar of the menu order screen: tappable table label in the centre, sidebar button
 * on the left and the next button on the right.
 */
@Composable
fun MenuOrderTopBar(
    tableDisplay: String,
    nextEnabled: Boolean,
    onOpenTablePicker: () -> Unit,
    onOpenSidebar: () -> Unit,
    onNext: () -> Unit,
) {
    // The background comes before the status-bar padding, so the panel colour also fills the area
    // under the status bar. The 44 dp height applies only to the content inside the padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.appPanelBackground)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(vertical = 8.dp)
            .height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .pressable()
                .clickable(interactionSource = interactionSource, indication = null) { onOpenTablePicker() },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (tableDisplay.isEmpty()) "Tischnummer" else "Tisch $tableDisplay",
                color = Color.White,
                style = AppFont.headline,
            )
        }
        // Because this row is a separate child of the Box, the table label stays centred no matter
        // how wide the side buttons are.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val menuSourceInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .pressable()
                    .clickable(interactionSource = menuSourceInteraction, indication = null) { onOpenSidebar() },
                contentAlignment = Alignment.Center,
            ) {
                SFLineThreeHorizontalIcon(22.dp, Color.White)
            }
            // The spacer pushes the next button to the right edge.
            Spacer(Modifier.weight(1f))
            AppBarNextButton(nextEnabled, onNext)
        }
    }
}
