package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.dranera.taporder.core.Haptics
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Cart edit helpers (add, remove, increment, quantity, notes and variant changes), the tap
// handling, and the callbacks of the menu order screen.
private fun handleTap(
    sheet: MutableState<MenuItemModel?>,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    model: MenuItemModel,
) {
    // A sold-out item only warns, and variant items open the picker instead of being added
    // directly.
    if (model.isEffectivelySoldOut) {
        Haptics.warning()
        return
    }
    if (model.hasVariants) {
        setVariantPicker(sheet, model)
        return
    }
    if (model.isEffectivelySoldOut) return
    addToCart(service, cart, selectedId, model, null)
}

private fun addMultiVariant(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    selections: List<MenuItemModel>,
    model: MenuItemModel,
) {
    val combo = makeMultiVariantCombo(selections) ?: return

    // The stock check runs before the haptic, so a refused add gives no feedback.
    if (!CartStockGuard.canAddOne(combo.itemId, readCart(cart), service)) return

    Haptics.medium()

    // Merges with an existing line only when item id, parent name and combo name all match. Notes
    // are not compared.
    val existingIndex = readCart(cart).indexOfFirst { line ->
        line.item.itemId == combo.itemId &&
            line.parentName == model.displayName &&
            line.item.name == combo.name
    }

    if (existingIndex >= 0) {
        val current = readCart(cart).toMutableList()
        current[existingIndex] = current[existingIndex].copy(quantity = current[existingIndex].quantity + 1)
        writeCart(cart, current)
        writeSelectedId(selectedId, current[existingIndex].id)
        return
    }

    val line = CartLine(
        item = combo,
        parentName = model.displayName,
        parent = model,
        quantity = 1,
    )
    writeCart(cart, readCart(cart) + line)
    writeSelectedId(selectedId, line.id)
}

private fun removeLine(
    scope: CoroutineScope,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
) {
    // The line is looked up again by id, so a line that is no longer in the cart does nothing.
    val index = readCart(cart).indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    Haptics.heavy()
    // A second heavy pulse 80 ms after the first one makes a double tap feel.
    scope.launch {
        delay(80)
        Haptics.heavy()
    }
    val current = readCart(cart).toMutableList()
    // Above 1 the quantity is only decremented and the selection is kept.
    if (current[index].quantity > 1) {
        current[index] = current[index].copy(quantity = current[index].quantity - 1)
        writeCart(cart, current)
        return
    }
    current.removeAt(index)
    writeCart(cart, current)
    // The selection is cleared only when the removed line was the selected one.
    if (readSelectedId(selectedId) == line.id) writeSelectedId(selectedId, null)
}

private fun removeLineCompletely(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
) {
    // Removes the whole line whatever its quantity, with no haptic.
    val index = readCart(cart).indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    val current = readCart(cart).toMutableList()
    current.removeAt(index)
    writeCart(cart, current)
    if (readSelectedId(selectedId) == line.id) writeSelectedId(selectedId, null)
}

private fun incrementLine(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
) {
    val index = readCart(cart).indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    // Lines with an orderItemId skip the stock check and can always be incremented.
    if (readCart(cart)[index].orderItemId == null &&
        !CartStockGuard.canAddOne(readCart(cart)[index].item.itemId, readCart(cart), service)
    ) {
        return
    }

    Haptics.medium()
    val current = readCart(cart).toMutableList()
    current[index] = current[index].copy(quantity = current[index].quantity + 1)
    writeCart(cart, current)
    writeSelectedId(selectedId, current[index].id)
}

private fun applyVariantCombo(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
    value: Int,
    selections: List<MenuItemModel>,
    notes: String,
) {
    val sourceIndex = readCart(cart).indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    val combo = makeMultiVariantCombo(selections) ?: return
    val trimmedNotes = notes.trim()
    // The same combo and notes give no change, so the line is only selected again.
    if (
        combo.itemId == readCart(cart)[sourceIndex].item.itemId &&
        combo.name == readCart(cart)[sourceIndex].item.name &&
        trimmedNotes == readCart(cart)[sourceIndex].notes
    ) {
        writeSelectedId(selectedId, readCart(cart)[sourceIndex].id)
        return
    }
    // Clamps the moved amount to between 1 and the line's quantity: with quantity 3, a value of 5
    // moves 3 and a value of 0 moves 1.
    val transferred = max(1, min(value, readCart(cart)[sourceIndex].quantity))
    Haptics.light()

    val current = readCart(cart).toMutableList()
    val parentName = current[sourceIndex].parentName
    val parent = current[sourceIndex].parent
    // The source is reduced, and dropped at zero, before the target lookup, so targetIndex points
    // into the list as it is after the removal.
    current[sourceIndex] = current[sourceIndex].copy(quantity = current[sourceIndex].quantity - transferred)

    if (current[sourceIndex].quantity <= 0) {
        current.removeAt(sourceIndex)
    }

    val targetIndex = current.indexOfFirst {
        it.item.itemId == combo.itemId &&
            it.item.name == combo.name &&
            it.parentName == parentName &&
            it.notes == trimmedNotes
    }
    if (targetIndex >= 0) {
        current[targetIndex] = current[targetIndex].copy(quantity = current[targetIndex].quantity + transferred)
        writeSelectedId(selectedId, current[targetIndex].id)
    } else {
        val line = CartLine(combo, parentName, parent, transferred, trimmedNotes)
        current += line
        writeSelectedId(selectedId, line.id)
    }
    writeCart(cart, current)
}

