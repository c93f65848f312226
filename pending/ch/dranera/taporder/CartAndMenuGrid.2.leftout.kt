/*
 * Builds the cart list as three keyed lazy-list sections in a fixed order: hint banners, then cart
 * lines, then deposit lines. Each entry is followed by a 6dp spacer. The per-line callbacks are
 * bound to the line they belong to.
 */
package ch.dranera.taporder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import java.util.UUID

// Left-out copy: private, uncalled alternative of the cart list content (CartAndMenuGrid.kt cartLinesContent is the one in the build).
// Adds the banner, cart line and deposit rows to the cart list.
private fun LazyListScope.cartViewItems(
    banners: List<CartHintBannerModel>,
    lines: List<CartLine>,
    deposits: List<CartDepositLine>,
    lastRequestSessionId: UUID?,
    isEditMode: Boolean,
    isOnline: Boolean,
    bottomPadding: Dp,
    onStepperTap: (CartLine) -> Unit,
    onStepperLongPress: (CartLine) -> Unit,
    isCheckedOut: Boolean,
    onEdit: (CartLine) -> Unit,
    onDelete: (CartLine) -> Unit,
    onLineToggle: (CartLine) -> Unit,
) {
    // Banner and deposit keys get a prefix, so an id shared across sections still gives distinct
    // keys; lazy lists reject duplicate keys. Cart lines use the bare id string.
    items(
        count = banners.size,
        key = { "banner-${banners[it].id}" },
    ) { index ->
        val banner = banners[index]
        // A banner whose id is ID_VENDOR_OPEN still gets a list item, but only its 6dp spacer is
        // drawn, with no banner content.
        if (banner.id != CartHintBanners.ID_VENDOR_OPEN) {
            FullWidthBanner(
                message = banner.message,
                subtitle = banner.subtitle,
                iconName = banner.icon,
                tintColor = banner.tint,
                actionTitle = banner.actionTitle,
                onAction = banner.onAction,
                dismissible = banner.dismissible,
                onDismiss = banner.onDismiss,
            )
        }
        // The spacer sits outside the if, so every banner item, shown or not, adds 6dp of height.
        Spacer(Modifier.height(6.dp))
    }
    items(
        count = lines.size,
        key = { lines[it].id.toString() },
    ) { index ->
        val line = lines[index]
        // Each handler is wrapped in a lambda that closes over this line, so the row calls it with
        // no argument and the caller still learns which line was acted on.
        CartLineRow(
            line = line,
            isEditMode = isEditMode,
            isOnline = isOnline,
            lastRequestSessionId = lastRequestSessionId,
            bottomPadding = bottomPadding,
            onStepperTap = { onStepperTap(line) },
            onStepperLongPress = { onStepperLongPress(line) },
            isCheckedOut = isCheckedOut,
            onEdit = { onEdit(line) },
            onDelete = { onDelete(line) },
            onToggle = { onLineToggle(line) },
        )
        Spacer(Modifier.height(6.dp))
    }
    items(
        count = deposits.size,
        key = { "deposit-${deposits[it].id}" },
    ) { index ->
        val deposit = deposits[index]
        // Deposit rows take no callbacks, so they are display-only in this list.
        CartDepositRow(deposit = deposit)
        Spacer(Modifier.height(6.dp))
    }
}
