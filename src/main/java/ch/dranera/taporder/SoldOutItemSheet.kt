/*
 * Shows a full-screen notice when an item sells out. Depending on the device and the item, it
 * offers either hiding the item on this device, or restocking or archiving a stand item.
 * SoldOutItemPresenter owns the modal and, when restock is chosen, swaps it for a stock sheet.
 * SoldOutItemDialog works through the session from LocalLoginService. Archiving has two stages:
 * StandUnplaceRunner first removes the item from every page, then setStandItemActive is called,
 * and its outcome is read back from standVisibilityState. While archiving runs, a shared working
 * flag blocks dismissal and the buttons.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.AppSheetItem
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiarySystemBackground

/**
 * Shows the modal only while there is a target and no stock sheet is open. Choosing restock
 * replaces the modal with AppSheetItem, which hosts StandStockSheet in add mode. Every way out of
 * either surface ends in onClose.
 */
@Composable
fun SoldOutItemPresenter(
    target: SoldOutItemTarget?,
    eventId: Int,
    /// Stations-Tablet-Modus: nur Stand-Artikel lassen sich hier auffüllen
    /// oder archivieren, alles andere wird nur auf diesem Gerät ausgeblendet.
    standStation: Boolean,
    onClose: () -> Unit,
) {
    // Vollbild-Dialog mit abgedunkeltem Hintergrund; solange er offen ist,
    // lässt sich die restliche Seite nicht bedienen.
    var working by remember { mutableStateOf(false) }
    // A non-null value hides the modal through the condition below and becomes the item handed to
    // AppSheetItem.
    var openStockSheet by remember { mutableStateOf<StandItemModel?>(null) }

    // Frisches Ziel bedeutet: vorheriges Sheet ist geschlossen.
    LaunchedEffect(target?.id) {
        // Keyed on the target id, so this reset runs only when the id changes. Without it, a
        // working flag left true by the previous target would leave the new modal impossible to
        // dismiss with back.
        working = false
        openStockSheet = null
    }

    // Example: with a target set and no sheet open, the modal shows. Tapping restock sets
    // openStockSheet, so the Dialog leaves composition and only the stock sheet remains.
    if (target != null && openStockSheet == null) {
        // Back presses are ignored while working is true, so an archive in flight cannot be
        // abandoned that way. Taps outside never dismiss.
        Dialog(
            onDismissRequest = { if (!working) onClose() },
            properties = DialogProperties(
                dismissOnBackPress = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
                dismissOnClickOutside = false,
            ),
        ) {
            // Scrim ohne Fenster-Dimming: der Hintergrund füllt den Schirm komplett.
            val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
            // SideEffect runs after every successful recomposition, so the no-dim settings are
            // reapplied each time. If the view's parent is not a DialogWindowProvider,
            // dialogWindow is null and nothing happens.
            SideEffect {
                dialogWindow?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                dialogWindow?.setDimAmount(0f)
            }
            // Keying on the id throws away the inner dialog's remembered pendingArchive and
            // errorText whenever a different item becomes the target.
            key(target.id) {
                // Editing requires both conditions. On a stand station, an item that is not a
                // stand item falls back to the hide-only path.
                val editable = standStation && target.item.isStandItem
                SoldOutItemDialog(
                    target = target,
                    eventId = eventId,
                    editable = editable,
                    standStation = standStation,
                    onWorking = { working = it },
                    onStock = { openStockSheet = it },
                    onClose = onClose,
                )
            }
        }
    }

    // With openStockSheet null, the sheet receives no item. Dismissing it and completing a restock
    // both clear the item and call onClose.
    AppSheetItem(
        item = openStockSheet,
        onDismiss = { openStockSheet = null; onClose() },
    ) { item ->
        StandStockSheet(item = item, mode = StandStockMode.add) { onClose(); openStockSheet = null }
    }
}

/// Seiten, auf denen der Artikel liegt.
fun StandLayout.pageIdsHolding(itemId: Int): List<Int> =
    pages.filter { page -> page.tiles.any { it.itemId == itemId } }.map { it.pageId }

/// Liegt der Artikel auf einer Seite oder unter den nicht platzierten?
fun StandLayout.knows(itemId: Int): Boolean =
    unplaced.contains(itemId) || pages.any { page -> page.tiles.any { it.itemId == itemId } }

/**
 * Picks the colour pair in SoldOutActionButton: accent with white text, tertiary background, or
 * translucent grey.
 */
private enum class SoldOutButtonStyle { Primary, Secondary, Quiet }

/**
 * Holds the archive flow and the three-way layout. The editable flag decides whether it offers
 * hide only, or restock plus archive. Its results leave only through onClose, onStock and
 * onWorking.
 */
