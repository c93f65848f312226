/*
 * Shows the presenter's current alert as a full-screen dialog that the user cannot dismiss, and
 * passes the user's answer back through the presenter's acknowledgement callback.
 * AppAlertWindowHost composes the Dialog only while the presenter has a current alert, and it
 * resets the overlay's state whenever the alert id changes. AppAlertOverlay draws the backdrop,
 * icon, texts and validity line. It then picks either a free-text field or a set of answer
 * buttons. Both paths feed one tap handler, whose sending flag dims and disables every control
 * while an answer is being handed on. HoldsBackAlerts separately ties CheckoutFocus.shared.begin()
 * to its own time in the composition.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Begins the shared checkout focus while this composable is in the composition.
 */
@Composable
fun HoldsBackAlerts() {
    // Keyed on Unit, so begin() runs once each time this enters the composition, not on
    // recomposition; leaving the composition ends it again.
    DisposableEffect(Unit) {
        CheckoutFocus.shared.begin()
        // The last expression of a DisposableEffect block must be its DisposableEffectResult, so
        // whatever holdsBackAlertsOnDispose() returns is what runs when this composable leaves the
        // composition.
        holdsBackAlertsOnDispose()
    }
}

@Composable
fun AppAlertWindowHost() {
    val presenter = AppAlertWindowPresenter.shared
    // When no alert is current, the function returns before composing the Dialog, so no window
    // exists. The dialog appears again once the presenter's current alert becomes non-null and
    // this recomposes.
    val alert = presenter.current ?: return

    // Back press and outside taps are both disabled, and the dismiss request is ignored, so the
    // only way out is an answer that the presenter acts on.
    Dialog(
        onDismissRequest = { /* swallowed — user can't dismiss */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The Dialog's content view sits inside a DialogWindowProvider, which exposes the dialog's
        // Android window. The safe cast yields null otherwise, and the block below then does
        // nothing.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful composition, so these window settings are
        // re-applied if the dialog recomposes. Clearing the dim leaves the overlay's own gradient
        // as the only backdrop. ADJUST_RESIZE shrinks the window for the soft keyboard so the
        // answer area stays above it.
        SideEffect {
            window?.apply {
                clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0f)
                setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }
        // A new alert id discards everything the overlay remembered (appeared, sending, typed
        // text), so each alert replays its entry animation and haptic and starts with an empty
        // field.
        key(alert.id) {
            // If the presenter has no onAcknowledge set, the safe call skips it and a tap only
            // plays its haptic.
            AppAlertOverlay(alert = alert, onConfirm = { AppAlertWindowPresenter.shared.onAcknowledge?.invoke(it) })
        }
    }
}

@Composable
fun AppAlertOverlay(alert: AppAlert, onConfirm: (String?) -> Unit) {
    var appeared by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val noRipple = remember { MutableInteractionSource() }
    val options = alert.effectiveAnswerOptions

    val iconScale by animateFloatAsState(
        targetValue = if (appeared) 1f else 0.7f,
        animationSpec = AppAnimations.spring(0.45, 0.7),
        label = "appAlertIconScale",
    )
    // Shared by the buttons and the send action. While sending is true, further taps are ignored.
    // The flag is cleared by a coroutine after delay(1), so only taps that arrive before that
    // coroutine resumes are blocked.
    val tap: (String?) -> Unit = { answer ->
        if (!sending) {
            sending = true
            Haptics.success()
            onConfirm(answer)
            scope.launch {
                delay(1)
                sending = false
            }
        }
    }

    // Keyed on Unit, so this runs once per entry into the composition. Flipping appeared drives
    // iconScale from 0.7 to 1 with the spring.
    LaunchedEffect(Unit) {
        appeared = true
        Haptics.error()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.systemOrange.copy(alpha = 0.95f),
                        Color.systemRed.copy(alpha = 0.90f),
                    ),
                ),
            )
            // Swallow every tap so nothing behind the overlay registers.
            .clickable(interactionSource = noRipple, indication = null, onClick = {}),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // weight(1f) gives this box all height left after the answer area. Its inner column
            // scrolls, so a long text scrolls instead of pushing the buttons off screen.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 0.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                ) {
                    Box(modifier = Modifier.graphicsLayer { scaleX = iconScale; scaleY = iconScale }) {
                        // Question icon when an answer is required, otherwise the exclamation
                        // icon. It shrinks from 78 to 56 dp when a text answer is needed.
                        SymbolIcon(
                            name = if (alert.requiresAnswer) "questionmark.bubble.fill" else "exclamationmark.bubble.fill",
                            size = if (alert.requiresTextAnswer) 56.dp else 78.dp,
                            tint = Color.White,
                        )
                    }

                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            alert.title,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = AppFont.largeTitle.copy(fontWeight = FontWeight.Bold),
                        )
                        Text(
                            alert.text,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = AppFont.title3,
                            modifier = Modifier.padding(horizontal = 8.dp),
                        )
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("von ${alert.fromName}", color = Color.White.copy(alpha = 0.85f), style = AppFont.subheadline)
                        ValidityLine(alert)
                    }
                }
            }

            // Bottom padding is 20 dp for text input and 40 dp for buttons.
            Box(
                modifier = Modifier
                    .padding(horizontal = 28.dp)
                    .padding(bottom = if (alert.requiresTextAnswer) 20.dp else 40.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (alert.requiresTextAnswer) {
                    TextAnswerInput(alert, sending) { tap(it) }
                } else {
                    AnswerButtons(options, sending, tap)
                }
            }
        }
    }
}

