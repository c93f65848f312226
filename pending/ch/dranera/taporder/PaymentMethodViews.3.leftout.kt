/*
 * Renders one ticket checkout payment method as a tappable row. A when over the four
 * TicketCheckoutMethod constants picks a title, a symbol name and a tint. PaymentMethodRowLabel
 * then draws the row with those values and the size-class flag, and a click is forwarded to
 * onClick.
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

// Left-out copy: the TicketCheckoutMethodButton of PaymentMethodViews.3; TicketCheckoutView uses the one in
// PaymentMethodViews.kt (same name and parameter types, so both cannot be built).
// Zeigt eine einzelne Bezahloption als auswählbare Zeile.
@Composable
public fun TicketCheckoutMethodButton(m: ch.dranera.taporder.TicketCheckoutMethod, sizeClassRegular: kotlin.Boolean, onClick: () -> kotlin.Unit) {
    // All three are vals assigned in the when below; Kotlin accepts this only if every branch
    // assigns each of them once.
    val title: kotlin.String
    val icon: kotlin.String
    val color: androidx.compose.ui.graphics.Color
    
    // The when covers cash, card, twint and other; a new constant would leave the vals unassigned
    // and fail to compile.
    when (m) {
        ch.dranera.taporder.TicketCheckoutMethod.cash -> {
            title = "Barzahlung"
            icon = "banknote"
            color = Color.systemGreen
        }
        ch.dranera.taporder.TicketCheckoutMethod.card -> {
            title = "Tap to Pay"
            icon = "wave.3.right.circle.fill"
            color = Color.systemBlue
        }
        ch.dranera.taporder.TicketCheckoutMethod.twint -> {
            title = "Twint"
            icon = "qrcode"
            color = Color.systemPurple
        }
        ch.dranera.taporder.TicketCheckoutMethod.other -> {
            title = "Wertkarte"
            icon = "creditcard.fill"
            color = Color.systemGray
        }
    }
    // Remembered so the same source survives recompositions of this row.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication = null, clickable draws no press indication of its own; any pressed look
    // comes from the pressable modifier placed before it.
    PaymentMethodRowLabel(icon, title, color, sizeClassRegular, modifier = Modifier.pressable(
    ).clickable(interactionSource = interactionSource, indication = null) { onClick() })
}

