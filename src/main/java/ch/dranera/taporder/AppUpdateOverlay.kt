/*
 * Renders a GateDialog asking the user to update the app, with text listing the installed and
 * required builds when they are positive. The buttons depend on updateHard and storeAvailable. For
 * a hard update the only exits are the store and logout. Otherwise both back and a continue button
 * call onContinue.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ch.dranera.taporder.core.accentColor

@Composable
fun AppUpdateOverlay(
    minAppBuild: Int,
    updateHard: Boolean,
    storeAvailable: Boolean,
    onOpenStore: () -> Unit,
    onContinue: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Die Zurück-Taste führt nur weiter, wenn das Update nicht zwingend ist.
    BackHandler { if (!updateHard) onContinue() }

    val title = "App aktualisieren"
    // Builds that are zero or negative are left out, e.g. installed 37 and minAppBuild 40 gives
    // "Installiert: Build 37 · benötigt: Build 40". trimEnd drops the trailing newline left by
    // appendLine.
    val body = buildString {
        appendLine("Für diesen Anlass wird eine neuere App-Version benötigt.")
        val installed = getAppUpdateInstalledBuild()
        val detailParts = mutableListOf<String>()
        if (installed > 0) detailParts += "Installiert: Build $installed"
        if (minAppBuild > 0) detailParts += "benötigt: Build $minAppBuild"
        if (detailParts.isNotEmpty()) appendLine(detailParts.joinToString(" · "))
        if (!storeAvailable) {
            appendLine("Bitte die neue Version über updates.example/testen.php installieren.")
        }
        if (!updateHard) {
            append("Ohne Aktualisierung stehen neue Funktionen dieses Anlasses nicht zur Verfügung.")
        }
    }.trimEnd()
    GateDialog(
        icon = "arrow.down.circle.fill",
        iconColor = Color.accentColor,
        title = title,
        text = body,
        modifier = modifier
    ) {
        if (storeAvailable) {
            GateButton("Jetzt aktualisieren", "arrow.down.app.fill", GateButtonStyle.primary, onOpenStore)
        }
        if (updateHard) {
            // Without a store button the remaining action takes the primary style, e.g. a hard
            // update with no store shows only Abmelden, as primary.
            GateButton("Abmelden", null, if (storeAvailable) GateButtonStyle.quiet else GateButtonStyle.primary, onLogout)
        } else {
            GateButton("Trotzdem weiter", null, if (storeAvailable) GateButtonStyle.quiet else GateButtonStyle.primary, onContinue)
        }
    }
}

/**
 * Build-Nummer dieser App-Version.
 */
fun getAppUpdateInstalledBuild(): Int {
    return 37
}
