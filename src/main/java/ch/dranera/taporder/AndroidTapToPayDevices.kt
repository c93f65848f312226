/*
 * Holds a fixed catalogue of Android phone models grouped by manufacturer and shows it as a
 * full-screen searchable list in Compose. The text typed into the search field is held in state
 * inside AndroidDeviceListView and passed to AndroidTapToPayDevices.treffer. treffer returns
 * either the full catalogue or filtered copies of the groups. The result drives three things: the
 * grouped LazyColumn (a section header plus AndroidDeviceRow cards per group), the empty-state
 * view, and a floating hit counter. The back button and the header's cancel action both go to the
 * caller's onClose, so closing the overlay is up to the caller.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.ultraThinMaterial
import ch.dranera.taporder.core.weight
import java.text.Normalizer
import java.util.Locale

/**
 * Liste der Tap-to-Pay-kompatiblen Android-Geräte, gruppiert nach Hersteller.
 */
object AndroidTapToPayDevices {

    /** Datum der Geräteliste (gleich für alle Hersteller). */
    const val stand = "19. September 2026"

    /**
     * One manufacturer group. treffer also creates filtered copies of it that keep the name but
     * hold only the matching models.
     */
    data class Hersteller(val name: String, val modelle: List<String>) {
        /**
         * Computed from name on every access, so a filtered copy has the same id as the original
         * group. The list keys "header:<id>" and "modell:<id>:<index>" depend on this, and they
         * stay unique only because the ten group names in alle are all different.
         */
        val id: String get() = name
    }

