/*
 * Builds the Compose screens for paying an order with bons. The main page lets the user pick bon
 * types, which become a list of redemption drafts held in a MutableState, and it also offers
 * read-only summaries, badges and a busy overlay. Each change to the drafts goes through
 * scheduleQuote, which after a 350 ms pause asks LoginWebSocketService for a quote and records in
 * quotedDrafts which draft list it asked about. Confirming needs a non-empty selection, every
 * required helper name, a quote in the service, and a recorded list equal to the current drafts.
 * How many drafts a type may take is limited by a total of 10, by the type's remaining stock and
 * by the coverage count from deckbareAnzahl. PaymentBonHandlers wraps a caller's content and
 * watches the service's mark-paid, connection and quote states while the caller's flags are set,
 * ending a wait on a result, a 20-second timeout, a lost connection or a cancel tap.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGray4
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ch.dranera.taporder.core.fmt2
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import androidx.compose.material3.HorizontalDivider
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemGreen

/** Timeout for the mark-paid round-trip of a Bon payment (20 seconds). */
internal const val bonMarkPaidTimeoutNanoseconds = 20_000_000_000L

/**
 * Parses an optional `#RRGGBB` string into an opaque colour. A missing, blank
 * or malformed value, or one that parses negative, falls back to system orange.
 */
fun bonTintColor(hex: String?): Color {
    // A null hex returns orange at once; otherwise surrounding whitespace is dropped before any
    // length check, so " #FF8800 " is accepted.
    val trimmed = hex?.trim() ?: return Color.systemOrange
    if (trimmed.isEmpty()) return Color.systemOrange
    // The leading '#' is optional, so "FF8800" and "#FF8800" both yield six digits here; any other
    // length, such as the three-digit "#F80", falls back to orange on the next line.
    val digits = if (trimmed.startsWith("#")) trimmed.substring(1) else trimmed
    if (digits.length != 6) return Color.systemOrange
    // A single leading sign is left to the parser below; only the rest has to
    // be hex digits.
    val unsigned = if (digits.startsWith("+") || digits.startsWith("-")) digits.substring(1) else digits
    if (unsigned.isEmpty()) return Color.systemOrange
    // Checking the characters first means toLongOrNull only ever sees hex digits after at most one
    // sign character.
    if (!unsigned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return Color.systemOrange
    // Parsing uses digits with its sign, so "+12345" parses to a positive value and gets a colour,
    // while "-12345" parses negative and is caught by the next check.
    val value = digits.toLongOrNull(16) ?: return Color.systemOrange
    if (value < 0L) return Color.systemOrange
    // Each channel is one byte of the parsed value divided by 255. For "#FF8800", red is 0xFF/255
    // = 1.0, green is 0x88/255 = 136/255 ≈ 0.53 and blue is 0.0. Alpha keeps the Color default, so
    // the result is opaque.
    return Color(
        red = (((value shr 16) and 0xFF) / 255.0).toFloat(),
        green = (((value shr 8) and 0xFF) / 255.0).toFloat(),
        blue = ((value and 0xFF) / 255.0).toFloat(),
    )
}

/**
 * The Bon / Helferbon payment page.
 *
 *  - bon-type grid — from `LoginWebSocketService.eventSettings?.bons`, with
 *    exhausted types shown last.
 *  - selection section — the selected drafts, including helper-name fields
 *    for the types that require one.
 *  - preview — the current quote.
 *  - footer — the confirm button, enabled once every required helper name is
 *    set and the quote matches the current drafts.
 *
 * This screen only emits the draft list + the matching `BonQuote` through
 * [onConfirm].
 */
@Composable
fun BonPaymentView(
    lines: List<BonPaymentLine>,
    orderId: Int = 0,
    initialRedemptions: List<BonRedemptionDraft> = emptyList(),
    onCancel: () -> Unit,
    onConfirm: (redemptions: List<BonRedemptionDraft>, quote: BonQuote) -> Unit,
) {
    // The service supplies the bon types from its event settings, the shared quote state and the
    // quote request. The same instance goes into every helper below, so they all read and reset
    // one shared state.
    val service = LocalLoginService.current
    // Quote jobs are launched in this composition-bound scope, so leaving the screen also cancels
    // a pending debounce.
    val scope = rememberCoroutineScope()

    // Used to dismiss the keyboard of the helper-name fields.
    val focusManager = LocalFocusManager.current
    // Screens at least 600 dp wide get the larger confirm title and padding; the value reaches
    // confirmButton as hasSelection.
    val lockLandscape = LocalConfiguration.current.screenWidthDp >= 600

    // The user's current selection. The rows write it through setDrafts and the seeding effect
    // writes it once directly. Each new list value is compared against quotedDrafts.
    val drafts = remember { mutableStateOf<List<BonRedemptionDraft>>(emptyList()) }
    // The single pending quote job. scheduleQuote cancels whatever it holds before storing the
    // next one, and both cancel and confirmButton cancel it on the way out.
    val quoteTask = remember { mutableStateOf<Job?>(null) }
    // The draft list from the last quote request for which requestBonQuote returned true. It is
    // null after any change, after an empty selection or after a request that returned false, so
    // comparing it with drafts tells whether the held quote matches.
    val quotedDrafts = remember { mutableStateOf<List<BonRedemptionDraft>?>(null) }
    // Remembered alongside drafts, so the seeding block below copies initialRedemptions only once
    // for this composition.
    var didAppear by remember { mutableStateOf(false) }

    // A missing settings object or bons list yields an empty list, which typesSection turns into
    // its no-bons message.
    val bonTypes = service.eventSettings?.bons.orEmpty()
    // The two filters keep the incoming order within each group and move exhausted types to the
    // end. For example, [A exhausted, B, C exhausted, D] becomes [B, D, A, C].
    val availableTypes = bonTypes.filter { !it.isExhausted } + bonTypes.filter { it.isExhausted }
    // A snapshot of the shared quote state, used for the current-quote check, the preview and the
    // confirm button.
    val bonQuote = service.bonQuoteState
    // The sum of quantity times unit price over all lines; 2 × 4.50 plus 1 × 6.00 gives 15.0. It
    // is shown in the header and serves as the open total for the amount rule in deckbareAnzahl.
    val amountToPay = lines.sumOf { it.quantity * it.unitPrice }

    // A required helper name still missing, or the quote not yet current for
    // what is in the grid → the primary action stays disabled.
    val hasIncompleteDraft = drafts.value.any {
        // A draft whose type is missing from availableTypes is not counted, because bonType then
        // returns null and the comparison with true fails.
        bonType(availableTypes, it.bonId)?.requiresHelperName == true && it.helperNameOrNil == null
    }
    // Because any draft change nulls quotedDrafts, equality only holds once a request for exactly
    // the current list has returned true. Adding a draft and removing it again therefore still
    // needs a fresh request.
    val isQuoteCurrent = bonQuote.quote != null && quotedDrafts.value == drafts.value
    // All three conditions must hold, so an empty selection never confirms, even while a quote is
    // still held.
    val canConfirm = drafts.value.isNotEmpty() && !hasIncompleteDraft && isQuoteCurrent
    // One lambda serves both the back handler and the header close button, so both paths cancel
    // the quote job and reset the quote state the same way.
    val cancelAction: () -> Unit = { cancel(service, onCancel, quoteTask) }

    // System back cancels like the header's close button.
    BackHandler(onBack = cancelAction)
    HoldsBackAlerts()

    // Seed the drafts from the caller once, then quote right away.
    LaunchedEffect(Unit) {
        if (!didAppear) {
            // The flag is set before drafts are assigned, so this block cannot seed a second time.
            didAppear = true
            drafts.value = initialRedemptions
            // The seed is quoted without the 350 ms wait. When initialRedemptions is empty,
            // scheduleQuote instead clears quotedDrafts and resets the service's quote state.
            scheduleQuote(service, scope, quoteTask, drafts, quotedDrafts, lines, orderId, immediately = true)
        }
    }
    // Every change to the drafts invalidates the current quote and re-quotes.
    OnChange(drafts.value) {
        // Clearing first disables the confirm button at once, during the debounce, instead of
        // leaving the old quote usable for the new list.
        quotedDrafts.value = null
        // scheduleQuote cancels the previous job first, so a job still pending from the seed or
        // from an earlier change never sends its request.
        scheduleQuote(service, scope, quoteTask, drafts, quotedDrafts, lines, orderId, immediately = false)
    }

    val scrollState = rememberScrollState()
    // Dismiss the keyboard as soon as the scrolling list actually moves.
    LaunchedEffect(scrollState.isScrollInProgress) {
        // clearFocus hides the keyboard of whichever helper-name field has focus. The effect is
        // keyed on the scroll flag, so it reruns when scrolling starts and when it stops, but it
        // acts only on start.
        if (scrollState.isScrollInProgress) focusManager.clearFocus()
    }

    // Three stacked parts: the fixed header panel, the scrolling content that takes the remaining
    // height, and the confirm footer that stays at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            // Keep the content above the keyboard.
            .imePadding(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                // The panel paints behind the status bar, the header stays below it.
                .statusBarsPadding(),
        ) {
            PaymentPageHeader("Bon / Helferbon", onCancel = cancelAction)
        }

        // weight(1f) gives the scroll area all the height left between header and footer, so the
        // footer is never scrolled away.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Content is capped at 720 dp and centred by the parent column's alignment, which
            // keeps the rows narrow on wide screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // orderId is passed in the leftToPay slot, so the caption reads "Offene
                // Bestellung" only when orderId is positive and there are no lines.
                amountHeader(amountToPay, orderId, lines)
                // The literal 10 is the overall draft limit: canAdd refuses every type once ten
                // drafts are selected.
                typesSection(availableTypes, drafts, 10, lines, amountToPay)
                // Selection and preview appear only once at least one draft exists; with no
                // drafts, scheduleQuote has already reset the quote state.
                if (drafts.value.isNotEmpty()) {
                    selectionSection(hasIncompleteDraft, drafts, availableTypes, focusManager)
                    // The preview reads the service state directly. During the 350 ms debounce it
                    // can therefore still show the previous quote while the confirm button is
                    // already disabled.
                    previewSection(bonQuote)
                }
            }
        }

        // confirmButton receives quotedDrafts as drafts and the live selection as initialDrafts.
        // Its click handler confirms with the live list only when the two lists are equal.
        confirmButton(
            hasSelection = lockLandscape,
            canConfirm = canConfirm,
            quoteState = bonQuote,
            service = service,
            onConfirm = onConfirm,
            drafts = quotedDrafts,
            initialDrafts = drafts,
            pendingQuoteJob = quoteTask,
        )
    }
}

