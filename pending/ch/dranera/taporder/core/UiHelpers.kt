package ch.dranera.taporder.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private var secureScreenCount = 0

/** Return true when the smallest screen width is below 600dp, i.e. the device is a phone. */
@Composable
fun isPhoneDevice(): Boolean {
    val config = androidx.compose.ui.platform.LocalConfiguration.current
    return config.smallestScreenWidthDp < 600
}

/** Top inset of the safe drawing area. */
@Composable
fun topSafeAreaInset(): Dp = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()

/** Bottom inset of the safe drawing area. */
@Composable
fun bottomSafeAreaInset(): Dp = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()

@Composable
fun TopSafeAreaInset(): Dp = topSafeAreaInset()

@Composable
fun BottomSafeAreaInset(): Dp = bottomSafeAreaInset()

/** Show content as a modal bottom sheet on phones and as a dialog on larger devices. */
@Composable
fun AppSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    detent: SheetDetent = SheetDetent.Large,
    interactiveDismissDisabled: Boolean = false,
    content: @Composable () -> Unit
) {
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    if (isPhoneDevice()) {
        // Only MediumLarge keeps a partially expanded state. While dismissal is disabled, any move
        // to Hidden is rejected, so swiping down cannot close the sheet.
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = detent != SheetDetent.MediumLarge,
            confirmValueChange = remember(interactiveDismissDisabled) {
                { value: SheetValue -> !interactiveDismissDisabled || value != SheetValue.Hidden }
            }
        )
        // Starts from visible so a sheet shown initially is composed on the first frame.
        val modalSheetVisible = remember { mutableStateOf(visible) }
        // Keep the sheet composed until its hide animation has finished.
        LaunchedEffect(visible) {
            if (visible) {
                modalSheetVisible.value = true
            } else if (modalSheetVisible.value) {
                // finally clears the flag even when hide() throws or is cancelled, so the sheet is
                // never left composed after visible turns false.
                try {
                    sheetState.hide()
                } finally {
                    modalSheetVisible.value = false
                }
            }
        }
        // Returns after the effect is registered, so the hide animation can still run.
        if (!modalSheetVisible.value) return
        val requestDismiss = remember(interactiveDismissDisabled, onDismiss) {
            {
                if (!interactiveDismissDisabled) {
                    onDismiss()
                }
            }
        }
        // Window insets are zeroed here because PhoneSheetContent applies navigation bar padding
        // itself.
        ModalBottomSheet(
            onDismissRequest = requestDismiss,
            sheetState = sheetState,
            containerColor = Color.systemBackground,
            contentColor = Color.label,
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            dragHandle = null,
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
        ) { PhoneSheetContent(screenHeight, detent, content) }
    } else {
        // Dialogs have no hide animation and disappear at once.
        if (!visible) return
        val targetHeight = when (detent) {
            // Keeps a 64dp margin. On a 600dp screen, Medium is 440dp and Large is 536dp.
            SheetDetent.Medium -> minOf(440.dp, screenHeight - 64.dp)
            SheetDetent.Large, SheetDetent.MediumLarge -> minOf(720.dp, screenHeight - 64.dp)
        }
        Dialog(
            onDismissRequest = remember(interactiveDismissDisabled, onDismiss) {
                {
                    if (!interactiveDismissDisabled) {
                        onDismiss()
                    }
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = !interactiveDismissDisabled,
                dismissOnClickOutside = !interactiveDismissDisabled,
                usePlatformDefaultWidth = false
            )
        ) {
            DialogSheetContent(targetHeight, content)
        }
    }
}

@Composable
private fun ColumnScope.PhoneSheetContent(screenHeight: Dp, detent: SheetDetent, content: @Composable () -> Unit) {
    // For example, with an 800dp screen the maximum is 724dp, giving Medium 400dp, MediumLarge
    // 600dp and Large 724dp.
    val maximumHeight = screenHeight - 76.dp
    val selectedHeight = when (detent) {
        SheetDetent.Medium -> minOf(screenHeight * 0.50f, maximumHeight)
        SheetDetent.MediumLarge -> minOf(screenHeight * 0.75f, maximumHeight)
        SheetDetent.Large -> maximumHeight
    }
    Box(Modifier.fillMaxWidth().height(selectedHeight).navigationBarsPadding()) { content() }
}

@Composable
private fun DialogSheetContent(height: Dp, content: @Composable () -> Unit) {
    // Uses a height cap rather than a fixed height, so the dialog shrinks to its content.
    Box(
        Modifier.fillMaxWidth()
            .heightIn(max = height)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .background(Color.secondarySystemBackground, RoundedCornerShape(24.dp))
    ) { content() }
}
