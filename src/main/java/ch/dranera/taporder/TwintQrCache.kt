/*
 * Turns a stored QR path into candidate https URLs on a fixed host allow-list, downloads the first
 * one that gives usable content, and keeps the raw bytes in a cache directory under a flattened
 * form of the path. remoteUrls builds the candidates, readLimited caps each body, parseContent
 * picks between a decoded Bitmap and scrubbed SVG text, and the bytes are written to disk only
 * after parsing succeeded. Cached files are parsed again on every read, so SVG markup is sanitized
 * each time it is loaded. prewarm, prefetch, loadImage and loadContent all check the local file
 * before any network call, and fetches run on ioScope or Dispatchers.IO.
 */
package ch.dranera.taporder

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.core.HttpClients

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

/**
 * Lädt und cacht das TWINT-QR-Bild (Bitmap oder bereinigtes SVG).
 * Abgerufen werden nur `https`-URLs auf den erlaubten Hosts; Antworten
 * werden bei 2 MB abgeschnitten. Gültige Inhalte landen im Cache-Verzeichnis
 * `twint_qr` und werden beim Lesen erneut geparst.
 */
object TwintQrCache {
    /**
     * 2 MiB (2 × 1024 × 1024), checked against the declared Content-Length, the running byte count
     * while reading, and the array size before decoding.
     */
    private const val maxBytes = 2_097_152L
    /**
     * Prefixes tried in this order for relative paths; every URL built from them must still pass
     * isAllowed.
     */
    private val baseHosts = listOf("https://qrvendor.example", "https://app.qrvendor.example", "https://admin.qrvendor.example")
    /**
     * Exact hosts accepted by isAllowed; the last one has no entry in baseHosts, so only absolute
     * URLs can reach it.
     */
    private val allowedHosts = setOf("qrvendor.example", "app.qrvendor.example", "admin.qrvendor.example", "ticket.qrvendor.example")
    /**
     * SupervisorJob keeps one failed background fetch from cancelling the others; nothing here
     * cancels this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first use from the shared client with 10-second limits; callTimeout bounds the
     * whole call, body reading included.
     */
    private val client: OkHttpClient by lazy {
        HttpClients.shared.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Result of parseContent: a decoded raster image or sanitized SVG text.
     */
    sealed class Content {
        data class Image(val image: Bitmap) : Content()
        data class Svg(val markup: String) : Content()
    }

    /**
     * Requires https exactly; absoluteUrl upgrades http to https before this check.
     */
    private fun isAllowed(url: HttpUrl): Boolean =
        url.scheme == "https" && url.host.lowercase() in allowedHosts

    /**
     * With s and i flags a script element is removed across line breaks in any case; the lazy
     * match stops at the first closing tag.
     */
    private val scriptBlockRegex = Regex("(?is)<script\\b.*?</script\\s*>")
    /**
     * Removes opening script tags that have no closing tag left after the block pass.
     */
    private val scriptOpenRegex = Regex("(?is)<script\\b[^>]*>")
    /**
     * Removes on* attributes preceded by whitespace, a slash or a closing quote, with
     * double-quoted, single-quoted or bare values; for example, <rect onclick="x()"/> becomes
     * <rect/>.
     */
    private val eventAttrRegex = Regex("(?is)(?:[\\s/]|(?<=[\"']))on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)")
    private val foreignObjectRegex = Regex("(?is)<foreignObject\\b.*?</foreignObject\\s*>")

    // Liest den Body höchstens bis maxBytes; größere Antworten ergeben null.
    private fun readLimited(response: Response): ByteArray? {
        // A length of -1 (unknown) passes this check, and the loop below enforces the cap instead.
        val contentLength = response.body!!.contentLength()
        if (contentLength > maxBytes) return null
        val source = response.body!!.source()
        var total = 0L
        val buffer = Buffer()
        while (true) {
            // Reads at most 8192 bytes per call and returns as soon as the total passes maxBytes,
            // so at most maxBytes plus one chunk is buffered.
            val read = source.read(buffer, 8192)
            if (read == -1L) break
            total += read
            if (total > maxBytes) return null
        }
        return buffer.readByteArray()
    }

    /**
     * Called on every path lookup; mkdirs is false when the directory already exists, and errors
     * are ignored so the File is always returned.
     */
    private fun getCacheDir(): File = File(AppPrefs.context.cacheDir, "twint_qr").apply {
        try {
            mkdirs()
        } catch (_: Exception) {
        }
    }

    /**
     * Reads and parses any cached file on the calling thread; only when that yields nothing is
     * loadContent launched, its result dropped but its cache write kept.
     */
    fun prewarm(qrPath: String?) {
        if (qrPath.isNullOrBlank()) return
        if (cachedContent(qrPath) != null) return
        ioScope.launch { loadContent(qrPath) }
    }

    /**
     * The cache key is derived only from the path text, so paths that differ only in replaced
     * characters, such as "a/b" and "a?b", both map to "a_b".
     */
    fun localUrl(qrPath: String): File {
        val key = normalizedCacheKey(qrPath)
        return File(getCacheDir(), key)
    }

    private fun normalizedCacheKey(qrPath: String): String {
        val key = qrPath.trim()
            .replace("://", "_")
            .replace("/", "_")
            .replace("?", "_")
            .replace("&", "_")
            .replace("=", "_")
            .replace("%", "_")
            .replace(" ", "_")
        return key.ifEmpty { "twint_qr" }
    }

    /**
     * Example: "uploads\qr.png" yields candidates "uploads\qr.png", "uploads/qr.png" and
     * "/uploads/qr.png"; all give the same three base URLs, and the seen set keeps only the first
     * copy of each, in order.
     */
    fun remoteUrls(qrPath: String): List<HttpUrl> {
        val rawValue = qrPath.trim().trim('"', '\'')
        if (rawValue.isEmpty()) return emptyList()

        // absoluteUrl sees the raw text as is, while relativeUrl converts backslashes itself.
        val candidates = mutableListOf(rawValue, rawValue.replace("\\", "/"))
        extractUploadsPath(rawValue)?.let { candidates.add(it) }

        val urls = ArrayList<HttpUrl>()
        val seen = LinkedHashSet<String>()
        for (candidate in candidates) {
            if (candidate.isEmpty()) continue

            absoluteUrl(candidate)?.let { url ->
                val key = url.toString()
                if (seen.add(key)) urls.add(url)
            }

            for (base in baseHosts) {
                relativeUrl(base, candidate)?.let { url ->
                    val key = url.toString()
                    if (seen.add(key)) urls.add(url)
                }
            }
        }
        return urls
    }

    /**
     * An absolute URL on any host still yields its "/uploads/..." part, which can then be retried
     * against each base host; a bare "uploads/" match gets a leading slash.
     */
    private fun extractUploadsPath(path: String): String? {
        val normalized = path.replace("\\", "/")
        val idx = normalized.indexOf("/uploads/")
        if (idx >= 0) return normalized.substring(idx)
        val idx2 = normalized.indexOf("uploads/")
        if (idx2 >= 0) return "/" + normalized.substring(idx2)
        return null
    }

    private fun absoluteUrl(candidate: String): HttpUrl? {
        val lower = candidate.lowercase()
        val normalized = when {
            lower.startsWith("//") -> "https:$candidate"
            lower.startsWith("http://") -> "https://${candidate.substring(7)}"
            lower.startsWith("https://") -> candidate
            else -> return null
        }
        // If the first parse fails, it is retried once with spaces written as %20.
        val parsed = normalized.toHttpUrlOrNull() ?: normalized.replace(" ", "%20").toHttpUrlOrNull() ?: return null
        return parsed.takeIf { isAllowed(it) }
    }

    /**
     * Absolute forms are rejected here so they are handled only by absoluteUrl.
     */
    private fun relativeUrl(base: String, pathCandidate: String): HttpUrl? {
        val path = pathCandidate.replace("\\", "/")
        val lower = path.lowercase()
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("//")) return null

        // Splits at the first "?" only; for example, "qr.png?v=2" becomes base + "/qr.png?v=2",
        // while "?v=2" alone has an empty path and gives null.
        val parts = path.split("?", limit = 2)
        val pathPart = parts.firstOrNull().orEmpty()
        val queryPart = if (parts.size > 1) "?${parts[1]}" else ""
        if (pathPart.isEmpty()) return null
        val urlPath = if (pathPart.startsWith("/")) pathPart else "/$pathPart"
        val value = "$base$urlPath$queryPart"
        val parsed = value.toHttpUrlOrNull() ?: return null
        return parsed.takeIf { isAllowed(it) }
    }

