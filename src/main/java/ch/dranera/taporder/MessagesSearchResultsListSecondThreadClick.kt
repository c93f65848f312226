/*
 * Click callback that passes the thread's order id to onOpenThread.
 */
package ch.dranera.taporder

private class MessagesSearchResultsListSecondThreadClick(
    private val onOpenThread: (Int) -> Unit,
    private val t: OrderQuestionThread,
) : () -> Unit {
    override fun invoke() = onOpenThread(t.orderId)
}
