/*
 * Default hint texts and limits. The texts carry {name} placeholders that AppHint.fill, or
 * resolvedText with a filling map, replaces.
 */
package ch.dranera.taporder

/**
 * Standardtexte der App-Hinweise.
 */
object AppHintDefaults {
    const val stockThreshold = 10
    const val cancelReason = "Bitte einen kurzen Grund für den Storno angeben."
    const val stockWarning = "Nur noch {n}x {artikel} verfügbar."
    const val allergenHint =
        "Artikel mit Allergenen im Warenkorb ({artikel}). " +
        "Den Gast nach Unverträglichkeiten fragen."
    /**
     * A Double, matching the type of AppHint.amount, while stockThreshold is an Int like
     * AppHint.threshold.
     */
    const val amountLimitValue = 200.0
    const val amountLimit =
        "Hoher Betrag (über CHF {betrag}). " +
        "Bitte besonders sorgfältig kassieren."
    const val ageCheck =
        "Im Warenkorb sind Artikel ab {alter} Jahren. " +
        "Bitte das Alter des Gastes prüfen – keine Abgabe an jüngere Personen."
}
