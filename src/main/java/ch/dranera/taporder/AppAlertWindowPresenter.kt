package ch.dranera.taporder

import androidx.compose.runtime.mutableStateOf

/**
 * Hält den aktuell angezeigten [AppAlert] samt Bestätigungs-Callback.
 *
 * **Idempotenz**: `show(alert, onConfirm)` kann mehrfach für denselben Alert
 * aufgerufen werden. Gleiche Alert-`id` aktualisiert nur Alert und Callback,
 * eine neue `id` baut den Zustand neu auf.
 */
object AppAlertWindowPresenter {
    /**
     * Compose state, so composables reading current recompose on show and hide.
     */
    private val currentState = mutableStateOf<AppAlert?>(null)
    private var shownAlertId: Int? = null

    var current: AppAlert?
        get() = currentState.value
        private set(value) { currentState.value = value }

    var onAcknowledge: ((String?) -> Unit)? = null
        private set

    val shared: AppAlertWindowPresenter
        get() = this

    /**
     * A repeat call with the shown id only refreshes content and callback. After hide, current is
     * null, so the same id rebuilds.
     */
    fun show(alert: AppAlert, onConfirm: (String?) -> Unit) {
        // Guard: gleiche Alert-ID → NICHT neu createn. Callback wird nachgezogen,
        // falls er sich geändert hat.
        if (shownAlertId == alert.id && current != null) {
            // Compared by data class equality, so unchanged content skips the write.
            if (current != alert) current = alert
            onAcknowledge = onConfirm
            return
        }
        // Neue ID → hide + neu aufbauen
        hide()
        current = alert
        onAcknowledge = onConfirm
        shownAlertId = alert.id
    }

    fun hide() {
        current = null
        onAcknowledge = null
        shownAlertId = null
    }
}
