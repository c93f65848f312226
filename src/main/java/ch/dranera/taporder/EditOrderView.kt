/*
 * Lets the user change the items of an existing order: the cart is filled once from the stored
 * order, grows through the menu grid and variant overlay, and is trimmed with the minus and plus
 * buttons. Saving sends the whole cart through the service, and the result arrives later in the
 * service's `editOrderState`, which an observer turns into `onSaved` or an error dialog. Before
 * sending, an age check runs, but only for units added since the prefill. A failure caused by a
 * refused item trims blocked lines back to the stored quantities using `capCartLinesToStored`. A
 * cancellation of the order closes the screen.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex

import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.colorFromHex
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

import kotlinx.coroutines.launch

/**
 * Ändert die Positionen einer bestehenden Bestellung. Bietet Menü und Warenkorb; der Warenkorb
 * wird einmalig aus der Bestellung vorbefüllt, Änderungen werden erst beim Speichern gesendet.
 * Die Antwort kommt über `editOrderState`; wird diese Bestellung storniert, schliesst die Ansicht.
 */
@Composable
fun EditOrderView(
    eventId: Int,
    order: ServerOrderModel,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    // The service comes from the composition local; menu, settings and response state are read
    // from it on each recomposition.
    val service = LocalLoginService.current
    val menu = service.menuData
    // Starts empty so that the prefill in the `LaunchedEffect` below can tell whether it has
    // already run.
    var cart by remember { mutableStateOf<List<CartLine>>(emptyList()) }
    // Kept as a `MutableState` object so that `EditOrderPageTabs` can write the selection
    // directly; the delegate below reads the same state.
    val selectedPageIdState = remember { mutableStateOf<Int?>(null) }
    var selectedPageId by selectedPageIdState
    /** Artikel mit aktiven Varianten, deren Auswahl gerade offen ist. */
    var variantItem by remember { mutableStateOf<MenuItemModel?>(null) }
    // Antwort-Beobachtung: Erfolg ruft onSaved, Fehler zeigt einen Dialog.
    var isSaving by remember { mutableStateOf(false) }
    // While non-null, the save error dialog at the end of this function is shown with this text.
    var saveError by remember { mutableStateOf<String?>(null) }
    // Meldung für gesperrte Positionen.
    var itemNotAllowedMessage by remember { mutableStateOf<String?>(null) }
    // Lokale Altersgrenzen-Gegenprobe: ein Zusatz mit Altersgrenze braucht eine Bestätigung,
    // bevor der Befehl rausgeht.
    var ageGate by remember { mutableStateOf<AgeGateRequest?>(null) }
    // Passed into the age-gate evaluation and sent as `ageCheck` on save; the `OnChange(cart)`
    // observer resets it whenever the cart changes.
    var ageConfirmedForCart by remember { mutableStateOf<AgeCheckConfirmation?>(null) }
    // Snapshot des Warenkorbs bei Vorbefüllung — die Altersgrenzen-Gegenprobe gilt nur den
    // neu hinzugefügten Linien, nicht den bereits bestellten.
    var cartBaseline by remember { mutableStateOf<List<CartLine>>(emptyList()) }
    // Used only to run `performSave` again after the age confirmation.
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition and sent as the order price, so it always matches the cart
    // being sent.
    val total = cart.sumOf { it.lineCharge }
    val appHints = service.eventSettings?.appHints

    // Gleicher Artikel mit gleichem Parent erhöht die Menge, sonst neue Zeile.
    fun addToCart(item: MenuItemModel, parent: MenuItemModel?) {
        Haptics.medium()
        // A line matches only if item ID, parent display name and item name all agree, so two
        // entries with the same ID but different names stay separate lines.
        val index = cart.indexOfFirst {
            it.item.itemId == item.itemId &&
                it.parentName == parent?.displayName &&
                it.item.name == item.name
        }
        if (index >= 0) {
            val updated = cart.toMutableList()
            updated[index] = updated[index].copy(quantity = updated[index].quantity + 1)
            cart = updated
            return
        }
        // A new line always starts at quantity 1 and is appended at the end of the cart.
        cart = cart + CartLine(item, parent?.displayName, parent, 1)
    }

    // Mehrfachauswahl wird zu einer kombinierten Zeile unter dem Parent.
    fun addMultiVariant(variants: List<MenuItemModel>, parent: MenuItemModel) {
        // If no combination can be built, nothing is added and no haptic feedback is given.
        val combo = makeMultiVariantCombo(variants) ?: return
        Haptics.medium()
        // The combination is matched by its own ID and name, so choosing the same set of variants
        // again raises the quantity of the existing line.
        val index = cart.indexOfFirst {
            it.item.itemId == combo.itemId &&
                it.parentName == parent.displayName &&
                it.item.name == combo.name
        }
        if (index >= 0) {
            val updated = cart.toMutableList()
            updated[index] = updated[index].copy(quantity = updated[index].quantity + 1)
            cart = updated
            return
        }
        cart = cart + CartLine(combo, parent.displayName, parent, 1)
    }

    // Products with variants open the overlay before the sold-out check, so only items without
    // variants are blocked here when sold out.
    fun handleTap(item: MenuItemModel) {
        if (item.hasVariants) {
            variantItem = item
            return
        }
        if (item.isEffectivelySoldOut) return
        addToCart(item, null)
    }

    fun addOne(line: CartLine) {
        // Lines are found by `id`, so a callback holding an older copy of a line still changes the
        // current one; an unknown ID does nothing.
        val index = cart.indexOfFirst { it.id == line.id }
        if (index < 0) return
        Haptics.selection()
        val updated = cart.toMutableList()
        updated[index] = updated[index].copy(quantity = updated[index].quantity + 1)
        cart = updated
    }

    fun removeOne(line: CartLine) {
        val index = cart.indexOfFirst { it.id == line.id }
        if (index < 0) return
        Haptics.selection()
        val updated = cart.toMutableList()
        // At quantity 1 the line is removed; an empty cart then disables the save button and
        // changes its label.
        if (updated[index].quantity > 1) {
            updated[index] = updated[index].copy(quantity = updated[index].quantity - 1)
        } else {
            updated.removeAt(index)
        }
        cart = updated
    }

    /** Übernimmt eine ausstehende Sperrmeldung: begrenzt gesperrte Positionen auf den
     *  gespeicherten Bestand und zeigt die Meldung. Gibt true zurück, wenn der Warenkorb
     *  angepasst wurde. */
    fun handleItemNotAllowed(): Boolean {
        // The notice is cleared before use so that it is applied to at most one failure.
        val info = service.itemNotAllowed ?: return false
        service.itemNotAllowed = null
        val capped = capCartLinesToStored(cart, info.itemId, menu, order)
        // This identity check depends on `capCartLinesToStored` returning the same list instance
        // when nothing was cut; in that case the caller shows the general error instead.
        if (capped === cart) return false
        val blocked = blockedItemIds(info.itemId, menu)
        // Checked on the trimmed cart, so it tells whether blocked items are still present at
        // their stored quantity; this choice picks the notice wording.
        val hadBlocked = capped.any { isBlockedBy(it, blocked) }
        cart = capped
        itemNotAllowedMessage = itemNotAllowedText(info, hadBlocked)
        return true
    }

    /** Sendet den geänderten Warenkorb als Positionssatz. Die Notizen der Positionen werden
     *  zur Gesamtnotiz zusammengeführt. Vorher die lokale Altersgrenzen-Gegenprobe. */
    fun performSave() {
        // Guards against a second send while a request is pending; the button is disabled for the
        // same cases.
        if (cart.isEmpty() || isSaving) return
        // Nur neu hinzugefügte Linien lösen die Altersabfrage aus.
        val gateLevel = AppHintEvaluator.ageGateLevel(
            appHints,
            appHintLines(cart),
            ageConfirmedForCart,
        )
        if (gateLevel != null && AppHintEvaluator.requiredAgeLevel(
                appHintLines(addedCartLines(cart, cartBaseline))
            ) != null
        ) {
            Haptics.warning()
            // The overlay lists all age-restricted lines in the cart, not only the added ones.
            ageGate = AgeGateRequest(
                level = gateLevel,
                lines = AppHintEvaluator.ageRestrictedLines(appHintLines(cart)),
            )
            return
        }
        // Reset only by the `editOrderState` observer below, on Ok or Failed.
        isSaving = true
        // Blank notes become null, and the variant label is sent only for lines that have a parent
        // name.
        val items = cart.map { line ->
            val note = line.notes.trim()
            OrderItemPayload(
                itemId = line.item.id,
                quantity = line.quantity,
                notes = if (note.isEmpty()) null else note,
                variantLabel = if (line.parentName != null) line.item.displayName else null,
                unitPrice = line.item.price,
            )
        }
        // Lines with notes are joined one per row as title and note, for example "A: x" and "B: y"
        // on two rows; if no line has a note, null is sent.
        val merged = cart
            .filter { it.notes.trim().isNotEmpty() }
            .joinToString("\n") { "${it.displayTitle}: ${it.notes.trim()}" }
        // The whole cart goes out, not just the changes; the result is read later from
        // `editOrderState`.
        service.updateOrderItems(
            orderId = order.id,
            items = items,
            price = total,
            notes = merged.ifEmpty { null },
            ageCheck = ageConfirmedForCart,
        )
    }

    // Back closes without saving, so the edited cart, which only lives in this composition, is
    // lost.
    BackHandler {
        Haptics.light()
        onClose()
    }

    // A `Box` root lets the variant and age overlays draw above the column.
    Box(Modifier.fillMaxSize().background(Color.systemBackground), Alignment.TopStart) {
        Column(Modifier.fillMaxSize().navigationBarsPadding(), Arrangement.spacedBy(0.dp)) {
            // Header mit Statusbar-Inset
            Box(
                Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding(),
                Alignment.TopStart,
            ) {
                SidebarPageHeader(
                    "Bestellung #${order.id} ändern",
                    {
                        Haptics.light()
                        onClose()
                    },
                )
            }

            // Menü mit Seiten-Tabs, sobald Menüdaten da sind
            if (menu != null && menu.pages.isNotEmpty()) {
                // The tabs write the shared selection; `activePage` falls back to the first page
                // when nothing or an unknown page is selected.
                EditOrderPageTabs(menu.pages, selectedPageIdState)
                val page = activePage(menu.pages, selectedPageId)
                if (page != null) {
                    MenuGridView(
                        page = page,
                        columns = menu.gridColumns,
                        rows = menu.gridRows,
                        onTap = { handleTap(it) },
                        prepStats = service.itemPrepStats,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            } else {
                // Spacers with equal weight keep the loading indicator vertically centred until
                // menu pages arrive.
                Spacer(Modifier.weight(1f))
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = Color.systemGray,
                        strokeWidth = 2.dp,
                    )
                    Text("Menü wird geladen …", color = Color.secondaryLabel, style = AppFont.footnote)
                }
                Spacer(Modifier.weight(1f))
            }

            // Warenkorb (editierbar)
            EditOrderCartList(
                cart = cart,
                onRemoveOne = { removeOne(it) },
                onAddOne = { addOne(it) },
                banners = AppHintEvaluator.cartBanners(appHints, appHintLines(cart)),
            )

            // Speichern
            val saveInteraction = remember { MutableInteractionSource() }
            // Gray while the cart is empty; clicks are disabled while empty or saving, and
            // `performSave` checks both cases again.
            Box(
                Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .pressable(interactionSource = saveInteraction)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (cart.isEmpty()) Color.systemGray.copy(alpha = 0.4f) else Color.accentColor)
                    .clickable(
                        interactionSource = saveInteraction,
                        indication = null,
                        enabled = cart.isNotEmpty() && !isSaving,
                    ) { performSave() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While a save is pending, a small spinner appears before the label.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (isSaving) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = Color.systemGray,
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(
                        text = if (cart.isEmpty()) "Mindestens ein Artikel nötig" else "Änderungen speichern",
                        color = Color.White,
                        style = AppFont.headline,
                    )
                }
            }
        }

        // Varianten-Overlay
        variantItem?.let { parent ->
            VariantOverlay(
                parent,
                { chosen ->
                    addToCart(chosen, parent)
                    // Clearing the variant item removes the overlay once a choice is added.
                    variantItem = null
                },
                { variantItem = null },
                service.itemPrepStats,
                allowsMultiple = parent.multiSelect,
                onSelectMultiple = { chosen ->
                    addMultiVariant(chosen, parent)
                    variantItem = null
                },
            )
        }

        // Altersgrenzen-Overlay; nach der Bestätigung wird erneut gespeichert.
        ageGateOverlay(
            ageGate,
            appHints,
            service,
            { gate ->
                ageConfirmedForCart = AgeCheckConfirmation(gate.level)
                // The gate is cleared before the new attempt, and the confirmation stays set
                // because the cart has not changed.
                ageGate = null
                // The second attempt passes the confirmation both to the gate evaluation and as
                // `ageCheck` in the request.
                scope.launch { performSave() }
            },
            { ageGate = null },
            Modifier.zIndex(95f),
        )
    }

    // Änderungen am Warenkorb heben eine alte Altersbestätigung auf.
    OnChange(cart) { ageConfirmedForCart = null }

    // Warenkorb einmalig aus der Bestellung vorbefüllen; kein veraltetes Antwort-Event adoptieren.
    LaunchedEffect(Unit) {
        // Fills the cart only if it is still empty, so a second run cannot overwrite edits; the
        // baseline is the snapshot used later by `addedCartLines`.
        if (cart.isEmpty()) {
            cart = cartFromOrder(order, menu)
            cartBaseline = cart
        }
        if (selectedPageId == null) {
            // With no selection yet, the first menu page is chosen; with no menu this stays null.
            selectedPageId = menu?.pages?.firstOrNull()?.id
        }
        // Clears any Ok or Failed state left from an earlier command so that it is not taken as
        // the answer to this screen's save.
        service.editOrderState = PaymentCommandState.Idle
    }

    // Antwort beobachten: Erfolg → onSaved; Fehler → Dialog, sofern keine Sperrmeldung den
    // Warenkorb angepasst hat.
    OnChange(service.editOrderState) { state ->
        if (!isSaving) return@OnChange
        // Responses are handled only while a save is pending; Idle and other states are ignored.
        when (state) {
            is PaymentCommandState.Ok -> {
                // The state is reset before `onSaved`, so a later visit does not see this Ok
                // again.
                service.editOrderState = PaymentCommandState.Idle
                isSaving = false
                Haptics.success()
                onSaved()
            }
            is PaymentCommandState.Failed -> {
                isSaving = false
                Haptics.error()
                // Eine Sperrmeldung hat Vorrang vor der allgemeinen Fehlermeldung.
                if (!handleItemNotAllowed()) {
                    saveError = state.message
                }
                // Reset after handling so the same failure is not processed twice.
                service.editOrderState = PaymentCommandState.Idle
            }
            else -> Unit
        }
    }

    // The OK button and dismissing both clear `saveError`, which hides the dialog.
    AppAlertDialog(
        visible = saveError != null,
        title = "Änderung nicht möglich",
        message = saveError ?: "",
        buttons = listOf(
            AlertButton("OK", AlertButton.Role.Cancel) { saveError = null },
        ),
        onDismiss = { saveError = null },
    )

    // Gesperrt-Meldung.
    ItemNotAllowedAlert(
        message = itemNotAllowedMessage,
        onDismiss = { itemNotAllowedMessage = null },
    )

    // Wird diese Bestellung storniert, schliesst die Ansicht.
    OnChange(service.lastStornoedOrderId) { stornoedId ->
        if (stornoedId > 0 && stornoedId == order.id) {
            // The check for a positive ID stops a zero default from ever matching an order.
            Haptics.warning()
            onClose()
        }
    }
}

