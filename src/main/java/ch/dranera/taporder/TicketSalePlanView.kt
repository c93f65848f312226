/*
 * Runs a point-of-sale seat-plan screen for one session: it shows the service's seat map, lets the
 * operator tap chairs, keeps server-side holds in line with the selection and passes the final
 * selections and total to a checkout callback. All screen state lives in remembered Compose state
 * inside TicketSalePlanView. A tap goes through toggle, which edits selected and variantByKey and
 * then calls syncHold to ask the service to hold the whole set, dropping any rejected seats.
 * proceed re-holds the set and calls onProceed only when every wanted seat is held or holds are
 * unsupported. Lifecycle effects load the plan and start polling for each sessionRef, evict seats
 * sold elsewhere, and stop polling and release holds on close or disposal. planBackdropBlur blurs
 * the plan only behind the floating controls, whose bounds are reported through
 * onGloballyPositioned callbacks.
 */
package ch.dranera.taporder

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.ultraThinMaterial
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.GlassCircleButton
import ch.dranera.taporder.core.AppConfirmationDialog
import ch.dranera.taporder.core.SecureScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sitzplan-Kasse — nur für Events mit Sitzplan.
 *
 *   - Hold-basiert: gewählte Plätze werden über den Service reserviert; Polling hält den Sitzplan aktuell.
 *   - Element-Touch via [EventRoomPlanCanvasView].
 *   - Sauberer Abbruch: Verlassen beendet das Polling und gibt Holds frei.
 *   - Sticky Bottom-Bar: Anzahl/Summe, Weiter.
 *   - Drei Zustände: frei, gewählt, belegt.
 */

// MARK: – Root

