package ch.dranera.taporder

import androidx.compose.ui.graphics.ImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.aztec.AztecWriter

object AztecCodeGenerator {
    fun image(
        payload: String,
        sizePx: Int = 512,
    ): ImageBitmap? =
        try {
            val hints = mutableMapOf<EncodeHintType, Any>()
            // Only payloads that need it get the UTF-8 charset hint.
            if (needsUtf8(payload)) {
                hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            }
            // Fehlerkorrektur in Prozent.
            hints[EncodeHintType.ERROR_CORRECTION] = 23
            // Zero width and height yield the matrix at its minimal size.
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
            // Any encoding failure returns null rather than throwing.
            null
        }
}
