package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGray

@Composable
fun MenuOrderServiceSidebarMenu(
    mode: StaffMode,
    eventId: Int,
    isPresented: MutableState<Boolean>,
    cardPaymentAvailable: Boolean,
    onDeposit: (() -> Unit)? = null,
    onWallet: (() -> Unit)? = null,
    onTables: (() -> Unit)? = null,
    onStock: (() -> Unit)? = null,
    onBack: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenMessages: () -> Unit,
    onShowInfo: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenPrepTimes: () -> Unit,
    onOpenTapToPay: () -> Unit,
    onDeviceSettings: (() -> Unit)? = null,
    onBeforeLogout: () -> Unit = {},
) {
    val service = LocalLoginService.current
    // The active user wins over the scanned one, and "Unbekannt" shows only when neither exists.
    val displayName = service.activeUser?.name ?: service.scannedUser?.name ?: "Unbekannt"
    val displayRole = service.activeUser?.displayRole
        ?: service.scannedUser?.displayRole
        ?: mode.title
    // The avatar belongs to whichever user is shown, without mixing the two.
    val avatarUrl = (service.activeUser ?: service.scannedUser)?.ownerAvatarURL
    // The hook runs before logoutNow, so it still sees the logged-in session, and onBack only runs
    // once logout is done. The keys rebuild the lambda when any of the three changes.
    val onLogout = remember(service, onBeforeLogout, onBack) {
        { onBeforeLogout(); service.logoutNow(); onBack() }
    }
    // Keyed on eventId so that pull-to-refresh always reloads the event now shown, not the one
    // from the first composition.
    val onLoad = remember(service, eventId) {
        {
            service.loadMenu(eventId)
            // The menu always reloads, but the room plan only does when eventId is positive.
            if (eventId > 0) service.loadRoomPlan(eventId)
        }
    }
    SidebarMenuView(
        isPresented = isPresented,
        displayName = displayName,
        displayRole = displayRole,
        avatarUrl = avatarUrl,
        onReload = {},
        onLogout = onLogout,
        onPullToRefresh = onLoad,
        onSupport = onOpenSupport,
        onMessages = onOpenMessages,
        onShowInfo = onShowInfo,
        onShowOrders = onOpenOrders,
        onOpenPrepTimes = onOpenPrepTimes,
        onOpenDeviceSettings = onDeviceSettings,
        onOpenStock = onStock,
        onOpenDeposit = onDeposit,
        onOpenWallet = onWallet,
        onOpenTables = onTables,
        onOpenTapToPay = if (cardPaymentAvailable) onOpenTapToPay else null,
        messagesEnabled = service.sidebarMessagesEnabled,
        supportEnabled = service.sidebarSupportEnabled,
        hasInfoText = !service.roleInfoText.isNullOrEmpty(),
        unreadMessageCount = service.totalUnreadMessages,
        hiddenSoldOutCount = SoldOutHiddenStore.hidden(eventId).size,
        onShowAllItems = { SoldOutHiddenStore.showAll(eventId) },
    )
}

@Composable
fun MenuOrderLoadingView() {
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Equal-weight spacers above and below keep the indicator and text vertically centred.
        Spacer(Modifier.weight(1f))
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            color = Color.systemGray,
            strokeWidth = 3.dp,
        )
        Text(
            "Speisekarte wird geladen …",
            color = Color.secondaryLabel,
            style = AppFont.subheadline,
        )
        Spacer(Modifier.weight(1f))
    }
}
