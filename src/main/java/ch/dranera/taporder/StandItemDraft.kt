/*
 * Holds the editable fields of one stand item and builds a stand_item_save JSON message from them.
 * newAt starts a blank draft tied to a grid cell, and from copies an existing model. payload trims
 * the text fields and resolves conflicting flags before sending. Existing items send their
 * item_id, while new ones send stock and, if valid, a page placement.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class StandItemDraft(
    val itemId: Int? = null,
    val name: String = "",
    val price: Double = 0.0,
    val stock: Int? = null,
    val allergens: String = "",
    val isVegan: Boolean = false,
    val isVegetarian: Boolean = false,
    val minAge16: Boolean = false,
    val minAge18: Boolean = false,
    val description: String = "",
    val image: StandImageChange = StandImageChange.Keep,
    val placePageId: Int? = null,
    val placeGridPosition: Int? = null,
    val orderPoint: Int = -1
) {
    /**
     * A null or non-positive itemId counts as new, so both null and 0 give true.
     */
    val isNew: Boolean get() = (itemId ?: 0) <= 0

    companion object {
        /**
         * A non-positive page becomes null and so does a negative position, which makes payload
         * omit placement. For example, newAt(0, 3) keeps position 3 but has no page, so neither
         * key is sent.
         */
        fun newAt(pageId: Int, gridPosition: Int) = StandItemDraft(
            placePageId = if (pageId > 0) pageId else null,
            placeGridPosition = if (gridPosition >= 0) gridPosition else null
        )

        /**
         * Image stays Keep and placement stays null, so saving an unchanged copy touches neither.
         */
        fun from(item: StandItemModel) = StandItemDraft(
            itemId = item.itemId,
            name = item.name,
            price = item.price,
            stock = item.stock,
            allergens = item.allergens,
            isVegan = item.isVegan,
            isVegetarian = item.isVegetarian,
            minAge16 = item.minAge16,
            minAge18 = item.minAge18,
            description = item.descriptionText,
            orderPoint = item.orderPoint
        )
    }

    fun payload(clientRef: String): JSONObject = JSONObject().apply {
        put("type", "stand_item_save")
        put("client_ref", clientRef)
        put("name", name.trim())
        put("price", StandJSON.priceString(price))
        put("allergens", allergens.trim())
        put("is_vegan", isVegan)
        // Vegan overrides vegetarian, so if both are true the payload sends is_vegetarian false.
        put("is_vegetarian", isVegetarian && !isVegan)
        // Age 18 overrides 16, so if both are true only min_age_18 is sent as true.
        put("min_age_16", minAge16 && !minAge18)
        put("min_age_18", minAge18)
        put("description", description.trim())
        // Values outside -1..100 collapse to -1, so 150 or -5 are both sent as -1.
        put("order_point", if (orderPoint < -1 || orderPoint > 100) -1 else orderPoint)

        // Placement needs both a page id above 0 and a position of 0 or more, and it is sent only
        // for new items.
        if ((itemId ?: 0) > 0) put("item_id", itemId)
        else {
            // A missing stock is sent as an explicit JSON null rather than being left out.
            put("stock", stock ?: JSONObject.NULL)
            if ((placePageId ?: 0) > 0 && (placeGridPosition ?: -1) >= 0) {
                put("page_id", placePageId)
                put("grid_position", placeGridPosition)
            }
        }

        // Keep leaves out image_path entirely, while Remove sends it as an explicit null.
        when (val change = image) {
            is StandImageChange.Keep -> Unit
            is StandImageChange.Remove -> put("image_path", JSONObject.NULL)
            is StandImageChange.Set -> put("image_path", change.path)
        }
    }
}
