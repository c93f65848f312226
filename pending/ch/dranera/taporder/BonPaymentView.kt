package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemOrange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Timeout for the mark-paid round-trip of a Bon payment (20 seconds). */
internal const val bonMarkPaidTimeoutNanoseconds = 20_000_000_000L

/**
 * Parses an optional `#RRGGBB` string into an opaque colour. A missing, blank
 * or malformed value, or one that parses negative, falls back to system orange.
 */
fun bonTintColor(hex: String?): Color {
    val trimmed = hex?.trim() ?: return Color.systemOrange
    if (trimmed.isEmpty()) return Color.systemOrange
    val digits = if (trimmed.startsWith("#")) trimmed.substring(1) else trimmed
    // Only the six-digit form is accepted, so shorthand like "#FFF" or an eight-digit value with
    // alpha falls back.
    if (digits.length != 6) return Color.systemOrange
    // A single leading sign is left to the parser below; only the rest has to
    // be hex digits.
    val unsigned = if (digits.startsWith("+") || digits.startsWith("-")) digits.substring(1) else digits
    if (unsigned.isEmpty()) return Color.systemOrange
    if (!unsigned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return Color.systemOrange
    // Parses digits with any sign still on, so "-00000" parses as 0 (black) and "+12345" as
    // 0x012345, while a sign leaves only five hex digits.
    val value = digits.toLongOrNull(16) ?: return Color.systemOrange
    // A negative parse such as "-FFFFF" falls back instead of being masked into a colour.
    if (value < 0L) return Color.systemOrange
    // Alpha is left at the default of fully opaque. For example, "#FF8000" gives red 1.0, green
    // 128/255 ≈ 0.502 and blue 0.0.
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
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()

    // Used to dismiss the keyboard of the helper-name fields.
    val focusManager = LocalFocusManager.current
    // A width of 600 dp or more sets lockLandscape for the confirm footer.
    val lockLandscape = LocalConfiguration.current.screenWidthDp >= 600

    val drafts = remember { mutableStateOf<List<BonRedemptionDraft>>(emptyList()) }
    val quoteTask = remember { mutableStateOf<Job?>(null) }
    val quotedDrafts = remember { mutableStateOf<List<BonRedemptionDraft>?>(null) }
    var didAppear by remember { mutableStateOf(false) }

    val bonTypes = service.eventSettings?.bons.orEmpty()
    // Each group keeps its order from the settings. With no event settings both groups are empty
    // and the grid has no types.
    val availableTypes = bonTypes.filter { !it.isExhausted } + bonTypes.filter { it.isExhausted }
    val bonQuote = service.bonQuoteState
    // For example, lines of 2 × 3 and 1 × 5 give 11.
    val amountToPay = lines.sumOf { it.quantity * it.unitPrice }

    // A required helper name still missing, or the quote not yet current for
    // what is in the grid → the primary action stays disabled.
    val hasIncompleteDraft = drafts.value.any {
        bonType(availableTypes, it.bonId)?.requiresHelperName == true && it.helperNameOrNil == null
    }
    // This compares list contents, so a quote for an earlier draft list never enables confirm,
    // even while bonQuote.quote is non-null.
    val isQuoteCurrent = bonQuote.quote != null && quotedDrafts.value == drafts.value
    val canConfirm = drafts.value.isNotEmpty() && !hasIncompleteDraft && isQuoteCurrent
    val cancelAction: () -> Unit = { cancel(service, onCancel, quoteTask) }

    // System back cancels like the header's close button.
    BackHandler(onBack = cancelAction)
    HoldsBackAlerts()

    // Seed the drafts from the caller once, then quote right away.
    LaunchedEffect(Unit) {
        // didAppear is remembered, so the caller's drafts are seeded only once and later edits are
        // never overwritten by initialRedemptions.
        if (!didAppear) {
            didAppear = true
            drafts.value = initialRedemptions
            scheduleQuote(service, scope, quoteTask, drafts, quotedDrafts, lines, orderId, immediate = true)
        }
    }
    // Every change to the drafts invalidates the current quote and re-quotes.
    OnChange(drafts.value) {
        // The quote is cleared before rescheduling so that confirm stays disabled through the 400
        // ms debounce.
        quotedDrafts.value = null
        scheduleQuote(service, scope, quoteTask, drafts, quotedDrafts, lines, orderId, immediate = false)
    }

    val scrollState = rememberScrollState()
    // Dismiss the keyboard as soon as the scrolling list actually moves.
    LaunchedEffect(scrollState.isScrollInProgress) {
        if (scrollState.isScrollInProgress) focusManager.clearFocus()
    }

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
            PaymentPageHeader("Bon / Helferbon", onCancelAction = cancelAction)
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                amountHeader(amountToPay, orderId, lines)
                typesSection(availableTypes, drafts, 10, lines, amountToPay)
                if (drafts.value.isNotEmpty()) {
                    selectionSection(hasIncompleteDraft, drafts, availableTypes, focusManager)
                    previewSection(bonQuote)
                }
            }
        }

        confirmButton(
            lockLandscape = lockLandscape,
            canConfirm = canConfirm,
            bonQuote = bonQuote,
            service = service,
            onConfirm = onConfirm,
            quotedDrafts = quotedDrafts,
            currentDrafts = drafts,
            quoteTask = quoteTask,
        )
    }
}

// ── Quote scheduling ──────────────────────────────────────────────

/** Cancels any pending quote and requests a new one for the current drafts;
 *  [immediate] skips the debounce. */
private fun scheduleQuote(
    service: LoginWebSocketService,
    scope: CoroutineScope,
    quoteTask: MutableState<Job?>,
    drafts: MutableState<List<BonRedemptionDraft>>,
    quotedDrafts: MutableState<List<BonRedemptionDraft>?>,
    lines: List<BonPaymentLine>,
    orderId: Int,
    immediate: Boolean,
) {
    // Only the newest job may record quotedDrafts, so edits made within the debounce window
    // collapse into a single request.
    quoteTask.value?.cancel()
    quoteTask.value = scope.launch {
        if (!immediate) delay(400)
        // A job cancelled before it reaches this point sends no request.
        if (!isActive) return@launch
        // The drafts are read when the job runs, not when it was scheduled, so the latest list is
        // the one quoted.
        val scheduledDrafts = drafts.value
        service.requestBonQuote(scheduledDrafts, lines, orderId)
        // The quoted list is recorded only after the request call returns, and it is the exact
        // list that was sent. This is what makes isQuoteCurrent false for any later edit.
        quotedDrafts.value = scheduledDrafts
    }
}
