package ch.dranera.taporder.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Content of the alert dialog: title, optional message, a divider and the buttons in a row or a column.
@Composable
private fun AppAlertDialogContent(
    isSideBySide: Boolean,
    title: String,
    message: String?,
    buttons: List<AlertButton>,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Text block
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 19.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title is always shown, even when empty.
            Text(
                text = title,
                style = AppFont.headline,
                color = Color.label,
                textAlign = TextAlign.Center,
            )
            // A null or empty message adds no Text, so no 4dp gap sits under the title.
            if (!message.isNullOrEmpty()) {
                Text(
                    text = message,
                    style = AppFont.footnote,
                    color = Color.label,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Horizontal divider above buttons
        HorizontalDivider(
            color = Color.separator,
            thickness = 0.5.dp,
        )

        // Buttons
        if (isSideBySide) {
            // Side by side
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A divider goes only before the second and later buttons, so n buttons get n − 1
                // dividers and a single button gets none.
                buttons.forEachIndexed { index, button ->
                    if (index > 0) {
                        VerticalDivider(
                            color = Color.separator,
                            thickness = 0.5.dp,
                        )
                    }
                    // weight(1f) splits the width left after the dividers equally. Two buttons in
                    // a 300dp row get (300 − 0.5) / 2 = 149.75dp each.
                    AlertButtonCell(
                        button,
                        onClose,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        } else {
            // Stacked vertically
            Column(modifier = Modifier.fillMaxWidth()) {
                // Stacked buttons each take 44dp, with a 0.5dp divider only between neighbours.
                // Three buttons need 3 × 44 + 2 × 0.5 = 133dp. An empty list leaves only the
                // divider above.
                buttons.forEachIndexed { index, button ->
                    if (index > 0) {
                        HorizontalDivider(
                            color = Color.separator,
                            thickness = 0.5.dp,
                        )
                    }
                    AlertButtonCell(
                        button,
                        onClose,
                        Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                    )
                }
            }
        }
    }
}
