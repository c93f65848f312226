/*
 * Sends stock refills to the server over the login websocket, applies the server's answer to the
 * cached menu and stand items, and provides the dialog where staff pick the amount.
 * StockRefillDialog calls refillStock, which parks a CompletableDeferred in pendingStockRefills
 * under the request's clientRef and sends a stock_refill message. When the reply arrives,
 * handleStockRefillResult patches local data through applyStockRefill, then completes that
 * deferred. failPendingStockRefills ends all waiters at once as NoAnswer. The dialog keeps its
 * clientRef and amount after NoAnswer so a retry repeats the same request, and takes a fresh
 * clientRef after Rejected.
 */
package ch.dranera.taporder

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.tertiarySystemBackground
import ch.dranera.taporder.core.value
import ch.dranera.taporder.core.weight
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

const val stockRefillFooterText =
    "Mit «Auffüllen» kommt Nachschub sofort für alle Geräte dazu und hebt «ausverkauft» wegen leerem Bestand auf."

/**
 * True when the item has either stock figure, total or remaining, that a refill reply can
 * overwrite.
 */
val MenuItemModel.hasRefillableStock: Boolean
    get() = stockTotal != null || stock != null

/**
 * Never throws for a missing reply: every path ends in one StockRefillOutcome, and the waiter is
 * always unregistered in finally, even on the early return after a send error.
 */
internal suspend fun LoginWebSocketService.refillStock(
    itemId: Int,
    add: Int,
    clientRef: String,
    timeoutMillis: Long = 10_000L,
): StockRefillOutcome {
    // Same 1..9999 range the dialog enforces, checked again before anything is sent; for example
    // add = 0 or itemId = 0 returns Rejected without touching the socket.
    if (itemId <= 0 || add < 1 || add > 9999) {
        return StockRefillOutcome.Rejected(
            "STOCK_REFILL_INVALID",
            "Bitte eine Menge von 1 bis 9999 wählen."
        )
    }
    // Reported as NoAnswer rather than Rejected, so the dialog keeps the amount and clientRef for
    // a retry once the connection is back.
    if (
        connectionState != LoginWebSocketService.ConnectionState.Connected ||
        socketTask == null
    ) {
        return StockRefillOutcome.NoAnswer("Keine Verbindung zum Server. Bitte erneut versuchen.")
    }
    val payload = jsonOf(
        "type" to "stock_refill",
        "item_id" to itemId,
        "add" to add,
        "client_ref" to clientRef,
    )
    // encode yields null when the payload cannot be serialised; nothing is registered or sent in
    // that case.
    val text = encode(payload)
        ?: return StockRefillOutcome.NoAnswer("Anfrage konnte nicht erstellt werden.")
    val deferred = CompletableDeferred<StockRefillOutcome>()
    // Only one waiter may exist per clientRef. A retry with the same reference resumes the older
    // caller with NoAnswer("Ersetzt.") before taking its slot.
    pendingStockRefills.remove(clientRef)
        ?.complete(StockRefillOutcome.NoAnswer("Ersetzt."))
    pendingStockRefills[clientRef] = deferred
    try {
        // sendText returns an error description on failure and null on success; the return here
        // still passes through finally, which drops the registered deferred.
        sendText(text)?.let { error ->
            Log.w("LoginWebSocketService", "stock_refill send error: $error")
            return StockRefillOutcome.NoAnswer("Senden fehlgeschlagen. Bitte erneut versuchen.")
        }
        // withTimeoutOrNull gives null when no reply completes the deferred in time (10 seconds by
        // default), and that null is turned into NoAnswer.
        return withTimeoutOrNull(timeoutMillis) {
            deferred.await()
        } ?: StockRefillOutcome.NoAnswer(
            "Keine Antwort vom Server. Bitte erneut versuchen – es wird nicht doppelt aufgefüllt."
        )
    } finally {
        // Identity check: a later call with the same clientRef may already have replaced this
        // entry, and removing it would leave that newer caller waiting until its own timeout.
        if (pendingStockRefills[clientRef] === deferred) {
            pendingStockRefills.remove(clientRef)
        }
    }
}

