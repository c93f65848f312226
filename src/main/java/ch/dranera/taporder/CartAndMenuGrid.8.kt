package ch.dranera.taporder

import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.Image
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.colorFromHex
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.SymbolIcon
import kotlin.math.max
import kotlin.math.min

@Composable
fun MenuItemCell(
    model: MenuItemModel,
    stat: ItemPrepStat?,
    cellWidth: Float,
    cellHeight: Float,
    showImage: Boolean = false,
    limitReached: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val imageURL = if (showImage) model.imageURL else null
    val soldOut = model.isEffectivelySoldOut
    val isDim = soldOut || limitReached

    // Dimmed tiles ignore their own colours and use flat grey. Otherwise bgColor is tried first,
    // then color, then white if neither parses.
    val backdrop: Color = if (isDim) Color(0.85f, 0.85f, 0.85f)
    else colorFromHex(model.bgColor)
        ?: colorFromHex(model.color)
        ?: Color.White

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val minSide = minOf(cellWidth, cellHeight)
        val rawScale = minSide * 0.18f
        // Title size is 18% of the shorter side, kept between 14 and 28. For example, a 100×120
        // cell gives 18, a 200-wide cell gives 28 and a 60-wide cell gives 14.
        val fontSize = max(
            14f,
            min(28f, rawScale),
        )
        // Price size is 11% of the shorter side, kept between 11 and 18. For example, a side of
        // 120 gives 13.2 and a side of 100 gives 11.
        val priceSize = max(
            11f,
            min(18f, minSide * 0.11f),
        )

        val tileShape = RoundedCornerShape(12.dp)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (isDim) 0.7f else 1f)
                .shadow(
                    elevation = if (isDim) 0.dp else 3.dp,
                    shape = tileShape,
                    ambientColor = Color.Black.copy(alpha = 0.5f),
                    spotColor = Color.Black.copy(alpha = 0.32f),
                )
                .clip(tileShape)
                .background(backdrop)
                .border(1.dp, Color.Black.copy(alpha = if (isDim) 0.18f else 0.1f), tileShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Image fills the tile and is drawn under the content.
            if (imageURL != null) {
                StandTileImage(
                    imageURL = imageURL,
                    isSoldOut = isDim,
                    modifier = Modifier.matchParentSize(),
                )
            }

            // clipToBounds keeps the content inside the tile.
            Column(
                modifier = Modifier.fillMaxSize().clipToBounds().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The "Ausverkauft" pill is shown only for sold-out items, not for items that
                // reached their limit.
                if (soldOut) {
                    Text(
                        text = "Ausverkauft",
                        color = Color.Black,
                        style = AppFont.system(max(10f, priceSize - 2f), FontWeight.ExtraBold),
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.85f))
                            .border(1.5.dp, Color.Black, CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }

                // Labels are white over an image and black on a plain backdrop. Dimming lowers
                // their alpha.
                val labelColor = if (imageURL != null) {
                    if (isDim) Color.White.copy(alpha = 0.7f) else Color.White
                } else {
                    if (isDim) Color.Black.copy(alpha = 0.45f) else Color.Black
                }

                // Auto-size may shrink the title to half its size in 1sp steps before ellipsis
                // applies. For example, 28 can shrink down to 14.
                Text(
                    text = model.displayName,
                    style = AppFont.system(fontSize, FontWeight.Bold),
                    color = labelColor,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    autoSize = TextAutoSize.StepBased((fontSize * 0.5f).sp, fontSize.sp, 1.sp),
                )

                // A price of zero or less is not shown.
                if (model.price > 0) {
                    Text(
                        text = fmtChf(model.price),
                        style = AppFont.system(priceSize, FontWeight.Medium),
                        color = labelColor.copy(alpha = labelColor.alpha * 0.85f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // The chevron appears only on available items that have variants.
                if (!isDim && model.hasVariants) {
                    SFChevronRightCircleFillIcon(
                        size = (priceSize + 2f).dp,
                        tint = if (imageURL != null) Color.White.copy(alpha = 0.8f)
                        else Color.Black.copy(alpha = 0.55f),
                    )
                }

                // The prep-time badge needs stat data, an available item and a shorter side above
                // 64.
                if (stat != null && !isDim && minSide > 64f) {
                    val badgeColor = Color.Black.copy(alpha = 0.5f)
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.6f))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon("clock", size = max(8f, priceSize - 4f).dp, tint = badgeColor)
                        Text(
                            text = stat.shortLabel,
                            style = AppFont.system(max(9f, priceSize - 3f), FontWeight.SemiBold),
                            color = badgeColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Item photo filling a menu tile, loaded from [imageURL] through the shared image cache. While
 * loading (or if it fails) nothing is drawn, so the tile colour shows; sold-out items are greyed.
 */
@Composable
fun StandTileImage(imageURL: String, isSoldOut: Boolean, modifier: Modifier = Modifier) {
    val uri = remember(imageURL) { Uri.parse(imageURL) }
    var image by remember(imageURL) { mutableStateOf(AvatarCache.shared.image(uri)) }
    LaunchedEffect(imageURL) {
        if (image == null) image = AvatarCache.shared.prefetch(uri)
    }
    val bitmap = image ?: return
    Image(
        bitmap = bitmap,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        colorFilter = if (isSoldOut) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null,
        alpha = if (isSoldOut) 0.5f else 1f,
        modifier = modifier,
    )
}
