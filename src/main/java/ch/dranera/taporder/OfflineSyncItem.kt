/*
 * An order or payment entry for offline sync, with price, acceptance flag and optional error;
 * title builds a German label from the kind and table display.
 */
package ch.dranera.taporder

data class OfflineSyncItem(
    val id: String,
    val kind: Kind,
    val tableDisplay: String,
    val price: Double,
    val accepted: Boolean,
    val error: String?,
) {
    enum class Kind(val rawValue: String) {
        order("order"),
        payment("payment");

        companion object {
            /**
             * Any string matching no kind's rawValue gives null.
             */
            fun fromRaw(raw: String): Kind? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    val title: String
        get() = when (kind) {
            Kind.order -> "Bestellung Tisch $tableDisplay"
            Kind.payment -> "Zahlung Tisch $tableDisplay"
        }
}
