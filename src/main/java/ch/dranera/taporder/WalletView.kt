/*
 * Runs the stored-value card desk as one state machine over WalletStage. The user scans or types a
 * code and views the card, or enters details for a new card. They then pick an amount and payment
 * method, the top-up is booked, and the result is shown. Server work is started through the shared
 * session and observed through its lookup, history, create, top-up and resend states. OnChange
 * handlers turn finished states into haptics and stage changes, so the screen moves forward only
 * when the matching state arrives. Top-up limits come from an existing card's own canTopup,
 * otherwise from event settings. The card method detours through StripeTapToPayView before the
 * top-up is booked with the payment intent.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import java.util.UUID

/**
 * File-private, so only code in this file can create or read it.
 */
private data class WalletDoneInfo(
    val outcome: WalletTopupOutcome?,
    val amount: Double,
    val newCard: Boolean,
    val message: String?,
    val pending: Boolean,
    val withoutEmail: Boolean = false,
)

/**
 * Wertkarte in the stages of [WalletStage]: scan a card or type its code, show its balance and
 * history (resend its link), or start a new card (name and e-mail as the event requires them); top
 * up the [WalletTarget] (an existing card, or a new card issued with the top-up) and show the
 * result. A new card can also be issued without a top-up. Takes this device cards ([isEmployeeMode]:
 * Tap to Pay here), a top-up can also be paid by card: the card is charged first
 * ([StripeTapToPayView]), then the top-up is booked with its payment intent.
 */
