package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator

/// Liste aller Bestellpositionen.
@Composable
private fun positionenKarte(model: ServerOrderModel, anzahl: Int) {
    karte {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Positionen", color = Color.label, style = AppFont.headline)
                // The weighted spacer pushes the following text to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                // The count comes from the caller, not from model.items.
                Text("$anzahl Artikel", color = Color.secondaryLabel, style = AppFont.caption)
            }
            // An empty list shows a placeholder text instead of rows.
            if (model.items.isEmpty()) {
                Text(
                    "Keine Positionen erfasst.",
                    color = Color.secondaryLabel,
                    style = AppFont.subheadline,
                )
            } else {
                model.items.forEachIndexed { index, item ->
                    key(item.id) {
                        // The divider goes only between rows, never above the first one.
                        if (index > 0) {
                            HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                        }
                        positionsZeile(item)
                    }
                }
            }
        }
    }
}

/// Eine Summenzeile: links Bezeichnung, rechts Betrag.
@Composable
private fun summenZeile(titel: String, wert: Double, farbe: Color = Color.secondaryLabel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            titel,
            color = if (farbe == Color.secondaryLabel) Color.secondaryLabel else farbe,
            style = AppFont.subheadline,
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            fmt2(wert),
            color = if (farbe == Color.secondaryLabel) Color.label else farbe,
            style = AppFont.subheadline.monospacedDigit(),
        )
    }
}

/// Summenkarte mit den Beträgen der Bestellung.
@Composable
private fun summenKarte(
    model: ServerOrderModel,
    anzahl: Int,
    menge: Int,
    zwischensumme: Double,
    gesamt: Double,
) {
    karte {
        summenKarteInhalt(model, anzahl, menge, zwischensumme, gesamt)
    }
}
