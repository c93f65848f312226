/*
 * Builds the ordering screen's cart panel, two modal overlays (variant picking and quantity entry)
 * and the menu grid in Jetpack Compose, plus a few icons drawn on a Canvas. CartView stacks a
 * header, a lazy list of hint banners, cart lines and deposit rows, and a fixed total bar whose
 * drag reports resize deltas. VariantOverlay and QuantityInputOverlay keep their picks in local
 * remembered state and hand results out through callbacks. MenuGridView places each menu item at
 * its gridPosition in a rows-by-columns layout, and its tiles combine a tap-and-hold pointer
 * modifier with rememberTilePressScale for the press-down scale. Gesture loops run in long-lived
 * pointerInput coroutines, so callbacks are read through rememberUpdatedState to reach the newest
 * lambdas.
 */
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
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.pressable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import kotlin.math.ceil
import kotlin.math.max
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.Haptics
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.tertiarySystemBackground
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.text.dropLast
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalViewConfiguration
import ch.dranera.taporder.core.AppAnimations
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.Image
import android.net.Uri
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import ch.dranera.taporder.core.colorFromHex
import kotlin.math.min
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect

/**
 * Cart panel: a header with title, accessory slot, unit count and clear button; the lines list or
 * an empty hint; optional hairlines; and the total bar. Every action goes out through the
 * callbacks and nothing here changes the cart, so the caller must pass new lines for any change to
 * show.
 */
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
    // Owned here and handed to the resize handler as a MutableState; the total bar's background
    // and the arrow's tint both read it, so whatever the handler writes recolours the bar on the
    // next frame.
    val isHighlighted = remember { mutableStateOf(false) }
    // Counts units, not rows: two lines with quantities 3 and 2 show "5 Artikel".
    val totalQuantity = lines.sumOf { it.quantity }
    // Sums only the cart lines' lineCharge; the deposit rows from cartDepositLines are listed
    // below the lines but are not added to this figure.
    val total = lines.sumOf { it.lineCharge }
    // Derived again on every composition and used as one of the list's remember keys below, so the
    // list content is rebuilt whenever the derived deposits differ by equality.
    val depositLines = cartDepositLines(lines)
    // Passed to cartLinesContent as its tallRows flag; any positive rowMinHeight, even 1.dp, turns
    // it on.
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
                        // with(BarStationLayout) brings the cartHeaderFrame extension into scope;
                        // it replaces the whole default padding, so each branch alone sets the
                        // header's insets.
                        with(BarStationLayout) { Modifier.cartHeaderFrame() }
                    } else {
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Warenkorb", maxLines = 1, style = AppFont.headline)
            // The weighted Box takes all leftover width, so the title stays left, the count and
            // trash icon stay right, and the accessory is right-aligned into the gap between them.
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
            // The trash icon only exists while there are lines; onClear is forwarded as is with no
            // confirmation step, and indication = null means no ripple on tap.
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

        if (sectionDividers) {
            HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        }

        // The empty state still takes weight(1f), so the total bar stays pinned at the bottom; the
        // two weighted spacers split the free height evenly to centre the icon and hint.
        if (lines.isEmpty()) {
            // No item to act on → instruct, don't blame the cart.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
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
                    // The remember keys above cover every argument passed here, so a cached lambda
                    // never reads an old value; a caller that creates new callback lambdas on each
                    // composition makes the keys differ and rebuilds the content each time.
                    cartLinesContent(
                        banners, lines, depositLines, activeLineId, compactRows, hasRowMin,
                        rowMinHeight, onEditQuantity, onIncrement, showDetail, onOpenDetail,
                        onRemove, onDeleteAll, this,
                    )
                }
            }
            // Takes the height left between the header and the total bar; only the rows in view
            // are composed.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                content = linesContent,
            )
        }
        if (sectionDividers) {
            HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        }
        // Phone Warenkorb ausklappbar: zieht man an der Total-Zeile, meldet der Handler die
        // laufenden Deltas über onResizeChanged und das Loslassen über onResizeEnded.
        val resizeHandler = remember(currentOnResizeChanged, currentOnResizeEnded) {
            // The holders from rememberUpdatedState keep their identity across recompositions, so
            // these keys stay equal and the handler is built once; it reaches the newest callbacks
            // by reading .value when an event arrives.
            cartViewResizeHandler(
                currentOnResizeChanged,
                currentOnResizeEnded,
                isHighlighted,
            )
        }
        // pointerInput is placed before padding, so the whole bar including its side insets takes
        // the drag; the (Unit, resizeHandler) keys restart the gesture coroutine only if the
        // handler instance changes.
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
                    // Halves secondaryLabel's own alpha rather than setting a fixed value, e.g. an
                    // alpha of 0.6 becomes 0.3.
                    Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.5f)
                },
            )
            // Monospaced digits keep every digit the same width, so the right-pinned total does
            // not jitter sideways as the amount changes.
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
        // Banners come first and scroll with the lines; the padding here gives them their inset
        // from the list edges.
        CartHintBanner(banner.kind, banner.text, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
    // One CartLineItemContent is built per call and shared by every line row; each row invokes it
    // with its LazyItemScope receiver and its index, which refers into the same lines list given
    // to it here.
    val rowContent = CartLineItemContent(
        lines, activeLineId, compactRows, tallRows, rowMinHeight, onEditQuantity, onIncrement,
        showDetail, onOpenDetail, onRemove, onDeleteAll,
    )
    // Keying by id keeps a row's remembered state with its line when lines above it are added or
    // removed; lazy lists reject duplicate keys, so ids must be unique within lines.
    scope.items(count = lines.size, key = { lines[it].id.toString() }) { index ->
        rowContent.invoke(this, index)
    }
    // Deposit rows come last and receive no callbacks, so nothing can be tapped or edited on them
    // here.
    scope.items(count = depositLines.size, key = { "deposit-${depositLines[it].id}" }) { index ->
        CartDepositRow(depositLines[index])
    }
}

