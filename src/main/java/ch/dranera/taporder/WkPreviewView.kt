/*
 * Builds a black, center-filling PreviewView and hands it to the controller, whose previewView
 * setter routes the preview stream to it at once.
 */
package ch.dranera.taporder

import android.content.Context
import androidx.camera.view.PreviewView

object WkPreviewView {
    fun make(ctx: Context, session: WkCameraController): PreviewView {
        val view = PreviewView(ctx).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        session.previewView = view
        return view
    }
}
