package ch.dranera.taporder

import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

class AztecSessionRunner(private val lifecycleOwner: LifecycleOwner) {

    /** CameraX provider the use cases are bound to. */
    var session: ProcessCameraProvider? = null
    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    val useCases: MutableList<UseCase> = mutableListOf()

    var onDidStartRunning: (() -> Unit)? = null
    var onWillStopRunning: (() -> Unit)? = null
    /** The bound camera reports that it is open again. */
    var onInterruptionEnded: (() -> Unit)? = null
    /** A camera stuck in an unrecoverable state; the runner has already stopped it. */
    var onRuntimeError: (() -> Unit)? = null

    /** CameraX binding owned by this runner. */
    var camera: Camera? = null
        private set

    /** Serial queue on the main thread for all start/stop work. */
    private val queue = Handler(Looper.getMainLooper())

    /**
     * Non-null only after a successful bind; a failed bind or a stop resets it, so this also
     * covers failures.
     */
    val isRunning: Boolean get() = camera != null

    fun enqueue(block: () -> Unit) {
        queue.post(block)
    }

    /**
     * Reconciles the physical camera with [running]. The run state is re-checked on the queue,
     * so a request that no longer changes anything is ignored.
     */
    fun apply(running: Boolean) {
        // Runs on the main thread in posting order, and the check happens at run time, so repeated
        // start or stop requests act only once.
        queue.post {
            if (running) {
                if (!isRunning) startRunning()
            } else {
                if (isRunning) stopRunning()
            }
        }
    }

    private fun startRunning() {
        // Without a provider or any use case, start does nothing and isRunning stays false.
        val bound = session ?: return
        if (useCases.isEmpty()) return
        try {
            // Clears any earlier binding on this provider so only these use cases remain bound.
            bound.unbindAll()
            camera = bound.bindToLifecycle(lifecycleOwner, cameraSelector, *useCases.toTypedArray())
            observeCameraState(camera!!)
            onDidStartRunning?.invoke()
        } catch (_: Exception) {
            // Leaves the runner stopped, so a later apply(true) tries to bind again.
            camera = null
        }
    }

    private fun stopRunning() {
        // Called while camera is still set, before anything is unbound.
        onWillStopRunning?.invoke()
        stopObservingCameraState()
        try {
            session?.unbindAll()
        } catch (_: Exception) {
            // ignore
        }
        camera = null
    }

    private var cameraStateReady = false

    private val cameraStateObserver = Observer<CameraState> { state ->
        if (!cameraStateReady) return@Observer
        handleCameraState(state)
    }

    private fun observeCameraState(bound: Camera) {
        stopObservingCameraState()

        val info = bound.cameraInfo
        // observeForever replays a state already held straight away; the flag is still false then,
        // so that replay is dropped and only later changes are handled.
        cameraStateReady = false
        info.cameraState.observeForever(cameraStateObserver)
        cameraStateReady = true

        observedCameraInfo = info
    }

    private fun stopObservingCameraState() {
        observedCameraInfo?.cameraState?.removeObserver(cameraStateObserver)
        observedCameraInfo = null
        cameraStateReady = false
    }

    private var observedCameraInfo: CameraInfo? = null

    private fun handleCameraState(state: CameraState) {
        val error = state.error
        // Errors that clear by themselves fall through, so the camera stays bound and can still
        // report OPEN.
        if (error != null && !recoversByItself(error.code)) {
            if (isRunning) stopRunning()
            onRuntimeError?.invoke()
        } else if (state.type == CameraState.Type.OPEN) {
            onInterruptionEnded?.invoke()
        }
    }

    /**
     * Any error code not listed here stops the runner.
     */
    private fun recoversByItself(code: Int): Boolean =
        code == CameraState.ERROR_CAMERA_IN_USE ||
            code == CameraState.ERROR_MAX_CAMERAS_IN_USE ||
            code == CameraState.ERROR_OTHER_RECOVERABLE_ERROR
}
