package ch.dranera.taporder

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.dranera.taporder.stubs.StandInTickets
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The box office (Abendkasse) from MainActivity against the stand-in's ticket server (stubs/StandInTickets.kt). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoxOfficeTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    private fun <T> standIn(block: StandInTickets.() -> T): T = app.backend.read { app.backend.area<StandInTickets>().block() }

    /** Logs in at the box office; the counter shows the seed's performance (1 of 4 tickets redeemed). */
    private fun openBoxOffice() {
        app.openLogin()
        compose.runOnUiThread { app.service.submitToken("STAFF-ABENDKASSE-01") }
        app.awaitText("Timo Roth")
        app.tap("Weiter")
        app.awaitText("Zum Scanner")
        app.tap("Zum Scanner")
        app.awaitText("1/4")
    }

    /** A ticket code as the door camera hands it on. */
    private fun scanTicket(code: String) = compose.runOnUiThread { compose.activity.ticketService.submitTicket(code) }

    private fun scanAndClose(code: String, name: String) {
        scanTicket(code)
        app.awaitText(name)
        app.tap("Schliessen")
        app.await("result closed") { !app.shows("Schliessen") }
    }

    @Test
    fun scannedGroupIsRedeemedAndCounted() {
        openBoxOffice()
        scanTicket("TK-1001-1")
        app.awaitText("Anna Muster")
        app.tap("2 Tickets einlösen")
        app.awaitText("3/4")
        app.await("redeemed in the stand-in") { standIn { tickets.getValue("TK-1001-1").scanned && tickets.getValue("TK-1001-2").scanned } }
        assertFalse(standIn { tickets.getValue("TK-1002-1").scanned })
    }

    @Test
    fun scannedTicketsAreFoundByNameAndShowTheirSeat() {
        openBoxOffice()
        scanAndClose("TK-1001-1", "Anna Muster")
        scanAndClose("TK-1002-1", "Beat Keller")
        compose.onNodeWithContentDescription("Gescannte Tickets").performClick()
        app.awaitText("Anna Muster · A2 · Erwachsene")
        compose.onNode(hasSetTextAction()).performTextInput("keller")
        app.await("filtered") { !app.shows("Anna Muster") }
        app.tap("Beat Keller · A3 · Erwachsene")
        app.awaitText("Saalplan")
    }

    @Test
    fun twoSeatsAreSoldInCashAndTheBuyersEmailIsStored() {
        openBoxOffice()
        compose.onNodeWithContentDescription("Tickets verkaufen").performClick()
        app.awaitText("Keine Plätze gewählt")
        app.tapSeat(4)
        app.tapSeat(5)
        app.await("both seats held") { standIn { holds.values.singleOrNull()?.seats == setOf("c4", "c5") } }
        app.tap("Weiter")
        app.awaitText("Bezahlen")
        app.tap("Bar")
        app.awaitText("Trinkgeld")
        // The bills (pictures) follow the tip row: 10, 20, 50, ...
        val clickable = compose.onAllNodes(hasClickAction())
        val tip = clickable.fetchSemanticsNodes().indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Trinkgeld" } == true }
        clickable[tip + 3].performClick()
        app.tap("Zahlen")
        app.awaitText("2 Tickets erstellt und eingelöst.")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("lea@example.ch")
        app.tap("Tickets senden")
        app.awaitText("Tickets gesendet")
        val sale = standIn { sales.last() }
        assertEquals(listOf("c4", "c5"), sale.tickets.map { it.chair })
        assertEquals("cash", sale.paymentMethod)
        assertEquals("lea@example.ch", sale.email)
        assertTrue(standIn { holds.isEmpty() && ("lea@example.ch" to sale.token) in mails })
    }

    @Test
    fun recentSaleIsResentToItsEmail() {
        openBoxOffice()
        compose.onNodeWithContentDescription("Letzte Verkäufe").performClick()
        app.awaitText("1 Ticket ·")
        app.tap("1 Ticket ·", substring = true)
        app.awaitText("Tickets erneut senden")
        compose.mainClock.advanceTimeBy(1_000)
        app.tap("Tickets erneut senden")
        app.awaitText("Erneut gesendet an g•••@•••.ch")
        assertEquals(listOf("gast@example.ch"), standIn { mails.map { it.first } })
    }

    @Test
    fun alreadyRedeemedTicketCanOnlyBeClosed() {
        openBoxOffice()
        scanTicket("TK-V1-1")
        app.awaitText("Bereits eingelöst")
        assertFalse(app.shows("Einlösen"))
        app.tap("Schliessen")
        app.await("result closed") { !app.shows("Bereits eingelöst") }
        assertTrue(standIn { tickets.getValue("TK-V1-1").scanned })
        assertTrue(app.shows("1/4"))
    }

    @Test
    fun seatHeldByAnotherRegisterIsRefused() {
        openBoxOffice()
        compose.onNodeWithContentDescription("Tickets verkaufen").performClick()
        app.awaitText("Keine Plätze gewählt")
        // The cash desk holds seat A6 after the plan showed it free.
        val form = FormBody.Builder().add("token", "STAFF-KASSE-01").add("action", "hold").add("session", "31").add("seats", "[\"c6\"]").build()
        OkHttpClient().newCall(Request.Builder().url(app.backend.origin + "/vorort_hold.php").post(form).build()).execute().close()
        app.tapSeat(6)
        app.awaitText("Platz A6 ist gerade nicht verfügbar")
        assertEquals(listOf("emp:102"), standIn { holds.values.map { it.accountKey } })
        assertTrue(app.shows("Keine Plätze gewählt"))
    }

    @Test
    fun leadAlertWaitsUntilTheCheckoutCloses() {
        openBoxOffice()
        compose.onNodeWithContentDescription("Tickets verkaufen").performClick()
        app.awaitText("Keine Plätze gewählt")
        app.tapSeat(4)
        app.awaitText("1 Platz")
        app.tap("Weiter")
        app.awaitText("Bezahlen")
        app.backend.pushAlert("Pause", "Bitte kurz an die Bar kommen.")
        app.await("alert received") { app.service.pendingAlerts.isNotEmpty() }
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(app.shows("Bitte kurz an die Bar kommen."))
        app.tap("Zurück")
        app.awaitText("Bitte kurz an die Bar kommen.")
    }

    @Test
    fun unknownTicketCodeIsReported() {
        openBoxOffice()
        scanTicket("TK-9999-9")
        app.awaitText("Ticket nicht gefunden.")
        app.tap("OK")
        assertTrue(app.shows("1/4"))
    }
}
