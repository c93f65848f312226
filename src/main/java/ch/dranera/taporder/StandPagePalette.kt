/*
 * Supplies a fixed list of colour codes.
 */
package ch.dranera.taporder

/** Auswählbare Farben als Hex-Codes. */
object StandPagePalette {
    /**
     * Every entry uses the six-digit #RRGGBB form, so all entries can be parsed the same way.
     */
    val colors: List<String> = listOf(
        "#B71C1C", "#E53935", "#F44336", "#EF5350", "#EF9A9A",
        "#BF360C", "#FF7043", "#FFAB91", "#FFA726", "#FFD54F",
        "#2E7D32", "#43A047", "#4CAF50", "#66BB6A", "#7CB342", "#A5D6A7",
        "#0277BD", "#29B6F6", "#B3E5FC",
        "#6A1B9A", "#BA68C8", "#E1BEE7",
        "#4E342E", "#8D6E63", "#D7CCC8",
        "#222831", "#757575", "#F5F5F5", "#FFFFFF"
    )
}
