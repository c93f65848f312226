package ch.dranera.taporder

/// Display info of one flushed unit: its kind, the table display and a price.
data class FlushedRefInfo(
    val kind: OfflineSyncItem.Kind,
    val tableDisplay: String,
    val price: Double,
)
