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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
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
import java.util.Locale

/**
 * Sektions-Überschrift der Geräteliste: graue Footnote,
 * GROSSGESCHRIEBEN, einrückend wie die Karten.
 */
@Composable
private fun AndroidDeviceSectionHeader(title: String) {
    // A fixed locale keeps the uppercase result independent of the device language, which matters
    // for letters like i under Turkish rules.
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
    // The first row rounds the top corners and the last row rounds the bottom ones, so stacked
    // rows read as one card. With count 1 a single row gets all four corners.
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
    // Clipping before the background makes the fill follow the rounded shape. In the other order
    // the corners would be painted square.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(androidDeviceRowShape(index, count))
            .background(Color.secondarySystemGroupedBackground),
    ) {
        // Rows are at least 44dp high, even with short content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            content()
        }
        // The last row of a group gets no divider, so no line sits on the card's rounded bottom
        // edge. The inset adds up to 46dp from the row's start.
        if (index < count - 1) {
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
    var text by remember { mutableStateOf("") }
    // Recomputed only when the query changes, not on every recomposition. The count adds up models
    // across all groups: two groups with 3 and 2 models give 5 Treffer.
    val modelle = remember(text) { AndroidTapToPayDevices.treffer(text) }
    val anzahlTreffer = modelle.sumOf { it.modelle.size }
    val fokus = LocalFocusManager.current

    // Hardware-Zurück schliesst das Overlay.
    BackHandler(onBack = onClose)

    // imePadding on the outer box lifts both the list and the floating count above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            .imePadding(),
    ) {
        // The Column sits in a Box so the count pill can overlay the list at the bottom.
        Column(modifier = Modifier.fillMaxSize()) {
            // Kopfzeile; Status-Bar-Inset ebenfalls im Panel-Ton.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.appPanelBackground)
                    .statusBarsPadding(),
            ) {
                // The surrounding Box carries the panel colour up through the status bar inset.
                PaymentPageHeader(
                    title = "Unterstützte Android-Geräte",
                    onClose = onClose,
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
                            // The placeholder lies under the field and appears only while the
                            // query is empty. inneresFeld must always be called, or no editable
                            // text is drawn.
                            if (text.isEmpty()) {
                                Text(
                                    text = "Modell oder Marke suchen",
                                    color = Color.placeholderText,
                                    style = AppFont.body,
                                )
                            }
                            inneresFeld()
                        }
                    },
                )
                if (text.isNotEmpty()) {
                    // Created only while the clear button is shown. With indication null, the tap
                    // shows no ripple and gives only haptic feedback.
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

            // Reached only when no group matches. The source note below is inside the other
            // branch, so it is hidden here too.
            if (modelle.isEmpty()) {
                // Leerer Zustand ohne Treffer.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Equal weights above and below centre the icon and the texts vertically in
                    // the leftover space.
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
                    // The bottom content padding adds the navigation bar inset to 24dp, so the
                    // last entry can scroll clear of the bar.
                    for (hersteller in modelle) {
                        // Header keys use hersteller.id and row keys use id plus index, so every
                        // key in the list stays unique as long as manufacturer ids are unique.
                        // LazyColumn throws on duplicate keys. Rows are keyed by position, not by
                        // model name.
                        item(key = "header:${hersteller.id}") {
                            AndroidDeviceSectionHeader(hersteller.name)
                        }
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
                        // As the last item, it scrolls with the list instead of being pinned to
                        // the bottom.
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
            // Shown only while a query is typed and something matches. Both the empty query and
            // the no-hit state hide it. navigationBarsPadding keeps it above the system navigation
            // bar.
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

@Preview(showBackground = true, backgroundColor = 0xFFF2F2F7)
@Composable
fun AndroidDeviceListViewPreview() {
    AndroidDeviceListView(onClose = {})
}
