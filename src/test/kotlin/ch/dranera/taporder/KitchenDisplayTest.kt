package ch.dranera.taporder

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import ch.dranera.taporder.stubs.StandInOrderItem
import ch.dranera.taporder.stubs.StandInOrders
import ch.dranera.taporder.stubs.StandInRelay
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Kitchen / handover: the Ausgabe's KitchenView from MainActivity and the devices it feeds through the relay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class KitchenDisplayTest {
    @get:Rule
    val app = AppDriver()
    private val backend get() = app.backend

    /** A service device books an order on the stand-in's session socket, as the app sends it; returns its id. */
    private fun order(table: String, vararg lines: Pair<Int, Int>): Int {
        // The listener runs on OkHttp's threads, so replies pass through a blocking queue that
        // this test thread polls.
        val replies = LinkedBlockingQueue<JSONObject>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(backend.origin.replace("http", "ws") + "/ws").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { replies += JSONObject(text) } })
        // The staff token is sent before the order on the same socket, so the order is submitted
        // as that logged-in service device.
        socket.send(JSONObject().put("type", "scan_token").put("token", "STAFF-SERVICE-01").toString())
        // Each pair is an item id and a quantity: 201 to 2 becomes {"item_id":201,"quantity":2}.
        socket.send(JSONObject().put("type", "submit_order").put("event_id", 12).put("table_id", table)
            .put("items", JSONArray(lines.map { (id, qty) -> JSONObject().put("item_id", id).put("quantity", qty) })).toString())
        // Replies that are not order_result are skipped. If ten seconds pass with no reply, poll
        // returns null, the sequence ends, and first throws NoSuchElementException.
        val result = generateSequence { replies.poll(10, TimeUnit.SECONDS) }.first { it.optString("type") == "order_result" }
        // Code 1000 is a normal close; the order is already stored, so only the id is needed
        // afterwards.
        socket.close(1000, null)
        return result.getInt("order_id")
    }

    /**
     * Throws if the order is missing or has no item with that exact name.
     */
    private fun item(orderId: Int, name: String): StandInOrderItem =
        backend.read { backend.area<StandInOrders>().order(orderId)!!.items.first { it.name == name } }
    /**
     * Matches only nodes whose whole text equals the given text, so "42" does not match "Nr. 42".
     */
    private fun showsExactly(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openKitchen() {
        app.openLogin()
        app.logIn("STAFF-AUSGABE-01", "Eva Studer")
    }

    @Test
    fun kitchenShowsStoredOrdersAdvancesAnItemAndOpensTheOrder() {
        // Two lines: two of item 201 and one of item 203. In the later tests, item 201 is the one
        // read back as "Bratwurst".
        val id = order("1", 201 to 2, 203 to 1)
        openKitchen()
        app.awaitText("#$id · Saal · Tisch 1")
        app.awaitText("Raclette")
        app.tap("Bratwurst")
        app.await("item stored and shown as preparing") { item(id, "Bratwurst").prepStatus == "preparing" && !app.shows("Nichts in Zubereitung") }
        // Only the tapped item advances; the other line of the same order stays open.
        assertEquals("open", item(id, "Raclette").prepStatus)
        // The long-press sheet opens the order's detail page.
        app.compose.onAllNodesWithText("Raclette", useUnmergedTree = true).onLast().performTouchInput { down(center) }
        app.await("item sheet") { app.shows("Bestellung anzeigen") }
        app.compose.onAllNodesWithText("Raclette", useUnmergedTree = true).onLast().performTouchInput { up() }
        app.tap("Bestellung anzeigen")
        app.awaitText("Bestellung #$id")
    }

    @Test
    fun handedOutLineIsRecalledToItsColumn() {
        val id = order("1", 201 to 1)
        backend.read { backend.area<StandInOrders>().order(id)!!.items.forEach { it.prepStatus = "served" } }
        openKitchen()
        app.awaitText("Ausgegeben (1)")
        assertFalse(app.shows("#$id · Saal · Tisch 1"))
        app.tap("Ausgegeben (1)")
        app.awaitText("Zurückholen")
        app.tap("Zurückholen")
        // Recalling sets the item back to "ready", not to "open".
        app.await("recalled in the stand-in") { item(id, "Bratwurst").prepStatus == "ready" }
        app.await("back in its column") { app.shows("#$id · Saal · Tisch 1") && app.shows("Ausgegeben (0)") }
    }

    @Test
    fun pairedDisplayShowsTheReadyOrderAndDeliversIt() {
        val id = order("1", 201 to 1)
        backend.read { backend.area<StandInOrders>().order(id)!!.items.forEach { it.prepStatus = "ready" } }
        openKitchen()
        app.awaitText("#$id")
        val config = AusgabeDisplayStore.load(12)
        val display = app.otherDevice()
        try {
            // The second argument scans on the display device rather than on the kitchen host.
            app.scan(AusgabeDisplayPairing.codePayload(12, config.pairingId, config.secret!!), display.get())
            app.await("the display shows the ready order") { showsExactly("Tisch 1") }
            app.tap("Tisch 1")
            app.awaitText("Ausliefern")
            app.tap("Ausliefern")
            app.await("delivered through the host") { item(id, "Bratwurst").prepStatus == "served" }
            app.awaitText("Aktuell keine fertigen Bestellungen")
        } finally {
            app.closeDevice(display)
        }
    }

    @Test
    fun displayWithAWrongSecretIsRefusedAndTheHostsLogoutDisconnectsIt() {
        openKitchen()
        val config = AusgabeDisplayStore.load(12)
        val display = app.otherDevice()
        try {
            app.scan(AusgabeDisplayPairing.codePayload(12, config.pairingId, "0".repeat(32)), display.get())
            // The first scan is refused. After closing the message, the display is back at its
            // login screen, and the second scan, with the stored secret, joins as the host's first
            // display.
            app.awaitText("Kopplung abgelehnt")
            app.tap("Schliessen")
            app.awaitText("Persönlichen Code")
            app.scan(AusgabeDisplayPairing.codePayload(12, config.pairingId, config.secret!!), display.get())
            app.awaitText("Anzeige (1)")
            // Logging the host out from the UI thread ends the relay session, which the display
            // reports as disconnected.
            app.compose.runOnUiThread { app.service.logoutNow() }
            app.awaitText("Verbindung getrennt")
        } finally {
            app.closeDevice(display)
        }
    }

    @Test
    fun pickupBoardMovesANumberFromPreparingToReady() {
        // A table id with the nr: prefix shows in the kitchen as "Nr. 42".
        val id = order("nr:42", 201 to 1)
        openKitchen()
        app.awaitText("Nr. 42")
        val config = AusgabeDisplayStore.load(12)
        val board = app.otherDevice()
        try {
            // The pickup board uses the status pairing id and secret, not the display's.
            app.scan(PickupStatusPairing.codePayload(12, config.statusPairingId!!, config.statusSecret!!), board.get())
            app.await("42 in preparation") { showsExactly("42") && app.shows("Noch nichts abholbereit") }
            // Each tap moves the item one step: open to preparing, then preparing to ready. The
            // board moves 42 across only after the second tap.
            app.tap("Bratwurst")
            app.await("preparing") { item(id, "Bratwurst").prepStatus == "preparing" && app.shows("Keine offenen Artikel") }
            app.tap("Bratwurst")
            app.await("ready") { item(id, "Bratwurst").prepStatus == "ready" }
            app.await("42 ready for pickup") {
                showsExactly("42") && app.shows("Keine offenen Bestellungen") && !app.shows("Noch nichts abholbereit")
            }
        } finally {
            app.closeDevice(board)
        }
    }

    @Test
    fun hostListsAndDisconnectsAPairedDisplay() {
        openKitchen()
        val config = AusgabeDisplayStore.load(12)
        val display = DisplayRelaySocket()
        // Connects directly as a relay member with the display role, without a second activity.
        app.compose.runOnUiThread { display.connect(config.pairingId, "display", config.secret!!) }
        app.awaitText("Anzeige (1)")
        app.tap("Anzeige (1)")
        app.awaitText("1 Gerät verbunden")
        app.tap("Trennen")
        app.await("display disconnected by the host") { display.disconnectedByHost }
        app.awaitText("0 Geräte verbunden")
        // getValue throws if the relay has no pairing under the ("disp", pairingId) key; the
        // host's Trennen leaves it with no members.
        assertTrue(backend.read { backend.area<StandInRelay>().pairings.getValue("disp" to config.pairingId).members.isEmpty() })
    }
}
