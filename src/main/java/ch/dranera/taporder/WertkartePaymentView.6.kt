package ch.dranera.taporder

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon

@Composable
fun WertkarteSingleCaptureView(
    title: String = "",
    onCaptured: (ImageBitmap?) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the latest onCaptured so the remembered controller callbacks and the back handler
    // never call a stale lambda after recomposition.
    val currentOnCaptured = rememberUpdatedState(onCaptured)
    // Created once per composition; later changes to context or lifecycleOwner do not rebuild the
    // controller.
    val controller = remember { WkCameraController(context, lifecycleOwner) }
    var permissionDenied by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) controller.start() else permissionDenied = true
    }

    fun capture() {
        controller.capture { bitmap ->
            controller.stop()
            currentOnCaptured.value(bitmap)
        }
    }

    // Starts the camera if the permission is already granted, otherwise requests it.
    fun ensureAccess() {
        when (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)) {
            PackageManager.PERMISSION_GRANTED -> {
                // Clears an earlier denial so the preview and shutter come back once access
                // exists.
                permissionDenied = false
                controller.start()
            }
            else -> launcher.launch(Manifest.permission.CAMERA)
        }
    }

    // Back and the close button both stop the camera and report null, which callers receive as a
    // cancelled capture.
    BackHandler { controller.stop(); currentOnCaptured.value(null) }

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (permissionDenied) WertkarteDeniedView() else WkCameraPreview(controller)
        }
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp).padding(top = 8.dp).padding(bottom = 24.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val src = remember { MutableInteractionSource() }
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))
                        .clickable(interactionSource = src, indication = null) { controller.stop(); currentOnCaptured.value(null) },
                    contentAlignment = Alignment.Center
                ) { SymbolIcon("xmark", tint = Color.White, size = 20.dp, weight = FontWeight.SemiBold) }
                Spacer(Modifier.weight(1f))
                if (title.isNotEmpty()) Box(
                    Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))
                        .padding(horizontal = 14.dp).padding(vertical = 6.dp)
                ) { Text(title, color = Color.White, style = AppFont.headline) }
                Spacer(Modifier.weight(1f))
                // Same 44dp as the close button, so the two equal spacers keep the title centred.
                Box(Modifier.size(44.dp))
            }
            Spacer(Modifier.weight(1f))
            // The shutter is hidden while access is denied.
            if (!permissionDenied) {
                val src = remember { MutableInteractionSource() }
                Box(
                    Modifier.align(Alignment.CenterHorizontally).size(88.dp)
                        .clickable(interactionSource = src, indication = null) { capture() },
                    contentAlignment = Alignment.Center
                ) {
                    // The 88dp ring around a 74dp disc leaves 7dp per side; the 4dp border takes 4
                    // of it, leaving a 3dp gap.
                    Box(Modifier.size(88.dp).border(4.dp, Color.White.copy(alpha = 0.6f), CircleShape))
                    Box(Modifier.size(74.dp).clip(CircleShape).background(Color.White))
                }
            }
        }
    }

    LaunchedEffect(Unit) { ensureAccess() }
    // Stops the camera whenever the view leaves composition, including exits that skip capture or
    // close.
    DisposableEffect(Unit) { onDispose { controller.stop() } }
}