@Composable
fun TicketSalePlanView(
    service: TicketWebSocketService,
    sessionRef: String,
    onClose: () -> Unit,
    onProceed: (List<SaleSelection>, Double) -> Unit
) {
    // Chair keys chosen by the operator. The set is always replaced with a new one rather than
    // changed in place, so Compose sees each change, and it is the exact set that syncHold and
    // proceed ask the service to hold.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    SecureScreen()
    // Chosen variant per chair key. Entries are removed whenever their key leaves selected, and a
    // key can be selected without an entry when its sector has no variants.
    var variantByKey by remember { mutableStateOf<Map<String, SaleVariant>>(emptyMap()) }
    // Seat waiting for a variant choice; while it is non-null the variant dialog below is visible
    // and the seat is not yet selected.
    var pendingVariantSeat by remember { mutableStateOf<String?>(null) }
    // Bounds of the summary bar and back button in root coordinates, written by positioning
    // callbacks and read by the blur modifier at draw time.
    var summaryBarRegion by remember { mutableStateOf<GlassRegion?>(null) }
    var backButtonRegion by remember { mutableStateOf<GlassRegion?>(null) }
    // Read from the service on every recomposition and null until a plan has loaded; the lambdas
    // below capture this composition's value.
    val saleSeatmap: SaleSeatmap? = service.saleSeatmap
    val scope = rememberCoroutineScope()
    // True while proceed waits for the hold result. It blocks toggles, a second proceed and the
    // sold-seat eviction effect.
    var reserving by remember { mutableStateOf(false) }
    var hintText by remember { mutableStateOf<String?>(null) }
    // Bumped by every showHint so the three-second timer effect restarts even when the same text
    // is shown twice in a row.
    var hintNonce by remember { mutableStateOf(0) }
    // Seats already named in the current hint, so a polling refresh that evicts them again does
    // not repeat the haptic and message.
    var recentlyHinted by remember { mutableStateOf<Set<String>>(emptySet()) }

    // A chosen variant's price wins over the seat's own price, and an unknown key counts as 0.0.
    // For example, a 40.0 seat with a 25.0 variant adds 25.0 to the total.
    fun priceFor(key: String): Double =
        variantByKey[key]?.price ?: (saleSeatmap?.seatByKey?.get(key)?.price ?: 0.0)

    val total = selected.sumOf { priceFor(it) }

    // Builds the checkout payload from the service's current seat map rather than the captured
    // one, so a later call sees the newest poll. It returns an empty list when no map is loaded.
    fun currentSelections(): List<SaleSelection> {
        val seatmap = service.saleSeatmap ?: return emptyList()
        val plan = seatmap.roomPlan
        return selected.map { key ->
            val v = variantByKey[key]
            val seat = seatmap.seatByKey[key]
            // roomPlan-Element liefert Tischnummer und Sitzindex als Fallback.
            val element = plan?.elements?.firstOrNull { it.type == "chair" && it.chairKey == key }
            val tableFromElement = element?.tableNumber?.trim().orEmpty()
            // The seat's table number wins, and the room-plan element's table number is only the
            // fallback.
            val tableNumber = (seat?.tableNumber ?: tableFromElement).trim()
            var seatNumber = seat?.seatNumber?.trim().orEmpty()
            // The seat index at the table is used only when the table number came from, or
            // matches, this element, so number and table always agree. Example: seat table null,
            // element table "7" and index 3 give table "7", seat "3". Seat table "5" against
            // element table "7" leaves the seat number empty.
            if (seatNumber.isEmpty()) {
                seatNumber = if (tableNumber == tableFromElement && element != null) {
                    plan?.seatIndexAtTable(element)?.toString().orEmpty()
                } else {
                    ""
                }
            }
            // Price follows the same variant-then-seat rule as priceFor. Sector prefers the
            // variant name over the seat's sector, while seatSector and variantName keep both raw
            // values.
            SaleSelection(
                chairKey = key,
                variantId = v?.variantId ?: "",
                price = v?.price ?: (seat?.price ?: 0.0),
                sector = v?.name ?: (seat?.sector ?: ""),
                tableNumber = tableNumber,
                seatNumber = seatNumber,
                seatLabel = element?.customLabel?.trim().orEmpty(),
                seatSector = seat?.sector.orEmpty(),
                variantName = v?.name.orEmpty(),
                fallbackLabel = seat?.seatLabel?.trim().orEmpty()
            )
        }
    }

    // Formats a price with the seat map's currency, or CHF when there is none.
    fun priceText(value: Double): String {
        val currency = saleSeatmap?.currency ?: "CHF"
        // Whole amounts drop the decimals and others go through fmt2. For example, 40.0 gives "CHF
        // 40" while 12.5 is formatted by fmt2.
        return if (kotlin.math.round(value) == value) {
            "$currency ${value.toInt()}"
        } else {
            "$currency ${fmt2(value)}"
        }
    }

    /** Deutscher Hinweistext für abgelehnte Plätze. */
    fun unavailableText(rejected: List<SaleHoldRejection>): String {
        // A single rejection is named by its label, and only reason "sold" gets the sold wording,
        // so any other reason reads as reserved elsewhere. Two or more rejections are reported by
        // count only.
        if (rejected.size == 1) {
            val r = rejected[0]
            return if (r.reason == "sold") {
                "Platz ${r.label} wurde soeben verkauft."
            } else {
                "Platz ${r.label} ist gerade nicht verfügbar " +
                    "(an einer anderen Kasse oder online reserviert)."
            }
        }
        return "${rejected.size} Plätze sind gerade nicht verfügbar " +
            "(an einer anderen Kasse oder online reserviert)."
    }

    /** Lokaler Reject-Fallback-Text: Element-customLabel oder tableNumber-seatIndex. */
    fun localSeatLabel(key: String): String {
        // Each missing piece falls back to the raw chair key. Example: no custom label, table "7",
        // index 3 gives "7-3".
        val seatmap = saleSeatmap ?: return key
        val plan = seatmap.roomPlan ?: return key
        val el = plan.elements.firstOrNull { it.type == "chair" && it.chairKey == key } ?: return key
        val cl = el.customLabel?.trim().orEmpty()
        if (cl.isNotEmpty()) return cl
        val tn = el.tableNumber?.trim().orEmpty()
        val si = plan.seatIndexAtTable(el)
        if (tn.isNotEmpty() && si != null) return "$tn-$si"
        return key
    }

    /** Hinweis anzeigen (3 s) + betroffene Plätze merken, damit sie nicht erneut gemeldet werden. */
    fun showHint(text: String, hinted: Set<String> = emptySet()) {
        // Replaces the previous hinted set rather than adding to it, and the nonce bump restarts
        // the hide timer.
        hintText = text
        recentlyHinted = hinted
        hintNonce += 1
    }

    /** Verdrängte Holds aus der Auswahl entfernen, Haptik, Hinweis, frisch holen. */
    fun handleRejected(rejected: List<SaleHoldRejection>) {
        // Removes the rejected seats from both selection maps before showing the hint, then asks
        // the service to refresh seat status so the canvas reflects the other holder.
        if (rejected.isEmpty()) return
        val seats = rejected.map { it.seat }.toSet()
        selected = selected - seats
        variantByKey = variantByKey - seats
        Haptics.error()
        showHint(unavailableText(rejected), seats)
        service.refreshSaleSeatStatus(sessionRef)
    }

    /** Holds an den Live-Zustand angleichen. */
    fun syncHold() {
        // Captures the selection at call time and sends the whole set, not a delta. A superseded
        // result means a newer request has replaced this one, so its rejections are ignored.
        // Errors and unsupported results are also ignored here and are only handled in proceed.
        val want = selected
        scope.launch {
            val outcome = service.holdSaleSeats(want, sessionRef)
            if (outcome.superseded) return@launch
            handleRejected(outcome.rejected)
        }
    }

    /** Umschalten per Touch. Freier Platz -> wählen (Variantenpicker bei mehreren Varianten). */
    fun toggle(key: String) {
        // Taps are ignored while reserving and for keys missing from the seat map.
        if (reserving) return
        val seat = saleSeatmap?.seatByKey?.get(key) ?: return
        // Deselecting is always allowed, even for a seat that has since turned sold, and it
        // re-syncs holds to release it.
        if (selected.contains(key)) {
            selected = selected - key
            variantByKey = variantByKey - key
            Haptics.selection()
            syncHold()
            return
        }
        // A seat can be picked if it is sellable and either not sold or sold or held for this
        // session through mine.
        val isAvailable = seat.sellable && (!seat.sold || seat.mine)
        if (!isAvailable) return
        val variants = saleSeatmap?.variantsBySector?.get(seat.sectorId).orEmpty()
        // Two or more variants defer selection to the dialog. The seat is selected only when a
        // variant button is pressed.
        if (variants.size >= 2) {
            pendingVariantSeat = key
            return
        }
        // A single variant is assigned without asking. With zero variants the seat is selected
        // without an entry and priceFor uses the seat price.
        if (variants.size == 1) {
            selected = selected + key
            variantByKey = variantByKey + (key to variants[0])
            Haptics.selection()
            syncHold()
            return
        }
        selected = selected + key
        Haptics.selection()
        syncHold()
    }

    /** "Weiter": Holds sichern, danach weiter zum Checkout. */
    fun proceed() {
        if (reserving || selected.isEmpty()) return
        // Captured before the coroutine starts so the result can be checked against exactly what
        // was requested.
        val want = selected
        reserving = true
        scope.launch {
            val outcome = service.holdSaleSeats(want, sessionRef)
            // Cleared before the superseded check so the button re-enables on every outcome.
            reserving = false
            if (outcome.superseded) return@launch
            // Checks run in a fixed order: unsupported hosts proceed without holds, then an error
            // message, then rejections. Only a clean result reaches the held check below.
            when {
                outcome.unsupported -> {
                    // Host unterstützt keine Holds → ohne Reservierung weiter.
                    onProceed(currentSelections(), total)
                    return@launch
                }
                outcome.error != null -> {
                    showHint(outcome.error)
                    return@launch
                }
                outcome.rejected.isNotEmpty() -> {
                    handleRejected(outcome.rejected)
                    return@launch
                }
            }
            // Even without rejections, every requested seat must be in held. Example: want {A, B}
            // with held {A} shows the connection hint and stays on the plan.
            if (!outcome.held.containsAll(want)) {
                showHint(
                    "Plätze konnten nicht reserviert werden. Bitte Verbindung prüfen und erneut versuchen."
                )
                return@launch
            }
            // The total is recomputed from the current selection at completion instead of reusing
            // the total captured when proceed was called.
            onProceed(currentSelections(), selected.sumOf { priceFor(it) })
        }
    }

    // Leaves the screen by stopping polling, releasing holds and then calling onClose; the dispose
    // effect below performs the same two service calls.
    fun closeSalePlan() {
        service.stopSaleSeatmapPolling()
        service.releaseSaleHold()
        onClose()
    }
    // System back goes through the same close path as the on-screen back button.
    BackHandler { closeSalePlan() }

    // MARK: Body
    Box(modifier = Modifier.fillMaxSize().background(Color.systemBackground)) {
        // The plan is drawn only when both the seat map and its roomPlan exist. The loading flag
        // is consulted only otherwise, and anything else shows the error state.
        val seatmap = saleSeatmap
        val plan = seatmap?.roomPlan
        if (seatmap != null && plan != null) {
            // Sitzplan, hinter den schwebenden Bedienelementen weichgezeichnet.
            Box(Modifier.fillMaxSize().planBackdropBlur(regions = {
                listOfNotNull(summaryBarRegion, backButtonRegion)
            })) {
                // Sellable-free keys, sold keys and the local selection give the canvas its three
                // seat states, and every chair tap is routed to toggle.
                EventRoomPlanCanvasView(
                    plan,
                    null,
                    sellableChairKeys = seatmap.sellableFreeKeys,
                    soldChairKeys = seatmap.soldKeys,
                    selectedChairKeys = selected,
                    onChairTap = { key -> toggle(key) },
                    modifier = Modifier.fillMaxSize()
                )
            }
        } else if (service.saleSeatmapLoading) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color.systemGray,
                    strokeWidth = 3.dp
                )
                Text("Sitzplan wird geladen …", color = Color.secondaryLabel, style = AppFont.footnote)
            }
        } else {
            TicketSalePlanErrorState(
                service = service,
                sessionRef = sessionRef,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // Sticky Bottom-Bar über dem Planbereich.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The flexible spacer pushes the hint and bar to the bottom edge above the navigation
            // bar.
            Spacer(Modifier.weight(1f))
            // Hint and bar appear only when a room plan exists, so the loading and error states
            // have no checkout bar.
            if (saleSeatmap?.roomPlan != null) {
                hintText?.let { hint -> TicketSalePlanHint(hint) }
                TicketSalePlanSummaryBar(
                    selectedCount = selected.size,
                    totalText = priceText(total),
                    enabled = selected.isNotEmpty() && !reserving,
                    onProceed = { proceed() },
                    buttonTitle = if (reserving) "Reserviere …" else "Weiter",
                    onPositioned = { summaryBarRegion = GlassRegion(it, cornerRadius = 22.dp) }
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                GlassCircleButton(
                    systemName = "chevron.left",
                    onClick = { closeSalePlan() },
                    modifier = Modifier.onGloballyPositioned { coords ->
                        backButtonRegion = GlassRegion(coords.boundsInRoot(), cornerRadius = 23.dp)
                    }
                )
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.weight(1f))
        }
    }

    // Variantenauswahl (nur wenn ein Sektor mehrere Varianten hat).
    val pendingSeat = pendingVariantSeat
    // Rebuilt on every recomposition from the pending seat's sector variants, and empty when
    // nothing is pending or the seat is missing from the map.
    val variantButtons: List<AlertButton> =
        if (pendingSeat == null || saleSeatmap == null) {
            emptyList()
        } else {
            val seat = saleSeatmap.seatByKey[pendingSeat]
            if (seat == null) {
                emptyList()
            } else {
                val variants = saleSeatmap.variantsBySector[seat.sectorId].orEmpty()
                // Each choice selects the pending seat with that variant, closes the dialog and
                // re-syncs holds in one step.
                val choices = variants.map { v ->
                    AlertButton(
                        title = "${v.name} · ${priceText(v.price)}",
                        onClick = {
                            selected = selected + pendingSeat
                            variantByKey = variantByKey + (pendingSeat to v)
                            Haptics.selection()
                            pendingVariantSeat = null
                            syncHold()
                        }
                    )
                }
                choices + AlertButton(
                    title = "Abbrechen",
                    role = AlertButton.Role.Cancel,
                    onClick = { pendingVariantSeat = null }
                )
            }
        }
    // Dismissing the dialog only clears the pending seat and leaves the selection unchanged.
    AppConfirmationDialog(
        visible = pendingSeat != null,
        title = "Variante wählen",
        buttons = variantButtons,
        onDismiss = { pendingVariantSeat = null }
    )

    // MARK: Lifecycle
    var shownSessionRef by remember { mutableStateOf<String?>(null) }
    var didAppear by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever sessionRef changes. On a switch it releases the
    // old holds and clears all selection state before loading and polling the new session.
    LaunchedEffect(sessionRef) {
        if (didAppear && shownSessionRef != sessionRef) {
            service.releaseSaleHold()
            selected = emptySet(); variantByKey = emptyMap(); pendingVariantSeat = null
        }
        didAppear = true
        shownSessionRef = sessionRef
        service.loadSaleSeatmap(sessionRef)
        service.startSaleSeatmapPolling(sessionRef)
    }
    // Keyed on Unit, so it runs only when the screen leaves composition and ends polling and holds
    // even if closeSalePlan was never called.
    DisposableEffect(Unit) { onDispose { service.stopSaleSeatmapPolling(); service.releaseSaleHold() } }

    // Verkaufte Plätze aus der Auswahl entfernen, sobald ein neuer Sitzplan-Stand eintrifft.
    // Nicht während des Reservierens.
    LaunchedEffect(saleSeatmap) {
        // Reruns whenever the service publishes a seat map that is not equal to the previous one,
        // which is typically after a poll.
        val seatmap = saleSeatmap ?: return@LaunchedEffect
        // Skipped while reserving so the hold outcome in proceed decides what happens to those
        // seats.
        if (reserving) return@LaunchedEffect
        // Belegte Plätze sofort entfernen, aber nicht bei jedem Polling-Pulse erneut hinweisen.
        val evictedSold = selected.filter { key ->
            val seat = seatmap.seatByKey[key]
            seat != null && seat.sold && !seat.mine
        }
        if (evictedSold.isEmpty()) return@LaunchedEffect
        val evicted = evictedSold.toSet()
        selected = selected - evicted
        variantByKey = variantByKey - evicted
        // Eviction always happens, but the haptic and message are limited to seats not already in
        // the current hint.
        val fresh = evictedSold.filter { !recentlyHinted.contains(it) }
        if (fresh.isNotEmpty()) {
            Haptics.error()
            val rejected = fresh.map { key ->
                val seat = seatmap.seatByKey[key]
                // A seat flagged held is reported as "held", so unavailableText shows the reserved
                // wording instead of the sold wording.
                val reason = if (seat != null && seat.held) "held" else "sold"
                SaleHoldRejection(seat = key, label = localSeatLabel(key), reason = reason)
            }
            // All evicted seats, not only the fresh ones, become the hinted set.
            showHint(unavailableText(rejected), evicted)
        }
        // Reached only when something was evicted, so server holds shrink to match the reduced
        // selection.
        syncHold()
    }

    // Keyed on the nonce, so a new hint cancels the pending delay and starts a fresh three seconds
    // before the text and hinted set are cleared.
    LaunchedEffect(hintNonce) {
        if (hintText == null) return@LaunchedEffect
        delay(3000)
        hintText = null
        recentlyHinted = emptySet()
    }
}