// ── from BonPaymentView.2 ──
private fun bonType(bonTypes: List<BonTypeModel>, bonId: Int): BonTypeModel? =
    bonTypes.firstOrNull { it.id == bonId }

/**
 * Counts the drafts of one type by bonId. Several drafts of the same type are allowed, and each
 * one counts.
 */
private fun selectedCount(drafts: MutableState<List<BonRedemptionDraft>>, bonId: Int): Int =
    drafts.value.count { it.bonId == bonId }

/**
 * Returns how many bons of this type the lines can use: the largest of up to three rule counts, or
 * null when there are no lines or the type has none of the rules. Example: a menu rule with qty 2
 * and 5 matching items gives 3, an amount rule of 10 on an open total of 25 gives 3, and a free
 * rule with freeQty 3 on 4 eligible items gives 2, so the result is 3.
 */
private fun deckbareAnzahl(items: List<BonPaymentLine>, openTotal: Double, model: BonTypeModel): Int? {
    // With no lines there is no coverage limit, and the null lets canAdd rely on its other limits.
    if (items.isEmpty()) return null
    val candidates = mutableListOf<Int>()
    // Menüartikel: pro Artikel ceil(Menge / qty) Bons, der grösste Wert zählt.
    if (model.menuItems.isNotEmpty()) {
        // For each menu requirement, the matching line quantities are summed and divided by the
        // requirement's qty, rounding up. The largest of these values becomes the menu candidate.
        var required = 0
        model.menuItems.forEach { requirement ->
            val quantity = items.filter { it.itemId == requirement.itemId }
                .sumOf { it.quantity }
            // Requirements without matching items are skipped, so a menu rule that matches nothing
            // contributes a candidate of 0.
            if (quantity > 0) {
                // A qty of 0 or less is treated as 1, which also keeps the division away from
                // zero.
                val target = max(1, requirement.qty)
                required = max(required, ceil(quantity.toDouble() / target).toInt())
            }
        }
        candidates += required
    }
    // Gratisartikel: ceil(Menge / freeQty) Bons.
    if (model.freeItems.isNotEmpty() && model.freeQty > 0) {
        // Free items are counted together across all their ids, unlike the menu rule, which takes
        // the largest value per item.
        val eligible = model.freeItems.map { it.itemId }.toSet()
        val count = items.filter { eligible.contains(it.itemId) }.sumOf { it.quantity }
        // For example, 7 eligible units with freeQty 3 give ceil(2.33) = 3 bons.
        candidates += ceil(count.toDouble() / model.freeQty).toInt()
    }
    // Betrag: pro angefangenem Betrag ein Bon.
    model.amount?.takeIf { it > 0.001 }?.let {
        // Every started multiple of the amount counts as one bon: an open total of 25.0 with an
        // amount of 10.0 gives ceil(2.5) = 3. Amounts of 0.001 or less are skipped, which also
        // avoids dividing by zero.
        candidates += ceil(openTotal / it).toInt()
    }

    // A type with none of the three rules gets null, which means no coverage limit.
    if (candidates.isEmpty()) return null
    // The largest candidate wins, clamped so that a negative open total cannot yield a negative
    // count.
    return max(0, candidates.maxOrNull() ?: 0)
}

