package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.weight
import kotlin.math.roundToInt

/**
 * Result of a ticket scan over the scanner: one card per ticket of the group, the primary ticket
 * first. Sideways swipes browse the cards; swiping up (or "Einlösen") redeems the group, swiping
 * down (or "Schliessen") closes the result ([TicketDragHandler]). A ticket of another performance
 * can only be closed. With a room plan, "Saalplan" shows the seats ([TicketSeatPlanSheet]).
 */
@Composable
fun TicketScanResultOverlay(
    ticket: ScannedTicket,
    selectedPerformanceId: Int?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val style = TicketScanResultOverlayStyle
    val members = remember(ticket) { style.orderedMembers(ticket) }
    val mismatch = style.performanceMismatch(ticket, selectedPerformanceId)
    val canRedeem = !mismatch && ticket.redeemableTokens.isNotEmpty()
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val dragX = remember(ticket) { Animatable(0f) }
    val dragY = remember(ticket) { Animatable(0f) }
    val index = remember(ticket) { mutableStateOf(0) }
    val axis = remember(ticket) { mutableStateOf<DragAxis?>(null) }
    val resolved = remember(ticket) { mutableStateOf(false) }
    val currentOnConfirm = rememberUpdatedState(onConfirm)
    val currentOnCancel = rememberUpdatedState(onCancel)
    // Without redeemable tickets an upward swipe closes as well.
    val confirmOrClose = rememberUpdatedState(if (canRedeem) onConfirm else onCancel)
    val showSeatPlan = remember(ticket) { mutableStateOf(false) }
    val plan = ticket.roomPlan
    if (showSeatPlan.value && plan != null) {
        val primary = style.primaryMember(ticket)
        TicketSeatPlanSheet(
            plan = plan,
            primarySeatID = primary?.seatUID ?: ticket.seatUID,
            allSeatIDs = style.alleSitzIDs(ticket),
            seatLabel = primary?.seatLabel.orEmpty(),
            tableNumber = primary?.tableNumber,
            subtitle = style.sitzBeschriftung(ticket),
            onClose = { showSeatPlan.value = false },
        )
        return
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))) {
        val hPx = constraints.maxHeight.toFloat()
        val cardWidth = maxWidth - 48.dp
        val stepPx = with(density) { (cardWidth + 12.dp).toPx() }
        val handler = remember(ticket, hPx, stepPx, mismatch) {
            TicketDragHandler(
                performanceMismatch = mismatch, density = density, exitDistance = hPx, scope = scope, style = style,
                hThreshold = stepPx * 0.25f, ms = members, stepPx = stepPx, vThreshold = with(density) { 110.dp.toPx() },
                hPx = hPx, resolved = resolved, dragY = dragY, currentOnCancel = currentOnCancel, axis = axis,
                index = index, dragX = dragX, ticket = ticket, currentOnConfirm = confirmOrClose,
            )
        }
        Column(
            Modifier.fillMaxSize().pointerInput(handler, handler).padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // The track: card i sits at i steps; the current index and the drag move it together.
            Box(Modifier.fillMaxWidth().offset { IntOffset(0, dragY.value.roundToInt()) }) {
                members.forEachIndexed { i, member ->
                    Box(
                        Modifier.padding(horizontal = 24.dp).width(cardWidth).offset {
                            IntOffset(((i - index.value) * stepPx + dragX.value).roundToInt(), 0)
                        },
                    ) { TicketResultCard(ticket, member, mismatch) }
                }
            }
            if (members.size > 1) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)) {
                    members.indices.forEach { i ->
                        Box(Modifier.size(7.dp).clip(CircleShape).background(if (i == index.value) Color.White else Color.White.copy(alpha = 0.4f)))
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (style.hatSaalplan(ticket)) ResultButton("Saalplan", Color.systemBlue, Modifier.weight(1f)) { showSeatPlan.value = true }
                ResultButton("Schliessen", Color.systemGray, Modifier.weight(1f)) { if (!resolved.value) { resolved.value = true; onCancel() } }
                if (canRedeem) {
                    val title = if (ticket.redeemableTokens.size > 1) "${ticket.redeemableTokens.size} Tickets einlösen" else "Einlösen"
                    ResultButton(title, style.cValid, Modifier.weight(1f)) { if (!resolved.value) { resolved.value = true; onConfirm() } }
                }
            }
            Text(
                if (canRedeem) "Nach oben wischen zum Einlösen, nach unten zum Schliessen" else "Wischen zum Schliessen",
                color = Color.White.copy(alpha = 0.8f), style = AppFont.footnote,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            )
        }
    }
}

/** One ticket of the group: standing, holder, variant, seat, price, performance and validity. */
@Composable
private fun TicketResultCard(ticket: ScannedTicket, member: GroupedTicket, mismatch: Boolean) {
    val style = TicketScanResultOverlayStyle
    val standing = if (ticket.isWalletCard) ScannedTicket.Standing.valid else style.standing(member)
    val accent = if (mismatch) style.cScanned else style.color(standing)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.systemBackground),
    ) {
        Row(
            Modifier.fillMaxWidth().background(accent).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SymbolIcon(if (mismatch) "exclamationmark.triangle.fill" else style.icon(standing), size = 26.dp, tint = Color.White)
            Text(
                when {
                    ticket.isWalletCard -> "Wertkarte"
                    mismatch -> "Andere Aufführung"
                    else -> style.title(standing)
                },
                color = Color.White, style = AppFont.title3.weight(FontWeight.Bold),
            )
        }
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (ticket.isWalletCard) {
                Text(ticket.walletCode.orEmpty(), color = Color.label, style = AppFont.headline)
                return@Column
            }
            val name = member.fullName.ifEmpty { "${ticket.firstName} ${ticket.lastName}".trim() }
            if (name.isNotEmpty()) Text(name, color = Color.label, style = AppFont.title3.weight(FontWeight.SemiBold))
            val variant = member.variant.ifEmpty { ticket.variant }
            if (variant.isNotEmpty()) Text(variant, color = Color.label, style = AppFont.body)
            val seat = style.resolveSeat(ticket, member)
            Text(
                listOfNotNull(seat.table?.let { "Tisch $it" }, "Platz ${seat.place}").joinToString(" · "),
                color = Color.label, style = AppFont.headline,
            )
            (member.price ?: ticket.price)?.let { Text(style.formatPrice(it), color = Color.secondaryLabel, style = AppFont.body) }
            ticket.eventName?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Color.secondaryLabel, style = AppFont.subheadline) }
            style.validityText(ticket)?.let { Text(it, color = Color.secondaryLabel, style = AppFont.subheadline) }
            Text("Ticket ${member.token}", color = Color.secondaryLabel, style = AppFont.caption)
            if (ticket.orderDetails.isNotEmpty()) Text(ticket.orderDetails, color = Color.secondaryLabel, style = AppFont.caption)
        }
    }
}

@Composable
private fun ResultButton(title: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(14.dp)).background(color).clickable(onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = Color.White, style = AppFont.headline)
    }
}
