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

    Column {
        Text(
            text = "Zahlart".uppercase(),
            style = AppFont.mono(10f, FontWeight.Bold),
            color = Forest,
            letterSpacing = 2.5.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            methods.forEach { method ->
                val isSelected = selected.contains(method)
                val isWallet = method == AppRole.PayMethod.WALLET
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
                        Spacer(modifier = Modifier.width(2.dp))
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

@Composable
fun CoinTile(value: Double, size: Dp = 72.dp) {
    // Resource names use the value in Rappen, so 0.5 looks up coin_50 and 5.0 looks up coin_500.
    // roundToInt absorbs floating-point error, since a value like 0.2 times 100 may not be exactly
    // 20.
    val resName = "coin_${(value * 100).roundToInt()}"
    // Values of 1 or more show whole francs ("2" with "CHF"), smaller values show Rappen ("50"
    // with "Rp"). Here the number is truncated, not rounded.
    val bigPart = if (value >= 1) value.toInt().toString() else (value * 100).toInt().toString()
    val smallPart = if (value >= 1) "CHF" else "Rp"
    // These are exact Double matches, so only 5, 2, 1 and 0.5 get the grey tones. Every other
    // value, such as 0.2, falls through to the warm tone.
    val bg = when (value) {
        5.0 -> Color(0.78f, 0.78f, 0.85f)
        2.0 -> Color(0.83f, 0.83f, 0.88f)
        1.0 -> Color(0.88f, 0.88f, 0.92f)
        0.5 -> Color(0.92f, 0.92f, 0.94f)
        else -> Color(0.85f, 0.70f, 0.45f)
    }
    val resId = drawableId(resName)
    Box(contentAlignment = Alignment.Center) {
        // Android never assigns resource id 0, so 0 means no drawable exists for this coin name.
        if (resId != 0) {
            Image(
                painter = painterResource(id = resId),
                contentDescription = null,
                modifier = Modifier
                    .size(size)
                    .shadow(elevation = 2.dp, shape = CircleShape, ambientColor = Color.Black.copy(alpha = 0.15f), spotColor = Color.Black.copy(alpha = 0.15f))
                    .clip(CircleShape),
                contentScale = ContentScale.Fit,
            )
        } else {
            // No drawable for this coin value: draw a plain coin instead
            Column(
                modifier = Modifier
                    .size(size * 0.88f)
                    .shadow(elevation = 2.dp, shape = CircleShape, ambientColor = Color.Black.copy(alpha = 0.10f), spotColor = Color.Black.copy(alpha = 0.10f))
                    .clip(CircleShape)
                    .background(bg)
                    .border(1.dp, Color.Black.copy(alpha = 0.15f), CircleShape),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            ) {
                // Text sizes scale with the tile, e.g. the default 72 dp gives 21.6 and 11.52.
                Text(
                    text = bigPart,
                    style = AppFont.system(size = size.value * 0.30f, weight = FontWeight.ExtraBold, italic = true),
                    color = Color.Black,
                )
                Text(
                    text = smallPart,
                    style = AppFont.system(size = size.value * 0.16f, weight = FontWeight.Bold),
                    color = Color.Black.copy(alpha = 0.7f),
                )
            }
        }
    }
}