// MARK: - Seiten-Tabs

/** Menüseiten-Tabs; ohne Auswahl gilt die erste Seite als aktiv. */
@Composable
fun EditOrderPageTabs(
    pages: List<MenuPageModel>,
    selectedPageId: MutableState<Int?>,
) {
    // The tab row scrolls horizontally when the pages do not fit.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        pages.forEach { page ->
            key(page.id) {
                // Only a null selection falls back to the first page here; an ID that matches no
                // page highlights no tab.
                val selected = page.id == (selectedPageId.value ?: pages.firstOrNull()?.id)
                // The page color is parsed from hex; if it cannot be parsed, blue is used for the
                // selected tab and gray for the others, and unselected tabs get 16% alpha.
                Box(
                    Modifier
                        .clip(CircleShape)
                        .background(
                            if (selected) colorFromHex(page.color) ?: Color.systemBlue
                            else (colorFromHex(page.color) ?: Color.systemGray).copy(alpha = 0.16f)
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { selectedPageId.value = page.id }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = page.name,
                        color = if (selected) Color.White else Color.label,
                        style = AppFont.subheadline.weight(if (selected) FontWeight.Bold else FontWeight.Normal),
                    )
                }
            }
        }
    }
}

/** Die gewählte Seite, sonst die erste. */
fun activePage(pages: List<MenuPageModel>, selectedPageId: Int?): MenuPageModel? {
    // Example: selection 7 with no page 7 gives the first page, and an empty page list gives null.
    if (selectedPageId != null) {
        pages.firstOrNull { it.id == selectedPageId }?.let { return it }
    }
    return pages.firstOrNull()
}