/// Compact overlay offering the discrete variants of [parent] for the user to
/// pick one. Rendered as a centered card with a 2-D grid of variant cells whose
/// dimensions adapt to the number of variants. When [allowsMultiple] variants
/// behave like toggles and an "Hinzufügen" button at the bottom adds all
/// selected variants in a single call.
@Composable
fun VariantOverlay(
    parent: MenuItemModel,
    onSelect: (MenuItemModel) -> Unit,
    onClose: () -> Unit,
    prepStats: Map<Int, ItemPrepStat> = emptyMap(),
    onLongPress: ((MenuItemModel) -> Unit)? = null,
    allowsMultiple: Boolean = false,
    onSelectMultiple: ((List<MenuItemModel>) -> Unit)? = null,
    isAtLimit: (MenuItemModel) -> Boolean = { false }
) {
    // Used only in multi-select mode: a long press marks one cell with the orange frame and a
    // second long press on it clears the mark; it has no effect on what is added.
    var focusedId by remember { mutableStateOf<Int?>(null) }
    var highlightedId by remember { mutableStateOf<Int?>(null) }
    // Holds the itemIds of toggled variants; it lives only while the overlay is in composition, so
    // reopening the overlay starts with nothing selected.
    var selectedIds by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Highest price among the selected variants, shown on the add button.
    val selectedPrice = parent.variants.filter { it.itemId in selectedIds }.maxOfOrNull { it.price } ?: 0.0

    // Compute grid dimensions dynamically: more columns for bigger sets.
    val variantCount = parent.variants.size
    // Worked cases: 1 variant gives 1 column, 2 give 2, 5 give 2 columns in 3 rows, 9 give 3, 13
    // give 4; 0 variants give 0, which the max() guards catch.
    val maxColumns = when {
        variantCount <= 2 -> variantCount
        variantCount <= 6 -> 2
        variantCount <= 12 -> 3
        else -> 4
    }
    val columns = max(1, maxColumns)
    val rows = ceil(variantCount / columns.toDouble()).toInt()

    // Scrim, close button and back handler all go through this one path to onClose.
    val dismiss: () -> Unit = { onClose() }

    // Inactive back handler: system back is left to outer handlers.
    BackHandler(enabled = false, onBack = { dismiss() })

    // Centered overlay with adaptive card size.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Semi-transparent scrim - tap to dismiss.
        val scrimInteraction = remember { MutableInteractionSource() }
        // Drawn first, so it lies under the card; any tap outside the card lands here and
        // dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(interactionSource = scrimInteraction, indication = null) { dismiss() }
        )

        // Card container capped at 600 x 520 dp.
        val cardInteraction = remember { MutableInteractionSource() }
        val cardShape = RoundedCornerShape(18.dp)
        // sizeIn before fillMaxSize makes the card fill the space up to 600 x 520 dp and shrink on
        // smaller screens inside the 24 dp margin; its no-op click consumes taps on the card's
        // background so they do not reach the scrim underneath.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .sizeIn(maxWidth = 600.dp, maxHeight = 520.dp)
                .fillMaxSize()
                .shadow(20.dp, cardShape)
                .clip(cardShape)
                .background(Color.Companion.systemBackground)
                .clickable(interactionSource = cardInteraction, indication = null) { /* swallow */ },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title bar with menu item name and close button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted name wraps when long instead of pushing the close button off the
                // card.
                Text(
                    text = parent.displayName,
                    modifier = Modifier.weight(1f),
                    style = AppFont.title3.bold()
                )
                val closeInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .clickable(interactionSource = closeInteraction, indication = null) { dismiss() },
                    contentAlignment = Alignment.TopStart
                ) {
                    SymbolIcon(
                        name = "xmark.circle.fill",
                        size = 26.dp,
                        tint = Color.Companion.secondaryLabel
                    )
                }
            }

            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color.Companion.separator
            )

            // Grid of variant cells.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // GridCells.Fixed needs a positive count, so maxOf(1, …) turns the zero-variant
                // case into one column.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(maxOf(1, maxColumns)),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(12.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Keys, selection and focus all use itemId, so two variants with the same
                    // itemId would share their state and collide as grid keys.
                    items(parent.variants, key = { it.itemId }) { variantModel ->
                        val atLimit = allowsMultiple && isAtLimit(variantModel)
                        // Tap and long press per mode: multi-select toggles selection on tap
                        // (ignored at the limit) and toggles focus on long press; single-select
                        // sends the variant to onSelect on tap, and on long press to onLongPress,
                        // falling back to onSelect when that is null, since invoke yields Unit
                        // whenever the callback exists. At-limit dimming applies only in
                        // multi-select mode.
                        VariantCell(
                            model = variantModel,
                            isSelected = allowsMultiple && variantModel.itemId in selectedIds,
                            isDisabled = atLimit,
                            isFocused = focusedId == variantModel.itemId,
                            prepStats = prepStats,
                            allowsMultiple = allowsMultiple,
                            onClick = {
                                if (atLimit) return@VariantCell
                                if (allowsMultiple) {
                                    // Builds a new Set instead of mutating, since only assigning
                                    // the state triggers recomposition; e.g. {3} plus a tap on 5
                                    // gives {3, 5}, a second tap on 5 gives {3} again.
                                    selectedIds = if (variantModel.itemId in selectedIds) {
                                        selectedIds - variantModel.itemId
                                    } else {
                                        selectedIds + variantModel.itemId
                                    }
                                } else {
                                    // Single-select hands the variant over at once; the overlay
                                    // does not dismiss itself here, so closing is left to the
                                    // caller.
                                    onSelect(variantModel)
                                }
                            },
                            onLongClick = {
                                if (allowsMultiple) {
                                    // Focus/unfocus on long press so user can see
                                    // which item they selected for removal.
                                    focusedId = if (focusedId == variantModel.itemId) {
                                        null
                                    } else {
                                        variantModel.itemId
                                    }
                                } else {
                                    // If onLongPress not provided, treat long press as Add
                                    onLongPress?.invoke(variantModel) ?: onSelect(variantModel)
                                }
                            }
                        )
                    }
                }
            }

            // Multi-select footer: the "Hinzufügen" button / price display
            if (allowsMultiple) {
                // The footer exists only in multi-select mode; in single mode a tap already adds.
                val btnInteraction = remember { MutableInteractionSource() }
                // With nothing selected the clickable is disabled and the button greys out, so an
                // empty list is never sent.
                val enabled = selectedIds.isNotEmpty()
                Box(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 14.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (enabled) Color.Companion.accentColor
                            else Color.Companion.systemGray.copy(alpha = 0.3f)
                        )
                        .clickable(
                            interactionSource = btnInteraction,
                            indication = null,
                            enabled = enabled
                        ) { addSelectedVariants(parent, onSelectMultiple, selectedIds) }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // If nothing selected yet, headline should show a sensible default
                    // (e.g. "Varianten wählen"). Otherwise show the add label with the price.
                    val headline = if (enabled) {
                        "Hinzufügen · ${fmt2(selectedPrice)} CHF"
                    } else {
                        "Varianten wählen"
                    }
                    // The price is the highest among the selected variants, not their sum:
                    // selecting variants at 4.5 and 6.0 shows 6.0 as formatted by fmt2.
                    Text(
                        text = headline,
                        color = Color.White,
                        style = AppFont.headline
                    )
                }
            }
        }
    }
}

