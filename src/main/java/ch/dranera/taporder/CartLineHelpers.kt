package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2

/** The cart as lines for the app hints (age gate, hint banners). */
fun appHintLines(cart: List<CartLine>): List<AppHintLine> =
    cart.map { AppHintLine(item = it.item, parent = it.parent, quantity = it.quantity) }

/**
 * Item ids a server block on [blockedItemId] covers: the item itself and, when it is a product
 * with variants in [menu], all of its variants.
 */
fun blockedItemIds(blockedItemId: Int, menu: MenuDataModel?): Set<Int> {
    val ids = mutableSetOf(blockedItemId)
    menu?.pages?.forEach { page ->
        page.items.filter { it.itemId == blockedItemId }.forEach { product -> product.variants.forEach { ids.add(it.itemId) } }
    }
    return ids
}

/** A line is blocked when its item or its parent product is among [blocked]. */
fun isBlockedBy(line: CartLine, blocked: Set<Int>): Boolean =
    line.item.itemId in blocked || (line.parent?.itemId?.let { it in blocked } ?: false)

/** The cart without the lines the server refused ([blockedItemId] and its variants). */
fun removeCartLines(cart: List<CartLine>, blockedItemId: Int, menu: MenuDataModel?): List<CartLine> {
    if (blockedItemId <= 0) return cart
    val blocked = blockedItemIds(blockedItemId, menu)
    return cart.filterNot { isBlockedBy(it, blocked) }
}

/** Message after the server refused an item for this station. */
fun itemNotAllowedText(info: ItemNotAllowedInfo, removed: Boolean = true): String {
    val reason = info.message.trim().ifEmpty { "«${info.itemName}» ist hier nicht erlaubt." }
    return if (removed) "$reason\n\n«${info.itemName}» wurde aus dem Warenkorb entfernt." else reason
}

/**
 * Several variants of a multi-select product as one cart item: the first variant's item (id,
 * price, stock) named after all chosen variants, e.g. "Vanille + Schoko". Null without a choice.
 */
fun makeMultiVariantCombo(variants: List<MenuItemModel>): MenuItemModel? {
    val first = variants.firstOrNull() ?: return null
    if (variants.size == 1) return first
    return first.copy(name = variants.joinToString(" + ") { it.displayName }, customLabel = null)
}

/** Message for a refused Wertkarte payment, with balance and amount when the server sent them. */
fun walletFailureText(message: String, failure: WalletFailureInfo?): String {
    val details = listOfNotNull(
        failure?.balance?.let { "Guthaben: ${fmt2(it)} CHF" },
        failure?.amount?.let { "Betrag: ${fmt2(it)} CHF" },
        failure?.eventName?.let { "Anlass der Karte: $it" },
    )
    val text = message.trim().ifEmpty { failure?.message.orEmpty() }.ifEmpty { "Die Wertkarte wurde abgelehnt." }
    return if (details.isEmpty()) text else "$text\n\n${details.joinToString("\n")}"
}
