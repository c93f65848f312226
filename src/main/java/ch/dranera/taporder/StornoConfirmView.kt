/*
 * Shows a blocking overlay that asks the user to confirm cancelling an order, with a countdown
 * before the confirm button unlocks. For orders with a recorded payment, it also tells staff how
 * the guest gets money back. StornoConfirmView derives flags from the payment inputs: paid, wallet
 * share, online, card versus cash route, and whether a reason is required. It keeps the countdown
 * and the typed reason in remembered state and passes everything down to karte, which renders the
 * card. tick drives the countdown from a LaunchedEffect, and grundHinweis, pfandHinweis and
 * hinweis produce texts and hint rows. Tapping outside the card, system back and Abbrechen call
 * onCancel; only the confirm button calls onConfirm, with the trimmed reason.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.fmtChfPrefixed
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.regularMaterial
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.delay

/// Storno-Bestätigung als Overlay. Zwei Zwecke in einem:
///   1. Wartezeit VOR dem Bestätigen (leichter Schutz vor Versehen).
///   2. Wenn die Bestellung schon bezahlt wurde: Hinweise zur Rückgabe
///      an den Gast, Zahlart und Pflicht-Grund.
@Composable
public fun StornoConfirmView(
    orderId: Int,
    tableText: String = "",
    /// Bereits kassierter Betrag.
    paidAmount: Double = 0.0,
    /// Erfasste Zahlart (cash/card/twint/bon/wertkarte/wallet/online …).
    /// null = keine Zahlart erfasst.
    paymentMethod: String? = null,
    /// Zusätzlicher Hinweistext unter dem Storno-Text.
    extraNote: String? = null,
    /// Wartezeit in Sekunden, bis der Storno-Knopf frei wird.
    waitSeconds: Int = 10,
    /// Grund auch dann verlangen, wenn nichts bezahlt wurde.
    reasonAlwaysRequired: Boolean = false,
    /// Im Betrag enthaltenes Depot.
    depositAmount: Double = 0.0,
    /// Davon bereits zurückgegebenes Depot.
    depositReturnedAmount: Double = 0.0,
    /// Mit der Wertkarte bezahlter Anteil.
    walletAmount: Double = 0.0,
    /// Wird beim Abbrechen aufgerufen.
    onCancel: () -> Unit,
    /// Wird beim Bestätigen mit dem getrimmten Grund aufgerufen.
    onConfirm: (String) -> Unit,
) {
    // The scroll connection below uses this focus manager to close the keyboard.
    val focusManager = LocalFocusManager.current
    // Starts at 0 and is set to waitSeconds only once the effect below runs; any value above 0
    // keeps the confirm button locked and puts the seconds in its label.
    var verbleibend by remember { mutableStateOf(0) }
    // Holds the text exactly as typed; it is trimmed only for the length check and when passed to
    // onConfirm.
    var grund by remember { mutableStateOf("") }
    // Remembered so the same requester stays attached to the reason field across recompositions.
    val requester = remember { FocusRequester() }

    // Any one of the three signals marks the order as paid, so paidAmount 0.0 with paymentMethod
    // "cash" still counts. The 0.001 threshold treats tiny floating-point amounts as zero.
    val wurdeBezahlt = paidAmount > 0.001 || !paymentMethod.isNullOrEmpty() || walletAmount > 0.001
    // Trims only tabs and Unicode space separators, including the no-break space, before
    // comparing, so " Wallet " matches "wallet"; line breaks are not trimmed.
    val nurWertkarte = paymentMethod?.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }?.lowercase() == "wallet"
    // A wallet share is also assumed when the method is something else but walletAmount is
    // positive, for example "cash" with 5.0 paid by wallet.
    val mitWertkarte = nurWertkarte || walletAmount > 0.001
    // Only decides whether the Stripe hint row is shown.
    val istOnline = PaymentMethodLabel.isOnline(paymentMethod)
    // Lowercased but not trimmed, unlike the wallet check above.
    val zahlartKlein = paymentMethod?.lowercase()
    // With no payment method recorded, card refund is still possible, so its hint shows. Otherwise
    // the lowercased method must contain "card" or "karte" and must not be "wallet" or "online".
    // "valuecard" and "wertkarte" are external value cards and do not count as card here.
    val karteMoeglich = zahlartKlein.isNullOrEmpty() ||
        (zahlartKlein != "wallet" && zahlartKlein != "online" && zahlartKlein != "valuecard" && zahlartKlein != "wertkarte" && (zahlartKlein.contains("card") || zahlartKlein.contains("karte")))
    val zahlartKleinBar = paymentMethod?.lowercase()
    // True for no method and for routes such as "cash", "twint", "bon", "valuecard" or
    // "wertkarte"; false for "wallet", "online" and card methods. For any other non-empty method
    // it is the exact opposite of karteMoeglich, so "card" gives karteMoeglich true and this
    // false. With no method both hints show, and with wallet or online neither does.
    val barwegMoeglich = zahlartKleinBar.isNullOrEmpty() ||
        !(zahlartKleinBar == "wallet" || zahlartKleinBar == "online" || ((zahlartKleinBar.contains("card") || zahlartKleinBar.contains("karte")) && zahlartKleinBar != "valuecard" && zahlartKleinBar != "wertkarte"))
    // Paid orders always need a reason; unpaid ones need one only when reasonAlwaysRequired is
    // set.
    val grundPflicht = wurdeBezahlt || reasonAlwaysRequired
    // Only checked when a reason is required. Surrounding spaces don't count, so "ab " trims to
    // "ab" with length 2 and still blocks confirm, while "abc" is enough.
    val grundFehlt = grundPflicht && grund.trim().length < 3
    // Same trimming as the wallet check but without lowercasing, so an unknown method can be shown
    // as entered.
    val zahlartRoh = paymentMethod?.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
    // Known codes are matched case-insensitively and mapped to display names. Any other value is
    // shown as trimmed text. A null or blank-after-trim method gives null, so no payment-method
    // line appears.
    val zahlartText = if (zahlartRoh.isNullOrEmpty()) null else when (zahlartRoh.lowercase()) {
        "online" -> "Online (Stripe)"
        "wallet" -> "Wertkarte Bestellwerk"
        "valuecard", "other", "wertkarte" -> "Wertkarte (extern)"
        "bon" -> "Helferbon"
        "card" -> "Karte"
        "cash" -> "Bar"
        "twint" -> "TWINT"
        else -> zahlartRoh
    }

    // System-Zurück bricht den Dialog ab.
    BackHandler { onCancel() }
    // Countdown, bis der Storno-Knopf frei wird.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the effect runs once while the overlay stays in composition and a
        // later change of waitSeconds does not restart it. With waitSeconds 0 or negative, tick
        // returns at once and the button is free.
        verbleibend = waitSeconds
        // Lambdas are passed instead of the value so tick reads and decrements the live state. The
        // coroutine is cancelled with the effect when the overlay leaves composition.
        tick({ verbleibend }, { verbleibend -= 1 })
    }
    // Schliesst die Tastatur, sobald der Nutzer scrollt.
    val tastaturBeimScrollenSchliessen = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct user scrolling clears focus; other sources such as fling leave the
                // keyboard as it is. Returning Offset.Zero consumes nothing, so the scroll itself
                // proceeds unchanged.
                if (source == NestedScrollSource.UserInput) focusManager.clearFocus()
                return Offset.Zero
            }
        }
    }

    // Stacks a dimmed scrim under a scrollable layer that holds the card; both fill the screen.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // -- Vorhang: Tippen daneben bricht ab --
        Box(Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() })

        // -- Karte, scrollbar; Tippen neben die Karte bricht ab --
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The available height is read here, outside verticalScroll, because inside a
            // scrolling column the height is unbounded. The box below uses it as its minimum
            // height.
            val maxHeight = maxHeight
            // imePadding shrinks the scroll area above the keyboard so the reason field can be
            // scrolled into view. nestedScroll sits before verticalScroll so the connection sees
            // the user's scroll deltas.
            Column(modifier = Modifier.fillMaxSize()
                .imePadding()
                .nestedScroll(tastaturBeimScrollenSchliessen)
                .verticalScroll(rememberScrollState(0))) {
            // At least one screen tall, so a short card sits centred vertically and any tap on the
            // empty area around it cancels. A taller card makes this box grow and scroll.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() },
                contentAlignment = Alignment.Center,
            ) {
                // Width is capped at 480 dp before the padding is applied, so the card stays
                // narrow and centred on wide screens and keeps 24 dp margins on narrow ones.
                karte(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .padding(horizontal = 24.dp)
                        .padding(vertical = 24.dp),
                    orderId = orderId,
                    tableText = tableText,
                    paidAmount = paidAmount,
                    extraNote = extraNote,
                    wurdeBezahlt = wurdeBezahlt,
                    grundPflicht = grundPflicht,
                    karteMoeglich = karteMoeglich,
                    barwegMoeglich = barwegMoeglich,
                    grundFehlt = grundFehlt,
                    zahlartText = zahlartText,
                    depositAmount = depositAmount,
                    depositReturnedAmount = depositReturnedAmount,
                    walletAmount = walletAmount,
                    nurWertkarte = nurWertkarte,
                    mitWertkarte = mitWertkarte,
                    istOnline = istOnline,
                    verbleibend = verbleibend,
                    grund = grund,
                    onGrundChange = { grund = it },
                    grundFokus = requester,
                    onCancel = onCancel,
                    onConfirm = onConfirm,
                )
            }
            }
        }
    }
}

/// Zählt einmal pro Sekunde herunter, solange noch Zeit übrig ist.
private suspend fun tick(verbleibend: () -> Int, herunterzaehlen: () -> Unit) {
    // Checks before each wait and again after it, so a value that reached 0 during the delay is
    // never decremented below 0. Starting from 10, the loop runs ten times at about one second
    // each and ends at 0.
    while (verbleibend() > 0) {
        delay(1000)
        if (verbleibend() <= 0) break
        herunterzaehlen()
    }
}

/**
 * Renders the confirmation card from the flags computed by StornoConfirmView: header, payment and
 * refund hints when paid, a deposit notice, the reason field when required, a fixed info text and
 * the two buttons. It keeps no state of its own; the reason comes in as grund and edits go back
 * through onGrundChange.
 */