// MARK: - Private helpers

/// Hands all currently selected variants to [onSelectMultiple] in one call.
private fun addSelectedVariants(model: MenuItemModel, onSelectMultiple: ((List<MenuItemModel>) -> Unit)?, selectedIds: Set<Int>) {
    // filter keeps the order of parent.variants, not the order of taps; ids that are no longer
    // among the variants drop out.
    val selectedVariants = model.variants.filter { it.itemId in selectedIds }
    // With no onSelectMultiple callback the selection is dropped without any effect.
    if (onSelectMultiple != null) {
        onSelectMultiple(selectedVariants)
    }
}

/// One variant in the overlay grid: the variant's menu tile with tap and long press. In
/// multi-select mode a selected variant gets an accent frame and a checkmark; a focused one
/// (long press) an orange frame. A disabled variant (at its stock limit) is dimmed.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VariantCell(
    model: MenuItemModel,
    isSelected: Boolean,
    isDisabled: Boolean,
    isFocused: Boolean,
    prepStats: Map<Int, ItemPrepStat>,
    allowsMultiple: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The orange focus frame wins over the accent selection frame; a transparent frame is still
    // drawn, so toggling only changes its colour.
    val frame = when {
        allowsMultiple && isFocused -> Color.systemOrange
        isSelected -> Color.accentColor
        else -> Color.Transparent
    }
    // aspectRatio 1.3 makes the cell wider than tall, e.g. 130 dp wide gives 100 dp tall; the
    // border comes after the clip so it follows the rounded shape, and TopEnd places the checkmark
    // in the top-right corner.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.3f)
            .pressable()
            .clip(shape)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .border(3.dp, frame, shape),
        contentAlignment = Alignment.TopEnd,
    ) {
        // isDisabled is passed as limitReached, which dims the tile and switches off its variants
        // chevron and prep badge.
        MenuItemCell(model, prepStats[model.itemId], limitReached = isDisabled, modifier = Modifier.fillMaxSize())
        if (isSelected) {
            // Sits on a white circle so the accent checkmark stays visible on any tile colour.
            SymbolIcon(
                name = "checkmark.circle.fill",
                size = 22.dp,
                tint = Color.accentColor,
                modifier = Modifier.padding(6.dp).background(Color.White, CircleShape),
            )
        }
    }
}

private fun cartViewIsChecked(state: MutableState<Boolean>): Boolean = state.value

private fun cartViewSetChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * "Weiter" label with a drawn chevron for a bar; when enabled is false the clickable ignores taps.
 */
@Composable
fun AppBarNextButton(enabled: Boolean, action: () -> Unit, modifier: Modifier = Modifier) {
    // One colour feeds both text and chevron, so both dim to 40 % white together when disabled.
    val base = if (enabled) Color.White else Color.White.copy(alpha = 0.4f)
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { action() },
            enabled = enabled,
        ),
    ) {
        Text("Weiter", style = AppFont.headline, color = base)
        SFChevronRightIcon(size = 17.dp, tint = base, weight = FontWeight.SemiBold)
    }
}

// Press-sensitive amount display that scales up and turns red while pressed;
// taps and completed long presses are handled through its controller.
@Composable
fun CartPriceControl(amount: Double, minHeight: Dp = 0.dp, onTap: () -> Unit, onLongComplete: () -> Unit, modifier: Modifier = Modifier) {
    // Handed to the controller so it can launch its own timing work; the scope outlives
    // recompositions and is cancelled when this control leaves composition.
    val scope = rememberCoroutineScope()
    // Created once per control; the callbacks are reassigned on every composition below, so a
    // gesture that began earlier still calls the newest lambdas.
    val controller = remember { CartPriceControlController(scope) }
    controller.onTap = onTap
    controller.onLongComplete = onLongComplete
    // Read during composition: while the controller is in the pressing phase the amount scales to
    // 1.12 and turns red, both easing over 150 ms.
    val phase = controller.phase
    val scale by animateFloatAsState(if (phase == CartPriceControlPhase.pressing) 1.12f else 1f, tween(150, easing = EaseInOut), label = "cartPriceScale")
    val color by animateColorAsState(if (phase == CartPriceControlPhase.pressing) Color.systemRed else Color.label, tween(150, easing = EaseInOut), label = "cartPriceColor")
    // The graphicsLayer scale changes only drawing, not layout, so neighbours do not move when the
    // amount grows; the controller also receives the measured size through onSizeChanged.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onSizeChanged { controller.size = it }
            .pointerInput(controller) {
                // 10 dp turned into pixels for this density, e.g. 25 px at density 2.5; keying
                // pointerInput on the long-lived controller keeps this loop from restarting on
                // recomposition.
                val touchSlop = 10.dp.toPx()
                awaitEachGesture { trackCartPricePress(controller, touchSlop) }
            }
            .widthIn(min = if (minHeight > 0.dp) 84.dp else 76.dp)
            .heightIn(min = minHeight)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Right-aligned inside a minimum width of 84 dp when a minHeight is given, else 76 dp, so
        // short amounts keep a steady touch target.
        Text(fmt2(amount), style = monospacedDigit(AppFont.system(16, FontWeight.SemiBold)), color = color, textAlign = TextAlign.End)
    }
}

/**
 * Modal quantity entry: keypad edits go straight into the caller's text state, and the two buttons
 * only notify, so the caller reads text after onConfirm.
 */
