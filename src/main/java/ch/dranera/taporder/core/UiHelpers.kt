package ch.dranera.taporder.core

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // Items are compared with equals, and null never overwrites the staged item.
    if (item != null && staged.value != item) {
        staged.value = item
    }

    AppSheet(
        visible = item != null,
        onDismiss = onDismiss,
        detent = detent,
        interactiveDismissDisabled = interactiveDismissDisabled,
    ) {
        staged.value?.let { content(it) }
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

// MARK: - Full Screen Cover

@Composable
fun FullScreenCover(
    visible: Boolean,
    modifier: Modifier = Modifier,
    zIndex: Float = 10f,
    background: Color = Color.systemBackground,
    content: @Composable () -> Unit
) {
    // The offset lambda returns the full height, so the cover rises from the bottom edge and
    // leaves downward.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxSize().zIndex(zIndex),
        enter = slideInVertically(animationSpec = AppAnimations.appStandardIntOffset) { it },
        exit = slideOutVertically(animationSpec = AppAnimations.appStandardIntOffset) { it }
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                // Swallow touches so they don't reach the content underneath.
                .pointerInput(Unit) {
                    detectTapGestures { }
                }
        ) {
            content()
        }
    }
}

@Composable
fun <T : Any> FullScreenCoverItem(
    item: T?,
    modifier: Modifier = Modifier,
    zIndex: Float = 10f,
    background: Color = Color.systemBackground,
    content: @Composable (T) -> Unit
) {
    // Keeps the last non-null item so the content stays visible while the cover slides out.
    val cached = remember { mutableStateOf(item) }
    // Only non-null items are cached, so setting item to null leaves the last one in place. The
    // inequality check keeps composition from writing the same value again.
    if (item != null && cached.value != item) {
        cached.value = item
    }

    // Visibility follows the live item, not the cache, so a null item starts the exit slide while
    // the cached content stays drawn.
    FullScreenCover(
        visible = item != null,
        modifier = modifier,
        zIndex = zIndex,
        background = background
    ) {
        // Null only if item has never been non-null.
        cached.value?.let { visibleItem ->
            content(visibleItem)
        }
    }
}

@Composable
private fun AlertButtonCell(
    button: AlertButton,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: Int = 17,
) {
    // Only Destructive is red. Cancel stays blue and is set apart by its semibold weight.
    val tint = when (button.role) {
        AlertButton.Role.Destructive -> Color.systemRed
        else -> Color.systemBlue
    }
    val weight = if (button.role == AlertButton.Role.Cancel) FontWeight.SemiBold else FontWeight.Normal
    Box(
        modifier = modifier
            .clickable {
                // Every button runs its own action first and then closes the dialog. No button can
                // keep it open.
                button.onClick()
                onDismiss()
            }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            button.title,
            color = tint,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = AppFont.system(fontSize, weight),
        )
    }
}

/** Plain text with its size in sp as a number, in the app's default label colour. */
@Composable
private fun AppText(
    text: String,
    color: Color = Color.label,
    fontSize: Int = 17,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: androidx.compose.ui.text.style.TextOverflow = androidx.compose.ui.text.style.TextOverflow.Clip,
) {
    Text(text, color = color, textAlign = textAlign, maxLines = maxLines, overflow = overflow, style = AppFont.system(fontSize, fontWeight))
}

