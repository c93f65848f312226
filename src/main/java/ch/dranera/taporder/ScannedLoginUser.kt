package ch.dranera.taporder

/** Angemeldeter (oder gescannter) Benutzer aus `login_result`. */
data class ScannedLoginUser(
    val name: String,
    val role: String,
    val roleLabel: String?,
    val shift: String?,
    val shiftFrom: String?,
    val shiftTo: String?,
    val eventId: Int,
    val employeeId: Int?,
    val functionEntryId: Int?,
    /** Pfad des Avatarbilds (`owner_avatar`). */
    val ownerAvatar: String?,
    val kasseEnabled: Boolean,
    val serveOrdersTogether: Boolean,
    val minAppBuild: Int,
    val updateRequired: Boolean,
    val updateHard: Boolean,
    val serverProtocol: Int,
) {
    /** Rollenbezeichnung für die Anzeige; ohne Label gilt der Rollencode. */
    val displayRole: String get() = roleLabel?.takeIf { it.isNotEmpty() } ?: role

    /** Avatar als https-URL; ein relativer Pfad liegt auf dem Backend-Host. */
    val ownerAvatarURL: String?
        get() {
            val path = ownerAvatar?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return if (path.startsWith("https://")) path else "https://${BuildConfig.API_DOMAIN}/${path.trimStart('/')}"
        }
}
