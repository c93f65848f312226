package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppSheetItem
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SheetDetent
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemFill
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.tertiaryLabel

/** Letzte Verkäufe: one row per sale; tap opens a detail sheet.
 *  Pull-to-refresh (PullToRefreshBox) + back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentSalesView(service: TicketWebSocketService, onClose: () -> Unit) {
    // Null means no detail sheet is shown.
    val selected = remember { mutableStateOf<RecentSale?>(null) }
    val searchText = remember { mutableStateOf("") }
    // Separate from the service's loading flag, so only the pull gesture shows the pull indicator.
    // The header refresh and the initial load leave it hidden.
    val pulling = remember { mutableStateOf(false) }
    val loading = service.recentSalesLoading

    // Clear the pull-to-refresh indicator as soon as the loading flag drops
    // back to false (whether that's success or failure of the reload).
    OnChange(loading) { isLoading ->
        if (!isLoading) {
            pulling.value = false
        }
    }

    // Substring-match filter: every search term must appear in the
    // sale's haystack.
    val filtered = remember(service.recentSales, searchText.value) {
        // Splitting on whitespace leaves empty strings for leading or trailing blanks, hence the
        // filter. For example, " Cola  2 " becomes ["cola", "2"]. A query of only spaces yields no
        // terms and shows the full list.
        val terms = searchText.value.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) {
            service.recentSales
        } else {
            service.recentSales.filter { sale ->
                val haystack = recentSaleHaystack(sale)
                // Terms are lowercased but the haystack is compared exactly as recentSaleHaystack
                // returns it.
                terms.all { haystack.contains(it) }
            }
        }
    }

    // Hardware back closes the view.
    BackHandler(enabled = true) { onClose() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground)
    ) {
        // The header box carries the statusBarsPadding so the title
        // doesn't sit under the status bar.
        Box(
            modifier = Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()
        ) {
            // This refresh does not set the pull flag, so it shows no pull indicator.
            SidebarPageHeader(title = "Letzte Verkäufe", onBack = { onClose() }, onReload = { service.loadRecentSales() })
        }
        // Hidden while no sales are held, but the query survives. A list that empties and refills
        // comes back with the old filter applied.
        if (service.recentSales.isNotEmpty()) {
            RecentSalesSearchField(searchText.value) { searchText.value = it }
        }
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            val error = service.recentSalesError
            when {
                // The branch order matters: the spinner and the error only replace the content
                // while no sales are held. Once a list exists, a later reload or failure leaves it
                // on screen, and only an empty filter result falls through to the no-matches
                // message.
                service.recentSalesLoading && service.recentSales.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.systemGray, strokeWidth = 2.dp)
                        Spacer(Modifier.height(8.dp))
                        Text(text = "Wird geladen …", color = Color.secondaryLabel, style = AppFont.subheadline)
                    }
                }
                error != null && service.recentSales.isEmpty() -> {
                    // A fetch failure must NOT look like an empty list. Show
                    // the error + a manual retry instead of the empty-state.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolIcon(name = "exclamationmark.triangle", size = 34.dp, tint = Color.secondaryLabel)
                        Text(
                            text = error,
                            color = Color.secondaryLabel,
                            textAlign = TextAlign.Center,
                            style = AppFont.body,
                        )
                        // Press feedback (fade while pressed); a manual Box
                        // button needs its own pressed state.
                        val retryInteraction = remember { MutableInteractionSource() }
                        val retryPressed by retryInteraction.collectIsPressedAsState()
                        Box(
                            modifier = Modifier
                                .alpha(if (retryPressed) 0.75f else 1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.accentColor)
                                .clickable(interactionSource = retryInteraction, indication = null) { service.loadRecentSales() }
                                .padding(horizontal = 12.dp, vertical = 7.dp)
                        ) {
                            Text(text = "Erneut versuchen", color = Color.White, style = AppFont.body)
                        }
                    }
                }
                service.recentSales.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolIcon(name = "qrcode", size = 44.dp, tint = Color.secondaryLabel)
                        Text(text = "Noch keine Vor-Ort-Verkäufe.", color = Color.secondaryLabel, style = AppFont.body)
                    }
                }
                filtered.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolIcon(name = "magnifyingglass", size = 44.dp, tint = Color.secondaryLabel)
                        // Echoes the query as typed, not the lowercased terms.
                        Text(text = "Keine Treffer für «${searchText.value}».", color = Color.secondaryLabel, textAlign = TextAlign.Center, style = AppFont.body)
                    }
                }
                else -> {
                    PullToRefreshBox(
                        isRefreshing = pulling.value,
                        onRefresh = { reloadOnPull(service, pulling) },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Appending the index keeps keys unique even when two sales share an
                            // id, since duplicate LazyColumn keys throw. The key then changes
                            // whenever a row shifts position, so per-row state does not follow a
                            // sale through a reload.
                            itemsIndexed(filtered, key = { i, s -> "${s.id}-$i" }) { _, sale ->
                                RecentSaleRow(sale = sale) {
                                    selected.value = sale
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Keyed on Unit, so this reloads once each time the view enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { service.loadRecentSales() }
    // The sheet is open exactly while a sale is selected, and dismissing it clears the selection.
    AppSheetItem(item = selected.value, onDismiss = { selected.value = null }, detent = SheetDetent.Large) { sale ->
        // Detail content for the selected sale.
        recentSaleContent(service = service, selectedSaleState = selected, sale = sale)
    }
}

@Composable
private fun RecentSalesSearchField(s: String, onValueChange: (String) -> Unit) {
    // Compact search bar: magnifier + label-toned input + accent clear
    // button, on the secondary-system-fill pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.secondarySystemFill)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(name = "magnifyingglass", size = 15.dp, tint = Color.secondaryLabel)
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits underneath the text field in the same Box and disappears as
            // soon as any character is entered.
            if (s.isEmpty()) {
                Text(text = "Verkäufe filtern", color = Color.tertiaryLabel, style = AppFont.body)
            }
            BasicTextField(
                value = s,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = AppFont.body.copy(color = Color.label),
                cursorBrush = SolidColor(Color.accentColor),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The reset action is offered only while there is text to clear, and it empties the query
        // through the same callback as typing.
        if (s.isNotEmpty()) {
            Box(
                modifier = Modifier.clickable { onValueChange("") },
            ) {
                Text(text = "Zurücksetzen", color = Color.accentColor, style = AppFont.body)
            }
        }
    }
}

/** Pull-to-refresh: shows the pull indicator until the service's loading flag drops again. */
private fun reloadOnPull(service: TicketWebSocketService, pulling: MutableState<Boolean>) {
    pulling.value = true
    service.loadRecentSales()
}

/** One tappable row of the list; the tap selects the sale for the detail sheet. */
@Composable
private fun RecentSaleRow(sale: RecentSale, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp)) {
        row(sale = sale)
    }
}
