/*
 * Builds the header bars for sidebar pages and full-screen payment pages. Each header is a row on
 * the dark panel colour with a slot of fixed width on each side and a weighted title between them.
 * Both side slots are always the same width, so the title stays centred on the whole row.
 * HeaderButton supplies the shared slot: a 44dp tall tap target with no ripple that fades while
 * held. Most taps call Haptics.light before the caller's callback, but the payment trailing button
 * passes its callback straight through.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.brandBlue

/**
 * Background shared by both headers; as a getter it builds a new Color on each access.
 */
val Color.Companion.appPanelBackground
    get() = Color(red = 0.11f, green = 0.12f, blue = 0.15f)

/** Header slot button: full opacity at rest, fades to 30% while held. */
@Composable
fun HeaderButton(
    sideWidth: Dp,
    alignment: Alignment,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Remembered so the same source survives recomposition; handing it to clickable lets
    // collectIsPressedAsState see the presses.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Animates toward 0.3 while pressed and back to 1 on release; the spring spec is remembered so
    // it is not rebuilt on each recomposition.
    val alpha by animateFloatAsState(
        targetValue = if (isPressed) 0.3f else 1f,
        animationSpec = remember { AppAnimations.springSpec(0.2, 1.0) },
        label = "headerButtonAlpha"
    )
    // indication = null drops the default ripple, so the fade is the only press feedback; alpha is
    // read inside the graphicsLayer block, so the animation updates the layer rather than the
    // Box's parameters.
    Box(
        modifier = Modifier
            .size(width = sideWidth, height = 44.dp)
            .clickable(interactionSource = interactionSource, indication = null, onClick = { onClick() })
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = alignment
    ) {
        content()
    }
}

