package ch.dranera.taporder

/** Name of the logged-in staff member, passed on to the Tap to Pay terminal login. */
data class TapToPayLoginName(val firstName: String, val lastName: String)
