package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.SecureScreen

@Composable
fun WertkartePaymentView(
    targetAmount: Double,
    requiresPhotoConfirmation: Boolean,
    onResult: (Boolean, List<PaymentPhotoPayload>) -> Unit,
) {
    // Held with remember, so the photos survive recomposition but are lost if the activity is
    // recreated.
    var beforeBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var afterBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var captureSlot by remember { mutableStateOf<CaptureSlot?>(null) }

    HoldsBackAlerts()
    SecureScreen()
    // Back counts as a cancel and passes no photos.
    BackHandler { onResult(false, emptyList()) }

    Box(modifier = Modifier.fillMaxSize()) {
        if (requiresPhotoConfirmation) {
            WertkarteFieldsView(
                targetAmount,
                beforeBitmap,
                afterBitmap,
                onCaptureSlot = { slot -> captureSlot = CaptureSlot(slot) },
                onConfirm = {
                    // Only photos that could be encoded are passed on.
                    val photos = ArrayList<PaymentPhotoPayload>()
                    beforeBitmap?.let { bitmap ->
                        WertkartePhoto.payload("before", bitmap)?.let { photos.add(it) }
                    }
                    afterBitmap?.let { bitmap ->
                        WertkartePhoto.payload("after", bitmap)?.let { photos.add(it) }
                    }
                    onResult(true, photos.toList())
                },
                onCancel = { onResult(false, emptyList()) },
            )
            FullScreenCoverItem(captureSlot) { slot ->
                val label = if (slot.id == "before") "Vorher" else "Nachher"
                WertkarteSingleCaptureView(label) { bitmap ->
                    if (bitmap != null) {
                        // Any id other than "before" fills the after slot.
                        if (slot.id == "before") {
                            beforeBitmap = bitmap
                        } else {
                            afterBitmap = bitmap
                        }
                    }
                    // Cleared whether or not a photo came back, so the cover closes on cancel too;
                    // a null bitmap keeps the earlier photo for that slot.
                    captureSlot = null
                }
            }
        } else {
            // Without photo confirmation the result callback is handed through unchanged.
            WertkarteSimpleConfirm(targetAmount, onResult)
        }
    }
}
