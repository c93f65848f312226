/*
 * Keeps the app current without a store by checking for a newer release, then downloading,
 * verifying and installing it. A throttled check fetches a JSON release description; if its
 * version name is higher than the installed one, the APK is streamed into the cache, checked, and
 * handed to the platform package installer. All progress lives in one Compose-observed `state`
 * that moves from Idle through Downloading to NeedsPermission or Ready, then Installing, and ends
 * at Idle or Failed. The UI reads that state and calls `install`, `dismiss` or the settings
 * helper. The installer reports back through a broadcast receiver into `onInstallStatus`, which
 * maps each platform status onto the same state.
 */
package ch.dranera.taporder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.HttpClients
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Selbstaktualisierung der App ohne Play Store.
 *
 * Fragt höchstens alle ~20 min [LATEST_URL] nach der neuesten Version. Ist deren
 * versionName höher als die installierte, lädt die App die APK in den Cache, prüft sie
 * (Größe, SHA-256, Paketname, versionCode, Signatur) und übergibt sie per
 * PackageInstaller zur Installation. Fehlt die Erlaubnis "aus dieser Quelle
 * installieren", führt die Installation in deren Einstellung.
 */
object AppSelfUpdater {

    private const val TAG = "AppSelfUpdater"
    private const val LATEST_URL = "https://updates.example/api/android_latest.php"
    /**
     * Set as the action of the intent the installer session broadcasts when it finishes, so the
     * result reaches `AppSelfUpdateReceiver`.
     */
    const val ACTION_INSTALL_STATUS = "ch.dranera.taporder.SELF_UPDATE_STATUS"
    /**
     * 20 × 60 × 1000 = 1,200,000 ms between unforced checks.
     */
    private const val CHECK_INTERVAL_MS = 20 * 60 * 1000L

    /**
     * One parsed server answer. A `size` of 0 means unknown and turns off both size comparisons.
     * `sha256` is stored lowercased and is only compared when it is exactly 64 characters long.
     */
    data class Release(
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: String
    )

    /** UI-Stand der Aktualisierung als Compose-Snapshot-State. */
    sealed class State {
        object Idle : State()
        /**
         * `progress` runs from 0 to 1 and is only raised when the total size is known.
         */
        data class Downloading(val release: Release, val progress: Float) : State()
        /** Heruntergeladen, aber die Erlaubnis "aus dieser Quelle installieren" fehlt noch. */
        data class NeedsPermission(val release: Release, val file: File) : State()
        data class Ready(val release: Release, val file: File) : State()
        data class Installing(val release: Release) : State()
        /**
         * `release` may be null because `openInstallPermissionSettings` can fail while no release
         * is pending.
         */
        data class Failed(val release: Release?, val message: String) : State()
    }

    /**
     * Only this object writes it, and every transition goes through the methods below.
     */
    var state: State by mutableStateOf(State.Idle)
        private set

    /** versionName, die der Benutzer weggeklickt hat (nur im Prozess gemerkt). */
    var dismissedVersion: String? by mutableStateOf(null)
        /**
         * Only `dismiss` sets it, and nothing in this object reads it back, so it stops no check,
         * download or install.
         */
        private set

    /**
     * Derived from `state` on every read. It is null in Idle and can also be null in Failed.
     */
    val pendingRelease: Release?
        get() = when (val s = state) {
            is State.Downloading -> s.release
            is State.NeedsPermission -> s.release
            is State.Ready -> s.release
            is State.Installing -> s.release
            is State.Failed -> s.release
            State.Idle -> null
        }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later checks and
     * installs. Main dispatcher, so code outside the IO blocks writes `state` on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Measured with `elapsedRealtime`, so wall-clock changes don't affect throttling. 0 means no
     * check yet, or a reset after an exception.
     */
    private var lastCheckAt = 0L
    /**
     * Held so a second call cannot start an overlapping check while one is still running.
     */
    private var checkJob: Job? = null
    /** Versionsnamen, für die ein automatischer Installationshandoff schon versucht wurde. */
    private val autoInstallTried = mutableSetOf<String>()

    /** Eigener Client mit längeren Timeouts für den APK-Download. */
    private val downloadClient: OkHttpClient by lazy {
        // Built from the shared client, so it keeps that client's other settings. Each read may
        // wait up to 60 s, and the whole download may take up to 10 minutes.
        HttpClients.shared.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .build()
    }

    /** versionName der installierten Version. */
    val installedVersionName: String get() = "1.2.17"

