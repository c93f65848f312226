package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemGreen

/** Summe der Mengen aller Positionen eines Bons. */
internal fun DisplayOrder.totalQuantity(): Double = items.sumOf { it.quantity }

/**
 * Ausgabe-Monitor: zeigt Bons als Karten an.
 */
object AusgabeDisplayView {

    /** Begrenzt [value] auf den Bereich [min]..[max]. */
    fun clamp(value: Float, min: Float, max: Float): Float = minOf(max, maxOf(min, value))
}

/** Karte eines Bons: Sektor, Tisch, Positionen und Bedienername. */
@Composable
fun AusgabeDisplayOrderCard(
    order: DisplayOrder,
    cellWidth: Dp,
    cellHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // Schriftgrößen und Abstände aus der Zellgröße ableiten und begrenzen.
    val company = AusgabeDisplayView.clamp(minOf(cellHeight.value * 0.22f, cellWidth.value * 0.26f), 30f, 130f)
    // Item and label sizes scale from company, so one clamp bounds them all. Example: a 300×400 dp
    // cell gives company min(88, 78) = 78, items ≈ 32.8, sectors ≈ 23.4 and times ≈ 20.3.
    val items = AusgabeDisplayView.clamp(company * 0.42f, 17f, 52f)
    val sectorSize = AusgabeDisplayView.clamp(company * 0.30f, 14f, 40f)
    val timeSize = AusgabeDisplayView.clamp(company * 0.26f, 13f, 34f)
    // Example: a 400 dp tall cell gives 24 dp of padding.
    val pad = AusgabeDisplayView.clamp(cellHeight.value * 0.06f, 12f, 28f)
    val card = RoundedCornerShape(18.dp)
    // Clipping comes before the background so the fill follows the rounded corners. Padding comes
    // last so content stays inside the border.
    Column(
        modifier
            .fillMaxSize()
            .clip(card)
            .background(Color.secondarySystemGroupedBackground)
            .border(1.5.dp, Color.systemGreen.copy(alpha = 0.5f), card)
            .padding(all = pad.dp),
        verticalArrangement = Arrangement.spacedBy(AusgabeDisplayView.clamp(cellHeight.value * 0.03f, 6f, 16f).dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank or whitespace-only sector is skipped instead of leaving an empty line.
        val sector = order.sector?.trim()
        if (!sector.isNullOrEmpty()) {
            Text(
                sector,
                color = Color.secondaryLabel,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (sectorSize * 0.6f).sp,
                    maxFontSize = sectorSize.sp,
                    stepSize = 0.5.sp,
                ),
                maxLines = 1,
                style = AppFont.system(sectorSize, FontWeight.Bold),
            )
        }
        // Orders without a table fall back to the label "Bestellung".
        Text(
            order.table ?: "Bestellung",
            color = Color.systemGreen,
            // Tischname bleibt optisch dominant.
            autoSize = TextAutoSize.StepBased(
                minFontSize = (company * 0.40f).sp,
                maxFontSize = company.sp,
                stepSize = 1.sp,
            ),
            maxLines = 1,
            style = AppFont.system(company, FontWeight.ExtraBold),
        )
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(AusgabeDisplayView.clamp(items * 0.14f, 3f, 10f).dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (line in order.items) {
                Row(
                    Modifier,
                    // Menge | Label.
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${line.quantity}×",
                        modifier = Modifier.alignByBaseline(),
                        color = Color.secondaryLabel,
                        style = AppFont.system(items, FontWeight.Bold),
                    )
                    // Both texts align on their first baseline, which overrides the row's Top
                    // alignment. A non-filling weight lets a long label wrap in the remaining
                    // width without stretching short ones.
                    AusgabeDisplayLineText(
                        line,
                        items,
                        Modifier.alignByBaseline().then(Modifier.weight(1f, fill = false)),
                    )
                }
            }
        }
        // Takes all leftover height so the employee row sits at the card's bottom. This only works
        // because the card fills a bounded cell.
        Spacer(Modifier.weight(1f))
        // A blank name hides the whole row, icon included.
        val employee = order.employeeName?.trim()
        if (!employee.isNullOrEmpty()) {
            Row(
                Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SymbolIcon("person.fill", size = timeSize.dp, tint = Color.secondaryLabel)
                Text(
                    employee,
                    color = Color.secondaryLabel,
                    // Lange Namen werden verkleinert statt abgeschnitten.
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = (timeSize * 0.7f).sp,
                        maxFontSize = timeSize.sp,
                        stepSize = 0.5.sp,
                    ),
                    maxLines = 1,
                    style = AppFont.system(timeSize),
                )
            }
        }
    }
}
