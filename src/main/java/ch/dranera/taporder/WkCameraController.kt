/*
 * Binds a CameraX preview and a still-capture use case to a lifecycle, and turns captured frames
 * into Compose bitmaps. start() fetches the camera provider asynchronously and, on the main
 * executor, binds the back camera, or the front one if there is no back camera. stop() unbinds on
 * the same executor. capture() decodes the picture on one background thread and posts the result
 * to the main thread through the latest handler. Assigning a PreviewView connects the preview
 * stream to it at once.
 */
package ch.dranera.taporder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class WkCameraController(private val context: Context, private val lifecycleOwner: LifecycleOwner) {
    /**
     * Both use cases stay at natural rotation; imageProxyToBitmap straightens captured frames
     * using the rotation each image reports.
     */
    private val preview = Preview.Builder().setTargetRotation(Surface.ROTATION_0).build()
    private val output  = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).setTargetRotation(Surface.ROTATION_0).build()
    /**
     * Single worker thread, so capture callbacks and JPEG decoding run one at a time, off the main
     * thread. The thread ends when the queue is empty, so a stopped controller leaves none behind.
     */
    private val queue   = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { r -> Thread(r, "ch.dranera.wertkarte.camera") }

    /**
     * Set once the provider future resolves, even if stop was requested in between, so a later
     * stop can still unbind.
     */
    var session:          ProcessCameraProvider? = null; private set
    /**
     * Becomes true only after bindToLifecycle succeeds; capture reads it to decide whether to
     * answer null at once.
     */
    var isRunning         = false; private set
    var hasAskedPermission = false
    var previewView: PreviewView? = null
        set(value) {
            field = value
            // Assigning null keeps the previous surface provider in place.
            value?.let { preview.setSurfaceProvider(it.surfaceProvider) }
        }
    private var configured = false
    /**
     * Lets a stop() that arrives before the provider future completes cancel the bind that start
     * still has pending.
     */
    private var stopRequested = false
    // Latest completion; capture callbacks report to whichever handler is current when they fire
    private var handler: ((ImageBitmap?) -> Unit)? = null

    private val mainExecutor get() = ContextCompat.getMainExecutor(context)

    fun start() {
        stopRequested = false
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // If the provider cannot be obtained, the start is dropped silently and isRunning
            // stays false.
            val provider = try { future.get() } catch (_: Exception) { return@addListener }
            session = provider
            if (stopRequested) return@addListener
            configureIfNeeded()
            // A repeated start while already bound does nothing more.
            if (isRunning) return@addListener

            try {
                provider.unbindAll()
                // If neither camera exists, the listener returns without binding and isRunning
                // stays false.
                val selector = when {
                    hasCamera(provider, CameraSelector.DEFAULT_BACK_CAMERA)  -> CameraSelector.DEFAULT_BACK_CAMERA
                    hasCamera(provider, CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
                    else -> return@addListener
                }
                provider.bindToLifecycle(lifecycleOwner, selector, preview, output)
                isRunning = true
            } catch (_: Exception) {}
        }, mainExecutor)
    }

    fun stop() {
        stopRequested = true
        // Before any provider exists, only the flag is set, and the pending start listener sees it
        // and skips binding.
        val provider = session ?: return
        // Runs on the main executor like start's listener, so this check and unbind are ordered
        // with binding.
        mainExecutor.execute {
            if (isRunning) {
                try { provider.unbindAll() } catch (_: Exception) {}
                isRunning = false
            }
        }
    }

    private fun configureIfNeeded() {
        if (configured) return
        configured = true
        previewView?.let { preview.setSurfaceProvider(it.surfaceProvider) }
    }

    private fun hasCamera(provider: ProcessCameraProvider, selector: CameraSelector) =
        try { provider.hasCamera(selector) } catch (_: Exception) { false }

    fun capture(completion: (ImageBitmap?) -> Unit) {
        // Overlapping captures all report to the newest completion. When not running, null is
        // still delivered asynchronously on the main thread.
        handler = completion
        if (!isRunning) { mainExecutor.execute { completion(null) }; return }
        output.setTargetRotation(Surface.ROTATION_0)
        output.takePicture(queue, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // The image is closed whether or not decoding succeeds, and any decoding error
                // becomes null.
                val bitmap = try { imageProxyToBitmap(image) } catch (_: Exception) { null } finally { image.close() }
                // Reads handler when the post runs, not the completion this capture was given.
                mainExecutor.execute { handler?.invoke(bitmap) }
            }
            override fun onError(exception: ImageCaptureException) {
                mainExecutor.execute { handler?.invoke(null) }
            }
        })
    }

    private fun imageProxyToBitmap(image: ImageProxy): ImageBitmap? {
        // Treats the first plane as a complete encoded image. For example, rotationDegrees 90 on a
        // 4000×3000 frame yields a 3000×4000 bitmap.
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        val bytes  = ByteArray(buffer.remaining())
        buffer.get(bytes)
        // decodeByteArray returns null for data it cannot decode, which ends the conversion with
        // null.
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val rotation = image.imageInfo.rotationDegrees
        if (rotation != 0) {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        return bitmap.asImageBitmap()
    }
}