/**
 * Decides whether one more draft of this type may be added. The whole selection must be below
 * leftToPay and the type must not be exhausted. Its remaining stock (when set) and its coverage
 * count (when computed) must both be greater than the number of drafts already chosen for this
 * type.
 */
private fun canAdd(
    leftToPay: Int,
    drafts: MutableState<List<BonRedemptionDraft>>,
    items: List<BonPaymentLine>,
    openTotal: Double,
    model: BonTypeModel,
): Boolean {
    if (drafts.value.size >= leftToPay || model.isExhausted) return false
    // A null remaining means no stock limit. With remaining 2 and two drafts already chosen, a
    // third is refused.
    if (model.remaining?.let { selectedCount(drafts, model.id) >= it } == true) return false
    // With a coverage of 3 and three drafts of this type selected, 3 < 3 is false, so nothing more
    // can be added; a null coverage allows adding.
    return deckbareAnzahl(items, openTotal, model)?.let { selectedCount(drafts, model.id) < it } ?: true
}

/**
 * Tells whether the drafts of this type have reached the coverage count; bonTypeRow uses it for
 * the "Reicht für diese Bestellung" note.
 */
private fun deckungErreicht(
    items: List<BonPaymentLine>,
    openTotal: Double,
    drafts: MutableState<List<BonRedemptionDraft>>,
    model: BonTypeModel,
): Boolean {
    // Without a coverage count this returns false, so types without rules never show the note.
    val deliverable = deckbareAnzahl(items, openTotal, model) ?: return false
    return selectedCount(drafts, model.id) >= deliverable
}

/**
 * Prefers the live type name, then the name stored on the draft when it was added, then a generic
 * label with the id.
 */
private fun draftTitle(bonTypes: List<BonTypeModel>, draft: BonRedemptionDraft): String =
    bonType(bonTypes, draft.bonId)?.name ?: draft.bonName ?: "Bon #${draft.bonId}"

/**
 * Replaces any pending quote job with a new one for the current drafts, with an optional 350 ms
 * wait first. It is the only path that sets quotedDrafts to a non-null list, so it must run on
 * every draft change.
 */
private fun scheduleQuote(
    service: LoginWebSocketService,
    scope: CoroutineScope,
    quoteJob: MutableState<Job?>,
    drafts: MutableState<List<BonRedemptionDraft>>,
    quotedDrafts: MutableState<List<BonRedemptionDraft>?>,
    items: List<BonPaymentLine>,
    orderId: Int,
    immediately: Boolean,
) {
    // Cancelling first keeps at most one job pending; a cancelled job stops during its delay or
    // fails its isActive check.
    quoteJob.value?.cancel()
    // An empty selection sends no request; the recorded list and the shared quote state are both
    // cleared instead.
    if (drafts.value.isEmpty()) {
        quotedDrafts.value = null
        service.resetBonQuoteState()
        return
    }
    // The list is captured now so the job can tell later whether the drafts changed during the
    // wait.
    val current = drafts.value
    // Two taps 200 ms apart cancel the first job at the second tap; the second job then requests
    // at about 550 ms, so only one request is sent.
    quoteJob.value = scope.launch {
        // Kurzes Warten fasst schnell aufeinanderfolgende Taps zu einer Anfrage zusammen.
        if (!immediately) delay(350)
        // Both checks must pass. A cancelled job, or one whose captured list no longer equals
        // drafts.value, returns without asking the server and leaves the request to the newer job.
        if (isActive && current == drafts.value) requestQuote(items, service, orderId, quotedDrafts, current)
    }
}

/**
 * Turns the lines into quote lines numbered by position and hands them to the service. The draft
 * list is recorded as quoted only when requestBonQuote returns true; otherwise the record is
 * cleared, so confirming stays disabled.
 */
private fun requestQuote(
    items: List<BonPaymentLine>,
    service: LoginWebSocketService,
    orderId: Int,
    quotedDrafts: MutableState<List<BonRedemptionDraft>?>,
    drafts: List<BonRedemptionDraft>,
) {
    // Lines keep their list order, so index 0 is the first BonPaymentLine.
    val lines = items.mapIndexed { index, item ->
        BonQuoteLine(index, item.itemId, item.quantity, item.unitPrice)
    }
    quotedDrafts.value = if (service.requestBonQuote(lines, orderId, drafts)) drafts else null
}

