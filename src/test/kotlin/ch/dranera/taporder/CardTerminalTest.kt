package ch.dranera.taporder

import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import ch.dranera.taporder.stubs.StandInCard
import ch.dranera.taporder.stubs.StandInOrders
import ch.dranera.taporder.stubs.StandInRelay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * J37/J38: a station (a tablet: a second MainActivity) pairs a phone (the rule's MainActivity, made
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
    private fun barPairing() = backend.read { backend.area<StandInRelay>().pairings.values.singleOrNull { it.protocol == "bar" && it.secret != null } }

    /**
     * The station, logged in with [token] on a tablet; then the rule's device becomes a phone at its
     * login screen (the station keeps the tablet role it chose at its start, though its window takes
     * the phone's size too).
     */
    private fun stationAndPhone(token: String, name: String, start: String = "Jetzt starten"): ActivityController<MainActivity> {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        app.openLogin()
        val station = app.otherDevice()
        app.compose.runOnUiThread { station.get().loginService.submitToken(token) }
        app.awaitText(name)
        app.tap("Weiter")
        app.awaitText(start)
        app.tap(start)
        app.awaitText("Abmelden (halten)")
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        app.openLogin()
        return station
    }

    /** The phone scans the code the station shows (its payload as the camera reads it), both confirm. */
    private fun pairPhone() {
        app.awaitText("Handy als Kartenterminal koppeln")
        app.compose.mainClock.advanceTimeBy(1_000) // the box office's pairing cover slides in
        app.await("pairing token") { barPairing() != null }
        val pairing = barPairing()!!
        app.scan(JSONObject().put("v", 2).put("type", "bar_terminal_pair").put("pairing", pairing.id).put("pt", pairing.secret)
            .put("event", 12).put("card_required", true).toString())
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
            backend.read { backend.area<StandInCard>().presentedCard = StandInCard.Card("4242", approves = true) }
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