/**
 * Parses a stock refill reply into Success or Rejected. Local data is patched before the waiter is
 * completed, so the dialog only closes after the menu already shows the new stock.
 */
internal fun LoginWebSocketService.handleStockRefillResult(json: JSONObject) {
    val clientRef = BonJSON.trimmedOrNil(json.value("client_ref"))
    // Only a JSON boolean true counts as success; a missing or non-boolean "ok" falls through to
    // Rejected.
    val outcome = if (json.value("ok") == true) {
        val itemId = BonJSON.intVal(json.value("item_id"))
        val targetItemId = BonJSON.intVal(json.value("target_item_id"))
        // targetItemId falls back to itemId when the reply gives no positive value; item_id 12
        // with target_item_id 0 yields targetItemId 12. source falls back to "menu_item" when
        // trimmedOrNil returns null.
        StockRefillOutcome.Success(
            itemId = itemId,
            targetItemId = if (targetItemId > 0) targetItemId else itemId,
            source = BonJSON.trimmedOrNil(json.value("source")) ?: "menu_item",
            stock = BonJSON.intVal(json.value("stock")),
            stockTotal = BonJSON.optInt(json.value("stock_total")),
            added = BonJSON.intVal(json.value("added")),
            soldOut = BonJSON.boolVal(json.value("sold_out")),
            duplicate = BonJSON.boolVal(json.value("duplicate")),
        )
    } else {
        // The message comes from "message", then "error", then the fixed German text, so the
        // dialog always has something to show.
        StockRefillOutcome.Rejected(
            code = BonJSON.trimmedOrNil(json.value("code")),
            message = BonJSON.trimmedOrNil(json.value("message"))
                ?: BonJSON.trimmedOrNil(json.value("error"))
                ?: "Auffüllen nicht möglich.",
        )
    }
    // After the local patch, a background menu refresh runs for the active user's event, or the
    // scanned user's, when its id is positive.
    if (outcome is StockRefillOutcome.Success) {
        applyStockRefill(outcome)
        (activeUser ?: scannedUser)?.eventId
            ?.takeIf { it > 0 }
            ?.let { refreshMenuInBackground(it) }
    }
    // A reply without client_ref still updates local data but wakes no one; a waiter that already
    // timed out is no longer in the map and is simply not found.
    if (clientRef != null) {
        pendingStockRefills.remove(clientRef)?.complete(outcome)
    }
}

internal fun LoginWebSocketService.failPendingStockRefills(message: String) {
    // Take a copy and clear the map before completing, so no waiter is resumed while its entry is
    // still listed. These count as NoAnswer, so the dialog keeps its clientRef and amount for a retry.
    val pending = pendingStockRefills.values.toList()
    pendingStockRefills.clear()
    pending.forEach { it.complete(StockRefillOutcome.NoAnswer(message)) }
}

/**
 * Rebuilds menu pages and stand items immutably, copying only the pages and lists that actually
 * changed, and bumps stockRevision once if anything was updated.
 */
