/*
 * Lets the user choose a tip for a bill amount and shows the current tip, stored as the amount
 * over the bill. TipSelector shows the title and current tip, and TipSelectorButtonRow offers
 * "Kein", rounded-up totals and a "Frei" button that only calls onCustom. The caller owns the tip
 * MutableState; buttons write into it, and each button's highlight is recomputed from it.
 * CustomTipKeypadView builds a total from CustomTipKeypad taps, which customTipKeypadTap edits,
 * and passes amount minus bill to onApply only when the amount is not below the bill.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.iosGray
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Rounding granularities in whole units; each gives one candidate total that the bill is rounded
 * up to.
 */
val tipSelectorSteps = listOf(1, 5, 10)
/**
 * Shared by the preset buttons and the "Frei" button so the whole row lines up at one height.
 */
val TIP_BUTTON_MIN_HEIGHT = 48.dp

@Composable
fun TipSelector(
    targetAmount: Double,
    tip: MutableState<Double>,
    inlineTitle: Boolean = false,
    onCustom: () -> Unit,
) {
    // inlineTitle puts the title beside the buttons and shrinks the tip text to caption size;
    // otherwise the title row sits above a full-width button row.
    if (inlineTitle) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Trinkgeld", style = AppFont.subheadline.bold(), color = Color.label, maxLines = 1, softWrap = false)
                // Tips at or below 0.001 count as none, matching the `none` check in
                // TipSelectorButtonRow, so tiny float leftovers don't show an amount.
                if (tip.value > 0.001) {
                    Text(
                        fmtChf(tip.value),
                        style = AppFont.caption.bold().monospacedDigit(),
                        color = Color.accentColor,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }

            // Weight lets the buttons take whatever width the title column leaves.
            TipSelectorButtonRow(
                targetAmount = targetAmount,
                tip = tip,
                onCustom = onCustom,
                modifier = Modifier.weight(1f),
            )
        }
    } else {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Trinkgeld", style = AppFont.subheadline.bold(), color = Color.label)
                Spacer(Modifier.weight(1f))
                if (tip.value > 0.001) {
                    Text(
                        fmtChf(tip.value),
                        style = AppFont.subheadline.bold().monospacedDigit(),
                        color = Color.accentColor,
                    )
                }
            }

            TipSelectorButtonRow(
                targetAmount = targetAmount,
                tip = tip,
                onCustom = onCustom,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun TipSelectorButtonRow(
    targetAmount: Double,
    tip: MutableState<Double>,
    onCustom: () -> Unit,
    modifier: Modifier,
) {
    // Rounded-up totals for each step that lie above the bill amount
    val totals = mutableListOf<Int>()
    for (step in tipSelectorSteps) {
        // Rounds the bill up to the next multiple of step; the +0.001 pushes an exact multiple to
        // the next one. Bill 23.40 gives 24, 25 and 30; bill 25.00 gives 26, 30 and 30.
        val t = ceil((targetAmount + 0.001) / step).toInt() * step
        // The 0.004 margin keeps only totals above the bill, and duplicates are dropped, so bill
        // 25.00 yields just [26, 30].
        if (t > targetAmount + 0.004 && t !in totals) totals.add(t)
    }
    val none = tip.value <= 0.001
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TipSelectorButton("Kein", none) { tip.value = 0.0 }

        for (total in totals) {
            // A total is selected when bill plus tip lands on it within half a cent, e.g. bill
            // 23.40 with tip 0.60 selects 24.
            val selected = abs(tip.value + targetAmount - total) < 0.005
            // Stores the difference, not the total; max keeps the tip from going negative.
            TipSelectorButton("$total.–", selected) { tip.value = max(0.0, total - targetAmount) }
        }

        val ih = remember { MutableInteractionSource() }
        Box(
            Modifier
                .weight(1f)
                .pressable()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.iosGray.copy(alpha = 0.12f))
                .clickable(interactionSource = ih, indication = null) {
                    Haptics.selection()
                    // Only reports the tap; the tip state is left unchanged here, so any custom
                    // value must be written back by the caller.
                    onCustom()
                }
                .heightIn(min = TIP_BUTTON_MIN_HEIGHT),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                SymbolIcon("pencil", size = 15.dp, tint = Color.label, weight = FontWeight.Bold)
                Text("Frei", style = AppFont.caption2.bold(), color = Color.label)
            }
        }
    }
}

