package ch.dranera.taporder

/**
 * Anleitung „So funktioniert Tap to Pay".
 *
 * Auf Android gibt es keine native Anleitung: `isNativeAvailable` liefert false, und
 * `showHowToTap` meldet dem Aufrufer stattdessen einen Hinweistext.
 */
object TapToPayEducation {

    /** Ob eine native Anleitung angezeigt werden kann — auf Android nie. */
    val isNativeAvailable: Boolean get() = false

    /**
     * Zeigt die Anleitung. Ohne native Anleitung erhält `onUnavailable` einen Hinweistext.
     */
    fun showHowToTap(onUnavailable: (String?) -> Unit) {
        // isNativeAvailable is constantly false, so this branch is always taken on Android.
        if (!isNativeAvailable) {
            onUnavailable(
                "Die Anleitung zum Auflegen der Karte zeigt Stripe direkt beim Bezahlen."
            )
            return
        }
        presentNative(onUnavailable)
    }

    /** Native Anleitung — auf Android nicht vorhanden, meldet ohne Fehler null zurück. */
    private fun presentNative(onFailure: (String?) -> Unit) {
        // reason(null) yields null, so the callback receives null rather than a message.
        onFailure(reason(null))
    }

    /**
     * Deutscher Grund-Text zu einem Fehler, anhand des einfachen Klassennamens;
     * null, wenn kein Fehler oder kein bekannter Fall.
     */
    private fun reason(error: Throwable?): String? {
        // Matching is by exact, case-sensitive simple class name. A null error or an unlisted name
        // gives null.
        return when (error?.javaClass?.simpleName) {
            "networkUnavailable" -> "Apples Anleitung braucht eine Internetverbindung."
            "contentNotFound" -> "Apple hat für dieses Gerät und diese Region keine Anleitung hinterlegt."
            "notSupported" -> "Die Anleitung zum Auflegen der Karte zeigt Stripe direkt beim Bezahlen."
            "systemBusy" -> "Apples Anleitung ist gerade nicht abrufbar – bitte gleich nochmals versuchen."
            "contentDisplayFailed" -> "Apples Anleitung konnte nicht geöffnet werden."
            else -> null
        }
    }
}
