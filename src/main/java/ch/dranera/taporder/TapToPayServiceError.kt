package ch.dranera.taporder

/**
 * Fehler des Tap-to-Pay-Services mit numerischem Code.
 */
class TapToPayServiceError(val code: Int, message: String) : Exception(message) {

    /** Fehler-Domain des Services. */
    val domain: String
        get() = "StripeTapToPayService"
}
