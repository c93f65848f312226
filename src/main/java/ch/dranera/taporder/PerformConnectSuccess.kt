package ch.dranera.taporder

/** Clears the pending discovery handle after the SDK callback reports success. */
internal fun StripeTapToPayService.performConnectSuccess() {
    // Only the discovery handle is cleared; connectionContinuation and the other pending fields
    // stay set.
    discoverCancelable = null
}
