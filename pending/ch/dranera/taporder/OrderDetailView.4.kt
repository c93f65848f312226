package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.formatDateTimeShort
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.systemTeal

// Kopfkarte einer Bestellung: Nummer, Tisch, Status, Storno-Zeile und Detailzeilen
// (Bereich, Personal, Zeitpunkte, Alterskontrolle und Notiz).
@Composable
private fun kopfKarte(model: ServerOrderModel, service: LoginWebSocketService) {
    cardView {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("#${model.id}", style = AppFont.title2.weight(FontWeight.Bold),
                    modifier = Modifier.alignByBaseline(), color = Color.label)
                val tableId = model.tableId
                // A null or empty table id shows no table text at all.
                if (!tableId.isNullOrEmpty()) {
                    Text(bestellTischText(tableId), style = AppFont.headline,
                        modifier = Modifier.alignByBaseline(), color = Color.secondaryLabel)
                }
                // The spacer pushes the status badge to the trailing edge. The shared baseline
                // keeps the number, table and badge aligned despite their different fonts.
                Spacer(Modifier.weight(1f))
                statusBadge(model, Modifier.alignByBaseline())
            }

            // Storno-Banner
            if (model.isCancelled) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    SymbolIcon("xmark.octagon.fill", size = 17.dp, tint = Color.systemRed)
                    // Without a name the banner reads just "Storniert".
                    Text(model.cancelledByName?.let { "Storniert von $it" } ?: "Storniert",
                        style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.systemRed)
                    Spacer(Modifier.weight(1f))
                }
            }

            // Each detail row appears only when its value exists, always in this order.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // Bereich vor der Erfassungszeile.
                model.sector?.takeIf { it.isNotEmpty() }?.let {
                    zeile("map", "Bereich: $it")
                }
                // Gast-Bestellung als solche markieren.
                val employeeName = model.employeeName
                // A guest order wins over the employee name, so a guest's name is never shown.
                // With neither, no row appears.
                when {
                    model.isGuest -> zeile("person.crop.circle.badge.checkmark",
                        "Aufgenommen von: Gast (Online-Bestellung)", Color.systemTeal)
                    !employeeName.isNullOrEmpty() ->
                        zeile("person", "Aufgenommen von: $employeeName")
                }
                model.createdAt?.let {
                    zeile("clock", "Aufgenommen: " + formatDateTimeShort(it))
                }
                model.preparedAt?.let {
                    zeile("checkmark.circle", "Bereit: " + formatDateTimeShort(it))
                }
                // Ausgabezeitpunkt.
                model.deliveredAt?.let {
                    zeile("bag.badge.checkmark", "Ausgegeben: " + formatDateTimeShort(it))
                }
                model.paidAt?.let {
                    zeile("creditcard", "Bezahlt: " + formatDateTimeShort(it), Color.systemGreen)
                }
                // Storniert-Zeitpunkt neben der Storno-Zeile.
                model.cancelledAt?.let {
                    zeile("xmark.octagon", "Storniert: " + formatDateTimeShort(it), Color.systemRed)
                }
                // Alterskontrolle: geprüfte Altersstufe oder, bei aktivem Hinweis, offene Bestätigung.
                val ageLevel = model.ageCheck?.level ?: 0
                val ageCheck = model.ageCheck
                // Nothing shows without an age check or with a level of 0 or below, since a
                // missing check defaults the level to 0.
                if (ageCheck != null && ageLevel > 0) {
                    // A confirmed check is always shown. An unconfirmed one is shown only when the
                    // event's age-check hint is active, and missing settings count as inactive.
                    if (ageCheck.confirmed) {
                        // A missing name or time is left out, so an 18+ check with neither reads
                        // "Alterskontrolle 18+: geprüft".
                        val byTxt = ageCheck.byName?.let { " von $it" } ?: ""
                        val atTxt = ageCheck.at?.let { " " + formatTimeShort(it) } ?: ""
                        zeile("checkmark.shield.fill", "Alterskontrolle ${ageLevel}+: geprüft$byTxt$atTxt", Color.systemGreen)
                    } else if (service.eventSettings?.appHints?.ageCheck?.isActive == true) {
                        zeile("exclamationmark.shield.fill", "$ageLevel+ nicht bestätigt", Color.systemRed)
                    }
                }
            }

            // An empty note is treated like no note.
            model.notes?.takeIf { it.isNotEmpty() }?.let {
                Text("Notiz: $it", style = AppFont.footnote, color = Color.secondaryLabel)
            }
        }
    }
}
