package ch.dranera.taporder

/** The Wertkarte photo slot waiting for a capture: [id] is "before" or "after". */
data class CaptureSlot(val id: String)