private fun LoginWebSocketService.applyStockRefill(result: StockRefillOutcome.Success) {
    // Both ids are affected, with non-positive ones dropped and duplicates merged: itemId 12 with
    // target 30 gives {12, 30}, and 12 with 12 gives {12}.
    val itemIds = setOf(result.itemId, result.targetItemId).filter { it > 0 }.toSet()
    if (itemIds.isEmpty()) return
    // A duplicate reply adds nothing to the local counters, so a resent clientRef is never counted
    // twice; a negative "added" is clamped to 0.
    val delta = if (result.duplicate) 0 else maxOf(0, result.added)
    var changed = false

    menuData?.let { model ->
        var menuChanged = false
        val pages = model.pages.map { page ->
            var pageChanged = false
            val items = page.items.map { item ->
                val updated = applyStockRefillUpdate(itemIds, result, delta, item).let { mainUpdated ->
                    if (mainUpdated.variants.any { it.itemId in itemIds }) {
                        mainUpdated.copy(
                            variants = mainUpdated.variants.map {
                                applyStockRefillUpdate(itemIds, result, delta, it)
                            }
                        )
                    } else {
                        mainUpdated
                    }
                }
                // Keeping the original item whenever the update produced an equal value lets the
                // page, and in turn the menu, skip a copy.
                if (updated != item) {
                    pageChanged = true
                    updated
                } else {
                    item
                }
            }
            if (pageChanged) {
                menuChanged = true
                page.copy(items = items)
            } else {
                page
            }
        }
        if (menuChanged) {
            menuData = model.copy(pages = pages)
            changed = true
        }
    }

    // Replies from "dish_stock" leave stand items alone. Matching stand items grow stockAdded by
    // delta, capped at 9999, and take the server's stock through withStock.
    if (result.source != "dish_stock" && standItems.any { it.itemId in itemIds }) {
        standItems = standItems.map { item ->
            if (item.itemId in itemIds) {
                item.copy(
                    stockAdded = minOf(9_999, item.stockAdded + delta),
                ).withStock(result.stock)
            } else {
                item
            }
        }
        changed = true
    }

    // Incremented once per applied reply, however many items changed, and not at all when nothing
    // matched.
    if (changed) {
        stockRevision += 1
    }
}

/**
 * Returns the item unchanged unless its id is affected. Otherwise it takes the server's sold-out
 * flag and stock, and for stand items it also updates the added and sold counters.
 */
private fun applyStockRefillUpdate(
    itemIds: Set<Int>,
    result: StockRefillOutcome.Success,
    delta: Int,
    item: MenuItemModel,
): MenuItemModel {
    if (item.itemId !in itemIds) return item
    val soldOut = result.soldOut
    // A manual sold-out hold survives only while the server still reports sold out. Example:
    // manuallySoldOut true with soldOut false yields false.
    val clearedManualHold = if (soldOut) item.manuallySoldOut else false
    // Dish stock replies replace stock and, when given, stockTotal, and leave the stand counters
    // untouched.
    if (result.source == "dish_stock") {
        return item.copy(
            isSoldOut = soldOut,
            stockTotal = result.stockTotal ?: item.stockTotal,
            stock = result.stock,
            manuallySoldOut = clearedManualHold,
        )
    }
    val standStockAdded = if (item.isStandItem) {
        minOf(9_999, item.standStockAdded + delta)
    } else {
        item.standStockAdded
    }
    val standSold = if (item.isStandItem && standStockAdded > 0) {
        // Sold equals added minus the remaining stock, kept within 0..standStockAdded. With 50
        // added, stock 20 gives 30, stock 60 gives 0, and stock -5 is treated as 0, giving 50.
        minOf(standStockAdded, maxOf(0, standStockAdded - maxOf(0, result.stock)))
    } else {
        item.standSold
    }
    return item.copy(
        isSoldOut = soldOut,
        manuallySoldOut = clearedManualHold,
        stock = result.stock,
        standStockAdded = standStockAdded,
        standSold = standSold,
    )
}

/**
 * Pill-shaped "Auffüllen" action with no ripple indication. Each tap plays a light haptic and then
 * calls onClick.
 */
@Composable
fun StockRefillRowButton(onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.accentColor.copy(alpha = 0.14f))
            .clickable(
                interactionSource = interaction,
                indication = null,
            ) {
                Haptics.light()
                onClick()
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(name = "plus", size = 12.dp, tint = Color.accentColor)
        Text(
            text = "Auffüllen",
            style = AppFont.subheadline.weight(FontWeight.SemiBold),
            color = Color.accentColor,
            maxLines = 1,
        )
    }
}

/**
 * Full-screen modal for one refill. All state is remembered per item.itemId, so opening it for
 * another item starts again at amount 1 with a new clientRef.
 */
