/*
 * Draws an event room plan on a canvas and turns touches into camera moves and table or chair
 * taps. The composable copies its parameters into a remembered EventRoomPlanCanvasModel on each
 * recomposition, and the model does the drawing, hit testing, panning, zooming and auto focus. One
 * pointer job sorts each gesture into pinch, pan or tap and hands it to the model together with
 * the current canvas size. Size, highlight and plan changes, and a round button, ask the model to
 * focus the highlighted seat again.
 */
package ch.dranera.taporder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemGreen

internal fun String.trimmingWhitespaces(): String {
    var start = 0
    var end = length - 1
    var startFound = false
    while (start <= end) {
        // Until a non-blank character is found at the front, the loop checks from the front; after
        // that it checks from the back.
        val c = this[if (!startFound) start else end]
        val match =
            c == '\t' || Character.getType(c).toByte() == Character.SPACE_SEPARATOR
        if (!startFound) {
            if (!match) startFound = true else start += 1
        } else {
            if (!match) break
            end -= 1
        }
    }
    // end is inclusive, hence end + 1.
    return subSequence(start, end + 1).toString()
}

/** Gibt eine Graustufenfarbe mit der angegebenen Deckkraft zurück. */
fun roomPlanWhite(white: Double, opacity: Double = 1.0): Color =
    Color(white.toFloat(), white.toFloat(), white.toFloat(), opacity.toFloat())

/**
 * Veranstaltungsansicht: zeigt den Raumplan und markiert hervorgehobene Plätze.
 */
@Composable
fun EventRoomPlanCanvasView(
    plan: RoomPlanData,
    highlightedSeatID: String?,
    highlightedSeatIDs: Set<String> = emptySet(),
    secondarySeatIDs: Set<String> = emptySet(),
    selectedTableNumber: String? = null,
    tabTableNumbers: Set<String> = emptySet(),
    tableBadges: Map<String, String> = emptyMap(),
    onTableTap: ((RoomPlanElement) -> Unit)? = null,
    neutralColors: Boolean = false,
    sellableChairKeys: Set<String>? = null,
    soldChairKeys: Set<String> = emptySet(),
    selectedChairKeys: Set<String> = emptySet(),
    onChairTap: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The model is created once and kept across recompositions. Its fields are overwritten on
    // every pass, so callbacks and hit tests always read the latest parameters.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val model = remember { EventRoomPlanCanvasModel(scope) }
    model.plan = plan
    model.highlightedSeatID = highlightedSeatID
    model.highlightedSeatIDs = highlightedSeatIDs
    model.secondarySeatIDs = secondarySeatIDs
    model.selectedTableNumber = selectedTableNumber
    model.tabTableNumbers = tabTableNumbers
    model.tableBadges = tableBadges
    model.onTableTap = onTableTap
    model.neutralColors = neutralColors
    model.sellableChairKeys = sellableChairKeys
    model.soldChairKeys = soldChairKeys
    model.selectedChairKeys = selectedChairKeys
    model.onChairTap = onChairTap
    model.density = density.density
    model.istDunkel = false

    val textMeasurer = rememberTextMeasurer()
    // pointerInput(Unit) is never restarted, so the gesture callbacks read canvasSize and the
    // model fields when they run and do not use values captured at setup.
    var canvasSize by remember { androidx.compose.runtime.mutableStateOf(Size.Zero) }
    // Hervorgehobener Sitzplatz (für den Fokus-Knopf). Fallback: erster der Menge.
    val hervorgehoben = highlightedSeatID ?: highlightedSeatIDs.sorted().firstOrNull()

    // clipToBounds keeps a zoomed or panned plan from drawing outside this box.
    Box(modifier = modifier.fillMaxSize().clipToBounds()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .onSizeChanged { canvasSize = Size(it.width.toFloat(), it.height.toFloat()) }
                .pointerInput(Unit) {
                    // The callbacks only forward to the model. The model turns pinch factors and
                    // pan offsets into its camera state.
                    roomPlanGestureOverlay(
                        onPinch = { phase, skala, anker ->
                            model.handlePinch(phase, skala, anker, canvasSize)
                        },
                        onPan = { phase, delta, loc ->
                            model.handlePan(phase, delta, loc, canvasSize)
                        },
                        onTap = { loc ->
                            // Erst Sitzplatz prüfen, dann Tisch
                            val chairTap = model.onChairTap
                            val chair = if (chairTap != null) {
                                // Chairs are hit tested only when a chair callback exists. A tap
                                // that misses every chair falls through to the table test.
                                model.hitTestChair(loc, canvasSize)
                            } else null
                            if (chairTap != null && chair != null) {
                                chairTap.invoke(chair)
                            } else {
                                val hit = model.hitTestTable(loc, canvasSize)
                                if (hit != null) model.onTableTap?.invoke(hit)
                            }
                        },
                    )
                },
        ) {
            // Draws from the model's current fields, using the shared text measurer for labels.
            model.draw(this, textMeasurer)
        }

        // Fokus bei Größenänderung, erzwungen bei Highlight-/Plan-Änderung.
        LaunchedEffect(canvasSize) { model.autoFocusIfNeeded(canvasSize) }
        OnChange(highlightedSeatID) { model.autoFocusIfNeeded(canvasSize, force = true) }
        OnChange(highlightedSeatIDs) { model.autoFocusIfNeeded(canvasSize, force = true) }
        OnChange(plan) { model.autoFocusIfNeeded(canvasSize, force = true) }

        // Knopf fokussiert den markierten Platz erneut.
        val quelle = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .graphicsLayer { alpha = if (hervorgehoben == null) 0f else 1f }
                .shadow(2.dp, CircleShape)
                .background(Color.systemGreen.copy(alpha = .9f), CircleShape)
                .then(
                    if (hervorgehoben != null) {
                        // indication = null turns off the press ripple.
                        Modifier.clickable(interactionSource = quelle, indication = null) {
                            model.autoFocusIfNeeded(canvasSize, force = true)
                        }
                    } else Modifier
                )
                .padding(8.dp),
        ) {
            SymbolIcon(
                "scope",
                size = 14.dp,
                tint = Color.White,
                weight = FontWeight.SemiBold,
            )
        }
    }
}

