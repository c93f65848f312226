package ch.dranera.taporder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Gibt beim Verlassen der Composition den Checkout-Fokus wieder frei.
internal fun DisposableEffectScope.holdsBackAlertsOnDispose(): DisposableEffectResult =
    onDispose { CheckoutFocus.shared.end() }
