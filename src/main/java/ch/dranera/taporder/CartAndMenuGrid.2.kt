package ch.dranera.taporder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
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
import java.util.UUID

private fun cartViewIsChecked(state: MutableState<Boolean>): Boolean = state.value

private fun cartViewSetChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
fun AppBarNextButton(enabled: Boolean, action: () -> Unit, modifier: Modifier = Modifier) {
    // When disabled, the label and chevron share one colour, white at 40% alpha.
    val base = if (enabled) Color.White else Color.White.copy(alpha = 0.4f)
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { action() },
            enabled = enabled,
        ),
    ) {
        Text("Weiter", style = AppFont.headline, color = base)
        SFChevronRightIcon(size = 17.dp, tint = base, weight = FontWeight.SemiBold)
    }
}

