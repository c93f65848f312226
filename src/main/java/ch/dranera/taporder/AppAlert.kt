/*
 * Holds one received alert and derives from its fields which answer choices to offer and how many
 * minutes of validity remain.
 */
package ch.dranera.taporder

import java.util.Date
import kotlin.math.ceil
import kotlin.math.max

data class AppAlert(
    val id: Int,
    val title: String,
    val text: String,
    val fromName: String,
    val createdAt: Date,
    val receivedAt: Date = Date(),
    val validForSeconds: Int? = null,
    val requiresAnswer: Boolean = false,
    val answerOptions: List<String> = emptyList(),
    val answerMode: String = "options",
    val answerPlaceholder: String? = null,
    val answerMaxLength: Int = 500,
    val answerError: String? = null
) {
    val requiresTextAnswer: Boolean get() = requiresAnswer && answerMode == "text"

    val effectiveAnswerOptions: List<String> get() = when {
        !requiresAnswer -> emptyList()
        requiresTextAnswer -> emptyList()
        // An options-mode alert that requires an answer but lists no options falls back to
        // "Ja"/"Nein".
        answerOptions.isEmpty() -> listOf("Ja", "Nein")
        else -> answerOptions
    }

    fun remainingMinutes(now: Date = Date()): Int? {
        val validForSeconds = validForSeconds ?: return null
        // Elapsed time counts from receipt, not creation, in fractional seconds.
        val elapsed = (now.time - receivedAt.time) / 1000.0
        val remainingSeconds = validForSeconds - elapsed
        // Rounds up and clamps at zero, e.g. 300 s validity after 61 s leaves 239 s, so 4 minutes.
        return max(0, ceil(remainingSeconds / 60.0).toInt())
    }
}
