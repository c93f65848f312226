/*
 * Draws the cash payment screen body and confirms a cash payment. CashPaymentBoxContent shows the
 * target amount, the given and change row, the tip section and the money pad. Pad taps add to
 * givenState and raise a count per cents key in countsState. The clear action zeroes given, tip
 * and counts. confirmCashPayment later reads those same states, so whatever the pad recorded is
 * what gets reported.
 */
package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel

// Cash payment content: target amount, given/change row, tip section and the money pad,
// scrollable and at least as tall as the surrounding box.
@Composable
private fun BoxWithConstraintsScope.CashPaymentBoxContent(
    isTall: Boolean,
    layout: CashPadLayout,
    includeTip: Boolean,
    totalWithTip: Double,
    totalWithoutTip: Double,
    billAmount: Double,
    tipState: MutableState<Double>,
    notes: List<Int>,
    coins: List<Double>,
    padWidth: Dp,
    targetAmount: Double,
    tipAmountState: MutableState<Double>,
    givenState: MutableState<Double>,
    tipSectionState: MutableState<Boolean>,
    countsState: MutableState<Map<Int, Int>>
) {
    // heightIn(min = maxHeight) makes the scrolling column at least as tall as the box. On tall
    // layouts the items stack from the top with explicit spacers. Otherwise they are spaced by
    // blockSpacing and centred vertically.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight),
        verticalArrangement = if (isTall) Arrangement.Top
        else Arrangement.spacedBy(layout.blockSpacing, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.padding(top = layout.topPad),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                fmtChf(targetAmount),
                color = Color.label,
                maxLines = 1,
                style = AppFont.system(layout.targetFont, FontWeight.Bold, scalable = true).monospacedDigit()
            )
            // The 0.001 threshold treats floating-point residue as no tip. For example, a tip of
            // 0.0005 shows "Sollbetrag" instead of the bill plus tip breakdown.
            if (tipAmount(tipAmountState) > 0.001) {
                Text(
                    "Rechnung ${fmt2(billAmount)} + Trinkgeld ${fmt2(tipAmount(tipAmountState))}",
                    color = Color.secondaryLabel,
                    style = if (isTall) AppFont.subheadline else AppFont.caption
                )
            } else {
                Text(
                    "Sollbetrag",
                    color = Color.secondaryLabel,
                    style = if (isTall) AppFont.headline else AppFont.subheadline
                )
            }
        }
        if (isTall) {
            Spacer(Modifier.height(layout.blockSpacing))
        }
        // Change is measured against the total with tip only when includeTip is set. Otherwise the
        // tipless total is used.
        CashGivenChangeRow(
            givenAmount(givenState),
            if (includeTip) totalWithTip else totalWithoutTip,
            includeTip,
            layout
        )
        if (isTall) {
            Spacer(Modifier.height(layout.blockSpacing))
        }
        // The remembered callback only sets tipSectionState to true, which opens the tip section.
        CashPaymentTipSection(
            billAmount,
            tipState,
            layout.inlineTipTitle,
            remember { { setTipSectionOpen(tipSectionState, true) } }
        )
        if (isTall) {
            Spacer(Modifier.height(layout.blockSpacing))
        }
        // This spacer and the one after the pad both have weight 1, so they split the leftover
        // height equally. That centres the pad in the space below the tip section.
        if (isTall) {
            Spacer(Modifier.weight(1.0f))
        }
        CashMoneyPad(
            notes,
            coins,
            layout,
            padWidth,
            remember {
                { value: Int ->
                    val amount = value.toDouble()
                    // remember without keys keeps the first lambda for good, so the same state
                    // objects must be passed on every recomposition. Tapping a 50 note adds 50.0
                    // to the given amount. It also raises by one the count stored under
                    // CashDenomination.centsOf(50.0).
                    setGivenAmount(givenState, givenAmount(givenState) + amount)
                    val cents = CashDenomination.centsOf(amount)
                    val counts = centsCounts(countsState)
                    // Count one more piece of this denomination
                    setCentsCounts(countsState, counts + (cents to ((centsCounts(countsState)[cents] ?: 0) + 1)))
                }
            },
            remember {
                { value: Double ->
                    setGivenAmount(givenState, givenAmount(givenState) + value)
                    // Coins follow the same path as notes, except that the value is already a
                    // Double.
                    val cents = CashDenomination.centsOf(value)
                    val counts = centsCounts(countsState)
                    setCentsCounts(countsState, counts + (cents to ((centsCounts(countsState)[cents] ?: 0) + 1)))
                }
            },
            remember {
                {
                    // Clearing also resets the tip, so a tip taken from earlier overpayment is
                    // dropped along with the counts.
                    setGivenAmount(givenState, 0.0)
                    setTipAmount(tipAmountState, 0.0)
                    setCentsCounts(countsState, emptyMap())
                }
            }
        )
        if (isTall) {
            Spacer(Modifier.weight(1.0f))
        }
    }
}

/**
 * Reports the cash breakdown, if a listener is given, and then confirms. When onCashDetails is
 * null, only onConfirm runs.
 */
private fun confirmCashPayment(
    onCashDetails: ((CashPaymentDetails) -> Unit)?,
    amount: Double,
    onConfirm: (Boolean, Double) -> Unit,
    givenState: MutableState<Double>,
    countsState: MutableState<Map<Int, Int>>,
    tipAmountState: MutableState<Double>
) {
    // The details are built before onConfirm is called, so they reflect the given amount and piece
    // counts as they stood at confirmation.
    onCashDetails?.invoke(CashPaymentDetails.from(givenAmount(givenState), amount, centsCounts(countsState)))
    // This path always passes true, together with the current tip amount.
    onConfirm(true, tipAmount(tipAmountState))
}
