/*
 * Four modal gate overlays (table occupied, possible duplicate, tab or pay now, written to table)
 * each build their German message from their parameters and hand a title, icon and stack of
 * buttons to GateDialog. GateDialog draws a dimmed full-screen backdrop that swallows taps, with a
 * centered card on top. GateButton renders each action in one of three styles. Each overlay
 * registers a BackHandler that calls its cancel or done callback. The caller decides when an
 * overlay is shown and what each callback does next.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.tertiarySystemBackground
import ch.dranera.taporder.core.weight

/**
 * Modale Overlays für Tisch-Wege: keine System-Dialoge, sondern eine
 * Mini-Karte mit abgedunkeltem Hintergrund und Aktions-Buttons.
 *
 * Tipps neben die Karte werden abgefangen; die System-Rückgabetaste löst
 * jeweils die Abbrechen- bzw. Weiter-Aktion aus.
 */

// MARK: - Belegt-Vorwache

/**
 * Tisch gewählt, aber dort ist noch eine Bestellung unbezahlt: frühere
 * Bestellung bezahlen, Bestellungen öffnen oder abbrechen.
 */
@Composable
fun TableGateBlockedOverlay(
    order: ServerOrderModel,
    tableDisplay: String,
    onPayNow: () -> Unit,
    onOpenOrders: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The system back gesture calls the same onCancel as the Abbrechen button, and it only does so
    // while this overlay is in composition.
    BackHandler(onBack = onCancel)
    // Hinweis, wer gerade kassiert – nur wenn der Anspruch nicht veraltet ist.
    val claimHint = order.payment.claimedByName
        ?.takeIf { !order.payment.claimIsStale }
        ?.let { "\n$it kassiert dort gerade." } ?: ""
    // claimHint is empty when claimedByName is null or claimIsStale is true; with a fresh claim it
    // adds a second line naming who is collecting payment.
    GateDialog(
        icon = "lock.fill",
        iconColor = Color.systemOrange,
        title = "Tisch belegt",
        text = "An Tisch $tableDisplay ist Bestellung #${order.id} noch unbezahlt. Sie muss zuerst abgeschlossen werden.$claimHint",
        modifier = modifier,
    ) {
        // Buttons appear top to bottom in call order, so the primary payment action sits directly
        // under the text.
        GateButton("Frühere Bestellung jetzt bezahlen", "creditcard.fill", GateButtonStyle.primary, onPayNow)
        GateButton("Bestellungen öffnen", "list.bullet.rectangle", GateButtonStyle.secondary, onOpenOrders)
        GateButton("Abbrechen", null, GateButtonStyle.quiet, onCancel)
    }
}

// MARK: - Duplikatwarnung

/**
 * Warnung statt Hürde — das Personal entscheidet selbst, ob die neue
 * Bestellung echt neu oder eine verdächtige Doppelte ist.
 */
@Composable
fun DuplicateOrderOverlay(
    message: String,
    onOrderAnyway: () -> Unit,
    onShowExisting: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Back here counts as cancelling, not as ordering anyway.
    BackHandler(onBack = onCancel)
    // The message is shown exactly as the caller formatted it; this overlay adds no data of its
    // own.
    GateDialog(
        icon = "exclamationmark.triangle.fill",
        iconColor = Color.systemOrange,
        title = "Vielleicht schon bestellt",
        text = message,
        modifier = modifier,
    ) {
        // Ordering anyway is the primary, highlighted action, so the warning never blocks the
        // order.
        GateButton("Trotzdem bestellen", "paperplane.fill", GateButtonStyle.primary, onOrderAnyway)
        GateButton("Bestehende ansehen", "list.bullet.rectangle", GateButtonStyle.secondary, onShowExisting)
        GateButton("Abbrechen", null, GateButtonStyle.quiet, onCancel)
    }
}

// MARK: - Tisch-Weg-Wahl

/** Bestellung auf den Tisch (bezahlt später zusammen) oder jetzt bezahlen. */
@Composable
fun TableTabChoiceOverlay(
    tableDisplay: String,
    cartTotal: Double,
    openAmount: Double?,
    openOrderCount: Int,
    onWriteToTable: () -> Unit,
    onPayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Back dismisses via onCancel and writes nothing to the table.
    BackHandler(onBack = onCancel)
    // Offenes Tisch-Total nur anzeigen, wenn dort tatsächlich offene
    // Bestellungen gemeldet werden.
    val tabInfo = if (openAmount != null && openOrderCount > 0) {
        // The noun follows the count: 1 gives "1 offene Bestellung" and 3 gives "3 offene
        // Bestellungen". A null openAmount or a count of 0 leaves tabInfo empty.
        val count = if (openOrderCount == 1) "1 offene Bestellung" else "$openOrderCount offene Bestellungen"
        "\n\nAuf Tisch $tableDisplay stehen bereits $count (CHF ${openAmount.fmt2()})."
    } else ""
    // The cart total always appears, and the existing table total is appended only when tabInfo is
    // non-empty.
    GateDialog(
        icon = "tablecells",
        iconColor = Color.accentColor,
        title = "Tisch $tableDisplay",
        text = "Diese Bestellung (CHF ${cartTotal.fmt2()}) auf den Tisch schreiben und später alles zusammen bezahlen – oder nur diese Bestellung jetzt kassieren.$tabInfo",
        modifier = modifier,
    ) {
        GateButton("Auf Tisch $tableDisplay schreiben", "pencil", GateButtonStyle.primary, onWriteToTable)
        GateButton("Jetzt bezahlen", "creditcard.fill", GateButtonStyle.secondary, onPayNow)
        GateButton("Abbrechen", null, GateButtonStyle.quiet, onCancel)
    }
}