@Composable
fun SidebarPageHeader(
    title: String,
    onBack: () -> Unit,
    onReload: (() -> Unit)? = null,
    secondaryAction: SidebarHeaderAction? = null,
    titleAction: SidebarHeaderAction? = null
) {
    // 96dp fits two 48dp buttons (2 × 48) when a secondary action may share the trailing slot;
    // otherwise one button gets 56dp. The leading slot uses the same width to keep the title
    // centred.
    val sideWidth = if (secondaryAction != null) 96.dp else 56.dp
    val buttonWidth = 48.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.appPanelBackground)
            .padding(horizontal = 12.dp)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button is always shown in the leading slot, aligned to its start edge.
        HeaderButton(sideWidth, Alignment.CenterStart, onClick = { Haptics.light(); onBack() }) {
            SymbolIcon(
                name = "chevron.left",
                size = 22.dp,
                contentDescription = stringResource(R.string.version_history_back),
                weight = FontWeight.SemiBold
            )
        }
        // With a title action the title becomes a tappable button with a trailing icon.
        if (titleAction != null) {
            // A separate interaction source for the title; unlike HeaderButton, its pressed alpha
            // switches at once with no animation.
            val titleInteraction = remember { MutableInteractionSource() }
            val titlePressed by titleInteraction.collectIsPressedAsState()
            // weight(1f) gives this Box all the width left between the two side slots, and the
            // tappable title row is centred inside it.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Only the row itself is tappable, not the whole weighted area, so the touch
                // target hugs the title and its icon.
                Row(
                    modifier = Modifier
                        .height(44.dp)
                        .clickable(
                            interactionSource = titleInteraction,
                            indication = null,
                            role = Role.Button,
                            onClickLabel = titleAction.accessibilityLabel,
                            onClick = {
                                Haptics.light()
                                titleAction.onClick()
                            }
                        )
                        .semantics(mergeDescendants = true) {
                            // mergeDescendants makes a screen reader treat the text and icon as
                            // one button, announced with the action's accessibility label.
                            contentDescription = titleAction.accessibilityLabel
                        }
                        .graphicsLayer { alpha = if (titlePressed) 0.3f else 1f }
                        .padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // fill = false lets a long title shrink and ellipsize while a short one keeps
                    // its natural width, so the icon stays right beside the text.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f, fill = false),
                        style = AppFont.headline,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Dimmed to 70% white so the hint icon reads as secondary to the title.
                    SymbolIcon(
                        name = titleAction.icon,
                        size = 14.dp,
                        tint = Color.White.copy(alpha = 0.7f),
                        weight = FontWeight.SemiBold
                    )
                }
            }
        } else {
            // Without a title action, the title takes the weighted middle and centres its text
            // there.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = AppFont.headline,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
        // The trailing slot has three cases: the secondary action (with reload if given), reload
        // alone, or an empty spacer.
        if (secondaryAction != null) {
            // With reload, the two 48dp buttons fill the 96dp slot exactly; without it, End
            // arrangement puts the secondary button at the right edge and leaves 48dp empty.
            Row(
                modifier = Modifier.size(width = sideWidth, height = 44.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                HeaderButton(buttonWidth, Alignment.Center, onClick = { Haptics.light(); secondaryAction.onClick() }) {
                    SymbolIcon(
                        name = secondaryAction.icon,
                        size = 20.dp,
                        tint = Color.White,
                        contentDescription = secondaryAction.accessibilityLabel,
                        weight = FontWeight.SemiBold
                    )
                }
                // Placed after the secondary button, so reload is the rightmost control.
                if (onReload != null) {
                    HeaderButton(buttonWidth, Alignment.CenterEnd, onClick = { Haptics.light(); onReload() }) {
                        SymbolIcon(
                            name = "arrow.clockwise",
                            size = 20.dp,
                            contentDescription = stringResource(R.string.version_history_reload),
                            weight = FontWeight.SemiBold
                        )
                    }
                }
            }
        } else if (onReload != null) {
            // Reload alone takes the full 56dp slot, with its icon aligned to the end edge.
            HeaderButton(sideWidth, Alignment.CenterEnd, onClick = { Haptics.light(); onReload() }) {
                SymbolIcon(
                    name = "arrow.clockwise",
                    size = 20.dp,
                    contentDescription = stringResource(R.string.version_history_reload),
                    weight = FontWeight.SemiBold
                )
            }
        } else {
            // Keeps the trailing slot as wide as the leading one when there is no trailing
            // control, so the title stays centred.
            Spacer(modifier = Modifier.size(width = sideWidth, height = 44.dp))
        }
    }
}

/** Header for full-screen payment pages: a cancel action, a centered title
 *  and an optional trailing icon button. */
@Composable
fun PaymentPageHeader(
    title: String,
    onCancel: () -> Unit,
    trailingIcon: String? = null,
    onTrailing: (() -> Unit)? = null
) {
    // Fixed on both sides, so the title's centre does not move whether or not the trailing button
    // shows.
    val sideWidth = 92.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.appPanelBackground)
            .padding(horizontal = 12.dp)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cancel slot shows a one-line text label instead of an icon, in the brand colour.
        HeaderButton(sideWidth, Alignment.CenterStart, onClick = { Haptics.light(); onCancel() }) {
            Text(
                text = stringResource(R.string.cancel),
                color = Color.brandBlue,
                style = AppFont.body,
                maxLines = 1
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = AppFont.headline,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        // Shown only when both the icon name and the callback are non-null; if either is missing,
        // the spacer below holds the width.
        if (trailingIcon != null && onTrailing != null) {
            // The callback is passed directly, so this tap does not call Haptics.light as the
            // cancel button does.
            HeaderButton(sideWidth, Alignment.CenterEnd, onClick = onTrailing) {
                SymbolIcon(
                    name = trailingIcon,
                    size = 20.dp,
                    tint = Color.White,
                    weight = FontWeight.SemiBold
                )
            }
        } else {
            // Same width as the cancel slot, which keeps the title centred.
            Spacer(modifier = Modifier.size(width = sideWidth, height = 44.dp))
        }
    }
}