@Composable
fun WalletView(isEmployeeMode: Boolean, onClose: () -> Unit) {
    /**
     * The session is the single source of all server states read below, and these states outlive
     * this composable.
     */
    val session = LocalLoginService.current
    /**
     * The stage decides both the body and the bottom bar. restart forces it back to scan.
     */
    var stage by remember { mutableStateOf(WalletStage.scan) }
    var code by remember { mutableStateOf("") }
    var scanHint by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    /**
     * The card that gets the top-up. It is set when leaving the card or newCard stage for amount,
     * and the amount stage reads it to build the entry.
     */
    var target by remember { mutableStateOf<WalletTarget?>(null) }
    var preset by remember { mutableStateOf<Double?>(null) }
    var custom by remember { mutableStateOf("") }
    /**
     * Either "cash" or "card". Card is only offered in employee mode, and restart does not reset
     * this choice.
     */
    var method by remember { mutableStateOf("cash") }
    /**
     * Summary for the done stage. It is filled by the create or top-up handlers just before they
     * switch to done.
     */
    var done by remember { mutableStateOf<WalletDoneInfo?>(null) }
    // A card top-up waiting for its card payment.
    var cardCharge by remember { mutableStateOf<WalletPendingTopup?>(null) }
    /**
     * Snapshots of session states taken on each recomposition. card is non-null only after a
     * lookup has returned a result.
     */
    val lookup = session.walletLookupState
    val card = lookup.result?.card
    val topup = session.walletTopupState
    val create = session.walletCreateState
    val resend = session.walletResendState
    /**
     * A field counts as missing only when the event requires it and it is blank. Whitespace alone
     * counts as blank.
     */
    val nameMissing = session.walletRequireName && newName.isBlank()
    val emailMissing = session.walletRequireEmail && newEmail.isBlank()
    /**
     * Any custom text overrides the preset, even text that does not parse. "12.5" gives 12.5,
     * while "0" or "abc" give null, which keeps the book button disabled. Only empty custom text
     * falls back to the preset.
     */
    val amount = if (custom.isNotEmpty()) custom.toDoubleOrNull()?.takeIf { it > 0 } else preset
    /**
     * Settings come first from the lookup result, then from the event, then from defaults.
     */
    val settings = lookup.result?.settings ?: session.eventSettings?.walletTopupSettings ?: WalletTopupSettings()
    // A new card starts at 0, so its room is the highest balance.
    val existing = card?.takeIf { target is WalletTarget.Existing }
    /**
     * An existing card's own canTopup wins. Without one, limits are built from settings, with room
     * equal to balanceMax minus the card's balance. Example: 500 − 120 = 380.
     */
    val rules = existing?.canTopup
        ?: WalletCanTopup(true, settings.topupMin, settings.topupMax, settings.balanceMax - (existing?.balance ?: 0.0), false)

    /**
     * Clears the hint and any earlier resend result, then starts a lookup. If the lookup started
     * and the state is Loading, the history is fetched for the code that state holds, running
     * alongside the lookup.
     */
    fun open(raw: String) {
        scanHint = null
        session.resetWalletResendState()
        if (session.walletLookup(raw)) (session.walletLookupState as? WalletLookupState.Loading)?.let { session.walletHistory(it.code) }
    }

    /**
     * Resets the lookup, top-up and create states and all inputs. The resend and history states
     * and the payment method are not touched here.
     */
    fun restart() {
        session.resetWalletLookupState()
        session.resetWalletTopupState()
        session.resetWalletCreateState()
        code = ""; newName = ""; newEmail = ""; preset = null; custom = ""; target = null; done = null
        stage = WalletStage.scan
    }

    /**
     * Scan and done close the screen, and card and newCard start over. Amount returns to whichever
     * stage chose the target. Back does nothing while paying.
     */
    fun back() {
        when (stage) {
            WalletStage.scan, WalletStage.done -> onClose()
            WalletStage.card, WalletStage.newCard -> restart()
            WalletStage.amount -> stage = if (target is WalletTarget.New) WalletStage.newCard else WalletStage.card
            WalletStage.paying -> Unit
        }
    }

    /**
     * Clears session states left from an earlier visit, since they live longer than this screen.
     */
    LaunchedEffect(Unit) { restart() }
    BackHandler { back() }
    /**
     * A ready lookup moves forward only from scan, so a late result cannot pull the user out of
     * another stage.
     */
    OnChange(lookup) { s ->
        when (s) {
            is WalletLookupState.Ready -> if (stage == WalletStage.scan) { Haptics.success(); stage = WalletStage.card }
            is WalletLookupState.Failed -> Haptics.error()
            else -> Unit
        }
    }
    /**
     * Only Succeeded matters here. Failures stay on the newCard stage, where the form shows the
     * message.
     */
    OnChange(create) { s ->
        (s as? WalletCreateState.Succeeded)?.let {
            Haptics.success()
            // A card created without a top-up has no outcome and amount 0. withoutEmail comes from
            // whether the created card has an e-mail.
            done = WalletDoneInfo(null, 0.0, newCard = true, message = null, pending = false, withoutEmail = !it.value.hasEmail)
            stage = WalletStage.done
        }
    }
    OnChange(topup) { s ->
        val newCard = target is WalletTarget.New
        when (s) {
            is WalletTopupState.Succeeded -> {
                Haptics.success()
                // A mail note appears only if the server queued a mail and a masked address
                // exists.
                val mail = s.value.card?.holderEmailMasked?.takeIf { s.value.mailQueued }?.let { "Der Karten-Link geht an $it." }
                done = WalletDoneInfo(s.value, s.value.amount, newCard, mail, pending = false, withoutEmail = s.value.card?.hasEmail == false)
                stage = WalletStage.done
            }
            // A top-up kept in the outbox is booked later; a refused one waits on the amount stage.
            is WalletTopupState.Failed -> {
                Haptics.error()
                // A pending failure has no outcome, so the amount shown is the one still on
                // screen, or 0 if it no longer parses.
                if (s.pending) { done = WalletDoneInfo(null, amount ?: 0.0, newCard, s.message, pending = true); stage = WalletStage.done }
                else stage = WalletStage.amount
            }
            else -> Unit
        }
    }

    /**
     * While a charge waits, the Tap to Pay screen replaces the whole wallet UI, and the return
     * skips the rest of the composition.
     */
    cardCharge?.let { entry ->
        StripeTapToPayView(entry.amount, WalletLabel.title, StripeTapToPayService.walletTopupReference(entry.clientRef), allowsTip = false) { paid, _ ->
            cardCharge = null
            if (paid) {
                // The payment intent is attached to the entry before booking, so the top-up is
                // booked against the card payment.
                entry.paymentIntentId = StripeTapToPayService.shared.takeLastCardPaymentIntentId()
                stage = WalletStage.paying
                session.walletTopup(entry)
            }
        }
        return
    }

    Column(Modifier.fillMaxSize().background(Color.systemGroupedBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The back link is hidden on the same stages where back() closes the screen or
                // does nothing.
                if (stage != WalletStage.scan && stage != WalletStage.paying && stage != WalletStage.done) {
                    Text("Zurück", style = AppFont.body, color = Color.accentColor, modifier = Modifier.clickable { back() })
                }
            }
            Text(WalletLabel.title, style = AppFont.headline, color = Color.label)
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // Schliessen is always shown, including while paying.
                Text("Schliessen", style = AppFont.body, color = Color.accentColor, modifier = Modifier.clickable(onClick = onClose))
            }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (stage) {
                WalletStage.scan -> {
                    WalletScreenHeader("qrcode.viewfinder", Color.accentColor, "Karte scannen", "oder den Code der Karte eingeben")
                    WalletCameraPanel { raw ->
                        val parsed = WalletPayload.parse(raw)
                        if (parsed == null) scanHint = "Das ist keine Tap&Order-Wertkarte." else { code = parsed.code; open(parsed.code) }
                    }
                    WalletFormSection("Karten-Code", footer = walletFooter(scanHint ?: lookup.errorMessage)) {
                        WalletFormField("number", code, { code = it; scanHint = null }, "20-stelliger Code", KeyboardCapitalization.Characters, KeyboardType.Ascii, ImeAction.Done)
                    }
                }
                // The card stage draws nothing if no lookup result holds a card.
                WalletStage.card -> card?.let { c ->
                    WalletCardPreview(c.code, null, c.holderName, "CHF ${fmt2(c.balance)}")
                    if (!c.isActive) Text(c.statusLabel, style = AppFont.headline, color = Color.systemRed)
                    c.canTopup?.let { Text(it.hint, style = AppFont.footnote, color = Color.secondaryLabel) }
                    if (c.hasEmail) {
                        val sent = (resend as? WalletResendState.Succeeded)?.let { WalletLabel.resendDone(it.emailMasked) }
                        // The resend error takes precedence, and the sent note is shown in grey
                        // only on success.
                        WalletFormSection("E-Mail", footer = walletFooter(resend.errorMessage) ?: walletFooter(sent, error = false)) {
                            // Taps are ignored while a resend runs.
                            WalletRow("envelope", c.holderEmailMasked ?: "hinterlegt", if (resend.isWorking) "Wird gesendet …" else "Link erneut senden") {
                                if (!resend.isWorking) session.walletResend(c.code)
                            }
                        }
                    }
                    WalletHistory(session.walletHistoryState)
                }
                WalletStage.newCard -> {
                    WalletCardPreview(null, null, newName, null)
                    // A failed create keeps the user on this stage, so its message is shown under
                    // the form.
                    WalletFormSection("Karteninhaber", footer = walletFooter((create as? WalletCreateState.Failed)?.message)) {
                        WalletFormField(
                            "person", newName, { newName = it }, if (session.walletRequireName) "Name (Pflicht)" else "Name (optional)",
                            KeyboardCapitalization.Words, KeyboardType.Text, ImeAction.Next, requiredMissing = nameMissing,
                        )
                        WalletFormDivider()
                        WalletFormField(
                            "envelope", newEmail, { newEmail = it }, if (session.walletRequireEmail) "E-Mail (Pflicht)" else "E-Mail (optional)",
                            KeyboardCapitalization.None, KeyboardType.Email, ImeAction.Done, requiredMissing = emailMissing,
                        )
                    }
                }
                WalletStage.amount -> {
                    val t = target
                    // For an existing card the holder name comes from the lookup, and for a new
                    // card from the target. The balance slot shows the chosen top-up as "+ CHF".
                    WalletCardPreview((t as? WalletTarget.Existing)?.code, null, card?.holderName ?: (t as? WalletTarget.New)?.name, amount?.let { "+ CHF ${fmt2(it)}" })
                    WalletFormSection("Betrag", trailing = rules.hint) {
                        // A preset is highlighted only when no custom text is present. Whole
                        // amounts drop decimals, so 20.0 shows as "20", and other amounts go
                        // through fmt2.
                        WalletPresetGrid(settings.topupPresets, { custom.isEmpty() && it == preset }, { if (it % 1.0 == 0.0) it.toInt().toString() else fmt2(it) }) {
                            preset = it; custom = ""
                        }
                        WalletFormDivider()
                        WalletCustomAmountRow(custom, custom.isNotEmpty()) { custom = it }
                    }
                    WalletFormSection("Zahlart", footer = walletFooter((topup as? WalletTopupState.Failed)?.message)) {
                        // The method chips are locked while a top-up runs, so the method cannot
                        // change mid-booking.
                        WalletMethodChips(listOfNotNull("cash", "card".takeIf { isEmployeeMode }), method, enabled = !topup.isWorking) { method = it }
                    }
                }
                WalletStage.paying -> {
                    WalletScreenHeader("hourglass", Color.systemOrange, "Aufladung wird gebucht …", amount?.let { "CHF ${fmt2(it)} · ${walletMethodLook(method).second}" })
                    CircularProgressIndicator()
                }
                WalletStage.done -> done?.let { info ->
                    val doneCard = info.outcome?.card ?: create.card.takeIf { info.outcome == null && !info.pending }
                    WalletScreenHeader(
                        if (info.pending) "hourglass" else "checkmark.circle.fill",
                        if (info.pending) Color.systemOrange else Color.systemGreen,
                        when {
                            // Pending is checked first, then the create-only path, then whether
                            // the topped-up card was new.
                            info.pending -> "Aufladung gespeichert"
                            info.outcome == null -> "Neue Karte angelegt"
                            info.newCard -> "Neue Karte aufgeladen"
                            else -> "Aufgeladen"
                        },
                        info.outcome?.let { WalletLabel.topupDone(info.amount, it.balance) } ?: info.message,
                    )
                    doneCard?.let { c -> WalletCardPreview(c.code, null, c.holderName, "CHF ${fmt2(c.balance)}") }
                    // The message gets its own line only when there is an outcome. Otherwise it
                    // already served as the subtitle.
                    info.message?.takeIf { info.outcome != null }?.let { Text(it, style = AppFont.subheadline, color = Color.secondaryLabel) }
                    // Without an e-mail the guest keeps the card by its code.
                    if (info.withoutEmail && doneCard != null) {
                        WalletAztecPanel(doneCard.payload, 200.dp, "Der Gast fotografiert diesen Code: er ist seine Wertkarte.", doneCard.publicUrl)
                    }
                }
            }
        }
        // The status line shows only on the amount stage, for an amount that is chosen but outside
        // the rules.
        WalletBottomBar(status = if (stage == WalletStage.amount) rules.hint.takeIf { amount != null && !rules.allows(amount) } else null) {
            when (stage) {
                WalletStage.scan -> {
                    WalletPrimaryButton(if (lookup.isLoading) "Wird gesucht …" else "Karte suchen", enabled = code.isNotBlank() && !lookup.isLoading) { open(code) }
                    WalletPrimaryButton("Neue Karte", secondary = true) { session.resetWalletCreateState(); stage = WalletStage.newCard }
                }
                WalletStage.card -> {
                    // A null canTopup allows a top-up. Only an explicit ok of false, or an
                    // inactive card, blocks it.
                    WalletPrimaryButton("Aufladen", enabled = card != null && card.isActive && card.canTopup?.ok != false) {
                        // Clearing the amount and the top-up state keeps an earlier failure
                        // message from showing on the amount stage.
                        target = card?.let { WalletTarget.Existing(it.code) }; preset = null; custom = ""
                        session.resetWalletTopupState()
                        stage = WalletStage.amount
                    }
                    WalletPrimaryButton("Andere Karte", secondary = true) { restart() }
                }
                WalletStage.newCard -> {
                    WalletPrimaryButton("Weiter zum Betrag", enabled = !nameMissing && !emailMissing) {
                        // A blank name or e-mail becomes null, and both are trimmed first.
                        target = WalletTarget.New(newName.trim().ifEmpty { null }, newEmail.trim().ifEmpty { null }); preset = null; custom = ""
                        session.resetWalletTopupState()
                        stage = WalletStage.amount
                    }
                    // Creates the card right away without a top-up, passing a fresh random UUID on
                    // each tap.
                    WalletPrimaryButton(
                        if (create.isWorking) "Wird angelegt …" else "Ohne Aufladung anlegen",
                        enabled = !nameMissing && !emailMissing && !create.isWorking, secondary = true,
                    ) { session.walletCreate(newName.trim().ifEmpty { null }, newEmail.trim().ifEmpty { null }, UUID.randomUUID().toString()) }
                }
                WalletStage.amount -> {
                    val value = amount
                    WalletPrimaryButton(
                        value?.let { "CHF ${fmt2(it)} ${if (method == "cash") "bar " else ""}aufladen" } ?: "Betrag wählen",
                        enabled = value != null && rules.allows(value) && !topup.isWorking,
                    ) {
                        // An existing card takes its eventId from the lookup, or 0. A new card
                        // always uses 0. Without a target nothing happens.
                        val entry = when (val t = target) {
                            is WalletTarget.Existing -> WalletPendingTopup.make(code = t.code, amount = value ?: 0.0, paymentMethod = method, eventId = card?.eventId ?: 0)
                            is WalletTarget.New -> WalletPendingTopup.make(
                                code = null, newCard = WalletPendingTopup.NewCard(t.name, t.email), amount = value ?: 0.0, paymentMethod = method, eventId = 0,
                            )
                            null -> return@WalletPrimaryButton
                        }
                        // The card method charges first, and booking waits for the Tap to Pay
                        // result.
                        if (method == "card") { cardCharge = entry; return@WalletPrimaryButton }
                        // The stage switches to paying before the booking starts, so progress
                        // shows at once.
                        stage = WalletStage.paying
                        session.walletTopup(entry)
                    }
                }
                // No buttons are shown while a booking runs. Only the top Schliessen stays.
                WalletStage.paying -> Unit
                // After a result, the user can start over with a fresh state or close.
                WalletStage.done -> {
                    WalletPrimaryButton("Nächste Karte") { restart() }
                    WalletPrimaryButton("Schliessen", secondary = true, onClick = onClose)
                }
            }
        }
    }
}