@Composable
fun QuantityInputOverlay(
    text: MutableState<String>,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Starts true each time the overlay enters composition, so the first digit replaces the
    // prefilled quantity.
    val firstInput = remember { mutableStateOf(true) }
    // Trims and parses the text; empty or non-numeric text counts as 0, e.g. "" gives 0 and "07"
    // gives 7.
    val valueInt = text.value.trim().toIntOrNull() ?: 0
    // "0" or "00" keeps Fertig disabled, so a zero quantity cannot be confirmed.
    val canConfirm = valueInt > 0

    // The system back gesture cancels, the same as the scrim and Abbrechen.
    BackHandler { onCancel() }

    val cfg = LocalConfiguration.current
    // 34 % of the screen height kept within 250–330 dp: an 800 dp screen gives 272 dp, a 600 dp
    // screen gives 204 dp, raised to 250.
    val keypadH = (cfg.screenHeightDp.dp * 0.34f).coerceIn(250.dp, 330.dp)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Dimmed backdrop (tap outside to cancel)
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onCancel() }
        )

        // Centered input sheet
        val shape = RoundedCornerShape(18.dp)
        // The sheet's no-op click consumes taps on it, so only taps outside reach the cancelling
        // backdrop.
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .shadow(20.dp, shape)
                .clip(shape)
                .background(Color.systemBackground)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { /* consume */ }
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Menge eingeben", style = AppFont.headline)

            Box(
                Modifier
                    .widthIn(max = 280.dp)
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.tertiarySystemBackground),
                contentAlignment = Alignment.Center
            ) {
                // An empty field shows a dash at digit height instead of collapsing or showing a
                // 0.
                if (text.value.isEmpty()) {
                    RoundedDashPlaceholder(fontSize = 34.sp, alpha = 0.5f, color = Color.label)
                } else {
                    Text(
                        text = text.value,
                        style = AppFont.system(34, FontWeight.Bold, monospaced = true).monospacedDigit(),
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Each key goes through handleKey, which writes the caller's text and the local
            // firstInput flag.
            NumericKeypad(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .fillMaxWidth()
                    .height(keypadH),
                onKey = { handleKey(text, firstInput, it) }
            )


            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.systemGray.copy(alpha = 0.2f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onCancel() }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Abbrechen", style = AppFont.body, color = Color.label)
                }
                // Dims to 40 % and ignores taps until the parsed value is above zero.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (canConfirm) Color.accentColor else Color.accentColor.copy(alpha = 0.4f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = canConfirm
                        ) { onConfirm() }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Fertig", style = AppFont.body.bold(), color = Color.White)
                }
            }
        }
    }
}

/**
 * Applies one keypad key to the quantity text. The first digit after the overlay opens replaces
 * the prefilled quantity; later digits append, up to two digits (1…99).
 */
private fun handleKey(text: MutableState<String>, firstInput: MutableState<Boolean>, key: NumericKeypadKey) {
    when (key) {
        is NumericKeypadKey.Digit -> {
            // Trace with "3" prefilled: pressing 5 gives "5", pressing 2 then gives "52", pressing
            // 7 leaves "52".
            if (firstInput.value) {
                firstInput.value = false
                text.value = key.d
                Haptics.selection()
                return
            }
            // The two-character cap counts characters, so "05" is kept and parses as 5.
            if (text.value.length >= 2) return
            Haptics.selection()
            text.value = text.value + key.d
        }
        NumericKeypadKey.Backspace -> {
            // Backspace ends the replace mode, so the next digit is appended to what is left: "3",
            // backspace, 8 gives "8"; "12", backspace, 8 gives "18".
            firstInput.value = false
            if (text.value.isNotEmpty()) {
                Haptics.light()
                text.value = text.value.dropLast(1)
            }
        }
        NumericKeypadKey.Clear -> {
            firstInput.value = false
            // Haptic feedback only when there was text to clear; the flag and text are reset
            // either way.
            if (text.value.isNotEmpty()) Haptics.light()
            text.value = ""
        }
    }
}

/** Keypad 1–9, C, 0, ⌫ in four rows that share the given height. */
@Composable
fun NumericKeypad(modifier: Modifier = Modifier, onKey: (NumericKeypadKey) -> Unit) {
    // Three rows of digits and a last row of C, 0 and backspace, like a phone keypad.
    val rows = listOf(
        listOf(NumericKeypadKey.Digit("1"), NumericKeypadKey.Digit("2"), NumericKeypadKey.Digit("3")),
        listOf(NumericKeypadKey.Digit("4"), NumericKeypadKey.Digit("5"), NumericKeypadKey.Digit("6")),
        listOf(NumericKeypadKey.Digit("7"), NumericKeypadKey.Digit("8"), NumericKeypadKey.Digit("9")),
        listOf(NumericKeypadKey.Clear, NumericKeypadKey.Digit("0"), NumericKeypadKey.Backspace),
    )
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in rows) {
            // Each row takes an equal share of the keypad height after the three 8 dp gaps: 272 dp
            // gives (272 − 24) / 4 = 62 dp per row.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (key in row) {
                    // remember inside the loops is tied to call position, which stays fixed
                    // because the key layout never changes.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .pressable()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.systemGray.copy(alpha = 0.15f))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { onKey(key) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The three branches cover every key kind built in rows above.
                        when (key) {
                            is NumericKeypadKey.Digit ->
                                Text(key.d, style = AppFont.system(26, FontWeight.SemiBold).monospacedDigit(), color = Color.label)
                            NumericKeypadKey.Clear -> Text("C", style = AppFont.system(22, FontWeight.SemiBold), color = Color.label)
                            NumericKeypadKey.Backspace -> SymbolIcon("delete.left", size = 22.dp, tint = Color.label)
                        }
                    }
                }
            }
        }
    }
}

/** Placeholder of an empty number field: a short rounded dash at the height of the digits. */
@Composable
fun RoundedDashPlaceholder(fontSize: TextUnit, alpha: Float, color: Color) {
    // Converts the text size to dp with the current density and font scale, so at font scale 1.0 a
    // 34 sp size gives a 34 dp tall box.
    val height = with(LocalDensity.current) { fontSize.toDp() }
    Box(Modifier.height(height), contentAlignment = Alignment.Center) {
        // The dash is 60 % of that height wide and 12 % tall, e.g. 20.4 × 4.08 dp for 34 dp;
        // RoundedCornerShape(50) is 50 percent, which gives fully rounded ends.
        Box(
            Modifier
                .size(width = height * 0.6f, height = height * 0.12f)
                .clip(RoundedCornerShape(50))
                .background(color.copy(alpha = color.alpha * alpha)),
        )
    }
}

