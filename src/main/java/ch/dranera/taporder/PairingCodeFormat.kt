package ch.dranera.taporder

import ch.dranera.taporder.core.JsonHelpers
import java.security.SecureRandom

/** Format checks and values shared by the pairing codes (displays, bar terminal). */
object PairingCodeFormat {
    private val uuidRegex = Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")
    private val hex32Regex = Regex("^[0-9A-Fa-f]{32}$")

    /** Lenient integer of a JSON value (number or numeric string); anything else counts as 0. */
    fun intValue(any: Any?): Int = JsonHelpers.intValue(any) ?: 0

    /** A UUID in its 8-4-4-4-12 hex form, either case. */
    fun isUUID(s: String): Boolean = uuidRegex.matches(s)

    /** 32 hex characters, e.g. a secret made by [randomHex16]. */
    fun isHex32(s: String): Boolean = hex32Regex.matches(s)

    /** 16 random bytes as 32 lowercase hex characters. */
    fun randomHex16(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
}
