/*
 * Maps layout command error codes to German user texts and holds fixed messages for a lost reply,
 * an offline connection and a pending save. The grid error text reads its bounds from
 * StandGridLimits.
 */
package ch.dranera.taporder

/** German texts for the layout admin's commands. */
object StandLayoutLabel {
    /**
     * Codes are uppercased first, so case is ignored. Null and unmatched codes go to StandLabel,
     * whose text is kept only if it differs from StandLabel's text for null; otherwise the layout
     * failure text is used.
     */
    fun errorText(code: String?): String = when (code?.uppercase().orEmpty()) {
        "STAND_PAGE_NOT_FOUND" -> "Seite nicht gefunden oder nicht mehr aktuell. Das Layout wird neu geladen."
        "STAND_ITEM_NOT_FOUND" -> "Artikel nicht gefunden oder ausgeblendet. Das Layout wird neu geladen."
        "STAND_INVALID_POSITION" -> "Dieser Platz ist nicht verfügbar (ausserhalb des Rasters oder im Karten-Editor belegt)."
        "STAND_INVALID_GRID" -> "Raster: ${StandGridLimits.columnsRange.first} bis ${
            StandGridLimits.columnsRange.last
        } Spalten und ${StandGridLimits.rowsRange.first} bis ${StandGridLimits.rowsRange.last} Zeilen."
        "STAND_INVALID_NAME" -> "Bitte einen Seitennamen mit 1 bis 60 Zeichen eingeben."
        "STAND_LAST_PAGE" -> "Die letzte Seite kann nicht gelöscht werden."
        "STAND_OFFLINE" -> offlineMessage
        "STAND_UNAVAILABLE" -> "Seitenraster sind auf diesem Server nicht verfügbar."
        else -> StandLabel.errorText(code).takeIf { it != StandLabel.errorText(null) }
            ?: "Layout: Vorgang fehlgeschlagen."
    }

    const val noReplyMessage =
        "Verbindung unterbrochen – keine Rückmeldung vom Server. Das Layout wird nach dem Verbinden neu geladen; bitte dann prüfen und bei Bedarf wiederholen."
    const val offlineMessage =
        "Keine Verbindung zum Server. Das Layout lässt sich nur mit Verbindung ändern – bitte kurz warten und erneut versuchen."
    const val busyMessage =
        "Bitte warten – die letzte Änderung wird noch gespeichert."
}
