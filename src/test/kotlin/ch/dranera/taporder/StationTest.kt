/*
 * Drives the bar, kasse and stand stations through AppDriver against StandInBackend, checking the
 * orders, wallet cards and stock it keeps. station logs in and waits for a known item. payCash
 * fills the cash pad with CHF 10 bills found by tapUntitled. paidOrder waits until the single
 * stored order is paid. Controls without text, such as bills, a cart line's detail button and the
 * sidebar button, are found by their position relative to a text or to the top-left corner.
 */
package ch.dranera.taporder

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import ch.dranera.taporder.stubs.StandInOrder
import ch.dranera.taporder.stubs.StandInOrders
import ch.dranera.taporder.stubs.StandInStand
import ch.dranera.taporder.stubs.StandInStations
import ch.dranera.taporder.stubs.StandInState
import ch.dranera.taporder.stubs.StandInWallet
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stations (bar, kasse, stand) and wallet payment, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class StationTest {
    /**
     * The seed disables the shift_start hint in app_hints for every test in this class.
     */
    @get:Rule
    val app = AppDriver(seedFor = { _, seed ->
        seed.getJSONObject("event").getJSONObject("settings").getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
    })
    private val compose get() = app.compose
    private val orders get() = app.backend.area<StandInOrders>()
    private val wallet get() = app.backend.area<StandInWallet>()
    /**
     * This card number is typed into the scan field, and the wallet area looks the card up by it.
     */
    private val card = "7K3M9QX2HP4TRV8WC6NB"

    private fun station(token: String, name: String, item: String) {
        app.openLogin()
        app.logIn(token, name)
        app.stationWithoutCards()
        app.awaitText(item)
    }

    private fun paidOrder(): StandInOrder {
        // singleOrNull keeps the wait false while there are no orders or several. The final
        // single() then returns the one paid order.
        app.await("order paid") { app.backend.read { orders.orders.singleOrNull()?.isPaid == true } }
        return app.backend.read { orders.orders.single() }
    }

    /**
     * Each payment part becomes a (method, amount) pair, in stored order.
     */
    private fun parts(order: StandInOrder) = StandInState.objects(order.paymentParts).map { it.getString("method") to it.getDouble("amount") }

    /** Taps the top-left-most clickable node without text below [anchor] (a bill below "Trinkgeld") or on its right (a cart line's detail button). */
    private fun tapUntitled(anchor: String, below: Boolean) {
        compose.mainClock.advanceTimeBy(1_000)
        val a = compose.onAllNodesWithText(anchor, useUnmergedTree = true).fetchSemanticsNodes().last().boundsInRoot
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // A candidate is a clickable node without Text and with width above 0. With below, its top
        // must be at or under the anchor's bottom. Otherwise its vertical center must lie within
        // 20 px of the anchor's span and its left at or past the anchor's right. The topmost, then
        // leftmost, candidate wins.
        val pick = nodes.indices.filter { i ->
            val b = nodes[i].boundsInRoot
            nodes[i].config.getOrNull(SemanticsProperties.Text) == null && b.width > 0f &&
                if (below) b.top >= a.bottom else b.center.y in a.top - 20f..a.bottom + 20f && b.left >= a.right
        }.minWith(compareBy({ nodes[it].boundsInRoot.top }, { nodes[it].boundsInRoot.left }))
        // The index from the first fetch is used on a new query with the same matcher, so both
        // must list the nodes in the same order.
        compose.onAllNodes(hasClickAction())[pick].performClick()
    }

    /** Pays in the cash pad with [tens] bills of CHF 10. */
    private fun payCash(tens: Int) {
        app.awaitText("Sollbetrag")
        // Each bill tap adds CHF 10. payCash(2) against 13.00 gives 20 and leaves 7.00 in change.
        repeat(tens) { tapUntitled("Trinkgeld", below = true) }
        app.tap("Zahlen")
        // The pad slides out; until then it covers the station.
        compose.mainClock.advanceTimeBy(1_000)
    }

    private fun openMenu(entry: String) {
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // The sidebar button is the clickable node with the smallest left + top. The wait then
        // needs the entry clickable at left ≥ 0, that is, drawn inside the screen.
        compose.onAllNodes(hasClickAction())[nodes.indices.minBy { nodes[it].boundsInRoot.left + nodes[it].boundsInRoot.top }].performClick()
        app.await("menu open") { compose.onAllNodes(hasText(entry) and hasClickAction()).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f } }
        app.tap(entry)
    }

    /** A Mineral at the bar, the wallet tile, the seed card typed in: its quote offers CHF 6.50. */
    private fun quoteMineralOnTheWalletCard() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        app.tap("Mineral 5dl")
        app.awaitText("Zu bezahlen")
        app.tap("Wertkarte Tap&Order")
        app.awaitText("Karte scannen")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(card)
        app.tap("Guthaben prüfen")
        // The quote offers the Mineral's full 6.50 from the card.
        app.awaitText("CHF 6.50 von der Karte")
    }

    private fun enterPickup(number: String) {
        compose.onAllNodes(hasSetTextAction()).onLast().apply { performTextClearance(); performTextInput(number) }
        app.tap("Prüfen")
    }

    @Test
    fun barTotalIsPaidInCash() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        app.tap("Mineral 5dl")
        app.tap("Mineral 5dl")
        // Two Mineral at 6.50 each make 13.00 due.
        app.awaitText("Zu bezahlen: 13.00 CHF")
        app.tap("Bar")
        payCash(2)
        app.awaitText("Gebucht")
        val order = paidOrder()
        // A bar order is stored with table 9999 and role bar.
        assertEquals(listOf("9999", "bar", "cash", 13.0), listOf(order.tableId, order.role, order.paymentMethod, order.price))
        assertEquals(listOf(101 to 2), order.items.map { it.itemId to it.quantity })
        val cash = order.paymentParts.getJSONObject(0).getJSONObject("cash")
        assertEquals(listOf(20.0, 7.0), listOf(cash.getDouble("given"), cash.getDouble("change")))
    }

    @Test
    fun barSplitIsPaidInCashAndTwint() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        app.tap("Mineral 5dl")
        app.tap("Mineral 5dl")
        app.tap("Aufteilen")
        // Aufteilen splits the 13.00 into two shares of 6.50.
        app.awaitText("Zu bezahlen: 6.50 CHF")
        app.tap("Bar")
        payCash(1)
        app.awaitText("1/2")
        app.tap("Twint")
        app.awaitText("Bezahlt bestätigen")
        // 11 s on the Compose clock unlock the confirmation before it is tapped.
        compose.mainClock.advanceTimeBy(11_000)
        app.await("confirm unlocked") { compose.onAllNodesWithText("Bezahlt bestätigen").fetchSemanticsNodes().isNotEmpty() }
        app.tap("Bezahlt bestätigen")
        val order = paidOrder()
        assertEquals(listOf("cash" to 6.5, "twint" to 6.5), parts(order))
        assertEquals(13.0, order.price, 0.001)
    }

    /** The stock of [itemId] in the app's menu, as the stand-in's `stock_changed` leaves it. */
    private fun appStock(itemId: Int) = app.service.menuData?.pages?.flatMap { it.items }?.firstOrNull { it.itemId == itemId }?.stock

    @Test
    fun standSellsItsOwnItemsPerItem() {
        station("STAFF-STAND-01", "Selin Arslan", "Essen")
        app.tap("Essen")
        app.awaitText("Maiskolben")
        app.tap("Raclette")
        app.tap("Maiskolben")
        app.tap("Pro Artikel")
        app.awaitText("1 offen")
        app.tap("Raclette")
        app.awaitText("Zu bezahlen: 7.50 CHF")
        app.tap("Bar")
        payCash(1)
        // One piece is left: the rest is paid as a whole.
        app.awaitText("Zu bezahlen: 5.00 CHF")
        app.tap("Bar")
        payCash(1)
        val order = paidOrder()
        assertEquals(listOf("stand", true), listOf(order.role, order.published))
        assertEquals(listOf(203, 301), order.items.map { it.itemId })
        assertEquals(listOf("cash" to 7.5, "cash" to 5.0), parts(order))
        // The stand article's stock went down, in the stand-in and in the stand's Bestand.
        assertEquals(19, app.backend.read { app.backend.area<StandInStand>().items.getValue(301).getInt("stock") })
        openMenu("Bestand")
        app.awaitText("noch 19")
    }

    @Test
    fun barSeesTheStockDropAfterItsOwnSale() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        app.tap("Essen")
        app.awaitText("Bratwurst")
        app.tap("Bratwurst")
        app.awaitText("Zu bezahlen: 8.00 CHF")
        app.tap("Bar")
        payCash(1)
        paidOrder()
        // The sale of one Bratwurst (201) must reach the app's menu as stock 119 before the stock
        // screen is opened.
        app.await("stock pushed") { appStock(201) == 119 }
        openMenu("Bestand")
        app.awaitText("noch 119")
    }

    @Test
    fun kasseBooksTheOrderUnderAFreePickupNumber() {
        station("STAFF-KASSE-01", "Jonas Graf", "Mineral 5dl")
        // Pickup number 7 is held for another desk before ordering, so the check refuses 7 and
        // frees 42.
        app.backend.read { app.backend.area<StandInStations>().held[7] = "other-kasse" }
        app.tap("Mineral 5dl")
        app.awaitText("Zu bezahlen")
        app.tap("Bar")
        app.awaitText("Prüfen")
        enterPickup("7")
        app.awaitText("Nummer 7 ist bereits vergeben")
        enterPickup("42")
        app.awaitText("Frei – Zahlung freigegeben")
        app.tap("Bar")
        payCash(1)
        app.awaitText("Nr. 42 gebucht")
        val order = paidOrder()
        // The booking stores the pickup number as the table id nr:42.
        assertEquals(listOf("nr:42", "kasse", "cash"), listOf(order.tableId, order.role, order.paymentMethod))
    }

    @Test
    fun helperBonPaysTheItemsAtTheBarAndCashTheDeposit() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        app.tap("Mineral 5dl")
        app.tap("Essen")
        app.awaitText("Bratwurst")
        app.tap("Bratwurst")
        app.awaitText("Zu bezahlen: 14.50 CHF")
        app.tap("Bon / Helferbon")
        app.await("bon list") { compose.onAllNodes(hasContentDescription("Bon Helferbon hinzufügen")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Bon Helferbon hinzufügen")).performClick()
        app.await("helper name field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Lea Keller")
        compose.mainClock.advanceTimeBy(1_000)
        app.awaitText("Durch Bons gedeckt")
        // The bons take the items, 14.50 − 2.00 = 12.50, which is the bonAmount checked below.
        app.tap("Bon anrechnen")
        // The bons cover the items; the deposit is paid in cash.
        app.awaitText("Zu bezahlen: 2.00 CHF")
        // The first tap after the bon sheet closes does not reach the tile under Robolectric: tap until the pad opens.
        app.await("cash pad") { app.shows("Sollbetrag").also { if (!it) app.tap("Bar") } }
        payCash(1)
        val order = paidOrder()
        assertEquals(listOf("bar", "cash", 12.5), listOf(order.role, order.paymentMethod, order.bonAmount))
        assertEquals("Lea Keller", order.bons.getJSONObject(0).getString("helper_name"))
    }

    @Test
    fun walletCardPaysTheOrderAtTheBar() {
        quoteMineralOnTheWalletCard()
        app.tap("CHF 6.50 von der Karte")
        app.awaitText("Gebucht")
        val order = paidOrder()
        assertEquals("wallet", order.paymentMethod)
        val c = app.backend.read { wallet.card(card)!! }
        // The card falls to 28.50 after the 6.50 redeem. Its last transaction records kind redeem,
        // amount -6.5 and the order's id.
        assertEquals(28.5, c.balance, 0.001)
        assertEquals(listOf("redeem", -6.5, order.id), c.transactions.last().let { listOf(it.kind, it.amount, it.orderId) })
    }

    @Test
    fun barSidebarOpensOpenTablesAndStock() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        openMenu("Offene Tische")
        app.awaitText("Keine Tische mit offenen Bestellungen.")
        // Back is sent through the activity's dispatcher on the UI thread to close the open tables
        // screen.
        compose.activity.onBackPressedDispatcher.let { d -> compose.runOnUiThread { d.onBackPressed() } }
        app.await("tables closed") { !app.shows("Keine Tische mit offenen Bestellungen.") }
        openMenu("Bestand")
        app.awaitText("Aperol Spritz")
        app.awaitText("40")
    }

    @Test
    fun standShowsItemDetailKeepsHoldsAndEditsLineNotes() {
        station("STAFF-STAND-01", "Selin Arslan", "Essen")
        app.tap("Essen")
        app.awaitText("Raclette")
        // A 1.5 s long press on the last Raclette node opens the item detail with its allergens.
        compose.onAllNodesWithText("Raclette").onLast().performTouchInput { longClick(durationMillis = 1_500) }
        app.awaitText("Allergene: Milch")
        compose.activity.onBackPressedDispatcher.let { d -> compose.runOnUiThread { d.onBackPressed() } }
        app.await("detail closed") { !app.shows("Allergene: Milch") }
        app.tap("Pommes")
        app.awaitText("Zu bezahlen")
        // The hold goes out 300 ms after the cart changed (a main-looper post).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The hold counts only once a stand session's cart is exactly one of item 202.
        app.await("cart hold") { app.backend.read { app.backend.sessions.any { it.account?.role == "stand" && it.cart == mapOf(202 to 1) } } }
        // The line's detail button is the untitled control to the right of the Pommes text.
        tapUntitled("Pommes", below = false)
        app.awaitText("Notiz")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("ohne Salz")
        app.tap("Übernehmen")
        app.await("note on the line") { app.shows("ohne Salz") && !app.shows("Notiz") }
    }

    @Test
    fun barNoteOnPartOfALineKeepsItOffTheComboOfItsVariant() {
        station("STAFF-BAR-01", "Nico Berger", "Bier")
        // Two rounds: Bier 3dl and Bier 5dl picked together first, then Bier 3dl alone.
        listOf(listOf("Bier 3dl", "Bier 5dl"), listOf("Bier 3dl")).forEach { variants ->
            app.tap("Bier")
            app.awaitText("Varianten wählen")
            variants.forEach { app.tap(it) }
            app.awaitText("Hinzufügen")
            app.tap("Hinzufügen", substring = true)
            app.await("variants added") { !app.shows("Hinzufügen") }
        }
        app.tap("Bier – Bier 3dl")
        // The combo (item id of Bier 3dl) gets the note, then one of the two Bier 3dl.
        listOf("Bier – Bier 3dl + Bier 5dl", "Bier – Bier 3dl").forEach { line ->
            tapUntitled(line, below = false)
            app.awaitText("Notiz")
            // The editor's minus: 1 of the line's units.
            if (line == "Bier – Bier 3dl") compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Menge")))[0].performClick()
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("ohne Schaum")
            app.tap("Übernehmen")
            app.await("note saved") { !app.shows("Notiz") }
        }
        app.tap("Bar")
        app.awaitText("Alter geprüft – weiter")
        app.tap("Alter geprüft – weiter")
        payCash(3)
        // The combo keeps its note. The Bier 3dl units end up as one line without the note and one
        // with it, each of quantity 1.
        assertEquals(
            listOf(Triple("Bier 3dl + Bier 5dl", 1, "ohne Schaum"), Triple("Bier 3dl", 1, null), Triple("Bier 3dl", 1, "ohne Schaum")),
            paidOrder().items.map { Triple(it.variant, it.quantity, it.notes) },
        )
    }

    @Test
    fun payModeIsLockedAfterTheFirstPayment() {
        station("STAFF-BAR-01", "Nico Berger", "Mineral 5dl")
        repeat(3) { app.tap("Mineral 5dl") }
        app.tap("Aufteilen")
        app.awaitText("0/2")
        // + raises the split from 2 to 3 persons: three Mineral, 19.50, become three shares of
        // 6.50.
        app.tap("+")
        app.awaitText("Zu bezahlen: 6.50 CHF")
        app.tap("Bar")
        payCash(1)
        app.awaitText("1/3")
        app.tap("Gesamt")
        app.tap("Pro Artikel")
        compose.mainClock.advanceTimeBy(500)
        app.awaitText("Zu bezahlen: 6.50 CHF")
        // Once a share is paid the mode stays fixed: 6.50 is still due, neither the 13.00 left nor
        // per-item open counts.
        assertEquals(false, app.shows("Zu bezahlen: 13.00 CHF") || app.shows("1 offen") || app.shows("3 offen"))
    }

    @Test
    fun busyPickupNumberAtBookingAsksForAnother() {
        station("STAFF-KASSE-01", "Jonas Graf", "Mineral 5dl")
        app.tap("Mineral 5dl")
        app.awaitText("Zu bezahlen")
        app.tap("Bar")
        app.awaitText("Prüfen")
        enterPickup("42")
        app.awaitText("Frei – Zahlung freigegeben")
        // Meanwhile another cash desk holds number 42.
        app.backend.read { app.backend.area<StandInStations>().held[42] = "other-kasse" }
        app.tap("Bar")
        payCash(1)
        // The booking under 42 is refused. OK returns to the number check, where 43 is entered and
        // booked with Mit neuer Nummer buchen.
        app.awaitText("Die Zahlung ist bereits erfasst")
        app.tap("OK")
        app.awaitText("Prüfen")
        compose.mainClock.advanceTimeBy(500)
        enterPickup("43")
        app.awaitText("Frei – Zahlung freigegeben")
        app.tap("Mit neuer Nummer buchen")
        app.awaitText("Nr. 43 gebucht")
        val order = paidOrder()
        assertEquals(listOf("nr:43", "cash" to 6.5), listOf(order.tableId, parts(order).single()))
    }

    @Test
    fun insufficientWalletBalanceIsRefusedAndTheCardNotCharged() {
        quoteMineralOnTheWalletCard()
        // Meanwhile the card pays elsewhere and keeps CHF 5.00.
        app.backend.read { wallet.book(wallet.card(card)!!, -30.0, "redeem", null) }
        // The card's 35.00 (28.50 + 6.50, as the other wallet test shows) minus the 30.00 booked
        // elsewhere leaves 5.00, under the quoted 6.50.
        app.tap("CHF 6.50 von der Karte")
        app.awaitText("Das Guthaben der Wertkarte reicht nicht.")
        app.awaitText("Guthaben: 5.00 CHF")
        // The refused redeem leaves the balance at 5.00 and the order unpaid.
        assertEquals(5.0, app.backend.read { wallet.card(card)!!.balance }, 0.001)
        val order = app.backend.read { orders.orders.single() }
        assertEquals(false, order.isPaid)
        // The order stays and is paid with another method.
        app.tap("OK")
        app.awaitText("Zu bezahlen: 6.50 CHF")
        app.await("wallet closed") { !app.shows("Karte scannen") }
        app.tap("Bar")
        payCash(1)
        assertEquals("cash", paidOrder().paymentMethod)
    }
}
