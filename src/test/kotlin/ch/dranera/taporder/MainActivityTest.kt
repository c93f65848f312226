/*
 * Exercises the app shell end to end through MainActivity. It covers onboarding, staff and group
 * login, reconnects, resumed logins, logout with waiting offline orders, forced logout, lead
 * alerts and the update gate. The rule's seedFor and onboardingDone hooks select per test, by test
 * name prefix, the backend seed and whether onboarding is already done. The private helpers only
 * forward to the AppDriver, so each test reads as a series of waits and taps on visible text.
 * Service and backend state are asserted after the UI has reached its target screen.
 */
package ch.dranera.taporder

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.stubs.StandInBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell's jobs through MainActivity against the stand-in backend (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val app = AppDriver(
        seedFor = { name, seed ->
            if (name.startsWith("eventNeedingANewerBuild")) {
                // Requires a build one above the running one: with VERSION_CODE 40, min_app_build
                // is 41 and the gate shows "benötigt: Build 41".
                seed.getJSONObject("event").getJSONObject("settings").put("min_app_build", BuildConfig.VERSION_CODE + 1)
                seed.put("app_release", JSONObject().put("version_name", "1.3.0").put("url", "https://updates.example/apk/taporder-1.3.0.apk"))
            }
        },
        onboardingDone = { name -> !name.startsWith("firstStart") },
    )
    private val compose get() = app.compose
    private val service get() = app.service
    private val backend get() = app.backend

    private fun await(what: String, done: () -> Boolean) = app.await(what, done = done)
    private fun shows(text: String) = app.shows(text)
    private fun awaitText(text: String) = app.awaitText(text)
    private fun tap(text: String, substring: Boolean = false) = app.tap(text, substring)
    private fun openLogin() = app.openLogin()
    private fun logIn(token: String, name: String) = app.logIn(token, name)

    @Test
    fun firstStartShowsSplashWelcomeAndPermissionsOnboarding() {
        // The compose clock is advanced by hand, so the timed screens before the welcome only pass
        // when the test moves it forward.
        compose.mainClock.advanceTimeBy(5_000)
        tap("Jetzt starten")
        compose.mainClock.advanceTimeBy(1_000)
        awaitText("Einweisung")
        tap("Weiter")
        awaitText("Berechtigungen")
        // Several "Weiter" buttons are present; the first one is pressed.
        compose.onAllNodesWithText("Weiter")[0].performClick()
        awaitText("Persönlichen Code")
        // The flag is read with a false default, so the assertion only passes if onboarding
        // actually stored it.
        assertEquals(true, AppPrefs.standard.getBoolean("permissionsOnboardingDone", false))
    }

    @Test
    fun scannedStaffCodeLogsInAfterConfirmation() {
        openLogin()
        app.scan("STAFF-SERVICE-01")
        awaitText("Mara Frei")
        awaitText("Abenddienst")
        tap("Weiter")
        awaitText("Bestellungen aufnehmen")
        tap("Jetzt starten")
        awaitText("Abmelden (halten)")
        assertEquals("service", service.activeUser?.role)
    }

    @Test
    fun unknownCodeShowsTheServersErrorWithRetry() {
        openLogin()
        // Submitted on the UI thread because the service feeds the composed screen.
        compose.runOnUiThread { service.submitToken("NO-SUCH-CODE") }
        awaitText("Unbekannter Code")
        assertNull(service.activeUser)
        tap("Erneut versuchen")
        await("reconnected") { service.connectionState == ConnectionState.Connected }
        awaitText("Verbunden")
    }

    @Test
    fun lostConnectionIsRetriedAgainstTheBackend() {
        openLogin()
        backend.close()
        await("connection lost") { service.connectionState != ConnectionState.Connected }
        // A new backend is assigned to the driver so later waits and reads go to it.
        app.backend = StandInBackend.start()
        await("reconnected") {
            // The retry button is tapped whenever it is shown, as long as the service is not yet
            // Connected.
            if (shows("Erneut versuchen")) tap("Erneut versuchen")
            service.connectionState == ConnectionState.Connected
        }
        logIn("STAFF-KASSE-01", "Jonas Graf")
    }

    @Test
    fun groupLoginAsksForTheNameAndConfirmsTheMember() {
        openLogin()
        compose.runOnUiThread { service.submitToken("GROUP-BAR-01") }
        awaitText("Vor- und Nachnamen")
        // The first and second text fields take the first and last name in that order.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Lea")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Kessler")
        compose.mainClock.advanceTimeBy(100)
        // More than one node reads "Anmelden"; only the last clickable one submits the form.
        compose.onAllNodes(hasText("Anmelden") and hasClickAction()).onLast().performClick()
        awaitText("Bist du das?")
        // The entered surname differs from the existing member's, so picking the candidate logs in
        // that member's account under the candidate's name.
        tap("Lea Keller")
        await("group member logged in") { service.activeUser?.name == "Lea Keller" }
        assertEquals("bar", service.activeUser?.role)
    }

    @Test
    fun lastLoginIsResumedWithinThirtyMinutes() {
        openLogin()
        logIn("STAFF-STAND-01", "Selin Arslan")
        compose.runOnUiThread { service.logoutNow() }
        awaitText("Weiter als Selin Arslan")
        // The button text only contains the name, so a substring match is needed.
        tap("Weiter als Selin Arslan", substring = true)
        awaitText("Grillstand")
        assertEquals("stand", service.scannedUser?.role)
    }

    @Test
    fun holdingLogoutAsksFirstWhileOfflineOrdersWait() {
        openLogin()
        logIn("STAFF-SERVICE-01", "Mara Frei")
        awaitText("Hinweis zum Schichtbeginn")
        tap("Verstanden")
        await("notice closed") { !shows("Hinweis zum Schichtbeginn") }
        // An offline order waits in secure prefs under the service's key, and commit writes it
        // before the hold starts. That waiting order is what makes logout ask first.
        AppPrefs.secure.edit().putString(service.pendingOrdersKey, JSONArray().put(JSONObject().put("type", "new_order").put("client_ref", "r1")).toString()).commit()
        compose.onNodeWithText("Abmelden (halten)").performTouchInput { down(center) }
        // The press is held until the question appears and only released afterwards.
        await("logout confirmation") { shows("Abmelden?") }
        compose.onNodeWithText("Abmelden (halten)").performTouchInput { up() }
        awaitText("1 Bestellung(en)")
        tap("Abmelden")
        awaitText("Persönlichen Code")
        assertNull(service.activeUser)
        // Confirming the logout leaves no pending orders behind.
        assertEquals(0, service.loadPendingOrders().size)
    }

    @Test
    fun forcedLogoutShowsTheReason() {
        openLogin()
        logIn("STAFF-BAR-01", "Nico Berger")
        assertEquals(1, backend.forceLogout(service.ownAccountKey!!, "Schicht beendet."))
        awaitText("Schicht beendet.")
        tap("OK")
        awaitText("Persönlichen Code")
        assertNull(service.activeUser)
    }

    @Test
    fun shiftStartNoticeThenLeadAlertIsAnswered() {
        openLogin()
        logIn("STAFF-KASSE-01", "Jonas Graf")
        awaitText("Hinweis zum Schichtbeginn")
        awaitText("Wechselgeld")
        tap("Verstanden")
        val id = backend.pushAlert("Pause", "Kannst du um 20 Uhr Pause machen?", requiresAnswer = true, answerOptions = listOf("Ja", "Nein"))
        awaitText("Kannst du um 20 Uhr Pause machen?")
        tap("Ja")
        // The alert is looked up by the id that pushAlert returned; any stored answer counts.
        await("answer stored") { backend.read { state -> state.alerts.first { it.id == id }.answers.isNotEmpty() } }
    }

    @Test
    fun eventNeedingANewerBuildShowsTheUpdateGateAndTheOffer() {
        openLogin()
        compose.runOnUiThread { service.submitToken("STAFF-SERVICE-01") }
        awaitText("Mara Frei")
        tap("Weiter")
        // The seeded min_app_build blocks the shift after the login is confirmed.
        awaitText("App aktualisieren")
        awaitText("benötigt: Build ${BuildConfig.VERSION_CODE + 1}")
        tap("Abmelden")
        awaitText("Persönlichen Code")
        assertNull(service.activeUser)
        // The update check asks the stand-in; its newer release is offered (the download itself
        // finds no package there).
        compose.runOnUiThread { AppSelfUpdater.checkForUpdate(compose.activity, force = true) }
        awaitText("Update 1.3.0 fehlgeschlagen")
        AppSelfUpdater.dismiss()
    }
}
