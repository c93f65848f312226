package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dict
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.Date
import org.json.JSONObject

class LoginWebSocketService {

    private var lastSubmittedCredentials: LoginCredentials? = null

    private var groupLoginWantsDirectEntry: Boolean = false

    private var sessionCredentials: LoginCredentials? = null

    private var sessionStartedAt: Date? = null

    private var isSilentReauth: Boolean = false
    private var reloadAfterReauth: Boolean = false
    private var reauthInFlight: Boolean = false

    private var wasForceLoggedOut: Boolean = false

    internal fun handleLoginResult(json: JSONObject) {
        // resolvingToken is cleared first, so it is reset on every outcome, including the early
        // returns.
        resolvingToken = false
        if (value(json, "ok") as? Boolean == true) {
            if (isDebugBuild()) {
                Log.d("LoginWebSocketService", "[ShiftDebug] login_result raw: " + json)
            }

            // "Unbekannt" applies only when user_name is missing. A blank name stays an empty
            // string.
            val effectiveUserName = ((string(json, "user_name")?.trim() ?: "Unbekannt"))
            val effectiveRole = (string(json, "role")?.trim() ?: "")
            val userDict = dict(json, "user")
            // The shift is read from the top-level object first, then from the nested "user"
            // object.
            val userShift = extractShiftInfo(json) ?: userDict?.let(::extractShiftInfo)
            val loggedOut = ((numberInt(value(json, "event_id")) ?: 0))
            val loggedIn = numberInt(value(json, "employee_id"))
            val loggedInAttendanceId = numberInt(value(json, "function_entry_id"))
                ?: userDict?.let { numberInt(value(it, "function_entry_id")) }
            val displayRoleLabel = string(json, "role_label")?.takeIf { it.isNotEmpty() }
            val confirmedStartTime = userShift?.name
            val shiftFrom = userShift?.from
            val shiftTo = userShift?.to
            val waiterAvatarPath = string(json, "owner_avatar")?.trim()

            val waiterKasseEnabled = ((numberBool(value(json, "kasse_enabled")) ?: false))
            val eventServesTogether = ((numberBool(value(json, "serve_orders_together")) ?: false))

            // App-/Protokoll-Versionsstand aus dem Handshake.
            val minAppBuild = ((handshakeInt(value(json, "min_app_build"))))
            val updateRequired = ((handshakeBool(value(json, "update_required"))))
            val updateHard = ((handshakeBool(value(json, "update_hard"))))
            val serverProtocol = ((handshakeInt(value(json, "server_protocol"))))

            val context = ScannedLoginUser(effectiveUserName,
                    effectiveRole,
                    displayRoleLabel,
                    confirmedStartTime,
                    shiftFrom,
                    shiftTo,
                    loggedOut,
                    loggedIn,
                    loggedInAttendanceId,
                    waiterAvatarPath,
                    waiterKasseEnabled,
                    eventServesTogether,
                    minAppBuild,
                    updateRequired,
                    updateHard,
                    serverProtocol)
            // A silent re-login updates activeUser only. It sets neither autoEnterUser nor
            // scannedUser, so no entry screen is triggered.
            if (!isSilentReauth) {
                if (groupLoginWantsDirectEntry) {
                    autoEnterUser = context
                } else {
                    scannedUser = context
                }
            }

            // A silent re-login keeps the current session start and the shift-start flag, unless
            // no session has started yet. Any visible login starts a new session.
            if (!isSilentReauth || sessionStartedAt == null) {
                sessionStartedAt = Date()
                shiftStartShownForSession = false
            }

            shiftStartHint = ShiftStartHint.parse(value(json, "shift_start_hint"))

            // Neu laden nur nach einer stillen Neuanmeldung, die das angefordert hat.
            val shouldReloadAfterThisReauth = (isSilentReauth && reloadAfterReauth)
            reloadAfterReauth = false
            groupLoginWantsDirectEntry = false

            isSilentReauth = false
            reauthInFlight = false
            // This compares against the previous activeUser, so it must run before activeUser is
            // replaced. Cached eventSettings survive only when both the event and the role stay
            // the same.
            if (activeUser != null && (activeUser!!.eventId != loggedOut
                            || activeUser!!.role != effectiveRole)) {
                eventSettings = null
            }
            activeUser = context
            pendingGroupLogin = null
            // Bestandsabsicherung: die Synchronisationsrunde ist auf die neue Veranstaltung bezogen.
            StockHoldStore.shared.setService(this)
            // The stock-hold round is tied to the event id carried in loggedOut, which is 0 when
            // event_id is missing.
            StockHoldStore.shared.sessionStarted(loggedOut)
            val ok = string(json, "account_key")?.trim()
            serverAccountKey = ok
            SaleIdentityContext.shared.update(ownAccountKey,
                    effectiveUserName, effectiveRole)
            // This must run before the block below, which sets lastSubmittedCredentials to null.
            lastSubmittedCredentials?.let { sessionCredentials = it }
            // Zuletzt eingegebene Zugangsdaten werden gemerkt und danach verworfen.
            lastSubmittedCredentials?.let { creds ->
                RecentLoginStore.save(token = creds.token,
                        userName = effectiveUserName,
                        roleLabel = context.displayRole,
                        firstName = creds.firstName,
                        lastName = creds.lastName)
                lastSubmittedCredentials = null
            }

            // These four flags default to true when the key is absent or not readable by
            // numberBool.
            sidebarMessagesEnabled = ((numberBool(value(json, "sidebar_messages_enabled"))) ?: true)
            sidebarSupportEnabled = ((numberBool(value(json, "sidebar_support_enabled"))) ?: true)
            // Informationstext zur Login-Rolle: leerer String wird als null normiert.
            roleInfoText = string(json, "role_info_text")?.trim()?.takeIf { it.isNotEmpty() }
            chatRoomsEnabled = ((numberBool(value(json, "chat_rooms_enabled"))) ?: true)
            unpaidHandoverNotice = ((numberBool(value(json, "unpaid_handover_notice"))) ?: true)
            appStockRefillAllowed = ((handshakeBool(value(json, "app_stock_refill_allowed"))))
            // Walletmodus aus dem Login: auf einen bekannten Wert normiert, Fallback "off".
            run {
                val raw = (((value(json, "wallet_mode") as? String)?.trim()?.lowercase()))
                // An example: " TAO " becomes "tao". A missing value or any unknown value such as
                // "on" becomes "off".
                val normalized = raw.takeIf { it in listOf("tao", "extern", "off") } ?: "off"
                loginWalletMode = normalized
            }
            // These four wallet flags can be true only in "tao" mode. In "extern" or "off" they
            // are false whatever the server sends.
            loginWalletTopupAllowed = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_topup_allowed")))))
            loginWalletRedeemAllowed = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_redeem_allowed")))))
            loginWalletRequireName = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_require_name")))))
            loginWalletRequireEmail = ((loginWalletMode == "tao")
                    && ((handshakeBool(value(json, "wallet_require_email")))))

            loginTableTabsEnabled = ((handshakeBool(value(json, "table_tabs_enabled"))))
            outputDepositSettings = parseOutputDepositSettings(json)
            // Shift members are loaded when the shift has no name, or has neither from nor to, and
            // only for a positive event id. A missing event_id gives 0 and skips this.
            if ((userShift?.name == null || (userShift!!.from == null && userShift!!.to == null))
                && loggedOut > 0) {
                loadShiftMembers(loggedOut)
            }

            if (shouldReloadAfterThisReauth) {
                performReloadAfterReauth()
            }

            flushPendingOrders()
            flushPendingWalletTopups(true)
            loadChatPartners()
            loadChatRooms()
            activeChatRoomId?.let { loadRoomMessages(it, null) }
            loadOrderQuestions()

            if (tableTabsEnabled) {
                loadEventTables()
                loadOpenTables()
            }
        } else {
            val message = (string(json, "error")?.trim())
            // Eine fehlgeschlagene stille Neuanmeldung zeigt keinen Fehler an; nur eine
            // direkte Anmeldung setzt den Fehlerzustand.
            if (this.isSilentReauth) {
                this.isSilentReauth = false
                this.reloadAfterReauth = false
                this.sessionCredentials = null
                this.reauthInFlight = false
                Log.d("LoginWebSocketService", "stille Neuanmeldung fehlgeschlagen: " + (message ?: "unbekannt"))
                return
            }
            // A missing or empty error text falls back to the default message.
            connectionState = ConnectionState.Failed(message.takeIf { m -> !m.isNullOrEmpty() } ?: "Token konnte nicht geprüft werden.")
        }
    }