@Composable
private fun SoldOutItemDialog(
    target: SoldOutItemTarget,
    eventId: Int,
    editable: Boolean,
    standStation: Boolean,
    onWorking: (Boolean) -> Unit,
    onStock: (StandItemModel) -> Unit,
    onClose: () -> Unit,
) {
    val session = LocalLoginService.current
    val item = target.item
    // True from the start of archive until finish or fail. It disables the buttons and gates the
    // state observer below.
    var pendingArchive by remember { mutableStateOf(false) }
    // A non-null value shows a red row under the subtitle. A new archive attempt clears it.
    var errorText by remember { mutableStateOf<String?>(null) }

    // Keeps the local flag and the presenter's working flag in step, so the buttons and back
    // dismissal are locked and unlocked together.
    fun setArchiving(value: Boolean) {
        pendingArchive = value
        onWorking(value)
    }

    // Reached only from the Succeeded branch of the visibility observer. It unlocks the presenter
    // before closing.
    fun finish() {
        Haptics.success()
        setArchiving(false)
        onClose()
    }

    // Leaves the dialog open with the message and re-enables the buttons, so the user can retry or
    // cancel.
    fun fail(message: String) {
        Haptics.error()
        setArchiving(false)
        errorText = message
    }

    /// Nimmt den Artikel von allen Seiten und archiviert ihn danach.
    fun archive() {
        errorText = null
        // Checked before anything is changed, so nothing is unplaced when saving is impossible.
        // The dialog stays unlocked in that case.
        if (!session.standCanSave) {
            errorText = "Keine Verbindung zum Server. Artikel lassen sich nur mit Verbindung speichern – bitte kurz warten und erneut versuchen."
            return
        }
        setArchiving(true)
        val itemId = item.itemId
        // The page the sold-out tap came from is passed as a fallback. The callback receives null
        // on success, or a failure description otherwise.
        StandUnplaceRunner.unplaceEverywhere(
            itemId = itemId,
            service = session,
            fallbackPageId = target.pageId,
        ) { failure ->
            if (failure != null) {
                // The active flag is never sent on this path, and the dialog stays open with the
                // reason.
                fail("Nicht archiviert: $failure")
                return@unplaceEverywhere
            }
            // Archiv-Flag erst setzen, wenn der Artikel nirgends mehr liegt.
            val sent = session.setStandItemActive(itemId, false)
            // If the command was not sent, the visibility state is reset before failing, matching
            // the observer's branches. If it was sent, the outcome arrives later through the
            // observer below.
            if (!sent) {
                session.resetStandVisibilityState()
                fail(
                    "Von der Seite genommen, aber nicht archiviert: Keine Verbindung zum Server. " +
                        "Artikel lassen sich nur mit Verbindung speichern – bitte kurz warten und erneut versuchen."
                )
            }
        }
    }

    // Stand-Artikel nachladen, wenn sie noch nicht geladen oder fehlgeschlagen sind.
    LaunchedEffect(Unit) {
        // Non-editable dialogs never use stand items, so nothing is loaded for them.
        if (!editable) return@LaunchedEffect
        val loadState = session.standItemsLoadState
        // Only Idle or Failed starts a load. Loading or loaded states are left alone, so reopening
        // the dialog does not start a second request.
        if (loadState is StandListLoadState.Idle || loadState is StandListLoadState.Failed) {
            session.loadStandItems()
        }
    }

    // Ergebnis des Archiv-Kommandos aus dem Sichtbarkeits-Status übernehmen.
    OnChange(session.standVisibilityState) { state ->
        if (!pendingArchive) return@OnChange
        // Reacts only while an archive is pending, so visibility changes from other commands are
        // ignored. Both final states reset the shared state before acting, returning it to rest
        // for the next command.
        when (state) {
            is StandCommandState.Failed -> {
                session.resetStandVisibilityState()
                fail("Von der Seite genommen, aber nicht archiviert: ${state.message}")
            }
            is StandCommandState.Succeeded -> {
                session.resetStandVisibilityState()
                finish()
            }
            else -> Unit
        }
    }

    // Null until the stand items are loaded. Because it is re-read on each recomposition, the
    // restock button picks up the item once loading finishes.
    val standItem = session.standItem(item.itemId)

    // Scrim, zentrierte Karte mit Schlagschatten.
    val cardShape = RoundedCornerShape(22.dp)
    // The no-op clickable absorbs taps on the dark area. Together with dismissOnClickOutside set
    // to false, only the buttons or back can end the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            // Klicks auf den Scrim abfangen, ohne etwas auszulösen.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The outer column scrolls, so the card stays reachable on short or landscape screens. The
        // card itself is capped at 420dp wide.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .shadow(24.dp, cardShape, ambientColor = Color.Black.copy(alpha = 0.25f), spotColor = Color.Black.copy(alpha = 0.25f))
                    .clip(cardShape)
                    .background(Color.secondarySystemBackground)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("xmark.octagon.fill", tint = Color.systemRed, size = 34.dp)

                Text(
                    text = "${item.displayName} ist ausverkauft",
                    style = AppFont.title3.weight(FontWeight.Bold),
                    color = Color.label,
                    textAlign = TextAlign.Center,
                )

                // Three cases: editable stand item; stand station with a non-stand item; any other
                // device, where hiding is local and lasts until the event ends.
                val subtitle = when {
                    editable -> "Bestand auffüllen oder archivieren. Archivierte Artikel verschwinden aus dem " +
                        "Verkauf und von der Seite – unter «Archiv» oben rechts stellst du sie wieder her. Für die Auswertung " +
                        "bleiben sie erhalten."
                    standStation -> "Dieser Artikel gehört nicht zum Stand. Ausblenden wirkt nur auf diesem Gerät " +
                        "– zurückholen unter «Archiv» oben rechts."
                    else -> "Ausblenden wirkt nur auf diesem Gerät, bis der Anlass endet. " +
                        "Andere Geräte sehen den Artikel weiterhin."
                }
                Text(
                    text = subtitle,
                    style = AppFont.subheadline,
                    color = Color.secondaryLabel,
                    textAlign = TextAlign.Center,
                )

                errorText?.let { message ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon("exclamationmark.triangle.fill", tint = Color.systemRed, size = 15.dp)
                        Text(
                            text = message,
                            style = AppFont.subheadline,
                            color = Color.systemRed,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Hiding never contacts the server. The item is recorded per item and event in
                    // SoldOutHiddenStore, and the dialog closes at once.
                    if (!editable) {
                        SoldOutActionButton(
                            title = "Auf diesem Gerät ausblenden",
                            symbol = "eye.slash",
                            action = SoldOutButtonStyle.Primary,
                        ) {
                            SoldOutHiddenStore.hide(itemId = item.itemId, eventId = eventId)
                            Haptics.success()
                            onClose()
                        }
                    } else {
                        // The restock button shows a spinner, and cannot be clicked, only while
                        // the item is missing and a load is running. If loading failed or is idle,
                        // the button stays tappable.
                        val waiting = standItem == null && session.standItemsLoadState is StandListLoadState.Loading
                        SoldOutActionButton(
                            title = "Bestand auffüllen",
                            symbol = "plus.circle",
                            action = SoldOutButtonStyle.Primary,
                            enabled = !pendingArchive,
                            progress = waiting,
                        ) {
                            // The item is captured as it was at this composition. If it is still
                            // null, the tap shows a hint and starts another load instead of
                            // opening the sheet.
                            val resolved = standItem
                            if (resolved == null) {
                                errorText = "Artikel wird geladen – bitte gleich nochmals tippen."
                                session.loadStandItems()
                            } else {
                                onStock(resolved)
                            }
                        }
                        // Its spinner reflects pendingArchive, so the user sees the two-stage
                        // archive running until finish or fail.
                        SoldOutActionButton(
                            title = "Archivieren",
                            symbol = "archivebox",
                            action = SoldOutButtonStyle.Secondary,
                            enabled = !pendingArchive,
                            progress = pendingArchive,
                            onTap = ::archive,
                        )
                    }
                    // Disabled during an archive, matching the back press being ignored while
                    // working.
                    SoldOutActionButton(title = "Abbrechen", symbol = null, action = SoldOutButtonStyle.Quiet, enabled = !pendingArchive, onTap = onClose)
                }
            }
        }
    }
}

