/*
 * Compile-time Int constants: two are minute counts, one an entry limit.
 */
package ch.dranera.taporder

object MenuOrderViewDefaults {
  const val duplicateWindowMinutes = 90
  const val duplicateMinimumMinutes = 2
  const val duplicateMaxEntries = 5
}