// MARK: - Warenkorb (editierbar)

@Composable
fun EditOrderCartList(
    cart: List<CartLine>,
    onRemoveOne: (CartLine) -> Unit,
    onAddOne: (CartLine) -> Unit,
    /** Aktive App-Hinweise, oben als Banner. */
    banners: List<CartHintBannerModel> = emptyList(),
) {
    // The list is capped at 220 dp in height and scrolls past that, so the menu above keeps most
    // of the screen.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .fillMaxHeight()
            .background(Color.secondarySystemBackground)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Key prefixes keep banner, line and deposit keys apart even when their IDs are equal.
            banners.forEach { banner -> key("banner-${banner.id}") { CartHintBanner(banner) } }
            cart.forEach { line ->
                key(line.id) {
                // One row per cart line: quantity, title of up to two lines, then the minus and
                // plus buttons.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.widthIn(min = 34.dp), contentAlignment = Alignment.Center) {
                        Text(
                            text = "${line.quantity}×",
                            style = AppFont.headline.monospacedDigit(),
                        )
                    }
                    Text(
                        text = line.displayTitle,
                        style = AppFont.subheadline,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Spacer(Modifier.weight(1f))
                    // Minus goes through `onRemoveOne`; at quantity 1 the caller removes the line.
                    Box(
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onRemoveOne(line) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SymbolIcon("minus.circle.fill", size = 22.dp, tint = Color.systemRed)
                    }
                    // Plus goes through `onAddOne`, which adds one unit to this line.
                    Box(
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onAddOne(line) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SymbolIcon("plus.circle.fill", size = 22.dp, tint = Color.accentColor)
                    }
                }
                }
            }
            // Pfandpositionen (automatisch, nur Anzeige).
            cartDepositLines(cart).forEach { line ->
                key("deposit-${line.id}") {
                    // Deposit rows are derived from the cart and have no buttons; the 34 dp width
                    // matches the quantity column of the lines above.
                    CartDepositRow(line, qtyWidth = 34.dp)
                }
            }
        }
    }
}

