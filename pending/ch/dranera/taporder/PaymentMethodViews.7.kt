/*
 * Draws a kitchen's payment methods as a wrapping row of toggle chips with a small heading. The
 * methods come from PayMethodStore for the given kitchen and are sorted. Each chip looks selected
 * or not depending on whether its method is in `selected`. A tap only reports the method through
 * onToggle and changes nothing here. The caller must therefore pass an updated set before a chip
 * changes its look. The wallet chip carries an extra badge.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.drawableId
import kotlin.math.roundToInt

/**
 * `selected` is only read here, so the picker keeps no state of its own and is redrawn purely from
 * its parameters.
 */
@Composable
fun PaymentMethodPicker(
    kitchenId: String,
    selected: Set<AppRole.PayMethod>,
    onToggle: (AppRole.PayMethod) -> Unit,
) {
    // Sorting fixes the chip order independently of the order the store returns.
    val methods = PayMethodStore.methodsForKitchen(kitchenId).sorted()
    // With no methods for this kitchen, nothing is drawn, not even the heading.
    if (methods.isEmpty()) return

    // The heading is drawn only when there is at least one method, because the empty case returns
    // above.
    Column {
        Text(
            text = "Zahlart".uppercase(),
            style = AppFont.mono(10f, FontWeight.Bold),
            color = Forest,
            letterSpacing = 2.5.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )

        // FlowRow moves chips to the next line when the width runs out; the 8dp gaps apply both
        // between chips and between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The chips appear in the sorted order from above, not in the order of `selected`.
            methods.forEach { method ->
                val isSelected = selected.contains(method)
                val isWallet = method == AppRole.PayMethod.WALLET
                // Modifier order matters here. clip comes before background, so the fill gets the
                // rounded corners. clickable comes before padding, so the 14×10dp padding is part
                // of the tap area. The border stays 1dp on selected chips but gets alpha 0, so a
                // chip keeps the same size when it is toggled.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) Forest else Bone2)
                        .border(1.dp, Ink.copy(alpha = if (isSelected) 0f else 0.1f), RoundedCornerShape(8.dp))
                        .clickable { onToggle(method) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // contentDescription is null because the text label next to the icon names the
                    // method.
                    Icon(
                        imageVector = method.icon,
                        contentDescription = null,
                        tint = if (isSelected) Bone else Forest,
                        modifier = Modifier.size(16.dp),
                    )
                    Text(
                        text = method.label.uppercase(),
                        style = AppFont.mono(10f, FontWeight.Bold),
                        color = if (isSelected) Bone else Ink,
                        letterSpacing = 1.6.sp,
                    )
                    // The wallet chip gets a "FOLGT" badge but still toggles through onToggle like
                    // any other method.
                    if (isWallet) {
                        // The Row's 8dp spacing applies on both sides of this 2dp spacer, so the
                        // badge sits 8 + 2 + 8 = 18dp after the label.
                        Spacer(modifier = Modifier.width(2.dp))
                        // The badge inverts with selection, like the rest of the chip: light text
                        // on a faint light capsule when selected, and forest text on a faint
                        // forest capsule otherwise.
                        Text(
                            text = "FOLGT",
                            style = AppFont.mono(9f, FontWeight.Bold),
                            color = if (isSelected) Bone.copy(alpha = 0.8f) else Forest,
                            letterSpacing = 1.2.sp,
                            modifier = Modifier
                                .clip(Capsule)
                                .background(if (isSelected) Bone.copy(alpha = 0.18f) else Forest.copy(alpha = 0.14f))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}
