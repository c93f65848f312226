package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.SymbolIcon
import java.util.UUID

@Composable
fun CartView(
    lines: List<CartLine>,
    activeLineId: UUID?,
    onIncrement: (CartLine) -> Unit,
    onRemove: (CartLine) -> Unit,
    onClear: () -> Unit,
    onOpenDetail: (CartLine) -> Unit,
    onEditQuantity: (CartLine) -> Unit,
    onDeleteAll: (CartLine) -> Unit,
    /** Hint banners handed to the lines list. */
    banners: List<CartHintBannerModel> = emptyList(),
    /** Show the line's configured detail line(s) under its name. */
    showDetail: Boolean = true,
    /** Use the station layout's cart header frame instead of the default 16/10 padding. */
    headerAlignsWithTabs: Boolean = false,
    /** The hint shown while the cart is empty. */
    emptyHint: String = "Wähle unten einen Artikel aus",
    headerAccessory: (@Composable () -> Unit)? = null,
    /** Ausklappbare unterste Zeile: zieht das Call-Panel höher/tiefer (Geste in der Total-Zeile). */
    onResizeChanged: ((Float) -> Unit)? = null,
    onResizeEnded: (() -> Unit)? = null,
    /** Minimum height for each line row; 0.dp leaves the rows unconstrained. */
    rowMinHeight: Dp = 0.dp,
    /** One-line rows. */
    compactRows: Boolean = false,
    /** Draw a thin separator under the lines band and above the total band. */
    sectionDividers: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Drives both the total bar background and the arrow tint, and survives recomposition.
    val isHighlighted = remember { mutableStateOf(false) }
    // On an empty cart both sums are zero, giving "0 Artikel" and a zero total. Lines with
    // quantities 2 and 3 show "5 Artikel".
    val totalQuantity = lines.sumOf { it.quantity }
    val total = lines.sumOf { it.lineCharge }
    val depositLines = cartDepositLines(lines)
    // Any height of 0.dp or less counts as unconstrained.
    val hasRowMin = rowMinHeight > 0.dp
    // Held in updated State so the pointer input below keeps calling the current lambdas.
    val currentOnResizeChanged = rememberUpdatedState(onResizeChanged)
    val currentOnResizeEnded = rememberUpdatedState(onResizeEnded)

    Column(modifier = modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.secondarySystemBackground)
                .then(
                    if (headerAlignsWithTabs) {
                        with(BarStationLayout) { Modifier.cartHeaderFrame() }
                    } else {
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Warenkorb", maxLines = 1, style = AppFont.headline)
            // Takes all spare width, so the count and trash icon stay pinned right even when
            // headerAccessory is null.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                headerAccessory?.invoke()
            }
            // Count is the plain total quantity ("N Artikel").
            Text(
                "$totalQuantity Artikel",
                color = Color.secondaryLabel,
                softWrap = false,
                maxLines = 1,
                style = AppFont.subheadline,
            )
            // Only offered when there is something to clear. The null indication means no ripple
            // is drawn on tap.
            if (lines.isNotEmpty()) {
                // Clear icon sits in the header, not floating over the rows.
                Box(
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClear,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    SymbolIcon("trash", tint = Color.systemRed)
                }
            }
        }

        // Separates the header from the lines band.
        if (sectionDividers) {
            HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        }

        // Both branches take weight(1f), so the total bar stays at the bottom whether or not the
        // cart has lines.
        if (lines.isEmpty()) {
            // No item to act on → instruct, don't blame the cart.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Equal weighted spacers centre the icon and hint vertically in the free space.
                Spacer(Modifier.weight(1f))
                SymbolIcon("cart", tint = Color.tertiaryLabel, size = 26.dp)
                Text(emptyHint, color = Color.secondaryLabel, style = AppFont.subheadline)
                Spacer(Modifier.weight(1f))
            }
        } else {
            // The list content is rebuilt only when one of its inputs changes.
            val linesContent: LazyListScope.() -> Unit = remember(
                banners, lines, depositLines, activeLineId, compactRows, hasRowMin, rowMinHeight,
                onEditQuantity, onIncrement, showDetail, onOpenDetail, onRemove, onDeleteAll,
            ) {
                {
                    // Every value passed here must also appear in the remember keys above; one
                    // left out would keep serving stale list content after it changes.
                    cartLinesContent(
                        banners, lines, depositLines, activeLineId, compactRows, hasRowMin,
                        rowMinHeight, onEditQuantity, onIncrement, showDetail, onOpenDetail,
                        onRemove, onDeleteAll, this,
                    )
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                content = linesContent,
            )
        }
        // Separates the lines band from the total bar.
        if (sectionDividers) {
            HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        }
        // Phone Warenkorb ausklappbar: zieht man an der Total-Zeile, meldet der Handler die
        // laufenden Deltas über onResizeChanged und das Loslassen über onResizeEnded.
        val resizeHandler = remember(currentOnResizeChanged, currentOnResizeEnded) {
            // Keyed on the State holders, which stay the same object across recompositions, so the
            // handler is built once. The gesture keyed on Unit therefore never restarts mid-drag,
            // yet still reaches the latest callbacks through the holders. It is also handed the
            // highlight state.
            cartViewResizeHandler(
                currentOnResizeChanged,
                currentOnResizeEnded,
                isHighlighted,
            )
        }
        // Fixed height, and pointerInput comes before padding, so the whole bar, padding included,
        // takes the drag gesture.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(cartTotalBarHeight)
                .background(
                    if (isHighlighted.value) {
                        Color.accentColor.copy(alpha = 0.12f)
                    } else {
                        Color.secondarySystemBackground
                    },
                )
                .pointerInput(Unit, resizeHandler)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Total", style = AppFont.headline)
            // Total pinned right; the resize arrow sits just before it.
            Spacer(Modifier.weight(1f))
            SymbolIcon(
                "arrow.up.and.down",
                size = 11.dp,
                // Accent while highlighted, dimmed otherwise.
                tint = if (isHighlighted.value) {
                    Color.accentColor
                } else {
                    // Halves the label's own alpha rather than setting a fixed value, so an alpha
                    // of 0.6 becomes 0.3.
                    Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.5f)
                },
            )
            // Monospaced digits keep the total's width steady as the amount changes, so the arrow
            // beside it doesn't jitter.
            Text(fmtChf(total), style = AppFont.title3.bold().monospacedDigit())
        }
    }
}

