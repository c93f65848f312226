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

@Composable
fun CashPaymentTipSection(
    targetAmount: Double,
    tip: MutableState<Double>,
    inlineTitle: Boolean = false,
    onCustom: () -> Unit,
) {
    // This only adds a 16 dp side inset; all arguments go to TipSelector unchanged.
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
    // The image name is built from the value, e.g. 50 gives "bill_50".
    val name = "bill_$value"
    // These colours are used only by the drawn fallback; any value not listed is shown gray.
    val color = when (value) {
        10 -> Color(1.0f, 0.78f, 0.18f)
        20 -> Color(0.91f, 0.3f, 0.24f)
        50 -> Color(0.3f, 0.66f, 0.42f)
        100 -> Color(0.2f, 0.4f, 0.78f)
        200 -> Color(0.85f, 0.58f, 0.2f)
        else -> Color.systemGray
    }
    // A resource id of 0 is treated as "no drawable named bill_<value>", which selects the drawn
    // tile below.
    val resId = drawableId(name)
    Box(contentAlignment = Alignment.Center) {
        if (resId != 0) {
            // The image gets an exact height, while the fallback only has a minimum height, so its
            // text can make it taller.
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
                // Text sizes scale with the tile height: at the default 96 dp the number is 38.4
                // and "CHF" is about 17.3.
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