@Composable
private fun karte(
    modifier: Modifier,
    orderId: Int,
    tableText: String,
    paidAmount: Double,
    extraNote: String?,
    wurdeBezahlt: Boolean,
    grundPflicht: Boolean,
    karteMoeglich: Boolean,
    barwegMoeglich: Boolean,
    grundFehlt: Boolean,
    zahlartText: String?,
    depositAmount: Double,
    depositReturnedAmount: Double,
    walletAmount: Double,
    nurWertkarte: Boolean,
    mitWertkarte: Boolean,
    istOnline: Boolean,
    verbleibend: Int,
    grund: String,
    onGrundChange: (String) -> Unit,
    grundFokus: FocusRequester,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    // Locked by either condition alone: with the countdown at 0 but a required reason of "ok",
    // grundFehlt is true and confirm stays locked.
    val gesperrt = verbleibend > 0 || grundFehlt
    // Modifier order matters here. shadow comes before clip so the shadow is not cut off, and
    // padding comes after clickable so taps on the padded edge are absorbed too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(22.dp, shape, ambientColor = Color.Black.copy(alpha = 0.18f), spotColor = Color.Black.copy(alpha = 0.18f))
            .clip(shape)
            .background(Color.regularMaterial)
            // Tipps auf der Karte nicht an den Hintergrund (Abbrechen) weitergeben.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Bestellung stornieren?",
                style = weight(AppFont.title3, FontWeight.Bold),
                color = Color.label,
            )
            // With orderId 42 and tableText "Tisch 4" the line reads "Bestellung #42 · Tisch 4";
            // an empty tableText drops the separator.
            Text(
                "Bestellung #$orderId" + if (tableText.isEmpty()) "" else " · $tableText",
                style = AppFont.subheadline,
                color = Color.secondaryLabel,
            )
        }

        // «Bereits kassiert» + Zahlart + Hinweise zur Rückgabe.
        if (wurdeBezahlt) {
            // Shown only for a positive collected amount, so an order marked paid only through its
            // method or wallet share has no amount row.
            if (paidAmount > 0.001) Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Bereits kassiert", style = AppFont.subheadline, color = Color.label)
                Spacer(Modifier.weight(1f))
                Text(paidAmount.fmtChf(), style = monospacedDigit(AppFont.headline), color = Color.label)
            }
            // The wallet share is appended only when the method itself isn't wallet. Method "cash"
            // with walletAmount 5.0 names both; with method "wallet" the share would only repeat
            // it.
            if (zahlartText != null) Text(
                "Erfasste Zahlart: " + zahlartText +
                    (if (walletAmount > 0.001 && !nurWertkarte) " (davon Wertkarte Bestellwerk " + walletAmount.fmt2() + " CHF)" else ""),
                style = AppFont.footnote, color = Color.secondaryLabel,
            )
            Text("Das bitte dem Gast sagen:", style = weight(AppFont.subheadline, FontWeight.SemiBold), color = Color.label)
            // With a known wallet amount the text names it. Otherwise a generic text is used, for
            // example when the method is "wallet" but walletAmount is 0.
            if (mitWertkarte) hinweis(
                "wallet.pass", "Wertkarte Bestellwerk",
                if (walletAmount > 0.001)
                    walletAmount.fmt2() + " CHF Guthaben werden beim Stornieren automatisch auf die Wertkarte zurückgeschrieben. Diesen Anteil nicht bar zurückgeben."
                else
                    "Das Guthaben wird beim Stornieren automatisch auf die Wertkarte zurückgeschrieben. Nicht bar zurückgeben.",
            )
            if (istOnline) hinweis(
                "globe", "Online (Stripe)",
                "Online bezahlt – die Rückerstattung erfolgt über Stripe bzw. das Dashboard. Hier wird nur die Bestellung gestrichen.",
            )
            // When a wallet share exists, this row covers only the remaining amount, so its title
            // changes to say so.
            if (barwegMoeglich) hinweis(
                "banknote", if (mitWertkarte) "Restbetrag (Bar, TWINT, Helferbon)" else "Bar, TWINT, Helferbon, Wertkarte",
                "Diese Betraege gibt ihr dem Gast direkt zurück – bar oder auf einem anderen vereinbarten Weg. Es wird nichts automatisch zurücküberwiesen.",
            )
            // Also shown when no method was recorded, since a card payment cannot be ruled out
            // then.
            if (karteMoeglich) hinweis(
                "creditcard", "Kartenzahlung",
                "Eine Rückerstattung muss der Administrator im Online-Portal freigeben, bevor sie überwiesen wird. Beim Gast kann das bis zu 7 Tage dauern.",
            )
            // Shown for every paid order, whatever the method.
            hinweis(
                "lifepreserver", "Wenn es nicht klappt",
                "Beim Verein melden oder auf bestellwerk.example eine Support-Anfrage senden – dort wird der Fall geklärt.",
            )
            // Always shown for paid orders, so the guest keeps the order number as a reference for
            // the refund.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.accentColor.copy(alpha = 0.1f)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) { SymbolIcon("square.and.pencil", size = 15.dp, tint = Color.accentColor) }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                    Text("Nummer notieren lassen", style = weight(AppFont.subheadline, FontWeight.SemiBold), color = Color.label)
                    Text(
                        "Bitte den Gast die Bestellnummer #$orderId aufschreiben lassen. Damit ist die Rückerstattung später eindeutig zuzuordnen.",
                        style = AppFont.footnote, color = Color.secondaryLabel,
                    )
                }
            }
        }

        // Depot-Hinweis.
        if (depositReturnedAmount > 0.001) pfandHinweis(depositReturnedAmount, paidAmount)
        else if (wurdeBezahlt && depositAmount > 0.001) Text(
            "Im Betrag enthalten: Depot " + fmtChfPrefixed(depositAmount) + " – wird mit dem Betrag zurückgegeben.",
            style = AppFont.footnote, color = Color.secondaryLabel,
        )

        // Grundfeld.
        if (grundPflicht) Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
            Text("Warum wird storniert?", style = weight(AppFont.subheadline, FontWeight.SemiBold), color = Color.label)
            // Shows two to four lines; longer text scrolls inside the field.
            BasicTextField(
                value = grund,
                onValueChange = onGrundChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.secondarySystemBackground)
                    .focusRequester(grundFokus)
                    .padding(12.dp),
                textStyle = AppFont.body.copy(color = Color.label),
                maxLines = 4,
                minLines = 2,
                cursorBrush = SolidColor(Color.accentColor),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder disappears as soon as any character is typed, even a
                        // single space.
                        if (grund.isEmpty()) {
                            Text("z. B. falsch getippt, Gast hat abbestellt …", color = Color.placeholderText, style = AppFont.body)
                        }
                        // Drawn after the placeholder, so the editable text and cursor sit on top
                        // of it.
                        inner()
                    }
                },
            )
            // Turns orange while the reason is missing, so the caption reads as a warning.
            Text(
                grundHinweis(grundFehlt, wurdeBezahlt, grundPflicht),
                style = AppFont.caption,
                color = if (grundFehlt) Color.systemOrange else Color.secondaryLabel,
            )
        }

        // Shown in every case, paid or not.
        Text(
            "Die Bestellung wird storniert, der Bestand zurückgebucht. Ein Nachweis bleibt erhalten.",
            style = AppFont.footnote, color = Color.secondaryLabel,
        )
        // Skipped only for null or empty text, so a note made of spaces still takes a line.
        if (!extraNote.isNullOrEmpty()) Text(
            extraNote, style = AppFont.footnote, color = Color.secondaryLabel,
        )

        // Beide Knöpfe, je halbe Breite.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Cancel is never locked, unlike the confirm button next to it.
            Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color.systemGray.copy(alpha = 0.2f)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                Text("Abbrechen", style = AppFont.headline, color = Color.label)
            }
            // While locked, the button is drawn at 35% opacity and its clickable is disabled, so
            // taps are ignored. Once free, it passes the trimmed reason to onConfirm.
            val rot = Color.systemRed
            // Gesperrt, solange der Countdown läuft oder der Grund fehlt.
            Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(if (gesperrt) rot.copy(alpha = 0.35f) else rot).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = !gesperrt) { onConfirm(grund.trim()) }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                // Shows the remaining seconds, for example "Stornieren (7)". Monospaced digits
                // keep the label width steady while it counts down.
                Text(
                    if (verbleibend > 0) "Stornieren (${verbleibend})" else "Stornieren",
                    style = monospacedDigit(AppFont.headline),
                    color = Color.White,
                )
            }
        }
        // Disappears together with the number in the button label once the countdown reaches 0.
        if (verbleibend > 0) Text("Bitte den Hinweis lesen – der Knopf wird in ${verbleibend} Sekunden frei.",
            style = AppFont.caption, color = Color.secondaryLabel,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}