/**
 * The shared exit path: cancel the pending quote job, reset the service's quote state, then let
 * the caller close the page.
 */
private fun cancel(service: LoginWebSocketService, onCancel: () -> Unit, quoteJob: MutableState<Job?>) {
    // The job is cancelled before the reset, so a debounced job cannot send a request after the
    // state has been cleared.
    quoteJob.value?.cancel()
    service.resetBonQuoteState()
    onCancel()
}

/**
 * Shows the open total in large type above a caption. The caption depends on leftToPay, which
 * BonPaymentView fills with orderId.
 */
@Composable
private fun amountHeader(openTotal: Double, leftToPay: Int, items: List<BonPaymentLine>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Monospaced digits keep the width of the amount steady as it changes.
        Text(
            fmtChf(openTotal),
            color = Color.label,
            style = AppFont.system(36, FontWeight.Bold, rounded = true).monospacedDigit(),
        )
        // The caption reads "Offene Bestellung" only when leftToPay is positive and there are no
        // lines; otherwise it reads "Zu bezahlende Positionen".
        Text(
            if (leftToPay > 0 && items.isEmpty()) "Offene Bestellung" else "Zu bezahlende Positionen",
            color = Color.secondaryLabel,
            style = AppFont.footnote,
        )
    }
}

// ── from BonPaymentView.3 ──
// One bon-type row: tinted bar, name and rule texts, availability line, and the count badge
// for the amount already selected.
@Composable
private fun bonTypeRow(
    state: MutableState<List<BonRedemptionDraft>>,
    limit: Int,
    lines: List<BonPaymentLine>,
    total: Double,
    bon: BonTypeModel,
) {
    // Both values read the drafts state during composition, so each added or removed draft
    // recomputes the badge and the add check for every row.
    val selected = selectedCount(state, bon.id)
    // canAdd is computed here and captured by the click lambda. A tap on a row that cannot take
    // more drafts is ignored rather than disabled.
    val canAdd = canAdd(limit, state, lines, total, bon)
    val interaction = remember { MutableInteractionSource() }

    // Exhausted rows are only drawn at 45 % opacity and still receive clicks, which
    // onBonTypeRowClick drops because canAdd is false for them. height(IntrinsicSize.Min) sizes
    // the row to its content, so the colour bar's fillMaxHeight matches the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (bon.isExhausted) 0.45f else 1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = { onBonTypeRowClick(canAdd, bon, state) },
            )
            .semantics { contentDescription = "Bon ${bon.name} hinzufügen" }
            .padding(12.dp)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color bar
        Box(
            modifier = Modifier
                .width(6.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(3.dp))
                .background(bonTintColor(bon.color)),
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = bon.name,
                color = Color.label,
                style = AppFont.headline,
            )
            // An empty rule summary is left out entirely, so types without rules show no blank
            // gap.
            if (bon.ruleSummary.isNotEmpty()) {
                Text(
                    text = bon.ruleSummary,
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                )
            }
            // The description is optional and is cut to two lines with an ellipsis.
            bon.description?.let {
                Text(
                    text = it,
                    style = AppFont.caption2,
                    color = Color.secondaryLabel,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The availability text turns red for exhausted types.
                Text(
                    text = bon.availabilityText,
                    color = if (bon.isExhausted) Color.systemRed else Color.secondaryLabel,
                    style = AppFont.caption.weight(FontWeight.SemiBold),
                )
                // The same flag makes hasIncompleteDraft block confirming until every draft of
                // this type has a helper name.
                if (bon.requiresHelperName) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SymbolIcon(
                            name = "person.text.rectangle",
                            size = 12.dp,
                            tint = Color.secondaryLabel,
                        )
                        Text(
                            text = "Helfername Pflicht",
                            color = Color.secondaryLabel,
                            style = AppFont.caption,
                        )
                    }
                }
            }
            // The coverage note is hidden for exhausted types, even when enough drafts are
            // selected.
            if (!bon.isExhausted && deckungErreicht(lines, total, state, bon)) {
                Text(
                    text = "Reicht für diese Bestellung",
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // The count badge appears only once at least one draft of this type exists, for example
        // "2×" for two drafts.
        if (selected > 0) {
            Text(
                text = "${selected}×",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.label.copy(alpha = 0.08f))
                    .padding(horizontal = 8.dp)
                    .padding(vertical = 4.dp),
                color = Color.label,
                style = AppFont.subheadline.bold().monospacedDigit(),
            )
        }
    }
}

// ── from BonPaymentView.4 ──
// Excerpt of the BonPaymentView file: this part holds the composable that draws
// one redemption draft row (icon, title, helper name field and remove button).
// Members used here but declared elsewhere in the file:
//   fun bonTintColor(hex: String?): Color
//   private fun redemptionDrafts(state: MutableState<List<BonRedemptionDraft>>): List<BonRedemptionDraft>
//   private fun bonType(list: List<BonTypeModel>, bonId: Int): BonTypeModel?
//   private fun draftTitle(list: List<BonTypeModel>, draft: BonRedemptionDraft): String
//   private fun BonRoundedBorderTextField(value: String, onValueChange: (String) -> Unit, label: String, onClear: () -> Unit, modifier: Modifier)
//   private fun setDrafts(state: MutableState<List<BonRedemptionDraft>>, drafts: List<BonRedemptionDraft>)
@Composable
internal fun draftRow(
    list: List<BonTypeModel>,
    focus: FocusManager,
    drafts: MutableState<List<BonRedemptionDraft>>,
    draft: BonRedemptionDraft
) {
    // The type is looked up in the passed list. A draft whose type is no longer listed counts as
    // not needing a name.
    val bt = bonType(list, draft.bonId); val needsName = bt?.requiresHelperName ?: false
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The type is looked up a second time for the tint; a missing type or colour gives orange
        // through bonTintColor.
        SymbolIcon("ticket.fill", size = 17.dp, tint = bonTintColor(bonType(list, draft.bonId)?.color))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(draftTitle(list, draft), color = Color.label, style = AppFont.subheadline.weight(FontWeight.SemiBold))
            // Typing replaces every draft with this id by a copy carrying the new name, and all
            // other drafts keep their instances.
            BonRoundedBorderTextField(
                draft.helperName,
                { neu ->
                    val updated = drafts.value.map { it.takeIf { it.id == draft.id }?.copy(helperName = neu) ?: it }
                    // The helper name is part of each draft, so after a keystroke the live list no
                    // longer equals quotedDrafts. Confirming then stays off until a quote for the
                    // new list is recorded.
                    setDrafts(drafts, updated)
                },
                if (needsName) "Name des Helfers (Pflicht)" else "Name des Helfers (optional)",
                { focus.clearFocus() },
                Modifier.fillMaxWidth()
            )
        }
        // Removing a draft drops every draft with this id. The remaining rows keep their keys, so
        // their text fields stay with their own drafts.
        Box(modifier = Modifier.pressable().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, role = Role.Button) {
            Haptics.light()
            setDrafts(
                drafts,
                drafts.value.filterNot { it.id == draft.id }
            )
        }.semantics { contentDescription = "Bon entfernen" }) {
            SymbolIcon("minus.circle.fill", size = 22.dp, tint = Color.systemRed)
        }
    }
}