// MARK: - Bestellposition → Warenkorb-Zeile

/**
 * Baut den Warenkorb aus den Positionen einer Server-Bestellung. Je Zeile wird die
 * Original-Position (`orderItemId`) gemerkt; Allergene und Altersgrenzen kommen vom
 * Menüeintrag, sofern die Position keine Variante eines Parents ist.
 */
fun cartFromOrder(order: ServerOrderModel, menu: MenuDataModel? = null): List<CartLine> =
    order.items.map { item ->
        val parent = menuParentItem(item.itemId, menu)
        // Allergens and age flags are taken only from a top-level menu entry; variant lines get
        // none here.
        val root = if (parent == null) menuRootItem(item.itemId, menu) else null
        // `orderItemId` links the line to its stored position, which `capCartLinesToStored` and
        // `addedCartLines` depend on. The deposit count per unit is the stored total divided by
        // quantity, for example 6 over 3 units gives 2, and integer division gives 2 for 5 over 2;
        // at quantity 0 the total is used as is. A deposit type is set only when some deposit
        // exists, falling back to 0. Quantity is raised to at least 1.
        CartLine(
            item = MenuItemModel(
                item.itemId,
                item.variantLabel ?: item.itemName,
                item.itemPrice,
                null,
                null,
                null,
                null,
                null,
                0,
                false,
                variants = emptyList(),
                allergens = root?.allergens,
                minAge16 = root?.minAge16 ?: false,
                minAge18 = root?.minAge18 ?: false,
                depositTypeId = if (item.depositQuantity > 0) item.depositTypeId ?: 0 else null,
                depositQty = if (item.quantity > 0) item.depositQuantity / item.quantity else item.depositQuantity,
                depositAmount = item.depositUnitAmount,
                depositName = item.depositName,
            ),
            parentName = item.parentName,
            parent = parent,
            quantity = item.quantity.coerceAtLeast(1),
            notes = item.itemNotes.orEmpty(),
            orderItemId = item.id,
        )
    }

