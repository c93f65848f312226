package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

// Summary of the bons applied to a payment: the bon list, the covered amounts
// and the remaining amount to pay.
@Composable
fun BonAppliedSummaryView(
    bons: List<BonRedemptionDraft>,
    quote: BonQuote?,
    onRemove: (() -> Unit)? = null
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.systemOrange.copy(alpha = 0.08f))
            .padding(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                SymbolIcon(
                    name = "ticket.fill",
                    size = 15.dp,
                    tint = Color.systemOrange
                )
                Text(
                    "Bons",
                    style = bold(AppFont.subheadline),
                    color = Color.systemOrange
                )
            }
            // Pushes the remove control to the trailing edge.
            Spacer(Modifier.weight(1f))
            // The remove control appears only when a callback is passed, so callers can show the
            // summary read-only by omitting it.
            if (onRemove != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier
                        .pressable()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button
                        ) {
                            // The haptic fires before onRemove, so it runs even if removal takes
                            // this view out of the composition.
                            Haptics.light()
                            onRemove()
                        }
                ) {
                    SymbolIcon(
                        name = "minus.circle",
                        size = 12.dp,
                        tint = Color.systemRed
                    )
                    Text(
                        "Entfernen",
                        style = weight(AppFont.caption, FontWeight.SemiBold),
                        color = Color.systemRed
                    )
                }
            }
        }

        // With a quote, the rows and amounts come only from quote.bons and its totals, and the
        // bons list is ignored. Without one, only the drafts are listed and no amounts are shown.
        if (quote != null) {
            for (entry in quote.bons) {
                // Keying by entry id keeps each row's composition tied to its bon when entries are
                // added, removed or reordered.
                key(entry.id) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Weight 1 gives the label the leftover width and ellipsizes it to one
                        // line, so the amount beside it is never squeezed.
                        Text(
                            entry.label,
                            style = AppFont.caption,
                            color = Color.label,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // The sign is a typographic minus (U+2212), not a hyphen. Per-bon amounts
                        // use fmt2 without a currency, while the totals below use fmtChf.
                        Text(
                            "−${fmt2(entry.coveredAmount)}",
                            style = monospacedDigit(weight(AppFont.caption, FontWeight.SemiBold)),
                            color = Color.label
                        )
                    }
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "Durch Bons gedeckt",
                    style = AppFont.caption,
                    color = Color.systemOrange
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "−${fmtChf(quote.bonAmount)}",
                    style = monospacedDigit(bold(AppFont.caption)),
                    color = Color.systemOrange
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "Rest zu zahlen",
                    style = AppFont.caption,
                    color = Color.label
                )
                Spacer(Modifier.weight(1f))
                Text(
                    fmtChf(quote.restAmount),
                    style = monospacedDigit(bold(AppFont.caption)),
                    color = Color.label
                )
            }
        } else {
            for (draft in bons) {
                // Keyed by draft id for the same reason as the quote rows.
                key(draft.id) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Falls back to the bon id when the draft has no name.
                        Text(
                            draft.bonName ?: "Bon #${draft.bonId}",
                            style = AppFont.caption,
                            color = Color.label
                        )
                        val name = draft.helperNameOrNil
                        // The helper name is shown in parentheses only when it is present.
                        if (name != null) {
                            Text(
                                "($name)",
                                style = AppFont.caption,
                                color = Color.secondaryLabel
                            )
                        }
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // This tells the user why no amounts are shown while there is no quote.
            Text(
                "Bon-Anteil wird beim Abschluss vom Server berechnet.",
                style = AppFont.caption2,
                color = Color.secondaryLabel
            )
        }
    }
}