@Composable
fun SFChevronRightIcon(
    size: Dp,
    tint: Color,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    // FontWeight compares by weight value, so SemiBold, Bold and heavier all get the thicker
    // stroke.
    val strokeRatio = if (weight >= FontWeight.SemiBold) 0.12f else 0.10f
    // Canvas width is the chevron's span plus one stroke width: 17 dp at SemiBold gives 17 × 0.56
    // = 9.52 dp, at Normal 17 × 0.54 = 9.18 dp.
    val chevronWidth = size * (0.44f + strokeRatio)
    Canvas(
        modifier = modifier.size(width = chevronWidth, height = size)
    ) {
        val width = this.size.width
        val height = this.size.height
        val midX = width / 2f
        val midY = height / 2f
        // The arms span 0.44 of the height horizontally, centred; a stroke extends half its width
        // on each side, exactly the extra width added above, so the round caps stay inside the
        // canvas.
        val half = height * 0.44f / 2f
        val xRight = midX + half
        val xLeft = midX - half
        // Arms span 0.74 of the height vertically; adding the stroke (at most 0.12) reaches 0.86,
        // still within the canvas.
        val halfHeight = height * 0.74f / 2f
        // An open path from top-left to the right-hand tip at mid-height and back down to
        // bottom-left.
        val path = Path().apply {
            moveTo(xLeft, midY - halfHeight)
            lineTo(xRight, midY)
            lineTo(xLeft, midY + halfHeight)
        }
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = height * strokeRatio,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

/** SF Symbols `line.3.horizontal` — three equal horizontal bars. */
@Composable
fun SFLineThreeHorizontalIcon(
    size: Dp,
    tint: Color,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension
        // The stroke is 10 % of the side for SemiBold and heavier, 8.5 % otherwise.
        val strokeWidth = s * if (weight >= FontWeight.SemiBold) 0.10f else 0.085f
        val lineWidth = s * 0.87f
        val totalHeight = s * 0.58f
        // Line ends are pulled in by half a stroke so the round caps end exactly at the 87 % span.
        val left = (s - lineWidth) / 2f + strokeWidth / 2f
        val right = (s + lineWidth) / 2f - strokeWidth / 2f
        val top = (s - totalHeight) / 2f + strokeWidth / 2f
        // Trace for s = 24 at Normal weight: stroke 2.04, top 6.06, gap 5.94, so the lines sit at
        // y = 6.06, 12.0 and 17.94, centred on 12 and filling 13.92 from outer edge to outer edge.
        val gap = (totalHeight - strokeWidth) / 2f
        repeat(3) { i ->
            val y = top + i * gap
            drawLine(
                color = tint,
                start = Offset(left, y),
                end = Offset(right, y),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
        }
    }
}

/** SF Symbols `chevron.right.circle.fill` — filled circle with the chevron cut out of it. */
@Composable
fun SFChevronRightCircleFillIcon(
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The offscreen layer confines the Clear blend below to this icon's own pixels, so the chevron
    // shows whatever lies behind the icon.
    Canvas(
        modifier = modifier
            .size(size)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    ) {
        // r is the circle's diameter, 85 % of the smaller side: a 20 dp icon gives a 17 dp circle.
        val r = this.size.minDimension * 0.85f
        val center = Offset(this.size.width / 2f, this.size.height / 2f)

        // Filled circle.
        drawCircle(color = tint, radius = r / 2f, center = center)

        // Cut chevron out of it (slightly right of centre).
        val cx = center.x + r * 0.03f
        // The chevron is 0.22 r wide and 0.42 r tall, shifted right by 0.03 r so its visual mass
        // sits near the centre.
        val chevHalf = r * 0.22f / 2f
        val chevPath = Path().apply {
            moveTo(cx - chevHalf, center.y - r * 0.42f / 2f)
            lineTo(cx + chevHalf, center.y)
            lineTo(cx - chevHalf, center.y + r * 0.42f / 2f)
        }
        // BlendMode.Clear zeroes the covered pixels whatever the paint colour, so the chevron is
        // cut out as a transparent hole.
        drawPath(
            path = chevPath,
            color = Color.Black,
            style = Stroke(
                width = r * 0.10f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            ),
            blendMode = BlendMode.Clear
        )
    }
}

/**
 * Tap-and-long-press modifier for menu tiles and menu cards.
 *
 *  - Long-press: holding for [minimumDurationMillis] fires [onLongPress] once.
 *  - Tap: releasing before the threshold fires [onTap]; further taps within 0.5 s of the
 *    previous one keep firing [onTap].
 *
 * [onPressing] reports whether the tile is currently pressed.
 *
 * Distance tolerance: a finger drifting more than [maximumDistance] from the initial press
 * point cancels the press.
 */
fun Modifier.tileTapAndHold(
    key: Any?,
    onPressing: (Boolean) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    minimumDurationMillis: Long = 1300L,
    maximumDistance: Dp = 40.dp
): Modifier = composed {
    // Held in updated State so a gesture already running uses the newest callbacks and hold time
    // without restarting the pointer loop.
    val currentOnPressing = rememberUpdatedState(onPressing)
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val currentMinimumDurationMillis = rememberUpdatedState(minimumDurationMillis)
    // Rounded to whole pixels and used as a pointerInput key, so a density change restarts the
    // detector with a new threshold.
    val distanceThresholdInt = with(LocalDensity.current) { maximumDistance.roundToPx() }

    // Contacts shorter than this are treated as touch noise rather than taps.
    val minimumTapDurationMillis = 40L

    Modifier
        .pointerInput(key, distanceThresholdInt) {
            val slop = distanceThresholdInt.toFloat()
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                // The pressed state is reported at the moment of touch, before it is known whether
                // this becomes a tap, a hold or a drift.
                currentOnPressing.value(true)
                val initialPosition = down.position

                var drifted = false
                // Null when the long-press threshold elapses or the finger drifts away.
                val up = withTimeoutOrNull(currentMinimumDurationMillis.value) {
                    var released: PointerInputChange? = null
                    while (released == null && !drifted) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // Compares squared distances to avoid a square root: with 40 dp at density
                        // 2 the slop is 80 px, so the limit is 6400.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change != null &&
                            (change.position - initialPosition).getDistanceSquared() > slop * slop
                        ) {
                            drifted = true
                        }
                        // The release is the first change for the same pointer id that is no
                        // longer pressed; the loop also stops once drifted is set.
                        released = event.changes.firstOrNull { it.id == down.id && !it.pressed }
                    }
                    // Consuming the release keeps outer click handlers from acting on it.
                    released?.consume()
                    released
                }

                // Three outcomes: drifting cancels quietly, a timeout with no release fires the
                // long press, and a release in time is a tap if it was long enough. Only a counted
                // tap opens the repeat window below.
                val fired = when {
                    drifted -> {
                        currentOnPressing.value(false)
                        false
                    }
                    up == null -> {
                        currentOnLongPress.value()
                        currentOnPressing.value(false)
                        false
                    }
                    else -> {
                        currentOnPressing.value(false)
                        // A 25 ms contact fires no tap and returns false, so no repeat window
                        // follows it either.
                        val didFire = up.uptimeMillis - down.uptimeMillis >= minimumTapDurationMillis
                        if (didFire) currentOnTap.value()
                        didFire
                    }
                }

                // Each loop pass waits up to 500 ms for another touch; a timeout or a touch
                // farther than the slop from the first press point ends the window.
                while (fired) {
                    val nextDown = withTimeoutOrNull(500L) {
                        awaitFirstDown(requireUnconsumed = false)
                    } ?: break

                    // Walking off the tile ends the rapid-repeat window.
                    if ((nextDown.position - initialPosition).getDistanceSquared() > slop * slop) break

                    // Repeat presses neither check drift nor time a long press: a second press
                    // held for 2 s still ends as a tap when released, if it lasted at least 40 ms.
                    currentOnPressing.value(true)
                    var nextUp: PointerInputChange? = null
                    // Waits only for this pointer's release, with no timeout.
                    while (nextUp == null) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        nextUp = event.changes.firstOrNull { it.id == nextDown.id && !it.pressed }
                    }
                    nextUp.consume()
                    currentOnPressing.value(false)
                    if (nextUp.uptimeMillis - nextDown.uptimeMillis >= minimumTapDurationMillis) {
                        currentOnTap.value()
                    }
                }
            }
        }
}

