package ch.dranera.taporder

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import ch.dranera.taporder.stubs.StandInBackend
import ch.dranera.taporder.stubs.StandInChat
import ch.dranera.taporder.stubs.StandInOrders
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Messages, order threads, support tickets, their banners and the app hints, with a second staff device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose
    private val service get() = app.service
    /**
     * Every second device opened by staff(), kept so closeOthers can shut each socket after the
     * test whatever its outcome.
     */
    private val others = ArrayList<StaffSocket>()

    /** Another staff device: a plain socket to the stand-in, logged in with a seed token, keeping what it receives. */
    private class StaffSocket(backend: StandInBackend, token: String) : WebSocketListener() {
        // A copy-on-write list, because OkHttp calls onMessage on its own reader thread while the
        // test thread iterates the frames in got() and staff().
        val frames = CopyOnWriteArrayList<JSONObject>()
        // The connection starts as soon as the object is built, and this listener receives every
        // text frame.
        private val socket = OkHttpClient().newWebSocket(Request.Builder().url(backend.origin + "/ws").build(), this)
        // Sent straight from the constructor; OkHttp queues outgoing messages until the socket is
        // open, so no wait is needed first.
        init { send("type" to "scan_token", "token" to token) }
        override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
        fun send(vararg fields: Pair<String, Any>) { socket.send(JSONObject(fields.toMap()).toString()) }
        // Matches the type field, then a plain substring of the whole JSON text, so the text may
        // sit in any field; got("order_result", "order_id") only checks that the key name appears.
        fun got(type: String, text: String) = frames.any { it.optString("type") == type && it.toString().contains(text) }
        // 1000 is the WebSocket normal-closure code.
        fun close() = socket.close(1000, null)
    }

    /**
     * Registers the socket before waiting, so a login timeout still leaves it for closeOthers;
     * once this returns, callers may send at once.
     */
    private fun staff(token: String) = StaffSocket(app.backend, token).also { s ->
        others += s
        app.await("second device logged in") { s.frames.any { it.optString("type") == "login_result" } }
    }

    @After fun closeOthers() = others.forEach { it.close() }

    private fun <T> stored(what: String, read: (StandInChat) -> T?): T {
        var value: T? = null
        // Each poll runs the reader inside backend.read. A result of null or false counts as not
        // there yet, so a reader may return either a record or a Boolean condition; a true result
        // is returned as is.
        app.await(what) { value = app.backend.read { read(app.backend.area()) }; value != null && value != false }
        // Non-null here because await only returns after the predicate held; a timeout throws
        // before this line, which open() relies on through runCatching.
        return value!!
    }

    /** The text field beside its placeholder [hint] ("Suchen", "Nachricht", …). */
    private fun field(hint: String) =
        compose.onAllNodes(hasSetTextAction() and hasAnySibling(hasText(hint)), useUnmergedTree = true).onLast()

    /**
     * Taps the row showing [text] until [opened] holds: a list that has just been filtered may
     * still be settling when the first tap lands.
     */
    private fun open(text: String, opened: () -> Boolean) {
        app.awaitText(text)
        // Three rounds. Each advances 300 ms, taps, then waits briefly for [opened]. A failed wait
        // is swallowed and the row is tapped again.
        for (attempt in 1..3) {
            compose.mainClock.advanceTimeBy(300)
            app.tap(text)
            if (runCatching { app.await(text, 3, opened) }.isSuccess) return
        }
        // Last try with the default wait; its failure ends the test, labelled with the row's text.
        app.await(text, done = opened)
    }

    private fun send(text: String) {
        field("Nachricht").performTextInput(text)
        // Lets the typed text settle into state before the send button is looked up and clicked.
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodesWithContentDescription("Senden").onLast().performClick()
    }

    /** The back button of the topmost page; the page's slide-out then finishes. */
    private fun back() {
        compose.onAllNodesWithContentDescription("Zurück").onLast().performClick()
        // One second of virtual time so the slide-out finishes and the page below takes the next
        // taps.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** Service screen of Mara Frei with the shift-start notice confirmed. */
    private fun serviceScreen() {
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        app.awaitText("Hinweis zum Schichtbeginn")
        app.tap("Verstanden")
        // The notice must be gone before callers look for screen content beneath it.
        app.await("notice closed") { !app.shows("Hinweis zum Schichtbeginn") }
    }

    /** The menu button of the order screen: the first clickable without a text in its top bar. */
    private fun openSidebarEntry(entry: String) {
        // Clickable nodes with no Text property, in practice icon buttons.
        val plain = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        val nodes = compose.onAllNodes(plain).fetchSemanticsNodes()
        // Chooses the node whose top plus left is smallest, the one nearest the top-left corner; a
        // button at left 16, top 40 scores 56 and beats one at left 300, top 40 with 340. Throws
        // if no such node exists.
        val index = nodes.indices.minBy { nodes[it].boundsInRoot.top + nodes[it].boundsInRoot.left }
        // Queried again because fetchSemanticsNodes returns snapshots; the index holds since
        // nothing changes between the two queries.
        compose.onAllNodes(plain)[index].performClick()
        app.awaitText(entry)
        app.tap(entry, substring = true)
    }

    @Test
    fun directAndRoomMessagesBetweenTwoStaff() {
        serviceScreen()
        // Robolectric does not run the manifest's startup provider, so the process lifecycle stays
        // INITIALIZED; the app is in front here, which is when rooms are marked read.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        // A second device on the bar account, logged in before the chat list opens so it appears
        // among the online users.
        val nico = staff("STAFF-BAR-01")
        openSidebarEntry("Nachrichten")
        app.awaitText("Alle Helfenden")
        // The search below can only find the partner once the service lists it as online.
        app.await("who is online") { service.onlineUsers.any { it.name == "Nico Berger" } }
        field("Suchen").performTextInput("nico")
        // Checks both the partner key and the empty-chat text, so a tap on the wrong row or a
        // half-open page counts as not opened.
        open("Nico Berger") { service.activeChatPartner == "emp:104" && app.shows("Noch keine Nachrichten.") }
        send("Hast du noch Eis?")
        // singleOrNull means exactly one matching message; a duplicate send keeps the wait going
        // until it times out.
        stored("direct message") { c -> c.directs.singleOrNull { it.to.key == "emp:104" && it.text == "Hast du noch Eis?" } }
        app.await("pushed to Nico") { nico.got("direct_message", "Hast du noch Eis?") }
        // Addressed to this device's account key, so it arrives here as an incoming direct
        // message.
        nico.send("type" to "send_direct_message", "to_account" to "emp:101", "text" to "Ja, zwei Säcke", "client_ref" to "n1")
        app.awaitText("Ja, zwei Säcke")
        // The banner announces it over the open chat too; tapping it keeps this chat.
        app.tap("Ja, zwei Säcke")
        app.await("banner gone") { service.incomingMessage == null }

        back()
        // onNode requires a single text field on screen, so only the chat list's search may remain
        // after back(); clearing it brings the room row back.
        compose.onNode(hasSetTextAction()).performTextClearance()
        open("Alle Helfenden") { service.activeChatRoomId == 1 }
        send("Wer macht um 21 Uhr Pause?")
        stored("room message") { c -> c.roomMessages.singleOrNull { it.roomId == 1 && it.from.key == "emp:101" } }
        app.await("pushed to the room") { nico.got("room_message", "Wer macht um 21 Uhr Pause?") }
        nico.send("type" to "send_room_message", "room_id" to 1, "text" to "Ich", "client_ref" to "n2")
        // The room's only message from the bar account; its id is needed for the read marker
        // below.
        val reply = stored("Nico's room message") { c -> c.roomMessages.singleOrNull { it.from.key == "emp:104" } }
        // Waits for the pushed reply in the service's room list for room 1; orEmpty covers a room
        // that has not loaded yet.
        app.await("reply shown") { service.roomMessages[1].orEmpty().any { it.id == reply.id } && app.shows("Nico Berger") }
        // roomRead is keyed by account and room, and a missing entry reads as 0; the marker must
        // reach the reply's id, which only happens while the lifecycle is RESUMED.
        stored("room read up to the reply") { c -> (c.roomRead["emp:101" to 1] ?: 0) >= reply.id }
    }

    @Test
    fun tappedBannersOpenTheChatAndTheRoomOnTheBar() {
        app.openLogin()
        app.logIn("STAFF-BAR-01", "Nico Berger")
        app.awaitText("Hinweis zum Schichtbeginn")
        app.tap("Verstanden")
        app.stationWithoutCards()
        val mara = staff("STAFF-SERVICE-01")
        // A direct message from the service account to this device's account, raising the banner.
        mara.send("type" to "send_direct_message", "to_account" to "emp:104", "text" to "Bringst du Becher?", "client_ref" to "m1")
        app.awaitText("Bringst du Becher?")
        app.tap("Bringst du Becher?")
        // The banner tap must both open the sender's chat and clear the pending banner.
        app.await("chat with Mara open") { service.activeChatPartner == "emp:101" && service.incomingMessage == null && app.shows("Bringst du Becher?") }
        back()
        // Two backs leave the chat and the page beneath it before the room message arrives.
        back()
        mara.send("type" to "send_room_message", "room_id" to 1, "text" to "Kasse 2 ist offen", "client_ref" to "m2")
        app.awaitText("Kasse 2 ist offen")
        // Room banners show the sender's name, a colon and the text, so the whole string is
        // tapped.
        app.tap("Mara Frei: Kasse 2 ist offen")
        app.await("room open") { service.activeChatRoomId == 1 && service.incomingRoomMessage == null && app.shows("Kasse 2 ist offen") }
    }

    @Test
    fun orderThreadFromTheKitchenIsAnsweredClosedAndReopened() {
        // Mara's order, taken on another device before she logs in here.
        val earlier = staff("STAFF-SERVICE-01")
        // One line as the payload of submit_order, with the table id sent as a string.
        earlier.send("type" to "submit_order", "table_id" to "1", "client_ref" to "o1", "items" to JSONArray().put(JSONObject().put("item_id", 202).put("quantity", 1)))
        // Only the presence of the order_id key in the result is checked.
        app.await("order stored") { earlier.got("order_result", "order_id") }
        // single() holds because this test creates only one order.
        val order = app.backend.read { app.backend.area<StandInOrders>().orders.single().id }
        serviceScreen()
        val kitchen = staff("STAFF-AUSGABE-01")
        // Raises an order-thread banner on this device for the order just read back.
        kitchen.send("type" to "send_order_thread_message", "order_id" to order, "text" to "Pommes ohne Salz?", "client_ref" to "k1")
        app.awaitText("Bestellung #$order")
        // The banner text is the sender with the station in parentheses, a colon and the message.
        app.tap("Eva Studer (Ausgabe): Pommes ohne Salz?")
        app.awaitText("Kommt gleich")
        // A quick reply offered in the thread; tapping it sends it straight away.
        app.tap("Kommt gleich")
        stored("answer") { c -> c.threads[order]?.messages?.singleOrNull { it.from.key == "emp:101" && it.text == "Kommt gleich" } }
        app.await("answer pushed to the kitchen") { kitchen.got("order_thread_message", "Kommt gleich") }
        // The answer's result carries the thread as it stood (open): it has to arrive before the close.
        app.await("answer confirmed here") { service.orderThreadOutbox.isEmpty() }
        app.tap("Abschliessen")
        // closedBy stores the display name, not the account key.
        stored("closed") { c -> c.threads[order]?.closedBy == "Mara Frei" }
        app.await("kitchen told") { kitchen.got("order_thread_changed", "Mara Frei") }
        // Waits until the close has been confirmed before the reopen button is used.
        app.await("close confirmed here") { service.pendingThreadStateChanges.isEmpty() }
        app.awaitText("Wieder öffnen")
        app.tap("Wieder öffnen")
        // takeIf yields null while either closing field is still set, so the wait lasts until both
        // are cleared.
        stored("reopened") { c -> c.threads[order]?.takeIf { it.closedAt == null && it.closedBy == null } }
        app.awaitText("Abschliessen")
    }

    @Test
    fun supportTicketIsCreatedAnsweredAndClosed() {
        serviceScreen()
        openSidebarEntry("Support")
        app.awaitText("Noch keine Support-Anfragen.")
        compose.onAllNodesWithContentDescription("Neue Anfrage").onLast().performClick()
        app.awaitText("Betreff")
        val fields = compose.onAllNodes(hasSetTextAction())
        val count = fields.fetchSemanticsNodes().size
        // The new-ticket form's text fields are the last two in tree order: the subject first,
        // then the message.
        fields[count - 2].performTextInput("Wechselgeld fehlt")
        fields[count - 1].performTextInput("Keine 5er mehr in der Kasse.")
        compose.mainClock.advanceTimeBy(100)
        app.tap("Anfrage senden")
        // The stored ticket gives the id that the screen's open ticket must match.
        val ticket = stored("ticket") { c -> c.tickets.singleOrNull { it.owner.key == "emp:101" && it.subject == "Wechselgeld fehlt" } }
        // A new ticket opens at once, shows its first message instead of the empty text and offers
        // the close button.
        app.await("ticket open") { service.openSupportTicketId == ticket.id && app.shows("Noch keine Nachrichten.").not() && app.shows("Anfrage schliessen") }
        back()
        back()
        // Two backs leave the ticket and the Support list, so the answer below arrives as a
        // banner.
        app.await("support closed") { !app.shows("Wechselgeld fehlt") }
        app.backend.read { app.backend.area<StandInChat>().answerTicket(ticket.id, "Kommt in 5 Minuten.") }
        app.awaitText("Kommt in 5 Minuten.")
        app.tap("Kommt in 5 Minuten.")
        // Tapping the banner reopens the ticket and clears the pending support banner.
        app.await("ticket open") { service.openSupportTicketId == ticket.id && service.incomingSupportMessage == null && app.shows("Kommt in 5 Minuten.") }
        send("Danke!")
        // Replies from the app are stored with sender "user".
        stored("reply") { c -> c.tickets.first().messages.singleOrNull { it.sender == "user" && it.text == "Danke!" } }
        app.tap("Anfrage schliessen")
        stored("closed") { c -> c.tickets.first().status == "closed" }
        app.awaitText("Diese Anfrage ist geschlossen.")
        // A direct-message banner over Support opens the chat in its place, and its «Senden» takes the tap.
        staff("STAFF-BAR-01").send("type" to "send_direct_message", "to_account" to "emp:101", "text" to "Brauchst du Fünfer?", "client_ref" to "n1")
        app.awaitText("Brauchst du Fünfer?")
        app.tap("Brauchst du Fünfer?")
        // The closed-ticket text must be gone, showing the chat replaced Support rather than
        // opening on top of it.
        app.await("chat instead of Support") { service.activeChatPartner == "emp:104" && !app.shows("Diese Anfrage ist geschlossen.") }
        send("Ja, bitte")
        stored("sent in the chat") { c -> c.directs.singleOrNull { it.to.key == "emp:104" && it.text == "Ja, bitte" } }
    }

    @Test
    fun shiftStartNoticeAndAgeCheckAreAcknowledged() {
        app.openLogin()
        app.logIn("STAFF-BAR-01", "Nico Berger")
        app.awaitText("Hinweis zum Schichtbeginn")
        app.tap("Verstanden")
        app.await("shift start acknowledged") {
            // Each acknowledgement is a triple of account, hint and outcome; the wait lasts until
            // the shift-start hint is confirmed for this account.
            app.backend.read { st -> st.hintAcks.values.any { it.first == "emp:104" && it.second == "shift_start" && it.third == "confirmed" } }
        }
        app.await("notice closed") { !app.shows("Hinweis zum Schichtbeginn") }
        app.stationWithoutCards()
        app.awaitText("Aperol Spritz")
        // Lets the station grid finish appearing before the item is tapped.
        compose.mainClock.advanceTimeBy(1_000)
        app.tap("Aperol Spritz")
        app.awaitText("1 Artikel")
        // "Bar" also appears as plain text, so only clickable nodes count, and the last one is
        // taken.
        compose.onAllNodes(hasText("Bar") and hasClickAction()).onLast().performClick()
        app.awaitText("Alterskontrolle 18+")
        app.tap("Alter geprüft – weiter")
        app.await("age check acknowledged") {
            // The age check raised for this item must be stored as confirmed, like the shift-start
            // hint.
            app.backend.read { st -> st.hintAcks.values.any { it.first == "emp:104" && it.second == "age_check" && it.third == "confirmed" } }
        }
    }

    @Test
    fun cancelledLastLoginThenANewGroupMemberLogsIn() {
        app.openLogin()
        app.logIn("STAFF-STAND-01", "Selin Arslan")
        // Logs out on the UI thread, leaving the quick re-login offer for the same user.
        compose.runOnUiThread { service.logoutNow() }
        app.awaitText("Weiter als Selin Arslan")
        app.tap("Weiter als Selin Arslan", substring = true)
        app.awaitText("Grillstand")
        // Cancels that re-login, so the group token below starts a fresh login.
        app.tap("Abbrechen")
        // A group token asks for a name instead of logging in a known account.
        compose.runOnUiThread { service.submitToken("GROUP-BAR-01") }
        app.awaitText("Vor- und Nachnamen")
        // The first text field takes the first name and the second the last name, joined as "Tim
        // Neu" below.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Tim")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Neu")
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText("Anmelden") and hasClickAction()).onLast().performClick()
        app.awaitText("Jetzt starten")
        app.tap("Jetzt starten")
        app.awaitText("Abmelden (halten)")
        // The active user carries the name entered above, not the cancelled user's.
        assertEquals("Tim Neu", service.activeUser?.name)
    }
}
