/*
 * Enumerates three pay modes whose German labels also serve as ids; allCases lists them in
 * declaration order.
 */
package ch.dranera.taporder

internal enum class BarPayMode(val rawValue: String) {
    total("Gesamt"),
    split("Aufteilen"),
    perItem("Pro Artikel");

    val id: String get() = rawValue

    companion object {
        val allCases: List<BarPayMode> get() = listOf(total, split, perItem)
    }
}
