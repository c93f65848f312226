/*
 * Keys a numeric keypad can emit: a digit, backspace or clear.
 */
package ch.dranera.taporder

sealed class NumericKeypadKey {
    data class Digit(val d: String) : NumericKeypadKey()
    object Backspace : NumericKeypadKey()
    object Clear : NumericKeypadKey()
}
