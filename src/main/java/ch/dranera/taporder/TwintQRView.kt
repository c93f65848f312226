package ch.dranera.taporder

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.SymbolIcon

// Loads the Twint QR code for a path, shows it as a bitmap or SVG, and falls back
// to a failure message or a progress indicator.
@Composable
fun TwintQRView(qrPath: String, modifier: Modifier = Modifier) {
    var image by remember { mutableStateOf<Bitmap?>(null) }
    var svg by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Only one of bitmap or SVG is shown at a time, so the other one is cleared.
    fun applyContent(content: TwintQrCache.Content) {
        when (content) {
            is TwintQrCache.Content.Image -> {
                image = content.image
                svg = null
            }
            is TwintQrCache.Content.Svg -> {
                svg = content.markup
                image = null
            }
        }
    }

    // Changing qrPath cancels and restarts this load. The state above is not keyed on the path, so
    // the previous code stays on screen until new content is applied or the load fails.
    LaunchedEffect(qrPath) {
        // The cache is checked first, so a known code shows at once without calling loadContent.
        val cached = TwintQrCache.cachedContent(qrPath)
        if (cached != null) {
            applyContent(cached)
            return@LaunchedEffect
        }
        val fresh = TwintQrCache.loadContent(qrPath)
        // A null result is the only failure signal; failed is set only when no content came back.
        if (fresh != null) applyContent(fresh) else {
            image = null
            svg = null
            failed = true
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Order matters: a bitmap wins over SVG, and either wins over the failure message. The
        // spinner shows only while nothing is set.
        when {
            // The conversion is remembered per bitmap, so recomposition does not repeat it.
            image != null -> Image(
                bitmap = remember(image) { image!!.asImageBitmap() },
                contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            )
            // Delegated state does not smart-cast, hence the non-null assertion after the check.
            svg != null -> TwintSvgView(svgMarkup = svg!!, modifier = Modifier.fillMaxSize())
            failed -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SymbolIcon(name = "qrcode", size = 60.dp, tint = Color.secondaryLabel)
                Text(text = "Twint-QR nicht verfügbar", color = Color.secondaryLabel, style = AppFont.footnote)
            }
            else -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.systemGray, strokeWidth = 2.dp)
        }
    }
}
