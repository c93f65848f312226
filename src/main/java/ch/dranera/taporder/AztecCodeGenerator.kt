/*
 * Encodes a string as an Aztec barcode with ZXing, scales it into an ImageBitmap and shows it in
 * Compose. image sets 23 percent error correction and adds UTF-8 only for non-ASCII text. If image
 * returns null, AztecCodeView shows the raw text instead.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.ImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.aztec.AztecWriter
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.secondaryLabel
import com.google.zxing.common.BitMatrix

object AztecCodeGenerator {
    fun image(
        payload: String,
        sizePx: Int = 512,
    ): ImageBitmap? =
        try {
            val hints = mutableMapOf<EncodeHintType, Any>()
            // Pure ASCII payloads get no charset hint, so ZXing uses its default encoding; any
            // char with code above 127 switches to UTF-8.
            if (needsUtf8(payload)) {
                hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            }
            // Fehlerkorrektur in Prozent.
            hints[EncodeHintType.ERROR_CORRECTION] = 23
            // Width and height 0 keep the matrix at the symbol's natural module size; scaling to
            // pixels is left to toImageBitmap.
            val matrix =
                AztecWriter().encode(
                    payload,
                    BarcodeFormat.AZTEC,
                    0,
                    0,
                    hints,
                )
            matrix.toImageBitmap(sizePx)
        } catch (_: Exception) {
            null
        }
}

/** True when the text contains any non-ASCII character. */
fun needsUtf8(text: String): Boolean = text.any { it.code > 127 }

fun BitMatrix.toImageBitmap(sizePx: Int): ImageBitmap {
    // The integer module size comes from the longer side: a 23x23 matrix at sizePx 512 gives cell
    // 22 and a 506x506 bitmap, short of sizePx, while a matrix wider than sizePx still gets cell 1
    // and comes out larger.
    val cell = maxOf(1, sizePx / maxOf(1, maxOf(width, height)))
    val bmpW = width * cell
    val bmpH = height * cell
    val pixels = IntArray(bmpW * bmpH)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val color = if (get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            for (dy in 0 until cell) {
                // Row-major index of the block's left pixel in row y*cell+dy; the inner loop fills
                // cell pixels from there.
                val base = (y * cell + dy) * bmpW + x * cell
                for (dx in 0 until cell) pixels[base + dx] = color
            }
        }
    }
    val bmp =
        Bitmap.createBitmap(pixels, bmpW, bmpH, Bitmap.Config.ARGB_8888)
    return bmp.asImageBitmap()
}

/** Aztec barcode view; falls back to selectable text when encoding fails. */
@Composable
fun AztecCodeView(content: String, size: Dp = 260.dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val pixels = with(density) { size.roundToPx() }
    // Encoding reruns only when the content or the pixel size (which follows density) changes.
    val bitmap = remember(content, pixels) { AztecCodeGenerator.image(content, pixels) }
    if (bitmap != null) {
        Image(
            bitmap =
                bitmap,
            contentDescription = null,
            modifier =
                modifier
                    .border(1.dp, Color.Black.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .padding(16.dp)
                    .size(size),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
    } else {
        SelectionContainer(modifier = modifier) {
            Text(content, style = AppFont.footnote, color = Color.secondaryLabel)
        }
    }
}
