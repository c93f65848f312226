package ch.dranera.taporder

import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

class LoginWebSocketService {
    private var awaitingPongSince = 0L
    private var pendingBonQuoteRef: String? = null
    private var reloadAfterReauth = false
    private var expectedNewOrderIds: MutableSet<Int> = mutableSetOf()
    private val pendingStockRefills: MutableMap<String, CompletableDeferred<StockRefillOutcome>> = mutableMapOf()
    /** Offene Zahlungsstatus-Prüfungen; schlagen bei einem Fehler zu order_payment_status fehl. */
    private val pendingPaymentStatusChecks: MutableMap<String, CompletableDeferred<Boolean>> = mutableMapOf()

    /**
     * Entry point for every decoded socket message. A null object or one without a string "type"
     * is dropped silently. Within this method the branches run in order, and several of them
     * return early.
     */
    internal fun handleIncomingMessage(json: JSONObject?) {
        if (json == null) return
        val type = json.string("type") ?: return
        if (type == "welcome") {
            markSocketConnectedIfNeeded()
            return
        }
        // Session-loss detection runs for every message except login_result, before any error
        // routing below. This happens even for non-error types, so a push carrying the code or one
        // of these German phrases still triggers reauthentication.
        if (type != "login_result") {
            // A field that is absent contributes an empty string, so with neither field present
            // the text is a single space and both phrase checks fail.
            val sessionError = json.string("error").orEmpty() + " " + json.string("message").orEmpty()
            if (json.string("code") == "NOT_AUTHENTICATED" || sessionError.contains("Kein angemeldeter") || sessionError.contains("Nicht angemeldet")) {
                // Reauthentication is attempted whatever the message is for. Only menu and
                // room-plan errors stop here; any other message continues to its normal handling.
                val canReauth = reauthenticateIfNeeded()
                if (type == "error" && json.string("for").orEmpty() == "load_menu") {
                    // When reauthentication is possible, the failure is not shown. The
                    // reloadAfterReauth flag marks that data must be fetched again once login
                    // succeeds.
                    if (canReauth) { reloadAfterReauth = true; return }
                    // A menu that was already loaded stays visible. The failed state is set only
                    // while loading or when nothing has been loaded.
                    if (menuLoadState == MenuLoadState.Loading || menuData == null) menuLoadState = MenuLoadState.Failed("Nicht angemeldet - Speisekarte konnte nicht geladen werden.")
                    return
                }
                if (type == "error" && json.string("for").orEmpty() == "load_room_plan") {
                    if (canReauth) { reloadAfterReauth = true; return }
                    if (roomPlanLoadState == RoomPlanLoadState.Loading || roomPlan == null) roomPlanLoadState = RoomPlanLoadState.Failed("Nicht angemeldet - Raumplan konnte nicht geladen werden.")
                    return
                }
            }
        }
        if (type == "login_result") { handleLoginResult(json); return }
        // A bon-quote error is applied only while a quote is loading. Otherwise it is swallowed,
        // so a late error never overrides a finished result.
        if (type == "error" && json.string("for") == "bon_quote") {
            if (bonQuoteState is BonQuoteState.Loading) {
                val code = BonJSON.trimmedOrNil(json.value("code"))
                val message = BonJSON.trimmedOrNil(json.value("message")) ?: BonJSON.trimmedOrNil(json.value("error"))
                pendingBonQuoteRef = null
                bonQuoteState = BonQuoteState.Failed(code = code, message = message ?: "Bon-Prüfung wurde vom Server abgewiesen.")
            }
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "deposit_return" || it == "deposit_return_cancel" || it == "list_deposit_returns" }) {
            handleDepositRequestError(json, json.string("for").orEmpty())
            return
        }
        // Fehler der Wallet-Anfragen.
        if (type == "error" && json.string("for").orEmpty().startsWith("wallet_")) {
            handleWalletRequestError(json, json.string("for").orEmpty())
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "mark_paid_table" || it == "payment_claim_table" || it == "load_event_tables" || it == "list_open_tables" }) {
            handleTableRequestError(json, json.string("for").orEmpty())
            return
        }
        if (type == "error" && json.string("for").orEmpty().startsWith("stand_")) {
            handleStandRequestError(json, json.string("for").orEmpty())
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "send_order_question" || it == "answer_order_question" || it == "list_order_questions" || it == "mark_order_questions_read" || it == "close_order_thread" || it == "reopen_order_thread" || it == "send_order_thread_message" }) {
            handleOrderQuestionRequestError(json, json.string("for").orEmpty())
            return
        }
        // Ein Server, der den Nachrichtentyp nicht kennt, antwortet mit einem Fehler ohne "for".
        val isLegacyError = type == "error" && json.value("for") == null &&
            (json.string("error").orEmpty()).startsWith("Unbekannter Nachrichtentyp")
        // A legacy error carries no "for" field, so it cannot be matched to a request. It
        // therefore fails every pending payment-status check and every pending stock refill at
        // once. Processing continues afterwards, so the fallbacks below still get this message.
        if (pendingPaymentStatusChecks.isNotEmpty() &&
            (isLegacyError || (type == "error" && json.string("for") == "order_payment_status"))
        ) {
            failPendingPaymentStatusChecks()
        }
        // The refill failure text is taken from "error", then "message", then a fixed default. For
        // a legacy error it always uses the unsupported-feature text.
        if (pendingStockRefills.isNotEmpty() && (isLegacyError || (type == "error" && json.string("for") == "stock_refill"))) {
            failPendingStockRefills(
                if (isLegacyError) "Der Server kennt das Auffüllen noch nicht."
                else json.string("error") ?: json.string("message") ?: "Auffüllen nicht möglich.",
            )
        }
        // The fallbacks are tried in this order. The first one that reports it took over the
        // failed request ends processing, and later fallbacks never see the message.
        if (isLegacyError && fallbackOrderThreadMessageToLegacy()) return
        if (isLegacyError && fallbackOrderThreadStateChangeToLegacy()) return
        if (isLegacyError && fallbackOrderQuestionToDirectMessage()) return
        // A legacy error also ends a loading item-detail request. It does not return, but "error"
        // has no branch in the dispatch below, so nothing further happens.
        if (isLegacyError && itemPrepDetailState is ItemPrepDetailState.Loading) {
            itemPrepDetailState = ItemPrepDetailState.Failed(
                itemId = (itemPrepDetailState as ItemPrepDetailState.Loading).itemId,
                message = "Details sind mit diesem Server noch nicht verfügbar.",
            )
        }
        // Detail-Fehler bilden den Loading-Zustand auf einen klaren Fehler-Zustand ab.
        if (type == "error" && json.string("for") == "load_item_prep_detail") {
            // Without a pending load the detail error is ignored, yet it still returns here.
            val loading = itemPrepDetailState as? ItemPrepDetailState.Loading
            if (loading != null) {
                val message = BonJSON.trimmedOrNil(json.value("message"))
                    ?: "Details sind mit diesem Server noch nicht verfügbar."
                itemPrepDetailState = ItemPrepDetailState.Failed(itemId = loading.itemId, message = message)
            }
            return
        }
        if (type == "error" && json.string("for").orEmpty().let { it == "list_chat_rooms" || it == "list_room_messages" || it == "send_room_message" || it == "mark_room_read" }) {
            handleChatRoomRequestError(json, json.string("for").orEmpty())
            return
        }
        // Types not listed here, including any "error" not routed above, are ignored.
        when (type) {
            "force_logout" -> handleForceLogout(json)
            "login_requires_name" -> handleLoginRequiresName(json)
            "login_requires_name_confirm" -> handleLoginRequiresNameConfirm(json)
            "orders_list" -> handleOrdersList(json)
            "order_result" -> handleOrderResult(json)
            "cancel_order_result" -> handleCancelOrderResult(json)
            "storno_order_result" -> handleStornoOrderResult(json)
            "update_order_items_result" -> handleUpdateOrderItemsResult(json)
            "order_updated" -> reloadOrders()
            "mark_paid_result" -> handleMarkPaidResult(json)
            "pickup_number_result" -> handlePickupNumberResult(json)
            "payment_claim_result" -> handlePaymentClaimResult(json)
            "payment_claim_table_result" -> handlePaymentClaimTableResult(json)
            "payment_claim_released" -> handlePaymentClaimReleased(json)
            "order_payment_status_result" -> handleOrderPaymentStatusResult(json)
            "new_order" -> {
                val orderId = BonJSON.intVal(json.value("order_id"))
                // Only positive ids are remembered as expected new orders. The reload runs either
                // way.
                if (orderId > 0) expectedNewOrderIds.add(orderId)
                reloadOrders()
            }
            "bons_changed" -> handleBonsChanged(json)
            "bon_quote_result" -> handleBonQuoteResult(json)
            "settings_changed" -> handleSettingsChanged(json)
            "menu_changed" -> {
                // The reason is compared trimmed and lower-cased. A change marked "settings" does
                // no menu, stand-item or stand-layout refresh here.
                val reason = json.string("reason")?.trim()?.lowercase()
                if (reason == "settings") return
                // The active user's event wins over the scanned user's event. A value of 0 means
                // no event, and the menu refresh is skipped.
                val eventId = activeUser?.eventId ?: scannedUser?.eventId ?: 0
                if (eventId > 0) refreshMenuInBackground(eventId)
                // Stand items are reloaded only if they were requested before, meaning the state
                // is not Idle.
                if (json.string("reason")?.trim()?.lowercase() == "stand" && standItemsLoadState != StandListLoadState.Idle) loadStandItems()
                // The stand layout is not reloaded while a layout command is still working.
                if (json.string("reason")?.trim()?.lowercase() == "stand" && standLayoutState != StandListLoadState.Idle && !standLayoutCommandState.isWorking) loadStandLayout()
            }
            "menu_data" -> handleMenuData(json)
            "item_prep_detail" -> handleItemPrepDetail(json)
            "item_status_changed" -> handleItemStatusChanged(json)
            "stand_items" -> handleStandItems(json)
            "stand_layout" -> handleStandLayout(json)
            "stand_page_save_result" -> handleStandLayoutResult(json, StandLayoutAction.pageSave)
            "stand_page_delete_result" -> handleStandLayoutResult(json, StandLayoutAction.pageDelete)
            "stand_pages_reorder_result" -> handleStandLayoutResult(json, StandLayoutAction.pagesReorder)
            "stand_item_place_result" -> handleStandLayoutResult(json, StandLayoutAction.itemPlace)
            "stand_item_unplace_result" -> handleStandLayoutResult(json, StandLayoutAction.itemUnplace)
            "stand_item_save_result" -> handleStandCommandResult(json, StandCommandKind.save)
            "stand_item_visibility_result" -> handleStandCommandResult(json, StandCommandKind.visibility)
            "stand_item_stock_result" -> handleStandCommandResult(json, StandCommandKind.stock)
            "stock_changed" -> handleStockChanged(json)
            "stock_refill_result" -> handleStockRefillResult(json)
            "stock_holds" -> {
                // The store gets this service assigned before it handles the payload.
                StockHoldStore.shared.service = this
                val shared = StockHoldStore.shared
                shared.handle(json, activeUser?.eventId ?: scannedUser?.eventId ?: 0)
            }
            "room_plan_data" -> handleRoomPlanData(json)
            "order_created" -> handleOrderCreatedBroadcast(json)
            "order_stornoed" -> handleOrderStornoed(json)
            "order_cancelled" -> handleOrderCancelled(json)
            "order_paid" -> handleOrderPaidBroadcast(json)
            "payment_session_changed" -> json.dict("session")?.let { applyPaymentSessionBroadcast(it) }
            "item_prep_stats" -> handleItemPrepStats(json)
            "online_users" -> handleOnlineUsers(json)
            "open_tables" -> handleOpenTables(json)
            "open_tables_changed" -> handleOpenTablesChanged(json)
            "payment_progress_result" -> handlePaymentProgressResult(json)
            "payment_takeover_result" -> handlePaymentTakeoverResult(json)
            "payment_takeover_dismissed" -> handlePaymentTakeoverDismissed(json)
            "mark_paid_table_result" -> handleMarkPaidTableResult(json)
            "event_tables_data" -> handleEventTablesData(json)
            "shift_members" -> handleShiftMembers(json)
            "chat_partners" -> handleChatPartners(json)
            "chat_messages" -> handleChatMessages(json)
            "direct_message" -> handleDirectMessage(json)
            "support_message_sent" -> handleSupportMessageSent(json)
            "support_messages" -> handleSupportMessages(json)
            "chat_rooms" -> handleChatRooms(json)
            "room_messages" -> handleRoomMessages(json)
            "room_message" -> handleRoomMessage(json)
            "send_room_message_result" -> handleSendRoomMessageResult(json)
            "room_message_deleted" -> handleRoomMessageDeleted(json)
            "mark_room_read_result", "mark_order_questions_read_result", "ack_app_hint_result" -> Unit
            "chat_rooms_changed" -> loadChatRooms()
            "order_question" -> handleOrderQuestionPush(json)
            "order_question_answered" -> handleOrderQuestionAnswered(json)
            "send_order_question_result" -> handleSendOrderQuestionResult(json)
            "answer_order_question_result" -> handleAnswerOrderQuestionResult(json)
            "order_questions" -> handleOrderQuestionsList(json)
            "order_thread_changed" -> handleOrderThreadChangedPush(json)
            "order_thread_message" -> handleOrderThreadMessagePush(json)
            "send_order_thread_message_result" -> handleSendOrderThreadMessageResult(json)
            "close_order_thread_result" -> handleOrderThreadStateResult(json, closed = true)
            "reopen_order_thread_result" -> handleOrderThreadStateResult(json, closed = false)
            "publish_order_result" -> handlePublishOrderResult(json)
            "ack_app_alert_result" -> handleAckAlertResult(json)
            "support_tickets" -> handleSupportTickets(json)
            "support_ticket_created" -> handleSupportTicketCreated(json)
            "support_message_new" -> handleSupportMessageNew(json)
            "close_support_ticket_result" -> handleCloseSupportTicketResult(json)
            "wallet_lookup_result" -> handleWalletLookupResult(json)
            "wallet_quote_result" -> handleWalletQuoteResult(json)
            // Wallet-Resultate
            "wallet_topup_result" -> handleWalletTopupResult(json)
            "wallet_create_result" -> handleWalletCreateResult(json)
            "wallet_resend_result" -> handleWalletResendResult(json)
            "wallet_history_result" -> handleWalletHistoryResult(json)
            "wallet_changed" -> handleWalletChanged(json)
            "slip_number_status_result" -> handleSlipNumberStatusResult(json)
            "deposit_return_result" -> handleDepositReturnResult(json)
            "deposit_returns_list" -> handleDepositReturnsList(json)
            "deposit_return_cancel_result" -> handleDepositReturnCancelResult(json)
            "deposit_changed" -> handleDepositChanged(json)
            "app_alert" -> handleAppAlert(json)
            "payment_release_result" -> handlePaymentReleaseResult(json)
            "pong" -> awaitingPongSince = 0L
        }
    }

}