/**
 * Default for isPageDragging; nothing here writes it, so tiles using it never hold back their
 * press scale.
 */
val menuGridNeverDragging: State<Boolean> = mutableStateOf(false)

/**
 * Tap / hold detection for a tile: releasing within [slop] before [holdMillis] is a tap,
 * holding longer is a long press. [onPressChange] brackets every gesture.
 */
private fun Modifier.tileTapAndHold(
    onPressChange: (Boolean) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    key: Any?,
    slop: Dp,
    holdMillis: Long,
): Modifier = composed {
    // Read through delegates so the long-lived gesture loop calls the newest lambdas.
    val currentOnPressChange by rememberUpdatedState(onPressChange)
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    pointerInput(key) {
        val slopPx = slop.toPx()
        awaitEachGesture {
            // requireUnconsumed = false lets the tile react even when an inner element already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // true: released in time, false: moved past the slop, null: held past the timeout
            val outcome = withTimeoutOrNull(holdMillis) {
                var result: Boolean? = null
                while (result == null) {
                    // A missing change for the first pointer is treated like a release.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                    result = when {
                        change == null || !change.pressed -> true
                        (change.position - down.position).getDistance() > slopPx -> false
                        else -> null
                    }
                }
                result
            }
            // The press flag is raised only after the outcome is known, so for a tap it is raised
            // and cleared in the same pass; after a long press it stays up until the finger lifts
            // or the gesture is cancelled.
            currentOnPressChange(true)
            when (outcome) {
                null -> {
                    currentOnLongPress()
                    // Waiting for the lift here means the release after a long press does not also
                    // count as a tap.
                    waitForUpOrCancellation()
                }
                true -> currentOnTap()
                // Movement past the slop fires nothing; awaitEachGesture waits for every pointer
                // to lift before the next gesture starts.
                false -> {}
            }
            currentOnPressChange(false)
        }
    }
}

/**
 * Visual-only tile press-down scale, driven by whether [itemId] is the pressed item.
 * Scale updates are held back while [isPageDragging] is true.
 */
@Composable
fun rememberTilePressScale(
    itemId: Int,
    pressedItemId: Int?,
    isPageDragging: State<Boolean>,
): State<Float> {
    // Starts unscaled and lives per call site; MenuGridView calls this inside its loops, so each
    // tile position keeps its own Animatable.
    val anim = remember { Animatable(1f) }
    val spring = remember { AppAnimations.springSpec(0.25, 1.0) }
    val pressed = pressedItemId == itemId
    // Restarts whenever this tile becomes pressed or released, cancelling the previous collection;
    // firstCollection is true again on each restart.
    LaunchedEffect(pressed) {
        var firstCollection = true
        // snapshotFlow emits the current dragging value first and then each change; collectLatest
        // cancels an unfinished animation when a newer value arrives, and while dragging is true
        // nothing is done, so the scale keeps its value.
        snapshotFlow { isPageDragging.value }.collectLatest { dragging ->
            if (!dragging) {
                val target = if (pressed) Motion.TILE_PRESS_SCALE else 1f
                if (firstCollection) {
                    // Snap on the first emission, animate on later ones.
                    anim.snapTo(target)
                } else {
                    anim.animateTo(target, spring)
                }
            }
            // Cleared after the first emission even when it was dragging = true, so the move to
            // the target when that drag ends is animated rather than snapped.
            firstCollection = false
        }
    }
    // Returned as State and read inside the tile's graphicsLayer block, so scale changes redraw
    // the tile without recomposing it.
    return anim.asState()
}

/**
 * Lays out a page of menu items in a fixed grid: each cell shows the item whose gridPosition
 * equals its flat index, or a blank space when there is none or it is hidden.
 */
