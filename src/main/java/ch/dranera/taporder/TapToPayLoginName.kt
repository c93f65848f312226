package ch.dranera.taporder

/** First and last name of the staff member logged in, as the ticket server and Tap to Pay show it. */
data class TapToPayLoginName(
    val firstName: String,
    val lastName: String,
)
