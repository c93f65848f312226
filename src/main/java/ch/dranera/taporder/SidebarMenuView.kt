package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemRed

/**
 * Seitenmenü der Rollen-Bildschirme: Name und Rolle oben, darunter die Einträge, die der Aufrufer
 * anbietet (ein Eintrag ohne Aktion fehlt), unten «Abmelden». Jeder Eintrag schliesst das Menü
 * zuerst und ruft dann seine Aktion; ein Tipp neben das Menü oder «Zurück» schliesst es.
 */
@Composable
fun SidebarMenuView(
    isPresented: MutableState<Boolean>,
    displayName: String,
    displayRole: String,
    avatarUrl: String?,
    onReload: () -> Unit,
    onLogout: () -> Unit,
    onPullToRefresh: () -> Unit,
    onSupport: () -> Unit,
    onMessages: () -> Unit,
    onShowInfo: () -> Unit,
    onShowOrders: () -> Unit,
    onOpenPrepTimes: () -> Unit,
    onOpenDeviceSettings: (() -> Unit)?,
    onOpenStock: (() -> Unit)?,
    onOpenDeposit: (() -> Unit)?,
    onOpenWallet: (() -> Unit)?,
    onOpenTables: (() -> Unit)?,
    onOpenTapToPay: (() -> Unit)?,
    messagesEnabled: Boolean,
    supportEnabled: Boolean,
    hasInfoText: Boolean,
    unreadMessageCount: Int,
    hiddenSoldOutCount: Int,
    onShowAllItems: () -> Unit,
    onOpenDishware: (() -> Unit)? = null,
) {
    val close = { isPresented.value = false }
    if (isPresented.value) BackHandler(onBack = close)
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(visible = isPresented.value, enter = fadeIn(), exit = fadeOut()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable(remember { MutableInteractionSource() }, null) { close() },
            )
        }
        AnimatedVisibility(
            visible = isPresented.value,
            enter = slideInHorizontally { -it },
            exit = slideOutHorizontally { -it },
            modifier = Modifier.zIndex(1f),
        ) {
            Column(
                Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .background(Color.systemBackground)
                    .statusBarsPadding()
                    .navigationBarsPadding(),
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(displayName, style = AppFont.title3.bold(), color = Color.label)
                    Text(displayRole, style = AppFont.subheadline, color = Color.secondaryLabel)
                }
                HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                    fun entry(action: () -> Unit): () -> Unit = {
                        close()
                        action()
                    }
                    SidebarEntry("list.bullet.rectangle", "Bestellungen", onClick = entry(onShowOrders))
                    onOpenTables?.let { SidebarEntry("tablecells", "Tische", onClick = entry(it)) }
                    onOpenDeposit?.let { SidebarEntry("arrow.uturn.backward", DepositLabel.returnActionTitle, onClick = entry(it)) }
                    onOpenWallet?.let { SidebarEntry("wallet.pass", "Wertkarte", onClick = entry(it)) }
                    onOpenStock?.let { SidebarEntry("shippingbox", "Bestand", onClick = entry(it)) }
                    onOpenDishware?.let { SidebarEntry("fork.knife", "Geschirr", onClick = entry(it)) }
                    if (hiddenSoldOutCount > 0) {
                        SidebarEntry("eye", "Ausgeblendete zeigen ($hiddenSoldOutCount)", onClick = entry(onShowAllItems))
                    }
                    SidebarEntry("clock", "Zubereitungszeiten", onClick = entry(onOpenPrepTimes))
                    if (messagesEnabled) {
                        SidebarEntry(
                            "bubble.left.and.bubble.right",
                            if (unreadMessageCount > 0) "Nachrichten ($unreadMessageCount)" else "Nachrichten",
                            onClick = entry(onMessages),
                        )
                    }
                    if (supportEnabled) SidebarEntry("questionmark.circle", "Support", onClick = entry(onSupport))
                    if (hasInfoText) SidebarEntry("info.circle", "Hinweis zur Rolle", onClick = entry(onShowInfo))
                    onOpenTapToPay?.let { SidebarEntry("wave.3.right.circle", "Tap to Pay", onClick = entry(it)) }
                    onOpenDeviceSettings?.let { SidebarEntry("gearshape", "Kartenterminal", onClick = entry(it)) }
                    SidebarEntry("arrow.clockwise", "Speisekarte neu laden", onClick = entry {
                        onReload()
                        onPullToRefresh()
                    })
                }
                HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                SidebarEntry("rectangle.portrait.and.arrow.right", "Abmelden", tint = Color.systemRed) {
                    Haptics.warning()
                    close()
                    onLogout()
                }
            }
        }
    }
}

@Composable
private fun SidebarEntry(icon: String, title: String, tint: Color = Color.accentColor, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(remember { MutableInteractionSource() }, null) {
                Haptics.selection()
                onClick()
            }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(icon, size = 20.dp, tint = tint)
        Text(title, style = AppFont.body, color = Color.label)
        Spacer(Modifier.weight(1f))
    }
}