@Composable
fun MenuGridView(
    page: MenuPageModel,
    columns: Int,
    rows: Int,
    onTap: (MenuItemModel) -> Unit,
    prepStats: Map<Int, ItemPrepStat> = emptyMap(),
    isPageDragging: State<Boolean> = menuGridNeverDragging,
    onLongPress: ((MenuItemModel) -> Unit)? = null,
    showImages: Boolean = false,
    isAtLimit: (MenuItemModel) -> Boolean = { false },
    hiddenItemIds: Set<Int> = emptySet(),
    modifier: Modifier = Modifier
) {
    // A single id, so at most one tile shows as pressed; written by the tiles' onPressChange
    // callbacks.
    var pressedItemId by remember { mutableStateOf<Int?>(null) }
    // Set by a long press to show that tile's full name; any tile's tap clears it, so at most one
    // name label shows.
    var selectedItemId by remember { mutableStateOf<Int?>(null) }
    // Rebuilt only when page.items changes; the capacity of twice the item count leaves room so
    // filling the map does not resize it.
    val gridItems = remember(page.items) {
        HashMap<Int, MenuItemModel>(page.items.size * 2).apply {
            // First item wins when several share a grid position.
            page.items.forEach { if (!containsKey(it.gridPosition)) put(it.gridPosition, it) }
        }
    }
    // The page's column and row counts are kept at least 1, so the loops below always lay out at
    // least one cell.
    val effectiveColumns = maxOf(1, page.columns(columns))
    val effectiveRows = maxOf(1, page.rows(rows))
    val gap = 8.dp
    val outer = 10.dp

    // Tile at a flat grid cell index, or null when the cell is empty or its item is hidden.
    fun item(gridIndex: Int): MenuItemModel? {
        val model = gridItems[gridIndex] ?: return null
        if (model.itemId in hiddenItemIds) return null
        return model
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val viewConfiguration = LocalViewConfiguration.current
        // The platform touch slop in dp and, below, the platform long-press timeout set each
        // tile's tap and hold limits.
        val tapSlop = with(LocalDensity.current) { viewConfiguration.touchSlop.toDp() }

        Column(
            Modifier
                .padding(outer)
                .fillMaxSize(),
        ) {
            for (r in 0 until effectiveRows) {
                // Every row gets weight 1 for equal heights; rows after the first add an 8 dp gap
                // above.
                Row(
                    if (r > 0) Modifier.padding(top = gap).fillMaxWidth().weight(1f)
                    else Modifier.fillMaxWidth().weight(1f),
                ) {
                    for (c in 0 until effectiveColumns) {
                        // Row-major index: with 4 columns, row 2 and column 1 give 9, so the item
                        // at gridPosition 9 lands there; items at positions beyond rows × columns
                        // are never shown.
                        val gridIndex = (r * effectiveColumns) + c
                        val menuItem = item(gridIndex)
                        if (menuItem != null) {
                            val itemId = menuItem.itemId
                            // Over-limit tiles fade to 0.65 and ignore taps, while their long
                            // press still fires.
                            val overLimit = isAtLimit(menuItem)
                            val stats = prepStats[itemId]
                            val isPressed = pressedItemId == itemId
                            // Called before key(), so this animation's slot follows the loop
                            // position rather than the item.
                            val scale = rememberTilePressScale(itemId, pressedItemId, isPageDragging)
                            // key(itemId, gridIndex) ties the tile's remembered gesture state to
                            // both item and cell, so moving an item to another cell restarts its
                            // pointer input.
                            key(itemId, gridIndex) {
                                // The layer scale comes before the clip, so the rounded tile
                                // shrinks as a whole; the call with onPressChange resolves to the
                                // private tileTapAndHold overload, fed with the platform slop and
                                // long-press timeout.
                                Box(
                                    Modifier
                                        .then(if (c > 0) Modifier.padding(start = gap) else Modifier)
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .graphicsLayer {
                                            scaleX = scale.value
                                            scaleY = scale.value
                                            clip = false
                                        }
                                        .clip(RoundedCornerShape(10.dp))
                                        .tileTapAndHold(
                                            onPressChange = { pressed -> pressedItemId = if (pressed) itemId else null },
                                            onTap = {
                                                selectedItemId = null
                                                if (!overLimit) onTap(menuItem)
                                            },
                                            onLongPress = {
                                                selectedItemId = itemId
                                                onLongPress?.invoke(menuItem)
                                            },
                                            key = itemId,
                                            slop = tapSlop,
                                            holdMillis = viewConfiguration.longPressTimeoutMillis,
                                        ),
                                ) {
                                    MenuItemTile(
                                        item = menuItem,
                                        stats = stats,
                                        isPressed = isPressed,
                                        contentAlpha = if (overLimit) 0.65f else 1f,
                                        showImageBg = showImages,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    // Hidden while the page is being dragged, but selectedItemId
                                    // is kept, so the label comes back when the drag ends.
                                    if (selectedItemId == itemId && !isPageDragging.value) {
                                        SelectedTileInfo(menuItem.name, Modifier.align(Alignment.BottomCenter).padding(8.dp))
                                    }
                                }
                            }
                        } else {
                            // Empty or hidden cells still take their weight and leading gap, so
                            // the columns stay aligned.
                            Spacer(
                                if (c > 0) Modifier.padding(start = gap).weight(1f).fillMaxHeight()
                                else Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Motion constants of the menu grid. */
object Motion {
    /** Scale of a menu tile while it is held down. */
    const val TILE_PRESS_SCALE = 0.94f
}

/**
 * One tile of [MenuGridView]: the menu cell sized to the space it gets, faded by [contentAlpha]
 * (items at their stock limit) and darkened slightly while pressed.
 */
@Composable
fun MenuItemTile(
    item: MenuItemModel,
    stats: ItemPrepStat?,
    isPressed: Boolean,
    contentAlpha: Float,
    showImageBg: Boolean,
    modifier: Modifier = Modifier,
) {
    // The layer alpha fades the whole tile including the press overlay; the constraint sizes reach
    // the cell as plain dp numbers for its font scaling.
    BoxWithConstraints(modifier.graphicsLayer { alpha = contentAlpha }) {
        MenuItemCell(item, stats, maxWidth.value, maxHeight.value, showImageBg, false, Modifier.fillMaxSize())
        // While pressed, a 6 % black layer darkens the tile slightly on top of the scale-down.
        if (isPressed) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.06f)),
            )
        }
    }
}

/** Full name of a long-pressed tile, shown over its lower edge (names on tiles may be cut). */
@Composable
fun SelectedTileInfo(name: String, modifier: Modifier = Modifier) {
    Text(
        text = name,
        style = AppFont.caption.bold(),
        color = Color.White,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.72f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * Measures its own constraints and forwards them to the sized overload below, without an image.
 */
@Composable
fun MenuItemCell(
    item: MenuItemModel,
    prepStat: ItemPrepStat? = null,
    limitReached: Boolean = false,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier) {
        MenuItemCell(item, prepStat, maxWidth.value, maxHeight.value, false, limitReached, Modifier.fillMaxSize())
    }
}

/**
 * Draws one menu tile whose text sizes follow the cell's smaller side; sold-out or at-limit items
 * are greyed, faded and lose their shadow, chevron and prep badge.
 */
@Composable
fun MenuItemCell(
    model: MenuItemModel,
    stat: ItemPrepStat?,
    cellWidth: Float,
    cellHeight: Float,
    showImage: Boolean = false,
    limitReached: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The photo is used only when showImage is set and the model has a URL.
    val imageURL = if (showImage) model.imageURL else null
    val soldOut = model.isEffectivelySoldOut
    // Both states dim the tile, but only soldOut adds the "Ausverkauft" label.
    val isDim = soldOut || limitReached

    // Undimmed tiles take bgColor, then color, then white, each hex string used only when
    // colorFromHex returns a colour.
    val backdrop: Color = if (isDim) Color(0.85f, 0.85f, 0.85f)
    else colorFromHex(model.bgColor)
        ?: colorFromHex(model.color)
        ?: Color.White

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The name size is 18 % of the smaller side within 14–28: a 120 × 90 cell gives 16.2, a
        // 200 × 160 cell gives 28.8 capped to 28, and a 60 × 60 cell gives 10.8 raised to 14.
        val minSide = minOf(cellWidth, cellHeight)
        val rawScale = minSide * 0.18f
        val fontSize = max(
            14f,
            min(28f, rawScale),
        )
        // The price size is 11 % of the smaller side within 11–18: 90 gives 9.9 raised to 11, 160
        // gives 17.6.
        val priceSize = max(
            11f,
            min(18f, minSide * 0.11f),
        )

        val tileShape = RoundedCornerShape(12.dp)
        // Dim tiles drop to 70 % alpha with no shadow and a slightly darker outline.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (isDim) 0.7f else 1f)
                .shadow(
                    elevation = if (isDim) 0.dp else 3.dp,
                    shape = tileShape,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.32f),
                )
                .clip(tileShape)
                .background(backdrop)
                .border(1.dp, Color.Black.copy(alpha = if (isDim) 0.18f else 0.1f), tileShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Image fills the tile and is drawn under the content.
            if (imageURL != null) {
                // Drawn before the column, so the text sits on top of the photo.
                StandTileImage(
                    imageURL = imageURL,
                    isSoldOut = isDim,
                    modifier = Modifier.matchParentSize(),
                )
            }

            // clipToBounds keeps the content inside the tile.
            Column(
                modifier = Modifier.fillMaxSize().clipToBounds().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (soldOut) {
                    // The sold-out label is 2 below the price size but never under 10.
                    Text(
                        text = "Ausverkauft",
                        color = Color.Black,
                        style = AppFont.system(max(10f, priceSize - 2f), FontWeight.ExtraBold),
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.85f))
                            .border(1.5.dp, Color.Black, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }

                // Text turns white over a photo and black otherwise; dim tiles lower its alpha
                // further.
                val labelColor = if (imageURL != null) {
                    if (isDim) Color.White.copy(alpha = 0.7f) else Color.White
                } else {
                    if (isDim) Color.Black.copy(alpha = 0.45f) else Color.Black
                }

                // autoSize may shrink the name to half its computed size in 1 sp steps to fit two
                // lines: 20 allows 10 to 20.
                Text(
                    text = model.displayName,
                    style = AppFont.system(fontSize, FontWeight.Bold),
                    color = labelColor,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    autoSize = TextAutoSize.StepBased((fontSize * 0.5f).sp, fontSize.sp, 1.sp),
                )

                // A price of zero or below shows no price line.
                if (model.price > 0) {
                    Text(
                        text = fmtChf(model.price),
                        style = AppFont.system(priceSize, FontWeight.Medium),
                        color = labelColor.copy(alpha = labelColor.alpha * 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Only active items with variants get the chevron, sized 2 above the price size,
                // e.g. 13 for an 11 price.
                if (!isDim && model.hasVariants) {
                    SFChevronRightCircleFillIcon(
                        size = (priceSize + 2f).dp,
                        tint = if (imageURL != null) Color.White.copy(alpha = 0.8f)
                        else Color.Black.copy(alpha = 0.55f),
                    )
                }

                // The prep-time badge needs a smaller side above 64 dp, so tight cells keep room
                // for the name.
                if (stat != null && !isDim && minSide > 64f) {
                    val badgeColor = Color.Black.copy(alpha = 0.5f)
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.6f))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon("clock", size = max(8f, priceSize - 4f).dp, tint = badgeColor)
                        Text(
                            text = stat.shortLabel,
                            style = AppFont.system(max(9f, priceSize - 3f), FontWeight.SemiBold),
                            color = badgeColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Item photo filling a menu tile, loaded from [imageURL] through the shared image cache. While
 * loading (or if it fails) nothing is drawn, so the tile colour shows; sold-out items are greyed.
 */
@Composable
fun StandTileImage(imageURL: String, isSoldOut: Boolean, modifier: Modifier = Modifier) {
    // Parsed once per URL; both the remembered image and the effect below are keyed to the URL, so
    // a new URL starts over.
    val uri = remember(imageURL) { Uri.parse(imageURL) }
    // A cache hit is shown in the first frame with no loading step.
    var image by remember(imageURL) { mutableStateOf(AvatarCache.shared.image(uri)) }
    // Fetches only on a cache miss; the result is written to state, which recomposes to show it.
    LaunchedEffect(imageURL) {
        if (image == null) image = AvatarCache.shared.prefetch(uri)
    }
    // Without a bitmap the function returns early and draws nothing, so the tile colour shows.
    val bitmap = image ?: return
    // Zero saturation renders the photo in greyscale, and sold-out photos are also drawn at half
    // opacity.
    Image(
        bitmap = bitmap,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        colorFilter = if (isSoldOut) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null,
        alpha = if (isSoldOut) 0.5f else 1f,
        modifier = modifier,
    )
}

// Placeholder cell for an empty menu slot: a dashed, rounded outline sized to fill the cell.
@Composable
fun EmptyMenuCell(modifier: Modifier = Modifier) {
    // Draws only a faint dashed outline, so empty slots stay visible without looking like tiles.
    Canvas(modifier = modifier) {
        val dashWidth = 1.dp.toPx()
        val dashLength = 4.dp.toPx()
        val offset = Offset(dashWidth / 2, dashWidth / 2)
        // The rectangle is inset by half the stroke on each side so the stroke is not cut by the
        // canvas edges.
        val cellSize = Size(size.width - dashWidth, size.height - dashWidth)
        val cornerRadius = 12.dp.toPx()
        
        // Dashes and gaps are both 4 dp, starting at phase 0 from the rectangle's path start.
        drawRoundRect(
            color = Color.systemGray.copy(alpha = 0.2f),
            topLeft = offset,
            size = cellSize,
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(
                width = dashWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
            )
        )
    }
}