/** Centered alert: rounded card, bold title, optional message, hairline-separated buttons. */
@Composable
fun AppAlertDialog(
    visible: Boolean,
    title: String,
    message: String? = null,
    buttons: List<AlertButton> = listOf(AlertButton("OK")),
    onDismiss: () -> Unit,
) {
    if (!visible) return
    // An empty list falls back to a single OK button, so the dialog always has a way to close.
    val row = buttons.ifEmpty { listOf(AlertButton("OK")) }
    val twoButtons = row.size == 2
    // Cancel goes on the leading side of a two-button row, on the trailing side otherwise.
    val ordered = if (twoButtons) {
        // sortedWith is stable, so buttons other than Cancel keep their given order. Here Cancel
        // sorts first, on the leading side.
        row.sortedWith(compareBy { if (it.role == AlertButton.Role.Cancel) 0 else 1 })
    } else {
        // With one button or three or more, Cancel sorts last, to the bottom of the stack.
        row.sortedWith(compareBy { if (it.role == AlertButton.Role.Cancel) 1 else 0 })
    }
    // The first Cancel button, if any, also handles the back press: its action runs before
    // onDismiss. Outside taps never dismiss, and without a Cancel button back only calls
    // onDismiss.
    val cancel = row.firstOrNull { it.role == AlertButton.Role.Cancel }

    Dialog(
        onDismissRequest = {
            cancel?.onClick?.invoke()
            onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The fixed 270dp width applies only because usePlatformDefaultWidth is off.
        Surface(
            modifier = Modifier.width(270.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFF2F2F2),
            contentColor = Color.label,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
        ) {
            Column {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText(title, fontSize = 17, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    // An empty message is treated like null, so no spacer is added.
                    if (!message.isNullOrEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        AppText(
                            message,
                            color = Color.label,
                            fontSize = 13,
                            textAlign = TextAlign.Center,
                            maxLines = 4,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                if (twoButtons) {
                    Row(modifier = Modifier.fillMaxWidth().height(44.dp)) {
                        ordered.forEachIndexed { index, button ->
                            AlertButtonCell(
                                button = button,
                                onDismiss = onDismiss,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                            // Only one vertical hairline is drawn, after the first cell, so it
                            // falls between the two buttons.
                            if (index == 0) {
                                Box(
                                    modifier = Modifier
                                        .width(0.5.dp)
                                        .fillMaxHeight()
                                        .background(Color.separator),
                                )
                            }
                        }
                    }
                } else {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        ordered.forEachIndexed { index, button ->
                            AlertButtonCell(
                                button = button,
                                onDismiss = onDismiss,
                                modifier = Modifier.fillMaxWidth().height(44.dp),
                            )
                            // A separator goes between stacked buttons but not after the last one.
                            if (index < ordered.size - 1) {
                                HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Content of the alert dialog: title, optional message, a divider and the buttons in a row or a column.
@Composable
private fun AppAlertDialogContent(
    isSideBySide: Boolean,
    title: String,
    message: String?,
    buttons: List<AlertButton>,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Text block
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 19.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title is always shown, even when empty.
            Text(
                text = title,
                style = AppFont.headline,
                color = Color.label,
                textAlign = TextAlign.Center,
            )
            // A null or empty message adds no Text, so no 4dp gap sits under the title.
            if (!message.isNullOrEmpty()) {
                Text(
                    text = message,
                    style = AppFont.footnote,
                    color = Color.label,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Horizontal divider above buttons
        HorizontalDivider(
            color = Color.separator,
            thickness = 0.5.dp,
        )

        // Buttons
        if (isSideBySide) {
            // Side by side
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A divider goes only before the second and later buttons, so n buttons get n − 1
                // dividers and a single button gets none.
                buttons.forEachIndexed { index, button ->
                    if (index > 0) {
                        VerticalDivider(
                            color = Color.separator,
                            thickness = 0.5.dp,
                        )
                    }
                    // weight(1f) splits the width left after the dividers equally. Two buttons in
                    // a 300dp row get (300 − 0.5) / 2 = 149.75dp each.
                    AlertButtonCell(
                        button,
                        onClose,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        } else {
            // Stacked vertically
            Column(modifier = Modifier.fillMaxWidth()) {
                // Stacked buttons each take 44dp, with a 0.5dp divider only between neighbours.
                // Three buttons need 3 × 44 + 2 × 0.5 = 133dp. An empty list leaves only the
                // divider above.
                buttons.forEachIndexed { index, button ->
                    if (index > 0) {
                        HorizontalDivider(
                            color = Color.separator,
                            thickness = 0.5.dp,
                        )
                    }
                    AlertButtonCell(
                        button,
                        onClose,
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                    )
                }
            }
        }
    }
}

/**
 * Action sheet at the bottom of the screen: optional title and message above the buttons, the
 * Cancel button in its own card below. A button with role Cancel in [buttons] takes that place;
 * without one, "Abbrechen" is added. Every button closes the sheet after its action.
 */
@Composable
fun AppConfirmationDialog(
    visible: Boolean,
    title: String?,
    message: String? = null,
    buttons: List<AlertButton>,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    val cancelButton = buttons.firstOrNull { it.role == AlertButton.Role.Cancel }
        ?: AlertButton("Abbrechen", AlertButton.Role.Cancel)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
            verticalArrangement = Arrangement.Bottom,
        ) {
            appConfirmationDialogContent(
                showHeader = !title.isNullOrEmpty() || !message.isNullOrEmpty(),
                buttons = buttons.filter { it !== cancelButton },
                title = title,
                message = message,
                onClick = onDismiss,
                cancelButton = cancelButton,
            )
        }
    }
}

/** Round translucent button with a symbol, as used over the seat plan (46 dp). */
@Composable
fun GlassCircleButton(systemName: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(46.dp)
            .pressable()
            .clip(CircleShape)
            .background(Color.regularMaterial)
            .border(0.5.dp, Color.White.copy(alpha = 0.6f), CircleShape)
            .clickable { Haptics.light(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        SymbolIcon(systemName, size = 18.dp, tint = Color.label, weight = FontWeight.SemiBold)
    }
}

@Composable
fun ColumnScope.appConfirmationDialogContent(
    showHeader: Boolean,
    buttons: List<AlertButton>,
    title: String?,
    message: String?,
    onClick: () -> Unit,
    cancelButton: AlertButton,
) {
    // Outer stack adds 8dp side margins, then the navigation bar insets, then another 8dp, so the
    // cancel card sits 8dp above the system bar.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clip comes before background so the fill follows the 14dp rounded corners.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xfff9f9f9)),
            verticalArrangement = Arrangement.Top,
        ) {
            if (showHeader) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Null and empty text are both skipped. With both absent, the header still shows
                // its padding.
                if (!title.isNullOrEmpty()) {
                    Text(
                        text = title,
                        style = AppFont.footnote.weight(FontWeight.SemiBold),
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                    )
                }
                if (!message.isNullOrEmpty()) {
                    Text(
                        text = message,
                        style = AppFont.footnote,
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                    )
                }
            }
                // This divider separates the header from the first button. It is skipped when
                // there are no buttons, so the card doesn't end in a stray line.
                if (buttons.isNotEmpty()) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                }
            }

            // Dividers go only between buttons (index > 0). The line above the first button comes
            // from the header block, and is absent when showHeader is false.
            buttons.forEachIndexed { index, button ->
                if (index > 0) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                }
                AlertButtonCell(
                    button,
                    onClick,
                    Modifier.fillMaxWidth().height(57.dp),
                    20,
                )
            }
        }

        // Cancel gets its own white card, placed 8dp below the main group by the outer spacedBy.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White),
            verticalArrangement = Arrangement.Top,
        ) {
            AlertButtonCell(
                cancelButton,
                onClick,
                Modifier.fillMaxWidth().height(57.dp),
                20,
            )
        }
    }
}

// Composable helpers that run a suspending block when a value changes, or after a delay,
// along with a plain function that launches a delayed block.
@Composable
fun <T> OnChange(
    value: T,
    block: suspend CoroutineScope.(T) -> Unit,
) {
    val started = remember { mutableStateOf(false) }

    // A new value cancels a block still suspended for the previous one.
    LaunchedEffect(value) {
        // The first composition only arms the helper; later value changes run the block.
        if (!started.value) {
            started.value = true
            return@LaunchedEffect
        }

        block(this, value)
    }
}

@Composable
fun <T> OnChangeOldNew(
    value: T,
    block: suspend CoroutineScope.(old: T, new: T) -> Unit,
) {
    val previous = remember { mutableStateOf(value) }
    val started = remember { mutableStateOf(false) }

    LaunchedEffect(value) {
        if (!started.value) {
            started.value = true
            previous.value = value
            return@LaunchedEffect
        }

        // Previous is updated before block runs, so a block cancelled by a newer value still
        // leaves the next old value right.
        val old = previous.value
        previous.value = value
        block(this, old, value)
    }
}

@Composable
fun DelayedAction(
    delayMillis: Long,
    key: Any? = Unit,
    block: () -> Unit,
) {
    // The latest block runs when the delay ends; a new lambda alone does not restart the timer.
    val currentBlock = rememberUpdatedState(block)

    // A new key restarts the full delay.
    LaunchedEffect(key) {
        delay(delayMillis)
        currentBlock.value()
    }
}

/**
 * Cancelling the returned Job before the delay ends skips block.
 */
fun CoroutineScope.delayed(
    delayMillis: Long,
    block: () -> Unit,
): Job = launch {
    delay(delayMillis)
    block()
}

// region KeepScreenOn

/** Number of composed [KeepScreenOn] calls per host view, so overlapping ones keep the flag set. */
private val keepScreenOnCounts = java.util.WeakHashMap<android.view.View, Int>()

/**
 * Disables screen dimming / auto-lock while the containing composable is in composition.
 * On Android this is `View.keepScreenOn`, which requires a reference to the host
 * [android.view.View] (only available inside a composition) rather than a global flag.
 */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on the view, so a new host view gets the flag, and the old one has it reset once its
    // last user is disposed.
    DisposableEffect(view) {
        keepScreenOnCounts[view] = (keepScreenOnCounts[view] ?: 0) + 1
        view.keepScreenOn = true
        onDispose {
            val remaining = (keepScreenOnCounts[view] ?: 1) - 1
            if (remaining <= 0) {
                keepScreenOnCounts.remove(view)
                view.keepScreenOn = false
            } else {
                keepScreenOnCounts[view] = remaining
            }
        }
    }
}

// endregion

// region SecureScreen

/**
 * Reference count for `WindowManager.LayoutParams.FLAG_SECURE`, so overlapping secure
 * screens don't clear the flag early.
 */
internal var secureScreenCount = 0

/**
 * Marks the containing composable as a "secure screen" for as long as it is in
 * composition (reference-counted via [secureScreenCount], so overlapping secure
 * composables don't clobber one another when a second one appears and then
 * disappears later).
 */
@Composable
fun SecureScreen() {
    val view = LocalView.current
    DisposableEffect(view) {
        // The window is captured once here, so onDispose clears the flag on the same window it was
        // added to, even if the view has moved by then.
        val window = view.context.findActivityForWindow()?.window
        // The count rises even when no Activity is found, which keeps it balanced with the
        // unconditional decrement in onDispose.
        secureScreenCount++
        try {
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        } catch (_: Exception) {}
        onDispose {
            secureScreenCount--
            if (secureScreenCount <= 0) {
                secureScreenCount = 0
                try {
                    window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                } catch (_: Exception) {}
            }
        }
    }
}

/** Walks a (possibly [android.content.ContextWrapper]-wrapped) [Context] to its host [Activity], if any. */
private fun android.content.Context.findActivityForWindow(): Activity? {
    var ctx: android.content.Context? = this
    // An Activity is itself a ContextWrapper, so it is checked inside the loop; the walk stops at
    // the first non-wrapper base context.
    while (ctx is android.content.ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

// endregion

// region OnScenePhase

/**
 * Runs [onActive] each time the current [androidx.lifecycle.LifecycleOwner] reaches
 * `ON_RESUME` (the Android equivalent of SwiftUI's `ScenePhase.active`). Also reports
 * every transition (active/inactive/background) via [onPhase] for callers that don't
 * need them mapped to named slots. [onBackground] fires only on `ON_STOP` (full
 * background), [onInactive] on `ON_PAUSE`.
 */
@Composable
fun OnScenePhase(
    onActive: (() -> Unit)? = null,
    onBackground: (() -> Unit)? = null,
    onInactive: (() -> Unit)? = null,
    onPhase: ((ScenePhase) -> Unit)? = null
) {
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // `rememberUpdatedState` lets the observer call the latest lambdas without being re-registered
    // on every recomposition.
    val currentOnActive by rememberUpdatedState(onActive)
    val currentOnBackground by rememberUpdatedState(onBackground)
    val currentOnInactive by rememberUpdatedState(onInactive)
    val currentOnPhase by rememberUpdatedState(onPhase)
    DisposableEffect(lifecycleOwner) {
        // `addObserver` synchronously replays the events up to the current state;
        // those are ignored, only transitions after registration are dispatched.
        var ready = false
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (!ready) return@LifecycleEventObserver
            when (event) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> {
                    // The named callback always runs before `onPhase` for the same event.
                    currentOnActive?.invoke(); currentOnPhase?.invoke(ScenePhase.Active)
                }
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> {
                    currentOnInactive?.invoke(); currentOnPhase?.invoke(ScenePhase.Inactive)
                }
                androidx.lifecycle.Lifecycle.Event.ON_STOP -> {
                    currentOnBackground?.invoke(); currentOnPhase?.invoke(ScenePhase.Background)
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ready = true
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

// endregion

// region Share / clipboard helpers

/**
 * Launches a share sheet for plain text (the Android equivalent of iOS's
 * `UIActivityViewController`). Safe to call on any Context; a non-Activity context
 * gets `FLAG_ACTIVITY_NEW_TASK` added to the chooser.
 */
fun shareText(context: android.content.Context, text: String, subject: String? = null) {
    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(android.content.Intent.EXTRA_TEXT, text)
        if (subject != null) putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
    }
    // With no subject, the chooser title falls back to "Teilen".
    val chooser = android.content.Intent.createChooser(intent, subject ?: "Teilen")
    // Starting an activity from a non-Activity context requires `FLAG_ACTIVITY_NEW_TASK`.
    if (context !is Activity) chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(chooser)
    } catch (_: Exception) { /* no share target installed -- silently do nothing */ }
}

/** Copies [text] to the system clipboard under [label]. */
fun copyToClipboard(context: android.content.Context, text: String, label: String = "Tap&Order") {
    try {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                as? android.content.ClipboardManager
        clipboard?.setPrimaryClip(android.content.ClipData.newPlainText(label, text))
    } catch (_: Exception) {}
}

// endregion

// region AppStorage

/**
 * Observes an [AppStorageState]'s [android.content.SharedPreferences] key and
 * re-publishes the stored value into the returned Compose state whenever that key
 * changes, replicating SwiftUI's `@AppStorage` automatic-propagation behavior.
 */
@Composable
private fun <T> rememberAppStorage(state: AppStorageState<T>): MutableState<T> {
    DisposableEffect(state) {
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key != state.key) return@OnSharedPreferenceChangeListener
            state.refresh()
        }
        AppPrefs.standard.registerOnSharedPreferenceChangeListener(listener)
        onDispose { AppPrefs.standard.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state as MutableState<T>
}

/** Convenience overload for plain `String` [AppStorageState] keys (the common case). */
@Composable
fun rememberAppStorageString(key: String, default: String = ""): MutableState<String> {
    // Keyed on `key`, so a new key gets a fresh state instead of keeping the old value.
    val state = remember(key) {
        AppStorageState<String>(
            key,
            default,
            { p, k, d ->
                val stored = try {
                    p.getString(k, null)
                } catch (_: Exception) {
                    null
                }
                stored ?: d
            },
            { e, k, v ->
                e.putString(k, v)
            }
        )
    }
    return rememberAppStorage(state)
}

// endregion

// Storage-backed remembered state, looking up drawable resources by name,
// and an iOS-style backdrop blur modifier.
@Composable
fun rememberAppStorageBool(key: String, default: Boolean = false): MutableState<Boolean> =
    rememberAppStorage(remember(key) {
        // Only the key is remembered, so changing `default` alone keeps the existing state.
        AppStorageState(
            key = key,
            defaultValue = default,
            read = { p, k, d ->
                try {
                    // A key stored with another type makes getBoolean throw, so the catch returns
                    // the default instead.
                    if (p.contains(k)) p.getBoolean(k, d) else d
                } catch (_: Exception) { d }
            },
            write = { e, k, v -> e.putBoolean(k, v) }
        )
    })

@Composable
fun rememberAppStorageInt(key: String, default: Int = 0): MutableState<Int> =
    rememberAppStorage(remember(key) {
        AppStorageState(
            key = key,
            defaultValue = default,
            read = { p, k, d ->
                try {
                    if (p.contains(k)) p.getInt(k, d) else d
                } catch (_: Exception) { d }
            },
            write = { e, k, v -> e.putInt(k, v) }
        )
    })

// Doubles are stored as strings, since SharedPreferences has no double type.
@Composable
fun rememberAppStorageDouble(key: String, default: Double = 0.0): MutableState<Double> =
    rememberAppStorage(remember(key) {
        AppStorageState(
            key = key,
            defaultValue = default,
            read = { p, k, d ->
                try {
                    // A value that is missing, not a string, or not a number such as "abc" yields
                    // the default.
                    p.getString(k, null)?.toDoubleOrNull() ?: d
                } catch (_: Exception) { d }
            },
            write = { e, k, v -> e.putString(k, v.toString()) }
        )
    })

// MARK: - Drawable Resource Lookup
// Looks up a drawable resource ID by name, given an explicit Context, falling back to mipmap.
// Use this where a Context is already at hand rather than a Composable — the @Composable
// overload below delegates to it.
fun drawableId(context: Context, name: String): Int {
    // A blank name returns 0, the same as a name that was not found.
    if (name.isBlank()) return 0
    // Resource names allow only lowercase letters, digits and underscores, so " My-Icon " becomes
    // "my_icon" and "Café" becomes "caf_".
    val cleaned = name.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_")
    return try {
        val id = context.resources.getIdentifier(cleaned, "drawable", context.packageName)
        // Drawable wins over mipmap; 0 means neither exists.
        if (id != 0) id else context.resources.getIdentifier(cleaned, "mipmap", context.packageName)
    } catch (_: Exception) { 0 }
}

@Composable
fun drawableId(name: String): Int {
    val context = LocalContext.current
    return remember(name, context) { drawableId(context, name) }
}

// MARK: - Blur Modifier
// Applies a blur to the content when `active` (e.g. behind an open modal) at [radius], and no
// blur otherwise, animating the transition.
@Composable
fun Modifier.iosBackdropBlur(active: Boolean, radius: Dp = 18.dp): Modifier {
    val blur by animateDpAsState(if (active) radius else 0.dp, label = "backdropBlur")
    // Once the animation reaches zero, no blur modifier is applied at all.
    return if (blur > 0.dp) this.blur(blur, edgeTreatment = BlurredEdgeTreatment.Rectangle) else this
}