/** Fixed height of the cart's total bar, which also takes the resize drag. */
private val cartTotalBarHeight: Dp = 52.dp

/** The total bar's drag handler: long press, then vertical drag reports deltas in dp. */
private fun cartViewResizeHandler(
    currentOnResizeChanged: State<((Float) -> Unit)?>,
    currentOnResizeEnded: State<(() -> Unit)?>,
    isHighlighted: MutableState<Boolean>,
): PointerInputEventHandler = CartResizeGestureHandler(currentOnResizeChanged, currentOnResizeEnded, isHighlighted)

/** Adds the hint banners, the cart lines and the automatic deposit lines to the cart list, in that order. */
private fun cartLinesContent(
    banners: List<CartHintBannerModel>,
    lines: List<CartLine>,
    depositLines: List<CartDepositLine>,
    activeLineId: UUID?,
    compactRows: Boolean,
    tallRows: Boolean,
    rowMinHeight: Dp,
    onEditQuantity: (CartLine) -> Unit,
    onIncrement: (CartLine) -> Unit,
    showDetail: Boolean,
    onOpenDetail: (CartLine) -> Unit,
    onRemove: (CartLine) -> Unit,
    onDeleteAll: (CartLine) -> Unit,
    scope: LazyListScope,
) {
    // Banner and deposit keys are prefixed so they cannot collide with the cart line ids.
    scope.items(count = banners.size, key = { "banner-${banners[it].id}" }) { index ->
        val banner = banners[index]
        CartHintBanner(banner.kind, banner.text, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
    val rowContent = CartLineItemContent(
        lines, activeLineId, compactRows, tallRows, rowMinHeight, onEditQuantity, onIncrement,
        showDetail, onOpenDetail, onRemove, onDeleteAll,
    )
    scope.items(count = lines.size, key = { lines[it].id.toString() }) { index ->
        rowContent.invoke(this, index)
    }
    scope.items(count = depositLines.size, key = { "deposit-${depositLines[it].id}" }) { index ->
        CartDepositRow(depositLines[index])
    }
}