@Composable
private fun ValidityLine(alert: AppAlert) {
    // Without a validity period, nothing is shown and no ticking coroutine is started.
    if (alert.validForSeconds == null) return
    var now by remember { mutableStateOf(Date()) }
    // Tick every 30s so minutes stay live.
    LaunchedEffect(alert.id) {
        while (true) {
            delay(30_000)
            now = Date()
        }
    }
    // The line is hidden when remainingMinutes gives null or a value of 0 or less. For example, 5
    // shows "gültig noch 5 Min".
    val remaining = alert.remainingMinutes(now) ?: return
    if (remaining <= 0) return
    val text = if (remaining == 1) "gültig noch 1 Min" else "gültig noch $remaining Min"
    Text(text, color = Color.White.copy(alpha = 0.75f), style = AppFont.caption)
}

@Composable
private fun TextAnswerInput(alert: AppAlert, sending: Boolean, onSend: (String) -> Unit) {
    // The typed text is remembered per alert id, so switching alerts clears it.
    var text by remember(alert.id) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Clamped to at least 1, so an answerMaxLength of 0 or below still allows one character.
    val maxLength = maxOf(1, alert.answerMaxLength)
    val trimmed = text.trim()
    // Sending is allowed only with non-whitespace content and no tap already in flight. For
    // example, "  " trims to empty and keeps the button disabled.
    val canSend = trimmed.isNotEmpty() && !sending
    // A null or blank placeholder falls back to the default German hint.
    val placeholder = alert.answerPlaceholder?.trim()?.takeIf { it.isNotEmpty() } ?: "Antwort schreiben …"

    // Auto-open the keyboard shortly after the alert appears.
    LaunchedEffect(alert.id) {
        // A FocusRequester throws if it is not yet attached to a focusable node. runCatching keeps
        // that from failing the effect, and the keyboard is asked to show either way.
        delay(250)
        runCatching { focus.requestFocus() }
        keyboard?.show()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicTextField(
            value = text,
            onValueChange = { text = if (it.length > maxLength) it.take(maxLength) else it },
            textStyle = AppFont.body.copy(color = Color.Black),
            cursorBrush = SolidColor(Color.systemRed),
            singleLine = false,
            minLines = 3,
            maxLines = 6,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .shadow(10.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .focusRequester(focus)
                .padding(14.dp),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    if (text.isEmpty()) {
                        Text(placeholder, color = Color.Gray, style = AppFont.body)
                    }
                    inner()
                }
            },
        )

        // A non-null answerError from the alert is shown below the field.
        alert.answerError?.let {
            Text(
                it,
                color = Color.White,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Character counter — only once the user approaches the limit.
            val counter = if (text.length >= maxLength - 50) "${text.length}/$maxLength" else ""
            // The empty string still takes weight(1f), which keeps the send button pinned to the
            // right.
            Text(
                counter,
                color = Color.White.copy(alpha = 0.85f),
                style = AppFont.caption,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .alpha(if (canSend) 1f else 0.6f)
                    .pressable()
                    .shadow(10.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = canSend,
                    ) { onSend(text.trim()) }
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(name = "paperplane.fill", size = 18.dp, tint = Color.systemRed)
                    Text("Senden", color = Color.systemRed, style = AppFont.title3.copy(fontWeight = FontWeight.Bold))
                }
            }
        }
    }
}

@Composable
private fun AnswerButtons(options: List<String>, sending: Boolean, onTap: (String?) -> Unit) {
    // No options gives a single "Gelesen" button answering null. Exactly two sit side by side at
    // equal width. One option, or three or more, stack full-width.
    when {
        options.isEmpty() -> ConfirmButton("Gelesen", "checkmark.circle.fill", null, sending, Modifier.fillMaxWidth(), onTap)
        options.size == 2 -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For options, the button title doubles as the answer string passed to onTap.
            options.forEach { ConfirmButton(it, null, it, sending, Modifier.weight(1f), onTap) }
        }
        else -> Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            options.forEach { ConfirmButton(it, null, it, sending, Modifier.fillMaxWidth(), onTap) }
        }
    }
}

@Composable
private fun ConfirmButton(
    title: String,
    systemImage: String?,
    answer: String?,
    sending: Boolean,
    modifier: Modifier = Modifier,
    onTap: (String?) -> Unit,
) {
    // Each button owns its own interaction source, remembered at its position in the composition.
    val noRipple = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .alpha(if (sending) 0.6f else 1f)
            .pressable()
            .shadow(10.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(interactionSource = noRipple, indication = null, enabled = !sending) { onTap(answer) }
            .padding(vertical = 18.dp)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (systemImage != null) {
                SymbolIcon(name = systemImage, size = 20.dp, tint = Color.systemRed)
            }
            // Long option titles wrap to at most two lines, then end in an ellipsis.
            Text(
                title,
                color = Color.systemRed,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AppFont.title3.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
