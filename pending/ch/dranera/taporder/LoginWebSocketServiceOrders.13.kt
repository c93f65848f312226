package ch.dranera.taporder

import ch.dranera.taporder.core.anyList
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import org.json.JSONObject

/**
 * Variants are parsed one level deep: each gets an empty variant list. Variants have no
 * stock_total/sold/left, manually_sold_out or multi_select fields, so those stay at the model
 * defaults.
 */
private fun parseMenuMessageParseItem(obj: JSONObject): MenuItemModel {
    // Varianten zuerst parsen, danach das Basis-Item mit diesen Varianten
    val variants = obj.array("variants").dicts().map { v ->
        MenuItemModel(
            itemId = parseMenuMessageIntValue(v.value("item_id")),
            itemName = v.string("name") ?: "",
            itemPrice = parseMenuMessageDoubleValue(v.value("price")),
            itemImagePath = v.string("image_path"),
            itemColor = v.string("color"),
            itemBgColor = v.string("bg_color"),
            itemCustomLabel = v.string("custom_label"),
            itemNumber = v.string("item_number"),
            gridPosition = parseMenuMessageIntValue(v.value("grid_position")),
            isSoldOut = parseMenuMessageBoolValue(v.value("sold_out")),
            variants = emptyList(),
            description = parseMenuMessageTrimmedOrNil(v.value("description")),
            allergens = parseMenuMessageTrimmedOrNil(v.value("allergens")),
            stock = parseMenuMessageIntOrNil(v.value("stock")),
            minAge16 = parseMenuMessageBoolValue(v.value("min_age_16")),
            minAge18 = parseMenuMessageBoolValue(v.value("min_age_18")),
            isVegan = parseMenuMessageBoolValue(v.value("is_vegan")),
            isVegetarian = parseMenuMessageBoolValue(v.value("is_vegetarian")),
            depositTypeId = parseMenuMessageOptIdValue(v.value("deposit_type_id")),
            // Negative Pfand-Werte werden auf 0 geclampt.
            depositQty = maxOf(0, parseMenuMessageIntValue(v.value("deposit_qty"))),
            depositAmount = maxOf(0.0, parseMenuMessageDoubleValue(v.value("deposit_amount"))),
            depositName = parseMenuMessageTrimmedOrNil(v.value("deposit_name")),
            imageUrl = parseMenuMessageImageURLValue(v.value("image_url")),
        )
    }
    // Deposit quantity and amount are clamped at 0 here as well, so a negative server value
    // becomes 0 on both item and variants.
    return MenuItemModel(
        itemId = parseMenuMessageIntValue(obj.value("item_id")),
        itemName = obj.string("name") ?: "",
        itemPrice = parseMenuMessageDoubleValue(obj.value("price")),
        itemImagePath = obj.string("image_path"),
        itemColor = obj.string("color"),
        itemBgColor = obj.string("bg_color"),
        itemCustomLabel = obj.string("custom_label"),
        itemNumber = obj.string("item_number"),
        gridPosition = parseMenuMessageIntValue(obj.value("grid_position")),
        isSoldOut = parseMenuMessageBoolValue(obj.value("sold_out")),
        stockTotal = parseMenuMessageIntOrNil(obj.value("stock_total")),
        stockSold = parseMenuMessageIntOrNil(obj.value("stock_sold")),
        stockLeft = parseMenuMessageIntOrNil(obj.value("stock_left")),
        manuallySoldOut = parseMenuMessageBoolValue(obj.value("manually_sold_out")),
        variants = variants,
        description = parseMenuMessageTrimmedOrNil(obj.value("description")),
        allergens = parseMenuMessageTrimmedOrNil(obj.value("allergens")),
        stock = parseMenuMessageIntOrNil(obj.value("stock")),
        minAge16 = parseMenuMessageBoolValue(obj.value("min_age_16")),
        minAge18 = parseMenuMessageBoolValue(obj.value("min_age_18")),
        isVegan = parseMenuMessageBoolValue(obj.value("is_vegan")),
        isVegetarian = parseMenuMessageBoolValue(obj.value("is_vegetarian")),
        multiSelect = parseMenuMessageBoolValue(obj.value("multi_select")),
        depositTypeId = parseMenuMessageOptIdValue(obj.value("deposit_type_id")),
        depositQty = maxOf(0, parseMenuMessageIntValue(obj.value("deposit_qty"))),
        depositAmount = maxOf(0.0, parseMenuMessageDoubleValue(obj.value("deposit_amount"))),
        depositName = parseMenuMessageTrimmedOrNil(obj.value("deposit_name")),
        imageUrl = parseMenuMessageImageURLValue(obj.value("image_url")),
        // Stand-Felder gibt es nur auf dem Item, nicht auf den Varianten.
        isStandItem = parseMenuMessageBoolValue(obj.value("stand_item")),
        standStockAdded = maxOf(0, parseMenuMessageIntValue(obj.value("stand_stock_added"))),
        standSold = maxOf(0, parseMenuMessageIntValue(obj.value("stand_sold"))),
    )
}
/**
 * Treats true, any nonzero number, "1" or case-insensitive "true" as true. The string is not
 * trimmed. Everything else, including null, is false. Numbers are truncated first, so 0.5 is
 * false.
 */
