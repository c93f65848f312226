/*
 * Loads avatar images over HTTP and keeps up to 32 decoded bitmaps, keyed by URL string, in one
 * shared instance. prefetch downloads and decodes off the main thread and fills the cache. image
 * only reads the cache, so it returns null until a prefetch for that URL has succeeded, or after
 * the entry is evicted.
 */
package ch.dranera.taporder

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ch.dranera.taporder.core.HttpClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class AvatarCache private constructor() {
    private val cache = LruCache<String, ImageBitmap>(32)

    fun image(url: Uri): ImageBitmap? = cache.get(url.toString())

    suspend fun prefetch(url: Uri?): ImageBitmap? {
        val u = url ?: return null
        cache.get(u.toString())?.let { return it }
        val bmp =
            withContext(Dispatchers.IO) {
                try {
                    val req = Request.Builder().url(u.toString()).build()
                    HttpClients.shared.newCall(req).execute().use { resp ->
                        val bytes = resp.body?.bytes() ?: return@withContext null
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    }
                } catch (_: Exception) {
                    null
                }
            } ?: return null
        cache.put(u.toString(), bmp)
        return bmp
    }

    companion object {
        val shared = AvatarCache()
    }
}
