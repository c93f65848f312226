package ch.dranera.taporder

/**
 * One row of an order's payment details: an SF symbol name, the label, the amount (none for the
 * footer) and the smaller data lines under it.
 */
data class PaymentDetailRow(
    val icon: String,
    val label: String,
    val amount: Double? = null,
    val meta: List<String> = emptyList(),
    val isTip: Boolean = false,
    val isFooter: Boolean = false,
)

/** What [PaymentDetailsText.summary] gives: title, optional table note, the rows and the money parts they came from. */
data class PaymentDetailsSummary(
    val title: String,
    val note: String?,
    val details: List<PaymentDetailRow>,
    val drafts: List<PaymentPartDraft>,
)
