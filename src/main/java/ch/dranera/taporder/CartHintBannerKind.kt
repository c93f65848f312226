package ch.dranera.taporder

/** Warnung / Hinweis im Warenkorb (Alter, Allergen, Menge, Lagerbestand). */
sealed class CartHintBannerKind {
    /**
     * Each level yields its own id ("age:<level>"), so banners differ per level.
     */
    data class Age(val level: Int) : CartHintBannerKind()
    object Allergen : CartHintBannerKind()
    object Amount : CartHintBannerKind()
    object Stock : CartHintBannerKind()
}
