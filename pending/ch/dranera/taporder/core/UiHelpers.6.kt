package ch.dranera.taporder.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.appConfirmationDialogContent(
    showHeader: Boolean,
    buttons: List<AlertButton>,
    title: String?,
    message: String?,
    onClick: () -> Unit,
    cancelButton: AlertButton,
) {
    // Outer stack adds 8dp side margins, then the navigation bar insets, then another 8dp, so the
    // cancel card sits 8dp above the system bar.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clip comes before background so the fill follows the 14dp rounded corners.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xfff9f9f9)),
            verticalArrangement = Arrangement.Top,
        ) {
            if (showHeader) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Null and empty text are both skipped. With both absent, the header still shows
                // its padding.
                if (!title.isNullOrEmpty()) {
                    Text(
                        text = title,
                        style = AppFont.footnote.weight(FontWeight.SemiBold),
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                    )
                }
                if (!message.isNullOrEmpty()) {
                    Text(
                        text = message,
                        style = AppFont.footnote,
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                    )
                }
            }
                // This divider separates the header from the first button. It is skipped when
                // there are no buttons, so the card doesn't end in a stray line.
                if (buttons.isNotEmpty()) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                }
            }

            // Dividers go only between buttons (index > 0). The line above the first button comes
            // from the header block, and is absent when showHeader is false.
            buttons.forEachIndexed { index, button ->
                if (index > 0) {
                    HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                }
                AlertButtonCell(
                    button,
                    onClick,
                    Modifier.fillMaxWidth().height(57.dp),
                    20,
                )
            }
        }

        // Cancel gets its own white card, placed 8dp below the main group by the outer spacedBy.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White),
            verticalArrangement = Arrangement.Top,
        ) {
            AlertButtonCell(
                cancelButton,
                onClick,
                Modifier.fillMaxWidth().height(57.dp),
                20,
            )
        }
    }
}