// ── from BonPaymentView.5 ──
// Draws the "selected vouchers" section: the heading with the count, one row per draft,
// and the warning shown when a helper name is still missing.
@Composable
private fun selectionSection(
    helperRequired: Boolean,
    drafts: MutableState<List<BonRedemptionDraft>>,
    activeTypes: List<BonTypeModel>,
    focusManager: FocusManager,
) {
    // helperRequired is the page's hasIncompleteDraft, so the orange warning shows while any
    // required helper name is still empty.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading counts all drafts, including those whose type is no longer listed.
        Text(
            text = "Ausgewählte Bons (${drafts.value.size})",
            style = AppFont.subheadline.bold(),
            color = Color.label,
        )
        // Rows are keyed by draft id, so a removal does not shift a text field's state onto the
        // next row.
        drafts.value.forEach { draft ->
            key(draft.id) {
                draftRow(activeTypes, focusManager, drafts, draft)
            }
        }
        if (helperRequired) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("exclamationmark.circle", tint = Color.systemOrange, size = 12.dp)
                Text(
                    text = "Bitte den Namen des Helfers eingeben.",
                    style = AppFont.caption,
                    color = Color.systemOrange,
                )
            }
        }
    }
}

// ── from BonPaymentView.7 ──
@Composable
private fun confirmButton(
    hasSelection: Boolean,
    canConfirm: Boolean,
    quoteState: BonQuoteState,
    service: LoginWebSocketService,
    onConfirm: (List<BonRedemptionDraft>, BonQuote) -> Unit,
    drafts: MutableState<List<BonRedemptionDraft>?>,
    initialDrafts: MutableState<List<BonRedemptionDraft>>,
    pendingQuoteJob: MutableState<Job?>
) {
    // One interaction source feeds both the press effect and the click, so pressable reacts to the
    // same touches that trigger the action.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp)
            .padding(top = 8.dp),
    ) {
        // On wide screens (hasSelection carries lockLandscape) the label is title3 bold with 20 dp
        // padding; otherwise it is headline with 16 dp.
        val titleStyle = if (hasSelection) AppFont.title3.weight(FontWeight.Bold) else AppFont.headline
        // When confirming is not possible the background is grey and clickable is disabled, so
        // taps do nothing until canConfirm holds.
        Text(
            text = "Bon anrechnen",
            modifier = Modifier.fillMaxWidth()
                .pressable(interactionSource = interactionSource)
                .clip(RoundedCornerShape(14.dp))
                .background(if (canConfirm) Color.systemOrange else Color.systemGray)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = canConfirm,
                    role = Role.Button,
                    onClick = {
                        val quote = quoteState.quote
                        // Only confirm when the quote belongs to the current selection
                        if (canConfirm && quote != null &&
                            drafts.value == initialDrafts.value
                        ) {
                            // Past the re-check, the handler cancels the pending job and resets
                            // the shared quote state. Only then does the caller receive the live
                            // drafts and the quote read at the top of the handler, before the
                            // reset.
                            Haptics.medium()
                            // Cancelling here keeps a debounced job from sending a new request
                            // after the page has handed off.
                            pendingQuoteJob.value?.cancel()
                            service.resetBonQuoteState()
                            onConfirm(initialDrafts.value, quote)
                        }
                    },
                )
                .padding(vertical = if (hasSelection) 20.dp else 16.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = titleStyle,
        )
    }
}

/**
 * A single-line text field with a grey rounded border. The placeholder is a separate Text drawn
 * underneath while the value is empty, because BasicTextField draws no placeholder of its own.
 */
@Composable
private fun BonRoundedBorderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.systemBackground)
            .border(1.dp, Color.systemGray4, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 7.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                style = AppFont.body,
                color = Color.placeholderText,
            )
        }
        // Word capitalisation and no autocorrect suit personal names; the Done key runs onDone,
        // which draftRow uses to clear focus.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = AppFont.body.copy(color = Color.label),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(Color.accentColor),
        )
    }
}

/**
 * Lists a row for each type in the given order, or a note when the list is empty. index is passed
 * unchanged to every row as the total draft limit.
 */
@Composable
private fun typesSection(types: List<BonTypeModel>, state: MutableState<List<BonRedemptionDraft>>, index: Int, lines: List<BonPaymentLine>, amount: Double) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (types.isEmpty()) {
            Text(text = "F\u00fcr diesen Anlass sind keine Bons hinterlegt.", style = AppFont.footnote, color = Color.secondaryLabel)
        }
        for (type in types) {
            // Keyed by type id, so each row keeps its remembered interaction source when the order
            // changes, for example when a type becomes exhausted and moves to the end.
            key(type.id) {
                bonTypeRow(state, index, lines, amount, type)
            }
        }
    }
}

