/*
 * Handles one incoming socket text: parses it as JSON, extracts menu data for menu_data messages,
 * then on the Main dispatcher applies it only if the socket is still current.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.string

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.WebSocket

import org.json.JSONObject

suspend fun processReceivedMessage(service: LoginWebSocketService, webSocket: WebSocket, text: String) {
    /* Menu/JSON-Parsing gehoert nicht auf den Main-Dispatcher */
    val obj = try {
        JSONObject(text)
    } catch (_: Exception) {
        // Invalid JSON becomes null and is still passed on to handleIncomingMessage.
        null
    }
    val menuData = if (obj != null && obj.string("type") == "menu_data") LoginWebSocketService.Companion.parseMenuMessage(
        obj
    ) else null

    withContext(Dispatchers.Main) {
        // Text from a replaced socket is dropped.
        if (webSocket != service.socketTask) return@withContext
        // Any received text clears the pending pong wait.
        service.awaitingPongSince = 0
        service.markSocketConnectedIfNeeded()
        if (menuData != null) {
            service.applyMenuMessage(menuData)
        } else {
            service.handleIncomingMessage(obj)
        }
    }
}
