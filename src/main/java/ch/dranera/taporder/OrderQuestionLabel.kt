/*
 * Holds fixed German texts for the order question chat and maps user input and backend error codes
 * to display text, with no shared state. errorText upper-cases the code before matching, so codes
 * match regardless of case, and a null or unknown code falls back to a generic message.
 * QUESTION_UNAVAILABLE and SERVER_NO_ARCHIVE share one text.
 */
package ch.dranera.taporder

/**
 * Chat-/Fadenbeschriftungen und Fehlertexte.
 */
object OrderQuestionLabel {
    const val tabMessages = "Nachrichten"
    const val tabQuestions = "Rückfragen"
    const val closeThread = "Abschliessen"
    const val reopenThread = "Wieder öffnen"
    const val closedBadge = "Abgeschlossen"
    const val archiveSection = "Archiv"
    const val guestOrderText = "Gästebestellung – keine Rückfrage möglich"
    /**
     * Of these answers, only "Erledigt" closes the thread, through quickAnswerClosesThread, which
     * trims the text and ignores case.
     */
    val quickAnswers = listOf("Erledigt", "Kommt gleich", "Nein")

    /** Schnellantwort, die den Faden automatisch schliesst. */
    fun quickAnswerClosesThread(text: String): Boolean =
        text.trim().equals("Erledigt", ignoreCase = true)

    /**
     * Prefixes the text exactly as given, without trimming.
     */
    fun answerLine(text: String): String = "Antwort: $text"

    /**
     * With messages disabled, the title names only the questions part.
     */
    fun sidebarTitle(messagesEnabled: Boolean): String =
        if (messagesEnabled) "Nachrichten / Rückfragen" else "Rückfragen"

    /** Nutzerlesbare Beschreibung des Backend-Fehlercodes. */
    fun errorText(code: String?): String = when ((code ?: "").uppercase()) {
        "QUESTION_GUEST_ORDER" -> guestOrderText
        "QUESTION_NOT_FOUND" -> "Diese Rückfrage wurde nicht gefunden."
        "QUESTION_NO_RECIPIENT" ->
            "Zu dieser Bestellung ist keine Servicekraft hinterlegt – eine Rückfrage ist nicht möglich."
        "OFFLINE" -> "Keine Verbindung – die Rückfrage wurde nicht gesendet."
        "QUESTION_TEXT_TOO_LONG" -> "Der Text ist zu lang."
        "QUESTION_UNAVAILABLE", "SERVER_NO_ARCHIVE" ->
            "Der Server unterstützt das Archiv noch nicht – der Faden bleibt offen."
        "APP_UPDATE_REQUIRED" -> "Für Rückfragen wird eine neuere App-Version benötigt."
        "QUESTION_TEXT_EMPTY" -> "Bitte einen Text eingeben."
        "THREAD_NOT_FOUND" -> "Dieser Verlauf wurde nicht gefunden."
        "QUESTION_FORBIDDEN" -> "In diesem Verlauf können nur die beteiligten Personen schreiben."
        else -> "Die Rückfrage konnte nicht verarbeitet werden."
    }
}
