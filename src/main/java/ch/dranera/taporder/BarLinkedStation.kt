package ch.dranera.taporder

/** Station liée, suivie comme élément de liste. */
data class BarLinkedStation(
    val pairing: String,
    val name: String,
    val connected: Boolean = true,
) {
    /** Le code de jumelage, utilisé comme identifiant. */
    val id: String get() = pairing
}
