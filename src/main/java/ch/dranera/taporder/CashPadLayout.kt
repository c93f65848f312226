package ch.dranera.taporder

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

// Layout-Berechnung, abhängig von verfügbarer Breite und Höhe
internal class CashPadLayout(width: Dp, height: Dp, billCount: Int, coinCount: Int, lines: CashPadLineHeights) {
    companion object {
        const val MIN_TAP = 48f
        const val MAX_GROWTH = 1.5f
        const val BILL_ASPECT = 1.4f
        const val SAFETY_MARGIN = 12f

        // s >= 0 interpoliert von lo nach hi, s < 0 geht von lo Richtung tight
        fun lerp3(s: Float, tight: Float, lo: Float, hi: Float): Float = if (s >= 0) lo + (hi - lo) * s else lo + (lo - tight) * s
        /**
         * Steps rather than interpolates: s >= 1 gives plus, 0 <= s < 1 gives zero, negative s
         * gives minus.
         */
        private fun pickByScale(s: Float, minus: Float, zero: Float, plus: Float): Float {
            return when {
                s >= 1f -> plus
                s >= 0f -> zero
                else -> minus
            }
        }

        private fun estimatedLerp(s: Float, tight: Float, lo: Float, hi: Float) = lerp3(s, tight, lo, hi)

        /**
         * Uses the same lerp triples as the wide branch of init, so changing a spacing there means
         * changing it here too.
         */
        fun estimatedHeight(s: Float, inlineTip: Boolean, lines: CashPadLineHeights): Float {
            val title = pickByScale(s, lines.target30, lines.target40, lines.target60)
            val block = estimatedLerp(s, 2f, 8f, 22f) + title + 6f + lines.headline
            val amt = max(pickByScale(s, lines.amount24, lines.amount28, lines.amount40) + estimatedLerp(s, 0f, 2f, 6f) + lines.title3, estimatedLerp(s, 40f, 44f, 70f)) + estimatedLerp(s, 0f, 2f, 6f) * 2
            val tipBlock = if (inlineTip) TIP_BUTTON_MIN_HEIGHT.value else TIP_BUTTON_MIN_HEIGHT.value + lines.subheadline + 8f
            val billH = estimatedLerp(s, 60f, 80f, 150f)
            val coinSz = estimatedLerp(s, 52f, 64f, 112f)
            val resetH = estimatedLerp(s, 48f, 48f, 52f)
            val payBlock = lines.title2 + estimatedLerp(s, 11f, 12f, 20f) * 2 + estimatedLerp(s, 4f, 6f, 10f) + estimatedLerp(s, 6f, 10f, 20f)
            val money = billH + coinSz + resetH + 2 * estimatedLerp(s, 6f, 10f, 22f)
            return block + amt + tipBlock + money + 3 * estimatedLerp(s, 4f, 10f, 22f) + 56 + payBlock + SAFETY_MARGIN
        }
    }

    /**
     * Narrow layouts use fixed values and keep scale 1 whatever the height.
     */
    val wide: Boolean = width > 700.dp
    val scale: Float
    val inlineTipTitle: Boolean
    val hPad: Dp; val topPad: Dp; val targetFont: Float; val amountFont: Float
    val amountInnerSpacing: Dp; val amountVPad: Dp; val dividerHeight: Dp
    val blockSpacing: Dp; val moneySpacing: Dp; val tileSpacing: Dp
    val billW: Dp; val billH: Dp; val coinSize: Dp
    val resetHeight: Dp; val payPadV: Dp; val payPadTop: Dp; val payPadBottom: Dp

