package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.fmtChf

// Wertkarte payment screen: amount, the before/after photo tiles and the confirm button.
@Composable
fun WertkarteFieldsView(
    amount: Double,
    beforeImage: ImageBitmap?,
    afterImage: ImageBitmap?,
    pendingSlot: String? = null,
    onCaptureSlot: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // This one flag drives the button's colour, its press effect and whether it is enabled.
    // Confirming therefore needs both images to be non-null.
    val bothPresent = beforeImage != null && afterImage != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            PaymentPageHeader(title = "Wertkarte", onCancel = onCancel)
        }

        // Photo height: available height minus the fixed Wertkarte overhead,
        // times 0.75, but at least 120 dp. Both tiles share this height.
        val overhead = rememberWertkarteOverhead()

        // weight(1f) gives this box whatever height the header and the pinned button leave, so
        // maxHeight is that remainder and the button never scrolls away.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // For example, 600 dp of space with an overhead of 200 gives (600 − 200) × 0.75 = 300
            // dp per tile. When space is short the 120 dp floor can make the content taller than
            // the box, and the scrolling column below absorbs that.
            val tileHeight: Dp = kotlin.math.max(120f, (maxHeight.value - overhead) * 0.75f).dp

            // The tile height is measured outside the scroll, because a vertically scrolling
            // column passes unbounded height to its children.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The width cap comes before fillMaxWidth, so wide screens get a centred 700 dp
                // column.
                Column(
                    modifier = Modifier
                        .widthIn(max = 700.dp)
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Amount
                    Text(
                        text = fmtChf(amount),
                        style = AppFont.title.weight(FontWeight.ExtraBold).monospacedDigit(),
                        color = Color.label,
                    )

                    Text(
                        text = "Beide Fotos aufnehmen, dann bestätigen. " +
                            "Feld erneut antippen für ein neues Foto.",
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                        style = AppFont.subheadline,
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split the row width evenly after the 14 dp gap.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Both tiles get the same pendingSlot and callback, so the key strings
                            // must stay distinct. They are the only thing that tells the slots
                            // apart.
                            WertkarteTile(
                                title = "Vorher",
                                slot = "before",
                                img = beforeImage,
                                pendingSlot = pendingSlot,
                                onCaptureSlot = onCaptureSlot,
                                maxWidth = tileHeight * 0.75f,
                            )
                        }
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            WertkarteTile(
                                title = "Nachher",
                                slot = "after",
                                img = afterImage,
                                pendingSlot = pendingSlot,
                                onCaptureSlot = onCaptureSlot,
                                maxWidth = tileHeight * 0.75f,
                            )
                        }
                    }
                }
            }
        }

        // Confirm button (pinned bottom), disabled until both taken
        val source = remember { MutableInteractionSource() }
        // pressable is added only while enabled, and the ripple is turned off, so a disabled
        // button shows no press feedback. The outer 16 dp padding comes before clip and clickable,
        // so that margin is neither rounded nor tappable. The inner vertical padding comes after
        // them, so it lies inside the tap area.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
                .then(if (bothPresent) Modifier.pressable() else Modifier)
                .clip(RoundedCornerShape(14.dp))
                .background(if (bothPresent) Color.accentColor else Color.systemGray)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = bothPresent,
                    onClick = onConfirm,
                )
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Bestätigen",
                style = AppFont.title3.bold(),
                color = Color.White,
            )
        }
    }
}
