package ch.dranera.taporder

import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.net.URI
import org.json.JSONObject

fun LoginWebSocketService.applyPaymentSessionBroadcast(raw: JSONObject) {
    val orderId = LoginWebSocketService.numberInt(value(raw, "order_id")) ?: 0
    if (orderId <= 0) return
    val session = parsePaymentSession(raw)
    val index = orders.indexOfFirst { it.id == orderId }
    // An order that is not in the list is left alone, but paid quantities and the active payment
    // session are still updated.
    if (index >= 0) {
        orders = orders.toMutableList().also { list ->
            list[index] = list[index].copy(paymentSession = session)
        }
    }
    applyPaidQuantities(raw, orderId)
    if (paymentSessionOrderId == orderId) {
        paymentSession = session
    }
}

private fun Any?.intVal(): Int = when (this) {
    is Int -> this
    is Number -> this.toInt()
    is String -> this.toIntOrNull() ?: 0
    else -> 0
}

fun LoginWebSocketService.handleItemStatusChanged(json: JSONObject) {
    val status = PrepStatus.fromServerValue(string(json, "status"))
    val bulk = value(json, "bulk") == true
    val itemId = value(json, "order_item_id").intVal()
    val orderId = value(json, "order_id").intVal()
    when {
        // A bulk change needs a positive order id. Otherwise a positive item id updates one item,
        // and with neither the whole order list is reloaded.
        bulk && orderId > 0 -> applyOrderItemsStatusLocally(orderId, status)
        itemId > 0 -> applyItemStatusLocally(itemId, status)
        else -> reloadOrders()
    }
}

fun LoginWebSocketService.applyMenuMessage(parsed: LoginWebSocketService.ParsedMenuMessage) {
    val menu = parsed.menu
    if (menu == null) {
        menuLoadState = MenuLoadState.Failed(
            parsed.error?.ifEmpty { null } ?: "Speisekarte konnte nicht geladen werden."
        )
        return
    }
    menuData = menu
    menuLoadState = MenuLoadState.Loaded
    // Runs after menuData is replaced so recent stock changes are applied on top of the new menu.
    reapplyRecentStockChanges()
    if (parsed.hasEventSettings) {
        parsed.eventSettings?.let { applyEventSettings(it) }
    }
}

fun LoginWebSocketService.applyEventSettings(settings: EventSettingsModel) {
    // Captured before eventSettings is replaced so the switch of table tabs on or off can be
    // detected below.
    val wasTableTabsEnabled = tableTabsEnabled
    eventSettings = settings
    prefetchTwintQr(settings.twintQrPath)
    if (settings.tableTabsEnabled) {
        // Loads when tabs were just switched on, or when tables were never loaded while already
        // enabled.
        if (!wasTableTabsEnabled || eventTablesLoadState == TableListLoadState.Idle) {
            loadEventTables()
            loadOpenTables()
        }
    } else if (wasTableTabsEnabled) {
        openTables = emptyList()
        openTablesLoadState = TableListLoadState.Idle
        eventTablesLoadState = TableListLoadState.Idle
        tablePaymentLock = null
    }
    if (settings.hasCard) {
        StripeTapToPayService.shared.prewarmConnectionIfNeeded()
    }
    settings.appStockRefillAllowed?.let { appStockRefillAllowed = it }
    settings.sidebarMessagesEnabled?.let { sidebarMessagesEnabled = it }
    settings.sidebarSupportEnabled?.let { sidebarSupportEnabled = it }
    settings.chatRoomsEnabled?.let { newEnabled ->
        if (newEnabled != chatRoomsEnabled) {
            chatRoomsEnabled = newEnabled
            if (!newEnabled) incomingRoomMessage = null
            loadChatRooms()
        }
    }
    settings.roleInfoTexts?.let { texts ->
        val role = (activeUser?.role ?: scannedUser?.role)?.trim().orEmpty()
        roleInfoText = resolveRoleInfo(texts, role)?.ifEmpty { null }
    }
}

fun LoginWebSocketService.handleSettingsChanged(json: JSONObject) {
    // Captured before the settings dict is synced so the table reload at the end runs only when
    // tabs were on both before and after this message.
    val wasTableTabsEnabled = tableTabsEnabled
    dict(json, "event_settings")?.let { settingsDict ->
        syncLoginWalletFlags(settingsDict)
        syncLoginTableTabsFlag(settingsDict)
        LoginWebSocketService.numberBool(value(settingsDict, "unpaid_handover_notice"))?.let { unpaidHandoverNotice = it }
        LoginWebSocketService.numberBool(value(settingsDict, "app_stock_refill_allowed"))?.let { appStockRefillAllowed = it }
        // A dict carrying payment_methods is treated as a full settings payload. Without it, only
        // the individual keys present are applied.
        if (settingsDict.has("payment_methods")) {
            applyEventSettings(LoginWebSocketService.parseEventSettings(settingsDict))
        } else {
            (value(settingsDict, "sidebar_messages_enabled") as? Boolean)
                ?.let { sidebarMessagesEnabled = it }
            (value(settingsDict, "sidebar_support_enabled") as? Boolean)
                ?.let { sidebarSupportEnabled = it }
            (value(settingsDict, "chat_rooms_enabled") as? Boolean)?.let { newEnabled ->
                if (newEnabled != chatRoomsEnabled) {
                    chatRoomsEnabled = newEnabled
                    if (!newEnabled) incomingRoomMessage = null
                    loadChatRooms()
                }
            }
            LoginWebSocketService.parseOutputDepositSettings(settingsDict)?.let {
                outputDepositSettings = it
            }
        }
    }
    if (LoginWebSocketService.settingsKeysAffectMenu(value(json, "keys"))) {
        // The active user's event takes precedence over the scanned user's. Without either, no
        // refresh happens.
        val eventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
        if (eventId > 0) refreshMenuInBackground(eventId)
    }
    if (LoginWebSocketService.settingsKeysAffectTables(value(json, "keys"), value(json, "reason"))) {
        if (tableTabsEnabled && wasTableTabsEnabled) {
            loadEventTables()
            loadOpenTables()
        }
    }
}