    /**
     * The full catalogue of ten groups. Its order is the order of the sections on screen, and the
     * order inside each model list is the order of the rows, because neither treffer nor the UI
     * sorts anything.
     */
    private val alle: List<Hersteller> = listOf(
        Hersteller("Asus", listOf(
            "ROG Phone 7-Serie",
            "ROG Phone 8-Serie",
            "ROG Phone 9",
            "ROG Phone 9 Pro",
            "Zenfone 10",
            "Zenfone 11 Ultra",
            "Zenfone 12 Ultra",
            "Zenfone 9",
        )),
        Hersteller("Google", listOf(
            "Pixel 10",
            "Pixel 10 Pro",
            "Pixel 10 Pro Fold",
            "Pixel 10 Pro XL",
            "Pixel 10a",
            "Pixel 5",
            "Pixel 5a 5G",
            "Pixel 6",
            "Pixel 6 Pro",
            "Pixel 6a",
            "Pixel 7",
            "Pixel 7 Pro",
            "Pixel 7a",
            "Pixel 8",
            "Pixel 8 Pro",
            "Pixel 8a",
            "Pixel 9",
            "Pixel 9 Pro",
            "Pixel 9 Pro Fold",
            "Pixel 9 Pro XL",
            "Pixel 9a",
            "Pixel Fold",
        )),
        Hersteller("Honor", listOf(
            "100",
            "200",
            "200 Lite",
            "200 Pro",
            "200 Smart",
            "400",
            "400 Lite",
            "400 Pro",
            "400 Smart",
            "600 Lite",
            "90",
            "90 Lite",
            "90 Smart",
            "Magic V2",
            "Magic V3",
            "Magic V5",
            "Magic Vs",
            "Magic4 Pro",
            "Magic5 Pro",
            "Magic6",
            "Magic6 Lite 5G",
            "Magic6 Pro",
            "Magic7 Lite",
            "Magic7 Pro",
            "Magic8 Lite",
            "Magic8 pro",
            "PORSCHE DESIGN HONOR Magic6",
            "PORSCHE DESIGN HONOR Magic7 RSR",
            "X5 Plus",
            "X5c Plus",
            "X6",
            "X6a",
            "X6b",
            "X6c",
            "X7a",
            "X7b",
            "X7b 5G",
            "X7c",
            "X7c 5G",
            "X7d",
            "X8a",
            "X8b",
            "X8c",
            "X8d",
            "X9b 5G",
            "X9c",
            "X9c Smart",
            "X9d",
        )),
        Hersteller("Infinix", listOf(
            "GT 20 Pro",
            "GT 30",
            "GT 30 Pro",
            "GT 50 Pro",
            "HOT 40 Pro",
            "HOT 40i",
            "HOT 50",
            "HOT 50 5G",
            "HOT 50 Pro",
            "HOT 50 Pro+",
            "HOT 50i",
            "HOT 60 5G",
            "HOT 60 Pro",
            "HOT 60 Pro+",
            "HOT 60i",
            "HOT 60i 5G",
            "NOTE 30",
            "NOTE 30 Pro",
            "NOTE 40",
            "NOTE 40 5G",
            "NOTE 40 Pro",
            "NOTE 40 Pro 5G",
            "NOTE 40 Pro+ 5G",
            "NOTE 50",
            "NOTE 50 Pro",
            "NOTE 50 Pro+ 5G",
            "NOTE 50S 5G",
            "NOTE 60 Pro",
            "NOTE Edge",
            "SMART 10 PLUS",
            "SMART 20",
            "ZERO 30",
            "ZERO 40",
            "ZERO 40 5G",
        )),
        Hersteller("Motorola", listOf(
            "ThinkPhone 25 by Motorola",
            "ThinkPhone by Motorola",
            "Edge (2022)",
            "Edge 2023",
            "Edge 2024",
            "Edge 2025",
            "Edge 30 Neo",
            "Edge 30 Ultra",
            "Edge 40",
            "Edge 40 Neo",
            "Edge 40 Pro",
            "Edge 50",
            "Edge 50 Fusion",
            "Edge 50 Neo",
            "Edge 50 Pro",
            "Edge 50 Ultra",
            "Edge 60",
            "Edge 60 Fusion",
            "Edge 60 Neo",
            "Edge 60 Pro",
            "Edge 60 Stylus",
            "Edge 70",
            "Edge 70 Fusion",
            "Edge Plus (2022)",
            "Edge Plus 2023",
            "Edge Plus 5G UW (2022)",
            "Moto X70 Air",
            "Moto G - 2025",
            "Moto G Play - 2024",
            "Moto G Power - 2025",
            "Moto G Power - 2026",
            "Moto G Power 5G - 2024",
            "Moto G Stylus 5G - 2023",
            "Moto G Stylus 5G - 2024",
            "Moto G Stylus 5G - 2025",
            "Moto G04",
            "Moto G04s",
            "Moto G05",
            "Moto G06",
            "Moto G06 Power",
            "Moto G14",
            "Moto G15",
            "Moto G35 5G",
            "Moto G54 5G",
            "Moto G55 5G",
            "Moto G56 5G",
            "Moto G57",
            "Moto G57 Power",
            "Moto G64 5G",
            "Moto G64y 5G",
            "Moto G66j 5G",
            "Moto G67",
            "Moto G67 Power 5G",
            "Moto G72",
            "Moto G73 5G",
            "Moto G75 5G",
            "Moto G77",
            "Moto G85 5G",
            "Moto G86 5G",
            "Moto G86 Power 5G",
            "Moto G96 5G",
            "Razr 2022",
            "Razr 2023",
            "Razr 2024",
            "Razr 2025",
            "Razr 40",
            "Razr 40 Ultra",
            "Razr 50",
            "Razr 50 Ultra",
            "Razr 60",
            "Razr 60 Ultra",
            "Razr Fold",
            "Razr Fold 2026",
            "Razr Plus 2023",
            "Razr Plus 2024",
            "Razr Plus 2025",
            "Razr Ultra 2025",
            "Signature",
        )),
        Hersteller("OnePlus", listOf(
            "10 Pro",
            "10 Pro 5G",
            "10R 5G",
            "10T 5G",
            "11 5G",
            "11R 5G",
            "12",
            "12R",
            "13",
            "13R",
            "13T",
            "13s",
            "15",
            "15R",
            "Ace 3",
            "Ace 5",
            "Ace 5 Pro",
            "Ace 6",
            "Nord 3 5G",
            "Nord 4",
            "Nord 5",
            "Nord CE4 Lite 5G",
            "Nord CE5",
            "Nord N30 SE 5G",
            "Oneplus Ace 2 Pro",
            "Open",
            "PHP110",
            "Turbo 6",
        )),
        Hersteller("Oppo", listOf(
            "A3",
            "A3 Pro 5G/A3 5G/A80 5G",
            "A38",
            "A40/A3/A40m",
            "A40/A40m",
            "A5 5G",
            "A5 Pro",
            "A5 Pro 5G",
            "A5/A5m",
            "A58",
            "A5x",
            "A6 5G",
            "A6 Pro",
            "A60",
            "A60 5G",
            "A6t 5G",
            "A6x",
            "A6x 5G",
            "A78",
            "A78 5G",
            "A79 5G",
            "A80 5G",
            "F25 Pro 5G",
            "Find N2 Flip",
            "Find N3",
            "Find N3 Flip",
            "Find N5",
            "Find X5 Pro",
            "Find X6",
            "Find X6 Pro",
            "Find X7 Ultra",
            "Find X8",
            "Find X8 Pro",
            "Find X8 Ultra",
            "Find X8s",
            "Find X9",
            "Find X9 Pro",
            "K12 5G",
            "K12x 5G",
            "OPPO A38",
            "OPPO A6 Pro 5G",
            "OPPO A60 5G/ A3 5G",
            "OPPO F31 5G",
            "OPPO K11 5G",
            "OPPO Reno10 Pro+ 5G",
            "OPPO Reno8 Pro 5G",
            "OPPO Reno8 T",
            "PFFM10",
            "PFFM20",
            "PGAM10",
            "PGBM10",
            "Reno 11",
            "Reno 11 Pro",
            "Reno10 5G",
            "Reno10 Pro+ 5G",
            "Reno11",
            "Reno11 F 5G",
            "Reno11 F 5G/Reno11 A",
            "Reno12",
            "Reno12 5G",
            "Reno12 F",
            "Reno12 F 5G",
            "Reno12 F/FS 5G",
            "Reno12 Pro",
            "Reno12 Pro 5G",
            "Reno13",
            "Reno13 5G",
            "Reno13 F 5G",
            "Reno13 F 5G / Reno13 A",
            "Reno13 Pro 5G",
            "Reno14",
            "Reno14 5G",
            "Reno14 F 5G",
            "Reno14 F 5G/Reno14 FS 5G",
            "Reno14 Pro 5G",
            "Reno15",
            "Reno15 5G",
            "Reno15 C 5G",
            "Reno15 F 5G",
            "Reno15 F 5G/Reno15 A",
            "Reno15 FS 5G/Reno15 F 5G",
            "Reno15 Pro 5G",
            "Reno15 Pro Max 5G",
            "Reno15 Pro Mini 5G",
            "realme C51",
        )),
        Hersteller("Redmi", listOf(
            "12 5G",
            "13C 5G",
            "15",
            "15 5G",
            "15C 5G",
            "K40S",
            "K50",
            "K50 Pro",
            "K50G",
            "K60",
            "K60 Pro",
            "K60 Ultra",
            "K70",
            "K70 Pro",
            "Note 12",
            "Note 12 Pro",
            "Note 12 Pro Speed",
            "Note 12 Turbo",
            "Note 12T Pro",
            "Note 13",
            "Note 13 5G",
            "Note 13 Pro",
            "Note 13 Pro 5G",
            "Note 13 Pro+ 5G",
            "Note 14",
            "Note 14 5G",
            "Note 14 Pro",
            "Note 14 Pro 5G",
            "Note 14 Pro+",
            "Note 14 Pro+ 5G",
            "Note 14S",
            "REDMI 15C",
            "REDMI K90 Pro Max",
            "REDMI Note 15",
            "REDMI Note 15 5G",
            "REDMI Note 15 Pro",
            "REDMI Note 15 Pro 5G",
            "REDMI Note 15 Pro+5G",
            "REDMI Turbo 4",
            "REDMI Turbo 4 Pro",
            "Turbo 3",
        )),
        Hersteller("Samsung Galaxy", listOf(
            "A04s",
            "A05s",
            "A13",
            "A14",
            "A14 5G",
            "A15",
            "A15 5G",
            "A16",
            "A16 5G",
            "A17",
            "A17 5G",
            "A22",
            "A23 5G",
            "A24",
            "A25 5G",
            "A26 5G",
            "A33 5G",
            "A34 5G",
            "A35 5G",
            "A36 5G",
            "A37 5G",
            "A52 5G",
            "A53 5G",
            "A53 5G UW",
            "A54 5G",
            "A55 5G",
            "A56 5G",
            "A57 5G",
            "A73 5G",
            "C55 5G",
            "F17 5G",
            "F34 5G",
            "F54 5G",
            "Jump4",
            "M13",
            "M14 5G",
            "M15 5G",
            "M16 5G",
            "M17 5G",
            "M33 5G",
            "M34 5G",
            "M35 5G",
            "M36 5G",
            "M53 5G",
            "M55s 5G",
            "M56 5G",
            "S21+ 5G",
            "S22",
            "S22 Ultra",
            "S22+",
            "S23",
            "S23 FE",
            "S23 Ultra",
            "S23+",
            "S24",
            "S24 FE",
            "S24 Ultra",
            "S24+",
            "S25",
            "S25 Edge",
            "S25 FE",
            "S25 Ultra",
            "S25+",
            "S26",
            "S26 Ultra",
            "S26+",
            "Tab Active5",
            "Tab Active5 5G",
            "Tab Active5 Pro",
            "Tab Active5 Pro 5G",
            "Wide8",
            "XCover7",
            "XCover7 Pro",
            "Z Flip4",
            "Z Flip5",
            "Z Flip6",
            "Z Flip7",
            "Z Flip7 FE",
            "Z Fold4",
            "Z Fold5",
            "Z Fold6",
            "Z Fold7",
            "Z TriFold",
        )),
        Hersteller("Xiaomi", listOf(
            "12",
            "12 Pro",
            "12S Ultra",
            "12T",
            "12T Pro",
            "13",
            "13 Lite",
            "13 Pro",
            "13 Ultra",
            "13 pro",
            "13T",
            "13T Pro",
            "14",
            "14 Pro",
            "14 Ultra",
            "14T",
            "14T Pro",
            "15",
            "15 Pro",
            "15 Ultra",
            "15T",
            "15T Pro",
            "17",
            "17 Pro",
            "17 Pro Max",
            "17 Ultra",
            "Civi 4",
            "MIX 4",
            "MIX Flip",
            "MIX Fold 2",
            "MIX Fold 3",
            "MIX Fold 4",
        )),
    )