/** The camera looking for a card's code while camera access is allowed. */
@Composable
internal fun WalletCameraPanel(onScan: (String) -> Unit) {
    // Bind runs on every composition. Nothing is drawn unless camera access is authorized, and the
    // scanner is a square capped at 360 dp.
    val permissionCenter = AppPermissionCenter.shared
    with(permissionCenter) { Bind() }
    if (permissionCenter.cameraState != AppPermissionCenter.PermissionState.authorized) return
    TerminalScanner(Modifier.widthIn(max = 360.dp).fillMaxWidth().aspectRatio(1f), onScan)
}

/** The card's last bookings, newest first. */
@Composable
private fun WalletHistory(history: WalletHistoryState) {
    WalletFormSection("Verlauf") {
        // At most one note shows: loading, then failure, then empty.
        when {
            history is WalletHistoryState.Loading -> WalletNote("Wird geladen …")
            history is WalletHistoryState.Failed -> WalletNote(history.message)
            history.transactions.isEmpty() -> WalletNote("Noch keine Buchungen")
        }
        // Rows are drawn from transactions in every state, so rows already known stay below a
        // loading or failure note.
        history.transactions.forEachIndexed { i, tx ->
            if (i > 0) WalletFormDivider()
            Row(Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tx.kindLabel, style = AppFont.body, color = if (tx.cancelled) Color.secondaryLabel else Color.label)
                    // An empty method label is dropped, and the remaining details are joined with
                    // " · ".
                    val detail = listOfNotNull(WalletLabel.topupMethod(tx.paymentMethod).ifEmpty { null }, tx.orderId?.let { "Bestellung $it" }, tx.byName)
                    if (detail.isNotEmpty()) Text(detail.joinToString(" · "), style = AppFont.footnote, color = Color.secondaryLabel)
                }
                // Cancelled bookings are greyed, both the label and the amount.
                Text(tx.signedAmountText, style = AppFont.headline, color = if (tx.cancelled) Color.secondaryLabel else Color.label)
            }
        }
    }
}

@Composable
private fun WalletRow(icon: String, title: String, action: String, onAction: () -> Unit) {
    // A row with an icon, a title and a tappable action text. The tap gives a light haptic before
    // calling onAction.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SymbolIcon(icon, size = 17.dp, tint = Color.secondaryLabel)
        Text(title, style = AppFont.body, color = Color.label, modifier = Modifier.weight(1f))
        Text(action, style = AppFont.body.weight(FontWeight.SemiBold), color = Color.accentColor, modifier = Modifier.clickable { Haptics.light(); onAction() })
    }
}

@Composable
private fun WalletNote(text: String) {
    // A grey text block with padding, used for the history states.
    Text(text, style = AppFont.subheadline, color = Color.secondaryLabel, modifier = Modifier.padding(16.dp))
}

/** A section footer: [text] in red for an [error], else as a note; none without text. */
private fun walletFooter(text: String?, error: Boolean = true): (@Composable () -> Unit)? {
    // Without text there is no footer lambda, so the section shows none.
    if (text == null) return null
    return { Text(text, style = AppFont.footnote, color = if (error) Color.systemRed else Color.secondaryLabel) }
}
