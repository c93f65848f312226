package ch.dranera.taporder

import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class TicketWebSocketService(
    private val settings: SettingsStore
) {
    data class SeatStatus(
        val sold: Boolean,
        val held: Boolean,
        val mine: Boolean
    )

    data class ParsedSeatStatus(
        val sessionRef: String,
        val status: Map<String, SeatStatus>,
        val full: SaleSeatmap?
    )

    data class ParsedSaleSeatmap(
        val map: SaleSeatmap?,
        val error: String?
    )

    sealed class ConnectionState {
        object CheckingInternet : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
        data class Failed(val message: String) : ConnectionState()
    }

    inner class TicketSocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Handling runs in a coroutine on scope, not on OkHttp's listener thread.
            scope.launch { ticketTextMessage(webSocket, this@TicketWebSocketService, text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are decoded as UTF-8 and then handled as text.
            val text = bytes.utf8()
            scope.launch { ticketBytesMessage(webSocket, this@TicketWebSocketService, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering with normal closure code 1000 completes the close handshake so that
            // onClosed is delivered afterwards.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A clean close and a failure both go through the same handler, so either one ends the
            // connection the same way.
            handleFailure(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleFailure(webSocket)
        }

        private fun handleFailure(webSocket: WebSocket) {
            scope.launch { ticketFailure(webSocket, this@TicketWebSocketService) }
        }
    }

    class VorortError(val code: Int, message: String) : Exception(message) {
        val domain: String = "vorort"
        /**
         * Falls back to an empty string when no message was given.
         */
        val localizedDescription: String get() = message ?: ""
    }

}
