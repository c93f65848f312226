/*
 * Pairs a hint banner kind with its display text and derives a string id that identifies the
 * banner.
 */
package ch.dranera.taporder

data class CartHintBannerModel(
    val kind: CartHintBannerKind,
    val text: String,
    /** Optionaler Schlüssel; ersetzt die aus [kind] abgeleitete ID. */
    val key: String? = null,
) {
    val id: String
        get() {
            if (key != null) return key
            // Without a key, Age(16) yields "age:16", so age banners for different levels get
            // distinct ids, while every other kind has one fixed id.
            return when (val k = kind) {
                is CartHintBannerKind.Age -> "age:${k.level}"
                is CartHintBannerKind.Allergen -> "allergen"
                is CartHintBannerKind.Amount -> "amount"
                is CartHintBannerKind.Stock -> "stock"
            }
        }
}