    /**
     * Returns the private list itself rather than a copy. Callers get the same instance that
     * treffer returns for an empty search.
     */
    fun getAlle(): List<Hersteller> = alle

    /**
     * Counts models across all groups by adding up each group's list size. For a search result,
     * the view computes the same sum over the filtered groups instead.
     */
    fun getAnzahlModelle(): Int = alle.sumOf { it.modelle.size }

    /**
     * Filtert Hersteller und Modelle nach [suche] (Groß-/Kleinschreibung und
     * Akzente werden ignoriert). Bei Herstellertreffer werden alle Modelle dieses
     * Herstellers gezeigt.
     */
    fun treffer(suche: String): List<Hersteller> {
        // Trimming first means input made only of spaces counts as empty and shows the whole
        // catalogue.
        val such = suche.trim()
        // Blank input returns the unfiltered list. It is never empty, so the "Kein Treffer" view
        // can only appear for a non-blank term that matches nothing.
        if (such.length == 0) return alle
        // mapNotNull keeps the manufacturers in catalogue order and drops every group for which
        // the branch below returns null.
        return alle.mapNotNull { hersteller ->
            when {
                // A match on the manufacturer name returns the original group with every model,
                // without testing each model. The name match therefore takes priority over model
                // matching.
                enthaelt(hersteller.name, such) -> hersteller
                else -> {
                    // Without a name match, each model is tested on its own, and the matching
                    // models keep their original order.
                    val modelle = hersteller.modelle.filter { enthaelt(it, such) }
                    // A group with no matching model becomes null and disappears. Otherwise a new
                    // group with the same name, and so the same id, holds only the hits.
                    if (modelle.isEmpty()) null else Hersteller(hersteller.name, modelle)
                }
            }
        }
    }

