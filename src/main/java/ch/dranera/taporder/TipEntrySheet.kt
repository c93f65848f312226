/*
 * Lets the user type a tip on a keypad. The amount is kept in one Int state in Rappen, and the
 * shown CHF values are derived from it on each recomposition. The keypad callback edits that Int.
 * A first-input flag makes the first digit replace the pre-filled tip, while later digits shift
 * the amount left. The two buttons hand the derived amount to onApply or call onCancel.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.tertiarySystemBackground

/**
 * Freie Trinkgeld-Eingabe (Sheet): Ziffern werden als Rappen getippt („150“ = 1.50), bis
 * 999.95 CHF. „Übernehmen“ gibt den Betrag an [onApply] (ersetzt das bisherige Trinkgeld),
 * „Abbrechen“ lässt es unverändert.
 */
@Composable
fun TipEntrySheet(
    billAmount: Double,
    currentTip: Double,
    onApply: (Double) -> Unit,
    onCancel: () -> Unit,
) {
    // Starts from the current tip in Rappen; the first digit replaces it.
    val cents = remember { mutableStateOf(Math.round(currentTip * 100.0).toInt().coerceAtLeast(0)) }
    // Any key ends first input, including backspace and clear. After those, digits append to the
    // remaining amount.
    val firstInput = remember { mutableStateOf(true) }
    // For example, 150 Rappen gives 1.5, which is shown through fmtChf. The total below adds
    // billAmount on every recomposition.
    val tip = cents.value / 100.0

    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Trinkgeld", style = AppFont.headline)
        Box(
            Modifier
                .widthIn(max = 280.dp)
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.tertiarySystemBackground),
            contentAlignment = Alignment.Center,
        ) {
            Text(fmtChf(tip), style = AppFont.system(30, FontWeight.Bold).monospacedDigit(), color = Color.label)
        }
        Text(
            "Total mit Trinkgeld ${fmtChf(billAmount + tip)}",
            style = AppFont.subheadline.monospacedDigit(),
            color = Color.secondaryLabel,
        )
        NumericKeypad(
            modifier = Modifier.widthIn(max = 280.dp).fillMaxWidth().height(260.dp),
            onKey = { key ->
                when (key) {
                    is NumericKeypadKey.Digit -> {
                        // A key label that does not parse as a number counts as 0.
                        val digit = key.d.toIntOrNull() ?: 0
                        // With a current tip of 2.50 (250 Rappen), typing 5 first gives 0 * 10 + 5
                        // = 5, that is 0.05. Typing 0 next gives 50, that is 0.50.
                        val base = if (firstInput.value) 0 else cents.value
                        firstInput.value = false
                        val next = base * 10 + digit
                        // The cap of 99,995 Rappen rejects a digit without haptics or change. For
                        // example, 9999 followed by 6 gives 99996 and is refused, while 5 is
                        // accepted. The cap only applies to typed digits, so a pre-filled tip
                        // above it stays until the first key.
                        if (next <= 99_995) {
                            Haptics.selection()
                            cents.value = next
                        }
                    }
                    NumericKeypadKey.Backspace -> {
                        firstInput.value = false
                        Haptics.light()
                        // Integer division drops the last digit, so 150 becomes 15, that is 1.50
                        // becomes 0.15. At 0, it stays 0.
                        cents.value = cents.value / 10
                    }
                    NumericKeypadKey.Clear -> {
                        firstInput.value = false
                        Haptics.light()
                        cents.value = 0
                    }
                }
            },
        )
        Row(Modifier.widthIn(max = 320.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons use no press indication, because indication is null.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.systemGray.copy(alpha = 0.2f))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Abbrechen", style = AppFont.body, color = Color.label)
            }
            // The tip is read when the button is tapped, so the latest keypad value is applied.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.accentColor)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onApply(tip) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Übernehmen", style = AppFont.body.bold(), color = Color.White)
            }
        }
    }
}
