/*
 * Displays the messaging and support data held by the login service and calls the service's
 * loaders and senders; the views keep no copies of their own beyond a few UI flags. MessagesView
 * picks between a rooms, shift and recent-chats list, an order-question list, and search results.
 * It opens chats and question threads as covers driven by nullable state, and it consumes the
 * service's one-shot pending fields, clearing each one as it acts on it. Each chat screen sets an
 * active id on the service in a DisposableEffect, loads its messages and hands its layout to
 * ChatScaffold. Order-thread messages pass through an outbox entry before they are transmitted,
 * and reopening a thread changes local state first and records the previous values so a failed
 * send can undo it. SupportView lists tickets, composes new ones and opens a ticket's conversation
 * when a banner signal or a newly created active ticket id points at it.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.formatDayMonthTime
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.isSameDay
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGray5
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiaryLabel
import java.util.Date
import java.util.Locale
import java.util.UUID

// Nachrichten (Direkt-Chat, Räume, Schicht, Suche), Rückfragen zu Bestellungen und Support-Anfragen.
// Alle Daten und Sender liegen im LoginWebSocketService (LoginWebSocketServiceChat*.kt); diese Datei
// zeigt sie nur an und ruft die Sender auf.

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Nachrichten

/**
 * Nachrichten-Ansicht: Tab "Nachrichten" (Räume, Schicht-Mitglieder, letzte Chats) und Tab
 * "Rückfragen" (ein Verlauf je Bestellung, offene und archivierte). Ein Suchfeld filtert beide.
 * Offene Signale des Dienstes (Banner-Tipp auf Chat, Raum, Rückfrage) öffnen beim Erscheinen
 * das passende Ziel und werden hier zurückgesetzt.
 */
@Composable
fun MessagesView(
    eventId: Int,
    onClose: () -> Unit,
) {
    // Every list, badge and flag below is read from this one service instance. The views only
    // render that state and forward taps to its methods.
    val service = LocalLoginService.current
    // When this is false, the messaging loaders are skipped, the tab picker is hidden and only the
    // order-question list or search threads are shown.
    val messagesEnabled = service.sidebarMessagesEnabled
    // The starting tab is chosen only once and is kept by rememberSaveable after that. If a banner
    // has already set pendingQuestionsTab, the view opens straight on questions. For example,
    // messagesEnabled true with pendingQuestionsTab true gives questions, and the effect further
    // down only clears the flag.
    var tab by rememberSaveable {
        mutableStateOf(if (messagesEnabled && !service.pendingQuestionsTab) MessagesTab.messages else MessagesTab.questions)
    }
    var search by rememberSaveable { mutableStateOf("") }
    // Plain remember, not rememberSaveable, so an open chat or thread is not restored after the
    // activity is recreated. Null means no chat cover is shown.
    val openedSheet = remember { mutableStateOf<ChatSheet?>(null) }
    // Holds the order id of the open question thread, or null when no thread cover is shown.
    val openThread = remember { mutableStateOf<Int?>(null) }

    // Order questions are loaded even when messaging is off, because the questions list is the
    // only content in that case. Rooms are fetched only when the service has them enabled.
    val reload = {
        if (messagesEnabled) {
            service.loadShiftMembers(eventId)
            service.loadOnlineUsers()
            service.loadChatPartners()
            if (service.chatRoomsEnabled) service.loadChatRooms()
        }
        service.loadOrderQuestions()
    }
    // Keyed on eventId, so it runs on the first composition and again for a different event. Shift
    // members depend on the event.
    LaunchedEffect(eventId) { reload() }
    // Back from a conversation: the server has marked it read, so fetch the unread counts again.
    OnChange(openedSheet.value) { sheet ->
        if (sheet == null && messagesEnabled) {
            service.loadChatPartners()
            if (service.chatRoomsEnabled) service.loadChatRooms()
        }
    }

    // Signale aus Bannern: Chat, Raum, Rückfragen-Tab, einzelner Rückfrage-Verlauf.
    LaunchedEffect(service.pendingChatPartnerAccount) {
        // The effect restarts whenever the pending account changes. Setting the field to null
        // restarts it again, and that run returns at once. The signal is consumed even when
        // messaging is disabled, and in that case it opens nothing.
        val account = service.pendingChatPartnerAccount ?: return@LaunchedEffect
        service.pendingChatPartnerAccount = null
        if (messagesEnabled) {
            tab = MessagesTab.messages
            openedSheet.value = ChatSheet.Partner(account)
        }
    }
    // Same pattern as the partner signal: the room id is read, cleared, and opened only when
    // messaging is enabled.
    LaunchedEffect(service.pendingChatRoomId) {
        val roomId = service.pendingChatRoomId ?: return@LaunchedEffect
        service.pendingChatRoomId = null
        if (messagesEnabled) {
            tab = MessagesTab.messages
            openedSheet.value = ChatSheet.Room(roomId)
        }
    }
    // Works together with the initial tab choice above. If the flag was already set when the view
    // opened, the tab is already questions, and this run only resets the flag so a later banner
    // tap can set it again.
    LaunchedEffect(service.pendingQuestionsTab) {
        if (!service.pendingQuestionsTab) return@LaunchedEffect
        service.pendingQuestionsTab = false
        tab = MessagesTab.questions
    }
    // Unlike the chat signals, this one is not tied to messagesEnabled, because the questions tab
    // exists either way. Setting openThread shows the thread cover over the list.
    LaunchedEffect(service.pendingQuestionThreadOrderId) {
        val orderId = service.pendingQuestionThreadOrderId ?: return@LaunchedEffect
        service.pendingQuestionThreadOrderId = null
        tab = MessagesTab.questions
        openThread.value = orderId
    }

    // A Box stacks the page column and the two covers, so the covers draw over the list instead of
    // replacing it.
    Box(Modifier.fillMaxSize().background(Color.systemGroupedBackground)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // The title depends on whether messaging is enabled. The same label object supplies
            // the tab and section texts used below.
            SidebarPageHeader(
                title = OrderQuestionLabel.sidebarTitle(messagesEnabled),
                onBack = onClose,
                onReload = { reload() },
            )
            // Without messaging the picker is hidden, and the when below falls through to the
            // questions list whatever the saved tab is.
            if (messagesEnabled) {
                MessagesTabPicker(
                    selected = tab,
                    questionsBadge = service.openOrderQuestionCount,
                    messagesBadge = service.unreadChatMessages,
                    onSelect = { tab = it },
                )
            }
            SearchField(value = search, onValueChange = { search = it })

            // Trimmed, so a query of only spaces shows the normal lists instead of a search with
            // no useful term.
            val query = search.trim()
            // A non-empty query takes priority over the selected tab. Search results span rooms,
            // members, partners and threads together.
            when {
                // The search runs again on every recomposition with the current service lists, so
                // results follow incoming data while the query stays the same.
                query.isNotEmpty() -> MessagesSearchResultsList(
                    result = messagesSearch(service, query, messagesEnabled),
                    service = service,
                    onOpenPartner = { openedSheet.value = ChatSheet.Partner(it) },
                    onOpenRoom = { openedSheet.value = ChatSheet.Room(it) },
                    onOpenThread = { openThread.value = it },
                )
                // The messagesEnabled check covers a saved tab of messages left over from a time
                // when messaging was still enabled.
                tab == MessagesTab.messages && messagesEnabled -> MessagesList(service, openedSheet)
                else -> OrderQuestionsListView(service, openThread)
            }
        }

        // While a chat is open, back closes it instead of leaving the page.
        BackHandler(enabled = openedSheet.value != null) { openedSheet.value = null }
        // The sheet's subtype chooses the screen. Both close callbacks reset the same state to
        // null, which removes the cover.
        FullScreenCoverItem(openedSheet.value) { sheet ->
            when (sheet) {
                is ChatSheet.Partner -> DirectChatView(partnerAccount = sheet.account, onClose = { openedSheet.value = null })
                is ChatSheet.Room -> RoomChatView(roomId = sheet.roomId, onClose = { openedSheet.value = null })
            }
        }
        // This handler is registered after the chat handler, so when a thread is open it gets the
        // back press first.
        BackHandler(enabled = openThread.value != null) { openThread.value = null }
        // Thread cover with zIndex 11f. It closes by setting openThread back to null.
        FullScreenCoverItem(openThread.value, zIndex = 11f) { orderId ->
            OrderQuestionThreadView(orderId = orderId, onClose = { openThread.value = null })
        }
    }
}

