/*
 * Drives the wallet card through MainActivity with AppDriver: logging in with a staff code,
 * opening the wallet, looking up or creating a card and topping it up. The tests then read the
 * backend's wallet area to check the stored balance, transactions and mails. Every test waits for
 * text on screen before its next tap. The rule's seed turns off the shift-start hint for every
 * test. For tests whose name starts with topUpPast, it also caps the wallet balance at 100.
 */
package ch.dranera.taporder

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.dranera.taporder.stubs.StandInWallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The wallet card (Wertkarte), through MainActivity against the stand-in (stubs/StandInWallet). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WalletTest {
    @get:Rule
    val app = AppDriver(seedFor = { name, seed ->
        val settings = seed.getJSONObject("event").getJSONObject("settings")
        settings.getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
        if (name.startsWith("topUpPast")) settings.put("wallet_balance_max", 100)
    })
    private val compose get() = app.compose
    /**
     * A getter, so the area is looked up in the backend of the running rule at each use.
     */
    private val wallet get() = app.backend.area<StandInWallet>()
    /**
     * A card code from the seed; the tests expect its card to show CHF 35.00 and an order 4711.
     */
    private val seeded = "7K3M9QX2HP4TRV8WC6NB"

    /** Opens the wallet from the burger menu of the role screen (its top-left button, an icon without text). */
    private fun openWalletFromMenu() {
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // The burger is the clickable node with the smallest left + top of its bounds, i.e. the
        // one nearest the top-left corner.
        val burger = nodes.indices.minBy { nodes[it].boundsInRoot.left + nodes[it].boundsInRoot.top }
        compose.onAllNodes(hasClickAction())[burger].performClick()
        // The menu counts as open only once a clickable Wertkarte entry has a non-negative left
        // edge; an entry still off screen to the left does not count.
        app.await("menu open") {
            compose.onAllNodes(hasText("Wertkarte") and hasClickAction()).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f }
        }
        app.tap("Wertkarte")
        app.awaitText("Karte scannen")
    }

    private fun lookUp(code: String) {
        // The last text field is the code input; clearing it first lets a second lookup replace
        // the earlier code instead of appending to it.
        compose.onAllNodes(hasSetTextAction()).onLast().apply { performTextClearance(); performTextInput(code) }
        app.tap("Karte suchen")
    }

    @Test
    fun cardIsLookedUpAndToppedUpInCashAtTheStation() {
        app.openLogin()
        app.logIn("STAFF-KASSE-01", "Jonas Graf")
        app.stationWithoutCards()
        openWalletFromMenu()
        lookUp(seeded)
        app.awaitText("CHF 35.00")
        app.awaitText("Bestellung 4711")
        app.tap("Aufladen")
        app.awaitText("Betrag wählen")
        app.tap("20")
        app.awaitText("CHF 20.00 bar aufladen")
        app.tap("CHF 20.00 bar aufladen")
        app.awaitText("neuer Saldo CHF 55.00")
        val card = app.backend.read { wallet.card(seeded)!! }
        assertEquals(55.0, card.balance, 0.001)
        val tx = card.transactions.last()
        // The newest transaction must be the cash top-up of 20 by the logged-in name, leaving 35 +
        // 20 = 55.
        assertEquals(listOf("topup", 20.0, 55.0, "cash", "Jonas Graf"), listOf(tx.kind, tx.amount, tx.balanceAfter, tx.paymentMethod, tx.byName))
    }

    @Test
    fun topUpPastTheMaximumBalanceIsRefusedAfterAnUnknownCode() {
        app.openLogin()
        app.logIn("STAFF-SERVICE-01", "Mara Frei")
        openWalletFromMenu()
        lookUp("ABCDEFGHJKMNPQRSTVWX")
        app.awaitText("Keine Wertkarte mit dem Code …TVWX")
        lookUp(seeded)
        // The range ends at 65.00 because the cap is 100 and the card holds 35.00.
        app.awaitText("Aufladen von 5.00 bis 65.00 CHF")
        // Meanwhile the card is topped up at another desk: the balance shown follows, the room the lookup gave does not.
        app.backend.read { wallet.book(wallet.card(seeded)!!, 30.0, "topup", "cash") }
        app.awaitText("CHF 65.00")
        app.tap("Aufladen")
        app.awaitText("Betrag wählen")
        app.tap("50")
        app.awaitText("CHF 50.00 bar aufladen")
        app.tap("CHF 50.00 bar aufladen")
        // 65 + 50 = 115 is over 100, so the top-up is refused and the stored balance stays 65.
        app.awaitText("Höchstguthaben von 100.00 CHF wäre überschritten")
        assertEquals(65.0, app.backend.read { wallet.card(seeded)!!.balance }, 0.001)
        // A refused top-up is not kept to be sent again.
        assertTrue(app.service.pendingWalletTopups.isEmpty())
    }

    @Test
    fun newCardIsCreatedAtTheBoxOfficeAndFoundByItsCode() {
        app.openLogin()
        // The staff code is handed to the login service on the UI thread, as a scan would hand it
        // on.
        compose.runOnUiThread { app.service.submitToken("STAFF-ABENDKASSE-01") }
        app.awaitText("Timo Roth")
        app.tap("Weiter")
        app.awaitText("Zum Scanner")
        app.tap("Zum Scanner")
        app.awaitText("Abmelden (halten)")
        compose.onNodeWithContentDescription("Wertkarte").performClick()
        app.awaitText("Karte scannen")
        app.tap("Neue Karte")
        app.awaitText("Name (Pflicht)")
        // Creating a card stays disabled while the required name is empty.
        compose.onNode(hasText("Ohne Aufladung anlegen") and hasClickAction()).assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Lina Berg")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("lina.berg@example.ch")
        app.tap("Ohne Aufladung anlegen")
        app.awaitText("Neue Karte angelegt")
        val card = app.backend.read { wallet.cards.values.last() }
        assertEquals(listOf("Lina Berg", "lina.berg@example.ch", 0.0, "abendkasse"), listOf(card.holderName, card.email, card.balance, card.createdVia))
        // Exactly one mail is recorded, pairing the new card's code with the entered address.
        assertEquals(listOf(card.code to "lina.berg@example.ch"), app.backend.read { wallet.mails.toList() })
        app.tap("Nächste Karte")
        app.awaitText("Karte scannen")
        lookUp(card.code)
        // The lookup shows the holder's name masked, and a new card has no bookings yet.
        app.awaitText("L*** B***")
        app.awaitText("Noch keine Buchungen")
    }
}