private fun applyNotes(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
    value: Int,
    notes: String,
) {
    val sourceIndex = readCart(cart).indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    val trimmedNotes = notes.trim()
    val transferred = max(1, min(value, readCart(cart)[sourceIndex].quantity))
    if (trimmedNotes == readCart(cart)[sourceIndex].notes) {
        writeSelectedId(selectedId, readCart(cart)[sourceIndex].id)
        return
    }
    // The whole line is affected: only its notes change.
    if (transferred >= readCart(cart)[sourceIndex].quantity) {
        val current = readCart(cart).toMutableList()
        current[sourceIndex] = current[sourceIndex].copy(notes = trimmedNotes)
        writeCart(cart, current)
        writeSelectedId(selectedId, current[sourceIndex].id)
        return
    }

    val current = readCart(cart).toMutableList()
    val item = current[sourceIndex].item
    val parentName = current[sourceIndex].parentName
    val parent = current[sourceIndex].parent
    // This branch only runs when fewer units move than the line holds, so the source keeps at
    // least 1. Quantity 4 with value 1 leaves 3 and puts 1 on the line with the new notes.
    current[sourceIndex] = current[sourceIndex].copy(quantity = current[sourceIndex].quantity - transferred)

    // The source line is skipped, so the moved units never merge back into it.
    val targetIndex = current.indexOfFirst {
        it.id != line.id &&
            it.item.itemId == item.itemId &&
            it.parentName == parentName &&
            it.notes == trimmedNotes
    }
    if (targetIndex >= 0) {
        current[targetIndex] = current[targetIndex].copy(quantity = current[targetIndex].quantity + transferred)
        writeSelectedId(selectedId, current[targetIndex].id)
    } else {
        val newLine = CartLine(item, parentName, parent, transferred, trimmedNotes)
        current += newLine
        writeSelectedId(selectedId, newLine.id)
    }
    writeCart(cart, current)
}

private fun setQuantity(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
    proposed: Int,
) {
    val index = readCart(cart).indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    // Clamps to 1..99, so 150 becomes 99. A null maximum means no stock limit applies.
    val requested = max(1, min(99, proposed))
    val maximum = CartStockGuard.maxQuantity(readCart(cart)[index], readCart(cart), service)
    val value = if (maximum != null && requested > maximum) {
        Haptics.warning()
        // Keeps at least 1 even when the maximum is 0 or less. A request of 8 against a maximum of
        // 5 gives 5 and a warning.
        max(1, maximum)
    } else {
        requested
    }
    val current = readCart(cart).toMutableList()
    current[index] = current[index].copy(quantity = value)
    writeCart(cart, current)
    writeSelectedId(selectedId, current[index].id)
}

/**
 * The flag is set at once and cleared 350 ms later, so taps in that window after the picker closes
 * are blocked.
 */
private fun armVariantTapBlocker(scope: CoroutineScope, blocker: MutableState<Boolean>) {
    setTapBlocker(blocker, true)
    scope.launch {
        delay(350)
        setTapBlocker(blocker, false)
    }
}

// Order-question chip; a tap opens the unread questions.
@Composable
private fun orderQuestionsEntry(
    cart: List<CartLine>,
    service: LoginWebSocketService,
    questionsOpen: MutableState<Boolean>,
) {
    // Keyed on service, so the same click lambda is kept across recompositions until the service
    // changes.
    val onClick = remember(service) {
        {
            openUnreadOrderQuestions(service)
            setOrderQuestionsOpen(questionsOpen, true)
        }
    }
    OrderQuestionChip(cart, onClick)
}

// Limit check for the variant list; reads the cart state on every call.
private fun isVariantAtLimit(
    cart: MutableState<List<CartLine>>,
    service: LoginWebSocketService,
): (MenuItemModel) -> Boolean = {
    CartStockGuard.isAtLimit(it, readCart(cart), service)
}

// Variant-picker add callback, capturing the picker's parent item.
private fun addVariantAndClose(
    parent: MenuItemModel?,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    scope: CoroutineScope,
    tapBlocker: MutableState<Boolean>,
): (MenuItemModel) -> Unit = { variant ->
    addToCart(service, cart, selectedId, variant, parent)
    setVariantPicker(variantPicker, null)
    armVariantTapBlocker(scope, tapBlocker)
}

// Variant-picker selection callback: closes the picker and handles the chosen variant id.
private fun applyVariantSelection(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    tapBlocker: MutableState<Boolean>,
    scope: CoroutineScope,
    parent: MenuItemModel?,
): (MenuItemModel) -> Unit = { selected ->
    val targetId = selected.itemId
    setVariantPicker(variantPicker, null)
    armVariantTapBlocker(scope, tapBlocker)
    scope.launch {
        // The selection is handled after the picker has closed and the tap blocker is armed.
        variantSelected(parent, targetId, cart, selectedId)
    }
}

// Multi-variant add callback, capturing the picker's parent item.
private fun addMultiVariantAndClose(
    parent: MenuItemModel,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    scope: CoroutineScope,
    tapBlocker: MutableState<Boolean>,
): (List<MenuItemModel>) -> Unit = { selections ->
    addMultiVariant(service, cart, selectedId, selections, parent)
    setVariantPicker(variantPicker, null)
    armVariantTapBlocker(scope, tapBlocker)
}

// Limit check for menu items; reads the cart state on every call.
private fun isItemAtLimit(
    cart: MutableState<List<CartLine>>,
    service: LoginWebSocketService,
): (MenuItemModel) -> Boolean = {
    CartStockGuard.isAtLimit(it, readCart(cart), service)
}

private fun clearUnreadQuestions(scope: CoroutineScope, unread: MutableState<Boolean>): () -> Unit = {
    scope.launch {
        markUnreadQuestions(unread)
    }
}

private fun dismissQuestions(scope: CoroutineScope, dismiss: MutableState<Boolean>): () -> Unit = {
    scope.launch {
        markQuestionsSeen(dismiss)
    }
}