fun LoginWebSocketService.handleMenuData(json: JSONObject) {
    applyMenuMessage(LoginWebSocketService.parseMenuMessage(json))
}

fun LoginWebSocketService.Companion.parseMenuMessage(json: JSONObject): LoginWebSocketService.ParsedMenuMessage {
    if (value(json, "ok") != true) {
        val error = string(json, "error")?.trim()
        return LoginWebSocketService.ParsedMenuMessage(menu = null, error = error)
    }
    val menuDict = dict(json, "menu") ?: run {
        val error = string(json, "error")?.trim()
        return LoginWebSocketService.ParsedMenuMessage(menu = null, error = error)
    }

    val pages = dicts(array(menuDict, "pages")).map { pageDict ->
        val items = dicts(array(pageDict, "items")).map { itemDict -> parseItem(itemDict) }
        MenuPageModel(
            id = value(pageDict, "id").intValue(),
            name = string(pageDict, "name").orEmpty(),
            color = string(pageDict, "color"),
            bgColor = string(pageDict, "bg_color"),
            sectionColor = string(pageDict, "section_color"),
            items = items,
            gridColumns = StandGridLimits.columns(value(pageDict, "grid_columns")),
            gridRows = StandGridLimits.rows(value(pageDict, "grid_rows"))
        )
    }

    val dishwareEnabled = value(menuDict, "dishware_enabled").boolValue()
    val dishware = dicts(array(menuDict, "dishware")).map { dw ->
        DishwareItem(
            id = value(dw, "id").intValue(),
            name = string(dw, "name").orEmpty(),
            orderPoint = value(dw, "order_point").intOrNil(),
            hasExtraCost = value(dw, "has_extra_cost").boolValue(),
            extraCost = value(dw, "extra_cost").doubleValue(),
            minQty = value(dw, "min_qty").intValue(),
            maxQty = value(dw, "max_qty").intValue()
        )
    }

    val menu = MenuDataModel(
        id = value(menuDict, "id").intValue(),
        name = string(menuDict, "name").orEmpty(),
        gridColumns = value(menuDict, "grid_columns").intValue().coerceAtLeast(1),
        gridRows = value(menuDict, "grid_rows").intValue().coerceAtLeast(1),
        primaryColor = string(menuDict, "primary_color"),
        pages = pages,
        dishwareEnabled = dishwareEnabled,
        dishware = dishware,
        layoutKey = value(menuDict, "layout_key").trimmedOrNil(),
        roleKey = value(menuDict, "role_key").trimmedOrNil(),
        roleFiltered = value(menuDict, "role_filtered").boolValue(),
        depositTypes = DepositTypeModel.parseList(value(menuDict, "deposit_types"))
    )

    val parsed = LoginWebSocketService.ParsedMenuMessage(menu, null)
    dict(json, "event_settings")?.let { eventSettingsDict ->
        parsed.hasEventSettings = true
        parsed.eventSettings = LoginWebSocketService.parseEventSettings(eventSettingsDict)
    }
    return parsed
}

/**
 * Numbers are truncated (12.9 → 12), and a string like "12.5" does not parse, so it gives 0.
 */
private fun Any?.intValue(): Int = when (this) {
    is Int -> this
    is Number -> toInt()
    is String -> toIntOrNull() ?: 0
    else -> 0
}

private fun Any?.doubleValue(): Double = when (this) {
    is Double -> this
    is Number -> toDouble()
    is String -> toDoubleOrNull() ?: 0.0
    else -> 0.0
}

/**
 * Strings count as true only for "1" or any casing of "true", so "yes" is false. Numbers are
 * truncated first: 0.5 is false, 2.5 is true.
 */
private fun Any?.boolValue(): Boolean = when (this) {
    is Boolean -> this
    is Int -> this != 0
    is Number -> toInt() != 0
    is String -> this == "1" || this.lowercase() == "true"
    else -> false
}

private fun Any?.trimmedOrNil(): String? {
    val s = this as? String ?: return null
    val t = s.trim()
    return t.ifEmpty { null }
}

/**
 * Unlike intValue, strings give null here, not a number.
 */
private fun Any?.intOrNil(): Int? = (this as? Number)?.toInt()

private fun Any?.optIdValue(): Int? {
    // A missing, null or non-positive id yields null.
    if (this == null || this == JSONObject.NULL) return null
    val i = this.intValue()
    return if (i > 0) i else null
}

// Only https image URLs are accepted; unparsable URLs yield null.
private fun Any?.imageURLValue(): String? {
    val s = trimmedOrNil() ?: return null
    val scheme = try {
        URI(s).scheme
    } catch (e: Exception) {
        null
    }
    return if (scheme?.lowercase() == "https") s else null
}
