/*
 * Shows the staff instructions screen for one StaffMode. The CashDeskInstructionsView object maps
 * the mode to a header icon name, a title, three step texts and a start button label, and the
 * composable of the same name reads these once per composition. It stacks a header, a tinted card
 * of numbered steps and a full-width button that calls onStart, which is the screen's only outward
 * effect. InstructionStepView draws each step row, and the preview renders the service mode.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.weight

/** Stateless texts and icons for the instructions of each staff mode. */
object CashDeskInstructionsView {
    /** Header SF Symbol name for the given mode. */
    fun headerIcon(mode: StaffMode): String {
        // The when has no else branch, so it must cover every StaffMode value; adding a mode stops
        // this and the three other lookups from compiling until each gets its own branch.
        return when (mode) {
            StaffMode.bar -> "wineglass"
            StaffMode.kasse -> "number.square"
            StaffMode.ausgabe -> "shippingbox"
            StaffMode.service -> "cart.badge.plus"
            StaffMode.stand -> "storefront"
            StaffMode.abendkasse -> "qrcode.viewfinder"
        }
    }

    /** Header title for the given mode. */
    fun headerTitle(mode: StaffMode): String {
        return when (mode) {
            StaffMode.bar -> "Bar"
            StaffMode.kasse -> "Kasse"
            StaffMode.ausgabe -> "Ausgabe"
            StaffMode.service -> "Bestellungen aufnehmen"
            StaffMode.stand -> "Stand"
            StaffMode.abendkasse -> "Ticket Scanner"
        }
    }

    /** Title and description of each step for the given mode, in reading order. */
    fun steps(mode: StaffMode): List<Pair<String, String>> {
        // Each pair is title to description, and its position matters because the view numbers
        // steps by list index; for example, moving a pair to the front makes it step 1.
        return when (mode) {
            StaffMode.bar -> listOf(
                "Kartenzahlung wählen" to "Beim Start festlegen, ob mit Karte gezahlt wird",
                "Terminal koppeln" to "Bei Karte ein Handy (iPhone oder Android) per Code als Kartenterminal koppeln",
                "Verkaufen" to "Getränke direkt an der Bar erfassen und kassieren"
            )
            StaffMode.kasse -> listOf(
                "Bestellung erfassen" to "Der Gast sagt, was er möchte – die Speisen in den Warenkorb tippen",
                "Zettelnummer eingeben" to "Nummer vom Abreisszettel eingeben; sie wird geprüft und freigegeben",
                "Kassieren und abreissen" to "Nach der Zahlung den Zettel abreissen und dem Gast mitgeben – die Ausgabe ruft die Nummer auf"
            )
            StaffMode.ausgabe -> listOf(
                "Bestellungen sehen" to "Offene Bestellungen in der Ausgabe anzeigen",
                "Bestellungen ausgeben" to "Speisen und Getränke ausgeben",
                "Abschliessen" to "Ausgegebene Bestellungen als erledigt markieren"
            )
            StaffMode.service -> listOf(
                "Bestellung aufnehmen" to "Neue Bestellungen direkt am Tisch erfassen",
                "Bestellung absenden" to "Bestellungen an Küche und Ausgabe übermitteln",
                "Einkassieren" to "Zahlung entgegennehmen und verbuchen"
            )
            StaffMode.stand -> listOf(
                "Artikel anlegen" to "In der Seitenleiste unter «Artikel» Kuchen & Co. mit Foto, Preis und Stückzahl erfassen",
                "Verkaufen" to "Artikel antippen und wie an der Bar kassieren – bei 0 Stück ist der Artikel ausverkauft",
                "Nachfüllen" to "Kommt mehr Ware, unter «Artikel» die Stückzahl erhöhen"
            )
            StaffMode.abendkasse -> listOf(
                "Ticket scannen" to "Richten Sie die Kamera auf den QR-Code auf dem Ticket",
                "Status überprüfen" to "Das System zeigt ob das Ticket gültig oder abgelaufen ist",
                "Sitzplatz anzeigen" to "Bei gültigen Tickets wird der Sitzplatz auf dem Raumplan markiert"
            )
        }
    }

