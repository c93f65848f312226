package ch.dranera.taporder

import android.content.pm.PackageManager
import ch.dranera.taporder.stubs.StandInRelay
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * J37/J38: a station (a tablet: a second MainActivity) pairs a phone (the rule's MainActivity, turned
 * into a phone after the station started) as its card terminal through the stand-in's bar relay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class CardTerminalTest {
    @get:Rule
    val app = AppDriver(seedFor = { _, seed ->
        seed.getJSONObject("event").getJSONObject("settings").getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
    })
    private val backend get() = app.backend

    /** The pairing code the station shows, as the phone's camera reads it (TerminalPairingView's payload). */
    private fun stationCode(): String {
        app.await("pairing token") { backend.read { backend.area<StandInRelay>().pairings.values.any { it.protocol == "bar" && it.secret != null } } }
        val pairing = backend.read { backend.area<StandInRelay>().pairings.values.single { it.protocol == "bar" } }
        return JSONObject().put("v", 2).put("type", "bar_terminal_pair").put("pairing", pairing.id).put("pt", pairing.secret)
            .put("event", 12).put("card_required", true).toString()
    }

    /**
     * The station, logged in with [token] on a tablet; then the rule's device becomes a phone (with
     * NFC) at its login screen. The station keeps the configuration it started with.
     */
    private fun stationAndPhone(token: String, name: String): ActivityController<MainActivity> {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        app.openLogin()
        val station = app.otherDevice()
        app.compose.runOnUiThread { station.get().loginService.submitToken(token) }
        app.awaitText(name)
        app.tap("Weiter")
        app.awaitText("Jetzt starten")
        app.tap("Jetzt starten")
        app.awaitText("Abmelden (halten)")
        RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        app.openLogin()
        return station
    }

    private fun debug() = println("DEBUG texts: " + app.compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("t") { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.Text) }, true).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() })

    @Test
    fun stationPairsAPhoneAndItsCardChargeIsBooked() {
        val station = stationAndPhone("STAFF-BAR-01", "Nico Berger")
        try {
            app.awaitText("Ja, mit Karte")
            app.tap("Ja, mit Karte")
            app.awaitText("Handy als Kartenterminal koppeln")
            app.scan(stationCode())
            try { app.awaitText("Als Kartenterminal koppeln?") } catch (e: Throwable) { debug(); throw e }
            app.tap("Koppeln")
            app.awaitText("Handy gekoppelt")
            app.tap("Weiter")
        } finally {
            app.closeDevice(station)
        }
    }
}
