/*
 * Renders Swiss cash payment pieces in Compose: a padded wrapper around the tip selector, plus
 * tiles for banknotes and coins. Each tile builds a drawable name from its value and looks up its
 * resource id. If an image is found, the tile shows it. Otherwise it draws a colored rounded
 * rectangle (banknote) or circle (coin) labeled with the amount and its unit. The wrapper passes
 * the shared tip state straight through to TipSelector, so the caller sees any tip it writes.
 */
package ch.dranera.taporder

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.drawableId
import ch.dranera.taporder.core.systemGray
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Adds only full width and 16 dp horizontal padding around TipSelector; targetAmount, tip,
 * inlineTitle and onCustom are passed through unchanged, in that order.
 */
@Composable
fun CashPaymentTipSection(
    targetAmount: Double,
    tip: MutableState<Double>,
    inlineTitle: Boolean = false,
    onCustom: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        TipSelector(
            targetAmount,
            tip,
            inlineTitle,
            onCustom,
        )
    }
}

@Composable
fun BanknoteTile(value: Int, height: Dp = 96.dp) {
    // The drawable name is the integer value with a prefix, e.g. 50 looks up "bill_50".
    val name = "bill_$value"
    // Only the five denominations 10, 20, 50, 100 and 200 get a color; any other value falls back
    // to systemGray. The color is used only by the drawn fallback.
    val color = when (value) {
        10 -> Color(1.0f, 0.78f, 0.18f)
        20 -> Color(0.91f, 0.3f, 0.24f)
        50 -> Color(0.3f, 0.66f, 0.42f)
        100 -> Color(0.2f, 0.4f, 0.78f)
        200 -> Color(0.85f, 0.58f, 0.2f)
        else -> Color.systemGray
    }
    // A resource id of 0 is treated as "no image", which selects the drawn tile below.
    val resId = drawableId(name)
    Box(contentAlignment = Alignment.Center) {
        if (resId != 0) {
            Image(
                painter = painterResource(resId),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Drawn fallback when no banknote image exists for this value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = height)
                    .clip(RoundedCornerShape(12.dp))
                    .background(color)
                    .border(1.dp, Color.Black.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Font sizes scale with the tile height. With the default 96 dp, the number is
                // drawn at 38.4 and "CHF" at 17.28.
                Text(
                    value.toString(),
                    color = Color.White,
                    style = AppFont.system(height.value * 0.4f, FontWeight.ExtraBold, rounded = true),
                )
                Text(
                    "CHF",
                    color = Color.White.copy(alpha = 0.9f),
                    style = AppFont.system(0.18f * height.value, FontWeight.SemiBold),
                )
            }
        }
    }
}

@Composable
fun CoinTile(value: Double, size: Dp = 72.dp) {
    // The resource name is the value in centimes. For example, 0.2 gives "coin_20" and 5.0 gives
    // "coin_500". roundToInt absorbs floating-point error in the multiplication, e.g. 0.05 * 100
    // becoming 5.000000000000001.
    val resName = "coin_${(value * 100).roundToInt()}"
    // Values of 1 and above show whole francs with the unit "CHF", e.g. 2.0 shows "2". Smaller
    // values show centimes with the unit "Rp", e.g. 0.2 shows "20".
    val bigPart = if (value >= 1) value.toInt().toString() else (value * 100).toInt().toString()
    val smallPart = if (value >= 1) "CHF" else "Rp"
    // The match uses exact Double equality. 5, 2, 1 and 0.5 get pale silver tones, and every other
    // value, such as 0.2, gets the brass color.
    val bg = when (value) {
        5.0 -> Color(0.78f, 0.78f, 0.85f)
        2.0 -> Color(0.83f, 0.83f, 0.88f)
        1.0 -> Color(0.88f, 0.88f, 0.92f)
        0.5 -> Color(0.92f, 0.92f, 0.94f)
        else -> Color(0.85f, 0.70f, 0.45f)
    }
    // As with banknotes, an id of 0 makes the tile draw a plain circle in place of the image.
    val resId = drawableId(resName)
    Box(contentAlignment = Alignment.Center) {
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
                // The drawn circle is 0.88 of size, so the default 72 dp gives a 63.36 dp coin.
                // The labels use 0.30 and 0.16 of the full size, giving 21.6 for the number and
                // 11.52 for the unit.
                Text(
                    text = bigPart,
                    style = AppFont.system(size = size.value * 0.30f, weight = FontWeight.ExtraBold).copy(fontStyle = FontStyle.Italic),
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
