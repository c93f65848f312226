/*
 * Holds one shared token and login name for Tap to Pay, and each is read and written under one
 * lock.
 */
package ch.dranera.taporder

/** Geteilter Login-Kontext für Tap to Pay. */
class TapToPayContext private constructor() {
    private val lock = Any()
    private var _token: String? = null
    private var _loginName: TapToPayLoginName? = null

    var token: String?
        get() = synchronized(lock) { _token }
        set(value) = synchronized(lock) { _token = value }

    var loginName: TapToPayLoginName?
        get() = synchronized(lock) { _loginName }
        set(value) = synchronized(lock) { _loginName = value }

    companion object {
        /**
         * The private constructor makes this the only instance.
         */
        val shared = TapToPayContext()
    }
}
