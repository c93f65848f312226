package ch.dranera.taporder

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.stubs.StandInOrderAdmin
import ch.dranera.taporder.stubs.StandInOrders
import ch.dranera.taporder.stubs.StandInStand
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Orders list, edit, storno, receipt, deposit return, stock, prep times and dishware against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OrdersAdminTest {
    @get:Rule
    val app = AppDriver(seedFor = { name, seed ->
        if (name.startsWith("soldOutStandItem")) seed.getJSONObject("stand").getJSONArray("items").getJSONObject(0).put("stock", 0)
        if (name.startsWith("depositReturnAsVoucher")) {
            seed.getJSONObject("event").getJSONObject("settings").put("bons_enabled", true)
                .put("bons", JSONArray().put(JSONObject().put("id", 5).put("name", "Getränkebon")))
        }
    })
    private val compose get() = app.compose
    private val service get() = app.service
    private val backend get() = app.backend
    private fun orders() = backend.area<StandInOrders>()
    /** Waits for [text], lets covers finish sliding in, then taps it (a button below the fold by its click action). */
    private fun tap(text: String) {
        awaitText(text)
        // 600 ms lets a sliding cover settle, so the tap hits its final position.
        compose.mainClock.advanceTimeBy(600)
        val merged = compose.onAllNodes(hasText(text) and hasClickAction())
        // Prefers a clickable node that carries the text and fires its click through semantics,
        // which works even when the button lies outside the visible area; otherwise falls back to
        // the driver's own tap.
        if (merged.fetchSemanticsNodes().isNotEmpty()) merged.onLast().performSemanticsAction(SemanticsActions.OnClick)
        else app.tap(text)
    }
    private fun awaitText(text: String) = app.awaitText(text)

    @After
    fun cleanUp() {
        // The hidden set persists beyond a single test; 12 is the same value the orders below are
        // submitted with.
        SoldOutHiddenStore.showAll(12)
    }

    private fun loggedIn(token: String = "STAFF-SERVICE-01", name: String = "Mara Frei") {
        app.openLogin()
        app.logIn(token, name)
        awaitText("Hinweis zum Schichtbeginn")
        tap("Verstanden")
        app.await("notice closed") { !app.shows("Hinweis zum Schichtbeginn") }
    }

    /** An order of the logged-in waiter at [table], sent as the app sends it; returns its id. */
    private fun order(table: String, vararg lines: Pair<Int, Int>): Int {
        // The count taken before submitting, so the wait below notices the new order.
        val before = backend.read { orders().orders.size }
        val items = lines.map { (id, qty) -> OrderItemPayload(id, qty) }
        // Submitted on the UI thread with the logged-in service; lines become payloads without
        // unit prices.
        compose.runOnUiThread { service.submitOrder(12, 101, table, 0.0, items) }
        app.await("order stored") { backend.read { orders().orders.size } > before }
        return backend.read { orders().orders.last().id }
    }

    /** Taps the clickable without text that sits top left (the burger of the role screens). */
    private fun openSidebar() {
        // 64 dp in pixels. A node qualifies if its right edge lies left of 128 dp and it is under
        // 64 dp tall; the first such node in tree order is clicked.
        val limit = with(compose.density) { 64.dp.toPx() }
        val nodes = compose.onAllNodes(hasClickAction())
        // indexOfFirst gives -1 when nothing matches, and the lookup then fails.
        val index = nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.right < 2 * limit && it.boundsInRoot.height < limit }
        nodes[index].performClick()
        compose.mainClock.advanceTimeBy(400)
    }

    private fun openOrder(id: Int) {
        openSidebar()
        tap("Bestellungen")
        awaitText("#$id")
        // Tapped only after the row appears, since the list loads from the backend.
        tap("#$id")
        awaitText("Positionen")
    }

    /** Taps the rightmost clickable on the row of [label] (the plus of a counter). */
    private fun tapPlusBeside(label: String) {
        val row = compose.onAllNodesWithText(label, useUnmergedTree = true).onLast().fetchSemanticsNode().boundsInRoot
        val nodes = compose.onAllNodes(hasClickAction(), useUnmergedTree = true)
        val all = nodes.fetchSemanticsNodes()
        // Keeps nodes whose vertical centre lies from one row height above the label to two below
        // it; for a row at 100 to 120 that is 80 to 160. The rightmost of these is taken as the
        // plus.
        val index = all.indices.filter { all[it].boundsInRoot.center.y in row.top - row.height..row.bottom + 2 * row.height }
            .maxBy { all[it].boundsInRoot.left }
        nodes[index].performClick()
    }

    @Test
    fun ordersListLeadsToTheEventOverviewAndTheDetail() {
        loggedIn()
        // Two of item 201 at table 4, shown later as "2 Artikel".
        val id = order("4", 201 to 2)
        openSidebar()
        tap("Bestellungen")
        awaitText("Meine Bestellungen")
        awaitText("#$id")
        // A second tap on the same entry switches from the waiter's own list to the whole event.
        tap("Bestellungen")
        awaitText("Alle Bestellungen im Event")
        tap("#$id")
        awaitText("Positionen")
        awaitText("2 Artikel")
        awaitText("Tisch 4")
    }

    @Test
    fun orderIsEditedFromItsDetail() {
        loggedIn()
        val id = order("4", 201 to 1)
        openOrder(id)
        tap("Positionen bearbeiten")
        awaitText("Bestellung #$id ändern")
        tap("Essen")
        tap("Pommes")
        tap("Änderungen speichern")
        // After saving, the order must hold both lines in this order.
        app.await("edit stored") { backend.read { orders().order(id)!!.items.map { it.itemId } } == listOf(201, 202) }
        app.await("edit closed") { !app.shows("Bestellung #$id ändern") }
        assertEquals(14.0, backend.read { orders().order(id)!!.price }, 0.001)
    }

    @Test
    fun barEditOfAServiceOrderKeepsTheLineTheBarMayNotSell() {
        // A waiter's phone (the app's service) books a Raclette, which the bar may not sell.
        val waiter = LoginWebSocketService().apply { start() }
        app.await("waiter connected") { waiter.connectionState == LoginWebSocketService.ConnectionState.Connected }
        waiter.submitToken("STAFF-SERVICE-01")
        app.await("waiter logged in") { waiter.scannedUser != null }
        waiter.submitOrder(12, 101, "4", 0.0, listOf(OrderItemPayload(203, 1)))
        app.await("order stored") { backend.read { orders().orders.size } == 1 }
        // Closed before the bar logs in, so only the app's own service stays connected.
        waiter.close()
        val id = backend.read { orders().orders.single().id }
        loggedIn("STAFF-BAR-01", "Nico Berger")
        app.stationWithoutCards()
        openSidebar()
        tap("Bestellungen")
        tap("#$id")
        tap("Positionen bearbeiten")
        awaitText("Bestellung #$id ändern")
        tap("Essen")
        tap("Bratwurst")
        tap("Änderungen speichern")
        // The line the bar cannot sell must survive the bar's edit next to the added line.
        app.await("edit stored") { backend.read { orders().order(id)!!.items.associate { it.itemId to it.quantity } } == mapOf(203 to 1, 201 to 1) }
    }

    @Test
    fun editBeyondStockIsRefused() {
        loggedIn()
        val id = order("4", 202 to 1)
        // Asks for 4 at a unit price of 6.0, so the total sent is 24.0.
        compose.runOnUiThread { service.updateOrderItems(id, listOf(OrderItemPayload(202, 4, unitPrice = 6.0)), 24.0) }
        app.await("refused") { service.editOrderState is PaymentCommandState.Failed }
        // The refusal reports 3 available against 4 requested.
        assertEquals(3, service.insufficientStock?.available)
        assertEquals(4, service.insufficientStock?.requested)
        awaitText("Nicht genug vorhanden")
        // The stored line keeps its original quantity of 1.
        assertEquals(1, backend.read { orders().order(id)!!.items.single().quantity })
    }

    @Test
    fun openOrderIsStornoedFromItsDetail() {
        loggedIn()
        val id = order("4", 201 to 1)
        openOrder(id)
        tap("Stornieren")
        awaitText("Stornieren (")
        // The confirm button first shows a countdown in parentheses; the wait lasts up to 30 until
        // that label is gone.
        app.await("storno button free", seconds = 30) { compose.onAllNodesWithText("Stornieren (", substring = true).fetchSemanticsNodes().isEmpty() }
        tap("Stornieren")
        app.await("storno stored") { backend.read { orders().order(id)!!.cancelledAt != null } }
        awaitText("Storniert")
        // Cancelling gives the sold count of item 201 back, down to 0.
        assertEquals(0, backend.read { it.stockSold[201] })
    }

    @Test
    fun paidOrderIsNotStornoedWithoutAReason() {
        loggedIn()
        val id = order("4", 201 to 1)
        backend.read { state -> orders().pay(orders().order(id)!!, state.staff.getValue("STAFF-SERVICE-01"), JSONObject()) }
        compose.runOnUiThread { service.stornoOrder(id) }
        app.await("refused") { service.stornoState is PaymentCommandState.Failed }
        assertEquals("Für eine bezahlte Bestellung braucht es einen Grund.", (service.stornoState as PaymentCommandState.Failed).message)
        assertNull(backend.read { orders().order(id)!!.cancelledAt })
    }

    @Test
    fun depositReturnAsVoucherNamesTheBonType() {
        loggedIn()
        openSidebar()
        tap("Rückgabe")
        awaitText("Depot-Rückgabe")
        // Two taps on the plus raise the cup count to 2, so the voucher shows CHF 4.00.
        tapPlusBeside("Becher")
        tapPlusBeside("Becher")
        tap("Gutschein")
        awaitText("Getränkebon")
        tap("Depot-Gutschein: CHF 4.00")
        awaitText("CHF 4.00 Gutschein ausbezahlt")
        val booked = backend.read { backend.area<StandInOrderAdmin>().depositReturns.single() }
        // The method is "bon", the reference is the seeded voucher id 5, and the quantity is 2.
        assertEquals(listOf("bon", "5", "2"), listOf(booked.method, booked.refundRef, booked.quantity.toString()))
    }

    @Test
    fun depositReturnAtTheCashDeskPaysCash() {
        loggedIn("STAFF-KASSE-01", "Jonas Graf")
        app.stationWithoutCards()
        openSidebar()
        tap("Pfand")
        awaitText("Depot-Rückgabe")
        tapPlusBeside("Becher")
        // One cup pays CHF 2.00 in cash.
        tap("Bar auszahlen: CHF 2.00")
        awaitText("CHF 2.00 Bar ausbezahlt")
        val booked = backend.read { backend.area<StandInOrderAdmin>().depositReturns.single() }
        // The cashier's name is recorded with the method.
        assertEquals("cash" to "Jonas Graf", booked.method to booked.byName)
    }

    @Test
    fun soldOutItemIsRefilledFromTheStockList() {
        loggedIn()
        openSidebar()
        tap("Bestand")
        awaitText("ausverkauft")
        val row = compose.onAllNodesWithText("Eistee", useUnmergedTree = true).onLast().fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodesWithText("Auffüllen", useUnmergedTree = true)
        // The refill button whose centre lies within one row height of the Eistee row.
        val index = buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top - row.height..row.bottom + row.height }
        buttons[index].performClick()
        awaitText("Eistee auffüllen")
        tap("+6")
        tap("+6 auffüllen")
        // Refilling a sold-out item by 6 leaves exactly 6 in stock.
        app.await("refill stored") { backend.read { it.stockLeft(104) } == 6 }
        awaitText("noch 6")
    }

    @Test
    fun refillOfAnItemWithoutStockIsRefused() {
        loggedIn()
        var outcome: StockRefillOutcome? = null
        // refillStock suspends, so it runs in a coroutine on the main thread and the result is
        // stored for polling.
        compose.runOnUiThread { MainScope().launch { outcome = service.refillStock(203, 5, "ref-1") } }
        app.await("answer") { outcome != null }
        // Item 203 has no tracked stock, so the refill is rejected and no stock entry appears.
        assertEquals("STOCK_NOT_TRACKED", (outcome as StockRefillOutcome.Rejected).code)
        assertNull(backend.read { it.stockLeft(203) })
    }

    @Test
    fun soldOutItemIsHiddenOnThisDevice() {
        loggedIn()
        tap("Eistee")
        awaitText("Eistee ist ausverkauft")
        tap("Auf diesem Gerät ausblenden")
        app.await("hidden") { !app.shows("Eistee") }
        // The hidden item is kept per value 12 and cleared again in cleanUp.
        assertEquals(setOf(104), SoldOutHiddenStore.hidden(12))
    }

    @Test
    fun standHidesASoldOutItemOfAnotherStation() {
        app.openLogin()
        app.logIn("STAFF-STAND-01", "Selin Arslan")
        app.stationWithoutCards()
        tap("Eistee")
        // An item of another station gets this sheet, which still offers hiding.
        awaitText("Dieser Artikel gehört nicht zum Stand")
        tap("Auf diesem Gerät ausblenden")
        app.await("hidden on the stand grid") { !app.shows("Eistee") }
    }

    @Test
    fun soldOutStandItemIsRefilledFromItsSheet() {
        app.openLogin()
        app.logIn("STAFF-STAND-01", "Selin Arslan")
        app.stationWithoutCards()
        tap("Essen")
        tap("Maiskolben")
        // The stand's item must be loaded before its refill button can act.
        app.await("stand items loaded") { service.standItem(301) != null }
        tap("Bestand auffüllen")
        tap("+1 hinzufügen")
        app.await("stock stored") { backend.read { backend.area<StandInStand>().items.getValue(301).optInt("stock") } == 1 }
        // Sold out is lifted in the service's menu data once stock is above 0.
        app.await("sold out lifted") { service.menuData?.pages?.flatMap { it.items }?.single { it.itemId == 301 }?.isSoldOut == false }
    }

    @Test
    fun receiptOfAnOrderIsShownAsQrAndShared() {
        loggedIn()
        val id = order("4", 201 to 1)
        openOrder(id)
        tap("Quittung anzeigen")
        awaitText("Code scannen")
        awaitText("Bestellung Nr. $id")
        tap("Link senden")
        // The share tap starts a chooser; the shared intent sits in its EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val shared = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link is the backend origin, then /receipt/, the order id and a dash.
        assertTrue(shared, shared.startsWith("${backend.origin}/receipt/$id-"))
    }

    @Test
    fun prepTimesListAndItemDetail() {
        loggedIn()
        val id = order("4", 201 to 1)
        // Ready 300 seconds after creation, that is 5 minutes, so with one order the median and
        // the mean are both 5.
        backend.read { orders().order(id)!!.let { o -> o.items.single().readyAt = o.createdAt.plusSeconds(300) } }
        openSidebar()
        tap("Zubereitungszeiten")
        awaitText("5 Min")
        tap("Bratwurst")
        awaitText("Median 5 Min · Ø 5 Min · 1 Bestellungen")
    }

    @Test
    fun dishwareIsOrderedForATable() {
        loggedIn()
        openSidebar()
        tap("Geschirr")
        awaitText("Geschirr bestellen")
        tapPlusBeside("Weinglas")
        tapPlusBeside("Weinglas")
        // The last text field takes table 7.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("7")
        // Two wine glasses make a total of 3.00 CHF.
        tap("Bestellen · 3.00 CHF")
        app.await("dishware order stored") { backend.read { orders().orders.size } == 1 }
        val stored = backend.read { orders().orders.single() }
        // The dishware order is stored as a normal order with notes "Geschirr", one line of 2
        // glasses and price 3.0.
        assertEquals(listOf("7", "Geschirr", "Weinglas", "2", "3.0"),
            listOf(stored.tableId, stored.notes, stored.items.single().name, stored.items.single().quantity.toString(), stored.price.toString()))
    }
}