    /**
     * Strips accents from both sides, then does a case-insensitive substring test. For example,
     * the term "É" becomes "E" and then matches any text containing "e" or "E", including an
     * accented "é" in the text.
     */
    private fun enthaelt(text: String, begriff: String): Boolean =
        ohneAkzente(text).contains(ohneAkzente(begriff), ignoreCase = true)

    /**
     * Compiled once for the object. It matches one or more characters from the Unicode block of
     * combining diacritical marks.
     */
    private val kombinierendeZeichen = Regex("\\p{InCombiningDiacriticalMarks}+")

    /**
     * Removes accents in two steps: it decomposes the text, then deletes the separate marks.
     */
    private fun ohneAkzente(text: String): String {
        // NFD splits a precomposed letter into its base letter and a combining mark, for example
        // "é" into "e" followed by U+0301. Letters with no canonical decomposition, such as "ß" or
        // "ø", pass through unchanged and keep their form after the next step.
        val zerlegt = Normalizer.normalize(text, Normalizer.Form.NFD)
        // Deleting the marks leaves only the base letters, so "é" ends up as "e".
        return kombinierendeZeichen.replace(zerlegt, "")
    }
}

/**
 * Sektions-Überschrift der Geräteliste: graue Footnote,
 * GROSSGESCHRIEBEN, einrückend wie die Karten.
 */
