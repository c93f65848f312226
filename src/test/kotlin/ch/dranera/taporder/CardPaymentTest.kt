package ch.dranera.taporder

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import ch.dranera.taporder.stubs.StandInCard
import ch.dranera.taporder.stubs.StandInOrders
import ch.dranera.taporder.stubs.StandInWallet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Card payments through MainActivity, the card reader stand-in and the card area (stubs/StandInCard). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardPaymentTest {
    @get:Rule
    val app = AppDriver(seedFor = { name, seed ->
        seed.getJSONObject("event").getJSONObject("settings").getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
        if (name.startsWith("tapToPayIsSetUp")) seed.remove("stripe")
    })
    private val card get() = app.backend.area<StandInCard>()
    private val orders get() = app.backend.area<StandInOrders>()

    /** Runs a test's steps; on failure prints what the screen showed. */
    private fun scenario(steps: () -> Unit) = try { steps() } catch (e: Throwable) {
        val roots = app.compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
        throw e
    }

    /** Lets pointer handlers that wait on the clock (menu tiles) see a tap through. */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); app.compose.mainClock.advanceTimeBy(50) }
    private fun tap(text: String) { app.awaitText(text); app.tap(text); settle() }

    /** The guest's card is approved by its issuer (the reader stand-in declines every other card). */
    private fun presentApprovedCard(last4: String) = app.backend.read { card.presentedCard = StandInCard.Card(last4, approves = true) }

    /** The burger of a role screen: its top-left button, an icon without text. */
    private fun openMenu(entry: String) {
        val plain = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        val nodes = app.compose.onAllNodes(plain).fetchSemanticsNodes()
        app.compose.onAllNodes(plain)[nodes.indices.minBy { nodes[it].boundsInRoot.left + nodes[it].boundsInRoot.top }].performClick()
        app.await("menu open") { app.compose.onAllNodes(hasText(entry) and hasClickAction()).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f } }
        // The entry may lie below the fold of the menu: its click action is run as a screen reader would.
        app.compose.onAllNodes(hasText(entry) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Bar: one Mineral (4.50 + 2.00 deposit) paid on this phone with Tap to Pay, up to the reader's answer. */
    private fun chargeMineralAtTheBar() {
        app.openLogin()
        app.logIn("STAFF-BAR-01", "Nico Berger")
        tap("Ja, mit Karte")
        tap("Mineral 5dl")
        tap("Tap to Pay")
        app.awaitText("Tap to Pay ist bereit")
        app.tap("Tap to Pay")
    }

    private fun payMineralAtTheBar() {
        chargeMineralAtTheBar()
        app.await("card reference") { app.backend.read { card.charges.any { it.orderId != null } } }
    }

    /** Service: one Mineral for table 5, paid now by card, up to the reader's answer. */
    private fun chargeMineralAtTheService() {
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        tap("Mineral 5dl")
        tap("Weiter")
        app.awaitText("Theke")
        app.tap("5"); settle()
        app.tap("Weiter"); settle()
        tap("Kassieren · 6.50 CHF")
        tap("Karte (Tap to Pay)")
        app.awaitText("Tap to Pay ist bereit")
        tap("Tap to Pay")
    }

    @Test
    fun cardPaymentAtTheServiceCheckoutIsBookedWithItsCardReference() = scenario {
        presentApprovedCard("4242")
        chargeMineralAtTheService()
        app.awaitText("Bezahlt")
        app.await("card reference") { app.backend.read { card.charges.any { it.orderId != null } } }
        app.backend.read {
            val order = orders.orders.single()
            val charge = card.charges.single()
            assertEquals(listOf(order.id, 650L, "4242", "order:${order.id}"), listOf(charge.orderId, charge.amount, charge.card?.last4, charge.clientRef))
            assertTrue(order.isPaid)
            val part = order.paymentParts.getJSONObject(0)
            assertEquals(listOf("card", 6.5, "tap_to_pay"), listOf(part.getString("method"), part.getDouble("amount"), part.getString("via")))
        }
    }

    @Test
    fun declinedCardShowsTheDeclineAndTheOrderStaysOpen() = scenario {
        chargeMineralAtTheService()
        app.awaitText("Your card was declined.")
        app.awaitText("Versuche eine andere kontaktlose Karte")
        app.backend.read {
            assertTrue(card.charges.isEmpty())
            assertTrue(orders.orders.single().isOpen)
        }
        tap("Abbrechen")
        app.awaitText("Kassieren · 6.50 CHF")
    }

    @Test
    fun depositOfACardPaidOrderGoesBackToTheCard() = scenario {
        presentApprovedCard("4242")
        chargeMineralAtTheService()
        app.awaitText("Bezahlt")
        tap("Neue Bestellung")
        openMenu("Rückgabe")
        tap("Karte")
        tap("Karte lesen")
        val orderId = app.backend.read { orders.orders.single().id }
        tap("#$orderId")
        tap("Auf Karte zurückerstatten: CHF 2.00")
        app.awaitText("CHF 2.00 auf die Karte zurückerstattet")
        app.backend.read {
            assertEquals(200L, card.refunds.single().third)
            val returned = card.depositReturns.single()
            assertEquals(listOf(orderId, "card", 1, 1), listOf(returned.getInt("order_id"), returned.getString("method"),
                returned.getJSONArray("lines").getJSONObject(0).getInt("deposit_type_id"), returned.getJSONArray("lines").getJSONObject(0).getInt("quantity")))
            assertEquals(2.0, orders.order(orderId)!!.depositReturned, 0.001)
        }
    }

    @Test
    fun tapToPayIsSetUpFromTheServiceMenuOnceTheClubHasCardPayment() = scenario {
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        openMenu("Tap to Pay")
        app.awaitText("Noch nicht eingerichtet")
        tap("Tap to Pay einrichten")
        app.awaitText("noch nicht freigeschaltet")
        // The club admin sets up card payment (its Stripe location) in the web portal.
        app.backend.read { app.backend.state.seed.put("stripe", JSONObject().put("location_id", "tml_sommerfest26")) }
        tap("Tap to Pay einrichten")
        app.awaitText("Bereit")
        assertEquals("tml_sommerfest26", app.backend.read { card.readerLocation })
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun supportedDevicesAreListedFromThePairingOfATabletStation() = scenario {
        app.openLogin()
        app.logIn("STAFF-BAR-01", "Nico Berger")
        tap("Ja, mit Karte")
        tap("Unterstützte Android-Geräte nachschlagen")
        app.awaitText("Unterstützte Android-Geräte")
        app.awaitText("Pixel 10")
    }

    @Test
    fun cardPaymentAtTheBarIsBookedWithItsCardReference() = scenario {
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
    }

    @Test
    fun doneTappedWhileTheCardCoverClosesBooksThePaymentOnce() = scenario {
        presentApprovedCard("4242")
        chargeMineralAtTheBar()
        // The approval already reported the payment: the cover slides out with «Fertig» still on it.
        tap("Fertig")
        app.await("card reference") { app.backend.read { card.charges.any { it.orderId != null } } }
        // The next guest's card payment carries only its own part.
        tap("Mineral 5dl")
        tap("Tap to Pay")
        tap("Tap to Pay")
        app.await("second card reference") { app.backend.read { card.charges.count { it.orderId != null } == 2 } }
        app.backend.read { assertEquals(listOf(1, 1), orders.orders.map { it.paymentParts.length() }) }
    }

    @Test
    fun cardLookupListsTheOrdersPaidWithThatCard() = scenario {
        presentApprovedCard("4242")
        payMineralAtTheBar()
        openMenu("Bestellungen")
        tap("Karte")
        tap("Karte lesen")
        app.awaitText("1 Bestellung gefunden")
        val orderId = app.backend.read { card.charges.single().orderId }
        app.awaitText("#$orderId")
        app.awaitText("Gelesen: Visa •••• 4242")
    }

    @Test
    fun lookupOfACardWithoutOrdersFindsNone() = scenario {
        presentApprovedCard("5556")
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        openMenu("Bestellungen")
        tap("Karte")
        tap("Karte lesen")
        app.awaitText("Keine Bestellung zu dieser Karte gefunden.")
        app.awaitText("Gelesen: Visa •••• 5556")
        app.backend.read { assertTrue(card.charges.isEmpty()) }
    }

    @Test
    fun walletIsToppedUpByCard() = scenario {
        presentApprovedCard("4242")
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        openMenu("Wertkarte")
        app.awaitText("Karte scannen")
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("7K3M9QX2HP4TRV8WC6NB")
        tap("Karte suchen")
        tap("Aufladen")
        tap("20")
        tap("Tap to Pay")
        tap("CHF 20.00 aufladen")
        app.awaitText("neuer Saldo CHF 55.00")
        app.await("card reference") { app.backend.read { card.charges.singleOrNull()?.walletTxId != null } }
        app.backend.read {
            val tx = app.backend.area<StandInWallet>().card("7K3M9QX2HP4TRV8WC6NB")!!.transactions.last()
            assertEquals(listOf("topup", 20.0, "card"), listOf(tx.kind, tx.amount, tx.paymentMethod))
            val charge = card.charges.single()
            assertEquals(listOf(2000L, "wallet_topup", tx.id), listOf(charge.amount, charge.purpose, charge.walletTxId))
        }
    }
}