    // Zuerst als Bitmap dekodieren; sonst gilt Text mit `<svg` (UTF-8, dann
    // ISO-8859-1) als SVG und wird bereinigt.
    private fun parseContent(data: ByteArray): Content? {
        if (data.size > maxBytes) return null
        val bitmap = try {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        } catch (_: Exception) {
            null
        }
        // BitmapFactory returns null for bytes it cannot decode, so text falls through to the SVG
        // checks.
        if (bitmap != null) return Content.Image(bitmap)

        val utf8 = try {
            String(data, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
        // The "<svg" test is a case-insensitive substring match anywhere in the text.
        if (utf8 != null && utf8.lowercase().contains("<svg")) {
            return Content.Svg(sanitizeSvg(utf8))
        }

        val latin1 = try {
            String(data, Charsets.ISO_8859_1)
        } catch (_: Exception) {
            null
        }
        if (latin1 != null && latin1.lowercase().contains("<svg")) {
            return Content.Svg(sanitizeSvg(latin1))
        }
        return null
    }

    // Entfernt Skripte, foreignObject-Blöcke, Event-Handler-Attribute und `javascript:`.
    internal fun sanitizeSvg(markup: String): String {
        var current = markup
        // Repeats until a pass changes nothing, because a removal can join fragments into a new
        // match: "jajavascript:vascript:" becomes "javascript:" and is cleared on the next pass.
        // Each pass only removes text, so the loop ends.
        while (true) {
            val withoutBlocks = scriptBlockRegex.replace(current, "")
            val withoutOpen = scriptOpenRegex.replace(withoutBlocks, "")
            val withoutForeign = foreignObjectRegex.replace(withoutOpen, "")
            val withoutEvents = eventAttrRegex.replace(withoutForeign, "")
            val next = Regex("(?i)javascript:").replace(withoutEvents, "")
            if (next == current) return next
            current = next
        }
    }

    // Schreibt über eine .tmp-Datei; schlägt das Umbenennen fehl, wird direkt geschrieben.
    private fun writeAtomically(file: File, data: ByteArray) {
        try {
            // The temp file sits beside the target, so the rename stays within one directory; any
            // error is ignored and leaves the next load to fetch again.
            val tmp = File(file.parentFile ?: getCacheDir(), file.name + ".tmp")
            tmp.writeBytes(data)
            if (!tmp.renameTo(file)) {
                file.writeBytes(data)
                tmp.delete()
            }
        } catch (_: Exception) {
        }
    }

    private fun readLocal(qrPath: String): ByteArray? {
        val file = localUrl(qrPath)
        if (!file.exists()) return null
        return try {
            file.readBytes()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null when the cached file holds SVG, which sends loadImage to the network.
     */
    fun cachedImage(qrPath: String): Bitmap? {
        val bytes = readLocal(qrPath) ?: return null
        return (parseContent(bytes) as? Content.Image)?.image
    }

    fun cachedContent(qrPath: String): Content? {
        val bytes = readLocal(qrPath) ?: return null
        return parseContent(bytes)
    }

    /**
     * Only checks that the file exists, not that it parses, and tries only the first candidate
     * URL; bytes are stored only when parseContent accepts them.
     */
    fun prefetch(qrPath: String?) {
        if (qrPath.isNullOrEmpty()) return
        val local = localUrl(qrPath)
        if (local.exists()) return
        val remote = remoteUrls(qrPath).firstOrNull() ?: return
        ioScope.launch {
            try {
                client.newCall(Request.Builder().url(remote).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        val bytes = readLimited(response)
                        if (bytes != null && parseContent(bytes) != null) {
                            writeAtomically(local, bytes)
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    // Probiert alle erlaubten Kandidaten-URLs der Reihe nach und liefert die
    // erste, die ein dekodierbares Bitmap ergibt.
    suspend fun loadImage(qrPath: String): Bitmap? {
        // Each failed URL (exception, non-2xx status, oversized body, undecodable bytes) moves the
        // loop on to the next; SVG responses are skipped and not cached here.
        cachedImage(qrPath)?.let { return it }

        return withContext(Dispatchers.IO) {
            for (url in remoteUrls(qrPath)) {
                val bytes = try {
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        readLimited(response)
                    }
                } catch (_: Exception) {
                    continue
                } ?: continue
                val bitmap = if (bytes.size <= maxBytes) try {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (_: Exception) { null } else null
                if (bitmap != null) {
                    // Overwrites any existing cache file for this path, including one holding SVG.
                    writeAtomically(localUrl(qrPath), bytes)
                    return@withContext bitmap
                }
            }
            null
        }
    }

    /**
     * Same fetch loop as loadImage, but it accepts and caches SVG as well as bitmaps.
     */
    suspend fun loadContent(qrPath: String): Content? {
        cachedContent(qrPath)?.let { return it }

        return withContext(Dispatchers.IO) {
            for (url in remoteUrls(qrPath)) {
                val bytes = try {
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        readLimited(response)
                    }
                } catch (_: Exception) {
                    continue
                } ?: continue
                val content = parseContent(bytes)
                if (content != null) {
                    writeAtomically(localUrl(qrPath), bytes)
                    return@withContext content
                }
            }
            null
        }
    }
}