/**
 * Begrenzt gesperrte Positionen (`blockedItemId` samt zugehöriger IDs) auf den gespeicherten
 * Bestand der Bestellung; nicht gesperrte Positionen bleiben unverändert. Ohne gesperrten
 * Artikel (`blockedItemId <= 0`) oder ohne Änderung kommt exakt dieselbe Instanz zurück.
 */
fun capCartLinesToStored(
    cart: List<CartLine>,
    blockedItemId: Int,
    menu: MenuDataModel?,
    order: ServerOrderModel,
): List<CartLine> {
    // Without a blocked item, the same instance is returned, which the caller's identity check
    // relies on.
    if (blockedItemId <= 0) return cart
    val blocked = blockedItemIds(blockedItemId, menu)

    // Gespeicherter Bestand: Menge je Orderitem-Referenz und je Artikel-ID.
    val storedByOrderItemId = HashMap<Int?, Int>()
    // Stored quantity is indexed both by position and by item ID, summed over positions of the
    // same item, with negative quantities counted as 0.
    val storedByItemId = HashMap<Int, Int>()
    order.items.forEach { item ->
        val qty = maxOf(0, item.quantity)
        storedByOrderItemId[item.id] = qty
        storedByItemId[item.itemId] = (storedByItemId[item.itemId] ?: 0) + qty
    }

    // Zuerst gesperrte Zeilen mit Orderitem-Referenz gegen ihren gespeicherten Bestand begrenzen.
    val keepRefs = IntArray(cart.size) { -1 }
    // First pass: each blocked line that has a stored position keeps at most that position's
    // quantity, and this amount is taken from the item's pool so the second pass cannot use it
    // twice; -1 marks a line still undecided.
    cart.forEachIndexed { i, line ->
        if (isBlockedBy(line, blocked)) line.orderItemId?.let { ref ->
            storedByOrderItemId[ref]?.let { stored ->
                val keep = minOf(line.quantity, stored)
                keepRefs[i] = keep
                storedByItemId[line.item.itemId] = (storedByItemId[line.item.itemId] ?: 0) - keep
            }
        }
    }

    var didCap = false
    val limited = ArrayList<CartLine>(cart.size)
    cart.forEachIndexed { i, line ->
        if (!isBlockedBy(line, blocked)) limited.add(line) // nicht gesperrt → bleibt
        else {
            // Second pass: blocked lines still undecided take from the remaining pool in cart
            // order. Example: position 10 holds 2 of item 5; line A (ref 10, qty 3) and a new line
            // B (qty 1) are both blocked. A keeps 2 and the pool drops to 0, then B gets 0 and is
            // dropped, so the result is A at 2.
            val keep = keepRefs[i].takeIf { it >= 0 } ?: run {
                val available = maxOf(0, storedByItemId[line.item.itemId] ?: 0)
                minOf(line.quantity, available)
                    .also { storedByItemId[line.item.itemId] = available - it }
            }
            when {
                // A line left with nothing is dropped from the result.
                keep <= 0 -> didCap = true
                keep >= line.quantity -> limited.add(line)
                else -> {
                    limited.add(line.copy(quantity = keep))
                    didCap = true
                }
            }
        }
    }
    // A new list is returned only if some line was cut or dropped; otherwise it is the input
    // instance.
    return if (didCap) limited else cart
}

