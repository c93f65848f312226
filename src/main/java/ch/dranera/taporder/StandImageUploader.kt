package ch.dranera.taporder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bilder für Stand-Artikel: liest ein ausgewähltes Bild ein. */
object StandImageUploader {
    /** Decodes the picked [uri] off the main thread; null when it cannot be read as an image. */
    suspend fun decodeBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
}