// MARK: - Bestätigung „auf den Tisch geschrieben"

/**
 * Quittung nach dem Schreiben auf den Tisch, auch wenn die Bestellung offline
 * vorgemerkt wurde. [onOpenTables] blendet optional einen Button zur
 * Tischübersicht ein.
 */
@Composable
fun TableWrittenOverlay(
    tableDisplay: String,
    orderId: Int,
    openAmount: Double,
    queuedOffline: Boolean,
    onDone: () -> Unit,
    onOpenTables: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Back acts like Weiter, because the order is already written and there is nothing to cancel.
    BackHandler(onBack = onDone)
    // The offline text ignores orderId and openAmount, since neither is known until the server has
    // accepted the order.
    val text = if (queuedOffline) {
        "Keine Verbindung – die Bestellung wird gesendet, sobald der Server wieder erreichbar ist. Bezahlt wird später zusammen über «Tische»."
    } else {
        // An orderId of 0 or below omits the prefix; orderId 57 gives "Bestellung #57 ist
        // aufgenommen. ".
        val prefix = if (orderId > 0) "Bestellung #$orderId ist aufgenommen. " else ""
        "${prefix}Offen auf Tisch $tableDisplay: CHF ${openAmount.fmt2()}.\nBezahlt wird später zusammen über «Tische»."
    }
    // Icon and tint switch together: an orange tray for queued orders and a green seal for
    // confirmed ones.
    GateDialog(
        icon = if (queuedOffline) "tray.full" else "checkmark.seal.fill",
        iconColor = if (queuedOffline) Color.systemOrange else Color.systemGreen,
        title = "Auf Tisch $tableDisplay geschrieben",
        text = text,
        modifier = modifier,
    ) {
        GateButton("Weiter", null, GateButtonStyle.primary, onDone)
        // Without onOpenTables the card shows only the Weiter button.
        if (onOpenTables != null) {
            GateButton("Tische öffnen", "tablecells", GateButtonStyle.secondary, onOpenTables)
        }
    }
}

// MARK: - Gemeinsame Bausteine

/**
 * Modale Mini-Karte: abgedunkelter Hintergrund, der alle Tipps abfängt, und
 * eine zentrierte Karte mit Symbol, Titel, Text und Buttons.
 */
@Composable
internal fun GateDialog(
    icon: String,
    iconColor: Color,
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    buttons: @Composable ColumnScope.() -> Unit,
) {
    // One shape is shared by shadow, clip and background, so the shadow outline matches the
    // rounded card.
    val shape = RoundedCornerShape(22.dp)
    // Fängt alle Tipps ab, schließt nie.
    val blockingInteraction = remember { MutableInteractionSource() }
    // The Box fills the screen with 45 % black. Its clickable has an empty handler and no
    // indication, so taps outside the card are consumed without a ripple and never reach the
    // content underneath.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = blockingInteraction,
                indication = null,
            ) { /* modal: nichts darunter erreichbar */ },
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. Padding before widthIn keeps a 24 dp margin, and the width
        // is capped at 420 dp. Shadow comes before clip so the shadow isn't clipped away, and
        // background after clip gets the rounded corners. The final padding insets the content by
        // 22 dp.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .shadow(elevation = 24.dp, shape = shape, ambientColor = Color.Black.copy(alpha = 0.25f), spotColor = Color.Black.copy(alpha = 0.25f))
                .clip(shape)
                .background(Color.secondarySystemBackground)
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SymbolIcon(icon, tint = iconColor, size = 34.dp)
            Text(title, style = weight(AppFont.title3, FontWeight.Bold), color = Color.label, textAlign = TextAlign.Center)
            Text(text, style = AppFont.subheadline, color = Color.secondaryLabel, textAlign = TextAlign.Center)
            // Buttons get their own column with tighter 10 dp spacing and 4 dp extra above,
            // separating them from the text.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                buttons()
            }
        }
    }
}

/** Volle Breite, zentriert, mit Haptik beim Tippen. */
@Composable
fun GateButton(title: String, systemImage: String?, style: GateButtonStyle, action: () -> Unit) {
    // Each style picks a fill: accent for primary, tertiary background for secondary, and
    // translucent gray for quiet.
    val background = when (style) {
        GateButtonStyle.primary -> Color.accentColor
        GateButtonStyle.secondary -> Color.tertiarySystemBackground
        GateButtonStyle.quiet -> Color.systemGray.copy(alpha = 0.18f)
    }
    // Only primary uses white text on the accent fill; the other styles use the label color.
    val foreground = if (style == GateButtonStyle.primary) Color.White else Color.label
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(background)
            .clickable(interactionSource = interaction, indication = null) {
                // The haptic fires before the action runs, so the feedback happens even if the
                // action removes this overlay.
                Haptics.light()
                action()
            }
            .padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
    ) {
        // With a null systemImage only the text is shown, still centered by the row arrangement.
        systemImage?.let { SymbolIcon(it, tint = foreground, size = 17.dp) }
        // Eine zu lange Beschriftung schrumpft, statt umzubrechen.
        ShrinkToFitText(title, weight(AppFont.subheadline, FontWeight.SemiBold), foreground, 0.8f)
    }
}
