/*
 * A numeric keypad modal collects a quantity of at most two digits and reports it through
 * onConfirm. handleKey edits the text state for each key, and the form redraws from text.value on
 * the next recomposition. Confirm passes the parsed number, while cancel or dismissing the host
 * passes null.
 */
package ch.dranera.taporder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.Haptics
import kotlin.text.dropLast

// Left-out copy: the private alternative QuantityInputOverlay of CartAndMenuGrid.5.kt; the build uses the one in CartAndMenuGrid.4.kt.
@Composable
private fun QuantityInputOverlay(
    onConfirm: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Digits are kept as a string, so a leading zero such as "05" stays on screen and parses to 5.
    val text = remember { mutableStateOf("") }
    var preserveOnNextDigit by remember { mutableStateOf(false) }
    // Null while the text is empty. "0" and "00" parse to 0, which keeps confirm disabled.
    val value = text.value.toIntOrNull()

    fun handleKey(key: NumericKeypadKey) {
        when (key) {
            is NumericKeypadKey.Digit -> {
                if (preserveOnNextDigit) {
                    // Next digit replaces the current value instead of appending to it.
                    preserveOnNextDigit = false
                    text.value = key.d
                    Haptics.selection()
                    return
                }
                // At most two digits are accepted, so confirmable values are 1 to 99.
                if (text.value.length >= 2) return
                // The haptic fires only when the digit is accepted. A third digit returns silently
                // above.
                Haptics.selection()
                text.value = text.value + key.d
            }
            NumericKeypadKey.Backspace -> {
                preserveOnNextDigit = false
                // On empty text, backspace changes nothing and gives no haptic. For example, "12"
                // becomes "1".
                if (text.value.isNotEmpty()) {
                    Haptics.light()
                    text.value = text.value.dropLast(1)
                }
            }
            NumericKeypadKey.Clear -> {
                preserveOnNextDigit = false
                // Clear always empties the text, but it gives a haptic only when there was
                // something to remove.
                if (text.value.isNotEmpty()) Haptics.light()
                text.value = ""
            }
        }
    }

    // Visibility is fixed on, and dismissing the host reports null exactly like cancel.
    ResponsiveModalHost(
        visible = true,
        title = "",
        onDismiss = { onConfirm(null) },
        modifier = modifier
    ) {
        // With "" the value is null and confirm is disabled. With "07" the value is 7 and confirm
        // is enabled.
        NumericInputForm(
            value = text.value,
            onKey = ::handleKey,
            onConfirm = { onConfirm(value) },
            onCancel = { onConfirm(null) },
            confirmEnabled = value != null && value > 0
        )
    }
}

