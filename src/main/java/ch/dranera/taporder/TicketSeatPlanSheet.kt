/*
 * Shows a full-screen room plan for one ticket's seat: a header whose back action and the system
 * back both call onClose, an optional subtitle row with a colour legend, and the plan canvas. On
 * the canvas the ticket's seat is the single highlighted marker and the order's other seats are
 * secondary. The marker ID comes from the seat ID, or from the readable seat label when that ID
 * matches no chair.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.weight

/**
 * Vollflächige Platz-Ansicht: Raumplan mit markiertem Platz,
 * Header mit Schließen-Aktion.
 */
@Composable
fun TicketSeatPlanSheet(
    plan: RoomPlanData,
    primarySeatID: String?,
    allSeatIDs: Set<String> = emptySet(),
    seatLabel: String = "",
    tableNumber: String? = null,
    subtitle: String = "",
    onClose: () -> Unit,
) {
    // System back goes through the same onClose as the header's back button, so the caller must
    // remove this sheet inside onClose.
    BackHandler { onClose() }

    // Sicher auflösen: direkt per ID, sonst über die lesbare Platznummer.
    var mapPrimary = primarySeatID
    // The label lookup runs when the ID is null or names no chair; if the label also finds no
    // chair, mapPrimary keeps the original ID, which then may match nothing on the plan.
    if (primarySeatID == null || plan.chairForSeatReference(primarySeatID) == null) {
        // On a hit, the chair's chairKey becomes the marker ID handed to the canvas.
        plan.chairForSeatLabel(seatLabel)?.let { mapPrimary = it.chairKey }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            SidebarPageHeader(title = "Saalplan", onBack = onClose)
        }

        // The whole row, legend included, is only shown for a non-empty subtitle.
        if (subtitle.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.secondarySystemBackground)
                    .padding(horizontal = 16.dp)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(Color(0.13f, 0.77f, 0.37f)),
                )
                Text(
                    subtitle,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = Color.label,
                )
                // The spacer takes the free width, so the legend sits at the trailing end;
                // ShrinkToFitText gets a minimum scale factor of 0.7 for narrow rows.
                Spacer(Modifier.weight(1f))
                // The second legend part only appears when the order has more than one seat, e.g.
                // allSeatIDs of size 2; with one seat or none it names only this seat.
                ShrinkToFitText(
                    text = if (allSeatIDs.size > 1) {
                        "grün = dieser Platz · blau = weitere der Bestellung"
                    } else {
                        "grün = dieser Platz"
                    },
                    style = AppFont.caption,
                    color = Color.secondaryLabel,
                    minScaleFactor = 0.7f,
                )
            }
        }

        // Copied to a val because mapPrimary is assigned inside the let lambda, and Kotlin then
        // cannot smart-cast it for the null check below.
        val markerID = mapPrimary
        // Without tap handlers the plan only shows; the marker is the one highlighted seat. An empty table number counts as
        // no table marker.
        EventRoomPlanCanvasView(
            plan = plan,
            highlightedSeatID = markerID,
            highlightedSeatIDs = if (markerID != null) setOf(markerID) else emptySet(),
            secondarySeatIDs = allSeatIDs,
            selectedTableNumber = tableNumber?.takeIf { it.isNotEmpty() },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
    }
}
