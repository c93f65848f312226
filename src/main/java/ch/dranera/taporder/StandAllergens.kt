package ch.dranera.taporder

/** The allergen text of a stand item ("Gluten, Milch; Nüsse") as single entries. */
object StandAllergens {
    /** Split at commas, semicolons and line breaks; entries are trimmed, empty ones dropped. */
    fun parts(raw: String): List<String> =
        raw.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
}
