package ch.dranera.taporder

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Convenience wrapper around [QRCodeGenerator].
 * Returns null when the encoder fell over.
 */
internal object QRCodeImageView {
    /**
     * Unlike QRCodeGenerator.image, sizePx has no default here.
     */
    fun make(string: String, sizePx: Int): androidx.compose.ui.graphics.ImageBitmap? {
        return QRCodeGenerator.image(string, sizePx)
    }
}
