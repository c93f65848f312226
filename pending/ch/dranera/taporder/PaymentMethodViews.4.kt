/*
 * Lays out the cash payment screen as a column of three parts: a header strip, a pad body that
 * takes the leftover height, and a full-width pay button. A CashPadLayout built once from the
 * available size supplies the paddings and the wide flag that both the body and the button use.
 * The shared MutableState holders are passed through untouched to the body and to the pay action,
 * so both work on the same state.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen

// Bounded content of the cash payment page: the page header, the pad area and the pay button.
// The available size is the box size minus the given pixel insets.
@Composable
private fun BoxWithConstraintsScope.CashPaymentPanel(
    density: Density,
    keys: List<*>,
    rows: List<*>,
    lineHeights: CashPadLineHeights,
    padStartPx: Int,
    padEndPx: Int,
    padTopPx: Int,
    padBottomPx: Int,
    canPay: Boolean,
    onPay: Function1<*, *>,
    amountDue: Double,
    onFinish: (Boolean, Double) -> Unit,
    amountGiven: Double,
    changeDue: Double,
    entryState: MutableState<*>,
    roundedDue: Double,
    flagState: MutableState<*>,
    busyState: MutableState<*>,
    modeState: MutableState<*>,
    resultState: MutableState<*>
) {
    // Captured here because inside the inner BoxWithConstraints below, maxWidth would mean that
    // inner box's width rather than the whole panel's.
    val outerMaxWidth = maxWidth
    // Pixel insets are summed and turned into dp before subtracting; for example, at density 2,
    // start 40px plus end 40px gives 40dp, so a 400dp box leaves 360dp for the layout.
    val layout = CashPadLayout(
        maxWidth - with(density) { (padStartPx + padEndPx).toDp() },
        maxHeight - with(density) { (padTopPx + padBottomPx).toDp() },
        keys.size,
        rows.size,
        lineHeights
    )
    val wide = layout.wide
    Column(
        modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                .statusBarsPadding()
        ) {
            // Closing from the header reports no payment with a zero amount; remember keyed on
            // onFinish keeps the same lambda across recompositions until the callback changes.
            PaymentPageHeader("Barzahlung", remember(onFinish) { { onFinish(false, 0.0) } })
        }
        // weight(1f) gives the body all the height left after the header and the pay button have
        // been measured.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            CashPadBody(
                wide, layout, canPay, amountDue, amountGiven, changeDue, entryState, keys, rows,
                outerMaxWidth, roundedDue, flagState, busyState, modeState, resultState
            )
        }
        // Turns green only when canPay is true, and when canPay is false the click is disabled as
        // well; clicks show no ripple because indication is null.
        Box(
            modifier = Modifier
                .padding(horizontal = layout.hPad)
                .padding(top = layout.payPadTop, bottom = layout.payPadBottom)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (canPay) Color.systemGreen else Color.systemGray)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = canPay,
                    onClick = remember(onPay, amountDue, onFinish) {
                        { cashPayAction(onPay, amountDue, onFinish, busyState, resultState, flagState) }
                    }
                )
                .padding(vertical = layout.payPadV),
            contentAlignment = Alignment.Center
        ) {
            // Uses the larger title2 style on wide layouts and title3 otherwise, both in bold.
            Text(
                "Zahlen",
                color = Color.White,
                style = (if (wide) AppFont.title2 else AppFont.title3).bold()
            )
        }
    }
}
