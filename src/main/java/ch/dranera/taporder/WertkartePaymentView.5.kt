package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.weight
import kotlin.math.ceil

// Sheet-Höhe grob abschätzen: Überschrift + zwei Subheadline-Zeilen +
// Caption-Zeile + feste Abstände, in dp.
@Composable
fun rememberWertkarteOverhead(): Float {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Keyed on measurer and density, so the sum is recomputed when the screen density changes but
    // not on every recomposition.
    return remember(measurer, density) {
        // Aufgerundete Zeilenhöhe eines Beispielzeichens im gegebenen Stil, in dp
        fun line(style: TextStyle): Float =
            ceil(with(density) { measurer.measure(AnnotatedString("0"), style).size.height.toDp().value })

        val headline = line(AppFont.title.weight(FontWeight.ExtraBold))
        val subhead = line(AppFont.subheadline)
        val caption = line(AppFont.caption.weight(FontWeight.SemiBold))

        // Fixed gaps 72 and 8 are dp. With headline 28, subhead 20 and caption 16, the total is 28
        // + 72 + 40 + 16 + 8 = 164 dp.
        headline +
        72f +
        2f * subhead +
        caption +
        8f
    }
}
