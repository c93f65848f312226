/*
 * Shows caller content in a modal surface whose height comes from a sheet detent. On screens wider
 * than 540 dp it uses a fixed-width dialog, and on narrower screens a Material 3 bottom sheet.
 * `AppSheet` copies the caller's `visible` flag into local state and renders nothing while that
 * copy is false. `AppSheetItem` builds on it, driving visibility from whether an item is non-null
 * and keeping the last non-null item for the content.
 */
package ch.dranera.taporder.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Modal-Presenter für Sheets. Die Höhe richtet sich nach [detent]:
 * Medium = halbe verfügbare Höhe, Large/MediumLarge = verfügbare Höhe
 * abzüglich oberer Safe-Area und 10 dp. Auf breiten Bildschirmen erscheint
 * der Inhalt in einem Dialog mit 540 dp Breite.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    detent: SheetDetent = SheetDetent.Large,
    interactiveDismissDisabled: Boolean = false,
    content: @Composable () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    // Seeded from `visible`, then updated only by the effect below. A change to `visible`
    // therefore takes effect after the effect runs, not in the same composition.
    var isVisible by remember { mutableStateOf(visible) }

    LaunchedEffect(visible) { isVisible = visible }

    // While hidden, nothing is emitted and no sheet state is remembered, so each reopening starts
    // fresh.
    if (!isVisible) return

    // The comparison is strict, so a width of exactly 540 dp still gets the bottom sheet.
    if (configuration.screenWidthDp.dp > 540.dp) {
        // The dialog height is based on the full screen height. For example, with an 800 dp
        // screen, Medium gives 400 dp.
        val dialogHeight = when (detent) {
            SheetDetent.Medium -> screenHeight * 0.5f
            SheetDetent.Large,
            SheetDetent.MediumLarge,
            -> screenHeight - topSafeAreaInset() - 10.dp
        }
        // The dialog ignores outside taps and back presses while `interactiveDismissDisabled` is
        // set. Without `usePlatformDefaultWidth = false`, the platform width would override the
        // 540 dp width.
        Dialog(
            onDismissRequest = { if (!interactiveDismissDisabled) onDismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier = Modifier
                    .width(540.dp)
                    .height(dialogHeight),
                shape = RoundedCornerShape(20.dp),
                color = Color.systemBackground,
                contentColor = Color.label,
                tonalElevation = 0.dp,
                shadowElevation = 12.dp,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
        return
    }

    // `skipPartiallyExpanded` opens the sheet straight to full expansion. The veto stops only
    // transitions to `Hidden`, which is how dismissal is blocked on this path.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !interactiveDismissDisabled || it != SheetValue.Hidden },
    )

    // Only the bottom safe-drawing inset is passed to the content as padding. The top inset is
    // handled through the height calculation below.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        contentWindowInsets = { WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom) },
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Ohne endliche Höhe auf die Bildschirmhöhe zurückfallen.
            val availableHeight = if (maxHeight.isFinite) maxHeight else screenHeight
            // For example, with a 700 dp bound, Medium gives 350 dp. Large and MediumLarge both
            // subtract the top inset and a further 10 dp.
            val height = when (detent) {
                SheetDetent.Medium -> availableHeight * 0.5f
                SheetDetent.Large,
                SheetDetent.MediumLarge,
                -> availableHeight - topSafeAreaInset() - 10.dp
            }
            // Consuming the top inset keeps nested inset-aware content from padding for the top
            // area a second time.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .consumeWindowInsets(
                        WindowInsets.safeDrawing
                            .only(WindowInsetsSides.Top),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}

/**
 * Zeigt ein Sheet, solange [item] nicht null ist, und reicht das Element an [content] weiter.
 */
@Composable
fun <T> AppSheetItem(
    item: T?,
    onDismiss: () -> Unit,
    detent: SheetDetent = SheetDetent.Large,
    interactiveDismissDisabled: Boolean = false,
    content: @Composable (T) -> Unit,
) {
    // Letztes Element behalten, damit der Inhalt beim Ausblenden sichtbar bleibt.
    val staged = remember { mutableStateOf(item) }
    // Only non-null items are staged. When `item` becomes null, the previous value stays in place,
    // so the content can still render while the sheet leaves.
    if (item != null && staged.value != item) {
        staged.value = item
    }

    AppSheet(
        visible = item != null,
        onDismiss = onDismiss,
        detent = detent,
        interactiveDismissDisabled = interactiveDismissDisabled,
    ) {
        // `staged` is null only if no non-null item has arrived yet. In that case the sheet body
        // is empty.
        staged.value?.let { content(it) }
    }
}
