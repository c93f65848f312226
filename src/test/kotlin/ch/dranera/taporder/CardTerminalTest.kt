package ch.dranera.taporder

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import ch.dranera.taporder.stubs.StandInCard
import ch.dranera.taporder.stubs.StandInOrders
import ch.dranera.taporder.stubs.StandInRelay
import ch.dranera.taporder.stubs.StandInTickets
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * A station (a tablet: a second MainActivity) pairs a phone (the rule's MainActivity, made
 * a phone after the station started) as its card terminal through the stand-in's bar relay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class CardTerminalTest {
    @get:Rule
    val app = AppDriver(seedFor = { _, seed ->
        seed.getJSONObject("event").getJSONObject("settings").getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
    })
    private val backend get() = app.backend
    private fun barPairing(except: String? = null) =
        backend.read { backend.area<StandInRelay>().pairings.values.singleOrNull { it.protocol == "bar" && it.secret != null && it.id != except } }
    private fun <T> tickets(block: StandInTickets.() -> T): T = backend.read { backend.area<StandInTickets>().block() }
    private fun approvingCard() = backend.read { backend.area<StandInCard>().presentedCard = StandInCard.Card("4242", approves = true) }

    /** A station (another MainActivity, on a tablet window) logged in with [token], its role screen open. */
    private fun tabletStation(token: String, name: String, start: String = "Jetzt starten"): ActivityController<MainActivity> {
        val station = app.otherDevice()
        app.compose.runOnUiThread { station.get().loginService.submitToken(token) }
        app.awaitText(name)
        app.tap("Weiter")
        app.awaitText(start)
        app.tap(start)
        app.awaitText("Abmelden (halten)")
        return station
    }

    /**
     * The station, logged in with [token] on a tablet (and what [alsoOnTablets] starts there); then
     * the rule's device becomes a phone at its login screen (the stations keep the tablet role they
     * chose at their start, though their windows take the phone's size too).
     */
    private fun stationAndPhone(token: String, name: String, start: String = "Jetzt starten", alsoOnTablets: () -> Unit = {}): ActivityController<MainActivity> {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        app.openLogin()
        val station = tabletStation(token, name, start)
        alsoOnTablets()
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        app.openLogin()
        return station
    }

    /** What the phone's camera reads from the code of a station's [pairing]. */
    private fun pairingCode(pairing: StandInRelay.Pairing) = JSONObject().put("v", 2).put("type", "bar_terminal_pair").put("pairing", pairing.id)
        .put("pt", pairing.secret).put("event", 12).put("card_required", true).toString()

    /** The phone scans the code the station shows (its payload as the camera reads it), both confirm. */
    private fun pairPhone() {
        app.awaitText("Handy als Kartenterminal koppeln")
        app.compose.mainClock.advanceTimeBy(1_000) // the box office's pairing cover slides in
        app.await("pairing token") { barPairing() != null }
        app.scan(pairingCode(barPairing()!!))
        app.awaitText("Als Kartenterminal koppeln?")
        app.tap("Koppeln")
        app.awaitText("Handy gekoppelt")
        app.tap("Weiter")
        // The station's pairing screen is gone (the box office's cover has slid out) before its header is used.
        app.await("pairing closed") { !app.shows("Handy gekoppelt") }
        app.awaitText("Bereit")
    }

    /** The bar answers that it takes cards and pairs the phone as its terminal. */
    private fun barTakesCardsThroughThePhone() {
        app.awaitText("Ja, mit Karte")
        app.tap("Ja, mit Karte")
        pairPhone()
    }

    @Test
    fun barChargeApprovedOnThePhoneIsBookedOnTheStation() {
        val station = stationAndPhone("STAFF-BAR-01", "Nico Berger")
        try {
            barTakesCardsThroughThePhone()
            approvingCard()
            app.tap("Mineral 5dl")
            app.awaitText("Tap to Pay")
            app.tap("Tap to Pay")
            app.await("card payment booked on the station") {
                backend.read { backend.area<StandInOrders>().orders.any { it.paidAt != null && it.paymentMethod == "card" } }
            }
        } finally {
            app.closeDevice(station)
        }
    }

    @Test
    fun barTerminalSettingsReachThePhoneAndItsDisconnectEndsIt() {
        val station = stationAndPhone("STAFF-BAR-01", "Nico Berger")
        try {
            barTakesCardsThroughThePhone()
            // The station's header icon opens the terminal's settings; the lock reaches the phone.
            app.compose.onNodeWithContentDescription("Kartenterminal").performClick()
            app.awaitText("Handy verbunden")
            app.compose.mainClock.advanceTimeBy(1_000) // the settings cover slides in
            app.compose.onAllNodes(isToggleable()).onFirst().performClick()
            // The phone's Trennen asks "Terminal trennen?" until the lock arrives: that question is cancelled.
            app.await("phone locked") {
                if (app.shows("Terminal trennen?")) app.tap("Abbrechen") else app.tap("Trennen")
                app.shows(KitchenPairingLock.lockedActionText)
            }
            // The station (now in the phone's window size) is swiped to its disconnect, which it confirms.
            app.compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Terminal trennen"))).performTouchInput { swipeUp() }
            app.compose.mainClock.advanceTimeBy(1_000)
            app.compose.onNodeWithText("Terminal trennen").performClick()
            app.awaitText("Terminal trennen?")
            app.compose.onNode(hasText("Trennen") and hasAnyAncestor(isDialog())).performClick()
            app.awaitText("Persönlichen Code")
        } finally {
            app.closeDevice(station)
        }
    }

    @Test
    fun boxOfficeSaleIsChargedOnThePhoneAndADeclineLeavesItUnbooked() {
        val station = stationAndPhone("STAFF-ABENDKASSE-01", "Timo Roth", "Zum Scanner")
        try {
            app.compose.onNodeWithContentDescription("Kartenterminal").performClick()
            pairPhone()
            app.compose.onNodeWithContentDescription("Tickets verkaufen").performClick()
            app.awaitText("Keine Plätze gewählt")
            app.tapSeat(4)
            app.await("seat held") { tickets { holds.values.singleOrNull()?.seats == setOf("c4") } }
            app.tap("Weiter")
            app.awaitText("Bezahlen")
            // The reader declines: the station shows it, closes the charge and books nothing.
            app.tap("Karte")
            app.awaitText("Your card was declined.")
            app.await("charge closed") { !app.shows("Your card was declined.") }
            assertTrue(tickets { sales.none { it.paymentMethod == "card" } })
            approvingCard()
            app.tap("Karte")
            app.await("sale booked") { tickets { sales.any { it.paymentMethod == "card" } } }
            assertEquals(2500L, backend.read { backend.area<StandInCard>().charges.single().amount })
        } finally {
            app.closeDevice(station)
        }
    }

    @Test
    fun serviceSplitWithATwintPartOnThePhoneLeavesThePhoneReady() {
        val station = stationAndPhone("STAFF-SERVICE-01", "Mara Frei")
        try {
            // The service sidebar (the top bar's left button, beside the table label) pairs the phone.
            val plain = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                hasAnyAncestor(isRoot() and hasAnyDescendant(hasText("Tischnummer")))
            val buttons = app.compose.onAllNodes(plain).fetchSemanticsNodes()
            app.compose.onAllNodes(plain)[buttons.indices.minBy { buttons[it].boundsInRoot.left + buttons[it].boundsInRoot.top }].performClick()
            app.awaitText("Kartenterminal")
            app.tap("Kartenterminal")
            pairPhone()
            approvingCard()
            app.awaitText("Mineral 5dl")
            app.tap("Mineral 5dl")
            app.tap("Mineral 5dl")
            app.tap("Weiter")
            app.awaitText("Theke")
            app.tap("5")
            app.tap("Weiter")
            app.awaitText("Prozentual")
            app.tap("Prozentual")
            app.awaitText("Zahlung 1 von 2 kassieren")
            app.tap("Zahlung 1 von 2 kassieren")
            app.awaitText("Karte (Tap to Pay)")
            app.tap("Karte (Tap to Pay)")
            app.awaitText("Zahlung 2 von 2 kassieren")
            app.tap("Zahlung 2 von 2 kassieren")
            app.awaitText("TWINT")
            app.tap("TWINT")
            app.awaitText("Mit TWINT scannen")
            app.compose.mainClock.advanceTimeBy(1_000) // the guest scans the QR on the phone
            app.tap("Zahlung erhalten")
            app.await("order paid") { backend.read { backend.area<StandInOrders>().orders.single().isPaid } }
            app.await("phone released") { !app.shows("Mit TWINT scannen") }
        } finally {
            app.closeDevice(station)
        }
    }

    @Test
    fun furtherStationIsLinkedFromTheSettingsAndChargesOnThePhone() {
        lateinit var stand: ActivityController<MainActivity>
        val station = stationAndPhone("STAFF-BAR-01", "Nico Berger") {
            // The bar shows its code before the stand starts beside it.
            app.awaitText("Ja, mit Karte")
            app.tap("Ja, mit Karte")
            stand = tabletStation("STAFF-STAND-01", "Selin Arslan")
        }
        try {
            val main = barPairing()!!.id
            pairPhone()
            // Several stations allowed, the bar's settings open the phone's scanner for a further station.
            app.compose.onNodeWithContentDescription("Kartenterminal").performClick()
            app.awaitText("Handy verbunden")
            app.compose.mainClock.advanceTimeBy(1_000) // the settings cover slides in
            app.compose.onAllNodes(isToggleable())[1].performClick()
            app.awaitText("Weitere Station koppeln")
            // The button lies below the fold of the settings: its click action is run as a screen reader would.
            app.compose.onNodeWithText("Weitere Station koppeln").performSemanticsAction(SemanticsActions.OnClick)
            app.awaitText("Das Handy scannt jetzt den Kopplungscode")
            // The stand takes cards: the phone scans its code.
            app.awaitText("Ja, mit Karte")
            app.tap("Ja, mit Karte")
            app.await("stand's pairing token") { barPairing(except = main) != null }
            app.scan(pairingCode(barPairing(except = main)!!))
            app.awaitText("Weitere Station gekoppelt.")
            app.awaitText("Handy gekoppelt")
            app.tap("Weiter")
            app.await("stand's pairing closed") { !app.shows("Handy gekoppelt") }
            approvingCard()
            app.tap("Essen")
            app.awaitText("Raclette")
            app.tap("Raclette")
            app.awaitText("Tap to Pay")
            app.tap("Tap to Pay")
            app.await("stand's card payment booked") {
                backend.read { backend.area<StandInOrders>().orders.any { it.role == "stand" && it.paidAt != null && it.paymentMethod == "card" } }
            }
        } finally {
            app.closeDevice(stand)
            app.closeDevice(station)
        }
    }

    @Test
    fun boxOfficePairsAPhoneFromItsHeader() {
        val station = stationAndPhone("STAFF-ABENDKASSE-01", "Timo Roth", "Zum Scanner")
        try {
            app.compose.onNodeWithContentDescription("Kartenterminal").performClick()
            pairPhone()
            val pairing = barPairing()!!
            assertEquals(pairing.id, AbendkasseTerminalStore.load(12)?.pairingId)
            app.compose.onNodeWithContentDescription("Kartenterminal").performClick()
            app.awaitText("Handy verbunden")
        } finally {
            app.closeDevice(station)
        }
    }
}