@Composable
private fun AndroidDeviceSectionHeader(title: String) {
    // Uses a fixed German locale for upper-casing, so the header text does not depend on the
    // device's default locale.
    Text(
        text = title.uppercase(Locale.GERMAN),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 7.dp),
        color = Color.secondaryLabel,
        style = AppFont.footnote,
    )
}

/** Abgerundeter Rand für Anfang/Ende einer Hersteller-Gruppe. */
private fun androidDeviceRowShape(index: Int, count: Int): RoundedCornerShape {
    // Only the first row of a group gets rounded top corners and only the last gets rounded bottom
    // corners. With count 3, index 0 is rounded on top, index 1 is square, and index 2 is rounded
    // at the bottom. With count 1, the single row is index 0 and also count - 1, so all four
    // corners are rounded.
    val r = 10.dp
    return RoundedCornerShape(
        topStart = if (index == 0) r else 0.dp,
        topEnd = if (index == 0) r else 0.dp,
        bottomEnd = if (index == count - 1) r else 0.dp,
        bottomStart = if (index == count - 1) r else 0.dp,
    )
}

/**
 * Eine Zeile in der Geräteliste, mit Trennlinie unter allen Zeilen
 * ausser der letzten.
 */
@Composable
internal fun AndroidDeviceRow(
    index: Int,
    count: Int,
    content: @Composable () -> Unit,
) {
    // clip comes before background, so the background fill follows the corner shape for this row's
    // position.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(androidDeviceRowShape(index, count))
            .background(Color.secondarySystemGroupedBackground),
    ) {
        // Keeps each row at least 44dp tall even when the content is shorter, and centres the
        // content vertically at the start.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            content()
        }
        // Skips the divider on the last row, so the rounded bottom edge of a group has no line
        // drawn across it.
        if (index < count - 1) {
            // The start inset is 16 + 20 + 10 = 46dp, so the line begins to the right of the row's
            // left edge rather than running the full width.
            HorizontalDivider(
                modifier = Modifier.padding(
                    start = 16.dp + 20.dp + 10.dp,
                    end = 0.dp,
                ),
                thickness = 0.5.dp,
                color = Color.separator,
            )
        }
    }
}

/**
 * Vollbild-Overlay: Kopfzeile, Suchfeld und Liste der unterstützten
 * Android-Geräte.
 */
