package ch.dranera.taporder

import java.util.Locale
import kotlin.math.abs

data class EventSettingsModel(
    val paymentMethods: List<String>,
    val twintQrPath: String?,
    val wertkarteConfirmPhoto: Boolean,
    // ---- Zahlungs- & Ausgabe-Einstellungen ----
    /** Bargeld-Nennwerte in CHF, die NICHT angenommen werden. */
    var blockedCashDenominations: List<Double> = emptyList(),
    /** Min/Max je Zahlart. Schlüssel sind lowercase. Fehlt = kein Limit. */
    var paymentLimits: Map<String, PaymentLimit> = emptyMap(),
    /** TWINT-„Als bezahlt markieren" erst nach dieser Anzahl Sekunden freigeben. Standard 10 s. */
    var twintConfirmDelaySeconds: Int = 10,
    /** Abholnummer-Bereich (nur Anzeige). null = kein Bereich konfiguriert. */
    var pickupNumberMin: Int? = null,
    var pickupNumberMax: Int? = null,
    /** Live-Check der Abholnummer. */
    var pickupLiveCheck: Boolean = false,
    /** Bons eingeschaltet. */
    var bonsEnabled: Boolean = false,
    /** Bontypen des Events. */
    var bons: List<BonTypeModel> = emptyList(),
    /** Events-Sidebar-Sektionen. null = nicht konfiguriert. */
    var sidebarMessagesEnabled: Boolean? = null,
    var sidebarSupportEnabled: Boolean? = null,
    var chatRoomsEnabled: Boolean? = null,
    /** Event-eigene Hinweistexte je Rolle. */
    var roleInfoTexts: Map<String, String>? = null,
    /** Build-Nummer mind. benötigt (0 = keine Mindestversion). */
    var minAppBuild: Int = 0,
    /** Hinweise für die App. */
    var appHints: AppHintsModel = AppHintsModel(),
    // ---- Pfand / Mehrweg ----
    var depositEnabled: Boolean = false,
    var depositRefundMethods: List<String> = emptyList(),
    var depositBarEnabled: Boolean = false,
    var depositCardFeeNote: String? = null,
    var depositShowOpenInApp: Boolean = false,
    var depositAllowOverReturn: Boolean = false,
    /** Rollen, die KartenPfand auszahlen dürfen. */
    var depositCardRefundRoles: List<String> = emptyList(),
    // ---- TAO-Guthaben-Konto ----
    /** "off" = aus, "tao" = TAO-Guthaben. */
    var walletMode: String = "off",
    /** Schnellauflade-Kacheln in CHF. */
    var walletTopupPresets: List<Double> = emptyList(),
    var walletTopupMin: Double? = null,
    var walletTopupMax: Double? = null,
    var walletBalanceMax: Double? = null,
    var walletTopupAllowed: Boolean = false,
    var walletRedeemAllowed: Boolean = false,
    var walletExpiryText: String = "",
    var walletRequireName: Boolean = false,
    var walletRequireEmail: Boolean = false,
    // ---- Tischeinheit ----
    var tableTabsEnabled: Boolean = false,
    var appStockRefillAllowed: Boolean? = null
) {
    /** Mindestbetrags-/Höchstbetragsgrenzen je Zahlart (beide optional). */
    data class PaymentLimit(
        var min: Double? = null,
        var max: Double? = null
    ) {
        fun allows(amount: Double): Boolean {
            // A bound only rejects amounts more than 0.001 past it, so floating-point noise never
            // fails a payment. For example, with min 5.0, the amount 4.9995 is still allowed but
            // 4.998 is not. A null bound leaves that side open.
            if (min != null && amount < min!! - 0.001) return false
            if (max != null && amount > max!! + 0.001) return false
            return true
        }

        /** Hinweistext zur Grenze, z.B. „bis 1000.00 CHF"; leer wenn keine Grenze. */
        fun getHint(): String {
            // Locale.US always gives a dot as the decimal separator. For example, min 5 and max
            // 1000 give "ab 5.00 bis 1000.00 CHF".
            if (min != null && max != null) return String.format(Locale.US, "ab %.2f bis %.2f CHF", min, max)
            if (min != null) return String.format(Locale.US, "ab %.2f CHF", min)
            if (max != null) return String.format(Locale.US, "bis %.2f CHF", max)
            return ""
        }
    }

    /** Kann mit TAO-Guthaben bezahlt werden? */
    val offersWallet: Boolean get() = walletMode == "tao" && walletRedeemAllowed

    /** Darf der Benutzer Guthaben aufladen? (nur TAO-Guthaben) */
    val canTopupWallet: Boolean get() = walletMode == "tao" && walletTopupAllowed

    /** Schnellauflade-Kacheln + Grenzen; nicht konfigurierte Werte behalten die Defaults. */
    val walletTopupSettings: WalletTopupSettings get() {
        val rules = WalletTopupSettings()
        // An empty preset list counts as not configured, so the default tiles stay rather than
        // showing none.
        if (walletTopupPresets.isNotEmpty()) rules.topupPresets = walletTopupPresets
        // Each limit is applied only when it is set. A null keeps the value from
        // WalletTopupSettings().
        walletTopupMin?.let { rules.topupMin = it }
        walletTopupMax?.let { rules.topupMax = it }
        walletBalanceMax?.let { rules.balanceMax = it }
        return rules
    }

    /** Nimmt das Event Pfand an? */
    val offersDeposit: Boolean get() = depositEnabled

    /** Auszahlungs-Kanäle, sortiert in fester Reihenfolge. */
    val depositMethods: List<DepositRefundMethod> get() {
        // Entries are lowercased before parsing. Entries that fromRaw maps to null are dropped,
        // and toSet collapses duplicates such as "Bar" and "bar".
        val resolved = depositRefundMethods.mapNotNull { DepositRefundMethod.fromRaw(it.lowercase(Locale.ROOT)) }.toSet()
        // The result follows the order of allCases, not the configured order. This keeps the
        // channel order the same however the event lists them.
        return DepositRefundMethod.allCases.filter { it in resolved }
    }

    /** Erlaubt das Event einen bestimmten Auszahlungs-Kanal? (Case-insensitiv.) */
    fun allowsDepositMethod(method: DepositRefundMethod): Boolean =
        depositRefundMethods.any { it.lowercase(Locale.ROOT) == method.rawValue }

    /** Ist Kartenzahlung aktiv? */
    val hasCard: Boolean get() = paymentMethods.any { it.lowercase(Locale.ROOT) == "card" }

    /** Werden Bons aktuell angeboten? */
    val offersBons: Boolean get() = bonsEnabled && bons.isNotEmpty()

    /** Bontyp nach Id. */
    fun bonType(id: Int): BonTypeModel? = bons.firstOrNull { it.id == id }

    /** Anzeigetext für den Abholnummer-Bereich, z.B. „1 bis 99" (leer wenn nicht konfiguriert). */
    val pickupRangeText: String get() {
        val lo = pickupNumberMin
        val hi = pickupNumberMax
        return when {
            lo != null && hi != null -> "$lo bis $hi"
            lo != null -> "ab $lo"
            hi != null -> "bis $hi"
            else -> ""
        }
    }

    /** Wird diese Bargeld-Stückelung angenommen? */
    fun acceptsCash(value: Double): Boolean = blockedCashDenominations.none { abs(it - value) < 0.001 }

    /** Erlaubt die Zahlart den Betrag unter den Grenzen? `method` wird lowercase verglichen. */
    fun allowsMethod(method: String, amount: Double): Boolean {
        // Only the method is lowercased, not the map keys, so keys must already be lowercase. A
        // missing key means no limit, so any amount passes.
        val limit = paymentLimits[method.lowercase(Locale.ROOT)] ?: return true
        return limit.allows(amount)
    }

    /** Hinweistext für eine Zahlart, z.B. „bis 1000.00 CHF". */
    fun limitHint(method: String): String = paymentLimits[method.lowercase(Locale.ROOT)]?.getHint() ?: ""
}
