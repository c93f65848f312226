/*
 * Shows the recent on-site sales held by TicketWebSocketService as a searchable list, with
 * pull-to-refresh and a detail sheet for each sale that can resend its tickets by email. Data
 * flows from service.recentSales through a search filter that matches terms against a per-sale
 * text built by recentSaleHaystack, then into a LazyColumn of rows. Tapping a row writes the sale
 * into the selected state, which AppSheetItem turns into RecentSaleDetailSheet. Resending runs
 * through resendRecentSaleNow, which launches service.resendTickets and writes a
 * RecentSaleResendState that RecentSaleResendSection renders. The view starts a load when it
 * enters composition, and the pull indicator is cleared by watching the service's loading flag.
 */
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
import java.util.Locale
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondarySystemBackground
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ch.dranera.taporder.core.systemOrange
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.rememberCoroutineScope

/** Letzte Verkäufe: one row per sale; tap opens a detail sheet.
 *  Pull-to-refresh (PullToRefreshBox) + back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentSalesView(service: TicketWebSocketService, onClose: () -> Unit) {
    // The sale shown in the detail sheet; null means no sheet. Row taps set it, and both the
    // sheet's dismiss callback and its back handler reset it to null.
    val selected = remember { mutableStateOf<RecentSale?>(null) }
    // The raw search input. It lives here rather than in the search field, so it survives while
    // the field is hidden because the list is empty.
    val searchText = remember { mutableStateOf("") }
    // Drives only the PullToRefreshBox indicator. reloadOnPull sets it to true, and the OnChange
    // below clears it, so it stays separate from the service's own loading flag.
    val pulling = remember { mutableStateOf(false) }
    // Read once per composition and passed to OnChange, which reacts when the value differs from
    // the one seen in the previous composition.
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
        // The query is lowercased and split on runs of whitespace, and empty pieces are dropped.
        // For example, "  2 Twint " becomes ["", "2", "twint", ""] and then ["2", "twint"].
        val terms = searchText.value.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank or whitespace-only query gives no terms, so the full list is returned unchanged
        // instead of being filtered.
        if (terms.isEmpty()) {
            service.recentSales
        } else {
            service.recentSales.filter { sale ->
                val haystack = recentSaleHaystack(sale)
                // Terms are combined with AND and matched as plain substrings. "ticket" therefore
                // matches both "1 ticket" and "3 tickets", and a sale matches ["2", "twint"] only
                // if both pieces appear somewhere in its haystack.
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
            // The header's reload button calls the service directly without setting pulling, so no
            // pull indicator appears for this path.
            SidebarPageHeader(title = "Letzte Verkäufe", onBack = { onClose() }, onReload = { service.loadRecentSales() })
        }
        // The field appears only once the service holds sales. A query typed earlier stays in
        // searchText if the list later becomes empty.
        if (service.recentSales.isNotEmpty()) {
            RecentSalesSearchField(searchText.value) { searchText.value = it }
        }
        // weight(1f) gives this box all the height left below the header and search field, so each
        // state below can centre itself or scroll within it.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            val error = service.recentSalesError
            // The branches are checked in order. Loading and errors replace the content only while
            // the list is empty, so a failed reload with sales already present keeps showing the
            // old list.
            when {
                // This is the first-load spinner. A reload with existing sales skips it and stays
                // in the list branch.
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
                // Smart-cast works because error is a local val, so it can be passed to Text as a
                // non-null String.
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
                        // The retry button reuses service.loadRecentSales. Once loading sets
                        // recentSalesLoading and the list is still empty, the first branch
                        // replaces this error view with the spinner.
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
                // Reached only when the list is empty, not loading, and has no error, which means
                // the service really returned no sales.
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
                // The list is non-empty here, so an empty result can only come from the search
                // filter. The message quotes the raw query.
                filtered.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolIcon(name = "magnifyingglass", size = 44.dp, tint = Color.secondaryLabel)
                        Text(text = "Keine Treffer für «${searchText.value}».", color = Color.secondaryLabel, textAlign = TextAlign.Center, style = AppFont.body)
                    }
                }
                else -> {
                    // Pull-to-refresh is offered only in this branch. The spinner, error and empty
                    // states have no pull gesture.
                    PullToRefreshBox(
                        isRefreshing = pulling.value,
                        onRefresh = { reloadOnPull(service, pulling) },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The index is appended to the id so that keys stay unique even if two
                            // sales share an id. For example, two sales with id "A" at positions 0
                            // and 3 get the keys "A-0" and "A-3", whereas LazyColumn rejects
                            // duplicate keys.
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
    // Keyed on Unit, so it runs once each time the view enters composition and loads the list when
    // the screen opens. Later refreshes come from the header, retry or pull.
    LaunchedEffect(Unit) { service.loadRecentSales() }
    // The sheet content gets the non-null sale as its lambda parameter. Dismissing the sheet
    // clears selected, which also closes it on the next composition.
    AppSheetItem(item = selected.value, onDismiss = { selected.value = null }, detent = SheetDetent.Large) { sale ->
        // Detail content for the selected sale.
        recentSaleContent(service = service, selectedSaleState = selected, sale = sale)
    }
}


/** Pull-to-refresh: shows the pull indicator until the service's loading flag drops again. */
private fun reloadOnPull(service: TicketWebSocketService, pulling: MutableState<Boolean>) {
    // The flag is set before the load starts so the indicator shows at once. The OnChange in
    // RecentSalesView clears it when recentSalesLoading returns to false.
    pulling.value = true
    service.loadRecentSales()
}

