package ch.dranera.taporder

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import ch.dranera.taporder.stubs.StandInCard
import ch.dranera.taporder.stubs.StandInOrders
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Card payments (J15, J24, J25, J28, J44) through MainActivity, the card reader stand-in and the card area (stubs/StandInCard). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardPaymentTest {
    @get:Rule
    val app = AppDriver(seedFor = { _, seed ->
        seed.getJSONObject("event").getJSONObject("settings").getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
    })
    private val card get() = app.backend.area<StandInCard>()
    private val orders get() = app.backend.area<StandInOrders>()

    private fun dump(what: String) {
        println("== $what")
        val roots = app.compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
    }

    /** Lets pointer handlers that wait on the clock (menu tiles) see a tap through. */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); app.compose.mainClock.advanceTimeBy(50) }
    private fun tap(text: String) { app.awaitText(text); app.tap(text); settle() }

    /** The guest's card is approved by its issuer (the reader stand-in declines every other card). */
    private fun presentApprovedCard(last4: String) = app.backend.read { card.presentedCard = StandInCard.Card(last4, approves = true) }

    /** The burger of a role screen: its top-left button, an icon without text. */
    private fun openMenu(entry: String) {
        val nodes = app.compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        app.compose.onAllNodes(hasClickAction())[nodes.indices.minBy { nodes[it].boundsInRoot.left + nodes[it].boundsInRoot.top }].performClick()
        app.await("menu open") { app.compose.onAllNodes(hasText(entry) and hasClickAction()).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f } }
        tap(entry)
    }

    /** Bar: one Mineral (4.50 + 2.00 deposit) paid on this phone with Tap to Pay, up to the reader's answer. */
    private fun chargeMineralAtTheBar() {
        app.openLogin()
        app.logIn("STAFF-BAR-01", "Nico Berger")
        tap("Ja, mit Karte")
        tap("Mineral 5dl")
        tap("Tap to Pay")
        app.awaitText("Tap to Pay ist bereit")
        tap("Tap to Pay")
    }

    private fun payMineralAtTheBar() {
        chargeMineralAtTheBar()
        app.await("card reference") { app.backend.read { card.charges.any { it.orderId != null } } }
    }

    @Test
    fun cardPaymentAtTheBarIsBookedWithItsCardReference() = try { run {
        presentApprovedCard("4242")
        payMineralAtTheBar()
        app.awaitText("Gebucht")
        app.backend.read {
            val charge = card.charges.single()
            assertEquals(listOf(650L, "4242", "bar-12-"), listOf(charge.amount, charge.card?.last4, charge.clientRef?.take(7)))
            val order = orders.order(charge.orderId!!)!!
            assertEquals("paid", order.status)
            val part = order.paymentParts.getJSONObject(0)
            assertEquals(listOf("card", 6.5, "tap_to_pay"), listOf(part.getString("method"), part.getDouble("amount"), part.getString("via")))
        }
    } } catch (e: Throwable) { dump("FAILED"); throw e }

    @Test
    fun declinedCardShowsTheDeclineAndBooksNothing() = try { run {
        chargeMineralAtTheBar()
        app.awaitText("Your card was declined.")
        app.awaitText("Versuche eine andere kontaktlose Karte")
        app.backend.read {
            assertTrue(card.charges.isEmpty())
            assertTrue(orders.orders.isEmpty())
        }
        tap("Abbrechen")
        app.awaitText("Zu bezahlen: 6.50 CHF")
    } } catch (e: Throwable) { dump("FAILED"); throw e }

    @Test
    fun cardLookupListsTheOrdersPaidWithThatCard() = try { run {
        presentApprovedCard("4242")
        payMineralAtTheBar()
        openMenu("Bestellungen")
        tap("Karte")
        tap("Karte lesen")
        app.awaitText("1 Bestellung gefunden")
        val orderId = app.backend.read { card.charges.single().orderId }
        app.awaitText("#$orderId")
        app.awaitText("Gelesen: Visa •••• 4242")
    } } catch (e: Throwable) { dump("FAILED"); throw e }
}
