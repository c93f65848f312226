package ch.dranera.taporder

/// The tables of one sector (see EventTableModel.groupedBySector).
data class EventTableSectorGroup(
    /// null for tables without a sector.
    val sector: String?,
    val tables: List<EventTableModel>,
) {
    /**
     * "" matches the key groupedBySector uses for unsectored tables.
     */
    val id: String get() = sector ?: ""
    val title: String get() = sector ?: "Ohne Sektor"
}