@Composable
fun StockRefillDialog(
    item: MenuItemModel,
    onClose: () -> Unit,
) {
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()
    var amount by remember(item.itemId) { mutableStateOf("1") }
    var sending by remember(item.itemId) { mutableStateOf(false) }
    var message by remember(item.itemId) { mutableStateOf<String?>(null) }
    var clientRef by remember(item.itemId) {
        // Identifies this refill attempt. It stays the same across NoAnswer retries and is
        // replaced only after a Rejected reply.
        mutableStateOf(UUID.randomUUID().toString().uppercase(Locale.ROOT))
    }
    // Set to the sent amount after NoAnswer. While it is set, the field, stepper and presets are
    // locked, so a retry repeats exactly the same amount under the same clientRef.
    var confirmedAdd by remember(item.itemId) { mutableStateOf<Int?>(null) }

    val fieldEnabled = !sending && confirmedAdd == null
    // Back is ignored while a request is in flight, so the dialog cannot vanish before its outcome
    // arrives.
    BackHandler { if (!sending) onClose() }

    // Null for empty or out-of-range text: "0" gives null and disables submit, while "250" gives
    // 250.
    val parsedAdd = amount.toIntOrNull()?.takeIf { it in 1..9999 }
    val canSubmit = parsedAdd != null && !sending
    val backInteraction = remember { MutableInteractionSource() }
    val card = RoundedCornerShape(22.dp)

    // Guards against double sends from the keyboard Done action and the button; sending is set
    // before the coroutine starts.
    fun submit() {
        val add = parsedAdd ?: return
        if (sending) return
        sending = true
        message = null
        scope.launch {
            val outcome = service.refillStock(item.itemId, add, clientRef)
            // Cleared before branching, so after Rejected or NoAnswer the user can submit again.
            sending = false
            when (outcome) {
                is StockRefillOutcome.Success -> {
                    Haptics.success()
                    onClose()
                }
                is StockRefillOutcome.Rejected -> {
                    Haptics.error()
                    message = outcome.message
                    // The server refused this request, so a retry is a new request with a fresh
                    // reference, and the amount is unlocked again.
                    clientRef = UUID.randomUUID().toString().uppercase(Locale.ROOT)
                    confirmedAdd = null
                }
                is StockRefillOutcome.NoAnswer -> {
                    Haptics.warning()
                    // The request may or may not have reached the server, so the amount stays
                    // locked and the clientRef is kept for the retry.
                    confirmedAdd = add
                    message = outcome.message +
                        " Die Menge bleibt dafür bei +$add."
                }
            }
        }
    }

    // Ignored while the amount is locked, and clamped into 1..9999: setAmount(0) gives "1".
    fun setAmount(value: Int) {
        if (confirmedAdd != null) return
        amount = value.coerceIn(1, 9999).toString()
        message = null
    }

    val stockLeft = item.stockLeft
    val stockTotal = item.stockTotal
    val stock = item.stock
    // Prefers "left of total" when both figures exist and otherwise shows plain stock; a negative
    // count is shown as 0.
    val subtitle = when {
        stockLeft != null && stockTotal != null ->
            "Aktuell noch ${maxOf(0, stockLeft)} von ${stockTotal}."
        stock != null -> "Aktuell noch ${maxOf(0, stock)} verfügbar."
        else -> "Wie viele Stück kommen dazu?"
    }
    val buttonLabel = when {
        sending -> "Wird aufgefüllt …"
        parsedAdd != null -> "+${parsedAdd} auffüllen"
        else -> "Auffüllen"
    }

    // The backdrop swallows taps so they don't reach the content below
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = backInteraction,
                indication = null,
            ) {}
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The scrollable column keeps the card reachable when the keyboard padding shrinks the
        // free space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .shadow(
                        elevation = 24.dp,
                        shape = card,
                        ambientColor = Color.Black.copy(alpha = 0.25f),
                        spotColor = Color.Black.copy(alpha = 0.25f),
                    )
                    .clip(card)
                    .background(Color.secondarySystemBackground)
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
            SymbolIcon(
                name = "shippingbox",
                size = 34.dp,
                tint = Color.accentColor,
            )
            Text(
                text = "${item.displayName} auffüllen",
                style = AppFont.title3.weight(FontWeight.Bold),
                color = Color.label,
                textAlign = TextAlign.Center,
            )
            Text(
                text = subtitle,
                style = AppFont.subheadline,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
            )

            // ± stepper around the numeric field
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled at 1; an empty or invalid field is treated as 1, so minus cannot go
                // below 1.
                StepperCircle(
                    symbol = "minus",
                    enabled = fieldEnabled && (parsedAdd ?: 1) > 1,
                ) {
                    setAmount((parsedAdd ?: 1) - 1)
                }
                Box(
                    modifier = Modifier
                        .widthIn(min = 110.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.tertiarySystemBackground)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicTextField(
                        value = amount,
                        onValueChange = { raw ->
                            if (confirmedAdd == null) {
                                // Keeps digits only and at most four of them, so typed values stay
                                // at 9999 or below; "0" is still possible and simply disables
                                // submit.
                                amount = raw.filter(Char::isDigit).take(4)
                                message = null
                            }
                        },
                        modifier = Modifier.widthIn(min = 80.dp),
                        enabled = fieldEnabled,
                        textStyle = AppFont.title2
                            .weight(FontWeight.Bold)
                            .copy(
                                color = Color.label,
                                textAlign = TextAlign.Center,
                            ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (canSubmit) submit() },
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.accentColor),
                    )
                }
                // An empty or invalid field counts as 0 here, so a single tap on plus yields 1.
                StepperCircle(
                    symbol = "plus",
                    enabled = fieldEnabled && (parsedAdd ?: 0) < 9999,
                ) {
                    setAmount((parsedAdd ?: 0) + 1)
                }
            }

            // Quick-add presets
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The preset equal to the current amount is highlighted, and it stays fully opaque
                // while locked so the retained amount remains visible.
                for (preset in StockRefillLimits.presets) {
                    val selected = parsedAdd == preset
                    val presetInteraction = remember { MutableInteractionSource() }
                    Text(
                        text = "+$preset",
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(
                                if (selected) Color.accentColor
                                else Color.tertiarySystemBackground
                            )
                            .alpha(if (fieldEnabled || selected) 1f else 0.45f)
                            .clickable(
                                enabled = fieldEnabled,
                                interactionSource = presetInteraction,
                                indication = null,
                            ) {
                                Haptics.selection()
                                setAmount(preset)
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (selected) Color.White else Color.label,
                        style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    )
                }
            }

            // Error message, if any
            message?.let { errorText ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon(
                        name = "exclamationmark.triangle.fill",
                        size = 13.dp,
                        tint = Color.systemOrange,
                    )
                    Text(
                        text = errorText,
                        style = AppFont.footnote.weight(FontWeight.SemiBold),
                        color = Color.systemOrange,
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only dims the button; the action below checks canSubmit again, so a tap on the
                // dimmed button does nothing.
                Box(
                    modifier = Modifier.alpha(if (canSubmit) 1f else 0.45f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    GateButton(
                        title = buttonLabel,
                        systemImage = if (sending) null else "plus.circle.fill",
                        style = GateButtonStyle.primary,
                        action = { if (canSubmit) submit() },
                    )
                }
                // Cancelling is ignored while sending, for the same reason as the back handler.
                GateButton(
                    title = "Abbrechen",
                    systemImage = null,
                    style = GateButtonStyle.quiet,
                    action = { if (!sending) onClose() },
                )
            }
        }
        }
    }
}

/**
 * Round 44 dp stepper button; when disabled it is dimmed and its click handler is turned off
 * together with the haptic.
 */
@Composable
private fun StepperCircle(
    symbol: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.tertiarySystemBackground)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
            ) {
                Haptics.selection()
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        SymbolIcon(name = symbol, size = 18.dp, tint = Color.label)
    }
}
