/*
 * Row content that draws one question thread through OrderQuestionThreadRow.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable

private class ThreadRowContent(
    private val thread: OrderQuestionThread,
) {
    @Composable
    operator fun invoke() {
        OrderQuestionThreadRow(thread = thread)
    }
}
