package ch.dranera.taporder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon

// ---------------------------------------------------------------------------
//  Kamera (CameraX) — Front- und Rückfoto für die Wertkarten-Bestätigung.
// ---------------------------------------------------------------------------

@Composable
fun WkCameraPreview(
    session: WkCameraController
) {
    // The factory runs once per composition, and update does nothing, so the view stays bound to
    // the first session it was given.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx -> WkPreviewView.make(ctx, session) },
        update = { }
    )
}

/**
 * Shown in place of the preview when camera access is refused.
 */
@Composable
fun WertkarteDeniedView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SymbolIcon("camera.fill", size = 54.dp, tint = Color.White.copy(alpha = 0.7f))
            Text("Kein Kamerazugriff", color = Color.White, style = AppFont.headline)
            Text(
                "Für die Foto-Bestätigung der Wertkarte wird die Kamera benötigt.",
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp),
                style = AppFont.subheadline
            )
        }
    }
}

private fun setFrontBitmap(s: androidx.compose.runtime.MutableState<ImageBitmap?>, v: ImageBitmap?) {
    s.value = v
}

private fun setBackBitmap(s: androidx.compose.runtime.MutableState<ImageBitmap?>, v: ImageBitmap?) {
    s.value = v
}

private fun setCaptureSlot(s: androidx.compose.runtime.MutableState<CaptureSlot?>, v: CaptureSlot?) {
    s.value = v
}

private fun readFlag(s: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return s.value
}

private fun setFlag(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun captureFrame(
    session: WkCameraController,
    slotState: State<(ImageBitmap?) -> Unit>
) {
    // The tap feedback fires before capture, whether or not a bitmap comes back.
    Haptics.light()
    // The callback reads slotState.value when the bitmap arrives, not when capture starts, so the
    // photo goes to whichever slot handler is current at delivery.
    session.capture { bmp -> slotState.value(bmp) }
}

private fun ensureCameraAccess(
    context: Context,
    session: WkCameraController,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    showDeniedAlert: androidx.compose.runtime.MutableState<Boolean>
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    when {
        granted -> {
            // Permission is checked again on every call, so access granted later in system
            // settings starts the camera without a new prompt.
            session.start()
        }
        // Only ask once; a later refusal shows the denied hint instead.
        !session.hasAskedPermission -> {
            // The flag is set before launching, so a second call made before the result returns
            // goes to the denied branch instead of opening another prompt.
            session.hasAskedPermission = true
            launcher.launch(Manifest.permission.CAMERA)
        }
        else -> showDeniedAlert.value = true
    }
}
