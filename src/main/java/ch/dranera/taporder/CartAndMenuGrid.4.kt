package ch.dranera.taporder

import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.pressable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.tertiarySystemBackground

@Composable
fun QuantityInputOverlay(
    text: MutableState<String>,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Kept across recompositions and handed to handleKey with every key press; it resets only when
    // the overlay leaves composition and is shown again.
    val firstInput = remember { mutableStateOf(true) }
    // Blank, non-numeric or Int-overflowing text (e.g. "99999999999") parses to null and counts as
    // 0, so it can never be confirmed.
    val valueInt = text.value.trim().toIntOrNull() ?: 0
    // Zero and negative values are rejected, as is anything unparsable.
    val canConfirm = valueInt > 0

    // System back behaves like the cancel button and a backdrop tap.
    BackHandler { onCancel() }

    val cfg = LocalConfiguration.current
    // A third of the screen height, clamped: 800dp gives 272dp, 600dp gives 204dp raised to 250dp,
    // 1200dp gives 408dp capped at 330dp.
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
        // The no-op clickable further down swallows taps on the sheet so they don't reach the
        // backdrop, which would cancel.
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
                // Only truly empty text shows the dash placeholder; whitespace-only text is shown
                // as is.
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
                // While canConfirm is false the button is dimmed and its clickable is disabled, so
                // onConfirm only fires for a quantity of at least 1.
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
            if (firstInput.value) {
                firstInput.value = false
                text.value = key.d
                Haptics.selection()
                return
            }
            if (text.value.length >= 2) return
            Haptics.selection()
            text.value = text.value + key.d
        }
        NumericKeypadKey.Backspace -> {
            firstInput.value = false
            if (text.value.isNotEmpty()) {
                Haptics.light()
                text.value = text.value.dropLast(1)
            }
        }
        NumericKeypadKey.Clear -> {
            firstInput.value = false
            if (text.value.isNotEmpty()) Haptics.light()
            text.value = ""
        }
    }
}

/** Keypad 1–9, C, 0, ⌫ in four rows that share the given height. */
@Composable
fun NumericKeypad(modifier: Modifier = Modifier, onKey: (NumericKeypadKey) -> Unit) {
    val rows = listOf(
        listOf(NumericKeypadKey.Digit("1"), NumericKeypadKey.Digit("2"), NumericKeypadKey.Digit("3")),
        listOf(NumericKeypadKey.Digit("4"), NumericKeypadKey.Digit("5"), NumericKeypadKey.Digit("6")),
        listOf(NumericKeypadKey.Digit("7"), NumericKeypadKey.Digit("8"), NumericKeypadKey.Digit("9")),
        listOf(NumericKeypadKey.Clear, NumericKeypadKey.Digit("0"), NumericKeypadKey.Backspace),
    )
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in rows) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (key in row) {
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
    val height = with(LocalDensity.current) { fontSize.toDp() }
    Box(Modifier.height(height), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(width = height * 0.6f, height = height * 0.12f)
                .clip(RoundedCornerShape(50))
                .background(color.copy(alpha = color.alpha * alpha)),
        )
    }
}
