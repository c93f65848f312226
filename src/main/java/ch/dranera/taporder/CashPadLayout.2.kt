package ch.dranera.taporder

import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemRed

/** Misst die Zeilenhöhen (in dp, aufgerundet) der verwendeten Schriften anhand einer "0". */
@Composable
internal fun rememberCashPadLineHeights(): CashPadLineHeights {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Keyed on measurer and density, so a density or font-scale change measures again. Results are
    // rounded up to whole dp, e.g. 23.4 dp becomes 24.
    return remember(measurer, density) {
        // Measures a single "0", so the value is the height of one line in that style.
        fun lineHeightDp(style: TextStyle): Float =
            ceil(with(density) { measurer.measure(AnnotatedString("0"), style).size.height.toDp() }.value)
        // Fette Systemschrift in der angegebenen Grösse.
        fun itBold(size: Float): Float =
            lineHeightDp(AppFont.system(size, FontWeight.Bold).copy(fontStyle = FontStyle.Italic))
        CashPadLineHeights(
            title2 = lineHeightDp(AppFont.title2.copy(fontWeight = FontWeight.Bold)),
            headline = lineHeightDp(AppFont.headline),
            title3 = lineHeightDp(AppFont.title3),
            subheadline = lineHeightDp(AppFont.subheadline),
            target30 = itBold(30f),
            target40 = itBold(40f),
            target60 = itBold(60f),
            amount24 = itBold(24f),
            amount28 = itBold(28f),
            amount40 = itBold(40f),
        )
    }
}

// MARK: - Übergabe-Zeile

/** Übergabe-Zeile: Erhalten · Rückgeld (grün) bzw. Noch offen (rot). */
@Composable
internal fun CashGivenChangeRow(
    given: Double,
    shown: Double,
    isFulfilled: Boolean,
    m: CashPadLayout,
) {
    // Horizontal padding is only added in the wide layout; the narrow layout uses the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = m.amountVPad)
            .padding(horizontal = if (m.wide) m.hPad else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(
            if (m.wide) 40.dp else 20.dp, Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In the wide layout both columns take weight 1f, so the divider stays centered whatever
        // the amounts are. In the narrow layout the columns wrap their content and the group is
        // centered.
        CashAmountColumn(given, "Erhalten", Color.label, m, if (m.wide) Modifier.weight(1f) else Modifier)
        Box(
            Modifier
                .width(1.dp)
                .height(m.dividerHeight)
                .background(Color.separator),
        )
        // The label and colour depend only on isFulfilled. The shown amount is displayed exactly
        // as passed in.
        CashAmountColumn(
            shown,
            if (isFulfilled) "Rückgeld" else "Noch offen",
            if (isFulfilled) Color.systemGreen else Color.systemRed,
            m,
            if (m.wide) Modifier.weight(1f) else Modifier,
        )
    }
}

@Composable
private fun CashAmountColumn(
    amount: Double,
    label: String,
    color: Color,
    layout: CashPadLayout,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(layout.amountInnerSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With maxLines = 1 the amount shrinks in 0.5 sp steps down to 60 % of amountFont, e.g.
        // from 40 sp to 24 sp.
        Text(
            text = fmtChf(amount),
            style = AppFont.system(layout.amountFont, FontWeight.Bold).copy(fontStyle = FontStyle.Italic).monospacedDigit(),
            color = color,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = (layout.amountFont * 0.6f).sp, maxFontSize = layout.amountFont.sp, stepSize = 0.5.sp,
            ),
        )
        Text(
            label,
            style = if (layout.wide) AppFont.title3 else AppFont.caption,
            color = Color.secondaryLabel,
        )
    }
}

// MARK: - Geldwahl

/**
 * Geldwahl: Banknoten · Münzen · Zurücksetzen, mit einheitlichem horizontalem Rand.
 */
@Composable
internal fun CashMoneyPad(
    bills: List<Int>,
    coins: List<Double>,
    m: CashPadLayout,
    geoWidth: Dp,
    onBill: (Int) -> Unit,
    onCoin: (Double) -> Unit,
    onReset: () -> Unit,
) {
    // Each scrolling row gets a minimum width of geoWidth minus both paddings. When the tiles fit,
    // the Center, Start or End arrangement then positions them within the visible width. When they
    // don't fit, the row scrolls instead.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(m.moneySpacing, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Banknoten: eine Zeile, horizontal scrollbar; breit zentriert, sonst von links.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = m.hPad)
                .widthIn(min = geoWidth - m.hPad * 2),
            horizontalArrangement = Arrangement.spacedBy(
                m.tileSpacing,
                if (m.wide) Alignment.CenterHorizontally else Alignment.Start,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each bill tile gets its own interaction source, held by its position in the loop.
            for (v in bills) {
                // Tippen = hinzufügen + Auswahl-Haptik.
                val source = remember { MutableInteractionSource() }
                // indication = null, so no default ripple is drawn on tap.
                Box(Modifier.width(m.billW).pressable().clickable(
                    interactionSource = source, indication = null,
                ) { onBill(v); Haptics.selection() }) {
                    // Bill tiles have the fixed width billW; coin tiles are sized by coinSize
                    // alone.
                    BanknoteTile(v, m.billH)
                }
            }
        }
        // Münzen: Scroll startet rechts; breit zentriert, sonst rechtsbündig.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState(Int.MAX_VALUE))
                .padding(horizontal = m.hPad)
                .widthIn(min = geoWidth - m.hPad * 2),
            horizontalArrangement = Arrangement.spacedBy(
                m.tileSpacing,
                if (m.wide) Alignment.CenterHorizontally else Alignment.End,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The coin row's scroll state starts at Int.MAX_VALUE, which the state clamps to its
            // maximum. The rightmost coins are therefore visible first, matching the End alignment
            // of the narrow layout.
            for (v in coins) {
                val source = remember { MutableInteractionSource() }
                Box(Modifier.pressable().clickable(
                    interactionSource = source, indication = null,
                ) { onCoin(v); Haptics.selection() }) {
                    CoinTile(v, m.coinSize)
                }
            }
        }
        // Zurücksetzen
        val source = remember { MutableInteractionSource() }
        // Padding comes before clip and background, so the grey rounded fill and the tap area are
        // inset by hPad. Unlike bills and coins, reset triggers no haptic feedback.
        Row(
            modifier = Modifier
                .padding(horizontal = m.hPad)
                .fillMaxWidth()
                .pressable()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.systemGray.copy(alpha = 0.15f))
                .clickable(interactionSource = source, indication = null) { onReset() }
                .heightIn(min = m.resetHeight),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SymbolIcon("arrow.counterclockwise.circle.fill", tint = Color.label, size = 17.dp)
            Text("Zurücksetzen", style = AppFont.subheadline.bold(), color = Color.label)
        }
    }
}

