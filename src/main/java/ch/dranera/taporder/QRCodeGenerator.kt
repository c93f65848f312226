/*
 * Renders text as a QR code bitmap through ZXing's QRCodeWriter and returns null if encoding or
 * conversion throws.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.ImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * ZXing-backed QR bitmap renderer. Returns null when encoding fails.
 */
internal object QRCodeGenerator {
    fun image(text: String, sizePx: Int = 512): ImageBitmap? {
        return try {
            // No quiet-zone margin; UTF-8 only when the text needs it.
            val hints = HashMap<EncodeHintType, Any>()
            if (needsUtf8(text)) {
                hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            }
            // Medium error correction; a width and height of 0 let ZXing emit the matrix at its
            // minimal module size, which toImageBitmap then renders at sizePx.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M
            hints[EncodeHintType.MARGIN] = 0
            val writer = QRCodeWriter()
            val matrix: BitMatrix = writer.encode(
                text,
                BarcodeFormat.QR_CODE,
                0,
                0,
                hints,
            )
            matrix.toImageBitmap(sizePx)
        } catch (_: Exception) {
            // Any exception, such as empty text or data too long for a QR code, ends in null.
            null
        }
    }
}