// Adds a new redemption draft for the given bon type when the row is enabled.
private fun onBonTypeRowClick(selected: Boolean, model: BonTypeModel, state: MutableState<List<BonRedemptionDraft>>) {
    // selected carries the row's canAdd result; when it is false a tap does nothing, not even
    // haptics.
    if (!selected) {
        return
    }
    Haptics.selection()
    // The type name is stored on the draft, so draftTitle and BonAppliedSummaryView still have a
    // name if the type list no longer contains it.
    setDrafts(state, state.value + BonRedemptionDraft(model.id, bonName = model.name))
}

// Setters for the payment view's state.
private fun setDrafts(data: MutableState<List<BonRedemptionDraft>>, value: List<BonRedemptionDraft>) {
    // The write point for draft lists from the rows; each new list is what the page compares
    // against quotedDrafts.
    data.value = value
}

private fun setDraftsAgain(data: MutableState<List<BonRedemptionDraft>>, value: List<BonRedemptionDraft>) {
    data.value = value
}

private fun setJob(data: MutableState<Job?>, value: Job?) {
    data.value = value
}

// Stops waiting only if still waiting: clears the mark-paid state and reports the reason.
private fun giveUpWaiting(waitingForTerminal: MutableState<Boolean>, service: LoginWebSocketService, onToast: (String) -> Unit, reason: String) {
    // The early return turns later calls into no-ops once the flag is false, so only the first
    // reason is reported and the mark-paid state is reset only once.
    if (!waitingForTerminal.value) return
    waitingForTerminal.value = false
    service.resetMarkPaidState()
    onToast(reason)
}

// Summary of the bons applied to a payment: the bon list, the covered amounts
// and the remaining amount to pay.
@Composable
fun BonAppliedSummaryView(
    bons: List<BonRedemptionDraft>,
    quote: BonQuote?,
    onRemove: (() -> Unit)? = null
) {
    // A tinted card. With a quote it lists the server's covered amounts and totals; without one it
    // lists the drafts and notes that the server computes the bon share later.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.systemOrange.copy(alpha = 0.08f))
            .padding(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                SymbolIcon(
                    name = "ticket.fill",
                    size = 15.dp,
                    tint = Color.systemOrange
                )
                Text(
                    "Bons",
                    style = bold(AppFont.subheadline),
                    color = Color.systemOrange
                )
            }
            Spacer(Modifier.weight(1f))
            // The remove control appears only when a handler is given.
            if (onRemove != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier
                        .pressable()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button
                        ) {
                            Haptics.light()
                            onRemove()
                        }
                ) {
                    SymbolIcon(
                        name = "minus.circle",
                        size = 12.dp,
                        tint = Color.systemRed
                    )
                    Text(
                        "Entfernen",
                        style = weight(AppFont.caption, FontWeight.SemiBold),
                        color = Color.systemRed
                    )
                }
            }
        }

        // With a quote, the quote's own bon entries are listed instead of the passed drafts, so
        // labels and amounts come from the quote.
        if (quote != null) {
            for (entry in quote.bons) {
                key(entry.id) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            entry.label,
                            style = AppFont.caption,
                            color = Color.label,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // Covered amounts are shown negative using fmt2; the totals below use
                        // fmtChf.
                        Text(
                            "−${fmt2(entry.coveredAmount)}",
                            style = monospacedDigit(weight(AppFont.caption, FontWeight.SemiBold)),
                            color = Color.label
                        )
                    }
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "Durch Bons gedeckt",
                    style = AppFont.caption,
                    color = Color.systemOrange
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "−${fmtChf(quote.bonAmount)}",
                    style = monospacedDigit(bold(AppFont.caption)),
                    color = Color.systemOrange
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "Rest zu zahlen",
                    style = AppFont.caption,
                    color = Color.label
                )
                Spacer(Modifier.weight(1f))
                Text(
                    fmtChf(quote.restAmount),
                    style = monospacedDigit(bold(AppFont.caption)),
                    color = Color.label
                )
            }
        } else {
            // Without a quote, the passed drafts are listed by their stored name, or by "Bon #id"
            // when no name was stored.
            for (draft in bons) {
                key(draft.id) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            draft.bonName ?: "Bon #${draft.bonId}",
                            style = AppFont.caption,
                            color = Color.label
                        )
                        // The helper name is shown in parentheses only when helperNameOrNil is
                        // non-null.
                        val name = draft.helperNameOrNil
                        if (name != null) {
                            Text(
                                "($name)",
                                style = AppFont.caption,
                                color = Color.secondaryLabel
                            )
                        }
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            Text(
                "Bon-Anteil wird beim Abschluss vom Server berechnet.",
                style = AppFont.caption2,
                color = Color.secondaryLabel
            )
        }
    }
}

// Bon badges for an order: the list of badges and a single badge with its icon and label.

@Composable
fun BonOrderBadges(bons: List<OrderBonInfo>, bonAmount: Double) {
    // With a bon list, each bon gets a badge with its label and covered amount; with an empty
    // list, a single badge covers bonAmount.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Amounts of 0.001 or less count as none, so an order with no bon list and a zero
        // bonAmount shows no badge.
        if (bons.isEmpty()) {
            // Without bon details, show a single badge for the total amount if there is one
            if (bonAmount > 0.001) BonOrderBadge("Bon −${fmt2(bonAmount)} CHF")
        } else {
            // Badges are keyed by list position.
            bons.forEachIndexed { index, bon ->
                key(index) {
                    BonOrderBadge("Bon: ${bon.label} −${fmt2(bon.coveredAmount)} CHF")
                }
            }
        }
    }
}

@Composable
private fun BonOrderBadge(text: String) {
    // A pill shape with a 50 % corner radius on light orange; the text is cut to one line.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(Color.systemOrange.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp)
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon("ticket.fill", size = 11.dp, tint = Color.systemOrange)
        Text(
            text,
            style = AppFont.caption.weight(FontWeight.SemiBold),
            color = Color.systemOrange,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Busy overlay that covers the screen while bons are being booked
// and offers an optional cancel action.
@Composable
fun BonBusyOverlay(text: String = "Bons werden verbucht …", onCancel: (() -> Unit)? = null) {
    BackHandler(enabled = false) { onCancel?.invoke() }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
        .pointerInput(Unit) {}, contentAlignment = Alignment.Center) {   // modal block
        // The centred dark card holds a spinner and the message, plus an "Abbrechen" pill when
        // onCancel is given.
        Column(Modifier.clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.7f))
            .padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
            Text(text, color = Color.White, style = AppFont.headline)
            if (onCancel != null) {
                val src = remember { MutableInteractionSource() }
                Text("Abbrechen", color = Color.White, style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    modifier = Modifier.padding(top = 4.dp).pressable().clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable(interactionSource = src, indication = null, role = Role.Button) {
                            // Haptic feedback fires before the callback runs.
                            Haptics.light(); onCancel()
                        }.padding(horizontal = 18.dp).padding(vertical = 9.dp))
            }
        }
    }
}

