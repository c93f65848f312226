package ch.dranera.taporder

/// A titled (or untitled) group of tables.
internal data class EventTableSection(
    val title: String?,
    val tables: List<EventTableModel>,
)