// MARK: - Bargeld-Pad

/**
 * Bargeld-Pad der Barzahlung: Sollbetrag, Übergabe-Zeile, Trinkgeld, Geldwahl und „Zahlen“.
 * Hält selbst keinen Zustand: jeder Schein, jede Münze und „Zurücksetzen“ meldet die neuen
 * Stückzahlen (Rappen → Anzahl) samt erhaltenem Betrag über [onCountsChange]; „Zahlen“ ist erst
 * frei, wenn [isFullyPaid], und gibt die Stückelung als [CashPaymentDetails] weiter.
 */
@Composable
internal fun CashPadView(
    billDenominations: List<Int>,
    coinDenominations: List<Double>,
    counts: Map<Int, Int>,
    targetAmount: Double,
    tipAmount: Double,
    totalDue: Double,
    deliveredAmount: Double,
    outstandingAmount: Double,
    changeAmount: Double,
    isFullyPaid: Boolean,
    lineHeights: CashPadLineHeights,
    availableWidth: Dp,
    horizontalPadding: Dp,
    topPadding: Dp,
    bottomPadding: Dp,
    onCountsChange: (Map<Int, Int>, Double) -> Unit,
    onTipTapped: () -> Unit,
    onConfirm: (CashPaymentDetails) -> Unit,
) {
    // A piece adds its value to the given amount and one to its count (keyed by Rappen).
    fun add(value: Double) {
        val cents = CashDenomination.centsOf(value)
        onCountsChange(counts + (cents to ((counts[cents] ?: 0) + 1)), deliveredAmount + value)
    }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(start = horizontalPadding, end = horizontalPadding, top = topPadding, bottom = bottomPadding),
    ) {
        val layout = CashPadLayout(
            availableWidth - horizontalPadding * 2,
            maxHeight,
            billDenominations.size,
            coinDenominations.size,
            lineHeights,
        )
        val padWidth = maxWidth
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(layout.blockSpacing),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier.padding(top = layout.topPad),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        fmtChf(totalDue),
                        color = Color.label,
                        maxLines = 1,
                        style = AppFont.system(layout.targetFont, FontWeight.Bold).monospacedDigit(),
                    )
                    // A tip below 0.001 counts as none, so rounding leftovers show no tip line.
                    Text(
                        if (tipAmount > 0.001) "Rechnung ${fmt2(targetAmount)} + Trinkgeld ${fmt2(tipAmount)}" else "Sollbetrag",
                        color = Color.secondaryLabel,
                        style = if (layout.wide) AppFont.headline else AppFont.subheadline,
                    )
                }
                // Rückgeld (grün) sobald gedeckt, sonst der noch offene Betrag (rot).
                CashGivenChangeRow(
                    deliveredAmount,
                    if (isFullyPaid) changeAmount else outstandingAmount,
                    isFullyPaid,
                    layout,
                )
                // Trinkgeld: tippen öffnet die Eingabe.
                Row(
                    Modifier
                        .padding(horizontal = layout.hPad)
                        .fillMaxWidth()
                        .heightIn(min = TIP_BUTTON_MIN_HEIGHT)
                        .pressable()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.systemGray.copy(alpha = 0.15f))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onTipTapped() }
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(if (tipAmount > 0.001) "banknote.fill" else "plus.circle", size = 17.dp, tint = Color.accentColor)
                    Text("Trinkgeld", style = AppFont.subheadline.bold(), color = Color.label)
                    Spacer(Modifier.weight(1f))
                    if (tipAmount > 0.001) {
                        Text(fmtChf(tipAmount), style = AppFont.subheadline.bold().monospacedDigit(), color = Color.accentColor)
                    }
                }
                CashMoneyPad(
                    billDenominations,
                    coinDenominations,
                    layout,
                    padWidth,
                    onBill = { add(it.toDouble()) },
                    onCoin = { add(it) },
                    onReset = { onCountsChange(emptyMap(), 0.0) },
                )
            }
            // „Zahlen“: grün und aktiv erst, wenn der erhaltene Betrag den Sollbetrag deckt.
            Box(
                modifier = Modifier
                    .padding(horizontal = layout.hPad)
                    .padding(top = layout.payPadTop, bottom = layout.payPadBottom)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isFullyPaid) Color.systemGreen else Color.systemGray)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = isFullyPaid,
                    ) {
                        Haptics.success()
                        onConfirm(CashPaymentDetails.from(deliveredAmount, changeAmount, counts))
                    }
                    .padding(vertical = layout.payPadV),
                contentAlignment = Alignment.Center,
            ) {
                Text("Zahlen", color = Color.White, style = (if (layout.wide) AppFont.title2 else AppFont.title3).bold())
            }
        }
    }
}
