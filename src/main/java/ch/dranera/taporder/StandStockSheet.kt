package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiarySystemBackground
import ch.dranera.taporder.core.weight
import java.util.UUID

/**
 * Sheet to change the stock of a stand item: [StandStockMode.add] adds the entered quantity,
 * [StandStockMode.set] sets the stock to it. Sends `stand_item_stock` and closes through [onDone]
 * once the server confirms the command.
 */
@Composable
fun StandStockSheet(item: StandItemModel, mode: StandStockMode, onDone: () -> Unit) {
    val session = LocalLoginService.current
    var amount by remember(item.itemId) { mutableStateOf(if (mode == StandStockMode.add) "1" else (item.remaining ?: 0).toString()) }
    var clientRef by remember(item.itemId) { mutableStateOf<String?>(null) }
    var errorText by remember(item.itemId) { mutableStateOf<String?>(null) }
    val quantity = amount.toIntOrNull()?.takeIf { it in (if (mode == StandStockMode.add) 1 else 0)..StandLimits.stockMax }
    val sending = clientRef != null

    // Only the answer to our own command finishes or fails the sheet.
    OnChange(session.standStockState) { state ->
        if (clientRef == null) return@OnChange
        when (state) {
            is StandCommandState.Succeeded -> {
                clientRef = null
                session.resetStandStockState()
                Haptics.success()
                onDone()
            }
            is StandCommandState.Failed -> {
                clientRef = null
                session.resetStandStockState()
                Haptics.error()
                errorText = state.message
            }
            else -> Unit
        }
    }

    fun submit() {
        val qty = quantity ?: return
        if (sending) return
        errorText = null
        val ref = UUID.randomUUID().toString()
        clientRef = ref
        // A refused send reports its reason through standStockState.Failed as well.
        if (!session.changeStandStock(item.itemId, mode, qty, ref)) {
            clientRef = null
            errorText = (session.standStockState as? StandCommandState.Failed)?.message
                ?: "Keine Verbindung zum Server. Bitte erneut versuchen."
            session.resetStandStockState()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = if (mode == StandStockMode.add) "Bestand auffüllen" else "Bestand setzen",
            style = AppFont.title3.weight(FontWeight.Bold),
            color = Color.label,
        )
        Text(text = "${item.name} · ${item.stockSummary}", style = AppFont.subheadline, color = Color.secondaryLabel)
        BasicTextField(
            value = amount,
            onValueChange = { value -> if (!sending) { amount = value.filter(Char::isDigit).take(4); errorText = null } },
            enabled = !sending,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = AppFont.title2.copy(color = Color.label, textAlign = TextAlign.Center),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(Color.tertiarySystemBackground)
                .padding(14.dp),
        )
        errorText?.let { Text(text = it, style = AppFont.subheadline, color = Color.systemRed) }
        Text(
            text = when {
                sending -> "Wird gespeichert …"
                mode == StandStockMode.add -> "+${quantity ?: 0} hinzufügen"
                else -> "Auf ${quantity ?: 0} setzen"
            },
            style = AppFont.headline,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (quantity == null || sending) 0.45f else 1f)
                .clip(RoundedCornerShape(13.dp))
                .background(Color.accentColor)
                .clickable(enabled = quantity != null && !sending) { Haptics.light(); submit() }
                .padding(14.dp),
        )
    }
}
