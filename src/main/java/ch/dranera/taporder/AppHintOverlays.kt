/*
 * Compose UI for order hints: two modal gate dialogs built on GateDialog and GateButton (an age
 * check and a shift-start notice), a tinted cart hint banner, and a private age badge image. The
 * age check can be left by its cancel button or the back key, both calling onCancel. The
 * shift-start notice has a single confirm button and ignores back presses. The banner takes its
 * colors and icon from its kind, and the age badge keeps its layout slot when no drawable is
 * found.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.drawableId
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemYellow
import ch.dranera.taporder.core.weight

/**
 * Shows the age level in the title and an optional list of affected lines, each marked with the
 * same badge; onConfirm and onCancel are the only ways out.
 */
@Composable
fun AgeCheckOverlay(
    level: Int,
    text: String,
    lines: List<String>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A back press is handled exactly like the "Abbrechen" button, so callers get one cancel path.
    BackHandler(onBack = onCancel)
    HoldsBackAlerts()
    GateDialog(
        icon = "checkmark.shield.fill",
        iconColor = Color.systemOrange,
        title = "Alterskontrolle $level+",
        text = text,
        modifier = modifier,
    ) {
        // The tinted list panel is left out entirely when there are no lines, leaving only the
        // text and the buttons.
        if (lines.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.systemOrange.copy(alpha = 0.12f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // At most six rows are drawn; with 9 lines, 6 rows appear and the footer below
                // reads "… und 3 weitere".
                for (line in lines.take(6)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every row gets the overlay's level badge, not a per-line level.
                        AgeBadgeImage(level, size = 18)
                        // Long line texts are cut after two lines with an ellipsis, and the weight
                        // gives the text the width the badge does not use.
                        Text(
                            text = line,
                            color = Color.label,
                            style = AppFont.subheadline.weight(FontWeight.SemiBold),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                if (lines.size > 6) {
                    Text(
                        text = "… und ${lines.size - 6} weitere",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                }
            }
        }
        GateButton(
            title = "Alter geprüft – weiter",
            systemImage = "checkmark.shield.fill",
            style = GateButtonStyle.primary,
            action = onConfirm,
        )
        // The cancel button is drawn with the quiet style and no icon.
        GateButton(title = "Abbrechen", systemImage = null, style = GateButtonStyle.quiet, action = onCancel)
    }
}

@Composable
fun ShiftStartOverlay(
    text: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty handler consumes the back press, so this notice can only be closed through
    // onConfirm.
    BackHandler {}
    GateDialog(
        icon = "sunrise.fill",
        iconColor = Color.systemOrange,
        title = "Hinweis zum Schichtbeginn",
        text = text,
        modifier = modifier,
    ) {
        GateButton(
            title = "Verstanden",
            systemImage = "checkmark",
            style = GateButtonStyle.primary,
            action = onConfirm,
        )
    }
}

@Composable
fun CartHintBanner(
    kind: CartHintBannerKind,
    text: String,
    modifier: Modifier = Modifier,
) {
    // Age is matched by type because it carries a level; the other kinds are compared as single
    // values, and all four are covered for both colors.
    val bg = when (kind) {
        is CartHintBannerKind.Age -> Color.systemOrange.copy(alpha = 0.18f)
        CartHintBannerKind.Allergen -> Color.systemYellow.copy(alpha = 0.22f)
        CartHintBannerKind.Stock -> Color.systemGray.copy(alpha = 0.18f)
        CartHintBannerKind.Amount -> Color.systemBlue.copy(alpha = 0.14f)
    }
    val fg = when (kind) {
        is CartHintBannerKind.Age -> Color.systemOrange
        // Allergen text uses a fixed RGB color rather than the system yellow used for its
        // background.
        CartHintBannerKind.Allergen -> Color(0.55f, 0.42f, 0f)
        CartHintBannerKind.Stock -> Color.label
        CartHintBannerKind.Amount -> Color.systemBlue
    }
    // Padding before the background leaves a margin outside the tinted shape; padding after it
    // spaces the content inside.
    Row(
        modifier = modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 22dp box keeps the text aligned whether it holds the 22dp age badge or an 18dp
        // symbol.
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            when (kind) {
                is CartHintBannerKind.Age -> AgeBadgeImage(kind.level, size = 22)
                CartHintBannerKind.Allergen -> SymbolIcon(
                    "allergens", size = 18.dp, tint = fg,
                    weight = FontWeight.SemiBold,
                )
                CartHintBannerKind.Stock -> SymbolIcon(
                    "shippingbox", size = 18.dp, tint = fg,
                    weight = FontWeight.SemiBold,
                )
                CartHintBannerKind.Amount -> SymbolIcon(
                    "banknote", size = 18.dp, tint = fg,
                    weight = FontWeight.SemiBold,
                )
            }
        }
        Text(
            text = text,
            color = fg,
            style = AppFont.footnote.weight(FontWeight.SemiBold),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Convenience overload that only unpacks the model's kind and text.
 */
@Composable
fun CartHintBanner(model: CartHintBannerModel, modifier: Modifier = Modifier) =
    CartHintBanner(model.kind, model.text, modifier)

/**
 * Any level of 18 or more picks the 18 badge; every other level, such as 16 or 12, falls back to
 * the 16 badge.
 */
private fun ageBadgeName(level: Int): String =
    if (level >= 18) "label_min18" else "label_min16"

@Composable
private fun AgeBadgeImage(level: Int, size: Int) {
    val res = drawableId(ageBadgeName(level))
    // A resource id of 0 is Android's "not found" value, so only a resolved drawable is painted.
    if (res != 0) {
        Image(
            painter = painterResource(res),
            contentDescription = "Ab $level Jahren",
            modifier = Modifier.size(size.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Keep the layout slot when the badge drawable is missing
        Spacer(Modifier.size(size.dp))
    }
}
