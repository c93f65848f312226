/*
 * Holds constant composable content lambdas as fields of one object, so each is created once and
 * shared wherever it is used. Three have a RowScope receiver and draw a white body-text label. The
 * fourth has an AnimatedVisibilityScope receiver and draws a pill-shaped lock hint. None reads
 * state or takes parameters, which is what lets a single stored instance serve every use.
 */
package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.regularMaterial
import ch.dranera.taporder.core.weight

internal object `ComposableSingletons$AusgabeDisplayViewKt` {
  val `lambda$1455317587`: @Composable RowScope.() -> Unit = {
    Text("Anzeige verlassen", color = Color.White, style = AppFont.body)
  }

  /**
   * Identical to the next field, but the two are separate values, so editing one label leaves the
   * other unchanged.
   */
  val `lambda$-1526755776`: @Composable RowScope.() -> Unit = {
    Text("Schliessen", color = Color.White, style = AppFont.body)
  }

  val `lambda$-1545016228`: @Composable RowScope.() -> Unit = {
    Text("Schliessen", color = Color.White, style = AppFont.body)
  }

  // Pill hint shown while the pairing is locked
  val `lambda$126630245`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Row(
      modifier = Modifier
        .padding(top = 52.dp)
        .shadow(
          10.dp,
          CircleShape,
          ambientColor = Color.Black.copy(alpha = 0.18f),
          spotColor = Color.Black.copy(alpha = 0.18f)
        )
        .clip(CircleShape)
        .background(Color.regularMaterial)
        .border(1.dp, Color.label.copy(alpha = 0.15f), CircleShape)
        .padding(horizontal = 16.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Padding comes last in the modifier chain, so it insets this icon and the text inside the
      // clipped, bordered pill. The top padding comes first, so it offsets the whole pill and its
      // shadow.
      SymbolIcon("lock.fill", size = 15.dp, tint = Color.label)
      // Uses the label colour rather than white because it sits on the regular material
      // background.
      Text(
        "Kopplung gesch\u00fctzt \u2013 am Ausgabe-Ger\u00e4t trennen",
        color = Color.label,
        style = AppFont.subheadline.weight(FontWeight.SemiBold)
      )
    }
  }
}