/** One tappable row of the list; the tap selects the sale for the detail sheet. */
@Composable
private fun RecentSaleRow(sale: RecentSale, onClick: () -> Unit) {
    // clickable is applied before the horizontal padding, so the padded edges of the row also
    // react to taps.
    Box(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp)) {
        row(sale = sale)
    }
}

private fun MutableState<RecentSale?>.readSelectedSale(): RecentSale? = value

/**
 * Writes the selection through the shared state, which is how the detail sheet closes itself.
 */
private fun MutableState<RecentSale?>.setSelectedSale(selectedSale: RecentSale?) { this.value = selectedSale }

private fun MutableState<String>.readText(): String = value

private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableState<Boolean>.writeFlag(isRefreshing: Boolean) { this.value = isRefreshing }

// Clears the refreshing flag right away only when the service did not start a load.
private fun refreshRecentSales(
    service: TicketWebSocketService,
    isRefreshingState: MutableState<Boolean>
) {
    isRefreshingState.writeFlag(true)
    service.loadRecentSales()
    if (!service.recentSalesLoading) {
        isRefreshingState.writeFlag(false)
    }
}

/**
 * Wraps the detail sheet and registers its own BackHandler. Because this handler is composed after
 * the view's handler, Compose gives it precedence while the sheet is shown, so back closes the
 * sheet first instead of the whole view.
 */
@Composable
private fun recentSaleContent(
    service: TicketWebSocketService,
    selectedSaleState: MutableState<RecentSale?>,
    sale: RecentSale
) {
    BackHandler {
        selectedSaleState.setSelectedSale(null)
    }

    RecentSaleDetailSheet(
        service = service,
        sale = sale,
        onClose = { selectedSaleState.setSelectedSale(null) }
    )
}

/**
 * Builds the text the search terms are matched against, combining quantity, price, session, status
 * word, payment label, formatted date, raw timestamp and masked email, joined by spaces. It is
 * lowercased with Locale.ROOT, so the status "gesendet" or "offen" and the raw timestamp are both
 * searchable.
 */
private fun recentSaleHaystack(sale: RecentSale): String = listOf(
    "${sale.qty} ${if (sale.qty == 1) "Ticket" else "Tickets"}",
    RecentSaleFormat.priceText(sale.total, sale.currency),
    sale.sessionLabel,
    if (sale.sent) "gesendet" else "offen",
    RecentSaleFormat.paymentLabel(sale.paymentMethod),
    RecentSaleFormat.prettyDate(sale.createdAt),
    sale.createdAt,
    sale.emailMasked
).joinToString(" ").lowercase(Locale.ROOT)

