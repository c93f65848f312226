/*
 * Reads top-up limits from JSON, falling back field by field to a given default set.
 */
package ch.dranera.taporder

import org.json.JSONObject

data class WalletTopupSettings(
    var topupPresets: List<Double> = listOf(10.0, 20.0, 50.0),
    var topupMin: Double = 5.0,
    var topupMax: Double = 500.0,
    var balanceMax: Double = 1000.0
) {
    companion object {
        fun parse(raw: Any?, fallback: WalletTopupSettings = WalletTopupSettings()): WalletTopupSettings {
            // Anything but a JSONObject returns the whole fallback unchanged.
            val json = raw as? JSONObject ?: return fallback
            // Presets drop unreadable entries and values at or below 0.001, so [0, 25] gives [25]
            // and [0] gives the fallback presets.
            return WalletTopupSettings(
                topupPresets = walletAnyListOrNull(json.walletRaw("topup_presets")).orEmpty()
                    .mapNotNull { BonJSON.optDouble(it) }
                    .filter { it > 0.001 }
                    .ifEmpty { fallback.topupPresets },
                topupMin = BonJSON.optDouble(json.walletRaw("topup_min")) ?: fallback.topupMin,
                topupMax = BonJSON.optDouble(json.walletRaw("topup_max")) ?: fallback.topupMax,
                balanceMax = BonJSON.optDouble(json.walletRaw("balance_max")) ?: fallback.balanceMax
            )
        }
    }
}