@Composable
fun RowScope.TipSelectorButton(title: String, selected: Boolean, action: () -> Unit) {
    val bg = if (selected) Color.accentColor.copy(alpha = 0.18f) else Color.iosGray.copy(alpha = 0.12f)
    val is_ = remember { MutableInteractionSource() }
    Box(
        Modifier
            .weight(1f)
            .pressable()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(interactionSource = is_, indication = null) {
                Haptics.selection()
                action()
            }
            .heightIn(min = TIP_BUTTON_MIN_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels shrink from 15 sp down to 10.5 sp in 0.5 sp steps before being cut with an
        // ellipsis.
        Text(
            title,
            style = AppFont.subheadline.bold().monospacedDigit(),
            color = if (selected) Color.accentColor else Color.label,
            autoSize = TextAutoSize.StepBased(minFontSize = 10.5.sp, maxFontSize = 15.sp, stepSize = 0.5.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

// MARK: - Custom tip entry ("Freier Betrag")

@Composable
fun CustomTipKeypadView(targetAmount: Double, onCancel: () -> Unit, onApply: (Double) -> Unit) {
    // Raw keypad input; customTipKeypadTap only ever appends "." as the decimal separator.
    val text = remember { androidx.compose.runtime.mutableStateOf("") }
    val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(",", "0", "⌫"))

    val normalized = text.value.replace(",", ".")
    // Empty input maps to null, which selects the hint text below instead of an error.
    val amount = if (normalized.isEmpty()) null else normalized.toDoubleOrNull()
    // An amount equal to the bill is accepted (tip 0) thanks to the 0.001 tolerance; anything
    // lower disables the apply button.
    val valid = amount != null && amount - targetAmount >= -0.001
    // With no parsable amount this is 0, and an amount below the bill also gives 0 rather than a
    // negative tip.
    val tip = max(0.0, (amount ?: 0.0) - targetAmount)
    val display = if (text.value.isNotEmpty()) text.value else "0"

    // System back goes to onCancel, the same as the close icon.
    BackHandler { onCancel() }

    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Freier Betrag", style = AppFont.headline, color = Color.label)
            Spacer(Modifier.weight(1f))
            val ch = remember { MutableInteractionSource() }
            Box(Modifier.clickable(interactionSource = ch, indication = null) { onCancel() }) {
                SymbolIcon("xmark.circle.fill", size = 22.dp, tint = Color.secondaryLabel)
            }
        }

        Text("Rechnung ${fmt2(targetAmount)} CHF", style = AppFont.subheadline, color = Color.secondaryLabel)

        // Amount card
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.secondarySystemBackground)
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // fill = false lets the number shrink without pushing "CHF" away, and autoSize scales
            // it between 46 and 23 sp as digits accumulate.
            Text(
                display,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .alignByBaseline(),
                style = AppFont.system(46, FontWeight.Bold).monospacedDigit(),
                color = Color.label,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 23.sp,
                    maxFontSize = 46.sp,
                    stepSize = 0.5.sp,
                ),
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "CHF",
                style = AppFont.title3.weight(FontWeight.SemiBold),
                color = Color.secondaryLabel,
                modifier = Modifier.alignByBaseline(),
            )
        }

        when {
            // Checked in order: no input shows the hint, a valid amount shows the tip, anything
            // else is below the bill.
            amount == null -> Text("Vom Kunden genannter Gesamtbetrag", style = AppFont.subheadline, color = Color.secondaryLabel)
            valid -> Text("Trinkgeld: ${fmt2(tip)} CHF", style = AppFont.subheadline.bold(), color = Color.accentColor)
            else -> Text("Betrag muss ≥ Rechnungsbetrag sein.", style = AppFont.subheadline, color = Color.systemRed)
        }

        // Takes the free height so keypad and apply button sit at the bottom.
        Spacer(Modifier.weight(1f))

        // Keypad
        CustomTipKeypad(keys, text)

        val ah = remember { MutableInteractionSource() }
        // The same interaction source feeds pressable and clickable so the press effect tracks
        // this button's own touches.
        Box(
            Modifier
                .fillMaxWidth()
                .pressable(interactionSource = ah)
                .clip(RoundedCornerShape(14.dp))
                .background(if (valid) Color.accentColor else Color.systemGray)
                .clickable(interactionSource = ah, indication = null, enabled = valid) {
                    // valid is checked again inside the handler as well as through enabled.
                    if (valid) { Haptics.selection(); onApply(tip) }
                }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Übernehmen", style = AppFont.title3.bold(), color = Color.White)
        }
    }
}

@Composable
fun CustomTipKeypad(keys: List<List<String>>, text: MutableState<String>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (row in keys) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (key in row) {
                    // Remembered per key position; the fixed key grid keeps these sources stable
                    // across recompositions.
                    val is_ = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .weight(1f)
                            .pressable()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.secondarySystemBackground)
                            .clickable(interactionSource = is_, indication = null) { customTipKeypadTap(text, key) }
                            .heightIn(min = 62.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The backspace key shows an icon; every other key shows its own label.
                        if (key == "⌫") {
                            SymbolIcon("delete.left", size = 28.dp, tint = Color.label, weight = FontWeight.Medium)
                        } else {
                            Text(key, style = AppFont.title.weight(FontWeight.Medium), color = Color.label)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Edits the keypad string in place. Backspace drops one character and still gives feedback when
 * empty. A decimal key adds a single "." ("" becomes "0.") and is ignored once a dot exists.
 * Digits append, except that a lone "0" is replaced ("0" then "7" gives "7"). Integer digits are
 * not limited.
 */
fun customTipKeypadTap(text: androidx.compose.runtime.MutableState<String>, key: String) {
    if (key == "⌫") { if (text.value.isNotEmpty()) text.value = text.value.dropLast(1); Haptics.selection(); return }
    if (key == "," || key == ".") {
        if (!text.value.contains(".")) text.value += if (text.value.isEmpty()) "0." else "."
        Haptics.selection(); return
    }
    // At most two decimal places
    val dot = text.value.indexOf('.')
    // Blocks a third decimal silently: "12.3" (length 4, dot at 2) leaves 1 decimal and accepts
    // the key, while "12.34" leaves 2 and returns without haptic feedback.
    if (dot >= 0 && text.value.length - dot - 1 >= 2) return
    text.value = if (text.value == "0") key else text.value + key
    Haptics.selection()
}