    init {
        if (!wide) {
            scale = 1f; inlineTipTitle = false
            hPad = 16.dp; topPad = 16.dp
            targetFont = 42f; amountFont = 24f
            amountInnerSpacing = 2.dp; amountVPad = 8.dp; dividerHeight = 40.dp
            blockSpacing = 16.dp; moneySpacing = 14.dp; tileSpacing = 10.dp
            billW = 130.dp; billH = 96.dp; coinSize = 72.dp
            resetHeight = 44.dp; payPadV = 16.dp; payPadTop = 10.dp; payPadBottom = 20.dp
        } else {
            // Height at scale 1 with the tip title on its own line; if it fits, nothing is
            // compressed.
            val baseH = estimatedHeight(1f, false, lines)
            // Passt das Standardlayout nicht, wird der Trinkgeld-Titel inline gesetzt und verdichtet
            scale = if (baseH <= height.value) {
                inlineTipTitle = false
                1f
            } else {
                inlineTipTitle = true
                val tightH = estimatedHeight(0f, true, lines)
                val snugH = estimatedHeight(1f, true, lines)
                // Scale 0..1 is the share of the gap from tightH to snugH; e.g. height 700, tight
                // 600, snug 800 gives 0.5. max(1f, …) avoids dividing by zero or a negative.
                if (height.value >= tightH) {
                    (min(1f, (height.value - tightH) / max(1f, snugH - tightH)))
                } else {
                    // Below tightH the scale goes negative toward the s = -1 estimate and is
                    // clamped at -1.
                    val looseH = estimatedHeight(-1f, true, lines)
                    max(-1f, -(tightH - height.value) / max(1f, tightH - looseH))
                }
            }

            val s = scale
            hPad = 28.dp
            // lerp3 example: s = 0.5 gives 8 + 14 * 0.5 = 15; s = -1 gives 8 - 6 = 2.
            topPad = lerpScaled(s, 2f, 8f, 22f).dp
            targetFont = lerpScaled(s, 30f, 40f, 60f)
            amountFont = lerpScaled(s, 24f, 28f, 40f)
            amountInnerSpacing = lerpScaled(s, 0f, 2f, 6f).dp
            amountVPad = lerpScaled(s, 0f, 2f, 6f).dp
            dividerHeight = lerpScaled(s, 40f, 44f, 70f).dp
            blockSpacing = lerpScaled(s, 4f, 10f, 22f).dp
            moneySpacing = lerpScaled(s, 6f, 10f, 22f).dp
            tileSpacing = lerpScaled(s, 10f, 10f, 14f).dp
            resetHeight = lerpScaled(s, 48f, 48f, 52f).dp
            payPadV = lerpScaled(s, 11f, 12f, 20f).dp
            payPadTop = lerpScaled(s, 4f, 6f, 10f).dp
            payPadBottom = lerpScaled(s, 6f, 10f, 20f).dp

            // Subtracts hPad on both sides (2 * 28).
            val innerW = width.value - 56f
            // At least one tile, so a zero count cannot divide by zero.
            val billsN = max(1, billCount).toFloat()
            val coinsN = max(1, coinCount).toFloat()
            val rawBillW = (innerW - tileSpacing.value * (billsN - 1)) / billsN
            val rawCoinW = (innerW - tileSpacing.value * (coinsN - 1)) / coinsN
            // Bill width never drops below 64, and bill height never below 48.
            val billCap = max(min(rawBillW, lerpScaled(s, 60f, 80f, 150f) * BILL_ASPECT), 64f)
            val billMin = max(48f, billCap / BILL_ASPECT)
            val coinMin = max(MIN_TAP, min(rawCoinW, lerpScaled(s, 52f, 64f, 112f)))
            // Growth room per tile, capped at 225 for bill height and 168 for coins, never
            // negative.
            val dH = (min(225f, rawBillW / BILL_ASPECT) - billMin).coerceAtLeast(0f)
            val dC = (min(168f, rawCoinW) - coinMin).coerceAtLeast(0f)
            // Übrige Höhe wird anteilig auf Noten und Münzen verteilt
            val spareHeight = if (height.value > baseH) height.value - baseH else 0f
            val totalDelta = dH + dC
            // One shared fraction for both; e.g. 50 spare over 100 total room gives t = 0.5.
            val t = if (spareHeight <= 0 || totalDelta <= 0) 0f else min(1f, spareHeight / totalDelta)
            val chosenBillH = billMin + dH * t
            billH = chosenBillH.dp
            // Width never falls below billCap, even when the grown height would give less.
            billW = max(billCap, chosenBillH * BILL_ASPECT).dp
            coinSize = (coinMin + dC * t).dp
        }
    }

    private fun lerpScaled(s: Float, tight: Float, lo: Float, hi: Float): Float = lerp3(s, tight, lo, hi)
}
