package ch.dranera.taporder

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseInOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.secondaryLabel
import kotlinx.coroutines.launch

// Eine Spalte der Abholtafel: Kopf mit Symbol und Titel, darunter die
// Abholnummern, die beim Ändern der Liste animiert erscheinen und verschwinden.
@Composable
fun PickupStatusColumn(
    title: String,
    icon: String,
    numbers: List<Int>,
    tint: Color,
    emphasis: Boolean,
    size: DpSize,
    headerFont: Float,
    headerHeight: Float,
    modifier: Modifier = Modifier,
) {
    val numberFont by animateFloatAsState(
        targetValue = PickupStatusColumns.numberFont(numbers.size, size, emphasis),
        animationSpec = tween(250, easing = EaseInOut),
        label = "numberFont",
    )
    val scope = rememberCoroutineScope()
    var shown by remember { mutableStateOf(pickupNumberEntries(numbers)) }
    var leaving by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var leaveGeneration by remember { mutableStateOf(0) }
    // Holds the keys present at first composition; the same set is kept for the composable's
    // lifetime and shared with the cells and the delayed task.
    val appeared = remember { pickupNumberEntries(numbers).mapTo(HashSet()) { it.key } }

    LaunchedEffect(numbers) {
        // Neue Nummern erscheinen sofort; verschwundene bleiben an ihrer bisherigen Stelle.
        val target = pickupNumberEntries(numbers)
        val targetKeys = target.mapTo(HashSet()) { it.key }
        val leavingEntries = shown.filterNot { it.key in targetKeys }

        val merged = target.toMutableList()
        for (entry in leavingEntries) {
            // Reinserts each leaving entry at its old index, clamped to the current length so add
            // never goes out of bounds. Example: old index 4, target of 2 entries → inserted at 2.
            merged.add(shown.indexOf(entry).coerceAtMost(merged.size), entry)
        }
        shown = merged
        // A number that returns while still leaving is no longer marked as leaving.
        leaving = leaving.filterKeys { it !in targetKeys }

        // Verschwundene Zahlen bleiben kurz stehen, statt sofort aus dem
        // Raster zu verschwinden.
        val newLeaving = leavingEntries.filterNot { leaving.containsKey(it.key) }
        if (newLeaving.isNotEmpty()) {
            // Each new batch gets a fresh generation number, stored with its keys and handed to
            // the delayed task.
            leaveGeneration += 1
            val generation = leaveGeneration
            leaving = leaving + newLeaving.associate { it.key to generation }
            // Launched in the composable's scope, not the effect's, so a later change of numbers
            // restarts the effect without cancelling this pending removal.
            scope.launch {
                leaveAfterDelay(
                    entries = newLeaving,
                    appeared = appeared,
                    generation = generation,
                    leaving = { leaving },
                    setLeaving = { leaving = it },
                    shown = { shown },
                    setShown = { shown = it },
                )
            }
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Kopf mit Symbol und Titel.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(tint.copy(alpha = 0.1f))
                .height(headerHeight.dp)
                .padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolIcon(icon, size = headerFont.dp, tint = tint)
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = tint,
                autoSize = TextAutoSize.StepBased((0.7f * headerFont).sp, headerFont.sp, 0.5.sp),
                maxLines = 1,
                style = AppFont.system(headerFont, FontWeight.ExtraBold),
            )
        }

        // shown still holds leaving entries, so the hint appears only once the last one is
        // removed.
        if (shown.isEmpty()) {
            // Leere Spalte: Hinweistext mittig zwischen zwei Abstandhaltern.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = if (emphasis) "Noch nichts abholbereit" else "Keine offenen Bestellungen",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
                style = AppFont.title3,
            )
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // Die Spaltenbreite des Rasters folgt der animierten Zahlengröße.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = (numberFont * 1.9f).dp),
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by entry key keeps each cell tied to its number rather than its position.
                items(items = shown, key = { it.key }) { entry ->
                    PickupNumberCell(
                        entry = entry,
                        appeared = appeared,
                        leaving = leaving,
                        emphasis = emphasis,
                        tint = tint,
                        numberFont = numberFont,
                    )
                }
            }
        }
    }
}