// Search field of the recent sales view.
// It draws the field with its placeholder, the text, and a clear button that
// appears once text has been entered.
@Composable
private fun RecentSalesSearchField(text: String, onTextChange: (String) -> Unit) {
    val focusManager = LocalFocusManager.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SymbolIcon("magnifyingglass", tint = Color.secondaryLabel, size = 17.dp)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn underneath the text field in the same Box and only while
            // the text is empty, since BasicTextField has no built-in hint.
            if (text.isEmpty()) Text("Suchen (Aufführung, Zahlart, Zeit, Status …)",
                color = Color.placeholderText, style = AppFont.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The onSearch lambda is remembered against the focus manager so its reference stays
            // stable across recompositions. Pressing the IME search key clears focus from the
            // field.
            BasicTextField(text, onTextChange, Modifier.fillMaxWidth(),
                textStyle = AppFont.body.copy(color = Color.label), singleLine = true,
                cursorBrush = SolidColor(Color.accentColor), keyboardActions = KeyboardActions(onSearch = remember<KeyboardActionScope.() -> Unit>(focusManager) { { focusManager.clearFocus() } }),
                keyboardOptions = KeyboardOptions(KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Search))
        }
        // The clear button is composed only while there is text, so its interaction source is
        // recreated each time it reappears.
        if (text.isNotEmpty()) {
            val src = remember { MutableInteractionSource() }
            // Remembered against onTextChange so the click handler changes only when the callback
            // does. Clearing writes an empty string, which also brings the placeholder back.
            val clear = remember(onTextChange) { { onTextChange("") } }
            Box(Modifier.clickable(interactionSource = src, indication = null, onClick = clear)) {
                SymbolIcon("xmark.circle.fill", contentDescription = "Suche löschen", tint = Color.secondaryLabel, size = 17.dp)
            }
        }
    }
}

/** Eine Zeile: QR-Ticket + Anzahl/Preis/Datum. */
@Composable
fun row(sale: RecentSale) {
    val density = LocalDensity.current
    // The 58 dp thumbnail size is converted to device pixels so the QR bitmap is generated at
    // display resolution. For example, at density 3.0 it becomes 174 px.
    val thumbPx = with(density) { 58.dp.roundToPx() }
    // The bitmap is regenerated only when the URL or pixel size changes. A null result simply
    // leaves the QR slot out of the row.
    val qr = remember(sale.url, thumbPx) { QRCodeGenerator.image(sale.url, thumbPx) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // size(58.dp) comes after padding(4.dp), so the image content is exactly 58 dp and matches
        // the generated bitmap. FilterQuality.None keeps the QR modules sharp.
        if (qr != null) {
            // QR-Vorschau — in Pixelgrösse gerendert, ohne Filterung skaliert
            Image(
                bitmap = qr,
                contentDescription = null,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, Color.label.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                    .padding(4.dp)
                    .size(58.dp),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
        }

        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "${sale.qty} ${if (sale.qty == 1) "Ticket" else "Tickets"} · " +
                    RecentSaleFormat.priceText(sale.total, sale.currency),
                color = Color.label,
                style = AppFont.subheadline.weight(FontWeight.SemiBold),
            )
            if (sale.sessionLabel.isNotEmpty()) {
                Text(
                    sale.sessionLabel,
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                RecentSaleStatusChip(sale.sent)
                if (sale.paymentMethod.isNotEmpty()) {
                    Text(
                        RecentSaleFormat.paymentLabel(sale.paymentMethod),
                        color = Color.secondaryLabel,
                        style = AppFont.caption2,
                    )
                }
                // prettyDate may return an empty string. In that case the "· date" fragment is
                // dropped instead of leaving a stray separator.
                RecentSaleFormat.prettyDate(sale.createdAt).takeIf { it.isNotEmpty() }?.let {
                    Text("· $it", color = Color.secondaryLabel, style = AppFont.caption2)
                }
            }
        }

        SymbolIcon("chevron.right", tint = Color.secondaryLabel, size = 12.dp)
    }
}