    internal fun handleLoginRequiresNameConfirm(json: JSONObject) {
        resolvingToken = false
        val moduloKey = string(json, "token") ?: ""
        val role = string(json, "role") ?: ""
        val eventId = numberInt(value(json, "event_id")) ?: 0
        val similarity = ((string(json, "entered_name") ?: ""))
        // Candidates without an account_key, or with an empty one, are dropped. A missing
        // display_name falls back to the key.
        val candidates = dicts(array(json, "candidates"))
            .mapNotNull { dict ->
                val key = string(dict, "account_key") ?: return@mapNotNull null
                if (key.isEmpty()) return@mapNotNull null
                val display = string(dict, "display_name") ?: key
                GroupLoginNameConfirm.Candidate(
                    accountKey = key,
                    displayName = display,
                    lastLoginAt = parseIsoDate(value(dict, "last_login_at")))
            }
        // With no token or no usable candidate, this returns without setting
        // pendingGroupNameConfirm or any error state.
        if (moduloKey.isEmpty() || candidates.isEmpty()) {
            return
        }
        val roleLabelForConfirm = (string(json, "role_label")?.takeIf { it.isNotEmpty() })
        pendingGroupNameConfirm = GroupLoginNameConfirm(
            token = moduloKey,
            role = role,
            roleLabel = roleLabelForConfirm,
            eventId = eventId,
            enteredName = similarity,
            candidates = candidates)
    }

