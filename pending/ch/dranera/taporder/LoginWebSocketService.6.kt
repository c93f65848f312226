package ch.dranera.taporder

import android.util.Log
import ch.dranera.taporder.core.HttpClients
import ch.dranera.taporder.core.jsonOf
import java.util.Date
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LoginWebSocketService {
    /**
     * State is changed only on the main thread. SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val parseDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "LoginWebSocketService-parse")
        }.asCoroutineDispatcher()

    private var lastSubmittedCredentials: LoginCredentials? = null
    private var sessionCredentials: LoginCredentials? = null
    private var sessionStartedAt: Date? = null

    internal var socketTask: WebSocket? = null
    private val socketListener: okhttp3.WebSocketListener

    private val webSocketURL: String
    private var timeoutTask: kotlinx.coroutines.Job? = null
    private var reconnectTask: kotlinx.coroutines.Job? = null
    private var newOrderRetryTask: kotlinx.coroutines.Job? = null
    private var isNetworkAvailable = false

    private var wasEverConnected = false

    private var didReceiveWelcome = false
    private var wasForceLoggedOut = false
    internal var reauthInFlight = false
    internal var isSilentReauth = false
    internal var reloadAfterReauth = false

    private var expectedNewOrderIds: MutableSet<Int> = mutableSetOf()
    private var alertAcksInFlight: MutableSet<Int> = mutableSetOf()
    private var flushedAlertAnswers: MutableMap<Int, JSONObject> = mutableMapOf()
    private var lastMenuMode: String? = null

    fun reauthenticateIfNeeded(): Boolean {
        val credentials = sessionCredentials ?: return false
        // Re-login needs an open session that has received its welcome; otherwise the caller falls
        // back to reloading directly.
        if (connectionState !is ConnectionState.Connected || !didReceiveWelcome) {
            return false
        }
        // While a re-login is already pending, this returns true so the caller waits for it and
        // does not reload on its own.
        if (reauthInFlight) {
            return true
        }
        if (wasForceLoggedOut) {
            return false
        }
        reauthInFlight = true
        isSilentReauth = true
        isResolvingToken = false
        submitToken(
            credentials.token,
            credentials.firstName,
            credentials.lastName,
        )
        // Releases the re-login lock if the server never answers.
        scope.launch {
            // Watchdog for the silent re-login. If the flag is still set after 8 seconds, it
            // releases the lock and runs any deferred reload, so the reload is not lost.
            delay(8_000)
            if (!reauthInFlight) return@launch
            reauthInFlight = false
            isSilentReauth = false
            isResolvingToken = false
            Log.d("LoginWebSocketService", "stille Neuanmeldung ohne Antwort - Sperre aufgehoben")
            if (reloadAfterReauth) {
                performReloadAfterReauth()
            }
        }
        return true
    }

    internal fun performReloadAfterReauth() {
        reloadAfterReauth = false
        val user = activeUser ?: return
        if (user.eventId <= 0) return
        loadMenu(user.eventId, menuMode = lastMenuMode)
        loadRoomPlan(user.eventId)
        // Only lists that were loaded before (not Idle) are fetched again.
        if (depositReturnsLoadState != DepositListState.Idle) {
            loadDepositReturns()
        }
        if (standItemsLoadState != StandListLoadState.Idle) {
            loadStandItems()
        }
    }

    fun requestLogout(afterLogout: () -> Unit = {}) {
        val pendingCount = visiblePendingCount(loadPendingOrders())
        // Logging out discards queued orders, so the user must confirm first while any are
        // visible.
        if (pendingCount > 0) {
            logoutConfirm = LogoutConfirm(pendingCount, afterLogout)
        } else {
            logoutNow()
            afterLogout()
        }
    }

    fun confirmLogoutDiscardingQueue() {
        val confirm = logoutConfirm ?: return
        logoutConfirm = null
        clearPendingOrders()
        logoutNow()
        confirm.afterLogout()
    }

    fun cancelLogout() {
        logoutConfirm = null
    }

    fun logoutNow() {
        if (socketTask != null) {
            encode(jsonOf("type" to "logout"))?.let { sendText(it) }
        }
        clearPendingOrders()
        logoutConfirm = null
        StockHoldStore.shared.sessionEnded()
        RecentLoginStore.markSessionEndedNow()
        lastSubmittedCredentials = null
        sessionCredentials = null
        TapToPayContext.shared.token = null
        TapToPayContext.shared.loginName = null
        SaleIdentityContext.shared.clear()
        StripeTapToPayService.shared.loginContextCleared()
        resetRoomPlanState()
        resetMenuLoadState()
        resetBonQuoteState()
        lastMarkPaidBonSummary = null
        markPaidFailureCode = null
        resetDepositState()
        resetWalletState()
        resetTableTabsState()
        resetStandState()
        resetOrderQuestionState()
        stornoNotices = emptyList()
        expectedNewOrderIds.clear()
        newOrderRetryTask?.cancel()
        newOrderRetryTask = null
        activeUser = null
        scannedUser = null
        serverAccountKey = null
        incomingMessage = null
        incomingSupportMessage = null
        pendingAlerts = emptyList()
        alertAcksInFlight.clear()
        flushedAlertAnswers.clear()
        sessionStartedAt = null
        shiftStartHint = null
        shiftStartShownForSession = false
        pendingSupportTicketId = null
        pendingChatPartnerAccount = null
        resetChatRoomState()
        chatPartners = emptyList()
        pendingGroupNameConfirm = null
        // Closes the socket shortly after, so the logout message can still go out.
        scope.launch {
            delay(300)
            try {
                // 1000 is the WebSocket normal-closure code.
                socketTask?.close(1000, null)
            } catch (_: Exception) {
            }
        }
    }

    internal fun encode(payload: JSONObject): String? {
        return try {
            payload.toString()
        } catch (_: Exception) {
            null
        }
    }

    internal fun sendText(text: String): String? {
        val task = socketTask ?: return null
        val ok = try {
            task.send(text)
        } catch (_: Exception) {
            false
        }
        // OkHttp's send returns false when the socket is closing or closed, or its outgoing buffer
        // is full.
        if (!ok) {
            return "Socket ist nicht verbunden."
        }
        return null
    }

    internal fun handlePathUpdate(available: Boolean) {
        isNetworkAvailable = available
        if (!available) {
            disconnect()
            // Set after disconnect() so this message is the state that remains.
            connectionState = ConnectionState.Failed("Keine Internetverbindung. Bitte WLAN oder mobile Daten aktivieren.")
            return
        }
        // A new connection starts only when no socket exists, which avoids a second parallel
        // socket.
        if (socketTask == null && connectionState !is ConnectionState.Connected) {
            connectWebSocket()
        }
    }

    internal fun connectWebSocket() {
        // The previous socket is closed without scheduling a reconnect, since a new one opens
        // right away.
        disconnect(resetState = false, shouldScheduleReconnect = false)
        connectionState = ConnectionState.Connecting
        didReceiveWelcome = false
        val request = Request.Builder().url(webSocketURL).build()
        socketTask = HttpClients.webSocket.newWebSocket(request, socketListener)
        scheduleConnectionTimeout()
    }

    internal fun scheduleConnectionTimeout() {
        timeoutTask?.cancel()
        timeoutTask = scope.launch {
            delay(20_000)
            // Fires only if the connection was not established within 20 seconds. Connecting
            // cancels this job first.
            if (connectionState !is ConnectionState.Connected && isActive) {
                disconnect(resetState = false)
                connectionState = ConnectionState.Failed("Verbindung zum Server konnte nicht erfolgen.")
            }
        }
    }

    internal fun markSocketConnectedIfNeeded() {
        if (connectionState is ConnectionState.Connected) return
        // Captured before wasEverConnected is set below, so only a reconnect counts, not the first
        // connection.
        val wasPreviouslyConnected = wasEverConnected
        // Both the welcome flag and the Connected state must be set before reauthenticateIfNeeded
        // runs, because it refuses to act without them.
        didReceiveWelcome = true
        timeoutTask?.cancel()
        connectionState = ConnectionState.Connected
        wasEverConnected = true
        connectionLostMessage = null
        reconnectTask?.cancel()
        reconnectTask = null
        startPingLoop()
        val user = activeUser
        // After a reconnect, data is reloaded: deferred until the silent re-login ends, or
        // immediately when no re-login was started.
        if (wasPreviouslyConnected && user != null && user.eventId > 0) {
            reloadAfterReauth = true
            if (!reauthenticateIfNeeded()) {
                performReloadAfterReauth()
            }
        }
    }

    internal fun getSocketListener(): okhttp3.WebSocketListener = socketListener

    internal fun handleReceiveFailure(webSocket: WebSocket, description: String) {
        // Callbacks from a socket that has since been replaced are ignored, so they cannot tear
        // down the current connection.
        if (webSocket !== socketTask) return
        isResolvingToken = false
        disconnect(resetState = false)
        connectionState = if (isNetworkAvailable) {
            ConnectionState.Failed("Verbindung zum Server konnte nicht erfolgen.")
        } else {
            ConnectionState.Failed("Keine Internetverbindung. Bitte WLAN oder mobile Daten aktivieren.")
        }
        Log.w("LoginWebSocketService", "WebSocket receive error: $description")
    }

    internal fun receiveMessage(webSocket: WebSocket, text: String) {
        // A single-thread dispatcher parses frames off the main thread while keeping them in
        // arrival order.
        scope.launch(parseDispatcher) {
            receiveMessageBody(text, webSocket)
        }
    }
}
