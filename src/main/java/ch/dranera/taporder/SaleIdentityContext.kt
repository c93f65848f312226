/*
 * Holds one shared identity of account key, user name and role behind a single lock, so a read
 * always gets all three fields from the same update.
 */
package ch.dranera.taporder

class SaleIdentityContext private constructor() {
    data class Identity(
        val accountKey: String?,
        val userName: String?,
        val role: String?,
    )

    companion object {
        val shared = SaleIdentityContext()

        /**
         * Trims the input and turns an empty result into null, so " x " becomes "x" and "  "
         * becomes null.
         */
        private fun cleaned(value: String?): String? {
            val trimmed = value?.trim()
            return trimmed?.takeIf { it.isNotEmpty() }
        }
    }

    private val lock = Any()
    private var _accountKey: String? = null
    private var _userName: String? = null
    private var _role: String? = null

    val identity: Identity
        get() = synchronized(lock) {
            Identity(_accountKey, _userName, _role)
        }

    fun update(accountKey: String?, userName: String?, role: String?) = synchronized(lock) {
        _accountKey = cleaned(accountKey)
        _userName = cleaned(userName)
        _role = cleaned(role)
    }

    fun clear() {
        update(null, null, null)
    }
}
