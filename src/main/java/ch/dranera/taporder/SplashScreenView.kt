package ch.dranera.taporder

/**
 * Timing constants; totalAnimationDuration is fixed, not computed from the others.
 */
object SplashScreenView {
    const val holdDuration = 1.0
    const val entrySettleDuration = 1.8
    const val welcomeEntryDelay = 3.02
    const val exitDuration = 0.62
    const val exitStagger = 0.30
    const val exitAnticipation = 0.16
    const val totalAnimationDuration = 3.88
}
