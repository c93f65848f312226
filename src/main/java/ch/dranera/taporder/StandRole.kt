/*
 * Normalizes case and spacing, then accepts roles that begin with stand.
 */
package ch.dranera.taporder

/** Rollen für Stand-Zugriff: „stand“, „stand 2“, nicht „standgetränke“. */
object StandRole {
    fun matches(role: String?): Boolean {
        val trimmed = (role ?: "").trim().lowercase()
        val normalized = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (!normalized.startsWith("stand")) return false
        if (normalized.contains("getränk") || normalized.contains("getraenk")) return false
        val rest = normalized.substring(5)
        val next = rest.firstOrNull() ?: return true
        // Only a space or a digit may follow stand, so "stand2" matches but "standort" does not.
        return next == ' ' || next.isDigit()
    }
}
