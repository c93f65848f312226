/*
 * Turns raw wallet-card values and error codes into German display text and builds status
 * sentences, with no shared state between functions. The mapping functions lower-case their input
 * before matching. When no case fits, they return the input unchanged, or an empty string for
 * null. Unknown error codes go to PaymentMethodLabel.walletErrorFallback. The sentence builders
 * format amounts through fmt2 and add a CHF prefix.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import java.text.BreakIterator

// ── Deutsche Display-Labels für die Wertkarten-Stammdaten ───────────────────
object WalletLabel {
    const val title = "Wertkarte Tap&Order"
    const val icon = "wallet.pass"
    const val resendRateLimit = "Die Karte wurde gerade erst gesendet. Bitte eine Minute warten und dann erneut versuchen."

    /// Whitespace-split, leere Tokens droppen; jedes Wort auf sein erstes
    /// Zeichen (Grapheme-Cluster) gekürzt, gross geschrieben und mit `***`
    /// ergänzt; `null`/leer → `null`; sonst Wörter mit Leerzeichen verbunden.
    fun maskName(raw: String?): String? {
        raw ?: return null
        // Leading whitespace produces an empty first token, which the filter removes, so "  anna
        // maria" becomes "A*** M***".
        val parts = raw.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        return parts.joinToString(" ") { word ->
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(word)
            // next() returns the end of the first grapheme cluster, so a letter with a combining
            // accent stays whole.
            val end = iterator.next()
            val first = if (end == BreakIterator.DONE) word else word.substring(0, end)
            // uppercase() can lengthen the kept prefix, for example "ß" becomes "SS".
            first.uppercase() + "***"
        }
    }

    /// Lokale Fallback-Texte für Wertkarten-Fehlercodes; unbekannte Codes
    /// gehen an [PaymentMethodLabel.walletErrorFallback].
    fun errorFallback(code: String): String = when (code.uppercase()) {
        "WALLET_NAME_REQUIRED" -> "Für eine neue Wertkarte ist der Name Pflicht."
        "WALLET_NO_EMAIL" -> "Für diese Wertkarte ist keine E-Mail-Adresse hinterlegt."
        "WALLET_EMAIL_REQUIRED" -> "Für eine neue Wertkarte ist die E-Mail-Adresse Pflicht."
        else -> PaymentMethodLabel.walletErrorFallback(code)
    }

    /// Mit maskierter E-Mail
    /// `"Die Karte wird erneut an <mail> gesendet."`, sonst (leer/null)
    /// `"Die Karte wird erneut per Mail gesendet."`.
    fun resendDone(emailMasked: String?): String =
        if (emailMasked.isNullOrEmpty())
            "Die Karte wird erneut per Mail gesendet."
        else
            "Die Karte wird erneut an ${emailMasked} gesendet."

    /**
     * Unknown values come back unchanged, in their original case.
     */
    fun status(raw: String): String = when (raw.lowercase()) {
        "active" -> "Aktiv"
        "blocked" -> "Gesperrt"
        "expired" -> "Abgelaufen"
        else -> raw
    }

    fun kind(raw: String): String = when (raw.lowercase()) {
        "topup" -> "Aufladung"
        "redeem" -> "Einlösung"
        "refund_credit" -> "Storno-Gutschrift"
        "payout" -> "Auszahlung"
        "deposit_refund" -> "Depot-Gutschrift"
        "adjust" -> "Korrektur"
        "expire" -> "Verfall"
        else -> raw
    }

    /**
     * Values that match no case fall through: null becomes an empty string, and anything else is
     * returned as given.
     */
    fun createdVia(raw: String?): String = when ((raw ?: "").lowercase()) {
        "kasse" -> "Kasse"
        "abendkasse" -> "Abendkasse"
        "service" -> "Service"
        "web" -> "Webseite"
        "bar" -> "Bar"
        "guest_print" -> "Vom Gast vorbereitet"
        "preprint" -> "Vorgedruckt"
        "ticketshop" -> "Ticketshop"
        else -> raw ?: ""
    }

    fun topupMethod(raw: String?): String = when ((raw ?: "").lowercase()) {
        "cash" -> "Bar"
        "card" -> "Karte"
        "twint" -> "TWINT"
        "stripe_checkout" -> "Online"
        else -> raw ?: ""
    }

    /// Beträge via [fmt2] formatiert.
    fun topupDone(amount: Double, balance: Double): String =
        "CHF ${fmt2(amount)} aufgeladen, neuer Saldo CHF ${fmt2(balance)}"

    /**
     * The rest comes from the quote and is not computed from due, and only the full-coverage text
     * shows due on its own.
     */
    fun coverage(quote: WalletQuote, due: Double): String =
        if (quote.isFullyCovered) "Deckt den ganzen Betrag von CHF ${fmt2(due)}"
        else "Deckt CHF ${fmt2(quote.walletAmount)} von ${fmt2(due)}, Rest ${fmt2(quote.restAmount)}"

    /**
     * Any method other than card or twint, including unexpected spellings, gets the cash-refund
     * instruction.
     */
    fun topupRejectedAfterPayment(method: String, amount: Double): String = when (method.lowercase()) {
        "card" -> "Die Aufladung über CHF ${fmt2(amount)} wurde abgelehnt. Die Kartenzahlung ist vermerkt – der Verein erstattet sie über das Dashboard zurück."
        "twint" -> "Die Aufladung über CHF ${fmt2(amount)} wurde abgelehnt. Bitte die TWINT-Zahlung dem Gast zurückgeben."
        else -> "Die Aufladung über CHF ${fmt2(amount)} wurde abgelehnt. Bitte den Betrag bar zurückgeben."
    }
}
