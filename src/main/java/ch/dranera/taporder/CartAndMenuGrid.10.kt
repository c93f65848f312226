package ch.dranera.taporder

import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.pressable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import kotlin.math.ceil
import kotlin.math.max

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
    // This state is held by remember, so it is discarded when the overlay leaves composition.
    // Reopening it always starts with no selection and no focus.
    var focusedId by remember { mutableStateOf<Int?>(null) }
    var highlightedId by remember { mutableStateOf<Int?>(null) }
    var selectedIds by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Highest price among the selected variants, shown on the add button.
    val selectedPrice = parent.variants.filter { it.itemId in selectedIds }.maxOfOrNull { it.price } ?: 0.0

    // Compute grid dimensions dynamically: more columns for bigger sets.
    val variantCount = parent.variants.size
    // Column count by variant count: 2 gives 2 columns, 5 gives 2 columns and 3 rows, 7 gives 3
    // columns and 3 rows, 13 gives 4 columns and 4 rows. With 0 variants this yields 0.
    val maxColumns = when {
        variantCount <= 2 -> variantCount
        variantCount <= 6 -> 2
        variantCount <= 12 -> 3
        else -> 4
    }
    // The floor of 1 keeps the division below from dividing by zero. With 0 variants, rows comes
    // out as 0.
    val columns = max(1, maxColumns)
    val rows = ceil(variantCount / columns.toDouble()).toInt()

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
        // The scrim is composed before the card so it sits below it. Any tap that lands outside
        // the card closes the overlay.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(interactionSource = scrimInteraction, indication = null) { dismiss() }
        )

        // Card container capped at 600 x 520 dp.
        val cardInteraction = remember { MutableInteractionSource() }
        val cardShape = RoundedCornerShape(18.dp)
        // Modifier order matters here. The padding before sizeIn leaves a 24 dp margin outside the
        // card. The shadow comes before the clip so it is not cut off. The empty clickable
        // consumes taps so they never reach the dismissing scrim underneath.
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
                // The weight gives the title all remaining width, which keeps the close icon at
                // the end of the row.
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
                // Compose's GridCells.Fixed requires a count above zero, so the floor of 1 keeps a
                // parent with no variants from throwing. That case gives maxColumns 0.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(maxOf(1, maxColumns)),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(12.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // itemId is the lazy key, so it must be unique among the variants. Compose
                    // lazy layouts reject duplicate keys.
                    items(parent.variants, key = { it.itemId }) { variantModel ->
                        val atLimit = allowsMultiple && isAtLimit(variantModel)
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
                                    // Tapping toggles membership. Variants at their limit never
                                    // reach this, because the click returns early.
                                    selectedIds = if (variantModel.itemId in selectedIds) {
                                        selectedIds - variantModel.itemId
                                    } else {
                                        selectedIds + variantModel.itemId
                                    }
                                } else {
                                    // In single mode the pick goes straight to onSelect. The
                                    // overlay does not call onClose itself, so closing after a
                                    // pick is up to the caller.
                                    onSelect(variantModel)
                                }
                            },
                            onLongClick = {
                                if (allowsMultiple) {
                                    // Focus/unfocus on long press so user can see
                                    // which item they selected for removal.
                                    focusedId = if (focusedId == variantModel.itemId) {
                                        // A second long press on the same cell clears the focus.
                                        // Only one cell can be focused at a time.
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
                val btnInteraction = remember { MutableInteractionSource() }
                // This flag also disables the clickable, so the add action never runs with an
                // empty selection.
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
    // The result follows the order of parent.variants, not the order of tapping. Ids that match no
    // variant are dropped.
    val selectedVariants = model.variants.filter { it.itemId in selectedIds }
    // With no callback, nothing is added and the selection stays as it was.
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
    val frame = when {
        allowsMultiple && isFocused -> Color.systemOrange
        isSelected -> Color.accentColor
        else -> Color.Transparent
    }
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
        MenuItemCell(model, prepStats[model.itemId], limitReached = isDisabled, modifier = Modifier.fillMaxSize())
        if (isSelected) {
            SymbolIcon(
                name = "checkmark.circle.fill",
                size = 22.dp,
                tint = Color.accentColor,
                modifier = Modifier.padding(6.dp).background(Color.White, CircleShape),
            )
        }
    }
}
