/*
 * Provides a private helper that trims leading and trailing blank characters.
 */
package ch.dranera.taporder

// Trims tabs and space separators from both ends.
private fun String.trimWhitespaces(): String {
  var start = 0
  var end = length - 1
  var startFound = false
  // The start index advances first until it hits a non-blank char, then end moves back; for "\t ab
  // " start stops at 2 and end at 3, giving "ab", and an all-blank string yields an empty one.
  while (start <= end) {
    val char = this[if (!startFound) start else end]
    val match = char == '\t' || Character.getType(char).toByte() == Character.SPACE_SEPARATOR
    if (!startFound) {
      if (!match) startFound = true else start += 1
    } else {
      if (!match) break else end -= 1
    }
  }
  return substring(start, end + 1)
}
