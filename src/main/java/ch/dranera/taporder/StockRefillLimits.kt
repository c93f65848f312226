package ch.dranera.taporder

/** Grenzen und Vorschläge der Nachfüll-Frage. */
public object StockRefillLimits {
    /**
     * Smallest and largest refill quantity the prompt works with.
     */
    public const val min: Int = 1

    public const val max: Int = 9999

    /** Vorgeschlagene Nachfüllmengen. */
    public val presets: List<Int> = listOf(6, 12, 24)
}
