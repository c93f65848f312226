package ch.dranera.taporder

/** Inhalts-Parameter für die Quittungs-Teilansicht der Bar. */
internal data class BarReceiptOfferContent(
    val orderId: Int,
    val receiptOnTerminal: Boolean,
    val receiptBusy: Boolean,
    val receiptError: String?,
    val hatTerminal: Boolean,
)