    /** Title of the mode's start button. */
    fun startButtonTitle(mode: StaffMode): String {
        // Only abendkasse gets its own label; the other five branches return the same text.
        return when (mode) {
            StaffMode.bar -> "Jetzt starten"
            StaffMode.kasse -> "Jetzt starten"
            StaffMode.ausgabe -> "Jetzt starten"
            StaffMode.service -> "Jetzt starten"
            StaffMode.stand -> "Jetzt starten"
            StaffMode.abendkasse -> "Zum Scanner"
        }
    }
}

/**
 * Holds no state of its own; everything shown comes from mode, and a tap on the button only
 * invokes onStart.
 */
@Composable
fun CashDeskInstructionsView(
    mode: StaffMode,
    onStart: () -> Unit
) {
    // The four lookups are plain calls, not remembered, so they run again on every recomposition;
    // they only build constant strings and small lists.
    val headerIcon = CashDeskInstructionsView.headerIcon(mode)
    val headerTitle = CashDeskInstructionsView.headerTitle(mode)
    val startButtonTitle = CashDeskInstructionsView.startButtonTitle(mode)
    val steps = CashDeskInstructionsView.steps(mode)

    // The status and navigation bar paddings keep the header and the button clear of the system
    // bars, and spacedBy adds 24dp between each pair of children.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.padding(top = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SymbolIcon(name = headerIcon, size = 60.dp, tint = Color.systemBlue)
            Text(headerTitle, style = AppFont.title.weight(FontWeight.Bold))
        }

        // This spacer and the one below the card both have weight 1f, so they split the free
        // height evenly; with 200dp left over, each takes 100dp and the card stays centered
        // between header and button.
        Spacer(Modifier.weight(1f))

        // Clip comes before background so the 10% blue tint follows the 12dp rounded corners, and
        // padding comes after so the tint covers the 16dp inset as well.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.systemBlue.copy(alpha = 0.1f))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // forEachIndexed counts from 0, so the first pair shows as 1 and the third as 3.
            steps.forEachIndexed { index, step ->
                InstructionStepView(
                    number = index + 1,
                    title = step.first,
                    description = step.second
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // remember keeps the same interaction source across recompositions; since indication is
        // null below, taps give no ripple or other visual feedback.
        val source = remember { MutableInteractionSource() }
        // The first 16dp padding is a margin outside the blue area, while the 14dp padding comes
        // after clickable, so taps anywhere on the blue area count, inner padding included.
        Box(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.systemBlue)
                .clickable(interactionSource = source, indication = null, onClick = { onStart() })
                .padding(14.dp),
            contentAlignment = Alignment.Center
        ) {
            // White text on the solid blue button background; the label comes from
            // startButtonTitle.
            Text(startButtonTitle, color = Color.White, style = AppFont.body.weight(FontWeight.SemiBold))
        }

    }
}

/**
 * Draws one step as a row: a filled circle with the step number on the left and a column with
 * title over description on the right, top-aligned so longer descriptions grow downward.
 */
@Composable
fun InstructionStepView(
    number: Int,
    title: String,
    description: String
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 36dp size and CircleShape clip make a round badge; clip comes before
        // background so the blue is cut to the circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.systemBlue),
            contentAlignment = Alignment.Center
        ) {
            // Shows number as given, so the caller decides where counting starts; the view above
            // passes index + 1.
            Text(number.toString(), color = Color.White, style = AppFont.headline.weight(FontWeight.Bold))
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Title is semibold and the description below uses the secondary label color, keeping
            // the title as the more prominent line.
            Text(title, style = AppFont.headline.weight(FontWeight.SemiBold))
            Text(description, color = Color.secondaryLabel, style = AppFont.subheadline)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun CashDeskInstructionsViewPreview() {
    // Previews the service mode with an empty onStart, so tapping the button in the preview has no
    // effect.
    CashDeskInstructionsView(mode = StaffMode.service, onStart = {})
}