/**
 * Wraps the caller's content and handles the wait for a bon payment result. While
 * awaitingBonResult is true, it shows the busy overlay. The wait ends on the first of: a Succeeded
 * or Failed mark-paid state, 20 seconds without a reply, a connection state other than Connected,
 * or a cancel tap. Separately, while awaitingResumeQuote is true, it stores the next ready quote
 * into bonQuote. A non-null failureMessage shows an alert that clears it.
 */
@Composable
fun PaymentBonHandlers(
    service: LoginWebSocketService,
    awaitingBonResult: MutableState<Boolean>,
    awaitingResumeQuote: MutableState<Boolean>,
    bonQuote: MutableState<BonQuote?>,
    failureMessage: MutableState<String?>,
    onSucceeded: () -> Unit,
    onFailed: (message: String, code: String?) -> Unit,
    onNoReply: (String) -> Unit,
    content: @Composable () -> Unit
) {
    // A local function that shadows the top-level giveUpWaiting. The flag check lets the timeout,
    // the cancel button and a disconnect report at most once per wait; the mark-paid state is
    // reset before onNoReply is called.
    fun giveUpWaiting(message: String) {
        if (awaitingBonResult.value) {
            awaitingBonResult.value = false
            service.resetMarkPaidState()
            onNoReply(message)
        }
    }

    Box {
        // Content is drawn first, so the overlay box layers above it.
        content()
        // Overlay covering the content while the bon result is pending.
        if (awaitingBonResult.value) {
            // matchParentSize sizes the overlay to the content's box, and zIndex 95 draws it above
            // the other children of this Box.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .zIndex(95f)
            ) {
                // Tapping "Abbrechen" gives up with the same message as the timeout.
                BonBusyOverlay {
                    giveUpWaiting("Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.")
                }
            }
        }
    }

    // Results are ignored unless a wait is active, so a state arriving after a timeout or cancel
    // calls neither onSucceeded nor onFailed.
    OnChange(service.markPaidState) { state ->
        if (!awaitingBonResult.value) return@OnChange
        when (state) {
            is MarkPaidState.Succeeded -> {
                // The flag is cleared before the callback, so the overlay goes away and the
                // timeout effect keyed on the flag is restarted and returns early.
                awaitingBonResult.value = false
                onSucceeded()
            }
            is MarkPaidState.Failed -> {
                awaitingBonResult.value = false
                // The failure code is read from the service at this moment and may be null.
                onFailed(state.message, service.markPaidFailureCode)
            }
            else -> {}
        }
    }

    // Keyed on the flag: turning it on starts a 20 000 ms timer, and turning it off restarts the
    // effect, which cancels the running delay. A result that arrives in time therefore means the
    // timeout never fires.
    LaunchedEffect(awaitingBonResult.value) {
        if (!awaitingBonResult.value) return@LaunchedEffect
        // 20 000 ms matches the 20 seconds of bonMarkPaidTimeoutNanoseconds, but the two values
        // are separate literals, so changing one leaves the other unchanged.
        delay(20_000)
        if (!isActive) return@LaunchedEffect
        giveUpWaiting("Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.")
    }

    OnChange(service.connectionState) { state ->
        if (!awaitingBonResult.value) return@OnChange
        // Any state other than Connected ends the wait with a message that sends the user to the
        // orders to check the payment.
        if (state != LoginWebSocketService.ConnectionState.Connected) {
            giveUpWaiting("Verbindung unterbrochen. Keine Rückmeldung vom Server. Bitte in den Bestellungen prüfen, ob die Zahlung angekommen ist; sonst erneut abschliessen.")
        }
    }

    // Separate from the mark-paid wait. Gated on awaitingResumeQuote, it takes the next Ready or
    // Failed quote state once and resets the shared quote state after either.
    OnChange(service.bonQuoteState) { state ->
        if (!awaitingResumeQuote.value) return@OnChange
        when (state) {
            is BonQuoteState.Ready -> {
                awaitingResumeQuote.value = false
                // The quote is copied into the caller's state before resetBonQuoteState runs, so
                // the caller keeps it after the reset.
                bonQuote.value = state.quote
                service.resetBonQuoteState()
            }
            is BonQuoteState.Failed -> {
                awaitingResumeQuote.value = false
                // A failed quote shows no message; the quote is simply left unset.
                service.resetBonQuoteState()
            }
            else -> {}
        }
    }

    // The alert is visible exactly while failureMessage is non-null; both OK and dismiss set it
    // back to null.
    AppAlertDialog(
        visible = failureMessage.value != null,
        title = "Bon nicht eingelöst",
        message = failureMessage.value.orEmpty(),
        buttons = listOf(
            AlertButton("OK", AlertButton.Role.Cancel) { failureMessage.value = null }
        ),
        onDismiss = { failureMessage.value = null }
    )
}

// Shows the quote preview for the current quote state: nothing while idle, a spinner while
// loading, the error message on failure and the quote itself once it is ready.
@Composable
internal fun previewSection(state: BonQuoteState) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading is always shown; in the Idle state it is the only content.
        Text("Vorschau", color = Color.label, style = AppFont.subheadline.bold())
        when (state) {
            is BonQuoteState.Idle -> {}
            is BonQuoteState.Loading -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.systemGray,
                        strokeWidth = 2.dp
                    )
                    Text("Deckung wird berechnet \u2026", color = Color.secondaryLabel, style = AppFont.footnote)
                }
            }
            is BonQuoteState.Failed -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SymbolIcon("exclamationmark.triangle.fill", size = 13.dp, tint = Color.systemRed)
                    Text(state.message, color = Color.systemRed, style = AppFont.footnote)
                }
            }
            is BonQuoteState.Ready -> BonQuotePreviewView(state.quote)
        }
    }
}

