package ch.dranera.taporder

import androidx.compose.ui.graphics.ImageBitmap

/** QR image generation for ticket sales. */
object TicketSaleQRView {

    /**
     * The size defaults to 512 px, and the string is encoded unchanged.
     */
    fun makeQR(string: String, sizePx: Int = 512): ImageBitmap? =
        QRCodeGenerator.image(string, sizePx)
}
