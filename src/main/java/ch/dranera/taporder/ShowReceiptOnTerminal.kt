/*
 * Sends an order's fetched receipt link through relay and records either success or an error text
 * on the state.
 */
package ch.dranera.taporder

import android.util.Log
import java.util.concurrent.CancellationException

// Quittungslink holen und ans Terminal senden.
internal suspend fun BarMainViewState.showReceiptOnTerminal(orderId: Int) {
    try {
        val url = ReceiptLinkService.fetchLink(orderId)
        relay.sendReceipt(url)
        receiptOnTerminal = true
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a receipt error.
        throw e
    } catch (e: Exception) {
        receiptError = "Quittung #$orderId: ${(e as? ReceiptLinkService.ReceiptError)?.errorDescription ?: e.localizedMessage ?: e.toString()}"
        Log.w("BarMainView", "[Quittung] Bestellung $orderId: $e")
    } finally {
        // Runs on every exit, cancellation included.
        receiptBusy = false
    }
}