// MARK: – Subviews

/** Reject-/Fehlerbanner über der Summary-Bar. */
@Composable
fun TicketSalePlanHint(text: String) {
    // Full-width red banner with inset padding, placed by the caller directly above the summary
    // bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0.85f, 0.25f, 0.22f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(
            text,
            color = Color.White,
            style = weight(AppFont.subheadline, FontWeight.SemiBold)
        )
    }
}

/**
 * Blurs the content only inside the given regions (behind the floating controls).
 * Below API 31 the modifier is returned unchanged.
 */
@Composable
fun Modifier.planBackdropBlur(
    regions: () -> List<GlassRegion>,
    radius: Dp = 18.dp
): Modifier {
    // BlurEffect needs the platform RenderEffect, which exists from API 31. Older devices get the
    // plain modifier with no blur.
    if (Build.VERSION.SDK_INT < 31) {
        return this
    }

    // The layer holding the blurred copy, and this content's root offset used to move the region
    // bounds into local coordinates.
    val graphicsLayer = rememberGraphicsLayer()
    var originInRoot by remember { mutableStateOf(Offset.Zero) }

    return this
        .onGloballyPositioned { coordinates ->
            // Region bounds are in root space; the clip path is translated back by this content origin.
            originInRoot = coordinates.positionInRoot()
        }
        .drawWithContent {
            drawContent()
            // Regions are read lazily inside the draw block. With no regions, only the normal
            // content is drawn.
            val liveRegions = regions()
            if (liveRegions.isEmpty()) return@drawWithContent

            val radiusPx = radius.toPx()
            // The blur effect is created on the first draw that has regions and is reused after
            // that.
            if (graphicsLayer.renderEffect == null) {
                graphicsLayer.renderEffect = BlurEffect(radiusPx, radiusPx, TileMode.Clamp)
            }

            // Record the unclipped content into the blurred layer; clipping applies only to the final draw.
            graphicsLayer.record { this@drawWithContent.drawContent() }

            val clipPath = Path().apply {
                liveRegions.forEach { region ->
                    val rect = region.boundsInRoot.translate(-originInRoot.x, -originInRoot.y)
                    val localRadius = region.cornerRadius.toPx()
                    addRoundRect(
                        RoundRect(
                            rect = rect,
                            cornerRadius = CornerRadius(localRadius, localRadius)
                        )
                    )
                }
            }

            // Draw the blurred layer clipped to the regions, then restore canvas and size.
            val drawContext = this.drawContext
            val originalSize = drawContext.size
            // Save and restore keep the region clip from affecting later drawing, and the draw
            // size is reset to its value before the layer was drawn.
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(clipPath, ClipOp.Intersect)
                drawLayer(graphicsLayer)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = originalSize
            }
        }
}

