/*
 * Lets the user pay some or all of an amount from a stored-value card. The card code is scanned or
 * typed, the server is asked for a quote, and the quote decides what is shown and whether payment
 * may go ahead. All quote progress lives in the service's walletQuoteState, which is read on every
 * recomposition. A null quote means the entry phase, and a non-null quote means the review phase.
 * The shared state is reset on entry, on cancel, on choosing another card and before the draft
 * goes to onConfirm, so no later use starts with an old quote.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.systemTeal
import ch.dranera.taporder.core.weight
import androidx.compose.ui.text.font.FontWeight

/**
 * Payment with the Tap&Order wallet card: scan the card or type its code, ask the server what
 * it covers of [amount] (`wallet_quote`, with [lines] and [orderId]), and hand the redemption on
 * with [onConfirm]; the card is charged when the caller books the order (mark_paid with
 * `wallet_redemptions`). Without [restAllowed] a card must cover the whole amount.
 */
@Composable
fun WalletPayView(
    amount: Double,
    lines: List<BonPaymentLine>,
    orderId: Int = 0,
    restAllowed: Boolean = true,
    onCancel: () -> Unit,
    onConfirm: (draft: WalletRedemptionDraft, quote: WalletQuote) -> Unit,
) {
    // The service comes from a composition local, so this screen shares its quote state with any
    // other reader of that service.
    val service = LocalLoginService.current
    var code by remember { mutableStateOf("") }
    var scanHint by remember { mutableStateOf<String?>(null) }
    val quoteState = service.walletQuoteState
    val quote = quoteState.quote
    // A quote is payable only if the card covers more than the 0.001 tolerance and, when
    // restAllowed is false, covers the whole amount. Example: if walletAmount is 20.00 and
    // isFullyCovered is false, usable is false with restAllowed false and true with restAllowed
    // true.
    val usable = quote != null && quote.walletAmount > 0.001 && (restAllowed || quote.isFullyCovered)

    // Clearing the scan hint lets the server's error show instead of an old scan message. Each bon
    // line is sent with its list position as its first value.
    fun ask(raw: String) {
        scanHint = null
        service.walletQuote(raw, amount, lines.mapIndexed { i, l -> BonQuoteLine(i, l.itemId, l.quantity, l.unitPrice) }, orderId)
    }

    // The shared quote is reset before leaving, so the next time this screen opens it does not
    // start in the review phase.
    fun cancel() {
        service.resetWalletQuoteState()
        onCancel()
    }

    // Runs once per entry into composition. It clears any quote an earlier use left in the
    // service, because that state outlives this composable.
    LaunchedEffect(Unit) { service.resetWalletQuoteState() }
    // From review, back only clears the quote, which returns to the entry phase. From entry, back
    // leaves the screen like Abbrechen.
    BackHandler { if (quote != null) service.resetWalletQuoteState() else cancel() }
    // Haptics fire on changes of the quote state, not on every recomposition: success for Ready
    // and an error buzz for Failed.
    OnChange(quoteState) { s -> if (s is WalletQuoteState.Ready) Haptics.success() else if (s is WalletQuoteState.Failed) Haptics.error() }

    Column(Modifier.fillMaxSize().background(Color.systemGroupedBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both sides of the title take weight 1f, and the empty Box on the right is only a
            // counterweight, so the title stays centred.
            Text("Abbrechen", style = AppFont.body, color = Color.accentColor, modifier = Modifier.weight(1f).clickable { cancel() })
            Text(WalletLabel.title, style = AppFont.headline, color = Color.label)
            Box(Modifier.weight(1f))
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (quote == null) {
                WalletScreenHeader("qrcode.viewfinder", Color.systemTeal, "Karte scannen", "Zu bezahlen: CHF ${fmt2(amount)}")
                WalletCameraPanel { raw ->
                    val parsed = WalletPayload.parse(raw)
                    // A payload that does not parse only sets a hint and never reaches the server.
                    // A valid one fills the field and is queried at once.
                    if (parsed == null) scanHint = "Das ist keine Tap&Order-Wertkarte." else { code = parsed.code; ask(parsed.code) }
                }
                // A local scan hint takes precedence over the server's error. With neither, there
                // is no footer.
                val error = scanHint ?: quoteState.errorMessage
                WalletFormSection("Karten-Code", footer = error?.let { { Text(it, style = AppFont.footnote, color = Color.systemRed) } }) {
                    // Editing the code clears the scan hint, so any server error becomes visible
                    // again.
                    WalletFormField("number", code, { code = it; scanHint = null }, "20-stelliger Code", KeyboardCapitalization.Characters, KeyboardType.Ascii, ImeAction.Done)
                }
            } else {
                WalletCardPreview(quote.code, null, quote.holderName, "CHF ${fmt2(quote.balance)}")
                WalletFormSection("Zahlung") {
                    WalletPayRow("Zu bezahlen", quote.total)
                    WalletPayRow("Von der Karte", quote.walletAmount)
                    // The Rest row appears only above 0.005, so rounding leftovers on a fully
                    // covered amount do not show as a rest.
                    if (quote.restAmount > 0.005) WalletPayRow("Rest", quote.restAmount)
                    WalletPayRow("Saldo danach", quote.balanceAfter)
                }
                when {
                    // The checks run in this order: no usable card amount, then a partial cover
                    // when no rest is allowed (the only way usable can be false here), then a note
                    // to collect the rest. A payable, fully covered quote shows no note.
                    quote.walletAmount <= 0.001 -> Text("Kein Guthaben auf dieser Karte.", style = AppFont.footnote, color = Color.systemRed)
                    !usable -> Text("Das Guthaben reicht nicht für diesen Betrag.", style = AppFont.footnote, color = Color.systemRed)
                    quote.restAmount > 0.005 -> Text("Den Rest von CHF ${fmt2(quote.restAmount)} danach anders kassieren.", style = AppFont.footnote, color = Color.secondaryLabel)
                }
            }
        }
        WalletBottomBar {
            if (quote == null) {
                // The button is disabled for a blank code and while a query runs, so one tap
                // cannot start a second query.
                WalletPrimaryButton(if (quoteState.isLoading) "Wird geprüft …" else "Guthaben prüfen", enabled = code.isNotBlank() && !quoteState.isLoading) { ask(code) }
            } else {
                WalletPrimaryButton("CHF ${fmt2(quote.walletAmount)} von der Karte", enabled = usable) {
                    // The draft is taken from quote, a local read at composition, so it stays
                    // valid after the shared state is reset on the next line.
                    val draft = quote.makeDraft()
                    service.resetWalletQuoteState()
                    onConfirm(draft, quote)
                }
                // Clearing the quote returns to the entry phase. The typed code is local state and
                // is kept.
                WalletPrimaryButton("Andere Karte", secondary = true) { service.resetWalletQuoteState() }
            }
        }
    }
}

/**
 * One labelled line of the payment summary, with the value shown as CHF through fmt2.
 */
@Composable
private fun WalletPayRow(title: String, value: Double) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = AppFont.body, color = Color.label, modifier = Modifier.weight(1f))
        Text("CHF ${fmt2(value)}", style = AppFont.body.weight(FontWeight.SemiBold), color = Color.label)
    }
}
