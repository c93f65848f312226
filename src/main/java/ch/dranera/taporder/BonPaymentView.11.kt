package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight

// Bon badges for an order: the list of badges and a single badge with its icon and label.

@Composable
fun BonOrderBadges(bons: List<OrderBonInfo>, bonAmount: Double) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // With no bons listed, a total at or below 0.001 counts as zero, so leftover
        // floating-point rounding shows no badge.
        if (bons.isEmpty()) {
            // Without bon details, show a single badge for the total amount if there is one
            if (bonAmount > 0.001) BonOrderBadge("Bon −${fmt2(bonAmount)} CHF")
        } else {
            // Badges are keyed by list position, not by bon, so a reordered list reuses each
            // slot's composition for whichever bon lands there.
            bons.forEachIndexed { index, bon ->
                key(index) {
                    BonOrderBadge("Bon: ${bon.label} −${fmt2(bon.coveredAmount)} CHF")
                }
            }
        }
    }
}

@Composable
private fun BonOrderBadge(text: String) {
    // A 50 percent corner radius makes a pill shape at any height.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(Color.systemOrange.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp)
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("ticket.fill", size = 11.dp, tint = Color.systemOrange)
        // Long bon labels are cut to one line with an ellipsis, so the badge never grows taller.
        Text(
            text,
            style = AppFont.caption.weight(FontWeight.SemiBold),
            color = Color.systemOrange,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
