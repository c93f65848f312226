package ch.dranera.taporder

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.LoginWebSocketService.ConnectionState
import ch.dranera.taporder.core.AppPrefs
import ch.dranera.taporder.stubs.StandInBackend
import ch.dranera.taporder.stubs.giveDeviceInternet
import ch.dranera.taporder.stubs.giveDeviceTapToPay
import com.google.zxing.BarcodeFormat
import com.google.zxing.aztec.AztecWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test helper: starts the stand-in backend (stubs/) with the seed [seedFor] gives for a test, then
 * MainActivity, and drives the app the way staff do (wait, tap, log in). Use as `@get:Rule`.
 */
class AppDriver(
    private val seedFor: (testName: String, seed: JSONObject) -> Unit = { _, _ -> },
    private val onboardingDone: (testName: String) -> Boolean = { true },
) : TestRule {
    lateinit var backend: StandInBackend
    val compose = createAndroidComposeRule<MainActivity>()
    val service get() = compose.activity.loginService

    /** Starts the stand-in (and gives the device internet) before the activity starts. */
    private val standIn = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                val seed = StandInBackend.defaultSeed()
                seedFor(description.methodName, seed)
                backend = StandInBackend.start(seed)
                giveDeviceInternet()
                giveDeviceTapToPay()
                // Compositions keep their slot tables for inspection, so a test finds the scanner a screen holds.
                isDebugInspectorInfoEnabled = true
                // AppPrefs keeps its stores for the whole run: each test starts from empty ones.
                AppPrefs.secure.edit().clear().commit()
                AppPrefs.standard.edit().clear()
                    .putBoolean("permissionsOnboardingDone", onboardingDone(description.methodName)).commit()
                try { base.evaluate() } finally { backend.close() }
            }
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(standIn).around(compose).apply(base, description)

    /** Runs the main looper until [done] holds: the sockets answer on OkHttp's threads. */
    fun await(what: String, seconds: Int = 10, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what (${service.connectionState})" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun awaitText(text: String) = await(text) { shows(text) }
    /** Taps the topmost node showing exactly [text] (an overlay is drawn after what it covers). */
    fun tap(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).onLast().performClick()

    /** Splash and welcome, then the login screen connected to the stand-in. */
    fun openLogin() {
        // Time runs only when a test moves it: a focused text field blinks for ever.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(5_000)
        tap("Jetzt starten")
        compose.mainClock.advanceTimeBy(1_000)
        await("connected") { service.connectionState == ConnectionState.Connected }
        awaitText("Persönlichen Code")
    }

    /** Logs in with [token] as the scanner hands it on, confirms the user and starts the role screen. */
    fun logIn(token: String, name: String) {
        compose.runOnUiThread { service.submitToken(token) }
        awaitText(name)
        tap("Weiter")
        awaitText("Jetzt starten")
        tap("Jetzt starten")
        awaitText("Abmelden (halten)")
    }

    /** A station asks first whether it takes cards (no card choice saved yet): this one takes none. */
    fun stationWithoutCards() {
        awaitText("Ohne Karte")
        // Tapped again while a notice closing over it took the tap.
        await("station open") { shows("Ohne Karte").also { if (it) tap("Ohne Karte") }.not() }
    }

    /**
     * Taps chair A[n] (x = n, y = 2 in a 9 x 4 room) of the box office's seat plan, which fills its
     * window below the role header (the window that holds the plan's back button).
     */
    fun tapSeat(n: Int) {
        val density = compose.density
        // The plan's back button sits 8 dp below the plan's top edge.
        val backButton = hasClickAction() and SemanticsMatcher("46 dp wide") { it.size.width == with(density) { 46.dp.roundToPx() } }
        val plan = compose.onNode(isRoot() and hasAnyDescendant(backButton))
        val root = plan.fetchSemanticsNode().boundsInRoot
        val back = compose.onAllNodes(backButton).fetchSemanticsNodes().first()
        val top = back.boundsInRoot.top - with(density) { 8.dp.toPx() }
        val pad = with(density) { 16.dp.toPx() }
        val scale = minOf((root.width - 2 * pad) / 9f, (root.bottom - top - 2 * pad) / 4f)
        plan.performTouchInput { click(Offset(root.width / 2 + (n - 4.5f) * scale, (top + root.bottom) / 2)) }
    }

    /** A camera frame (Y plane) showing [code] as an Aztec symbol with a quiet zone. */
    fun aztecFrame(code: String): ImageProxy {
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

    /**
     * Hands [code] to the code scanner of [activity]'s screen (e.g. the login screen's, which routes
     * staff and pairing codes) as the camera does: its ZXing decode of a frame, then its scan handler.
     */
    fun scan(code: String, activity: ComponentActivity = compose.activity) {
        fun views(v: View): Sequence<View> = sequenceOf(v) + (0 until ((v as? ViewGroup)?.childCount ?: 0)).asSequence().flatMap { views((v as ViewGroup).getChildAt(it)) }
        fun slots(g: CompositionGroup): Sequence<Any?> = g.data.asSequence() + g.compositionGroups.asSequence().flatMap(::slots)
        val scanner = views(activity.window.decorView)
            .mapNotNull { it.getTag(androidx.compose.ui.R.id.inspection_slot_table_set) as? Set<*> }.flatMap { it.asSequence() }
            .filterIsInstance<CompositionData>().flatMap { it.compositionGroups.asSequence().flatMap(::slots) }
            .filterIsInstance<AztecScannerViewController>().last()
        AztecScannerViewController::class.java.getDeclaredMethod("analyze", ImageProxy::class.java)
            .apply { isAccessible = true }.invoke(scanner, aztecFrame(code))
    }

    /**
     * A second device beside the rule's (a display, another staff member's phone): another
     * MainActivity with its own sessions, brought to its login screen. [closeDevice] ends it.
     */
    fun otherDevice(): ActivityController<MainActivity> {
        val device = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.advanceTimeBy(5_000)
        tap("Jetzt starten")
        compose.mainClock.advanceTimeBy(1_000)
        await("second device connected") { device.get().loginService.connectionState == ConnectionState.Connected }
        return device
    }

    fun closeDevice(device: ActivityController<MainActivity>) {
        device.pause().stop().destroy()
        device.get().loginService.close()
    }
}