/** Ein gemeinsamer Zeiger-Job für die Raumplan-Kamera; erkennt Pinch, Ziehen und Antippen ohne Rotation. */
suspend fun PointerInputScope.roomPlanGestureOverlay(
    onPinch: (RoomPlanGesturePhase, Float, Offset) -> Unit,
    onPan: (RoomPlanGesturePhase, Offset, Offset) -> Unit,
    onTap: (Offset) -> Unit,
) {
    // awaitEachGesture resets all of the local state below for each new gesture, starting from the
    // first finger down.
    awaitEachGesture {
        var skalaReferenz = 1f
        var letzteSkala = 1f
        var verschiebung = Offset.Zero
        var gesamtVerschiebung = Offset.Zero
        var skalaAktiv = false
        var handAktiv = false
        var gestartet = false
        // Holds the highest number of fingers pressed at one time during the gesture. A tap is
        // reported only if this stays at 1.
        var maximaleFinger = 1
        var vorherigeFinger = 0
        val antippenEntfernung = viewConfiguration.touchSlop
        // requireUnconsumed = false lets the gesture start even when another handler has already
        // consumed the first down.
        val erstesDruecken = awaitFirstDown(requireUnconsumed = false)
        var letzteVerschiebung = erstesDruecken.position
        do {
            val ereignis = awaitPointerEvent()
            // A change consumed elsewhere cancels any pinch or pan in progress and ends this
            // gesture without reporting a tap.
            if (ereignis.changes.any { it.isConsumed }) {
                // Anderweitig konsumiert: laufende Gesten abbrechen.
                if (skalaAktiv) onPinch(RoomPlanGesturePhase.cancelled, letzteSkala, letzteVerschiebung)
                if (handAktiv) onPan(RoomPlanGesturePhase.cancelled, Offset.Zero, letzteVerschiebung)
                break
            }
            val gedrueckt = ereignis.changes.count { it.pressed }
            if (gedrueckt > maximaleFinger) maximaleFinger = gedrueckt
            // When all fingers are lifted, the last position becomes the anchor for the final
            // pinch end, pan end or tap.
            if (gedrueckt == 0) {
                letzteVerschiebung = ereignis.changes.firstOrNull()?.position ?: letzteVerschiebung
                if (skalaAktiv) {
                    onPinch(RoomPlanGesturePhase.ended, letzteSkala, letzteVerschiebung)
                }
                if (handAktiv) {
                    // ended carries the total offset since the gesture began, while changed
                    // carries only the delta for each frame.
                    onPan(RoomPlanGesturePhase.ended, gesamtVerschiebung, letzteVerschiebung)
                } else if (!gestartet && maximaleFinger == 1) {
                    onTap(letzteVerschiebung)
                }
                break
            }
            val skalierung = ereignis.calculateZoom()
            val bewegung = ereignis.calculatePan()
            val schwerpunkt = ereignis.calculateCentroid(useCurrent = true)
            // The centroid is unspecified when no pointer is pressed. In that case the previous
            // anchor is kept.
            if (schwerpunkt.isSpecified) letzteVerschiebung = schwerpunkt
            if (!gestartet) {
                // Erst nach Überschreiten der Touch-Slop als Geste werten
                skalaReferenz *= skalierung
                verschiebung += bewegung
                // Zoom times the spread of the fingers gives the size change in pixels. With two
                // fingers 200 px from their centroid, a zoom of 1.05 counts as 10 px. With one
                // finger, the spread is 0 and the zoom is 1, so only the pan distance counts.
                val spreizung = ereignis.calculateCentroidSize(useCurrent = false)
                val skalaDifferenz = kotlin.math.abs(1f - skalaReferenz) * spreizung
                val bewegungsDistanz = verschiebung.getDistance()
                if (skalaDifferenz > antippenEntfernung || bewegungsDistanz > antippenEntfernung) {
                    // A pan always starts once the slop is passed, even for a pinch. Its offset
                    // already includes the movement made before the slop was passed.
                    onPan(RoomPlanGesturePhase.began, verschiebung, letzteVerschiebung)
                    // A pinch that starts during slop detection begins at the scale gathered so
                    // far, and later frames multiply onto it.
                    if (gedrueckt >= 2) {
                        skalaAktiv = true
                        letzteSkala = skalaReferenz
                        onPinch(RoomPlanGesturePhase.began, letzteSkala, letzteVerschiebung)
                    }
                    // Moved changes are consumed so that parents or scrollers do not also act on
                    // this drag.
                    ereignis.changes.forEach { if (it.positionChanged()) it.consume() }
                    gesamtVerschiebung = verschiebung
                    handAktiv = true
                    gestartet = true
                    vorherigeFinger = gedrueckt
                }
            } else {
                // Ab zwei Fingern Pinch; bei weniger Fingern endet er.
                if (gedrueckt >= 2) {
                    // A second finger added after the start begins a new pinch at scale 1. Later
                    // frames multiply onto it, so zooms of 1.1 and then 1.1 report 1.1 and then
                    // 1.21.
                    if (!skalaAktiv) {
                        skalaAktiv = true
                        letzteSkala = 1f
                        onPinch(RoomPlanGesturePhase.began, letzteSkala, letzteVerschiebung)
                    } else {
                        letzteSkala *= skalierung
                        onPinch(RoomPlanGesturePhase.changed, letzteSkala, letzteVerschiebung)
                    }
                } else if (skalaAktiv) {
                    onPinch(RoomPlanGesturePhase.ended, letzteSkala, letzteVerschiebung)
                    skalaAktiv = false
                    letzteSkala = 1f
                }
                // On a frame where the number of fingers changes, the pan delta is skipped, so the
                // jump of the centroid is not applied as movement.
                if (gedrueckt != vorherigeFinger) {
                    // Erster Frame nach Fingerwechsel setzt lediglich die Referenz.
                } else if (gedrueckt <= 2) {
                    gesamtVerschiebung += bewegung
                    onPan(RoomPlanGesturePhase.changed, bewegung, letzteVerschiebung)
                }
                vorherigeFinger = gedrueckt
                ereignis.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (true)
    }
}