@Composable
fun AndroidDeviceListView(onClose: () -> Unit) {
    // The search text is plain remembered state. It survives recomposition but, unlike
    // rememberSaveable, not recreation of the activity.
    var text by remember { mutableStateOf("") }
    // Filtering runs again only when text changes. Each keystroke in the field therefore causes
    // exactly one new call to treffer.
    val modelle = remember(text) { AndroidTapToPayDevices.treffer(text) }
    // Counts rows shown, not groups. A name match counts every model of that manufacturer.
    val anzahlTreffer = modelle.sumOf { it.modelle.size }
    // Kept only so the search key on the keyboard can remove focus from the field and close the
    // keyboard.
    val fokus = LocalFocusManager.current

    // Hardware-Zurück schliesst das Overlay.
    BackHandler(onBack = onClose)

    // The outer Box lets the hit-count pill float above the column. imePadding shrinks the whole
    // overlay while the keyboard is open, so the pill and the list end above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            .imePadding(),
    ) {
        // Stacked from top to bottom: header, search field, then either the empty state or the
        // list. Both of those use weight(1f) to fill the remaining height.
        Column(modifier = Modifier.fillMaxSize()) {
            // Kopfzeile; Status-Bar-Inset ebenfalls im Panel-Ton.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.appPanelBackground)
                    .statusBarsPadding(),
            ) {
                // Gets onClose as its cancel action, so the header and the hardware back button
                // end the overlay the same way.
                PaymentPageHeader(
                    title = "Unterstützte Android-Geräte",
                    onCancel = onClose,
                )
            }

            // Suchfeld
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.secondarySystemBackground)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon(
                    name = "magnifyingglass",
                    size = 17.dp,
                    tint = Color.secondaryLabel,
                )
                // onValueChange writes straight into text. This changes the remember key above and
                // re-filters on the same recomposition.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    textStyle = AppFont.body.copy(color = Color.label),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { fokus.clearFocus() }),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.accentColor),
                    decorationBox = { inneresFeld ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder shares the Box with the input and is shown only
                            // while text is empty. Typing a single space hides it even though the
                            // list stays unfiltered.
                            if (text.isEmpty()) {
                                Text(
                                    text = "Modell oder Marke suchen",
                                    color = Color.placeholderText,
                                    style = AppFont.body,
                                )
                            }
                            // The decorationBox must call the inner field, or no editable text
                            // would be drawn.
                            inneresFeld()
                        }
                    },
                )
                // The clear button exists only while there is text, so its remembered interaction
                // source is created and dropped together with it.
                if (text.isNotEmpty()) {
                    // Used with indication = null, so tapping the clear icon shows no ripple.
                    // Clearing only resets the state, which brings back the full catalogue on the
                    // next recomposition.
                    val interaction = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier.clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClick = {
                                text = ""
                                Haptics.light()
                            },
                        ),
                    ) {
                        SymbolIcon(
                            name = "xmark.circle.fill",
                            size = 17.dp,
                            tint = Color.secondaryLabel,
                        )
                    }
                }
            }

            // True only for a non-blank term with no hits, because blank input returns the full
            // catalogue from treffer.
            if (modelle.isEmpty()) {
                // Leerer Zustand ohne Treffer.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This spacer and the one at the end have equal weight and split the free
                    // height, centring the icon and texts vertically.
                    Spacer(Modifier.weight(1f))
                    SymbolIcon(
                        name = "questionmark.circle",
                        size = 54.dp,
                        tint = Color.tertiaryLabel,
                    )
                    Text(
                        text = "Kein Treffer",
                        color = Color.label,
                        style = AppFont.headline,
                    )
                    // Centred explanation shown under the heading when nothing matches the search
                    // term.
                    Text(
                        text = "Dieses Modell steht nicht auf der Liste – dann kann es " +
                            "kein Tap to Pay. Ein iPhone geht immer, oder die Karte über " +
                            "ein anderes Gerät kassieren.",
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                        style = AppFont.subheadline,
                    )
                    Spacer(Modifier.weight(1f))
                }
            } else {
                // Pro Hersteller eine abgerundete Karte auf gruppiertem Grau.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(18.dp, 18.dp, 0.dp, 0.dp))
                        .background(Color.systemGroupedBackground),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        end = 16.dp,
                        bottom = 24.dp + WindowInsets.navigationBars
                            .asPaddingValues()
                            .calculateBottomPadding(),
                    ),
                ) {
                    // Emits one header item and then one row item per model for each group, in the
                    // order treffer returned them.
                    for (hersteller in modelle) {
                        // The "header:" prefix keeps the section key apart from the model keys of
                        // the same group.
                        item(key = "header:${hersteller.id}") {
                            AndroidDeviceSectionHeader(hersteller.name)
                        }
                        // Keys combine the group id with the position in the current, possibly
                        // filtered, list. They stay unique within a group even if two entries had
                        // the same text.
                        itemsIndexed(
                            items = hersteller.modelle,
                            key = { index, _ -> "modell:${hersteller.id}:$index" },
                        ) { index, modell ->
                            AndroidDeviceRow(index = index, count = hersteller.modelle.size) {
                                Text(
                                    text = modell,
                                    color = Color.label,
                                    style = AppFont.body,
                                )
                            }
                        }
                    }
                    // Quellenhinweis als letzter Listeneintrag.
                    item(key = "stand") {
                        // Added after the last group. Because it sits in the non-empty branch, it
                        // never appears together with the empty state.
                        Text(
                            text = "Liste: Google Play Services «tap_to_pay_supported_hardware» " +
                                "(services:0.0.3) · geprüft 5. Juli 2026. " +
                                "Google bietet Tap to Pay derzeit mit Stripe, Visa und Mastercard an.",
                            modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
                            color = Color.secondaryLabel,
                            textAlign = TextAlign.Center,
                            style = AppFont.caption,
                        )
                    }
                }
            }
        }

        // Zählanzeige der Treffer als schwebende Material-Pille.
        if (text.isNotEmpty() && modelle.isNotEmpty()) {
            // Shown only when text is non-empty and there are hits. Input made only of spaces
            // still shows it, with the total of all models, because treffer then returns the full
            // list.
            Text(
                text = "$anzahlTreffer Treffer",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 14.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.ultraThinMaterial)
                    .padding(horizontal = 14.dp)
                    .padding(vertical = 8.dp),
                color = Color.label,
                style = AppFont.caption.weight(FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Renders the overlay with a close action that does nothing, so back and cancel have no effect in
 * the preview.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF2F2F7)
@Composable
fun AndroidDeviceListViewPreview() {
    // Starts with empty search text, so the preview shows every group and no hit counter.
    AndroidDeviceListView(onClose = {})
}