private fun parseEventSettingsBoolValue(o: Any?): Boolean {
    return when (o) {
        is Boolean -> o
        is Int -> o != 0
        is Number -> o.toInt() != 0
        is String -> o == "1" || o.lowercase() == "true"
        else -> false
    }
}
fun LoginWebSocketService.Companion.parseEventSettings(settingsDict: JSONObject): EventSettingsModel {
    // Non-string entries in payment_methods are dropped.
    val methods = settingsDict.array("payment_methods").anyList().mapNotNull { it as? String }
    val twintQr = settingsDict.string("twint_qr_path")

    // Der Wert kann als Bool, Zahl oder String ankommen; der camelCase-Key
    // dient als Fallback.
    val raw = settingsDict.value("wertkarte_confirm_photo") ?: settingsDict.value("wertkarteConfirmPhoto")
    // Looser than parseEventSettingsBoolValue: strings are trimmed and "yes"/"on" also count as
    // true. Numbers are truncated, so 0.9 counts as false.
    val wertkarteConfirmPhoto = when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> raw.trim().lowercase() in listOf("1", "true", "yes", "on")
        else -> false
    }

    // Bon-Typen werden nur bei aktivem Master-Schalter geparst.
    val bonsEnabled = parseEventSettingsBoolValue(settingsDict.value("bons_enabled"))
    val bonDicts = settingsDict.array("bons").dicts()
    // The bons array is ignored while the master switch is off. Entries that BonTypeModel.parse
    // rejects are dropped.
    val bons = if (bonsEnabled) bonDicts.mapNotNull { BonTypeModel.parse(it) } else emptyList()

    // For cashBlocked, strings may use a comma decimal separator, so "2,50" becomes 2.5. Entries
    // that cannot be read as a number are dropped.
    val settings = EventSettingsModel(
        paymentMethods = methods,
        twintQrPath = twintQr,
        wertkarteConfirmPhoto = wertkarteConfirmPhoto,
        cashBlocked = settingsDict.array("cash_blocked_denominations").anyList().mapNotNull {
            (it as? Double) ?: (it as? Number)?.toDouble() ?: (it as? String)?.replace(",", ".")?.toDoubleOrNull()
        },
        paymentLimits = run {
            // Method keys are lowercased. If two keys differ only in case, the one iterated last
            // wins.
            val out = mutableMapOf<String, EventSettingsModel.PaymentLimit>()
            val plObj = settingsDict.dict("payment_limits")
            if (plObj != null) {
                for (key in plObj.keys()) {
                    val methodObj = plObj.dict(key) ?: continue
                    // Only JSON numbers count. A string such as "5" gives null here.
                    val min = (methodObj.value("min") as? Number)?.toDouble()
                    val max = (methodObj.value("max") as? Number)?.toDouble()
                    // A method with neither bound is left out of the map entirely.
                    if (min != null || max != null) {
                        out[key.lowercase()] = EventSettingsModel.PaymentLimit(min, max)
                    }
                }
            }
            out
        },
        twintConfirmDelaySec = run {
            // Missing or unparseable values default to 10. A string like "12.5" fails toIntOrNull
            // and also gives 10. The result is clamped to 0..120, so 300 becomes 120 and -5
            // becomes 0.
            val n = (settingsDict.value("twint_confirm_delay_sec") as? Int)
                ?: (settingsDict.value("twint_confirm_delay_sec") as? Number)?.toInt()
                ?: (settingsDict.value("twint_confirm_delay_sec") as? String)?.toIntOrNull()
                ?: 10
            maxOf(0, minOf(120, n))
        },
        // Abholnummern-Bereich; fehlt der Block, bleiben min/max null.
        pickupRefMin = settingsDict.dict("pickup_numbers")?.let { parseEventSettingsPickupInt(it.value("min")) },
        pickupRefMax = settingsDict.dict("pickup_numbers")?.let { parseEventSettingsPickupInt(it.value("max")) },
        pickupLiveCheck = settingsDict.dict("pickup_numbers")
            ?.let { parseEventSettingsBoolValue(it.value("live_check")) } ?: false,
        bonsEnabled = bonsEnabled,
        bons = bons,
    )

    // Sidebar-Flags nur uebernehmen, wenn der Key einen Bool-Wert liefert.
    numberBool(settingsDict.value("sidebar_messages_enabled"))?.let {
        settings.sidebarMessagesEnabled = it
    }
    numberBool(settingsDict.value("sidebar_support_enabled"))?.let {
        settings.sidebarSupportEnabled = it
    }
    // Chat-Raeume-Freigabe: fehlt der Key → null → Modell-Default bleibt.
    numberBool(settingsDict.value("chat_rooms_enabled"))?.let {
        settings.chatRoomsEnabled = it
    }
    // Custom Role Info-Texte aus event_settings
    settingsDict.dict("role_info_texts")?.let { obj ->
        val texts = mutableMapOf<String, String>()
        // Non-string values are skipped. When the block is present, the map replaces the previous
        // value even if it ends up empty.
        for (key in obj.keys()) {
            val v = obj.value(key)
            if (v is String) texts[key] = v
        }
        settings.roleInfoTexts = texts
    }
    // Mindest-App-Build, nie negativ.
    settings.minAppBuild = maxOf(
        0, handshakeInt(settingsDict.value("min_app_build"))
    )
    // numberBool: der Wert kann auch als 1/0 kommen; fehlt der Key → null.
    settings.appStockRefillAllowed = numberBool(settingsDict.value("app_stock_refill_allowed"))
    // App-Hinweise: snake_case-Key zuerst, camelCase als Fallback.
    settings.appHints = AppHintsModel.parse(
        settingsDict.dict("app_hints") ?: settingsDict.dict("appHints")
    )
    // Getraenke-Depot
    settings.depositEnabled = parseEventSettingsBoolValue(settingsDict.value("deposit_enabled"))
    // Normalisieren: Whitelist + trim + lowercase + dedupe. Bei Pfand aus
    // bleibt die Liste leer.
    settings.depositRefundMethods = if (settings.depositEnabled) {
        // Input order is kept and duplicates after normalization are dropped. For example ["
        // Cash", "cash", "iban"] becomes ["cash"].
        val normalizedMethods = listOf("cash", "wallet", "bon", "card")
        val seen = mutableSetOf<String>()
        settingsDict.array("deposit_refund_methods").anyList().mapNotNull { raw ->
            val method = (raw as? String ?: return@mapNotNull null).trim().lowercase()
            if (method in normalizedMethods && seen.add(method)) method else null
        }
    } else {
        emptyList()
    }
    // Nur bei aktivem Pfand.
    settings.depositBarEnabled = settings.depositEnabled &&
        parseEventSettingsBoolValue(settingsDict.value("deposit_bar_enabled"))
    // Gebuehr-Hinweis fuer Karten-Rueckgaben: kein Default setzen; fehlt der
    // Wert oder ist er leer, bleibt der Modell-Default stehen.
    (settingsDict.value("deposit_card_fee_note") as? String)?.trim()?.let {
        if (it.isNotEmpty()) settings.depositCardFeeNote = it
    }
    // Nur bei aktivem Pfand, sonst aus.
    settings.depositShowOpenInApp = settings.depositEnabled &&
        parseEventSettingsBoolValue(settingsDict.value("deposit_show_open_in_app"))
    // Fehlt der Key, bleibt's false.
    settings.depositAllowOverReturn = settings.depositEnabled &&
        parseEventSettingsBoolValue(settingsDict.value("deposit_allow_over_return"))
    // Rollen fuer Karten-Rueckgaben; nur bei aktivem Pfand befuellt.
    settings.depositCardRefundRoles = if (settings.depositEnabled) {
        settingsDict.array("deposit_card_refund_roles").anyList().mapNotNull {
            BonJSON.trimmedOrNil(it)
        }
    } else {
        emptyList()
    }
    // Aufladekarte: neuer Key zuerst, alter Key als Fallback; unbekannte
    // Werte werden zu "off".
    val walletMode = (settingsDict.value("wallet_mode") ?: settingsDict.value("wertkarte_mode")) as? String ?: ""
    // The mode is trimmed and lowercased before the check, so " TAO " becomes "tao". The legacy
    // key is only consulted when wallet_mode is null. A wallet_mode that is present but not a
    // string therefore yields "off".
    settings.walletMode = if (walletMode.trim().lowercase() in listOf("tao", "extern", "off")) walletMode.trim().lowercase() else "off"
    // Wallet fields are only written in "tao" mode. In "extern" or "off" they keep the model
    // defaults.
    if (settings.walletMode == "tao") {
        // Presets of 0.001 or less are dropped, which removes zero and negative amounts.
        settings.walletTopupPresets = settingsDict.array("wallet_topup_presets").anyList().mapNotNull { BonJSON.optDouble(it) }.filter { it > 0.001 }
        settings.walletTopupMin = BonJSON.optDouble(settingsDict.value("wallet_topup_min"))
        settings.walletTopupMax = BonJSON.optDouble(settingsDict.value("wallet_topup_max"))
        settings.walletBalanceMax = BonJSON.optDouble(settingsDict.value("wallet_balance_max"))
        settings.walletTopupAllowed = parseEventSettingsBoolValue(settingsDict.value("wallet_topup_allowed"))
        settings.walletRedeemAllowed = parseEventSettingsBoolValue(settingsDict.value("wallet_redeem_allowed"))
        settings.walletExpiryText = ((settingsDict.value("wallet_expiry_text") as? String) ?: "").trim()
        settings.walletRequireName = parseEventSettingsBoolValue(settingsDict.value("wallet_require_name"))
        settings.walletRequireEmail = parseEventSettingsBoolValue(settingsDict.value("wallet_require_email"))
    }
    // Tisch-Tabs: fehlt der Key → false.
    settings.tableTabsEnabled = parseEventSettingsBoolValue(settingsDict.value("table_tabs_enabled"))
    return settings
}
