/*
 * Composable row content that draws the given order question thread through
 * OrderQuestionThreadRow.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

private class MessagesSearchResultsListSecondThreadRow(
    private val t: OrderQuestionThread,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OrderQuestionThreadRow(t)
    }
}