    /** Fragt höchstens alle ~20 min, außer mit `force`. */
    fun checkForUpdate(context: Context, force: Boolean = false) {
        // The application context can be kept by the launched coroutine without tying it to the
        // caller's lifetime.
        val app = context.applicationContext
        // A download or install in progress ends the call. An update already on disk is never
        // re-checked against the server.
        when (state) {
            is State.Downloading, is State.Installing -> return
            is State.Ready, is State.NeedsPermission -> {
                // Ein bereitstehendes Update bleibt; nur die Erlaubnis wird neu abgeglichen.
                refreshPermission(app)
                return
            }
            else -> {}
        }
        val now = SystemClock.elapsedRealtime()
        // Example: last check at 1,000,000 ms and now at 1,900,000 ms gives a gap of 900,000 <
        // 1,200,000, so the call returns unless forced.
        if (!force && lastCheckAt != 0L && now - lastCheckAt < CHECK_INTERVAL_MS) return
        if (checkJob?.isActive == true) return
        // Stamped before the request. A null answer (HTTP error, `ok` false, bad URL) therefore
        // still throttles the next attempt for 20 minutes; only an exception resets it.
        lastCheckAt = now
        checkJob = scope.launch {
            try {
                // A null result ends the check quietly without touching `state`.
                val latest = withContext(Dispatchers.IO) { fetchLatest() } ?: return@launch
                // Not newer, so no download stays worth keeping. All cached APKs are deleted and
                // an old error is cleared.
                if (compareVersions(latest.versionName, installedVersionName) <= 0) {
                    cleanupOldDownloads(app, null)
                    if (state is State.Failed) state = State.Idle
                    return@launch
                }
                // Runs in the same coroutine. Exceptions thrown outside its own IO block land in
                // the catch below.
                download(app, latest)
            } catch (e: Exception) {
                Log.w(TAG, "Versionspruefung fehlgeschlagen: ${e.message}")
                lastCheckAt = 0L // nächster Aufruf darf sofort erneut fragen
            }
        }
    }

    // ── Versionsprüfung ────────────────────────────────────────────────────────