/**
 * Picks the caption under the reason field, which only shows when a reason is required. If the
 * reason is missing on an unpaid order (required only through reasonAlwaysRequired), the text
 * names the 3-character minimum; on a paid order it mentions the administrator. Once the trimmed
 * reason has at least 3 characters, the storage notice is returned.
 */
private fun grundHinweis(grundFehlt: Boolean, wurdeBezahlt: Boolean, grundPflicht: Boolean): String {
    if (grundFehlt) {
        if (!wurdeBezahlt && grundPflicht) {
            return "Für diesen Anlass ist ein Grund Pflicht – bitte kurz eintragen (mindestens 3 Zeichen)."
        }
        return "Bitte kurz eintragen – der Administrator sieht diesen Text zur Bestellung."
    }
    return "Wird zur Bestellung gespeichert, für Administrator und Vereinsorganisator."
}

/// Was nach Abzug des schon zurückgegebenen Depots bar zurückzugeben bleibt.
private fun barRest(paidAmount: Double, depositReturnedAmount: Double): Double =
    maxOf(0.0, paidAmount - depositReturnedAmount)

/**
 * Orange notice for a deposit already paid back to the guest. If something was paid, it also
 * states what remains to return in cash. barRest computes this as paidAmount minus the returned
 * deposit, floored at 0: paid 30.0 with 5.0 returned gives 25.0, and paid 4.0 with 5.0 returned
 * gives 0.0.
 */
