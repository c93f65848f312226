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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.tertiarySystemFill
import ch.dranera.taporder.core.SymbolIcon

@Composable
internal fun AusgabeDeliverModal(
    order: DisplayOrder,
    onCancel: () -> Unit,
    onDeliver: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // A tap on the dimmed backdrop cancels, just like the cancel button. indication = null
        // means the backdrop shows no press effect.
        val modalInteractionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = modalInteractionSource,
                    indication = null,
                    onClick = onCancel,
                ),
        )
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Measured after safeDrawingPadding, so the card is 90% × 88% of the area not covered
            // by system bars or cutouts.
            val modalWidth = maxWidth * 0.9f
            val modalHeight = maxHeight * 0.88f
            // Text sizes scale from the smaller of 15% of card height and 16% of card width,
            // bounded by 48 and 170. Example: a 400×800 dp area gives a 360×704 card, so
            // min(105.6, 57.6) = 57.6 is passed to clamp.
            val base = AusgabeDisplayView.clamp(minOf(modalHeight.value * 0.15f, modalWidth.value * 0.16f), 48f, 170f)
            // With base 57.6 this gives 24.2 for lines, 17.3 for sector, 15.0 for meta and 16.1
            // for button text before each clamp.
            val lineSize = AusgabeDisplayView.clamp(base * 0.42f, 24f, 64f)
            val secondarySize = AusgabeDisplayView.clamp(base * 0.30f, 20f, 48f)
            val metaSize = AusgabeDisplayView.clamp(base * 0.26f, 18f, 40f)
            val buttonTextSize = AusgabeDisplayView.clamp(base * 0.28f, 20f, 40f)
            val modalCorner = RoundedCornerShape(26.dp)
            val buttonCorner = RoundedCornerShape(16.dp)
            // Vertical button padding follows the button text size, e.g. 20 × 0.7 = 14 before
            // clamping to 16–34.
            val buttonPadding = AusgabeDisplayView.clamp(buttonTextSize * 0.7f, 16f, 34f)
            Column(
                modifier = Modifier
                    .size(modalWidth, modalHeight)
                    .shadow(
                        elevation = 30.dp,
                        shape = modalCorner,
                        ambientColor = Color.Black.copy(alpha = 0.28f),
                        spotColor = Color.Black.copy(alpha = 0.28f),
                    )
                    .clip(modalCorner)
                    .background(Color.systemBackground)
                    // Keeps taps on the card from reaching the dismissing backdrop
                    .pointerInput(Unit) {
                        // The loop never returns, so this handler reads every pointer event for as
                        // long as the card is shown. Events are read but never consumed. Being a
                        // pointer target is what keeps a tap on the card from falling through to
                        // the backdrop.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent()
                            }
                        }
                    }
                    .padding(AusgabeDisplayView.clamp(modalWidth.value * 0.05f, 20f, 44f).dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A sector that is null or only whitespace shows no row at all.
                val sector = order.sector?.trim()
                if (!sector.isNullOrEmpty()) {
                    Text(
                        text = sector,
                        color = Color.secondaryLabel,
                        style = AppFont.system(size = secondarySize, weight = FontWeight.Bold),
                    )
                }
                // A null table falls back to "Bestellung". Auto-size shrinks the text in 1 sp
                // steps, down to 40% of base, so it fits on one line.
                Text(
                    text = order.table ?: "Bestellung",
                    style = AppFont.system(size = base, weight = FontWeight.ExtraBold),
                    color = Color.systemGreen,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = (base * 0.4f).sp,
                        maxFontSize = base.sp,
                        stepSize = 1.sp,
                    ),
                    maxLines = 1,
                )
                // weight(1f) gives the item list only the height left over, so a long order
                // scrolls while the name and buttons stay on screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    order.items.forEach { line ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Prints the quantity followed by a multiplication sign, e.g. "2×".
                            Text(
                                text = "${line.quantity}\u00d7",
                                style = AppFont.system(size = lineSize, weight = FontWeight.Bold),
                                color = Color.secondaryLabel,
                                modifier = Modifier.alignByBaseline(),
                            )
                            // fill = false lets the label take only the width it needs, up to what
                            // remains after the quantity.
                            AusgabeDisplayLineText(
                                line = line,
                                primarySize = lineSize,
                                modifier = Modifier.alignByBaseline().weight(1f, fill = false),
                            )
                        }
                    }
                }
                // The employee row is hidden when the name is null or blank after trimming.
                val employeeName = order.employeeName?.trim()
                if (!employeeName.isNullOrEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon(
                            name = "person.fill",
                            size = metaSize.dp,
                            tint = Color.secondaryLabel,
                        )
                        Text(
                            text = employeeName,
                            color = Color.secondaryLabel,
                            style = AppFont.system(size = metaSize),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both buttons carry weight 1f, so each takes half of the row minus the 14 dp
                    // gap.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(buttonCorner)
                            .background(Color.tertiarySystemFill)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onCancel,
                            )
                            .padding(vertical = buttonPadding.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Abbrechen",
                            color = Color.label,
                            style = AppFont.system(size = buttonTextSize, weight = FontWeight.SemiBold),
                            textAlign = TextAlign.Center,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(buttonCorner)
                            .background(Color.systemGreen)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onDeliver,
                            )
                            .padding(vertical = buttonPadding.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Ausliefern",
                            color = Color.White,
                            style = AppFont.system(size = buttonTextSize, weight = FontWeight.Bold),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AusgabeDisplayLineText(
    line: DisplayLine,
    primarySize: Float,
    modifier: Modifier = Modifier,
) {
    // Option numbers like "#12" that are not glued to a preceding letter or digit
    val numberRegex = remember { Regex("""(?<![\p{L}\p{N}])#\d+""") }
    // A blank label is shown as "Produkt".
    val primary = line.label.ifBlank { "Produkt" }
    // Example: "Pizza #12 + #3" matches "#12" and "#3", while "A#12" matches nothing because a
    // letter precedes the '#'.
    val numberMatches = numberRegex.findAll(primary).toList()
    val hasOptionNumber = numberMatches.isNotEmpty()
    // A comment that is null, empty or only whitespace is not shown.
    val hasComment = line.comment?.isNotBlank() == true
    if (numberMatches.isNotEmpty()) {
        val highlighted = buildAnnotatedString {
            // findAll returns matches in order without overlap, so the cursor only moves forward.
            // Text between matches is appended unstyled.
            var cursor = 0
            numberMatches.forEach { match ->
                append(primary.substring(cursor, match.range.first))
                withStyle(SpanStyle(color = Color.systemOrange)) {
                    append(match.value)
                }
                // range.last is inclusive, so the next plain segment starts one past it.
                cursor = match.range.last + 1
            }
            // Appends any text after the last match. Nothing is added when the label ends with a
            // number.
            if (cursor < primary.length) {
                append(primary.substring(cursor))
            }
        }
        Text(
            text = highlighted,
            style = AppFont.system(
                size = primarySize,
                weight = if (hasOptionNumber) FontWeight.ExtraBold else FontWeight.Bold,
            ),
            color = Color.label,
            modifier = modifier,
            maxLines = 2,
        )
    } else {
        Text(
            text = primary,
            style = AppFont.system(
                size = primarySize,
                weight = if (hasOptionNumber) FontWeight.ExtraBold else FontWeight.Bold,
            ),
            color = Color.label,
            modifier = modifier,
            maxLines = 2,
        )
    }
    if (hasComment) {
        Text(
            text = line.comment.orEmpty(),
            color = Color.systemOrange,
            style = AppFont.system(
                size = maxOf(13f, primarySize * 0.6f),
                weight = FontWeight.Bold,
                italic = true,
            ),
            maxLines = 2,
        )
    }
}
