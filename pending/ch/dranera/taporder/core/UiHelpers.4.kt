package ch.dranera.taporder.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun AlertButtonCell(
    button: AlertButton,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: Int = 17,
) {
    // Only Destructive is red. Cancel stays blue and is set apart by its semibold weight.
    val tint = when (button.role) {
        AlertButton.Role.Destructive -> Color.systemRed
        else -> Color.systemBlue
    }
    val weight = if (button.role == AlertButton.Role.Cancel) FontWeight.SemiBold else FontWeight.Normal
    Box(
        modifier = modifier
            .clickable {
                // Every button runs its own action first and then closes the dialog. No button can
                // keep it open.
                button.onClick()
                onDismiss()
            }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            button.title,
            color = tint,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = AppFont.system(fontSize, weight),
        )
    }
}

/** Centered alert: rounded card, bold title, optional message, hairline-separated buttons. */
@Composable
fun AppAlertDialog(
    visible: Boolean,
    title: String,
    message: String? = null,
    buttons: List<AlertButton> = listOf(AlertButton("OK")),
    onDismiss: () -> Unit,
) {
    if (!visible) return
    // An empty list falls back to a single OK button, so the dialog always has a way to close.
    val row = buttons.ifEmpty { listOf(AlertButton("OK")) }
    val twoButtons = row.size == 2
    // Cancel goes on the leading side of a two-button row, on the trailing side otherwise.
    val ordered = if (twoButtons) {
        // sortedWith is stable, so buttons other than Cancel keep their given order. Here Cancel
        // sorts first, on the leading side.
        row.sortedWith(compareBy { if (it.role == AlertButton.Role.Cancel) 0 else 1 })
    } else {
        // With one button or three or more, Cancel sorts last, to the bottom of the stack.
        row.sortedWith(compareBy { if (it.role == AlertButton.Role.Cancel) 1 else 0 })
    }
    // The first Cancel button, if any, also handles the back press: its action runs before
    // onDismiss. Outside taps never dismiss, and without a Cancel button back only calls
    // onDismiss.
    val cancel = row.firstOrNull { it.role == AlertButton.Role.Cancel }

    Dialog(
        onDismissRequest = {
            cancel?.onClick?.invoke()
            onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The fixed 270dp width applies only because usePlatformDefaultWidth is off.
        Surface(
            modifier = Modifier.width(270.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFF2F2F2),
            contentColor = Color.label,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
        ) {
            Column {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText(title, fontSize = 17, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    // An empty message is treated like null, so no spacer is added.
                    if (!message.isNullOrEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        AppText(
                            message,
                            color = Color.label,
                            fontSize = 13,
                            textAlign = TextAlign.Center,
                            maxLines = 4,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = DynColors.alertSeparator)
                if (twoButtons) {
                    Row(modifier = Modifier.fillMaxWidth().height(44.dp)) {
                        ordered.forEachIndexed { index, button ->
                            AlertButtonCell(
                                button = button,
                                onDismiss = onDismiss,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                            // Only one vertical hairline is drawn, after the first cell, so it
                            // falls between the two buttons.
                            if (index == 0) {
                                Box(
                                    modifier = Modifier
                                        .width(0.5.dp)
                                        .fillMaxHeight()
                                        .background(DynColors.alertSeparator),
                                )
                            }
                        }
                    }
                } else {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        ordered.forEachIndexed { index, button ->
                            AlertButtonCell(
                                button = button,
                                onDismiss = onDismiss,
                                modifier = Modifier.fillMaxWidth().height(44.dp),
                            )
                            // A separator goes between stacked buttons but not after the last one.
                            if (index < ordered.size - 1) {
                                HorizontalDivider(thickness = 0.5.dp, color = DynColors.alertSeparator)
                            }
                        }
                    }
                }
            }
        }
    }
}
