package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Catches taps on the host-disconnected overlay and does nothing with them. */
private suspend fun PointerInputScope.disconnectedByHostTaps() =
    detectTapGestures {}