@Composable
private fun pfandHinweis(depositReturnedAmount: Double, paidAmount: Double) {
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(Color.systemOrange.copy(alpha = 0.12f)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 22 dp icon box matches the one in hint rows, so this notice lines up with
        // them.
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) { SymbolIcon("arrow.3.trianglepath", size = 15.dp, tint = Color.systemOrange) }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text("Davon Depot bereits zurückgegeben: " + depositReturnedAmount.fmtChf(),
                style = weight(AppFont.subheadline, FontWeight.SemiBold),
                color = Color.label,
            )
            Text(
                if (paidAmount > 0.001)
                    "Das Depot dieser Bestellung wurde schon zurückbezahlt (bar, Gutschein, Wertkarte oder Karte). Diesen Betrag NICHT noch einmal zurückgeben – bar zurück sind nur " + barRest(paidAmount, depositReturnedAmount).fmtChf() + "."
                else
                    "Das Depot dieser Bestellung wurde schon zurückbezahlt. Diesen Betrag NICHT noch einmal zurückgeben.",
                style = AppFont.footnote, color = Color.secondaryLabel,
            )
        }
    }
}

/**
 * One hint row: a symbol icon in a fixed 22 dp column beside a bold title and a secondary text, so
 * stacked rows in the card line up.
 */
@Composable
private fun hinweis(icon: String, titel: String, text: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) { SymbolIcon(icon, size = 15.dp, tint = Color.accentColor) }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(titel, style = weight(AppFont.subheadline, FontWeight.SemiBold), color = Color.label)
            Text(text, style = AppFont.footnote, color = Color.secondaryLabel)
        }
    }
}
