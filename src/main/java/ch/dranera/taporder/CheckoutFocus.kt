package ch.dranera.taporder

import androidx.compose.runtime.mutableStateOf

/// Globaler Fokus-Schalter: aktiv, solange mindestens ein Checkout offen ist
/// (verschachtelte begin/end-Aufrufe werden gezaehlt).
object CheckoutFocus {
    private var depth = 0
    private val isActiveState = mutableStateOf(false)
    val isActive: Boolean get() = isActiveState.value

    val shared: CheckoutFocus get() = this

    fun begin() {
        depth++
        if (!isActive) isActiveState.value = true
    }

    fun end() {
        // Clamped at zero so an extra end() cannot go negative; two begin() calls need two end()
        // calls.
        depth = maxOf(0, depth - 1)
        if (depth == 0 && isActive) isActiveState.value = false
    }
}
