/*
 * Same tap-ignoring body as MenuOrderSecondTapIgnoreHandler: detectTapGestures consumes each tap,
 * and the empty onTap leaves it with no effect.
 */
package ch.dranera.taporder

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object MenuOrderTapIgnoreHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
