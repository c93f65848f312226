package ch.dranera.taporder

/// Button emphasis of the gate panels.
enum class GateButtonStyle {
    /**
     * Ordinals follow declaration order, so reordering changes any ordinal-based use.
     */
    primary,
    secondary,
    quiet,
}
