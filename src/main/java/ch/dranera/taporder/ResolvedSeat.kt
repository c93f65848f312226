package ch.dranera.taporder

/// An optional table plus one place. `table` is null when no table is given.
data class ResolvedSeat(val table: String?, val place: String)
