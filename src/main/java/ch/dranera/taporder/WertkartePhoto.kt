package ch.dranera.taporder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shared JPEG-capture path for customer-photo payments. Images are downscaled
 * to at most 1280px on the long edge and encoded at quality 78.
 *
 * [base64] returns null when the bitmap can't be encoded.
 */
internal object WertkartePhoto {
    fun base64(image: ImageBitmap, maxDimension: Float = 1280f): String? {
        return try {
            var bmp = image.asAndroidBitmap()
            val longEdge = max(bmp.width, bmp.height).toFloat()
            // Only shrinks, never enlarges. Example: 4000×3000 with a 1280 limit scales by 0.32 to
            // 1280×960.
            if (longEdge > maxDimension) {
                val s = maxDimension / longEdge
                // Each side is clamped to at least 1px so a very thin image still scales.
                bmp = Bitmap.createScaledBitmap(
                    bmp,
                    max(1, (bmp.width * s).roundToInt()),
                    max(1, (bmp.height * s).roundToInt()),
                    true,
                )
            }
            val out = ByteArrayOutputStream()
            val ok = bmp.compress(Bitmap.CompressFormat.JPEG, 78, out)
            if (!ok) null else Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /** A photo payload, or null when the image can't be encoded. */
    fun payload(kind: String, image: ImageBitmap): PaymentPhotoPayload? =
        base64(image)?.let { PaymentPhotoPayload(kind = kind, mime = "image/jpeg", dataBase64 = it) }

    /** Base64 → displayable bitmap (null-safe). */
    fun image(base64: String): ImageBitmap? {
        // Malformed Base64 or undecodable image bytes yield null instead of throwing.
        val bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (_: Exception) {
            return null
        }
        val bmp = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
        return bmp?.asImageBitmap()
    }
}
