package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import java.util.UUID

/**
 * Wertkarte (J44): Karte per Code nachschlagen (Guthaben, Verlauf), neue Karte anlegen, bar
 * aufladen und den Karten-Link erneut senden. [isEmployeeMode] nimmt der Schirm für die
 * Karten-Aufladung per Tap to Pay an; aufgeladen wird hier bar.
 */
@Composable
fun WalletView(isEmployeeMode: Boolean, onClose: () -> Unit) {
    val session = LocalLoginService.current
    var code by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    val lookup = session.walletLookupState
    val card = lookup.result?.card
    val topup = session.walletTopupState
    val create = session.walletCreateState
    val resend = session.walletResendState

    fun open(c: String) {
        val normalized = WalletPayload.normalizeCode(c) ?: c.trim()
        if (normalized.isEmpty()) return
        code = normalized
        if (session.walletLookup(normalized)) session.walletHistory(normalized)
    }

    LaunchedEffect(Unit) { session.resetWalletCreateState() }
    // A created card or a topup answer shows the card with its fresh balance.
    OnChange(create) { s -> (s as? WalletCreateState.Succeeded)?.let { Haptics.success(); open(it.value.code) } }
    OnChange(topup) { s ->
        when (s) {
            is WalletTopupState.Succeeded -> { Haptics.success(); amount = ""; open(s.value.code) }
            is WalletTopupState.Failed -> Haptics.error()
            else -> Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Wertkarte", style = AppFont.title2.weight(FontWeight.Bold), color = Color.label, modifier = Modifier.weight(1f))
            Text("Schliessen", style = AppFont.headline, color = Color.accentColor, modifier = Modifier.clickable(onClick = onClose))
        }
        WalletField(code, "Karten-Code", KeyboardType.Ascii) { code = it }
        WalletButton(if (lookup.isLoading) "Wird gesucht …" else "Karte suchen", enabled = code.isNotBlank() && !lookup.isLoading) { open(code) }
        lookup.errorMessage?.let { Text(it, style = AppFont.subheadline, color = Color.systemRed) }

        if (card != null) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.secondarySystemBackground).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(card.codeShort, style = AppFont.headline, color = Color.label)
                card.holderName?.let { Text(it, style = AppFont.subheadline, color = Color.secondaryLabel) }
                Text("Guthaben CHF ${BonJSON.chf(card.balance)}", style = AppFont.title3.weight(FontWeight.SemiBold), color = Color.label)
                if (card.isBlocked) Text("Karte gesperrt", style = AppFont.subheadline, color = Color.systemRed)
            }
            WalletField(amount, "Betrag bar aufladen (CHF)", KeyboardType.Decimal) { amount = it }
            val value = amount.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            WalletButton(if (topup.isWorking) "Wird aufgeladen …" else "Bar aufladen", enabled = value != null && !topup.isWorking && card.isActive) {
                session.walletTopup(WalletPendingTopup.make(code = card.code, amount = value ?: 0.0, paymentMethod = "cash", eventId = card.eventId))
            }
            (topup as? WalletTopupState.Failed)?.let { Text(it.message, style = AppFont.subheadline, color = Color.systemRed) }
            if (card.hasEmail) {
                WalletButton(
                    when (resend) {
                        is WalletResendState.Working -> "Wird gesendet …"
                        is WalletResendState.Succeeded -> "Gesendet an ${resend.emailMasked ?: "E-Mail"}"
                        else -> "Link erneut senden"
                    },
                    enabled = !resend.isWorking,
                ) { session.walletResend(card.code) }
                resend.errorMessage?.let { Text(it, style = AppFont.subheadline, color = Color.systemRed) }
            }
            Text("Verlauf", style = AppFont.headline, color = Color.label)
            session.walletHistoryState.transactions.forEach { tx ->
                Row(Modifier.fillMaxWidth()) {
                    Text(tx.kindLabel + (tx.byName?.let { " · $it" } ?: ""), style = AppFont.subheadline, color = Color.label, modifier = Modifier.weight(1f))
                    Text(tx.signedAmountText, style = AppFont.subheadline, color = if (tx.cancelled) Color.secondaryLabel else Color.label)
                }
            }
        } else {
            Text("Neue Karte", style = AppFont.headline, color = Color.label)
            WalletField(newName, "Name (optional)", KeyboardType.Text) { newName = it }
            WalletField(newEmail, "E-Mail (optional)", KeyboardType.Email) { newEmail = it }
            WalletButton(if (create.isWorking) "Wird angelegt …" else "Karte anlegen", enabled = !create.isWorking) {
                session.walletCreate(newName.trim().ifEmpty { null }, newEmail.trim().ifEmpty { null }, UUID.randomUUID().toString())
            }
            (create as? WalletCreateState.Failed)?.let { Text(it.message, style = AppFont.subheadline, color = Color.systemRed) }
        }
    }
}

@Composable
private fun WalletField(value: String, placeholder: String, type: KeyboardType, onChange: (String) -> Unit) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        textStyle = AppFont.body.copy(color = Color.label),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(Color.secondarySystemBackground).padding(12.dp),
        decorationBox = { inner -> if (value.isEmpty()) Text(placeholder, style = AppFont.body, color = Color.secondaryLabel); inner() },
    )
}

@Composable
private fun WalletButton(title: String, enabled: Boolean, onTap: () -> Unit) {
    Text(
        title,
        style = AppFont.headline,
        color = Color.White,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.45f).clip(RoundedCornerShape(13.dp))
            .background(Color.accentColor).clickable(enabled = enabled) { Haptics.light(); onTap() }.padding(14.dp),
    )
}
