/*
 * Drives the waiter's ordering and payment screens through AppDriver and checks what lands in the
 * backend's StandInOrders area. The helpers chain into flows. startService logs in and waits for
 * the menu. checkoutAtTable goes from the cart through the table keypad to the tab choice. payCash
 * or payItemWithANote finish the payment on the cash pad. Each step waits for its text with see,
 * then lets the main looper run before the Compose clock moves, and results are read back through
 * stored.
 */
package ch.dranera.taporder

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.performClick
import ch.dranera.taporder.stubs.StandInBackend
import ch.dranera.taporder.stubs.StandInOrder
import ch.dranera.taporder.stubs.StandInOrderItem
import ch.dranera.taporder.stubs.StandInOrders
import java.time.Duration
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The service role's point-of-sale jobs (MenuOrderView, PaymentView) against the stand-in's orders area. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ServiceOrderTest {
    @get:Rule
    val app = AppDriver(seedFor = { name, seed ->
        val settings = seed.getJSONObject("event").getJSONObject("settings")
        if (name.startsWith("tablesOff")) settings.put("table_tabs_enabled", false)
        if (name.startsWith("wertkarteWithoutPhotos")) settings.put("wertkarte_confirm_photo", false)
    })
    private val compose get() = app.compose

    /** Lets time run: the main looper first (snapshot changes of a tap are applied there), then the clock. */
    private fun advance(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
    }
    /** Waits for [text] (printing what the screen shows when it does not come). */
    private fun see(text: String) {
        // When app.await gives up with an IllegalStateException, the handler prints every text
        // node of the unmerged tree joined by " | ". It then rethrows the same exception, so the
        // test still fails with its original error.
        try { app.await(text) { app.shows(text) } } catch (e: IllegalStateException) {
            println(compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
                .joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() })
            throw e
        }
    }
    /**
     * This is the tap pattern most steps use: wait for the text, let 100 ms pass, tap, then let
     * the default 300 ms pass. substring is handed to app.tap for labels whose full text carries
     * more, such as "Zahlung 1 von 2 kassieren".
     */
    private fun go(text: String, substring: Boolean = false) {
        see(text)
        advance(100)
        app.tap(text, substring)
        advance()
    }
    /**
     * The block runs on the orders area inside app.backend.read. lastOrder takes the newest stored
     * order, so callers first wait for at least one order to exist.
     */
    private fun <T> stored(block: (StandInOrders) -> T): T = app.backend.read { block(app.backend.area<StandInOrders>()) }
    private fun lastOrder(): StandInOrder = stored { it.orders.last() }

    /** Logs in as the waiter and waits for the menu. */
    private fun startService() {
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        // The Verstanden dialog after login is dismissed before the menu is awaited.
        go("Verstanden")
        see("Mineral 5dl")
    }

    /** "Weiter" with the cart, the table number on the keypad, then the choice of the tab overlay. */
    private fun checkoutAtTable(table: String, choice: String) {
        go("Weiter")
        see("Theke")
        // Each character of table becomes one keypad tap, 50 ms apart, so "12" would be the taps 1
        // then 2. The keypad's Weiter follows directly, and the default 300 ms pass before the
        // overlay choice is awaited.
        table.forEach { app.tap(it.toString()); advance(50) }
        app.tap("Weiter")
        advance()
        go(choice)
    }

    /** Pays the shown amount in cash with a 20 note; paid in full, the payment finishes by itself. */
    private fun payCash(kassieren: String = "Kassieren") {
        go(kassieren, substring = true)
        go("Bar")
        see("Sollbetrag")
        // Index 1 is the second note of the pad's top row. With the notes 10, 20, 50 and 100 that
        // the cash test sees, this is 20, which covers 6.50, 7.25 or 14.50.
        notes()[1].performClick()
        advance()
        // Paid in full: the payment finishes by itself.
        go("Zahlen")
    }

    /** Opens the service sidebar (the menu button left in the top bar). */
    private fun openSidebar() {
        val buttons = compose.onAllNodes(hasClickAction(), useUnmergedTree = true)
        val nodes = buttons.fetchSemanticsNodes()
        // The menu button is found by position: among clickable nodes whose top lies between 90
        // and 140 px, the leftmost is clicked. The index taken from the fetched list is reused on
        // buttons, so both must list the nodes in the same order.
        buttons[nodes.indices.filter { nodes[it].boundsInRoot.top in 90f..140f }.minBy { nodes[it].boundsInRoot.left }].performClick()
        advance(600)
    }

    /** An order stored before the test (another waiter's), with one Mineral at [table]. */
    private fun storeEarlierOrder(table: String, paid: Boolean) = app.backend.read {
        val order = StandInOrder(
            id = 900, eventId = 12, tableId = table, employeeId = 102, accountKey = "emp:102", employeeName = "Jonas Graf", role = "kasse",
            items = mutableListOf(StandInOrderItem(4001, 101, "Mineral 5dl", null, 4.5, 1, null, null, 2.0, 1, 1, "Becher", null, false, false)),
            notes = null, clientRef = "earlier", tableTab = false, published = true, pickupToken = null, ageCheck = null,
        )
        // paid separates the two tablesOff cases. An unpaid order makes table 3 show Tisch belegt.
        // A paid one only brings the warning that something may already have been ordered.
        if (paid) order.paidAt = OffsetDateTime.now()
        app.backend.area<StandInOrders>().orders += order
    }

    /** Per item: [item] alone is selected and paid in cash with the first bank note. */
    private fun payItemWithANote(item: String) {
        go(item)
        go("Auswahl kassieren", substring = true)
        go("Bar")
        see("Sollbetrag")
        // Index 0 is the smallest note offered, 10 in the cash test. That covers the Mineral at
        // 6.50 or the Bratwurst at 8.00.
        notes()[0].performClick()
        advance()
        go("Zahlen")
    }

    /** A Mineral and a Bratwurst for table 2, paid now per item: the Mineral alone, stored as paid. */
    private fun payMineralOfMineralAndBratwurst() {
        startService()
        go("Mineral 5dl")
        go("Essen")
        go("Bratwurst")
        checkoutAtTable("2", "Jetzt bezahlen")
        see("Artikel wählen")
        payItemWithANote("Mineral 5dl")
        // The helper returns only once the server's copy shows the Mineral's paidQuantity at 1.
        // Both callers rely on the partial payment being stored.
        app.await("progress") { stored { lastOrder().items[0].paidQuantity == 1 } }
    }

    /** The bank notes the cash pad offers (the tiles of its first scrolling row). */
    private fun notes(): List<SemanticsNodeInteraction> {
        val rows = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
        val tiles = compose.onAllNodes(hasClickAction() and hasParent(rows), useUnmergedTree = true)
        val all = tiles.fetchSemanticsNodes()
        // Only tiles in the topmost scrolling row count as notes: among clickable children of a
        // horizontally scrolling node, those with the smallest y are kept.
        val top = all.minOf { it.positionInRoot.y }
        return all.indices.filter { all[it].positionInRoot.y == top }.map { tiles[it] }
    }

    @Test
    fun cashPaymentGivesChangeTakesATipAndLeavesOutBlockedNotes() {
        startService()
        go("Mineral 5dl")
        checkoutAtTable("2", "Jetzt bezahlen")
        go("Kassieren", substring = true)
        go("Bar")
        see("Sollbetrag")
        go("Trinkgeld")
        // Typing 1, 5, 0 on the tip keypad gives a tip of 1.50 on the 6.50 Mineral, so 8.00 is
        // due.
        listOf("1", "5", "0").forEach { app.tap(it); advance(100) }
        go("Übernehmen")
        val notes = notes()
        // 10, 20, 50, 100: the event blocks 200 and 1000.
        assertEquals(4, notes.size)
        // The 10 note against 8.00 leaves 2.00 in change, which must show before Zahlen is tapped.
        notes[0].performClick()
        advance()
        see("2.00 CHF")
        go("Zahlen")
        app.await("paid") { lastOrder().isPaid }
        val order = lastOrder()
        assertEquals("cash", order.paymentMethod)
        assertEquals(1.5, order.tip, 0.001)
        // The first payment part keeps the 8.00 split into amount 6.5 and tip 1.5. Its cash record
        // holds given 10 and change 2, and the note appears as 1000 cents.
        val part = order.paymentParts.getJSONObject(0)
        assertEquals(6.5, part.getDouble("amount"), 0.001)
        assertEquals(1.5, part.getDouble("tip"), 0.001)
        val cash = part.getJSONObject("cash")
        assertEquals(10.0, cash.getDouble("given"), 0.001)
        assertEquals(2.0, cash.getDouble("change"), 0.001)
        assertEquals(1000, cash.getJSONArray("denominations").getJSONObject(0).getInt("cents"))
    }

    @Test
    fun orderWrittenToATableTabStaysOpenOnTheTable() {
        startService()
        go("Mineral 5dl")
        checkoutAtTable("1", "Auf Tisch 1 schreiben")
        see("Bestellung #1001 ist aufgenommen")
        val order = lastOrder()
        assertTrue(order.tableTab && order.isOpen && order.published)
        assertEquals("1", order.tableId)
        // single() fails unless exactly one table is open. That table's open_amount is the one
        // Mineral at 6.50.
        val table = stored { it.openTables() }.single()
        assertEquals(6.5, table.getDouble("open_amount"), 0.001)
        see("Offen auf Tisch 1: CHF 6.50")
    }

    @Test
    fun variantAndAgeCheckedItemsGoFromTheGridIntoTheSentOrder() {
        startService()
        go("Bier")
        go("Bier 5dl")
        go("Essen")
        go("Bratwurst")
        go("Bratwurst")
        go("Weiter")
        // Bier 5dl asks for an age check after Weiter. The extra 500 ms lets the keypad with Theke
        // come up after the confirmation.
        go("Alter geprüft – weiter")
        advance(500)
        see("Theke")
        app.tap("2")
        advance(50)
        app.tap("Weiter")
        advance()
        go("Jetzt bezahlen")
        go("Gesamt")
        go("Kassieren", substring = true)
        app.await("order stored") { stored { it.orders.isNotEmpty() } }
        val order = lastOrder()
        assertEquals(listOf("Bier 5dl" to 1, "Bratwurst" to 2), order.items.map { it.name to it.quantity })
        assertEquals("Bier", order.items[0].parentName)
        assertEquals(1022, order.items[0].itemId)
        // 7.50 + 2.00 deposit, 2 × 8.00
        assertEquals(25.5, order.price, 0.001)
        assertEquals(16, order.ageCheck?.getInt("level"))
        assertEquals("2", order.tableId)
        // Paid at once: the stations hear of it when the payment is done.
        assertTrue(!order.published && order.isOpen)
    }

    @Test
    fun perItemPaymentKeepsItsProgressOnTheServer() {
        payMineralOfMineralAndBratwurst()
        // With only the Mineral paid, the Bratwurst stays at paidQuantity 0, and the session
        // already holds exactly one payment part.
        assertEquals(0, lastOrder().items[1].paidQuantity)
        assertEquals(1, stored { lastOrder().session.getJSONArray("payment_parts").length() })
        payItemWithANote("Bratwurst")
        app.await("paid") { lastOrder().isPaid }
        val parts = lastOrder().paymentParts
        // The two parts come in payment order: 6.5 for the Mineral, then 8.0 for the Bratwurst.
        assertEquals(listOf(6.5, 8.0), (0 until parts.length()).map { parts.getJSONObject(it).getDouble("amount") })
    }

    @Test
    fun splitPaymentCountsThePersonsPaidOnTheServer() {
        startService()
        go("Mineral 5dl")
        go("Essen")
        go("Bratwurst")
        checkoutAtTable("2", "Jetzt bezahlen")
        go("Prozentual")
        // Prozentual splits 14.50 (Mineral 6.50 + Bratwurst 8.00) into two shares of 7.25.
        see("je 7.25 CHF")
        payCash("Zahlung 1 von 2 kassieren")
        // After the first share the session counts one person as paid and stores split_mode as
        // percent. The second share completes the order with two parts.
        app.await("first person") { stored { lastOrder().session.optInt("split_paid_persons") == 1 } }
        assertEquals("percent", stored { lastOrder().session.optString("split_mode") })
        payCash("Zahlung 2 von 2 kassieren")
        app.await("paid") { lastOrder().isPaid }
        assertEquals(2, lastOrder().paymentParts.length())
    }

    @Test
    fun twintShowsTheServedQrAndConfirmsAfterTheDelay() {
        startService()
        go("Mineral 5dl")
        checkoutAtTable("2", "Jetzt bezahlen")
        go("Kassieren", substring = true)
        go("TWINT")
        // The QR for the event must be cached as an image. The confirm button first carries a
        // countdown in parentheses, hence the prefix that is awaited.
        app.await("QR image") { TwintQrCache.cachedContent("/uploads/twint/qr-event12.png") is TwintQrCache.Content.Image }
        see("Bezahlt bestätigen (")
        // 11 s on the Compose clock pass the confirmation delay, after which the plain Bezahlt
        // bestätigen label is tapped.
        advance(11_000)
        go("Bezahlt bestätigen")
        app.await("paid") { lastOrder().isPaid }
        assertEquals("twint", lastOrder().paymentMethod)
    }

    @Test
    fun helperBonCoversItsMenuAndIsCounted() {
        startService()
        go("Mineral 5dl")
        go("Essen")
        go("Bratwurst")
        checkoutAtTable("2", "Jetzt bezahlen")
        go("Gesamt")
        go("Kassieren", substring = true)
        go("Bon / Helferbon")
        // The bon is added by its content description, and the helper's name goes into the only
        // text field. The 1 s advance lets the quote with Durch Bons gedeckt appear.
        compose.onNode(hasContentDescription("Bon Helferbon hinzufügen")).performClick()
        advance()
        compose.onNode(hasSetTextAction()).performTextInput("Lea Keller")
        advance(1_000)
        app.await("quote") { app.shows("Durch Bons gedeckt") }
        go("Bon anrechnen")
        app.await("paid") { lastOrder().isPaid }
        val order = lastOrder()
        // The bon covers the whole 14.50, and the backend's settings count one use on the first
        // bon.
        assertEquals(14.5, order.bonAmount, 0.001)
        assertEquals("Lea Keller", order.bons.getJSONObject(0).getString("helper_name"))
        assertEquals(1, app.backend.read { s -> s.settings.getJSONArray("bons").getJSONObject(0).getInt("quantity_used") })
    }

    @Test
    fun wertkarteWithoutPhotosIsBookedAsMethodOther() {
        startService()
        go("Mineral 5dl")
        checkoutAtTable("2", "Jetzt bezahlen")
        go("Kassieren", substring = true)
        go("Wertkarte (extern)")
        // With the photo confirmation turned off by the seed hook, confirming at once books the
        // order with payment method other.
        go("Zahlung bestätigen")
        app.await("paid") { lastOrder().isPaid }
        assertEquals("other", lastOrder().paymentMethod)
    }

    @Test
    fun wertkartePhotoFieldOpensItsPreviewAndConfirmationNeedsBothPhotos() {
        startService()
        go("Mineral 5dl")
        checkoutAtTable("2", "Jetzt bezahlen")
        go("Kassieren", substring = true)
        go("Wertkarte (extern)")
        see("Beide Fotos aufnehmen")
        // The field opens its camera cover (titled like the field) over the preview; no camera here, so back.
        go("Antippen für Foto")
        // While the capture cover is up, Nachher appears twice, on the field and as the cover's
        // title; after back it appears once. Back is sent through the activity's dispatcher on the
        // UI thread.
        app.await("capture cover") { compose.onAllNodesWithText("Nachher").fetchSemanticsNodes().size == 2 }
        compose.activity.onBackPressedDispatcher.let { d -> compose.runOnUiThread { d.onBackPressed() } }
        app.await("capture cover closed") { compose.onAllNodesWithText("Nachher").fetchSemanticsNodes().size == 1 }
        go("Bestätigen")
        // Without both photos, Bestätigen leaves the prompt in place and no order is paid.
        assertTrue(app.shows("Beide Fotos aufnehmen"))
        assertTrue(stored { it.orders.none { o -> o.isPaid } })
    }

    @Test
    fun openOrderIsResumedFromTheOrdersList() {
        payMineralOfMineralAndBratwurst()
        // Leaving with the Mineral paid and the Bratwurst open makes the order appear in the
        // orders list as a partial payment to resume.
        go("Abbrechen")
        openSidebar()
        go("Bestellungen")
        go("Teilzahlung fortsetzen")
        see("1 bezahlt")
        payItemWithANote("Bratwurst")
        app.await("paid") { lastOrder().isPaid }
        // Resuming continues the same order: there is still one order, now with two payment parts.
        assertEquals(1, stored { it.orders.size })
        assertEquals(2, lastOrder().paymentParts.length())
    }

    @Test
    fun tableIsPaidOnceThroughItsOpenOrders() {
        startService()
        go("Mineral 5dl")
        checkoutAtTable("1", "Auf Tisch 1 schreiben")
        // After the first tab entry, Weiter starts a second order, which is written to the same
        // table 1.
        see("Auf Tisch 1 geschrieben")
        go("Weiter")
        go("Essen")
        go("Bratwurst")
        checkoutAtTable("1", "Auf Tisch 1 schreiben")
        go("Tische öffnen")
        see("2 Bestellungen")
        go("Fenster")
        go("Gesamt")
        payCash()
        // Paying the table once pays both orders. One paid result totals 14.50 (6.50 + 8.00), and
        // no table stays open.
        app.await("table paid") { stored { it.orders.all { o -> o.isPaid } } }
        assertEquals(2, stored { it.orders.size })
        assertEquals(14.5, stored { it.paidResults.values.single().getDouble("total") }, 0.001)
        assertTrue(stored { it.openTables().isEmpty() })
    }

    @Test
    fun ordersTakenOfflineAreSentAfterTheNextLoginWithAReport() {
        startService()
        // Closing the backend drops the connection. Ordering starts only once the service has left
        // the Connected state.
        app.backend.close()
        app.await("offline") { app.service.connectionState != LoginWebSocketService.ConnectionState.Connected }
        repeat(2) { n ->
            go("Mineral 5dl")
            checkoutAtTable("2", "Jetzt bezahlen")
            payCash()
            go("Neue Bestellung")
            // Each offline order queues submit_order then mark_paid, so 2 entries are pending
            // after the first round and 4 after the second.
            assertEquals(List(n + 1) { listOf("submit_order", "mark_paid") }.flatten(), app.service.loadPendingOrders().map { it.getString("type") })
        }
        // A fresh backend is started. The wait taps Erneut versuchen whenever it shows and allows
        // 60 s for the report.
        app.backend = StandInBackend.start()
        app.await("report", seconds = 60) {
            if (app.shows("Erneut versuchen")) app.tap("Erneut versuchen")
            app.shows("Offline-Buchungen nachgesendet")
        }
        // All 4 queued bookings are accepted, and both orders end up stored as paid in cash.
        see("Alle 4 Buchungen wurden angenommen.")
        val orders = stored { it.orders.toList() }
        assertEquals(2, orders.size)
        assertTrue(orders.all { it.isPaid && it.paymentMethod == "cash" })
    }

    @Test
    fun stockLimitStopsTheCartAtWhatIsLeft() {
        startService()
        go("Essen")
        // Four taps on Pommes with 3 left stop the cart at 3×. The server session then holds 3 of
        // item 202.
        repeat(4) { go("Pommes") }
        see("3×")
        app.await("hold") { app.backend.read { app.backend.sessions.any { s -> s.cart[202] == 3 } } }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun stockHintShowsOnceBesideTheCartOnATablet() {
        startService()
        go("Essen")
        go("Pommes")
        see("Nur noch 3x Pommes verfügbar.")
        assertEquals(1, compose.onAllNodesWithText("Nur noch 3x Pommes verfügbar.").fetchSemanticsNodes().size)
    }

    @Test
    fun refusedAgeCheckKeepsTheCartAndSendsNothing() {
        startService()
        go("Bier")
        go("Bier 3dl")
        // Refusing the 16+ check for Bier 3dl keeps its one item in the cart, never opens the
        // keypad and stores no order.
        advance(1_000)
        go("Weiter")
        see("Alterskontrolle 16+")
        go("Abbrechen")
        assertTrue(!app.shows("Theke") && app.shows("1 Artikel"))
        assertTrue(stored { it.orders.isEmpty() })
    }

    @Test
    fun tablesOffGateBlocksATableWithAnUnpaidOrder() {
        storeEarlierOrder("3", paid = false)
        startService()
        go("Mineral 5dl")
        go("Weiter")
        see("Theke")
        app.tap("3")
        advance(50)
        app.tap("Weiter")
        see("Tisch belegt")
        assertTrue(!app.shows("Kassieren"))
    }

    @Test
    fun tablesOffDuplicateWarningNamesWhatTheTableAlreadyHas() {
        storeEarlierOrder("3", paid = true)
        startService()
        go("Mineral 5dl")
        go("Weiter")
        see("Theke")
        app.tap("3")
        advance(50)
        app.tap("Weiter")
        see("Vielleicht schon bestellt")
        go("Trotzdem bestellen")
        see("Kassieren")
    }

    @Test
    fun tableLabelOnlySetsTheTable() {
        startService()
        // Tischnummer sets table 4 through the keypad without starting checkout: after 1 s neither
        // Theke nor Bezahlen is shown.
        go("Tischnummer")
        see("Theke")
        app.tap("4")
        advance(50)
        app.tap("Weiter")
        advance()
        see("Tisch 4")
        advance(1_000)
        assertTrue(!app.shows("Theke") && !app.shows("Bezahlen"))
    }
}
