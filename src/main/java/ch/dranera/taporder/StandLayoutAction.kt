/*
 * Maps each layout editing action to the string used for it on the wire.
 */
package ch.dranera.taporder

enum class StandLayoutAction(val rawValue: String) {
    pageSave("stand_page_save"),
    pageDelete("stand_page_delete"),
    pagesReorder("stand_pages_reorder"),
    itemPlace("stand_item_place"),
    itemUnplace("stand_item_unplace");

    companion object {
        /**
         * Matching is exact and case-sensitive. Unknown strings give null.
         */
        fun from(rawValue: String): StandLayoutAction? = values().firstOrNull { it.rawValue == rawValue }
    }
}
