/*
 * When connected, starts a background menu refresh and, for positive event ids, loads the room
 * plan.
 */
package ch.dranera.taporder

fun refreshMenuOnConnect(loginWebSocketService: LoginWebSocketService, eventId: Int) {
    if (loginWebSocketService.connectionState == LoginWebSocketService.ConnectionState.Connected) {
        loginWebSocketService.refreshMenuInBackground(eventId)
        if (eventId > 0) loginWebSocketService.loadRoomPlan(eventId)
    }
}