/** The product in [menu] whose variants include [itemId]; null for a top-level item or without menu. */
fun menuParentItem(itemId: Int, menu: MenuDataModel?): MenuItemModel? =
    menu?.pages?.asSequence()?.flatMap { it.items.asSequence() }
        ?.firstOrNull { product -> product.variants.any { it.itemId == itemId } }

/** The top-level menu entry with [itemId]; null when it is a variant or not in [menu]. */
fun menuRootItem(itemId: Int, menu: MenuDataModel?): MenuItemModel? =
    menu?.pages?.asSequence()?.flatMap { it.items.asSequence() }?.firstOrNull { it.itemId == itemId }

/**
 * The lines of [cart] added since [baseline] was taken: lines without a stored position, and of a
 * stored position only the units beyond its stored quantity.
 */
private fun addedCartLines(cart: List<CartLine>, baseline: List<CartLine>): List<CartLine> {
    // Maps each stored position in the baseline to the quantity it had at prefill.
    val stored = baseline.filter { it.orderItemId != null }.associate { it.orderItemId to it.quantity }
    return cart.mapNotNull { line ->
        val id = line.orderItemId ?: return@mapNotNull line
        // Example: stored 2 and now 3 gives one added unit; 2 or fewer gives none. Lines without a
        // stored position count in full.
        val extra = line.quantity - (stored[id] ?: 0)
        if (extra > 0) line.copy(quantity = extra) else null
    }
}

