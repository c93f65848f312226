package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

private fun MutableState<RecentSale?>.readSelectedSale(): RecentSale? = value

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

@Composable
internal fun recentSaleContent(
    service: TicketWebSocketService,
    selectedSaleState: MutableState<RecentSale?>,
    sale: RecentSale
) {
    // While the detail sheet is open, back clears the selection, the same as onDismiss.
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
 * Lowercased with Locale.ROOT so search matching does not change with the device language. Both
 * the pretty date and the raw createdAt are included so either form matches. A quantity of 1 gives
 * "1 ticket" and 3 gives "3 tickets".
 */
internal fun recentSaleHaystack(sale: RecentSale): String = listOf(
    "${sale.qty} ${if (sale.qty == 1) "Ticket" else "Tickets"}",
    RecentSaleFormat.priceText(sale.total, sale.currency),
    sale.sessionLabel,
    if (sale.sent) "gesendet" else "offen",
    RecentSaleFormat.paymentLabel(sale.paymentMethod),
    RecentSaleFormat.prettyDate(sale.createdAt),
    sale.createdAt,
    sale.emailMasked
).joinToString(" ").lowercase(Locale.ROOT)
