package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

// One bon-type row: tinted bar, name and rule texts, availability line, and the count badge
// for the amount already selected.
@Composable
private fun bonTypeRow(
    state: MutableState<List<BonRedemptionDraft>>,
    limit: Int,
    lines: List<BonPaymentLine>,
    total: Double,
    bon: BonTypeModel,
) {
    val selected = selectedCount(state, bon.id)
    // The click lambda captures this value, so a tap uses the check from the latest composition
    // rather than re-evaluating it.
    val canAdd = canAdd(limit, state, lines, total, bon)
    // remember keeps one interaction source across recompositions. Indication is null, so taps
    // draw no ripple.
    val interaction = remember { MutableInteractionSource() }

    // Modifier order matters here. Clip comes before background so the fill is rounded, and
    // padding comes after clickable so the padded area is tappable too. IntrinsicSize.Min gives
    // the color bar's fillMaxHeight a bounded height equal to the tallest child.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (bon.isExhausted) 0.45f else 1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = { bonTypeRowClick(canAdd, bon, state) },
            )
            .semantics { contentDescription = "Bon ${bon.name} hinzufügen" }
            .padding(12.dp)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color bar
        Box(
            modifier = Modifier
                .width(6.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(3.dp))
                .background(bonTintColor(bon.color)),
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = bon.name,
                color = Color.label,
                style = AppFont.headline,
            )
            // An empty summary adds no Text, so the 3dp column spacing leaves no blank gap.
            if (bon.ruleSummary.isNotEmpty()) {
                Text(
                    text = bon.ruleSummary,
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                )
            }
            // A null description adds nothing, and a long one is cut to two lines with an
            // ellipsis.
            bon.description?.let {
                Text(
                    text = it,
                    style = AppFont.caption2,
                    color = Color.secondaryLabel,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = bon.availabilityText,
                    color = if (bon.isExhausted) Color.systemRed else Color.secondaryLabel,
                    style = AppFont.caption.weight(FontWeight.SemiBold),
                )
                if (bon.requiresHelperName) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon(
                            name = "person.text.rectangle",
                            size = 12.dp,
                            tint = Color.secondaryLabel,
                        )
                        Text(
                            text = "Helfername Pflicht",
                            color = Color.secondaryLabel,
                            style = AppFont.caption,
                        )
                    }
                }
            }
            // The coverage hint is only shown for rows that are not exhausted. Exhausted rows skip
            // the deckungErreicht call entirely.
            if (!bon.isExhausted && deckungErreicht(lines, total, state, bon)) {
                Text(
                    text = "Reicht für diese Bestellung",
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                )
            }
        }

        // Together with the row's 12dp spacing on both sides, this leaves 12 + 8 + 12 = 32dp
        // between the text column and the badge.
        Spacer(Modifier.width(8.dp))

        // The badge is hidden at zero. RoundedCornerShape(50) means 50 percent, which gives it a
        // pill shape.
        if (selected > 0) {
            Text(
                text = "${selected}×",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.label.copy(alpha = 0.08f))
                    .padding(horizontal = 8.dp)
                    .padding(vertical = 4.dp),
                color = Color.label,
                style = AppFont.subheadline.bold().monospacedDigit(),
            )
        }
    }
}
