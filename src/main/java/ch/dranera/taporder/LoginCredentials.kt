/*
 * Holds a login token with an optional first and last name.
 */
package ch.dranera.taporder

data class LoginCredentials(
    val token: String,
    val firstName: String?,
    val lastName: String?,
)
