/*
 * Shows a bottom-centred card describing the self-update status read from AppSelfUpdater: its
 * state, its pending release and its dismissed version. The composable returns early when there is
 * nothing to show. Otherwise it maps the current state to a title, a body, an optional progress
 * value, a tint colour and an optional primary action, then renders them. Tapping a button calls
 * back into AppSelfUpdater through BannerButton, which plays a light haptic before running the
 * action.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight

/** Bottom-centred status card shown whenever there is an update in any state
 *  other than `AppSelfUpdater.State.Idle`.
 *  Renders nothing when no release has been detected. */
@Composable
fun AppSelfUpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val state = AppSelfUpdater.state
    // Without a pending release there is no version to name, so the card is not drawn at all,
    // whatever the state.
    val release = AppSelfUpdater.pendingRelease ?: return
    if (state is AppSelfUpdater.State.Idle) return
    // A dismissed version stays hidden unless an installation is running.
    if (AppSelfUpdater.dismissedVersion == release.versionName && state !is AppSelfUpdater.State.Installing) return

    // These are declared without initial values. Every branch below that does not return assigns
    // both, so they are always set before the card is built.
    var title: String; var body: String
    // This stays null in every state except Downloading, and null hides the progress bar further
    // down.
    var progress: Float? = null
    var tint: Color = Color.accentColor
    // This holds the filled button's label and its click action. When it is null, only the
    // "Später" button can appear.
    var primary: Pair<String, () -> Unit>? = null
    // Only Installing turns this off. Because Installing also leaves primary null, that state
    // shows no button row at all.
    var showDismiss = true

    when (state) {
        is AppSelfUpdater.State.Downloading -> {
            title = "Update ${release.versionName} wird geladen"
            body = "Läuft im Hintergrund. Sie können normal weiterarbeiten."
            progress = state.progress
            showDismiss = true
        }
        is AppSelfUpdater.State.Ready -> {
            title = "Update ${release.versionName} bereit"
            body = "Installiert: ${AppSelfUpdater.installedVersionName}. " +
                "Die App schliesst sich beim Installieren kurz – danach wieder öffnen."
            // The lambda captures the composition's context, which is passed to install only when
            // the button is tapped.
            primary = "Jetzt installieren" to { AppSelfUpdater.install(context) }
        }
        is AppSelfUpdater.State.NeedsPermission -> {
            title = "Update ${release.versionName} bereit"
            body = "Android verlangt einmalig die Freigabe «Unbekannte Apps installieren» für Tap&Order. Danach zurück in die App."
            primary = "Freigabe öffnen" to { AppSelfUpdater.openInstallPermissionSettings(context) }
            showDismiss = true
        }
        is AppSelfUpdater.State.Installing -> {
            title = "Update ${release.versionName} wird installiert"
            body = "Bitte im Android-Dialog «Aktualisieren» bzw. «Installieren» antippen."
            showDismiss = false
        }
        is AppSelfUpdater.State.Failed -> {
            title = "Update ${release.versionName} fehlgeschlagen"
            body = state.message
            // A retry calls the same install entry point as the Ready state. The orange tint on
            // the icon marks the failure.
            primary = "Erneut versuchen" to { AppSelfUpdater.install(context) }
            tint = Color.systemOrange
            showDismiss = true
        }
        // Idle has already returned above; this branch just lets the when cover that case too.
        AppSelfUpdater.State.Idle -> return
    }

    val shape = RoundedCornerShape(18.dp)
    // The box fills the space given by the caller, keeps clear of the navigation bar and pins the
    // card to the bottom centre. This means it is meant to be laid over other content.
    Box(modifier.fillMaxSize().navigationBarsPadding().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
        // The card fills the width but never grows past 460 dp. The empty, indication-free click
        // handler takes taps on the card so they do not reach the content beneath it.
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth()
                .shadow(16.dp, shape, ambientColor = Color.Black.copy(alpha = 0.2f), spotColor = Color.Black.copy(alpha = 0.2f))
                .clip(shape).background(Color.secondarySystemBackground)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SymbolIcon("arrow.down.circle.fill", size = 26.dp, tint = tint)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(title, color = Color.label, style = AppFont.subheadline.weight(FontWeight.SemiBold))
                    Text(body, color = Color.secondaryLabel, style = AppFont.footnote)
                }
            }
            // The progress value is passed to the indicator through a lambda.
            progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth(), color = Color.accentColor, trackColor = Color.systemGray.copy(alpha = 0.2f)) }
            if (primary != null || showDismiss) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (showDismiss) {
                        // Each button has weight 1, so two buttons split the row equally and a
                        // single one takes the whole width. After dismissal, the dismissed-version
                        // check above hides the card unless an installation is running.
                        BannerButton("Später", filled = false, modifier = Modifier.weight(1f)) {
                            AppSelfUpdater.dismiss()
                        }
                    }
                    // The pair is destructured into the label and the click action for the filled
                    // button.
                    primary?.let { (t, a) -> BannerButton(t, filled = true, modifier = Modifier.weight(1f), action = a) }
                }
            }
        }
    }
}

/**
 * Renders a rounded button with no ripple. A filled button uses the accent background with white
 * text; an unfilled one uses a faint grey background with the label colour. A tap fires a light
 * haptic and then runs the action.
 */
@Composable
private fun BannerButton(title: String, filled: Boolean, modifier: Modifier = Modifier, action: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp))
            .background(if (filled) Color.accentColor else Color.systemGray.copy(alpha = 0.18f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                Haptics.light()
                action()
            }
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = if (filled) Color.White else Color.label, style = AppFont.subheadline.weight(FontWeight.SemiBold))
    }
}