/** Zustands-Chip: gesendet (grün) / offen (orange). */
@Composable
private fun RecentSaleStatusChip(sent: Boolean) {
    // Green marks a sent sale and orange an open one. The same two words are what
    // recentSaleHaystack makes searchable.
    Text(
        text = if (sent) "gesendet" else "offen",
        modifier = Modifier
            .clip(CircleShape)
            .background(if (sent) Color(0.13f, 0.66f, 0.33f) else Color(0.90f, 0.60f, 0.10f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White,
        style = AppFont.caption2.bold(),
    )
}

/**
 * These two helpers read and write the resend state so that resendRecentSaleNow does not touch the
 * state object directly.
 */
private fun recentSaleResendState(state: MutableState<RecentSaleResendState>): RecentSaleResendState =
    state.value

private fun setRecentSaleResendState(state: MutableState<RecentSaleResendState>, value: RecentSaleResendState) { state.value = value }

/**
 * State moves from Working to Done or Failed. Working is set before the coroutine starts, so a
 * second tap during the same send returns at the guard, and RecentSaleResendSection also disables
 * the button while Working. The scope comes from the sheet's rememberCoroutineScope, so a send
 * still running when the sheet leaves composition is cancelled.
 */
private fun resendRecentSaleNow(
    scope: CoroutineScope,
    state: MutableState<RecentSaleResendState>,
    service: TicketWebSocketService,
    sale: RecentSale,
) {
    // Ignore repeated requests while a resend is still running.
    if (recentSaleResendState(state) == RecentSaleResendState.Working) return
    Haptics.light()
    setRecentSaleResendState(state, RecentSaleResendState.Working)
    // resendTickets is awaited inside the coroutine and its Result is split into success and
    // failure. Both branches write their outcome through the same state.
    scope.launch {
        service.resendTickets(sale.saleToken)
            .onSuccess { emailMasked ->
                Haptics.success()
                setRecentSaleResendState(
                    state,
                    RecentSaleResendState.Done(emailMasked.ifEmpty { sale.emailMasked }),
                )
            }
            .onFailure { error ->
                Haptics.error()
                // A TicketResendFailure supplies its own message and code. Any other throwable
                // contributes only its message, and the code then falls back to "ERROR".
                val failure = error as? TicketResendFailure
                val message = failure?.message ?: error.message.orEmpty()
                // A blank message falls back to a text derived from the code. For example, a
                // failure with an empty message and code "rate_limit" is uppercased to RATE_LIMIT
                // and shows the hourly limit text, while "ERROR" reaches the generic else text.
                setRecentSaleResendState(
                    state,
                    RecentSaleResendState.Failed(
                        message.trim().ifEmpty { recentSaleResendText(failure?.code ?: "ERROR") },
                    ),
                )
            }
    }
}

// Resend control for a recent sale, with inline feedback for the done and failed states.
@Composable
private fun RecentSaleResendSection(
    state: RecentSaleResendState,
    successGreen: Color,
    onResend: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Working hides the icon, swaps in a spinner and the sending label, dims the button, and
        // disables the click.
        val isWorking = state == RecentSaleResendState.Working

        // --- Secondary action button: Tickets erneut senden ---
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(
                    when {
                        // Working is checked before the pressed state, so a disabled button stays
                        // at 0.4 alpha even while a finger is down.
                        isWorking -> 0.4f
                        isPressed -> 0.75f
                        else -> 1f
                    }
                )
                .clip(RoundedCornerShape(12.dp))
                .background(Color.accentColor.copy(alpha = 0.12f))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !isWorking,
                    onClick = { onResend() },
                )
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isWorking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color.accentColor,
                )
            } else {
                SymbolIcon(
                    "envelope.arrow.triangle.branch",
                    size = 17.dp,
                    tint = Color.accentColor,
                )
            }
            Text(
                text = if (isWorking) "Wird gesendet …" else "Tickets erneut senden",
                style = AppFont.subheadline.weight(FontWeight.SemiBold),
                color = Color.accentColor,
            )
        }

        // --- Inline feedback ---
        when (state) {
            is RecentSaleResendState.Done -> {
                // Done shows the masked address it carries. An empty address gives the shorter
                // confirmation without "an".
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SymbolIcon(
                        name = "checkmark.circle.fill",
                        size = 14.dp,
                        tint = successGreen,
                    )
                    Text(
                        text = if (state.masked.isEmpty()) "Erneut gesendet"
                               else "Erneut gesendet an ${state.masked}",
                        style = AppFont.footnote,
                        color = successGreen,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            is RecentSaleResendState.Failed -> {
                // Failed shows the message resolved in resendRecentSaleNow. Idle and Working show
                // no feedback row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SymbolIcon(
                        name = "exclamationmark.triangle.fill",
                        size = 14.dp,
                        tint = Color.systemOrange,
                    )
                    Text(
                        text = state.message,
                        style = AppFont.footnote,
                        color = Color.systemOrange,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            else -> {}
        }
    }
}

// Maps a resend error code from the server to the message shown in the detail sheet.
private fun recentSaleResendText(code: String): String = when (code.uppercase(Locale.ROOT)) {
    "RATE_LIMIT" -> "Höchstens 3 Sendungen pro Stunde"
    "UNAUTHORIZED" -> "Nicht angemeldet."
    "OFFLINE" -> "Keine Verbindung – bitte erneut versuchen."
    "NOT_FOUND", "BAD_SALE", "UNKNOWN_SALE" -> "Verkauf nicht gefunden"
    "NOT_FINALIZED" -> "Noch nicht versendet – zuerst abschliessen"
    "NO_EMAIL" -> "Keine E-Mail-Adresse hinterlegt"
    "NO_IMAGES" -> "Tickets nicht gefunden"
    else -> "Tickets konnten nicht erneut gesendet werden."
}

// Detail sheet for a recent sale: ticket summary, QR code, send status,
// resend section and close button.
@Composable
private fun RecentSaleDetailSheet(
    service: TicketWebSocketService,
    sale: RecentSale,
    onClose: () -> Unit,
) {
    // The 240 dp QR is converted to device pixels and drawn with FilterQuality.None, so it keeps
    // sharp modules at full sheet size.
    val qrPx = with(LocalDensity.current) { 240.dp.roundToPx() }
    val qr = remember(sale.url, qrPx) { QRCodeGenerator.image(sale.url, qrPx) }
    val scope = rememberCoroutineScope()
    // Remembered without a key, so the resend result starts as Idle each time the sheet content
    // enters composition.
    val resend = remember { mutableStateOf<RecentSaleResendState>(RecentSaleResendState.Idle) }

    val green = Color(0.13f, 0.6f, 0.3f)
    val cardShape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one above the close button both take weight(1f), which vertically
        // centres the summary, QR and status between them. heightIn keeps at least 10 dp at the
        // top.
        Spacer(Modifier.heightIn(min = 10.dp).weight(1f))
        Text(
            "${sale.qty} ${if (sale.qty == 1) "Ticket" else "Tickets"} · ${RecentSaleFormat.priceText(sale.total, sale.currency)}",
            color = Color.label, style = AppFont.headline,
        )
        if (sale.sessionLabel.isNotEmpty()) {
            Text(sale.sessionLabel, color = Color.secondaryLabel, style = AppFont.subheadline)
        }
        qr?.let { img ->
            Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier
                    .clip(cardShape)
                    .background(Color.White)
                    .border(1.dp, Color.label.copy(alpha = 0.1f), cardShape)
                    .padding(14.dp)
                    .size(240.dp),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
        }
        // Empfangsstatus unter dem QR-Code. Zwei Zustände:
        // - versendet  → grüner Haken + "Versendet an ..."
        // - nicht versendet → oranges Label + Hinweis (Käufer
        //   holt sich die Tickets selbst über den QR-Code)
        if (sale.sent) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 24.dp),
            ) {
                SymbolIcon("checkmark.circle.fill",
                    tint = green, size = 16.dp)
                // With no masked address, a sent sale shows a generic confirmation instead of
                // naming a recipient.
                Text(
                    if (sale.emailMasked.isEmpty()) "Tickets versendet" else "Versendet an ${sale.emailMasked}",
                    color = green, textAlign = TextAlign.Center, style = AppFont.callout,
                )
            }
        } else {
            // Nicht versendet: Käufer scannt selbst, gibt Daten ein und
            // holt sich die Tickets.
            val orange = Color(0.85f, 0.55f, 0.10f)
            // The orange here is a local colour that differs slightly from the list chip's orange
            // and from Color.systemOrange used for resend errors.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(horizontal = 24.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon("clock.fill",
                        tint = orange, size = 16.dp)
                    Text("Noch nicht versendet",
                        color = orange, style = AppFont.callout)
                }
                Text(
                    "Käufer scannt den Code, gibt seine Daten ein und " +
                        "erhält die Tickets.",
                    color = Color.secondaryLabel,
                    textAlign = TextAlign.Center, style = AppFont.footnote,
                )
            }
        }
        // Email-Resend-Sektion.
        RecentSaleResendSection(resend.value, green) {
            // The resend button is shown for both sent and unsent sales. Any outcome is reported
            // through the resend state and does not change sale.sent in this sheet.
            resendRecentSaleNow(scope, resend, service, sale)
        }
        Spacer(Modifier.weight(1f))
        // The close button calls the same onClose as the back handler, which clears the selected
        // sale and so closes the sheet.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 20.dp)
                .fillMaxWidth()
                .clip(CircleShape)
                .background(Color.accentColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onClose() }
                .padding(vertical = 14.dp),
        ) {
            Text("Schließen", color = Color.White,
                style = AppFont.headline.weight(FontWeight.SemiBold))
        }
    }
}
