package ch.dranera.taporder

import ch.dranera.taporder.core.JsonHelpers
import java.security.SecureRandom
import java.util.UUID

/** Format checks and generators for the codes that pair displays and bar terminals. */
object PairingCodeFormat {
    private val random = SecureRandom()
    private val hex32 = Regex("^[0-9a-fA-F]{32}$")

    /** 16 random bytes as 32 lower-case hex digits (a pairing secret). */
    fun randomHex16(): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun isHex32(s: String): Boolean = hex32.matches(s)

    fun isUUID(s: String): Boolean = try {
        UUID.fromString(s).toString().equals(s, ignoreCase = true)
    } catch (_: IllegalArgumentException) {
        false
    }

    /** Numbers and numeric strings as Int; anything else is 0. */
    fun intValue(any: Any?): Int = JsonHelpers.intValue(any) ?: 0
}