    private fun fetchLatest(): Release? {
        // `no-cache` asks intermediaries not to answer from a stale cached copy of the release
        // description.
        val request = Request.Builder()
            .url(LATEST_URL)
            .header("Cache-Control", "no-cache")
            .build()
        // `use` closes the response on every return path.
        HttpClients.shared.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // Malformed JSON throws here, and the exception reaches the catch in `checkForUpdate`.
            val json = JSONObject(resp.body?.string() ?: return null)
            if (!json.optBoolean("ok")) return null
            val versionName = json.optString("version_name").trim()
            val url = json.optString("url").trim()
            // Nur Downloads vom eigenen Host akzeptieren.
            if (versionName.isEmpty() || !url.startsWith("https://updates.example/apk/")) return null
            // A missing size becomes 0 and a missing hash becomes a short string, which disables
            // the matching checks in `verify`.
            return Release(
                versionName = versionName,
                url = url,
                size = json.optLong("size", 0),
                sha256 = json.optString("sha256").trim().lowercase(java.util.Locale.ROOT),
                notes = json.optString("notes")
            )
        }
    }

    // ── Download + Prüfung ─────────────────────────────────────────────────────

    private suspend fun download(app: Context, release: Release) {
        // `mkdirs` is harmless when the directory already exists.
        val updatesDir = File(app.cacheDir, "updates").apply { mkdirs() }
        val target = File(updatesDir, "dranera-${release.versionName}.apk")
        // Keeps this version's APK and its `.part` file and deletes everything else, such as APKs
        // from older releases.
        cleanupOldDownloads(app, target.name)

        // Schon geladen?
        if (target.isFile && target.length() > 0 &&
            (release.size <= 0 || target.length() == release.size)
        ) {
            // A file left from an earlier run is reused if it verifies. Otherwise it is deleted
            // and downloaded again.
            val ok = withContext(Dispatchers.IO) { verify(app, target, release) }
            if (ok == null) {
                finishDownload(app, release, target)
                return
            }
            target.delete()
        }

        state = State.Downloading(release, 0f)
        val problem = withContext(Dispatchers.IO) {
            // Bytes go to a `.part` file first, so the final name only ever holds a fully written
            // download.
            val partFile = File(updatesDir, target.name + ".part")
            try {
                val request = Request.Builder().url(release.url).build()
                downloadClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext "Download fehlgeschlagen (HTTP ${resp.code})."
                    val body = resp.body ?: return@withContext "Download fehlgeschlagen (leere Antwort)."
                    // `contentLength` is -1 when the server sends no length; `total` then stays
                    // non-positive and no progress is reported.
                    val total = if (release.size > 0) release.size else body.contentLength()
                    var written = 0L
                    var reported = 0f
                    body.byteStream().use { input ->
                        partFile.outputStream().use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                written += n
                                if (total > 0) {
                                    val p = (written.toFloat() / total).coerceIn(0f, 1f)
                                    // Example: a 10 MB file pushes a new progress value about
                                    // every 200 KB, once per 2% step.
                                    if (p - reported >= 0.02f) { // ≤50 UI-Updates über die ganze Datei
                                        reported = p
                                        // Compose state is written from the main dispatcher even
                                        // while the copy runs on IO.
                                        withContext(Dispatchers.Main) { state = State.Downloading(release, p) }
                                    }
                                }
                            }
                        }
                    }
                }
                // Any leftover target is removed first, because `renameTo` may fail when the
                // destination exists.
                if (target.exists()) target.delete()
                if (!partFile.renameTo(target)) return@withContext "Download konnte nicht gespeichert werden."
                // Verified only after the rename. A rejected file is deleted and its message
                // becomes the failure text.
                verify(app, target, release)?.let {
                    target.delete()
                    return@withContext it
                }
                null
            } catch (e: Exception) {
                // The partial file is dropped so the next attempt starts from zero.
                partFile.delete()
                "Download fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        if (problem != null) {
            Log.w(TAG, problem)
            state = State.Failed(release, problem)
            return
        }
        finishDownload(app, release, target)
    }

    private fun finishDownload(app: Context, release: Release, file: File) {
        // Which of the two states follows depends only on the current install-from-this-source
        // permission.
        state = if (canInstall(app)) State.Ready(release, file)
        else State.NeedsPermission(release, file)
    }

    /**
     * Prüft nach: Datei vollständig und SHA-256 richtig (wenn hinterlegt), betrifft Tap&
     * Order, ist neuer als die installierte Version und dieselbe Signatur. Null = ok.
     */
    private fun verify(app: Context, file: File, release: Release): String? {
        // Same size rule as the reuse check in `download`: with a known size, any other length is
        // rejected.
        if (release.size > 0 && file.length() != release.size) {
            return "Die geladene Datei ist unvollständig."
        }
        // Example: a 32-byte SHA-256 digest prints as 64 hex characters. Any other length in the
        // release skips the hash check.
        if (release.sha256.length == 64) {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            // Lowercase hex, two digits per byte, matching the lowercased value from
            // `fetchLatest`.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (hex != release.sha256) return "Prüfsumme stimmt nicht – Datei verworfen."
        }
        val pm = app.packageManager
        // The platform returns null when it cannot parse the file as a package.
        val info = archiveInfo(pm, file) ?: return "Die geladene Datei ist keine gültige App."
        if (info.packageName != app.packageName) return "Die geladene Datei ist nicht Tap&Order."
        // The archive's versionCode must be above 37: an APK with 38 passes, one with 37 is
        // rejected.
        val archiveVersion = versionCodeOf(info)
        // versionCode der installierten Version
        if (archiveVersion <= 37L) {
            return "Die angebotene Version ist nicht neuer als die installierte."
        }
        // Each side becomes a set of certificate fingerprints. One fingerprint shared by both sets
        // satisfies the check.
        val installedDigests = signatureDigests(installedInfo(pm, app.packageName))
        val archiveDigests = signatureDigests(info)
        if (installedDigests.isNotEmpty() && archiveDigests.isNotEmpty() &&
            installedDigests.intersect(archiveDigests).isEmpty()
        ) {
            return "Die geladene Datei ist nicht vom Tap&Order-Team signiert."
        }
        return null
    }

    // ── Installation ───────────────────────────────────────────────────────────

    fun canInstall(context: Context): Boolean {
        // Reflects whether the user allowed this app to install packages. That can change whenever
        // the user visits the settings page.
        val pm = context.packageManager
        return pm.canRequestPackageInstalls()
    }

    /** Gleicht Ready/NeedsPermission mit der aktuellen Installationserlaubnis ab. */
    private fun refreshPermission(app: Context) {
        // Moves between Ready and NeedsPermission in both directions, so revoking the permission
        // is noticed as well as granting it.
        when (val s = state) {
            is State.NeedsPermission -> if (canInstall(app)) state = State.Ready(s.release, s.file)
            is State.Ready -> if (!canInstall(app)) state = State.NeedsPermission(s.release, s.file)
            else -> {}
        }
    }

    fun openInstallPermissionSettings(context: Context) {
        try {
            // `NEW_TASK` lets this start from a non-activity context, such as the application
            // context.
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // Uses whatever release is pending, which may be null.
            state = State.Failed(pendingRelease, "Einstellungen konnten nicht geöffnet werden: ${e.message}")
        }
    }

    /**
     * Automatischer Installationshandoff, sobald eine Version bereitsteht — nie während
     * Bestellen/Zahlen. Dieselbe Version wird höchstens einmal pro Prozess automatisch
     * angestoßen.
     */
    fun autoInstallIfIdle(context: Context) {
        // Only a fully verified, permitted download qualifies.
        val s = state as? State.Ready ?: return
        // While checkout is active, the version is not yet marked as tried, so a later call can
        // still hand it off.
        if (CheckoutFocus.shared.isActive) return
        // `add` is true only the first time, so a version that was cancelled or failed is not
        // started again automatically in this process.
        if (autoInstallTried.add(s.release.versionName)) install(context)
    }

    /**
     * Startet den PackageInstaller-Handoff. Ohne Erlaubnis führt der Aufruf in die
     * Einstellung "aus dieser Quelle installieren"; `refreshPermission` nimmt beim
     * Zurückkehren von dort auf.
     */
    fun install(context: Context) {
        val app = context.applicationContext
        // A failed state turns into a fresh forced check, so the user's retry is not blocked by
        // throttling.
        val (release, file) = when (val s = state) {
            is State.Ready -> s.release to s.file
            is State.NeedsPermission -> s.release to s.file
            is State.Failed -> {
                state = State.Idle
                checkForUpdate(app, force = true)
                return
            }
            else -> return
        }
        // The state is kept as NeedsPermission so `refreshPermission` can switch it to Ready after
        // the user returns.
        if (!canInstall(app)) {
            state = State.NeedsPermission(release, file)
            openInstallPermissionSettings(context)
            return
        }
        // The cached file can vanish, for example when the cache is cleared; a forced check then
        // downloads it again.
        if (!file.isFile) {
            state = State.Idle
            checkForUpdate(app, force = true)
            return
        }
        // Set before the coroutine starts, so another `install` call falls into the `else` branch
        // and returns.
        state = State.Installing(release)
        scope.launch {
            val problem = withContext(Dispatchers.IO) {
                // Remembered so a failure after `createSession` abandons the session instead of
                // leaving it open.
                var createdSession: Int? = null
                try {
                    val installer = app.packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL
                    ).apply {
                        setAppPackageName(app.packageName)
                        setSize(file.length())
                        if (Build.VERSION.SDK_INT >= 31) {
                            // On API 31+ this lets the platform skip the confirmation when its
                            // conditions allow. Otherwise the result comes back as
                            // `STATUS_PENDING_USER_ACTION`.
                            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                        }
                    }
                    val sessionId = installer.createSession(params)
                    createdSession = sessionId
                    // The whole APK is written as one stream named `base.apk`, and `fsync` flushes
                    // it to disk before commit.
                    installer.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, file.length()).use { out ->
                            file.inputStream().use { it.copyTo(out, 65536) }
                            session.fsync(out)
                        }
                        // Mutable on API 31+ so the installer can add its status extras to the
                        // intent. The session id as request code gives each session its own
                        // PendingIntent.
                        val mutability = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                        val resultIntent = PendingIntent.getBroadcast(
                            app,
                            sessionId,
                            Intent(app, AppSelfUpdateReceiver::class.java)
                                .setAction(ACTION_INSTALL_STATUS),
                            mutability or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // `commit` returns at once; the outcome arrives later through the
                        // broadcast.
                        session.commit(resultIntent.intentSender)
                    }
                    // No problem means the handoff started. `state` stays Installing until
                    // `onInstallStatus` changes it.
                    null
                } catch (e: Exception) {
                    createdSession?.let { id ->
                        runCatching { app.packageManager.packageInstaller.abandonSession(id) }
                    }
                    "Installation konnte nicht gestartet werden: ${e.message ?: e.javaClass.simpleName}"
                }
            }
            if (problem != null) {
                Log.w(TAG, problem)
                state = State.Failed(release, problem)
            }
        }
    }

    /** Rückmeldung des PackageInstallers (via [AppSelfUpdateReceiver]). */
    internal fun onInstallStatus(context: Context, status: Int, message: String?, confirm: Intent?) {
        // Read before any branch changes `state`, so each outcome is tied to the release that was
        // being installed.
        val release = pendingRelease
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android verlangt eine Bestätigung: den gelieferten Installationsdialog öffnen.
                if (confirm == null) {
                    state = State.Failed(release, "Android hat keinen Installationsdialog geliefert.")
                } else {
                    try {
                        // The confirmation intent comes from the installer and is started as its
                        // own task.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        state = State.Failed(release, "Installationsdialog konnte nicht geöffnet werden: ${e.message}")
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                state = State.Idle
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // Vom Benutzer abgebrochen → heruntergeladen lassen, nochmals anbietbar.
                val installing = state as? State.Installing
                // Installing holds no file, so the path is rebuilt with the same naming as
                // `download`. If the state is not Installing or the file is gone, the result is
                // Idle.
                val file = installing?.let { File(File(context.cacheDir, "updates"), "dranera-${it.release.versionName}.apk") }
                state = if (release != null && file != null && file.isFile) State.Ready(release, file) else State.Idle
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                Log.w(TAG, "Installationsstatus $status: $message")
                state = State.Failed(release, "Android hat die Installation blockiert.")
            }
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                // Z. B. andere Signatur: Android verweigert das Ersetzen.
                Log.w(TAG, "Installationsstatus $status: $message")
                state = State.Failed(release,
                    "Die neue Version passt nicht zur installierten (andere Signatur?). Bitte über updates.example/testen.php neu installieren.")
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                Log.w(TAG, "Installationsstatus $status: $message")
                state = State.Failed(release, "Zu wenig Speicher für das Update.")
            }
            else -> {
                Log.w(TAG, "Installationsstatus $status: $message")
                state = State.Failed(release,
                    "Installation fehlgeschlagen" + if (message.isNullOrBlank()) "." else ": $message")
            }
        }
    }

    fun dismiss() {
        // Records the pending version name and clears an error. A download or install in progress
        // keeps its state.
        dismissedVersion = pendingRelease?.versionName
        if (state is State.Failed) state = State.Idle
    }

    /** Löscht alte Downloads; behält nur `keep` (plus dessen Teildatei), bei null alles. */
    private fun cleanupOldDownloads(app: Context, keep: String?) {
        // `listFiles` is null when the directory does not exist; the call then does nothing.
        File(app.cacheDir, "updates").listFiles()?.forEach { f ->
            if (keep == null || (f.name != keep && f.name != keep + ".part")) f.delete()
        }
    }

    // ── Versions- und Signaturvergleich ────────────────────────────────────────

    internal fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts count as 0. Example: "1.10" vs "1.9" gives [1,10] vs [1,9], a positive
        // result; "1.2" and "1.2.0" are equal; "1.2-beta" becomes [1,0] and ranks below "1.1".
        val pa = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val diff = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private fun archiveInfo(pm: PackageManager, file: File): PackageInfo? {
        // From API 28 the signing-certificate data is requested; older versions use the deprecated
        // signatures flag.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        return if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(file.absolutePath, flags)
        }
    }

    /**
     * Any lookup failure yields null, which `signatureDigests` turns into an empty set.
     */
    private fun installedInfo(pm: PackageManager, pkg: String): PackageInfo? = try {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, flags)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * From API 28 this uses `longVersionCode`, which also carries the major part.
     */
    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    /**
     * SHA-256-Fingerabdrücke (hex) aller Signierzertifikate eines Pakets. Android 9+:
     * `apkContentsSigners` bei mehreren Signern, sonst `signingCertificateHistory`.
     */
    private fun signatureDigests(info: PackageInfo?): Set<String> {
        // A null `info` or missing signing data gives an empty set.
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            val signing = info?.signingInfo ?: return emptySet()
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info?.signatures
        } ?: return emptySet()
        // One digest instance serves all certificates, because `digest(bytes)` resets it after
        // each call.
        val digest = MessageDigest.getInstance("SHA-256")
        return signatures.mapNotNull { sig ->
            sig?.toByteArray()?.let { bytes ->
                digest.digest(bytes).joinToString("") { "%02x".format(it) }
            }
        }.toSet()
    }
}