/**
 * Floating checkout card with a legend, seat count, total and a proceed pill. Its bounds are
 * reported after the outer padding but before the clip, which matches the rounded area that the
 * blur region covers.
 */
@Composable
fun TicketSalePlanSummaryBar(
    selectedCount: Int,
    totalText: String,
    enabled: Boolean,
    onProceed: () -> Unit,
    buttonTitle: String = "Weiter",
    onPositioned: ((Rect) -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp)
            .onGloballyPositioned { coordinates ->
                onPositioned?.invoke(coordinates.boundsInRoot())
            }
            .clip(RoundedCornerShape(22.dp))
            .background(Color.ultraThinMaterial)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Legende: frei / gewählt / belegt.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TicketSalePlanLegendDot(Color(0.9f, 0.9f, 0.9f), "frei")
            TicketSalePlanLegendDot(Color(0.13f, 0.77f, 0.37f), "gewählt")
            TicketSalePlanLegendDot(Color(0.87f, 0.52f, 0.52f), "belegt")
            Spacer(Modifier.weight(1f))
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Zero seats gives "Keine Plätze gewählt", one gives "1 Platz" and more gives, for
                // example, "3 Plätze".
                Text(
                    if (selectedCount == 0) "Keine Plätze gewählt"
                    else "$selectedCount ${if (selectedCount == 1) "Platz" else "Plätze"}",
                    style = weight(AppFont.subheadline, FontWeight.SemiBold)
                )
                Text(totalText, style = weight(AppFont.title2, FontWeight.ExtraBold))
            }
            Spacer(Modifier.weight(1f))
            // A clickable box with no ripple indication stands in for a button. When disabled it
            // uses half of secondaryLabel's alpha and ignores clicks.
            val pillInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .alignByBaseline()
                    .clip(CircleShape)
                    .background(
                        if (enabled) Color.accentColor
                        else Color.secondaryLabel.copy(alpha = 0.5f * Color.secondaryLabel.alpha)
                    )
                    .clickable(
                        interactionSource = pillInteraction,
                        indication = null,
                        enabled = enabled,
                        onClick = onProceed
                    )
                    .padding(horizontal = 22.dp, vertical = 12.dp)
            ) {
                Text(
                    buttonTitle,
                    color = Color.White,
                    style = weight(AppFont.headline, FontWeight.Bold)
                )
            }
        }
    }
}

/**
 * Legend entry: a 14.dp rounded swatch with a faint border, followed by its label.
 */
@Composable
fun TicketSalePlanLegendDot(color: Color, label: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color)
                .border(0.7.dp, Color.label.copy(alpha = 0.2f), RoundedCornerShape(3.dp))
        )
        Text(label, color = Color.secondaryLabel, style = AppFont.caption)
    }
}

/**
 * Shows the service's error text or a no-plan message. Retry calls loadSaleSeatmap for the same
 * session and does nothing else.
 */
@Composable
fun TicketSalePlanErrorState(
    service: TicketWebSocketService,
    sessionRef: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SymbolIcon("chair", size = 44.dp, tint = Color.secondaryLabel)
        Text(
            service.saleSeatmapError ?: "Für diese Aufführung ist kein Sitzplan verfügbar.",
            color = Color.secondaryLabel,
            textAlign = TextAlign.Center,
            style = AppFont.headline
        )
        Button(
            onClick = { service.loadSaleSeatmap(sessionRef) },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.accentColor,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp)
        ) { Text("Erneut versuchen") }
    }
}
