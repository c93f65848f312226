/*
 * Runs a CameraX preview plus an image-analysis stream, decodes Aztec and QR codes from each frame
 * with ZXing, and hands the decoded text to the coordinator on the main thread. The host calls
 * viewDidLoad once, then viewWillAppear/viewWillDisappear and setScanningRequested. Each of these
 * updates a flag and calls syncSession, which passes shouldRun to the session runner. Camera setup
 * finishes asynchronously and only then sets isConfigured, so sync calls made before that do
 * nothing. Frames are analyzed on one background thread that reads the volatile paused and
 * isShutDown flags. When the runner is about to stop, the current preview is kept as frozenFrame
 * until streaming resumes.
 */
package ch.dranera.taporder

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

class AztecScannerViewController(private val context: Context, private val lifecycleOwner: LifecycleOwner) {
    var view: PreviewView? = null
        private set

    /**
     * Receives each decoded string through metadataOutput, and gets resetDebounce whenever
     * syncSession computes that the session should run.
     */
    var scanDelegate: AztecScannerCoordinator? = null

    /** Last preview frame, shown while the capture session is stopped. */
    var frozenFrame: ImageBitmap? by mutableStateOf(null)
        private set

    // Camera pipeline
    private val runner = AztecSessionRunner(lifecycleOwner)
    /**
     * Shared by preview and analysis so both ask for 16:9 near 1280x720, taking the closest higher
     * size first and then the closest lower one.
     */
    private val resolutionSelector = ResolutionSelector.Builder()
        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
        .setResolutionStrategy(ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
        .build()
    private var previewLayer: Preview? = null
    /**
     * KEEP_ONLY_LATEST drops frames while the analyzer is busy. YUV_420_888 makes plane 0 the
     * luminance data that decode reads.
     */
    private val metadataOutput = ImageAnalysis.Builder()
        .setResolutionSelector(resolutionSelector)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        .build()
    /**
     * Teardown lambdas added by registerSessionObservers; shutdown runs them once and then empties
     * the list.
     */
    private val observers = mutableListOf<() -> Unit>()
    /**
     * The single thread is what keeps the shared reader from ever being used concurrently.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Serialized am Analyzer-Thread wiederverwendet (nie parallel laufen)
    private val reader = MultiFormatReader().apply {
        // Limiting formats to Aztec and QR skips other decoders; TRY_HARDER spends more time on
        // each frame.
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.AZTEC, BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true
        ))
    }

    // Lifecycle state
    private var didLoad = false
    private var isVisible = false
    /**
     * Written on the main thread and read on the analysis thread, so it is volatile.
     */
    @Volatile
    private var paused = false
    private var scanningRequested = false
    private var isConfigured = false
    @Volatile
    private var isShutDown = false

    // Whether the capture session should be running
    private val shouldRun: Boolean
        get() = scanningRequested && isVisible && isConfigured && !isShutDown

    /**
     * paused is set before the bitmap is captured, so the analyzer drops frames and the stream
     * observer cannot clear the new frozen frame. A failed capture stores null.
     */
    init {
        // Freeze the current preview frame before the session stops
        runner.onWillStopRunning = {
            paused = true
            val bitmap = try {
                view?.bitmap?.asImageBitmap()
            } catch (_: Exception) {
                null
            }
            frozenFrame = bitmap
        }
        // Only unpauses analysis; the frozen frame stays until streamStateObserver sees STREAMING.
        runner.onDidStartRunning = { paused = false }
    }

    // Lifecycle
    fun viewDidLoad() {
        // Guards against a second call, which would repeat camera setup and register every
        // observer twice.
        if (didLoad) return
        didLoad = true
        setupCamera()
        registerSessionObservers()
    }

    fun viewWillAppear() {
        isVisible = true; syncSession()
    }

    fun viewWillDisappear() {
        isVisible = false; syncSession()
    }

    /**
     * Held in a field so the same instance can be removed in makeView and shutdown.
     */
    private val streamStateObserver = Observer<PreviewView.StreamState> { state ->
        // Frozen frame only clears once the preview is actively streaming again
        // and scanning is not paused.
        if (state == PreviewView.StreamState.STREAMING && !paused) {
            frozenFrame = null
        }
    }

    /**
     * Can be called again for a new view. The observer and the preview surface move to the new
     * view. If the preview does not exist yet, setupCamera attaches it to whatever view is
     * current.
     */
    fun makeView(ctx: Context): PreviewView {
        // Detach the observer from the previous view
        view?.previewStreamState?.removeObserver(streamStateObserver)
        val v = PreviewView(ctx)
        v.setBackgroundColor(Color.BLACK)
        v.scaleType = PreviewView.ScaleType.FILL_CENTER
        v.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        // Clear the freeze-frame only once real preview frames arrive.
        v.previewStreamState.observe(lifecycleOwner, streamStateObserver)
        view = v
        previewLayer?.setSurfaceProvider(v.surfaceProvider)
        return v
    }

    fun setScanningRequested(requested: Boolean) {
        // Skips redundant syncs, including the resetDebounce call they would trigger.
        if (scanningRequested == requested) return
        scanningRequested = requested
        syncSession()
    }

    fun shutdown() {
        // Set first so shouldRun turns false and any result already posted from the analyzer is
        // discarded.
        isShutDown = true
        observers.forEach { it() }
        observers.clear()
        paused = true
        try {
            metadataOutput.clearAnalyzer()
        } catch (_: Exception) {
        }
        view?.previewStreamState?.removeObserver(streamStateObserver)
        // Asks the runner for the stopped state; if setup never completed, syncSession returns
        // early.
        syncSession()
        // The executor shutdown goes through the runner queue rather than being called directly.
        runner.enqueue { analysisExecutor.shutdown() }
    }

    private fun syncSession() {
        if (!isConfigured) return
        val run = shouldRun
        if (run) scanDelegate?.resetDebounce()
        runner.apply(run)
    }

    // Camera setup
    private fun setupCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so the state flags are only changed on the main
        // thread.
        providerFuture.addListener({
            if (isShutDown) return@addListener
            val provider = try {
                providerFuture.get()
            } catch (_: Exception) {
                return@addListener
            }
            // Prefers the back camera and falls back to the front one. With neither, the scanner
            // stays unconfigured and every later syncSession does nothing.
            val preference = when {
                hasCamera(provider, CameraSelector.DEFAULT_BACK_CAMERA) ->
                    CameraSelector.DEFAULT_BACK_CAMERA
                hasCamera(provider, CameraSelector.DEFAULT_FRONT_CAMERA) ->
                    CameraSelector.DEFAULT_FRONT_CAMERA
                else -> return@addListener
            }
            try {
                runner.session = provider
                runner.cameraSelector = preference

                val previewBuilder = Preview.Builder().setResolutionSelector(resolutionSelector)
                targetFrameRateRange(provider, preference)?.let { previewBuilder.setTargetFrameRate(it) }
                val preview = previewBuilder.build()
                view?.let { preview.setSurfaceProvider(it.surfaceProvider) }
                previewLayer = preview

                metadataOutput.setAnalyzer(analysisExecutor) { image ->
                    analyze(image)
                }

                // Clearing first keeps the list at exactly these two use cases.
                runner.useCases.clear()
                runner.useCases.addAll(listOf(preview, metadataOutput))

                // Set only after every step succeeded. The syncSession call that follows applies
                // any visibility or scan request made while the provider was loading.
                isConfigured = true
                syncSession()
            } catch (_: Exception) {
                // Configuration failure leaves the scanner unconfigured
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Any exception from the provider counts as no camera.
     */
    private fun hasCamera(provider: ProcessCameraProvider, selector: CameraSelector): Boolean {
        return try {
            provider.hasCamera(selector)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Caps the preview frame rate at 24 fps, starting at the device's lowest
     * supported rate. Returns null when the ranges are unavailable or the cap
     * would fall below that minimum.
     */
    private fun targetFrameRateRange(
        provider: ProcessCameraProvider,
        selector: CameraSelector
    ): Range<Int>? {
        // Example: ranges [15,30] and [30,30] give minFps 15 and maxFps 30, so upper is 24 and the
        // result is Range(15,24). With only [30,30], upper 24 is below 30, so the result is null
        // and no target rate is set.
        val ranges = try {
            provider.getCameraInfo(selector).supportedFrameRateRanges
        } catch (_: Exception) {
            return null
        }
        if (ranges.isEmpty()) return null
        val maxFps = ranges.maxOf { it.upper }
        val minFps = ranges.minOf { it.lower }
        val upper = minOf(24, maxFps)
        if (upper < minFps) return null
        return Range(minFps, upper)
    }

    // Observers
    // Each registration adds its teardown to observers, run on shutdown.
    private fun registerSessionObservers() {
        // Interruption ended → syncSession()
        runner.onInterruptionEnded = { syncSession() }
        observers.add { runner.onInterruptionEnded = null }

        // Runtime error → single delayed restart (0.5 s)
        val runtimeErrorRestart = Runnable { syncSession() }
        runner.onRuntimeError = {
            mainHandler.removeCallbacks(runtimeErrorRestart)
            mainHandler.postDelayed(runtimeErrorRestart, 500)
        }
        observers.add {
            runner.onRuntimeError = null
            mainHandler.removeCallbacks(runtimeErrorRestart)
        }

        // Host resumed → syncSession()
        var sawResumeArmed = false // skip stale initial ON_RESUME events at registration time
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (sawResumeArmed && event == Lifecycle.Event.ON_RESUME) {
                syncSession()
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        sawResumeArmed = true
        observers.add {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // Analyzer
    private fun analyze(image: ImageProxy) {
        try {
            if (paused || isShutDown) return
            val value = decode(image) ?: return
            // The flags are checked again on the main thread because pause or shutdown may happen
            // after decoding finished.
            mainHandler.post {
                if (!isShutDown && !paused) scanDelegate?.metadataOutput(value)
            }
        } catch (_: Exception) {
            // Dekodieren darf keinen Fehler eskalieren
        } finally {
            // Closing every image, even after an early return or an exception, lets CameraX
            // deliver the next frame; an unclosed image stalls analysis.
            image.close()
        }
    }

    private fun decode(image: ImageProxy): String? {
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        buffer.rewind()

        val rowStride = plane.rowStride
        val width = image.width
        val height = image.height
        // rowStride can exceed width because of row padding. The source uses rowStride as the data
        // width and crops to width, so padding bytes are ignored.
        if (width <= 0 || height <= 0 || rowStride < width) return null

        // Example: width 1280, rowStride 1344 and height 720 give 967,680 bytes. The buffer may
        // hold less because the last row can lack padding, so the copy stops at remaining and the
        // tail stays zero.
        val data = ByteArray(rowStride * height)
        buffer.get(data, 0, minOf(buffer.remaining(), data.size))

        val source = PlanarYUVLuminanceSource(
            data, rowStride, height,
            0, 0, width, height,
            /* reverseHorizontal = */ false
        )
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        return try {
            reader.decodeWithState(bitmap).text?.let { normalizeText(it) }
        } catch (_: Exception) {
            null // normal für jeden Frame ohne gültigen Code
        } finally {
            // Clears the reader's state after each attempt, because the reader is reused for every
            // frame.
            reader.reset()
        }
    }

    /**
     * Enthält der String Nicht-ASCII-Zeichen, aber keine Zeichen >0xFF, wird die
     * als Latin-1 gelesene Bytes-Sequenz als UTF-8 neu dekodiert; bei ungültigem
     * UTF-8 bleibt der Text unverändert.
     */
    private fun normalizeText(text: String): String {
        // Schnellpfad: nur ASCII -> nichts zu tun
        if (text.all { it.code < 128 }) return text
        // falls Zeichen >255 -> unmögliche UTF-8-Reinterpretation -> unverändert zurückgeben
        if (text.any { it.code > 0xFF }) return text
        // Bytes als Latin-1 interpretieren (jedes Char=Byte)
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        // Versuche als UTF-8 zu dekodieren; bei Fehler original zurückgeben
        return try {
            // REPORT makes invalid sequences throw. A lone byte 0xE4 therefore keeps the original
            // text, while chars U+00C3 U+00A4 become bytes C3 A4 and decode to "ä".
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            text
        }
    }
}
