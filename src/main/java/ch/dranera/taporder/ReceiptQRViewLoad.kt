/*
 * Runs the receipt link fetch and writes the outcome into Compose state: the link on success,
 * otherwise an error text. The loading flag is cleared in every case.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadReceipt(
    orderId: Int,
    link: MutableState<String?>,
    errorText: MutableState<String>,
    isLoading: MutableState<Boolean>,
) {
    try {
        setLink(link, ReceiptLinkService.fetchLink(orderId))
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown as an error.
        throw e
    } catch (e: Exception) {
        // Falls back from the ReceiptError text to the localized message to toString().
        setErrorText(errorText, (e as? ReceiptLinkService.ReceiptError)?.errorDescription ?: e.localizedMessage ?: e.toString())
    } finally {
        setLoading(isLoading, false)
    }
}

private fun setLink(s: MutableState<String?>, v: String?) {
    s.value = v
}

private fun setErrorText(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setLoading(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