/** Age gate of the order screens: the age check for [request], nothing while it is null; a confirmation is acknowledged to the server. */
@Composable
internal fun ageGateOverlay(
    request: AgeGateRequest?,
    hints: AppHintsModel?,
    service: LoginWebSocketService,
    onConfirm: (AgeGateRequest) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null request renders nothing.
    val gate = request ?: return
    // On confirm, the age check is first acknowledged to the server with the gate level, and only
    // then passed to the caller.
    AgeCheckOverlay(
        level = gate.level,
        text = AppHintEvaluator.ageGateText(hints, gate.level),
        lines = gate.lines,
        onConfirm = {
            service.acknowledgeHint("age_check", answer = "confirmed", level = gate.level)
            onConfirm(gate)
        },
        onCancel = onCancel,
        modifier = modifier,
    )
}

/** Notice that the server refused an item for this role; shown while [message] is set. */
@Composable
internal fun ItemNotAllowedAlert(message: String?, onDismiss: () -> Unit) {
    // Both the OK button and dismissing call `onDismiss`, and the caller clears the message to
    // hide the dialog.
    AppAlertDialog(
        visible = message != null,
        title = "Artikel nicht erlaubt",
        message = message.orEmpty(),
        buttons = listOf(AlertButton("OK", AlertButton.Role.Cancel) { onDismiss() }),
        onDismiss = onDismiss,
    )
}