    internal fun handleLoginRequiresName(json: JSONObject) {
        resolvingToken = false
        val isOk = value(json, "ok") as? Boolean == true
        if (!isOk) {
            val message = string(json, "error")?.trim()
            connectionState = ConnectionState.Failed(message?.takeIf { it.isNotEmpty() } ?: "Gruppen-Login konnte nicht vorbereitet werden.")
            return
        }

        val moduloKey = string(json, "token")?.trim() ?: ""
        val role = string(json, "role")?.trim() ?: ""
        val eventId = numberInt(value(json, "event_id")) ?: 0
        val eventTitle = string(json, "title")?.trim()
        val eventDate = string(json, "start_time")?.trim()
        val eventEndTime = string(json, "end_time")?.trim()
        val roleLabelForGroup = string(json, "role_label")?.trim()?.takeIf { it.isNotEmpty() }

        // A missing event_id defaults to 0, so this check also rejects it.
        if ((moduloKey.isEmpty() || eventId <= 0)) {
            connectionState = ConnectionState.Failed("Gruppen-Login ist unvollständig.")
            return
        }

        // An empty title, start time or end time is stored as null.
        val normalizedTitle = (eventTitle.takeIf { tmp -> !tmp.isNullOrEmpty() })
        val normalizedDate = (eventDate.takeIf { tmp -> !tmp.isNullOrEmpty() })
        val normalizedEndTime = (eventEndTime.takeIf { tmp -> !tmp.isNullOrEmpty() })

        pendingGroupLogin = PendingGroupLogin(
            token = moduloKey,
            role = role,
            roleLabel = roleLabelForGroup,
            eventId = eventId,
            eventTitle = normalizedTitle,
            eventDate = normalizedDate,
            eventEndTime = normalizedEndTime)
    }

    /**
     * This clears the remembered credentials and the users but does not change connectionState.
     * wasForceLoggedOut records that it happened.
     */
    internal fun handleForceLogout(json: JSONObject) {
        // Der Server hat diese Sitzung abgemeldet; ohne Grund gilt der Standardtext.
        val reason = (string(json, "reason"))
        forceLogoutReason = (reason ?: "Dieser Account wurde auf einem anderen Geraet angemeldet.")

        // Gemerkte Zugangsdaten verwerfen.
        RecentLoginStore.clear()
        lastSubmittedCredentials = null
        sessionCredentials = null
        wasForceLoggedOut = true

        // Angemeldeten Nutzer entfernen.
        activeUser = null
        scannedUser = null
    }

}