/**
 * A full-width tappable row. It plays a light haptic before running onTap, and taps are accepted
 * only when it is enabled and not in progress.
 */
@Composable
private fun SoldOutActionButton(
    title: String,
    symbol: String?,
    action: SoldOutButtonStyle,
    enabled: Boolean = true,
    progress: Boolean = false,
    onTap: () -> Unit,
) {
    val background = when (action) {
        SoldOutButtonStyle.Primary -> Color.accentColor
        SoldOutButtonStyle.Secondary -> Color.tertiarySystemBackground
        SoldOutButtonStyle.Quiet -> Color.systemGray.copy(alpha = 0.18f)
    }
    val contents = when (action) {
        SoldOutButtonStyle.Primary -> Color.White
        else -> Color.label
    }

    // Dimmed only when disabled and not in progress. Example: enabled false with progress true
    // gives alpha 1 but no clicks, so a busy button stays fully visible.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (!enabled && !progress) 0.45f else 1f)
            .clip(RoundedCornerShape(13.dp))
            .background(background)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled && !progress,
            ) { Haptics.light(); onTap() }
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the symbol's place. A null symbol, as on Cancel, leaves only the
        // centred title.
        if (progress) {
            CircularProgressIndicator(
                modifier = Modifier.size(17.dp),
                color = contents,
                strokeWidth = 2.dp,
            )
        } else if (symbol != null) {
            SymbolIcon(symbol, tint = contents, size = 17.dp)
        }
        Text(
            text = title,
            style = AppFont.subheadline.weight(FontWeight.SemiBold),
            color = contents,
            textAlign = TextAlign.Center,
        )
    }
}
