/*
 * Keeps one cart's per-product quantities registered with a process-wide hold store, and shows
 * that store's notices as a banner at the top. CartHoldSync reports the map under an id unique to
 * this composition and removes that entry when the composable leaves. Pending demotions go through
 * applyDemotions, which reads the newest callback and flag from updated-state holders. Notices are
 * copied into local state so the banner still has content while it animates out. Each banner
 * closes itself after four seconds or on tap, through the same shared store.
 */
package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.weight

import kotlinx.coroutines.delay
import java.util.UUID

/**
 * Reports the cart's per-product [quantities] to the shared [StockHoldStore] and removes them
 * again when this leaves the composition.
 *
 * Whenever the store's demotion revision changes, or [canDemote] becomes true, pending
 * demotions are passed to [demote] (only while [canDemote] is true) and the result is reported
 * back via `didDemote`. The store's current notice is shown as a [StockHoldNoticeBar] at the top.
 */
@Composable
fun CartHoldSync(
    quantities: Map<Int, Int>,
    canDemote: Boolean,
    demote: (Map<Int, Int>) -> Map<Int, Int>,
    modifier: Modifier = Modifier,
) {
    val store = StockHoldStore.shared
    // Remembered, so the id stays the same across recompositions. Two carts on screen at once get
    // separate entries.
    val syncId = remember { UUID.randomUUID() }
    // These holders let applyDemotions, when it runs later, use the demote callback and flag from
    // the latest recomposition rather than the ones captured when the change handler was set up.
    val handleDemote = rememberUpdatedState(demote)
    val currentCanDemote = rememberUpdatedState(canDemote)
    // Keyed on the map, so the effect relaunches whenever the quantities change and reports the
    // whole map again.
    LaunchedEffect(quantities) { store.report(syncId, quantities) }
    // The key never changes, so removal runs only on disposal, not on recomposition.
    DisposableEffect(syncId) { onDispose { store.remove(syncId) } }
    OnChange(store.demotionRevision) { applyDemotions(store, currentCanDemote, handleDemote) }
    // Apply pending demotions as soon as demoting becomes allowed.
    OnChange(canDemote) { if (it) applyDemotions(store, currentCanDemote, handleDemote) }

    val notice = store.notice
    // Keeps the last notice so the bar can still render while it animates out.
    val displayedNotice = remember { mutableStateOf<StockHoldNotice?>(null) }
    // A null notice leaves the previous value in place, so the exit animation renders the old
    // text.
    if (notice != null) displayedNotice.value = notice
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(
            visible = notice != null,
            enter = slideInVertically(AppAnimations.appStandardIntOffset) { -it } + fadeIn(AppAnimations.appStandard),
            exit = slideOutVertically(AppAnimations.appStandardIntOffset) { -it } + fadeOut(AppAnimations.appStandard),
        ) {
            // This is null only before any notice has been seen.
            displayedNotice.value?.let { StockHoldNoticeBar(it) }
        }
    }
}

private fun applyDemotions(
    store: StockHoldStore,
    canDemote: State<Boolean>,
    demote: State<(Map<Int, Int>) -> Map<Int, Int>>,
) {
    val demotions = store.demotions
    // Both checks must pass before demote or didDemote runs. For example, with demotions {5 to 3}
    // and the flag false, nothing happens here; the canDemote handler retries once the flag turns
    // true.
    if (demotions.isNotEmpty() && canDemote.value) {
        store.didDemote(demote.value(demotions))
    }
}

@Composable
private fun StockHoldNoticeBar(notice: StockHoldNotice) {
    // Keyed on the notice id, so a new notice restarts the 4000 ms timer, while recomposing with
    // the same notice does not.
    LaunchedEffect(notice.id) {
        delay(4000)
        StockHoldStore.shared.dismissNotice(notice.id)
    }
    // Modifier order matters here. The padding before background sits outside the dark rounded
    // box, and the padding after clickable sits inside it. widthIn caps the bar at 560 dp, and
    // fillMaxWidth fills up to that cap.
    Row(
        modifier = Modifier.statusBarsPadding().padding(horizontal = 16.dp).padding(top = 8.dp)
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.82f), RoundedCornerShape(12.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Passing a null indication means a tap gives no visual ripple.
                StockHoldStore.shared.dismissNotice(notice.id)
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SymbolIcon(name = "person.2.fill", size = 16.dp, tint = Color.White, weight = FontWeight.SemiBold)
        // weight(1f) gives the text the remaining width so it wraps, while the icon keeps its size
        // at the top of the row.
        Text(
            text = notice.text,
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = AppFont.footnote.weight(FontWeight.SemiBold),
        )
    }
}
