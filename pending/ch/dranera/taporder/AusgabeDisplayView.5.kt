package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.systemTeal

@Composable
fun AusgabeDisplayLineText(
    line: DisplayLine,
    size: Float,
    modifier: Modifier = Modifier,
) {
    // A null, empty or whitespace-only label takes the plain-name branch.
    val dep = line.depositLabel?.trim().orEmpty()
    if (dep.isNotEmpty()) {
        // Name with the deposit label below it, the label shrinking to fit one line
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(line.name, style = AppFont.system(size, FontWeight.SemiBold))
            // Deposit label is 62% of the name size, held to 12..34 sp, so 40 gives 24.8 and 60
            // gives 34.
            val depSp = AusgabeDisplayView.clamp(size * 0.62f, 12f, 34f)
            // Autosize may shrink the label to 70% of depSp in 0.5 sp steps (24.8 down to 17.36)
            // before one-line truncation.
            Text(
                text = dep,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (depSp * 0.7f).sp,
                    maxFontSize = depSp.sp,
                    stepSize = 0.5f.sp,
                ),
                color = Color.systemTeal,
                maxLines = 1,
                style = AppFont.system(depSp, FontWeight.Medium),
            )
        }
    } else {
        Text(
            text = line.name,
            modifier = modifier,
            style = AppFont.system(size, FontWeight.SemiBold),
        )
    }
}