/// Zeigt den Bon-Anteil und den verbleibenden Rest.
@Composable
fun BonQuotePreviewView(quote: BonQuote) {
    // One card per bon in the quote, followed by a divider and three totals: the lines' total, the
    // bon-covered amount shown negative, and the rest to pay in the largest type. A green note
    // follows when the quote reports full coverage.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Pro belegtem Bon eine Zeile mit den konkret gedeckten Positionen.
        for (bon in quote.bons) {
            // Cards are keyed by the quote's bon id; the item rows inside them are keyed by
            // position.
            key(bon.id) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.secondarySystemBackground)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            bon.label,
                            style = AppFont.subheadline.weight(FontWeight.SemiBold),
                            color = Color.label,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            "−${fmt2(bon.coveredAmount)}",
                            style = AppFont.subheadline.weight(FontWeight.SemiBold)
                                .monospacedDigit(),
                            color = Color.systemOrange
                        )
                    }
                    for ((i, item) in bon.coveredItems.withIndex()) {
                        key(i) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // A fixed 34 dp quantity column keeps the names aligned across
                                // rows such as "2×" and "12×".
                                Text(
                                    "${item.quantity}×",
                                    style = AppFont.caption.monospacedDigit(),
                                    color = Color.secondaryLabel,
                                    textAlign = TextAlign.Start,
                                    modifier = Modifier.width(34.dp)
                                )
                                Row(
                                    modifier = Modifier.weight(1f),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // weight with fill = false lets the name take only the width
                                    // it needs, up to the space left. The kind pill then sits
                                    // right after the name, and a long name is ellipsized instead
                                    // of pushing the pill out.
                                    Text(
                                        item.name,
                                        style = AppFont.caption,
                                        color = Color.secondaryLabel,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier
                                            .weight(1f, fill = false)
                                    )
                                    // The pill background takes 12 % of the label colour's own
                                    // alpha; an alpha of 0.6, for example, gives 0.072.
                                    Text(
                                        item.kindLabel,
                                        style = AppFont.caption2,
                                        color = Color.secondaryLabel,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(50))
                                            .background(
                                                Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.12f)
                                            )
                                            .padding(horizontal = 6.dp)
                                            .padding(vertical = 2.dp)
                                    )
                                }
                                Text(
                                    fmt2(item.amount),
                                    style = AppFont.caption.monospacedDigit(),
                                    color = Color.secondaryLabel
                                )
                            }
                        }
                    }
                    // A bon that covers nothing still gets its card, with this note in place of
                    // item rows.
                    if (bon.coveredItems.isEmpty()) {
                        Text(
                            "Deckt keine Position.",
                            style = AppFont.caption,
                            color = Color.secondaryLabel
                        )
                    }
                    // Shown only when the quote gives a remaining count for this bon.
                    bon.remaining?.let { rem ->
                        Text(
                            "Danach noch $rem verfügbar",
                            style = AppFont.caption2,
                            color = Color.secondaryLabel
                        )
                    }
                }
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Positionen",
                style = AppFont.subheadline,
                color = Color.label
            )
            Spacer(Modifier.weight(1f))
            // The first total is the quote's total, not the page's own sum of the lines.
            Text(
                fmtChf(quote.total),
                style = AppFont.subheadline.monospacedDigit(),
                color = Color.label
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Durch Bons gedeckt",
                style = AppFont.subheadline,
                color = Color.systemOrange
            )
            Spacer(Modifier.weight(1f))
            Text(
                "−${fmtChf(quote.bonAmount)}",
                style = AppFont.subheadline.monospacedDigit(),
                color = Color.systemOrange
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Rest zu zahlen",
                style = AppFont.title3.bold(),
                color = Color.label
            )
            Spacer(Modifier.weight(1f))
            Text(
                fmtChf(quote.restAmount),
                style = AppFont.title2.bold().monospacedDigit(),
                color = Color.label
            )
        }

        // Relies on the quote's own isFullyCovered flag instead of checking restAmount here.
        if (quote.isFullyCovered) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SymbolIcon("checkmark.seal.fill", size = 13.dp, tint = Color.systemGreen)
                Text(
                    "Der Bon deckt den ganzen Betrag.",
                    style = AppFont.footnote,
                    color = Color.systemGreen
                )
            }
        }
    }
}

/** Row of the checkout total section: a caption with a CHF amount on the right. */
@Composable
private fun bonTotalRow(title: String, amount: Double) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    // The title sits on the left and the weighted spacer pushes the amount to the right edge.
    Text(title, color = Color.label, style = AppFont.subheadline)
    Spacer(Modifier.weight(1f))
    Text(fmtChf(amount), color = Color.label, style = AppFont.subheadline.monospacedDigit())
}

/** Amount covered by bons, shown as a negative value. */
@Composable
private fun bonCoveredRow(quote: BonQuote) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text("Durch Bons gedeckt", color = Color.systemOrange, style = AppFont.subheadline)
    Spacer(Modifier.weight(1f))
    // The minus sign is prepended as text, and fmtChf formats bonAmount as given.
    Text("−" + fmtChf(quote.bonAmount), color = Color.systemOrange, style = AppFont.subheadline.weight(FontWeight.SemiBold).monospacedDigit())
}

/** Remaining amount to pay; a given override takes precedence over the quote's rest amount. */
@Composable
private fun restToPayRow(displayedPickup: Double?, quote: BonQuote) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text("Rest zu zahlen", color = Color.label, style = AppFont.title3.bold())
    Spacer(Modifier.weight(1f))
    // A displayedPickup of 12.5 is shown even when the quote's restAmount differs; a null falls
    // back to restAmount.
    Text(fmtChf(displayedPickup ?: quote.restAmount), color = Color.label, style = AppFont.title2.bold().monospacedDigit())
}
