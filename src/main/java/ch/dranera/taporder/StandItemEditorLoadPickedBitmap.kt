/*
 * Loads the image at the picked URI as a Bitmap through StandImageUploader's decoder.
 */
package ch.dranera.taporder

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

private suspend fun standItemEditorLoadPickedBitmap(context: Context, uri: Uri): Bitmap? =
    StandImageUploader.decodeBitmap(context, uri)
