/*
 * Line heights in dp, measured by rememberCashPadLineHeights, that feed CashPadLayout's height
 * estimates.
 */
package ch.dranera.taporder

internal data class CashPadLineHeights(
    val title2: Float,
    val headline: Float,
    val title3: Float,
    val subheadline: Float,
    val target30: Float,
    val target40: Float,
    val target60: Float,
    val amount24: Float,
    val amount28: Float,
    val amount40: Float
)
