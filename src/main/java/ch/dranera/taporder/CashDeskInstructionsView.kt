package ch.dranera.taporder

/** Stateless texts and icons for the instructions of each staff mode. */
object CashDeskInstructionsView {
    /** Header SF Symbol name for the given mode. */
    fun headerIcon(mode: StaffMode): String {
        // The when has no else branch, so adding a StaffMode value will not compile until it gets
        // an icon here; the same holds for every function in this object.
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
        // Each mode returns exactly three pairs, with the title first and the description second;
        // the list order is the order in which the steps are read.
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
            // Two of these texts point to a section labelled «Artikel»; if that label changes,
            // both texts must change with it.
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
        // Only abendkasse gets its own label. The other modes share one title but keep separate
        // branches, so that a new mode must be given a title too.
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