/**
 * Segmented control with one segment per MessagesTab value. The messages segment shows the unread
 * chat count and the other segment shows the open question count.
 */
@Composable
private fun MessagesTabPicker(
    selected: MessagesTab,
    questionsBadge: Int,
    messagesBadge: Int,
    onSelect: (MessagesTab) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(Color.systemGray5)
            .padding(2.dp),
    ) {
        // The segments follow the declaration order of the enum values, and each gets an equal
        // share of the width through weight(1f).
        for (t in MessagesTab.values()) {
            val active = t == selected
            val title = if (t == MessagesTab.messages) OrderQuestionLabel.tabMessages else OrderQuestionLabel.tabQuestions
            val badge = if (t == MessagesTab.messages) messagesBadge else questionsBadge
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (active) Color.White else Color.Transparent)
                    .clickable { if (!active) { Haptics.selection(); onSelect(t) } }
                    .padding(vertical = 7.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, style = AppFont.subheadline, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, color = Color.label)
                // A badge of zero or less is hidden, so negative counts never reach UnreadBadge.
                if (badge > 0) {
                    Spacer(Modifier.size(6.dp))
                    UnreadBadge(badge)
                }
            }
        }
    }
}

/**
 * A single-line search input. The state belongs to the caller, which receives every edit through
 * onValueChange.
 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.systemGray5)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("magnifyingglass", size = 16.dp, tint = Color.secondaryLabel)
        Spacer(Modifier.size(6.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn in the same Box underneath the empty text field, so it
            // shows through until the first character is typed.
            if (value.isEmpty()) Text("Suchen", style = AppFont.body, color = Color.placeholderText)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = AppFont.body.copy(color = Color.label),
                cursorBrush = SolidColor(Color.accentColor),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The clear icon appears only when there is text. It sends an empty string back through
        // onValueChange, so the caller's saved search resets.
        if (value.isNotEmpty()) {
            SymbolIcon(
                "xmark.circle.fill",
                size = 16.dp,
                tint = Color.secondaryLabel,
                modifier = Modifier.clickable { onValueChange("") },
            )
        }
    }
}

/** Räume ("Chats"), Schicht-Mitglieder ("Schicht") und letzte Direkt-Chats ("Letzte Chats"). */
@Composable
private fun MessagesList(service: LoginWebSocketService, openedSheet: androidx.compose.runtime.MutableState<ChatSheet?>) {
    // When rooms are disabled, any rooms still held by the service are ignored, so the Chats
    // section disappears.
    val rooms = if (service.chatRoomsEnabled) service.chatRooms else emptyList()
    val own = service.ownAccountKey
    // The own account is removed, so a user cannot open a direct chat with themselves from the
    // shift list.
    val members = service.shiftMembers.filter { it.id != own }
    val partners = service.chatPartners
    // Gives shift rows their unread count from the chat list. A member with no chat entry shows 0.
    val lookup = partners.associateBy { it.id }
    LazyColumn(Modifier.fillMaxSize()) {
        // The Chats section is skipped when there are no rooms. The Schicht section below is
        // always present and shows a placeholder row when it is empty.
        if (rooms.isNotEmpty()) {
            item { InsetGroupedSectionHeader("Chats") }
            // Keys carry a section prefix because one account id can appear both as a member and
            // as a partner. For example, "member:x" and "partner:x" stay distinct, while two items
            // with the same key in one LazyColumn are not allowed.
            itemsIndexed(rooms, key = { _, r -> "room:${r.id}" }) { index, room ->
                InsetGroupedRow(
                    index = index,
                    count = rooms.size,
                    onClick = { openedSheet.value = ChatSheet.Room(room.id) },
                    dividerInset = 16.dp + 22.dp + 12.dp,
                ) { RoomRow(room) }
            }
        }
        item { InsetGroupedSectionHeader("Schicht") }
        // The empty case uses index 0 of count 1, so the placeholder is drawn as a single
        // self-contained grouped row.
        if (members.isEmpty()) {
            item {
                InsetGroupedRow(index = 0, count = 1) {
                    Text("Keine weiteren Mitarbeitenden in dieser Schicht.", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
            }
        } else {
            itemsIndexed(members, key = { _, m -> "member:${m.id}" }) { index, member ->
                InsetGroupedRow(
                    index = index,
                    count = members.size,
                    onClick = { openedSheet.value = ChatSheet.Partner(member.id) },
                    dividerInset = 16.dp + 12.dp + 12.dp,
                ) { ShiftRow(member, lookup[member.id]?.unread ?: 0) }
            }
        }
        if (partners.isNotEmpty()) {
            item { InsetGroupedSectionHeader("Letzte Chats") }
            // Each partner row's name comes from nameFor, which falls back through the shift and
            // online lists to the raw account key.
            itemsIndexed(partners, key = { _, p -> "partner:${p.id}" }) { index, partner ->
                InsetGroupedRow(
                    index = index,
                    count = partners.size,
                    onClick = { openedSheet.value = ChatSheet.Partner(partner.id) },
                    dividerInset = 16.dp + 22.dp + 12.dp,
                ) { ChatRow(partner, service.nameFor(partner.id)) }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** Gross-/Kleinschreibung und Akzente zählen nicht ("zoe" findet "Zoë"). */
private fun searchKey(text: String): String =
    java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .lowercase(Locale.ROOT)

/**
 * Filters every list held by the service against one normalized query and splits the matching
 * question threads into open and archived. Messaging lists stay empty when messaging is disabled.
 */
private fun messagesSearch(service: LoginWebSocketService, query: String, messagesEnabled: Boolean): MessagesSearchResult {
    // The query is normalized once, and each field is normalized as it is tested. For example,
    // "Zoë" becomes "zoe" after NFD splits off the diaeresis and the regex drops it, so the query
    // "ZOE", lowercased to "zoe", matches.
    val q = searchKey(query)
    // Null fields never match. A thread or contact matches if any one of the given fields contains
    // the query as a substring.
    fun hit(vararg fields: String?) = fields.any { it != null && searchKey(it).contains(q) }
    val own = service.ownAccountKey
    // Rooms match on name, members summary or last message text, and only when both messaging and
    // rooms are enabled.
    val rooms = if (messagesEnabled && service.chatRoomsEnabled) service.chatRooms.filter { hit(it.name, it.membersSummary, it.lastText) } else emptyList()
    // Shift members match on name or role, with the own account excluded as in the normal list.
    val members = if (messagesEnabled) service.shiftMembers.filter { it.id != own && hit(it.name, it.role) } else emptyList()
    // Partners are matched on the resolved display name, so a partner whose chat-list name is
    // blank can still be found by a shift or online name.
    val partners = if (messagesEnabled) service.chatPartners.filter { hit(service.nameFor(it.id), it.lastText) } else emptyList()
    // Threads also match on the order number as a decimal string and on any message text. For
    // example, the query "104" finds order 1042.
    val threads = service.orderQuestionThreads.filter { t ->
        hit(t.title, t.partnerLabel, t.lastText, t.orderNumber.toString()) || t.messages.any { hit(it.text) }
    }
    // The split keeps the service's order within each group and checks only isClosed.
    return MessagesSearchResult(
        rooms = rooms,
        members = members,
        partners = partners,
        openThreads = threads.filter { !it.isClosed },
        archivedThreads = threads.filter { it.isClosed },
    )
}

@Composable
private fun MessagesSearchResultsList(
    result: MessagesSearchResult,
    service: LoginWebSocketService,
    onOpenPartner: (String) -> Unit,
    onOpenRoom: (Int) -> Unit,
    onOpenThread: (Int) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        // On an empty result, only the no-hits placeholder is added.
        if (result.isEmpty()) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(top = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    SymbolIcon("magnifyingglass", size = 30.dp, tint = Color.tertiaryLabel)
                    Text("Keine Treffer", style = AppFont.subheadline, color = Color.secondaryLabel, textAlign = TextAlign.Center)
                }
            }
            // Returning from the builder lambda skips every section and also the bottom spacer.
            return@LazyColumn
        }
        // In search results, question threads are listed before rooms, members and partners,
        // unlike the non-search lists.
        threadSection("Rückfragen", result.openThreads, onOpenThread)
        threadSection(OrderQuestionLabel.archiveSection, result.archivedThreads, onOpenThread)
        if (result.rooms.isNotEmpty()) {
            item { InsetGroupedSectionHeader("Chats") }
            itemsIndexed(result.rooms, key = { _, r -> "room:${r.id}" }) { index, r ->
                InsetGroupedRow(index, result.rooms.size, onClick = { onOpenRoom(r.id) }, dividerInset = 16.dp + 22.dp + 12.dp) { RoomRow(r) }
            }
        }
        if (result.members.isNotEmpty()) {
            // Built only when there are member hits. It gives those rows the same unread counts as
            // the normal shift list.
            val lookup = service.chatPartners.associateBy { it.id }
            item { InsetGroupedSectionHeader("Schicht") }
            itemsIndexed(result.members, key = { _, m -> "member:${m.id}" }) { index, m ->
                InsetGroupedRow(index, result.members.size, onClick = { onOpenPartner(m.id) }, dividerInset = 16.dp + 12.dp + 12.dp) {
                    ShiftRow(m, lookup[m.id]?.unread ?: 0)
                }
            }
        }
        if (result.partners.isNotEmpty()) {
            item { InsetGroupedSectionHeader("Letzte Chats") }
            itemsIndexed(result.partners, key = { _, p -> "partner:${p.id}" }) { index, p ->
                InsetGroupedRow(index, result.partners.size, onClick = { onOpenPartner(p.id) }, dividerInset = 16.dp + 22.dp + 12.dp) {
                    ChatRow(p, service.nameFor(p.id))
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Adds a header and one row per thread, or nothing at all when the list is empty. It is shared by
 * the search results and the archive part of the questions list.
 */
private fun LazyListScope.threadSection(title: String, threads: List<OrderQuestionThread>, onOpenThread: (Int) -> Unit) {
    if (threads.isEmpty()) return
    item { InsetGroupedSectionHeader(title) }
    // The key is prefixed with the section title, so the same order id under two different titles
    // produces two different keys.
    itemsIndexed(threads, key = { _, t -> "$title:${t.orderId}" }) { index, t ->
        InsetGroupedRow(index, threads.size, onClick = { Haptics.light(); onOpenThread(t.orderId) }, dividerInset = 16.dp + 28.dp + 10.dp) {
            OrderQuestionThreadRow(t)
        }
    }
}

/**
 * Anzeigename eines Chat-Kontakts: Name aus der Chat-Liste, sonst aus Schicht oder Online-Liste,
 * sonst der Konto-Schlüssel.
 */
fun LoginWebSocketService.nameFor(account: String): String =
    chatPartners.firstOrNull { it.id == account }?.name?.trim()?.takeIf { it.isNotEmpty() }
        ?: shiftMembers.firstOrNull { it.id == account }?.name?.trim()?.takeIf { it.isNotEmpty() }
        ?: onlineUsers.firstOrNull { it.id == account }?.name?.trim()?.takeIf { it.isNotEmpty() }
        ?: account

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Direkt-Chat und Räume

/** 1:1-Chat mit einem Kontakt. Solange er offen ist, gilt er als aktiver Chat des Dienstes. */
@Composable
fun DirectChatView(partnerAccount: String, onClose: () -> Unit) {
    // Opens a one-to-one chat and makes it the service's active partner for as long as the view
    // stays composed.
    val service = LocalLoginService.current
    // Keyed on the account, so switching to another partner disposes the previous effect and runs
    // this setup again.
    DisposableEffect(partnerAccount) {
        // The list holds one conversation at a time; another partner's messages must not show
        // while this one loads.
        service.chatMessages = emptyList()
        // The active partner is set before the load starts.
        service.activeChatPartner = partnerAccount
        service.loadChatMessages(partnerAccount)
        // This call's result is the effect's disposal step. It runs when the view leaves
        // composition or the partner changes.
        DirectChatViewDisposableEffect(service)
    }
    // The service holds only one direct conversation, so this list belongs to whichever partner
    // was loaded last.
    val messages = service.chatMessages
    // Direct chats are always writable and never show a send error line here.
    ChatScaffold(
        title = service.nameFor(partnerAccount),
        onClose = onClose,
        onReload = { service.loadChatMessages(partnerAccount) },
        canWrite = true,
        error = null,
        onSend = { service.sendDirectMessage(partnerAccount, it) },
    ) {
        if (messages.isEmpty()) {
            item { EmptyConversationText("Noch keine Nachrichten.") }
        }
        // The key combines id and creation time, so two entries that share an id but differ in
        // timestamp stay distinct. A missing timestamp becomes "null" in the key.
        items(messages, key = { "dm:${it.id}:${it.createdAt?.time}" }) { ChatBubble(it) }
    }
}

/** Gruppen-Chat eines Raums; ältere Nachrichten werden seitenweise nachgeladen. */
@Composable
fun RoomChatView(roomId: Int, onClose: () -> Unit) {
    // Group chat for one room. The room's messages, its has-more flag and its send error all come
    // from the service.
    val service = LocalLoginService.current
    // Keyed on roomId. Opening a different room disposes the old setup and loads the new room's
    // first page.
    DisposableEffect(roomId) {
        service.activeChatRoomId = roomId
        // Clears an error left over from an earlier send, so it does not show in this room.
        service.roomSendError = null
        service.loadRoomMessages(roomId)
        RoomChatDisposableEffect(service, roomId)
    }
    // The room can be missing from the service list. In that case the title falls back to "Chat"
    // and writing stays allowed through the true default.
    val room = service.chatRooms.firstOrNull { it.id == roomId }
    val messages = service.roomMessages[roomId].orEmpty()
    // Runs again when the room or its last message id changes, so a message arriving at the end
    // gives the service a chance to mark the room read.
    LaunchedEffect(roomId, messages.lastOrNull()?.id) { service.markActiveRoomReadIfNeeded() }
    ChatScaffold(
        title = room?.name ?: "Chat",
        subtitle = room?.membersSummary?.takeIf { it.isNotBlank() },
        onClose = onClose,
        onReload = { service.loadRoomMessages(roomId) },
        canWrite = room?.canWrite ?: true,
        error = service.roomSendError,
        onSend = { service.sendRoomMessage(roomId, it) },
    ) {
        // The load-older row appears only when the flag is exactly true. A missing entry counts as
        // no more pages.
        if (service.roomHasMore[roomId] == true) {
            item {
                Text(
                    "Ältere Nachrichten laden",
                    style = AppFont.subheadline,
                    color = Color.accentColor,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { service.loadRoomMessages(roomId, beforeId = messages.firstOrNull { it.id > 0 }?.id) }
                        .padding(vertical = 10.dp),
                )
            }
        }
        if (messages.isEmpty()) {
            item {
                Text(
                    "Noch keine Nachrichten in diesem Raum.",
                    style = AppFont.footnote,
                    color = Color.secondaryLabel,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                )
            }
        }
        // Room messages use the "room:" key prefix, which is unique within this chat list.
        items(messages, key = { "room:${it.id}" }) { RoomBubble(it) }
    }
}

/** Kopf, Nachrichtenliste (scrollt ans Ende) und Eingabezeile eines Chats. */
@Composable
private fun ChatScaffold(
    title: String,
    onClose: () -> Unit,
    onReload: () -> Unit,
    canWrite: Boolean,
    error: String?,
    onSend: (String) -> Unit,
    subtitle: String? = null,
    readOnlyText: String = "Nur lesen – in diesem Raum kann nicht geschrieben werden.",
    footer: @Composable () -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // Lays out the header, an optional subtitle, the message list, an error line, an optional
    // footer, and either the input bar or a read-only note. Callers supply list items through
    // content.
    val listState = rememberLazyListState()
    // imePadding lifts the whole column, including the input bar, above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(Color.systemGroupedBackground).statusBarsPadding().navigationBarsPadding().imePadding()) {
        SidebarPageHeader(title = title, onBack = onClose, onReload = onReload)
        if (subtitle != null) {
            Text(
                subtitle,
                style = AppFont.caption,
                color = Color.secondaryLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A leading spacer and a trailing "chat-end" spacer frame the content. The scroll
            // target is the trailing one. For example, 3 messages give 5 items in total, so index
            // 4 is the end spacer.
            item { Spacer(Modifier.height(8.dp)) }
            content()
            item(key = "chat-end") { Spacer(Modifier.height(8.dp)) }
        }
        // Keyed on the total item count, so any change in count scrolls to the last item. That
        // includes new messages and older ones loaded at the top.
        LaunchedEffect(listState.layoutInfo.totalItemsCount) {
            val last = listState.layoutInfo.totalItemsCount - 1
            // The two spacers keep the count at 2 or more, so the guard only matters if those
            // items are removed.
            if (last >= 0) listState.animateScrollToItem(last)
        }
        if (error != null) {
            Text(
                error,
                style = AppFont.footnote,
                color = Color.systemRed,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // The footer sits between the error line and the input, where callers place action
        // buttons.
        footer()
        // When writing is not allowed, the input is replaced by the caller's readOnlyText.
        if (canWrite) {
            ChatInputBar(onSend = onSend)
        } else {
            Text(
                readOnlyText,
                style = AppFont.footnote,
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
        }
    }
}

/** Eingabezeile: leerer oder nur aus Leerzeichen bestehender Text sendet nicht. */
@Composable
private fun ChatInputBar(
    onSend: (String) -> Unit,
    placeholder: String = "Nachricht",
    maxLength: Int = 2000,
) {
    // The draft is kept by rememberSaveable, so it survives configuration changes while the bar
    // stays in composition.
    var text by rememberSaveable { mutableStateOf("") }
    // Text of only spaces or line breaks counts as empty, which disables the button and dims the
    // icon.
    val canSend = text.isNotBlank()
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.systemGray5)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            if (text.isEmpty()) Text(placeholder, style = AppFont.body, color = Color.placeholderText)
            BasicTextField(
                value = text,
                onValueChange = { text = if (it.length > maxLength) it.take(maxLength) else it },
                textStyle = AppFont.body.copy(color = Color.label),
                cursorBrush = SolidColor(Color.accentColor),
                maxLines = 5,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.size(8.dp))
        SymbolIcon(
            "arrow.up.circle.fill",
            size = 34.dp,
            tint = if (canSend) Color.accentColor else Color.tertiaryLabel,
            contentDescription = "Senden",
            modifier = Modifier.clickable(enabled = canSend) {
                Haptics.light()
                // The trimmed text is sent and the draft is cleared at once. Any send failure has
                // to be reported by the caller's state, for example the error line or an outbox
                // bubble.
                onSend(text.trim())
                text = ""
            },
        )
    }
}

@Composable
private fun EmptyConversationText(text: String) {
    Text(
        text,
        style = AppFont.subheadline,
        color = Color.secondaryLabel,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
    )
}

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Rückfragen zu Bestellungen

/** Offene Verläufe unter "Rückfragen", geschlossene unter "Archiv". */
@Composable
private fun OrderQuestionsListView(service: LoginWebSocketService, openThread: androidx.compose.runtime.MutableState<Int?>) {
    // Lists the service's order-question threads in two groups, open ones directly and closed ones
    // under the archive section title, each group in the service's order.
    val threads = service.orderQuestionThreads
    val open = threads.filter { !it.isClosed }
    val archived = threads.filter { it.isClosed }
    LazyColumn(Modifier.fillMaxSize()) {
        // With no threads at all, one explanatory card replaces the whole list. The return skips
        // the sections and the bottom spacer.
        if (threads.isEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(top = 22.dp)) {
                    InsetGroupedRow(index = 0, count = 1) {
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 18.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            SymbolIcon("questionmark.bubble", size = 36.dp, tint = Color.tertiaryLabel)
                            Text("Keine Rückfragen.", style = AppFont.subheadline, color = Color.secondaryLabel)
                            Text(
                                "Hier erscheinen Rückfragen der Ausgabe zu Bestellungen – je Bestellung ein Verlauf.",
                                style = AppFont.caption,
                                color = Color.secondaryLabel,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            return@LazyColumn
        }
        item { Spacer(Modifier.height(22.dp)) }
        // If every thread is closed, a single "all done" row stands in for the open group.
        if (open.isEmpty()) {
            item {
                InsetGroupedRow(index = 0, count = 1) {
                    Text(
                        "Keine offenen Rückfragen – alle erledigt.",
                        style = AppFont.subheadline,
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    )
                }
            }
        } else {
            // Open rows use the "open:" key prefix, while archived rows get their key from
            // threadSection using the archive title.
            itemsIndexed(open, key = { _, t -> "open:${t.orderId}" }) { index, t ->
                InsetGroupedRow(index, open.size, onClick = { Haptics.light(); openThread.value = t.orderId }, dividerInset = 16.dp + 28.dp + 10.dp) {
                    OrderQuestionThreadRow(t)
                }
            }
        }
        // Archived threads use the shared section builder, which adds nothing when the list is
        // empty.
        threadSection(OrderQuestionLabel.archiveSection, archived) { openThread.value = it }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Verlauf der Rückfragen zu einer Bestellung: Nachrichten, noch nicht bestätigte eigene
 * Nachrichten (Outbox, mit "Erneut senden"/"Verwerfen"), Schnellantworten und Abschliessen bzw.
 * Wieder öffnen. Solange er offen ist, gilt er als aktiver Verlauf (keine Banner, gelesen).
 */
@Composable
fun OrderQuestionThreadView(orderId: Int, onClose: () -> Unit) {
    // One order's question thread, shown through ChatScaffold with an outbox and action buttons.
    // It is registered as the service's active thread while open.
    val service = LocalLoginService.current
    // Keyed on orderId. On entry it sets the active thread, clears an old answer error and marks
    // the thread read.
    DisposableEffect(orderId) {
        service.activeOrderThreadId = orderId
        service.orderQuestionAnswerError = null
        service.markOrderThreadRead(orderId)
        // This call's result is the disposal step that runs when the view leaves or the order
        // changes.
        ThreadDisposeEffect(service, orderId)
    }
    // The thread may not be loaded yet. That case drives the loading row, the disabled input and a
    // reload.
    val thread = service.orderQuestionThreads.firstOrNull { it.orderId == orderId }
    // Reloads all questions when the thread is missing. The thread == null key makes it run again
    // if the thread later disappears.
    LaunchedEffect(orderId, thread == null) { if (thread == null) service.loadOrderQuestions() }
    // Marks the thread read whenever its unread count changes to a positive value, for example
    // when a message arrives while the thread is open.
    LaunchedEffect(orderId, thread?.unread) { if ((thread?.unread ?: 0) > 0) service.markOrderThreadRead(orderId) }
    // Outbox entries for every order are kept in one service list, so only this order's entries
    // are shown here.
    val outbox = service.orderThreadOutbox.filter { it.orderId == orderId }
    val closed = thread?.isClosed == true

    // A closed thread's subtitle joins the closed badge and the closer's name with " · ", and
    // drops the name when it is null. An open thread shows the partner label. Writing needs a
    // loaded thread that is not closed.
    ChatScaffold(
        title = thread?.title ?: "Bestellung",
        subtitle = thread?.let { t ->
            if (t.isClosed) listOfNotNull(OrderQuestionLabel.closedBadge, t.closedByName).joinToString(" · ") else t.partnerLabel
        },
        onClose = onClose,
        onReload = { service.loadOrderQuestions() },
        canWrite = thread != null && !closed,
        error = service.orderQuestionAnswerError,
        onSend = { service.sendOrderThreadMessage(orderId, it, closeAfterSend = false) },
        readOnlyText = if (closed) "Dieser Verlauf ist abgeschlossen." else "Verlauf wird geladen …",
        footer = {
            if (thread != null) {
                // Footer actions appear only once the thread is loaded. They swap between quick
                // answers plus close, and reopen.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (!closed) {
                        for (answer in OrderQuestionLabel.quickAnswers) {
                            Capsule(answer, Color.accentColor) {
                                // Quick answers go through the same outbox path as typed messages.
                                // Whether one also closes the thread is decided per answer text by
                                // OrderQuestionLabel.
                                service.sendOrderThreadMessage(
                                    orderId,
                                    answer,
                                    closeAfterSend = OrderQuestionLabel.quickAnswerClosesThread(answer),
                                )
                            }
                        }
                        // The spacer pushes the close button, and in the other branch the reopen
                        // button, to the right edge.
                        Spacer(Modifier.weight(1f))
                        Capsule(OrderQuestionLabel.closeThread, Color.systemGreen) { service.closeOrderThread(orderId) }
                    } else {
                        Spacer(Modifier.weight(1f))
                        Capsule(OrderQuestionLabel.reopenThread, Color.systemOrange) { service.reopenOrderThread(orderId) }
                    }
                }
            }
        },
    ) {
        // While the thread is missing, a spinner row stands in for the messages.
        if (thread == null) {
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Color.systemGray, strokeWidth = 2.dp)
                        Text("Verlauf wird geladen …", style = AppFont.subheadline, color = Color.secondaryLabel)
                    }
                }
            }
        } else if (thread.messages.isEmpty() && outbox.isEmpty()) {
            // The empty note appears only when there are neither confirmed messages nor pending
            // outbox entries.
            item { EmptyConversationText("Noch keine Nachrichten.") }
        }
        // Confirmed messages come first and pending outbox entries below them. The "q:" and "out:"
        // prefixes keep their keys apart.
        items(thread?.messages.orEmpty(), key = { "q:${it.id}" }) { OrderQuestionBubble(it) }
        items(outbox, key = { "out:${it.clientRef}" }) { OrderQuestionOutboxBubble(it) }
    }
}

/**
 * Legt eine Nachricht in die Outbox des Verlaufs und sendet sie (`send_order_thread_message`).
 * Mit closeAfterSend schliesst die Bestätigung des Servers den Verlauf (Schnellantwort "Erledigt").
 */
fun LoginWebSocketService.sendOrderThreadMessage(orderId: Int, text: String, closeAfterSend: Boolean) {
    // Trimming happens here again, so callers that pass untrimmed text, such as quick answers,
    // send the same stored text.
    val trimmed = text.trim()
    // A non-positive order id or blank text does nothing and leaves no outbox entry.
    if (orderId <= 0 || trimmed.isEmpty()) return
    // An uppercase random UUID becomes the client reference. Transmit, retry and discard all find
    // the entry by this reference.
    val ref = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    // The list is replaced by a new one with the entry appended, rather than changed in place.
    orderThreadOutbox = orderThreadOutbox + OrderThreadOutboxEntry(
        clientRef = ref,
        orderId = orderId,
        text = trimmed,
        sentAt = Date(),
        failedMessage = null,
        closeAfterSend = closeAfterSend,
    )
    // The entry is added before transmitting, so its bubble shows "Wird gesendet …" until the
    // server confirms it or it gets a failure text.
    transmitOrderThreadMessage(ref)
}

/**
 * Öffnet einen abgeschlossenen Verlauf wieder (`reopen_order_thread`). Wie beim Abschliessen gilt
 * er lokal sofort als offen; ein Fehler des Servers nimmt das zurück.
 */
fun LoginWebSocketService.reopenOrderThread(orderId: Int) {
    // A non-positive order id is ignored without setting any error.
    if (orderId <= 0) return
    // Offline, the error is set and the thread keeps its closed state. No local change is made.
    if (connectionState != LoginWebSocketService.ConnectionState.Connected || socketTask == null) {
        orderQuestionAnswerError = OrderQuestionLabel.errorText("OFFLINE")
        return
    }
    // If encoding fails, the method returns before any local change, so nothing needs to be
    // undone.
    val body = encode(jsonOf("type" to "reopen_order_thread", "order_id" to orderId)) ?: return
    // The previous close time and closer, plus the request time, are stored so that a revert can
    // restore the thread exactly.
    val existing = orderQuestionThreads.firstOrNull { it.orderId == orderId }
    pendingThreadStateChanges[orderId] = PendingThreadStateChange(existing?.closedAt, existing?.closedByName, Date())
    // The thread is shown as open immediately, before the server answers.
    setOrderThreadClosed(orderId, null, null)
    // A non-null result from sendText undoes the optimistic reopen with the "OFFLINE" error code.
    sendText(body)?.let { revertOrderThreadStateChange(orderId, "OFFLINE") }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Support

/**
 * Support-Anfragen: Liste der Anfragen, neue Anfrage und der Verlauf einer Anfrage. Eine gerade
 * erstellte Anfrage (supportActiveTicketId) und ein Banner-Tipp (pendingSupportTicketId) öffnen
 * ihren Verlauf.
 */
@Composable
fun SupportView(onClose: () -> Unit) {
    // Support page. It holds which ticket is open and whether the composer is shown, while
    // tickets, messages, load states and errors live on the service.
    val service = LocalLoginService.current
    // Holds a ticket snapshot. The cover below looks the ticket up again by id, so later changes
    // to it are shown.
    val openTicket = remember { mutableStateOf<SupportTicketModel?>(null) }
    var composing by remember { mutableStateOf(false) }
    // Loads the ticket list once when the page first appears. The header's reload calls the same
    // loader.
    LaunchedEffect(Unit) { service.loadSupportTickets() }
    // Keyed also on the ticket list, so a banner signal for a ticket that has not loaded yet stays
    // pending. It opens once the ticket shows up in the list.
    LaunchedEffect(service.pendingSupportTicketId, service.supportTickets) {
        val id = service.pendingSupportTicketId ?: return@LaunchedEffect
        val ticket = service.supportTickets.firstOrNull { it.id == id } ?: return@LaunchedEffect
        service.pendingSupportTicketId = null
        openTicket.value = ticket
    }
    // A ticket just created here becomes the service's active ticket: open its conversation.
    // Opening a ticket sets the same id (loadSupportMessages), so only another id opens anything.
    OnChange(service.supportActiveTicketId) { id ->
        if (id == null || id == openTicket.value?.id) return@OnChange
        // An id that is not in the ticket list yet opens nothing on this change.
        val ticket = service.supportTickets.firstOrNull { it.id == id } ?: return@OnChange
        // Closes the composer so the new ticket's conversation is shown instead of the form.
        composing = false
        openTicket.value = ticket
    }

    Box(Modifier.fillMaxSize().background(Color.systemGroupedBackground)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // The secondary header action opens the composer cover.
            SidebarPageHeader(
                title = "Support",
                onBack = onClose,
                onReload = { service.loadSupportTickets() },
                secondaryAction = SidebarHeaderAction("square.and.pencil", "Neue Anfrage") { composing = true },
            )
            val tickets = service.supportTickets
            LazyColumn(Modifier.fillMaxSize()) {
                // An action error from any support call is shown at the top of the list.
                service.supportActionError?.let { error ->
                    item { Text(error, style = AppFont.footnote, color = Color.systemRed, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) }
                }
                // While loading, the spinner appears only when there is no list yet, so a reload
                // keeps the existing tickets visible. A failure shows the service's message.
                when (val state = service.supportTicketsLoadState) {
                    is SupportLoadState.Loading -> if (tickets.isEmpty()) item { LoadingRow("Anfragen werden geladen …") }
                    is SupportLoadState.Failed -> item {
                        Text(state.message, style = AppFont.subheadline, color = Color.systemRed, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(24.dp))
                    }
                    else -> Unit
                }
                // The empty state needs a Loaded state, so it never flashes during loading or
                // after a failure.
                if (tickets.isEmpty() && service.supportTicketsLoadState is SupportLoadState.Loaded) {
                    item {
                        Column(
                            Modifier.fillMaxWidth().padding(top = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            SymbolIcon("lifepreserver", size = 36.dp, tint = Color.tertiaryLabel)
                            Text("Noch keine Support-Anfragen.", style = AppFont.subheadline, color = Color.secondaryLabel)
                        }
                    }
                }
                if (tickets.isNotEmpty()) {
                    item { InsetGroupedSectionHeader("Anfragen") }
                    itemsIndexed(tickets, key = { _, t -> "ticket:${t.id}" }) { index, ticket ->
                        InsetGroupedRow(index = index, count = tickets.size) {
                            // The row handles its own click, so InsetGroupedRow is given no
                            // onClick here.
                            SupportTicketRow(ticket = ticket, onClick = { openTicket.value = ticket })
                        }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }

        BackHandler(enabled = composing) { composing = false }
        // The composer stays open after submitting. It closes on cancel, on back, or when a new
        // active ticket id arrives through the change handler above.
        FullScreenCover(composing) {
            NewSupportTicketView(
                onCancel = { composing = false },
                onSubmit = { subject, message -> service.createSupportTicket(subject, message) },
            )
        }
        BackHandler(enabled = openTicket.value != null) { openTicket.value = null }
        // Looks up the latest copy of the ticket by id and falls back to the snapshot, so a status
        // change such as closing reaches the chat view.
        FullScreenCoverItem(openTicket.value, zIndex = 11f) { ticket ->
            SupportChatView(ticket = service.supportTickets.firstOrNull { it.id == ticket.id } ?: ticket, onClose = { openTicket.value = null })
        }
    }
}

@Composable
private fun LoadingRow(text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 30.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.systemGray, strokeWidth = 2.dp)
            Text(text, style = AppFont.subheadline, color = Color.secondaryLabel)
        }
    }
}

/** Neue Anfrage: Betreff und Nachricht; gesendet wird erst, wenn beide nicht leer sind. */
@Composable
private fun NewSupportTicketView(
    onCancel: () -> Unit,
    onSubmit: (String, String) -> Unit,
    title: String = "Neue Anfrage",
    initialSubject: String = "",
    initialMessage: String = "",
) {
    // Subject and message are kept by rememberSaveable and start from the given values, so a
    // prefilled sheet opens with its text in place.
    var subject by rememberSaveable { mutableStateOf(initialSubject) }
    var message by rememberSaveable { mutableStateOf(initialMessage) }
    // The sent flag blocks a second submit while the first is pending. It uses plain remember and
    // is reset only by an error.
    var sent by remember { mutableStateOf(false) }
    val service = LocalLoginService.current
    val error = service.supportActionError
    // When an error arrives after sending, the flag is cleared so the user can try again. For
    // example, submit sets sent, the server error sets supportActionError, and this effect enables
    // the button again.
    LaunchedEffect(sent, error) { if (sent && error != null) sent = false }
    // Both fields must contain more than whitespace, and no send may be pending.
    val canSend = subject.isNotBlank() && message.isNotBlank() && !sent
    Column(Modifier.fillMaxSize().background(Color.systemGroupedBackground).statusBarsPadding().navigationBarsPadding().imePadding()) {
        SidebarPageHeader(title = title, onBack = onCancel)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FormField(value = subject, placeholder = "Betreff", maxLength = 150, minHeight = 44.dp) { subject = it }
            FormField(value = message, placeholder = "Beschreibe dein Anliegen …", maxLength = 4000, minHeight = 140.dp) { message = it }
            if (error != null) {
                Text(error, style = AppFont.footnote, color = Color.systemRed)
            }
            Text(
                if (sent) "Wird gesendet …" else "Anfrage senden",
                style = AppFont.headline,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (canSend) Color.accentColor else Color.systemGray)
                    .clickable(enabled = canSend) {
                        Haptics.medium()
                        // The old error is cleared first. Otherwise setting sent while an error is
                        // still present would rerun the effect and re-enable the button at once.
                        service.supportActionError = null
                        sent = true
                        // Subject and message are trimmed before they are handed to the caller.
                        onSubmit(subject.trim(), message.trim())
                    }
                    .padding(vertical = 14.dp),
            )
        }
    }
}

/**
 * Support-Anfrage aus einem anderen Bildschirm (z. B. Rückfrage zu einer Bestellung in der
 * Bestelldetail-Ansicht): Betreff und Nachricht sind vorbelegt; nach dem Senden schliesst sich
 * das Sheet.
 */
@Composable
fun NewSupportTicketSheet(
    title: String,
    initialMessage: String,
    onDismiss: () -> Unit,
) {
    // Prefilled variant: the title also becomes the initial subject. The sheet is dismissed right
    // after createSupportTicket is called, without waiting for the server.
    val service = LocalLoginService.current
    NewSupportTicketView(
        onCancel = onDismiss,
        onSubmit = { subject, message ->
            service.createSupportTicket(subject, message)
            onDismiss()
        },
        title = title,
        initialSubject = title,
        initialMessage = initialMessage,
    )
}

@Composable
private fun FormField(value: String, placeholder: String, maxLength: Int, minHeight: Dp, onValueChange: (String) -> Unit) {
    // Multi-line input with a placeholder beneath it. Input longer than maxLength is cut before it
    // reaches the caller, for example to 150 characters for the subject.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.secondarySystemGroupedBackground)
            .padding(12.dp),
    ) {
        if (value.isEmpty()) Text(placeholder, style = AppFont.body, color = Color.placeholderText)
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(if (it.length > maxLength) it.take(maxLength) else it) },
            textStyle = AppFont.body.copy(color = Color.label),
            cursorBrush = SolidColor(Color.accentColor),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Verlauf einer Support-Anfrage; eine offene eigene Anfrage kann geschlossen werden. */
@Composable
private fun SupportChatView(ticket: SupportTicketModel, onClose: () -> Unit) {
    // One ticket's conversation. It becomes the service's open ticket while shown and loads that
    // ticket's messages into a single shared list.
    val service = LocalLoginService.current
    // Keyed on the ticket id. On entry it sets the open ticket, clears an old action error and
    // loads the messages.
    DisposableEffect(ticket.id) {
        service.openSupportTicketId = ticket.id
        service.supportActionError = null
        service.loadSupportMessages(ticket.id)
        // This call's result is the disposal step that runs when the view leaves or the ticket
        // changes.
        SupportChatDisposableEffect(service)
    }
    // The status is compared with "closed" ignoring case. Any other status counts as open and
    // writable.
    val isClosed = ticket.status.equals("closed", ignoreCase = true)
    // The service holds the messages of only one ticket, the one loaded last.
    val messages = service.supportMessages
    // The subtitle prefers "Geschlossen" over "Intern". The close button appears only for the
    // user's own open tickets.
    ChatScaffold(
        title = ticket.subject.ifBlank { "Anfrage #${ticket.id}" },
        subtitle = if (isClosed) "Geschlossen" else if (ticket.isInternal) "Intern" else null,
        onClose = onClose,
        onReload = { service.loadSupportMessages(ticket.id) },
        canWrite = !isClosed,
        error = service.supportActionError,
        onSend = { service.sendSupportMessage(ticket.id, it) },
        readOnlyText = "Diese Anfrage ist geschlossen.",
        footer = {
            if (!isClosed && ticket.isOwn) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Spacer(Modifier.weight(1f))
                    Capsule("Anfrage schliessen", Color.systemRed) { service.closeSupportTicket(ticket.id) }
                }
            }
        },
    ) {
        // While loading, the spinner appears only if no messages are shown yet. A failure shows
        // its message as the empty text. Any other state shows the empty note when there are no
        // messages.
        when (val state = service.supportMessagesLoadState) {
            is SupportLoadState.Loading -> if (messages.isEmpty()) item { LoadingRow("Verlauf wird geladen …") }
            is SupportLoadState.Failed -> item { EmptyConversationText(state.message) }
            else -> if (messages.isEmpty()) item { EmptyConversationText("Noch keine Nachrichten.") }
        }
        // Every bubble receives the own account key together with its message.
        items(messages, key = { "support:${it.id}" }) { SupportBubble(it, service.ownAccountKey) }
    }
}

/** Eigene, vom Server noch nicht bestätigte Nachricht; eine fehlgeschlagene bietet Erneut senden/Verwerfen. */
@Composable
internal fun OrderQuestionOutboxBubble(entry: OrderThreadOutboxEntry) {
    // Bubble for an outbox entry that the server has not confirmed yet, always drawn as the user's
    // own message.
    val service = LocalLoginService.current
    // A non-null failure text marks the entry as failed. It replaces the "Wird gesendet …" footer
    // and turns it red.
    val failed = entry.failedMessage
    Bubble(
        text = entry.text,
        mine = true,
        sender = null,
        stamp = entry.sentAt,
        footer = failed ?: "Wird gesendet …",
        footerColor = if (failed != null) Color.systemRed else Color.secondaryLabel,
    ) {
        if (failed != null) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A final failure hides retry and leaves only discard. Any other failure offers
                // both.
                if (!entry.finalFailure) {
                    Capsule("Erneut senden", Color.accentColor) { service.retryOrderThreadMessage(entry.clientRef) }
                }
                Capsule("Verwerfen", Color.systemRed) { service.discardOrderThreadMessage(entry.clientRef) }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Rückfragen auf dem Bestellbildschirm

/** Offene Rückfrage-Verläufe mit ungelesenen Nachrichten, neueste zuerst (Reihenfolge des Dienstes). */
fun unreadOrderQuestionThreads(service: LoginWebSocketService): List<OrderQuestionThread> =
    service.orderQuestionThreads.filter { it.hasUnread && !it.isClosed }

/**
 * Öffnet die ungelesenen Rückfragen: ein einzelner Verlauf direkt, mehrere über den
 * Rückfragen-Tab. Die Nachrichten-Ansicht nimmt das Signal beim Öffnen auf.
 */
fun openUnreadOrderQuestions(service: LoginWebSocketService) {
    // Reads the open threads with unread messages in the service's order and turns them into one
    // of two pending signals for the messages view.
    val unread = unreadOrderQuestionThreads(service)
    // Exactly one unread thread opens that thread directly. Zero or several set the tab flag
    // instead, so with none the view still opens on questions.
    if (unread.size == 1) {
        service.pendingQuestionThreadOrderId = unread.first().orderId
    } else {
        service.pendingQuestionsTab = true
    }
}

/**
 * Hinweis über der Speisekarte, solange Rückfragen ungelesen sind: der neueste Verlauf mit der
 * letzten Nachricht der Gegenseite; ein Tipp öffnet die Rückfragen.
 */
@Composable
fun QuestionsBanner(
    threads: List<OrderQuestionThread>,
    service: LoginWebSocketService,
    showMessages: androidx.compose.runtime.MutableState<Boolean>,
) {
    // With no threads the banner draws nothing. The first thread is treated as the newest, relying
    // on the caller's order.
    val newest = threads.firstOrNull() ?: return
    // Negative unread counts are counted as 0. For example, 2, -1 and 3 give a badge of 5.
    val count = threads.sumOf { maxOf(0, it.unread) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.systemOrange.copy(alpha = 0.15f))
            .clickable {
                Haptics.light()
                // The pending signal is set before the messages view is shown, so its effects pick
                // the signal up when they start.
                openUnreadOrderQuestions(service)
                showMessages.value = true
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("questionmark.bubble.fill", size = 22.dp, tint = Color.systemOrange)
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            // One thread shows its title, and several show a count of open questions.
            Text(
                if (threads.size == 1) "Rückfrage: ${newest.title}" else "${threads.size} Rückfragen offen",
                style = AppFont.subheadline,
                fontWeight = FontWeight.SemiBold,
                color = Color.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The preview line appears only when the newest thread has a message from the other
            // side.
            val last = newest.lastForeignMessage
            if (last != null) {
                Text(
                    "${last.fromLabel}: ${last.text}",
                    style = AppFont.footnote,
                    color = Color.secondaryLabel,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The badge is hidden when the summed count is zero.
        if (count > 0) {
            Spacer(Modifier.size(8.dp))
            UnreadBadge(count)
        }
    }
}

/** Kleine Schaltfläche "Rückfragen" auf dem Bestellbildschirm; der Warenkorb ändert an ihr nichts. */
@Composable
@Suppress("UNUSED_PARAMETER")
fun OrderQuestionChip(cart: List<CartLine>, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds the corners by 50 percent of the size, which gives the chip
    // its pill shape. A tap gives a light haptic and then calls onClick.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.systemOrange.copy(alpha = 0.15f))
            .clickable { Haptics.light(); onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("questionmark.bubble.fill", size = 15.dp, tint = Color.systemOrange)
        Spacer(Modifier.size(6.dp))
        Text(OrderQuestionLabel.tabQuestions, style = AppFont.footnote, fontWeight = FontWeight.SemiBold, color = Color.systemOrange)
    }
}
