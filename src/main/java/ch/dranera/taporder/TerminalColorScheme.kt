/*
 * Two-value colour scheme choice; name and valueOf use these lowercase spellings.
 */
package ch.dranera.taporder

enum class TerminalColorScheme { light, dark }
