package ch.dranera.taporder

/** German UI texts of the onboarding, looked up by key. */
private val langTexts: Map<String, String> = mapOf(
    "welcome.card1.title" to "Für dein Team",
    "welcome.card1.message" to "Melde dich mit deinem persönlichen Code an. Deine Rolle bestimmt, welche Ansicht du bekommst.",
    "welcome.card2.title" to "Einmal einrichten",
    "welcome.card2.message" to "Im nächsten Schritt erlaubst du den Zugriff auf Kamera und Standort.",
    "welcome.card3.title" to "Immer verbunden",
    "welcome.card3.message" to "Bestellungen und Zahlungen laufen live über das Netz. Ohne Verbindung wird gespeichert und später gesendet.",
    "welcome.next" to "Weiter",
    "permissions.request_all" to "Alle Zugriffe erlauben",
    "permissions.next" to "Weiter",
    "permissions.back" to "Zurück",
)

/** The text for this key; an unknown key is shown as it is. */
fun String.lang(): String = langTexts[this] ?: this
