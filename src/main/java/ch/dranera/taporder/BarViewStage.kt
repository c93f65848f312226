package ch.dranera.taporder

/** Was die Bar gerade zeigt. */
enum class BarViewStage {
    /** Gastkarte abfragen. */
    askCard,
    /** Kasse per bar_terminal_pair-Code koppeln. */
    pairTerminal,
    /** Bedienungsbereit. */
    main,
}
