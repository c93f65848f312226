package ch.dranera.taporder

/**
 * Beschriftung einer Detail-Ansicht: Bild und Titel gemeinsam.
 */
data class MenuItemDetailLabel(
    val image: String,
    val title: String,
)
