package ch.dranera.taporder

/** Obergrenzen für Eingaben im Stand-Bereich. */
object StandLimits {
    const val textMax = 500
    const val nameMax = 150
    /**
     * 9999 keeps stock within four digits.
     */
    const val stockMax = 9999
    /**
     * The price ceiling is a Double, unlike the integer limits.
     */
    const val priceMax = 1000.0
}
