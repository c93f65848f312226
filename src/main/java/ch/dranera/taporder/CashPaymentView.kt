/*
 * Records the cash handed over for a payment and shows what is still owed and what change to give.
 * Denomination counts and the delivered total live in Compose state, and the outstanding amount
 * and change are derived on each recomposition from the target plus any tip. CashPadView reports
 * each count change back through a callback, and a confirm reports the cash details and then
 * success with the tip. A separate sheet edits the tip, which raises the total due.
 */
package ch.dranera.taporder

import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.LayoutDirection
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemPurple
import kotlin.math.max

// ===== TICKET CHECKOUT =====
public val cashPaymentAllBills: List<Int> = listOf(10, 20, 50, 100, 200)

/**
 * Coins are Doubles while bills are Ints, and both lists are shown in ascending order before
 * filtering.
 */
public val cashPaymentAllCoins: List<Double> = listOf(0.05, 0.10, 0.20, 0.50, 1.0, 2.0, 5.0)

// Barzahlung: erfasst das erhaltene Bargeld und zeigt Restbetrag und Wechselgeld.
@Composable
public fun CashPaymentView(targetAmount: Double, onCashDetails: ((CashPaymentDetails) -> Unit)? = null, onResult: (Boolean, Double) -> Unit) {
    val loginService = LocalLoginService.current
    // This total is never summed here; it takes the amount CashPadView reports together with the
    // counts, so both states are replaced in the same callback.
    var delivered by remember { mutableStateOf(0.0) }
    var denominationCounts by remember { mutableStateOf(emptyMap<Int, Int>()) }
    var tipAmount by remember { mutableStateOf(0.0) }
    var showsTipSheet by remember { mutableStateOf(false) }
    val eventSettings = loginService.eventSettings
    // Without event settings every bill is offered; with them, only bills for which acceptsCash
    // returns true. Each bill is converted to Double to match the coin check.
    val activeBills = if (eventSettings != null) {
        cashPaymentAllBills.filter { bill -> eventSettings.acceptsCash(bill.toDouble()) }
    } else {
        cashPaymentAllBills
    }
    val activeCoins = if (eventSettings != null) {
        cashPaymentAllCoins.filter { coin -> eventSettings.acceptsCash(coin) }
    } else {
        cashPaymentAllCoins
    }
    // Trinkgeld kommt zum Zielbetrag hinzu
    val totalDue = (tipAmount + targetAmount)
    // Both values are clamped at zero, so at most one is positive. For example, a target of 18.50
    // with a 1.50 tip gives 20.00 due, and 50 delivered gives 0 outstanding and 30 change.
    val outstanding = max(0.0, (totalDue - delivered))
    val change = max(0.0, (delivered - totalDue))
    // Toleranz gegen Rundungsfehler bei Double
    val isFullyPaid = (delivered >= (totalDue - 0.001))
    // A back press cancels with a zero tip, whatever cash has already been counted.
    BackHandler { onResult(false, 0.0) }
    HoldsBackAlerts()
    val cashPadHeights = rememberCashPadLineHeights()
    val insetDensity = LocalDensity.current
    val safeTop = WindowInsets.statusBars.getTop(insetDensity)
    val safeBottom = WindowInsets.navigationBars.getBottom(insetDensity)
    // Left and right are read with a fixed LTR direction, and the larger of the two pads both
    // sides, so the pad stays centred.
    val safeLeading = WindowInsets.navigationBars.getLeft(insetDensity, LayoutDirection.Ltr)
    val safeTrailing = WindowInsets.navigationBars.getRight(insetDensity, LayoutDirection.Ltr)
    // BoxWithConstraints supplies maxWidth, which becomes the pad's availableWidth.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.systemBackground)) {
        // Insets kommen in Pixeln, das Pad arbeitet in dp
        val horizontalPadding = with(insetDensity) { max(safeLeading, safeTrailing).toDp() }
        val topPadding = with(insetDensity) { safeTop.toDp() }
        val bottomPadding = with(insetDensity) { safeBottom.toDp() }
        // On confirm, the cash details go out before onResult. The result carries the tip, not the
        // change.
        CashPadView(
            billDenominations = activeBills,
            coinDenominations = activeCoins,
            counts = denominationCounts,
            targetAmount = targetAmount,
            tipAmount = tipAmount,
            totalDue = totalDue,
            deliveredAmount = delivered,
            outstandingAmount = outstanding,
            changeAmount = change,
            isFullyPaid = isFullyPaid,
            lineHeights = cashPadHeights,
            availableWidth = maxWidth,
            horizontalPadding = horizontalPadding,
            topPadding = topPadding,
            bottomPadding = bottomPadding,
            onCountsChange = { counts, amount ->
                denominationCounts = counts
                delivered = amount
            },
            onTipTapped = { showsTipSheet = true },
            onConfirm = { details ->
                onCashDetails?.invoke(details)
                onResult(true, tipAmount)
            },
        )
    }
    // The sheet receives the target without the tip as its bill amount. Applying stores the new
    // tip and closes the sheet, while cancel or dismiss close it and keep the previous tip.
    AppSheet(visible = showsTipSheet, onDismiss = { showsTipSheet = false }, content = {
        TipEntrySheet(
            billAmount = targetAmount,
            currentTip = tipAmount,
            onApply = { tip ->
                tipAmount = tip
                showsTipSheet = false
            },
            onCancel = { showsTipSheet = false },
        )
    })
}
