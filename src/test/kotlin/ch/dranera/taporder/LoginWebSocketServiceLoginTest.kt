package ch.dranera.taporder

import android.os.Looper
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.stubs.StandInBackend
import ch.dranera.taporder.stubs.giveDeviceInternet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Staff log in through the real LoginWebSocketService against the stand-in backend (stubs/). */
@RunWith(RobolectricTestRunner::class)
class LoginWebSocketServiceLoginTest {
    private lateinit var backend: StandInBackend
    private lateinit var service: LoginWebSocketService

    @Before fun setUp() {
        // Network access is granted before anything connects, so the service's first connection
        // attempt is not refused.
        giveDeviceInternet()
        backend = StandInBackend.start()
        service = LoginWebSocketService()
        service.start()
        // Every test starts only once the service reports Connected, so submitted tokens are not
        // sent to a closed socket.
        awaitMain("welcome") { service.connectionState == ConnectionState.Connected }
    }

    @After fun tearDown() {
        service.close()
        backend.close()
    }

    /** Runs the main looper until [done] holds (the socket answers on OkHttp's threads). */
    private fun awaitMain(what: String, done: () -> Boolean) {
        // A ten-second wall-clock deadline; the failure message includes the current connection
        // state.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what (state ${service.connectionState})" }
            // Idling runs the callbacks that the socket's threads post to the main looper; without
            // it the service state would never change.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun serviceTokenGetsItsUserRoleAndEvent() {
        service.submitToken("STAFF-SERVICE-01")
        awaitMain("login_result") { service.scannedUser != null }
        val user = service.scannedUser!!
        assertEquals("Mara Frei", user.name)
        assertEquals("service", user.role)
        assertEquals(12, user.eventId)
        assertEquals("Abenddienst", user.shift)
        // The own account key follows from the employee record behind this token.
        assertEquals("emp:101", service.ownAccountKey)
    }

    @Test fun unknownTokenShowsTheServersError() {
        service.submitToken("NO-SUCH-CODE")
        awaitMain("login_result") { service.connectionState is ConnectionState.Failed }
        assertEquals(ConnectionState.Failed("Unbekannter Code. Bitte den persönlichen Code scannen."), service.connectionState)
        assertNull(service.activeUser)
    }

    @Test fun groupTokenAsksForTheNameThenConfirmsAnExistingOne() {
        service.submitToken("GROUP-BAR-01")
        awaitMain("login_requires_name") { service.pendingGroupLogin != null }
        // The entered name deliberately differs from the existing member's, so the server asks for
        // a name confirmation with candidates.
        service.submitGroupLogin("GROUP-BAR-01", "Lea", "Kellner")
        awaitMain("login_requires_name_confirm") { service.pendingGroupNameConfirm != null }
        val confirm = service.pendingGroupNameConfirm!!
        assertEquals(listOf("grp:1"), confirm.candidates.map { it.id })
        // "I am not Lea Keller": a new account with the entered name.
        service.resolveGroupNameConfirm(null, "Lea", "Kellner")
        awaitMain("login_result") { service.autoEnterUser != null }
        assertEquals("Lea Kellner", service.autoEnterUser!!.name)
        assertEquals("bar", service.activeUser!!.role)
    }

    @Test fun forcedLogoutFromTheServerEndsTheSession() {
        service.submitToken("STAFF-BAR-01")
        awaitMain("login_result") { service.activeUser != null }
        backend.forceLogout("emp:104", "Schicht beendet.")
        awaitMain("force_logout") { service.activeUser == null }
        assertEquals("Schicht beendet.", service.forceLogoutReason)
    }

    @Test fun alertFromTheLeadIsAnsweredAndStored() {
        service.submitToken("STAFF-KASSE-01")
        awaitMain("login_result") { service.activeUser != null }
        val id = backend.pushAlert("Pause", "Wer kann um 20 Uhr ablösen?", requiresAnswer = true, answerOptions = listOf("Ich", "Später"))
        awaitMain("app_alert") { service.pendingAlerts.any { it.id == id } }
        assertEquals(listOf("Ich", "Später"), service.pendingAlerts.single().effectiveAnswerOptions)
        service.acknowledgeAlert(id, "Ich", isTextAnswer = false)
        awaitMain("ack_app_alert_result") { service.pendingAlerts.isEmpty() }
        // The answer is stored under the answering account, emp:102, which is the key for the
        // STAFF-KASSE-01 login.
        assertEquals(mapOf("emp:102" to "Ich"), backend.read { state -> state.alerts.single().answers.toMap() })
    }
}
