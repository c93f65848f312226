/*
 * Drives the stand's layout editor through AppDriver and checks the StandInStand area it edits.
 * openEditor logs in as the stand and opens the editor from the sidebar. drag long-presses an item
 * and drops it on another node. page reads a page's slot map back from the stored layout. The
 * tests add a page, move items between slots and pages, and archive an item, then check the stored
 * layout and the reloaded menu.
 */
package ch.dranera.taporder

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import ch.dranera.taporder.stubs.StandInStand
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stand layout editor, from the stand's sidebar against the stand-in's stand area. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StandLayoutTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    private fun <T> stand(block: StandInStand.() -> T): T = app.backend.read { app.backend.area<StandInStand>().block() }
    /**
     * Returns the slot-to-item-id map of the page called name in the stand layout, or null when no
     * page has that name.
     */
    private fun page(name: String) = stand { layouts.getValue("stand").pages.firstOrNull { it.name == name }?.slots?.toMap() }

    /** Logs in as the stand and opens the editor from the sidebar. */
    private fun openEditor() {
        app.openLogin()
        app.logIn("STAFF-STAND-01", "Selin Arslan")
        app.stationWithoutCards()
        app.awaitText("Mineral 5dl")
        // The burger button is the station's top left control.
        val burger = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().minBy { it.boundsInRoot.top + it.boundsInRoot.left }.id
        compose.onNode(SemanticsMatcher("burger button") { it.id == burger }).performClick()
        app.awaitText("Seiten & Artikel")
        app.tap("Seiten & Artikel")
        app.awaitText("Grillspiess")
        // The editor's cover has risen.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** Holds the item showing [item] and drops it on what shows [onto]. */
    private fun drag(item: String, onto: String) {
        val node = compose.onAllNodesWithText(item, useUnmergedTree = true).onLast().fetchSemanticsNode()
        // The lifted item's copy under the finger shows the same text: the node is kept by id.
        val from = compose.onNode(SemanticsMatcher("dragged item") { it.id == node.id }, useUnmergedTree = true)
        val start = node.boundsInRoot.topLeft
        val target = compose.onAllNodesWithText(onto, useUnmergedTree = true).onLast().fetchSemanticsNode().boundsInRoot.center
        // performTouchInput works in the node's own coordinates. The finger goes down at the
        // node's center, is held 1 s to lift the item, then moves to target − start. That value is
        // the target's root center shifted by the node's top-left, so it places the finger on the
        // target.
        from.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        from.performTouchInput { moveTo(target - start); up() }
    }

    @Test
    fun pageAddedAndItemDraggedOntoItShowInTheStandsGrid() {
        openEditor()
        app.tap("+ Seite")
        app.awaitText("Neue Seite")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Grill")
        app.tap("Speichern")
        app.await("page stored") { page("Grill") != null }
        app.await("tab shown") { !app.shows("Neue Seite") && compose.onAllNodesWithText("Grill").fetchSemanticsNodes().isNotEmpty() }

        drag("Grillspiess", onto = "Grill")
        // The new page stores Grillspiess, item 302, in slot 0.
        app.await("item placed") { page("Grill") == mapOf(0 to 302) }

        app.tap("Fertig")
        app.await("editor closed") { !app.shows("Nicht platziert") }
        app.await("menu reloaded") { app.service.menuData?.pages?.any { it.name == "Grill" } == true }
        app.tap("Grill")
        app.awaitText("Grillspiess")
    }

    @Test
    fun dropOnATakenSlotSendsItsItemToThePoolAndADeletedPagesItemsFollow() {
        openEditor()
        app.tap("Essen")
        app.awaitText("Maiskolben")
        drag("Grillspiess", onto = "Maiskolben")
        app.awaitText("1 Artikel ist nach «Nicht platziert» gerutscht.")
        // Grillspiess (302) now fills slot 3 of Essen, and the displaced Maiskolben (301) is the
        // only item on no page.
        assertEquals(302, page("Essen")?.get(3))
        assertEquals(listOf(301), stand { items.keys.filter { id -> layouts.getValue("stand").pages.none { id in it.slots.values } } })

        compose.onNodeWithContentDescription("Seite löschen").performClick()
        app.awaitText("Seite «Essen» löschen?")
        app.tap("Löschen")
        app.awaitText("4 Artikel sind nach «Nicht platziert» gerutscht.")
        assertEquals(null, page("Essen"))
        // After the delete no page is called Essen, and the layout's released set holds 201, 202
        // and 203. Bratwurst must still show afterwards.
        assertEquals(setOf(201, 202, 203), stand { layouts.getValue("stand").released })
        app.awaitText("Bratwurst")
    }

    @Test
    fun anUnplacedItemIsArchivedFromItsEditor() {
        openEditor()
        // The seed leaves Grillspiess on no page: it lies in «Nicht platziert».
        app.tap("Grillspiess")
        app.awaitText("Bearbeiten")
        app.tap("Bearbeiten")
        app.awaitText("Archivieren")
        app.tap("Archivieren")
        app.awaitText("«Grillspiess» ist archiviert.")
        // Archiving stores active false on item 302. The default true means a missing flag would
        // fail the check.
        assertEquals(false, stand { items.getValue(302).optBoolean("active", true) })
    }
}
