/*
 * Names three button styles, Primary, Secondary and Quiet, visible only inside this file.
 */
package ch.dranera.taporder

private enum class SoldOutButtonStyle {
    Primary,
    Secondary,
    Quiet
}
