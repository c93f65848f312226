package ch.dranera.taporder

import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.stubs.StandInBackend
import ch.dranera.taporder.stubs.giveDeviceInternet
import com.google.zxing.BarcodeFormat
import com.google.zxing.aztec.AztecWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's jobs through MainActivity against the stand-in backend (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private lateinit var backend: StandInBackend

    /** Starts the stand-in (and gives the device internet) before the activity starts. */
    private val standIn = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                val seed = StandInBackend.defaultSeed()
                if (description.methodName.startsWith("eventNeedingANewerBuild")) {
                    seed.getJSONObject("event").getJSONObject("settings").put("min_app_build", BuildConfig.VERSION_CODE + 1)
                    seed.put("app_release", JSONObject().put("version_name", "1.3.0").put("url", "https://updates.example/apk/taporder-1.3.0.apk"))
                }
                backend = StandInBackend.start(seed)
                giveDeviceInternet()
                // AppPrefs keeps its stores for the whole run: each test starts from empty ones.
                AppPrefs.secure.edit().clear().commit()
                AppPrefs.standard.edit().clear()
                    .putBoolean("permissionsOnboardingDone", !description.methodName.startsWith("firstStart")).commit()
                try { base.evaluate() } finally { backend.close() }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val service get() = compose.activity.loginService

    /** Runs the main looper until [done] holds: the socket answers on OkHttp's threads. */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what (${service.connectionState})" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun awaitText(text: String) = await(text) { shows(text) }
    /** Taps the topmost node showing exactly [text] (an overlay is drawn after what it covers). */
    private fun tap(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).onLast().performClick()

    /** Splash and welcome, then the login screen connected to the stand-in. */
    private fun openLogin() {
        // Time runs only when a test moves it: a focused text field blinks for ever.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(5_000)
        tap("Jetzt starten")
        compose.mainClock.advanceTimeBy(1_000)
        await("connected") { service.connectionState == ConnectionState.Connected }
        awaitText("Persönlichen Code")
    }

    /** Logs in with [token] as the scanner hands it on, confirms the user and starts the role screen. */
    private fun logIn(token: String, name: String) {
        compose.runOnUiThread { service.submitToken(token) }
        awaitText(name)
        tap("Weiter")
        awaitText("Jetzt starten")
        tap("Jetzt starten")
        awaitText("Abmelden (halten)")
    }

    /** A camera frame (Y plane) showing [code] as an Aztec symbol with a quiet zone. */
    private fun aztecFrame(code: String): ImageProxy {
        val matrix = AztecWriter().encode(code, BarcodeFormat.AZTEC, 0, 0)
        val scale = 4
        val size = (matrix.width + 8) * scale
        val luma = ByteArray(size * size) { 0xFF.toByte() }
        for (y in 0 until size) for (x in 0 until size) {
            val mx = x / scale - 4
            val my = y / scale - 4
            if (mx in 0 until matrix.width && my in 0 until matrix.height && matrix[mx, my]) luma[y * size + x] = 0
        }
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            when (m.name) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> size; "getPixelStride" -> 1; else -> null }
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) { "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy); "getWidth", "getHeight" -> size; "getFormat" -> 35; else -> null }
        } as ImageProxy
    }

    @Test
    fun firstStartShowsSplashWelcomeAndPermissionsOnboarding() {
        compose.mainClock.advanceTimeBy(5_000)
        tap("Jetzt starten")
        compose.mainClock.advanceTimeBy(1_000)
        awaitText("Einweisung")
        tap("Weiter")
        awaitText("Berechtigungen")
        compose.onAllNodesWithText("Weiter")[0].performClick()
        awaitText("Persönlichen Code")
        assertEquals(true, AppPrefs.standard.getBoolean("permissionsOnboardingDone", false))
    }

    @Test
    fun scannedStaffCodeLogsInAfterConfirmation() {
        openLogin()
        val activity = compose.activity
        val scanner = AztecScannerViewController(activity, activity)
        scanner.scanDelegate = AztecScannerCoordinator(onScan = { service.submitToken(it) })
        AztecScannerViewController::class.java.getDeclaredMethod("analyze", ImageProxy::class.java)
            .apply { isAccessible = true }.invoke(scanner, aztecFrame("STAFF-SERVICE-01"))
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
        backend = StandInBackend.start()
        await("reconnected") {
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
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Lea")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Kessler")
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasText("Anmelden") and hasClickAction()).onLast().performClick()
        awaitText("Bist du das?")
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
        AppPrefs.secure.edit().putString(service.pendingOrdersKey, JSONArray().put(JSONObject().put("type", "new_order").put("client_ref", "r1")).toString()).commit()
        compose.onNodeWithText("Abmelden (halten)").performTouchInput { down(center) }
        await("logout confirmation") { shows("Abmelden?") }
        compose.onNodeWithText("Abmelden (halten)").performTouchInput { up() }
        awaitText("1 Bestellung(en)")
        tap("Abmelden")
        awaitText("Persönlichen Code")
        assertNull(service.activeUser)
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
        await("answer stored") { backend.read { state -> state.alerts.first { it.id == id }.answers.isNotEmpty() } }
    }

    @Test
    fun eventNeedingANewerBuildShowsTheUpdateGateAndTheOffer() {
        openLogin()
        compose.runOnUiThread { service.submitToken("STAFF-SERVICE-01") }
        awaitText("Mara Frei")
        tap("Weiter")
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
