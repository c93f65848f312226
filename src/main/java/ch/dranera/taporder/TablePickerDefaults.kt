/*
 * Holds the constant theke, the table number string "9999".
 */
package ch.dranera.taporder

object TablePickerDefaults {
    const val theke = "9999"
}
