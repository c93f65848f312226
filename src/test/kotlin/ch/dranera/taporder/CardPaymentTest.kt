package ch.dranera.taporder

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import ch.dranera.taporder.stubs.StandInCard
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardPaymentTest {
    @get:Rule
    val app = AppDriver(seedFor = { _, seed ->
        seed.getJSONObject("event").getJSONObject("settings").getJSONObject("app_hints").getJSONObject("shift_start").put("enabled", false)
    })

    private fun dump(what: String) {
        println("== $what")
        val roots = app.compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
    }

    private fun settle(ms: Int = 500) = repeat(ms / 50) { shadowOf(Looper.getMainLooper()).idle(); app.compose.mainClock.advanceTimeBy(50) }
    private fun tap(text: String) { app.awaitText(text); app.tap(text); settle() }

    private fun approve(last4: String = "4242") = app.backend.read { app.backend.area<StandInCard>().presentedCard = StandInCard.Card(last4, approves = true) }

    @Test
    fun barCardApproved() = try { bar() } catch (e: Throwable) { dump("FAILED"); throw e }

    fun bar() {
        approve()
        app.openLogin()
        app.logIn("STAFF-BAR-01", "Nico Berger")
        tap("Ja, mit Karte")
        tap("Mineral 5dl")
        dump("cart")
        tap("Tap to Pay")
        app.awaitText("Tap to Pay ist bereit")
        tap("Tap to Pay")
        app.awaitText("Zahlung erfolgreich")
        tap("Fertig")
        app.await("paid") { app.backend.read { app.backend.area<StandInCard>().charges.any { it.orderId != null } } }
        dump("done")
    }
}
