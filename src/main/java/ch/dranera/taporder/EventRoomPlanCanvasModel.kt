/*
 * Renders a room plan onto a Compose canvas and drives its camera, turning taps into table or
 * chair hits. Every world coordinate passes through two stages: fitTransform fits the plan's
 * bounding box into the canvas, then userZoom (about the canvas centre) and userPan are applied on
 * top. draw, both hit tests and autoFocusIfNeeded each rebuild this same chain from the current
 * state, so drawing and hit testing stay aligned. Gesture handlers change userZoom and userPan
 * directly, while autofocus animates them in a coroutine job that gestures cancel. Drawing paints
 * the room outline, then all non-chair elements, then chairs on top.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight

import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.colorFromHexRGBA
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemOrange

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Zeichnet den Event-Raumplan (Raumkontur, Tische, Bühnen, Türen, Stühle …)
 * auf einer Compose-Canvas und verwaltet Zoom/Pan sowie Pan- und Pinch-Gesten.
 * Im Verkaufsmodus ([saleMode]) werden Stühle über [sellableChairKeys],
 * [soldChairKeys] und [selectedChairKeys] gefärbt.
 */
class EventRoomPlanCanvasModel(private val scope: CoroutineScope) {

    // ── Eingaben (aus Compose hinein gesetzt) ──
    var plan by mutableStateOf(RoomPlanData.empty)
    /**
     * Single highlighted seat; it is merged with highlightedSeatIDs in highlightKeys and wins over
     * that set in focusSeatID.
     */
    var highlightedSeatID: String? by mutableStateOf(null)
    /**
     * Entries may carry a "chair:" prefix; highlightKeys strips it before comparing with chair
     * keys.
     */
    var highlightedSeatIDs: Set<String> by mutableStateOf(emptySet())
    /**
     * Secondary seats, prefix stripped like the highlights; any seat that is also highlighted is
     * dropped in secondaryKeys, so highlighting wins.
     */
    var secondarySeatIDs: Set<String> by mutableStateOf(emptySet())
    /**
     * Compared as is, without trimming or lower-casing, against tableNumber or else customLabel;
     * null or empty selects no table.
     */
    var selectedTableNumber: String? by mutableStateOf(null)
    /**
     * Normalized through tabTableKeys (trimmed, lower-cased, empty entry removed) before being
     * matched against a table's normalized number or label.
     */
    var tabTableNumbers: Set<String> by mutableStateOf(emptySet())
    /**
     * Keys are matched after normalization; values are trimmed and blank values count as no badge.
     */
    var tableBadges: Map<String, String> by mutableStateOf(emptyMap())
    /**
     * When true, element and group colours are ignored and tables are filled with grey 0.92.
     */
    var neutralColors: Boolean by mutableStateOf(false)
    /**
     * null means not in sale mode; any non-null set, even an empty one, switches sale mode on.
     */
    var sellableChairKeys: Set<String>? by mutableStateOf(null)
    /**
     * Sold chairs are excluded from hitTestChair and drawn red in sale mode unless they are also
     * selected.
     */
    var soldChairKeys: Set<String> by mutableStateOf(emptySet())
    /**
     * Selection takes precedence over the sold and sellable states when a chair is coloured in
     * sale mode.
     */
    var selectedChairKeys: Set<String> by mutableStateOf(emptySet())

    /** Faktor dp → px für Strichstärken und Abstände. */
    var density: Float = 1f

    /** Dunkelmodus: kehrt die Grautöne aus [grau] um. */
    var istDunkel: Boolean by mutableStateOf(false)

    /**
     * In dark mode the grey level is mirrored, e.g. 0.97 becomes 0.03, so the light floor turns
     * dark and dark strokes turn light.
     */
    private fun grau(wert: Double, opacity: Double = 1.0): Color =
        roomPlanWhite(if (istDunkel) 1.0 - wert else wert, opacity)

    // —— Kamera-Konstanten ————————————————————————————————————

    private val AUTO_ZOOM_FACTOR: Float = 4f

    /**
     * Bounds applied by clampZoom to pinch zooming only; animateTo sets its targets directly
     * without clamping.
     */
    private val MIN_ZOOM: Float = 0.6f
    private val MAX_ZOOM: Float = 25f

    // —— Kamera-Zustand ————————————————————————————————————————

    var userZoom by mutableStateOf(1f)
    /**
     * Screen-pixel offset added after the zoom about the canvas centre; Offset.Zero together with
     * zoom 1 shows the plain fitted plan.
     */
    var userPan by mutableStateOf(Offset.Zero)

    /** Pinch-Scale der vorigen Phase (1 = kein Zoom) — für inkrementelles Anwenden. */
    var lastPinchScale: Float = 1f
    /**
     * Finger midpoint of the previous pinch update; its change between updates pans the view.
     */
    var lastPinchCentroid: Offset = Offset.Zero
    /**
     * While true, handlePan ignores every phase, so the fingers of a pinch do not also drag the
     * view.
     */
    var isPinching: Boolean = false
    /**
     * focusKey of the last autofocus run; it starts as null, so the first call with a valid size
     * always runs.
     */
    var lastFocusKey: String? = null

    /** Laufende Fokus-Animation ([animateTo]). */
    private var focusJob: Job? = null

    /** Verkaufsmodus, sobald verkaufbare Stühle gesetzt sind. */
    val saleMode: Boolean get() = sellableChairKeys != null

    /**
     * Rebuilt on every read; drawChair reads it for each chair in non-sale mode.
     */
    val highlightKeys: Set<String>
        get() {
            // Collects the set IDs and the single ID with the "chair:" prefix removed, so both
            // forms match chair keys.
            val s = mutableSetOf<String>()
            for (id in highlightedSeatIDs) s.add(stripChairPrefix(id))
            highlightedSeatID?.let {
                s.add(stripChairPrefix(it))
            }
            return s
        }

    /**
     * Set difference against highlightKeys, so a seat that is both highlighted and secondary is
     * drawn as highlighted.
     */
    val secondaryKeys: Set<String>
        get() = secondarySeatIDs.mapTo(mutableSetOf()) { stripChairPrefix(it) } -
                highlightKeys

    // —— Fokus ———————————————————————————————————————————————

    val focusSeatID: String?
        get() {
            // The explicit single seat wins; otherwise the alphabetically first entry of the set
            // is used, which keeps the choice independent of set order.
            val sel = highlightedSeatID
            if (sel == null) {
                // null when both the single ID and the set are empty, which makes autofocus show
                // the whole plan.
                return highlightedSeatIDs.sorted().firstOrNull()
            }
            return sel
        }

    /** Rechnet dp in px um. */
    private fun pt(points: Float): Float = points * density

    // ═════════════════════════════════════════════════════
    // Interaktion
    // ═════════════════════════════════════════════════════

    var onChairTap: ((String) -> Unit)? = null

    /** Tisch-Tap (Ein-Finger) → der Host reagiert auf den getippten Tisch. */
    var onTableTap: ((RoomPlanElement) -> Unit)? = null

    /**
     * Badge-Text eines Tisches, gesucht über Tischnummer oder Beschriftung;
     * null, wenn kein nicht-leerer Badge passt.
     */
    private fun tableBadge(el: RoomPlanElement): String? {
        // No badges at all: skip the key normalization and the search.
        if (tableBadges.isEmpty()) return null
        // The table number is tried before the custom label; for each key the first map entry in
        // iteration order whose normalized key matches decides, e.g. badge key " 12 " matches
        // table number "12".
        for (raw in listOf(
            normalizedTableKey(el.tableNumber),
            normalizedTableKey(el.customLabel),
        )) {
            // An element without a number or label yields an empty key, which is skipped so it
            // cannot match a blank badge key.
            if (raw.isEmpty()) continue
            tableBadges.entries.firstOrNull {
                normalizedTableKey(it.key) == raw
            }?.let {
                val badge = it.value.trim()
                // A matching entry with a blank value does not stop the search; the custom label
                // is tried next.
                if (badge.isNotEmpty()) return badge
            }
        }
        return null
    }

    /**
     * Treffertest auf einen Tisch (Bildschirm-Punkt → Welt, dann inverse
     * Drehung ins Tisch-Rechteck). null = Tap ins Leere.
     */
    fun hitTestTable(screenPoint: Offset, size: Size): RoomPlanElement? {
        // Inverts the drawing chain screen = (world * baseScale + baseOffset - c) * z + c + p,
        // first undoing pan and zoom, then the fit.
        val (baseOffset, baseScale) = fitTransform(size)
        val z = userZoom
        val p = userPan
        val c = Offset(size.width / 2f, size.height / 2f)
        // Bildschirm → (zoom/pan um c) → (baseScale/baseOffset) → Welt
        val w = (screenPoint - p - c) / z + c
        val worldX = ((w.x - baseOffset.x) / baseScale).toDouble()
        val worldY = ((w.y - baseOffset.y) / baseScale).toDouble()
        // Tables are checked in list order and the first one containing the point is returned,
        // even if several overlap.
        for (el in plan.elements) {
            if (el.type != "table") continue
            val dx = worldX - el.x
            val dy = worldY - el.y
            // Rotation is in radians (drawing converts it with Math.toDegrees); rotating by its
            // negative maps the point into the table's unrotated frame.
            val cosR = cos(-el.rotation)
            val sinR = sin(-el.rotation)
            val lx = dx * cosR - dy * sinR
            val ly = dx * sinR + dy * cosR
            val halfW = el.width / 2.0
            val halfH = el.depth / 2.0
            // Edges count as inside; width spans local x and depth spans local y.
            if (abs(lx) <= halfW && abs(ly) <= halfH) return el
        }
        return null
    }

    /**
     * Nächster verkaufbarer, noch nicht verkaufter Stuhl unter dem Punkt
     * (Trefferfläche 1,4-fach vergrößert) oder null.
     */
    fun hitTestChair(screenPoint: Offset, size: Size): String? {
        // Same screen-to-world inversion as hitTestTable.
        val (baseOffset, baseScale) = fitTransform(size)
        val z = userZoom
        val p = userPan
        val c = Offset(size.width / 2f, size.height / 2f)
        val w = (screenPoint - p - c) / z + c
        val worldX = ((w.x - baseOffset.x) / baseScale).toDouble()
        val worldY = ((w.y - baseOffset.y) / baseScale).toDouble()
        // Outside sale mode sellableChairKeys is null, so this set is empty and no chair can ever
        // be hit.
        val live = (sellableChairKeys ?: emptySet()) - soldChairKeys
        var best: String? = null
        var bestD2 = Double.MAX_VALUE
        for (el in plan.elements) {
            if (el.type != "chair") continue
            val key = el.chairKey
            if (key !in live) continue
            val dx = worldX - el.x
            val dy = worldY - el.y
            val cosR = cos(-el.rotation)
            val sinR = sin(-el.rotation)
            val lx = dx * cosR - dy * sinR
            val ly = dx * sinR + dy * cosR
            // Half extents are at least 0.05 world units, so very small or zero-sized chairs stay
            // tappable.
            val halfW = max(el.width / 2.0, 0.05)
            val halfH = max(el.depth / 2.0, 0.05)
            // Enlarged hit box: a chair 0.5 units wide has halfW 0.25 and accepts taps up to 0.35
            // from its centre along local x.
            if (abs(lx) > halfW * 1.4 || abs(ly) > halfH * 1.4) continue
            // Where enlarged boxes overlap, the smallest squared distance to a chair centre wins;
            // on a tie the earlier chair is kept.
            val d2 = lx * lx + ly * ly
            if (d2 < bestD2) {
                bestD2 = d2
                best = key
            }
        }
        return best
    }

    /**
     * Ein-Finger-Geste: Ziehen verschiebt die Ansicht; endet sie nach weniger
     * als 8 dp Bewegung, gilt sie als Tap auf einen Tisch ([onTableTap]).
     */
    fun handlePan(
        phase: RoomPlanGesturePhase,
        translation: Offset,
        location: Offset,
        size: Size,
    ) {
        // A running pinch owns the gesture; see isPinching.
        if (isPinching) return
        when (phase) {
            // Cancelling the focus animation keeps it from overwriting the pan the user is about
            // to drag.
            RoomPlanGesturePhase.began -> focusJob?.cancel()
            RoomPlanGesturePhase.changed -> {
                focusJob?.cancel()
                // The translation is added on every changed event, so each event must carry only
                // the movement since the previous one.
                userPan = Offset(userPan.x + translation.x, userPan.y + translation.y)
            }

            RoomPlanGesturePhase.ended -> {
                // The tap test measures the translation passed with the ended phase against 8 dp,
                // e.g. 24 px at density 3.
                val dist = hypot(translation.x.toDouble(), translation.y.toDouble()).toFloat()
                val tap = onTableTap
                // Without an onTableTap callback a short gesture does nothing; chair taps are not
                // dispatched here.
                if (dist < pt(8f) && tap != null) {
                    val tableHit = hitTestTable(location, size)
                    if (tableHit != null) tap.invoke(tableHit)
                }
            }

            // Cancelled and failed drags keep whatever pan they have already applied.
            RoomPlanGesturePhase.cancelled, RoomPlanGesturePhase.failed -> Unit
        }
    }

    /**
     * Bounds the result to MIN_ZOOM..MAX_ZOOM; NaN is not handled specially.
     */
    private fun clampZoom(z: Float): Float = min(max(z, MIN_ZOOM), MAX_ZOOM)

    // ═════════════════════════════════════════════════════
    // Pinch
    // ═════════════════════════════════════════════════════

    /**
     * Zwei-Finger-Pinch: zoomt um den Finger-Mittelpunkt und verschiebt
     * zugleich um dessen Bewegung. Ende/Abbruch setzt nur das Pinch-Flag zurück.
     */
    fun handlePinch(phase: RoomPlanGesturePhase, scale: Float, location: Offset, size: Size) {
        // The pinch zooms in screen space about the canvas centre, matching the drawing chain.
        val c = Offset(size.width / 2f, size.height / 2f)
        when (phase) {
            RoomPlanGesturePhase.began -> {
                focusJob?.cancel()
                isPinching = true
                // The starting scale becomes the reference, so the first changed update applies
                // only the ratio to it.
                lastPinchScale = scale
                lastPinchCentroid = location
            }

            RoomPlanGesturePhase.changed -> {
                if (!isPinching) return
                // INKREMENTELL: jedes Update wendet nur das neue Verhältnis an
                // und verschiebt um die Bewegung des Mittelpunkts.
                val prev = max(0.0001f, lastPinchScale)
                // Relative step since the last update, e.g. scale 1.5 after 1.2 gives factor 1.25.
                val factor = scale / prev
                lastPinchScale = scale
                val newZoom = clampZoom(userZoom * factor)
                // Ratio actually applied after clamping, e.g. zoom 24 with factor 1.25 clamps to
                // 25, so applied is 25/24 and the pan scales by that ratio, not by 1.25.
                val applied = newZoom / max(0.0001f, userZoom)
                val off = Offset(location.x - c.x, location.y - c.y)
                // Scaling the pan by applied and adding off * (1 - applied) keeps the content
                // under the fingers fixed: with pan 0, off.x = 100 and applied 2 the pan becomes
                // -100, and that content stays at the same screen x; the centroid delta then adds
                // the finger movement.
                val newPanX = userPan.x * applied + off.x * (1f - applied) +
                    (location.x - lastPinchCentroid.x)
                val newPanY = userPan.y * applied + (1f - applied) * off.y +
                    (location.y - lastPinchCentroid.y)
                // Stored after use, so the next update pans only by the newer movement.
                lastPinchCentroid = location
                userZoom = newZoom
                userPan = Offset(newPanX, newPanY)
            }

            // Only the flag is reset; lastPinchScale and lastPinchCentroid are overwritten by the
            // next began.
            RoomPlanGesturePhase.ended, RoomPlanGesturePhase.cancelled,
            RoomPlanGesturePhase.failed,
                -> isPinching = false
        }
    }

    // ═════════════════════════════════════════════════════
    // Autofokus
    // ═════════════════════════════════════════════════════

    private fun focusKey(size: Size): String {
        // Size is rounded so sub-pixel layout changes do not retrigger autofocus.
        val w = size.width.roundToInt()
        val h = size.height.roundToInt()
        // Format is focus seat or "-", highlight count, WxH and element count; changing which
        // seats are highlighted without changing the focus seat or the count yields the same key.
        return "${focusSeatID ?: "-"}|${highlightKeys.size}|${w}x$h|${plan.elements.size}"
    }

    /**
     * Zoomt auf den Stuhl zu [focusSeatID] ([AUTO_ZOOM_FACTOR]-fach) oder zeigt
     * ohne Fokus den ganzen Grundriss. Läuft nur, wenn sich Fokus, Größe oder
     * Plan geändert haben, oder mit [force].
     */
    fun autoFocusIfNeeded(size: Size, force: Boolean = false) {
        // Negated comparisons also reject NaN sizes; zero or NaN sizes leave the camera and
        // lastFocusKey untouched.
        if (!(size.width > 0f) || !(size.height > 0f)) return
        val key = focusKey(size)
        // An unchanged key means the camera already targeted this state, so a user's manual zoom
        // or pan is not overridden again.
        if (!force && lastFocusKey == key) return
        // A null result from the seat lookup is handled exactly like having no focus seat.
        val focusEl = plan.chairForSeatReference(focusSeatID)
        if (focusEl == null) {
            // Kein Fokus: den ganzen Grundriss zeigen.
            animateTo(1f, Offset.Zero)
            lastFocusKey = key
            return
        }
        val (baseOffset, baseScale) = fitTransform(size)
        // Chair centre in fitted screen pixels, before user zoom and pan.
        val ex = baseOffset.x + focusEl.x.toFloat() * baseScale
        val ey = baseOffset.y + focusEl.y.toFloat() * baseScale
        val c = Offset(size.width / 2f, size.height / 2f)
        val tz = AUTO_ZOOM_FACTOR
        // Chosen so (ex - c) * tz + c + pan = c, putting the chair at the canvas centre; e.g. ex =
        // 300, c.x = 200, tz = 4 gives pan x = -400.
        val trgt = Offset(
            x = -(ex - c.x) * tz,
            y = -(ey - c.y) * tz,
        )
        animateTo(tz, trgt)
        // Stored when the animation starts, so repeated calls with the same state do not restart
        // it.
        lastFocusKey = key
    }

    /** Sanfte Animation vom aktuellen Zoom/Pan zum Ziel. */
    private fun animateTo(targetZoom: Float, targetPan: Offset) {
        // Any running focus animation stops before the new one starts from the current values.
        focusJob?.cancel()
        val startZoom = userZoom
        val startPan = userPan
        // Already at the target: no job is started, and the previous job has just been cancelled.
        if (startZoom == targetZoom && startPan == targetPan) return
        focusJob =
            scope.launch {
                // Drives a fraction from 0 to 1 with the shared app animation spec; zoom and pan
                // are interpolated linearly from their start values by that fraction on each
                // frame.
                animate(
                    0f,
                    1f,
                    animationSpec = AppAnimations.appStandard,
                ) { v, _ ->
                    userZoom = startZoom + (targetZoom - startZoom) * v
                    userPan =
                        Offset(
                            x = startPan.x + (targetPan.x - startPan.x) * v,
                            y = startPan.y + (targetPan.y - startPan.y) * v,
                        )
                }
            }
    }

    // ═════════════════════════════════════════════════════
    // Zeichnen
    // ═════════════════════════════════════════════════════

    /**
     * Zeichnet die Raumkontur in Welt-Koordinaten und danach alle Elemente;
     * jedes Element setzt seine eigene Transformation.
     */
    fun draw(scope: DrawScope, textMeasurer: TextMeasurer) {
        // Reads size from the DrawScope each frame, so the fit follows canvas resizes.
        val size = scope.size
        val (baseOffset, baseScale) = fitTransform(size)
        val z = userZoom
        val p = userPan
        val c = Offset(size.width / 2f, size.height / 2f)

        // Screen pixels per world unit; stroke widths in dp are divided by it so they keep a
        // constant on-screen thickness at any zoom.
        val combinedScale = baseScale * z
        val world = WorldTransform(baseOffset, baseScale, z, p, c)

        val ds = scope.drawContext
        val browsSize = ds.size
        // Canvas state and draw size are restored afterwards, so each element later starts from an
        // untransformed canvas.
        ds.canvas.save()
        try {
            // Applied in this order, a world point is first scaled by baseScale, shifted by
            // baseOffset, zoomed about c and finally panned, the same mapping as
            // WorldTransform.toScreen.
            val tr = ds.transform
            tr.translate(p.x, p.y)
            tr.translate(c.x, c.y)
            tr.scale(z, z, pivot = Offset.Zero)
            tr.translate(-c.x, -c.y)
            tr.translate(baseOffset.x, baseOffset.y)
            tr.scale(baseScale, baseScale, pivot = Offset.Zero)

            // The outline path is built in world units and drawn under this transform.
            drawPolygon(scope, combinedScale)
        } finally {
            ds.canvas.restore()
            ds.size = browsSize
        }

        // Tische/Bühnen/... zuerst, Stühle oben drüber.
        val tabKeys = tabTableKeys
        // Two passes over the list: everything except chairs first, then chairs, so chairs are
        // painted over tables and the rest.
        for (el in plan.elements) {
            if (el.type == "chair") continue
            drawElement(el, scope, world, combinedScale, textMeasurer, tabKeys)
        }

        for (el in plan.elements) {
            if (el.type != "chair") continue
            drawElement(el, scope, world, combinedScale, textMeasurer, tabKeys)
        }
    }

    /** Führt [block] in Welt-Koordinaten aus (Kamera + Grundskalierung). */
    private inline fun inWorld(
        scope: DrawScope,
        world: WorldTransform,
        block: DrawScope.() -> Unit,
    ) {
        // Sets up the same camera chain as draw and restores canvas state and size even if block
        // throws.
        val ds = scope.drawContext
        val size = ds.size
        ds.canvas.save()
        try {
            val transform = ds.transform
            transform.translate(world.pan.x, world.pan.y)
            transform.translate(world.center.x, world.center.y)
            transform.scale(world.zoom, world.zoom, pivot = Offset.Zero)
            transform.translate(-world.center.x, -world.center.y)
            transform.translate(world.baseOffset.x, world.baseOffset.y)
            transform.scale(world.baseScale, world.baseScale, pivot = Offset.Zero)
            scope.block()
        } finally {
            ds.canvas.restore()
            ds.size = size
        }
    }

    /**
     * Führt [block] im lokalen Element-Koordinatensystem aus (Ursprung am
     * Element-Mittelpunkt, um die Element-Drehung rotiert).
     */
    private inline fun inLocal(
        scope: DrawScope,
        world: WorldTransform,
        el: RoomPlanElement,
        block: DrawScope.() -> Unit,
    ) {
        // Same camera chain as inWorld, plus the element's own translation and rotation.
        val ds = scope.drawContext
        val size = ds.size
        ds.canvas.save()
        try {
            val transform = ds.transform
            transform.translate(world.pan.x, world.pan.y)
            transform.translate(world.center.x, world.center.y)
            transform.scale(world.zoom, world.zoom, pivot = Offset.Zero)
            transform.translate(-world.center.x, -world.center.y)
            transform.translate(world.baseOffset.x, world.baseOffset.y)
            transform.scale(world.baseScale, world.baseScale, pivot = Offset.Zero)
            transform.translate(el.x.toFloat(), el.y.toFloat())
            // Element rotation is stored in radians and converted to degrees for the canvas.
            transform.rotate(Math.toDegrees(el.rotation).toFloat(), Offset.Zero)
            scope.block()
        } finally {
            ds.canvas.restore()
            ds.size = size
        }
    }

    /**
     * Zentrierter Text am lokalen Punkt ([localX], [localY]) des Elements,
     * in Bildschirm-Koordinaten gezeichnet und um [angle] gedreht.
     */
    private fun drawCenteredText(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        text: String,
        world: WorldTransform,
        el: RoomPlanElement,
        localX: Double,
        localY: Double,
        angle: Double,
        fontSizeWorld: Double,
        zoomFactor: Float,
        color: Color,
        weight: FontWeight = FontWeight.Bold,
    ) {
        // Empty text is never measured or drawn.
        if (text.isEmpty()) return
        // World font size times pixels per world unit, e.g. 0.3 units at 200 px per unit gives 60
        // px.
        val screenPx = (zoomFactor * fontSizeWorld).toFloat()
        // Zero, negative or NaN pixel sizes are skipped.
        if (screenPx <= 0f || screenPx.isNaN()) return
        // The local label offset is rotated by the element's rotation, just as inLocal rotates the
        // shapes, so the text lands on the rotated element.
        val cosA = cos(el.rotation)
        val sinA = sin(el.rotation)
        // Welt-Mittelpunkt des Labels, umgerechnet auf den Bildschirm.
        val origin = world.toScreen(
            el.x + localX * cosA - localY * sinA,
            el.y + sinA * localX + cosA * localY,
        )

        // The pixel size is converted to sp with the scope's density before building the text
        // style.
        val sp = scope.run { screenPx.toSp() }
        val style =
            AppFont.system(sp.value, weight).copy(color = color)
        // Text is measured anew on every call, i.e. every frame for every visible label.
        val measured = textMeasurer.measure(AnnotatedString(text), style)
        val ds = scope.drawContext
        val size = ds.size
        ds.canvas.save()
        try {
            val transform = ds.transform
            // Drawn in screen space, outside the world transform, so glyphs are laid out at their
            // real pixel size; the canvas is moved to the label centre, rotated by angle, and the
            // text is offset by half its measured size to centre it.
            transform.translate(origin.x, origin.y)
            transform.rotate(Math.toDegrees(angle).toFloat(), Offset.Zero)
            scope.drawText(
                measured,
                topLeft = Offset(
                    -measured.size.width / 2f,
                    -measured.size.height / 2f,
                ),
            )
        } finally {
            ds.canvas.restore()
            ds.size = size
        }
    }

    /** Raumkontur (Boden + Wand). */
    private fun drawPolygon(ctx: DrawScope, scale: Float) {
        // With fewer than two points no outline is drawn, though fitTransform still includes any
        // points in the bounds.
        val n = plan.points.size
        if (n <= 1) return
        val path =
            Path().apply {
                moveTo(
                    plan.points[0].x.toFloat(),
                    plan.points[0].y.toFloat(),
                )
                for (i in 1 until n) {
                    lineTo(
                        plan.points[i].x.toFloat(),
                        plan.points[i].y.toFloat(),
                    )
                }
                // Closing joins the last point back to the first, so the wall stroke is
                // continuous.
                close()
            }
        // Floor fill first, then the wall stroke over it; the stroke width divided by scale keeps
        // it 5 dp on screen.
        ctx.drawPath(path, grau(0.97), style = Fill)
        ctx.drawPath(
            path,
            grau(0.13),
            style = Stroke(width = pt(5f) / scale),
        )
    }

    /** Zeichnet ein Element je nach Typ; unbekannte Typen werden übersprungen. */
    private fun drawElement(
        el: RoomPlanElement,
        scope: DrawScope,
        world: WorldTransform,
        scale: Float,
        textMeasurer: TextMeasurer,
        tabKeys: Set<String> = emptySet(),
    ) {
        // Sizes are raised to at least 0.05 world units so degenerate elements stay visible; the
        // rectangle is centred on the local origin.
        val w = max(el.width, 0.05)
        val d = max(el.depth, 0.05)
        val rect = Offset((-w / 2.0).toFloat(), (-d / 2.0).toFloat())
        val rectSize = Size(w.toFloat(), d.toFloat())
        // Types not listed here draw nothing but still widen the bounds in fitTransform.
        when (el.type) {
            "window" -> drawWindow(w, scope, world, scale, el)

            "door" -> drawSimpleLabel(
                el, rect, rectSize, scope, world, scale, textMeasurer,
                Color.systemGray.copy(alpha = if (istDunkel) 0.3f else 0.15f),
                grau(0.2),
                grau(0.2),
            )

            "food" -> drawSimpleLabel(
                el, rect, rectSize, scope, world, scale, textMeasurer,
                Color(red = 1f, green = 0.95f, blue = 0.8f),
                Color(red = 0.52f, green = 0.39f, blue = 0.02f),
            )

            "chair" -> drawChair(el, rect, rectSize, w, d, scope, world, scale, textMeasurer)

            "drink" -> drawSimpleLabel(
                el, rect, rectSize, scope, world, scale, textMeasurer,
                Color(red = 0.82f, green = 0.93f, blue = 0.95f),
                Color(red = 0.05f, green = 0.33f, blue = 0.38f),
            )

            "stage" -> drawStage(el, w, d, scope, world, scale, textMeasurer)

            "table" -> drawTable(el, rect, rectSize, w, d, scope, world, scale, textMeasurer, tabKeys)
        }
    }

    // —— Tische ————————————————————————————————————————————
    /**
     * Tisch: Fläche (Tisch- oder Gruppenfarbe), Rahmen je nach Auswahl bzw.
     * Tab-Markierung, darauf Nummer (mit Gruppen-Präfix/-Suffix) und ggf. Badge.
     */
    private fun drawTable(
        el: RoomPlanElement,
        rect: Offset,
        rectSize: Size,
        w: Double,
        d: Double,
        scope: DrawScope,
        worldTransform: WorldTransform,
        worldZoom: Float,
        textMeasurer: TextMeasurer,
        tabKeys: Set<String> = emptySet(),
    ) {
        // isColor marks a coloured fill, which later selects text colour roomPlanWhite(0.07)
        // instead of the dark-mode-aware grau(0.07).
        var isColor = !neutralColors && colorFromHexRGBA(el.color) != null
        var fill =
            if (isColor) {
                colorFromHexRGBA(el.color) ?: grau(1.0)
            } else {
                // Neutral mode uses grey 0.92; otherwise grau(1.0), which turns dark in dark mode.
                grau(if (neutralColors) 0.92 else 1.0)
            }
        // The table number wins over the custom label; with neither the label is empty and no text
        // is drawn.
        var label: String = el.tableNumber ?: el.customLabel ?: ""

        // Gruppe beeinflusst nur Farbe und Beschriftung.
        val group =
            el.groupId?.let { gid -> plan.groups.firstOrNull { it.id == gid } }
        if (el.groupId != null && group != null) {
            var groupHex: Color? = null
            if (!neutralColors) {
                groupHex = colorFromHexRGBA(group.color)
            }
            // A group colour given as "#FFFFFF" (any case, no other spelling) does not replace the
            // table's own fill.
            groupHex?.let { hex ->
                if (group.color?.uppercase() != "#FFFFFF") {
                    fill = hex
                    isColor = true
                }
            }
            val numberOnly = el.tableNumber ?: el.customLabel ?: ""
            // Missing prefix or suffix count as empty, e.g. prefix "T" and number "5" give "T5".
            label = "${group.prefix ?: ""}${numberOnly}${group.suffix ?: ""}"
        }

        // Raw comparison, unlike the normalized tab check: " 5" does not select a table numbered
        // "5".
        val isSelected =
            !selectedTableNumber.isNullOrEmpty() &&
                (el.tableNumber ?: el.customLabel ?: "") == selectedTableNumber
        // Either the normalized number or the normalized label may mark the table as a tab.
        val isTab =
            tabKeys.isNotEmpty() &&
                (
                    tabKeys.contains(
                        normalizedTableKey(
                            el.tableNumber,
                        ),
                    ) ||
                        tabKeys.contains(
                            normalizedTableKey(el.customLabel),
                        ))
        // Auswahl = grüne Fläche.
        if (isSelected) {
            // Selection overrides element, group and neutral colours.
            fill = Color(red = 0.13f, green = 0.77f, blue = 0.37f)
            isColor = true
        }

        val stroke =
            if (isSelected) {
                Color(red = 0.13f, green = 0.77f, blue = 0.37f)
            } else if (isTab) {
                Color.systemOrange
            } else {
                grau(0.13)
            }
        // Stroke width 4, 3 or 1 dp on screen, converted to world units by dividing by the zoom.
        val strokeLocal =
            pt(if (isSelected) 4f else if (isTab) 3f else 1f) / worldZoom

        inLocal(scope, worldTransform, el) {
            scope.drawRect(color = fill, topLeft = rect, size = rectSize, style = Fill)
            // The orange tint is laid over the fill only for tab tables that are not selected.
            if (isTab && !isSelected) {
                scope.drawRect(
                    color = Color.systemOrange.copy(alpha = 0.12f),
                    topLeft = rect,
                    size = rectSize,
                    style = Fill,
                )
            }
            scope.drawRect(
                color = stroke,
                topLeft = rect,
                size = rectSize,
                style = Stroke(width = strokeLocal),
            )
        }

        // Badge nur, wenn der Tisch auf dem Bildschirm groß genug ist.
        val badge = tableBadge(el)
        // Text scales with the table's shorter side; the label font is 40 % of it.
        val tableLengthWorld = min(w, d)
        val fontSizeWorld = tableLengthWorld * 0.4
        val textColor =
            when {
                isSelected -> Color.White

                isColor -> roomPlanWhite(0.07)

                else -> grau(0.07)
            }
        // The badge appears only when the shorter side spans at least 44 dp on screen, e.g. 88 px
        // at density 2, which a 1-unit table reaches at 88 px per unit.
        val showsInRoomBadge = badge != null && tableLengthWorld * worldZoom >= pt(44f)
        if (label.isNotEmpty()) {
            // With a badge the label moves up by 12 % of the shorter side, and the badge sits 22 %
            // below the centre.
            drawCenteredText(
                scope = scope,
                textMeasurer = textMeasurer,
                text = label,
                world = worldTransform,
                el = el,
                localX = 0.0,
                localY = if (showsInRoomBadge) -tableLengthWorld * 0.12 else 0.0,
                angle = el.rotation,
                fontSizeWorld = fontSizeWorld,
                zoomFactor = worldZoom,
                color = textColor,
            )
        }
        if (showsInRoomBadge && badge != null) {
            // Badge font is 16 % of the shorter side but never below 6 dp on screen.
            val local = max(tableLengthWorld * 0.16, (pt(6f) / worldZoom).toDouble())
            drawCenteredText(
                scope, textMeasurer,
                badge,
                worldTransform,
                el,
                0.0,
                tableLengthWorld * 0.22,
                el.rotation,
                local,
                worldZoom,
                if (isSelected) Color.White else Color.systemOrange,
                weight = FontWeight.SemiBold,
            )
        }
    }

    /**
     * The custom label is preferred over the table number; blank values are skipped and null means
     * no number is drawn.
     */
    private fun chairLabel(el: RoomPlanElement): String? {
        for (raw in listOf(el.customLabel, el.tableNumber)) {
            val trimmed = raw?.trimmingWhitespaces()
            if (!trimmed.isNullOrEmpty()) return trimmed
        }
        return null
    }

    /**
     * Stuhl (Sitz + Rückenlehne) und darauf seine Nummer, sobald der Stuhl
     * auf dem Bildschirm groß genug ist. Im Verkaufsmodus: gewählt, verkaufbar,
     * nicht verkaufbar oder verkauft; sonst Fokus, sekundär oder neutral.
     */
    private fun drawChair(
        el: RoomPlanElement,
        rect: Offset,
        rectSize: Size,
        w: Double,
        d: Double,
        scope: DrawScope,
        worldTransform: WorldTransform,
        worldZoom: Float,
        textMeasurer: TextMeasurer,
    ) {
        // The defaults are the green look shared by selected chairs in sale mode and focused
        // chairs otherwise; the branches below only override them.
        val key = el.chairKey
        var fill = Color(red = 0.13f, green = 0.77f, blue = 0.37f)
        var stroke = Color(red = 0.09f, green = 0.4f, blue = 0.2f)
        var textColor: Color = grau(0.15)
        var strokeLocal = pt(3f) / worldZoom
        // Corner radius is 12 % of the shorter side, but at least 4 dp on screen.
        val seatCornerRadius = max((min(w, d) * 0.12).toFloat(), pt(4f) / worldZoom)

        when {
            // Precedence in sale mode: selected, then sold, then sellable, then not sellable.
            saleMode -> {
                val sold = key in soldChairKeys
                val sellable = key in (sellableChairKeys ?: emptySet())
                val selected = key in selectedChairKeys
                if (selected) {
                    textColor = Color.White
                } else if (!sold) {
                    if (sellable) {
                        fill = grau(0.94)
                        stroke = grau(0.38)
                        textColor = grau(0.12)
                        strokeLocal = pt(1.5f) / worldZoom
                    } else {
                        fill = grau(0.9, 0.35)
                        stroke = grau(0.6, 0.4)
                        textColor = grau(0.45)
                        strokeLocal = pt(1f) / worldZoom
                    }
                } else {
                    fill = Color(red = 0.87f, green = 0.52f, blue = 0.52f)
                    stroke = Color(red = 0.6f, green = 0.2f, blue = 0.2f)
                    textColor = Color.White
                    strokeLocal = pt(1.5f) / worldZoom
                }
            }

            else -> {
                // Outside sale mode: focused keeps the green defaults, secondary is blue, all
                // others grey.
                val isFocused = key in highlightKeys
                val isSecondary = !isFocused && key in secondaryKeys
                when {
                    isFocused -> {
                        textColor = Color.White
                    }

                    isSecondary -> {
                        val t = Color(red = 0.16f, green = 0.45f, blue = 0.85f)
                        fill = t.copy(alpha = 0.85f)
                        stroke = t
                        textColor = Color.White
                        strokeLocal = pt(2f) / worldZoom
                    }

                    else -> {
                        fill = grau(0.85)
                        stroke = grau(0.27)
                        textColor = grau(0.15)
                        strokeLocal = pt(1.5f) / worldZoom
                    }
                }
            }
        }

        // Seat fill and outline share the same rounded rectangle, centred on the chair's origin.
        inLocal(scope, worldTransform, el) {
            scope.drawRoundRect(
                color = fill,
                topLeft = rect,
                size = rectSize,
                cornerRadius = CornerRadius(seatCornerRadius, seatCornerRadius),
                style = Fill,
            )
            scope.drawRoundRect(
                color = stroke,
                topLeft = rect,
                size = rectSize,
                cornerRadius = CornerRadius(seatCornerRadius, seatCornerRadius),
                style = Stroke(width = strokeLocal),
            )
            // Rückenlehne hinter dem Sitz.
            val backHeight = d * 0.26
            // The backrest is 26 % of the depth deep and 80 % of the width wide; it starts 70 % of
            // its height beyond the seat's negative-y edge, so its remaining 30 % overlaps and
            // covers the seat's edge.
            val backRect =
                Offset(
                    x = (-w * 0.4).toFloat(),
                    y = (-d / 2.0 - backHeight * 0.7).toFloat(),
                )
            val backSize = Size((w * 0.8).toFloat(), backHeight.toFloat())
            scope.drawRect(
                color = grau(0.27),
                topLeft = backRect,
                size = backSize,
            )
        }

        // The number is drawn only when the shorter side spans at least 14 dp on screen.
        val chairWorldSize = min(w, d)
        val displaySize = chairWorldSize * worldZoom
        val label = chairLabel(el)
        if (displaySize >= pt(14f) && label != null) {
            // Longer labels get a smaller share of the chair, e.g. "12" on a 0.5-unit chair gives
            // 0.23 units.
            val preset =
                when (label.length) {
                    0, 1 -> 0.6

                    2 -> 0.46

                    3 -> 0.34

                    else -> 0.26
                }
            // Never below 5 dp on screen; angle 0 below keeps chair numbers upright regardless of
            // chair rotation.
            val fontSize = max(chairWorldSize * preset, (pt(5f) / worldZoom).toDouble())
            drawCenteredText(
                scope = scope,
                textMeasurer = textMeasurer,
                text = label,
                world = worldTransform,
                el = el,
                localX = 0.0,
                localY = 0.0,
                angle = 0.0,
                fontSizeWorld = fontSize,
                zoomFactor = worldZoom,
                color = textColor,
            )
        }
    } // —— Bühne —————————————————————————————————————————

    /**
     * Bühne; [RoomPlanElement.subtype] legt die Lage zum Element-Mittelpunkt
     * fest ("inside", "outside", sonst zentriert).
     */
    private fun drawStage(
        el: RoomPlanElement,
        w: Double,
        d: Double,
        scope: DrawScope,
        worldTransform: WorldTransform,
        worldZoom: Float,
        textMeasurer: TextMeasurer,
    ) {
        // Missing subtype falls back to "free", which the else branch centres.
        val stype = el.subtype ?: "free"
        val top: Double
        val half = d / 2.0
        // For depth 4 the stage spans local y -4..0 for "inside", 0..4 for "outside" and -2..2
        // otherwise.
        when (stype) {
            "inside" -> top = -d

            "outside" -> top = 0.0

            else -> top = -half
        }
        val rect = Offset(x = (-w / 2.0).toFloat(), y = top.toFloat())
        val rectSize = Size(w.toFloat(), d.toFloat())
        // Unknown shapes, like a missing one, are drawn as plain rectangles.
        val shape = el.shape ?: "rect"
        inLocal(scope, worldTransform, el) {
            when (shape) {
                "round" -> {
                    scope.drawOval(
                        color = grau(0.83),
                        topLeft = rect,
                        size = rectSize,
                        style = Fill,
                    )
                    scope.drawOval(
                        color = grau(0.2),
                        topLeft = rect,
                        size = rectSize,
                        style = Stroke(width = pt(2f) / worldZoom),
                    )
                }

                "rounded" -> {
                    // The radius is 15 dp on screen, converted to world units like the strokes.
                    val radius = pt(15f) / worldZoom
                    scope.drawRoundRect(
                        color = grau(0.83),
                        topLeft = rect,
                        size = rectSize,
                        cornerRadius = CornerRadius(radius, radius),
                        style = Fill,
                    )
                    scope.drawRoundRect(
                        color = grau(0.2),
                        topLeft = rect,
                        size = rectSize,
                        cornerRadius = CornerRadius(radius, radius),
                        style = Stroke(width = pt(2f) / worldZoom),
                    )
                }

                else -> {
                    scope.drawRect(
                        color = grau(0.83),
                        topLeft = rect,
                        size = rectSize,
                        style = Fill,
                    )
                    scope.drawRect(
                        color = grau(0.2),
                        topLeft = rect,
                        size = rectSize,
                        style = Stroke(width = pt(2f) / worldZoom),
                    )
                }
            }
        }
        // The label is 30 % of the shorter side and centred on the drawn rectangle (top + d/2),
        // defaulting to "Bühne".
        val fontSizeWorld = min(w, d) * 0.3
        drawCenteredText(
            scope, textMeasurer,
            el.customLabel ?: "Bühne",
            worldTransform, el, 0.0,
            top + d / 2.0,
            el.rotation, fontSizeWorld, worldZoom,
            grau(0.33),
        )
    }

    // —— Fenster —————————————————————————————————————————

    private fun drawWindow(
        w: Double,
        scope: DrawScope,
        worldTransform: WorldTransform,
        worldZoom: Float,
        el: RoomPlanElement,
    ) {
        // A window is a line along its local x axis, w long and 4 dp thick on screen; its depth is
        // not drawn.
        inLocal(scope, worldTransform, el) {
            scope.drawLine(
                color = Color(red = 0.27f, green = 0.51f, blue = 0.71f, alpha = 0.85f),
                start = Offset((-w / 2.0).toFloat(), 0f),
                end = Offset((w / 2.0).toFloat(), 0f),
                strokeWidth = pt(4f) / worldZoom,
            )
        }
    }

    // —— Tür / Essen / Getränke ——————————————————————————

    private fun drawSimpleLabel(
        el: RoomPlanElement,
        rect: Offset,
        rectSize: Size,
        scope: DrawScope,
        worldTransform: WorldTransform,
        worldZoom: Float,
        textMeasurer: TextMeasurer,
        fill: Color,
        stroke: Color,
        labelColor: Color = roomPlanWhite(0.2),
    ) {
        // Doors, food and drink share this filled and outlined rectangle with a 1.5 dp stroke.
        inLocal(scope, worldTransform, el) {
            scope.drawRect(color = fill, topLeft = rect, size = rectSize, style = Fill)
            scope.drawRect(
                color = stroke,
                topLeft = rect,
                size = rectSize,
                style = Stroke(width = pt(1.5f) / worldZoom),
            )
        }
        // Only the custom label is shown; the table number is ignored here.
        val labelText = el.customLabel ?: ""
        if (labelText.isNotEmpty()) {
            // Font is 38 % of the shorter side of the already minimum-sized rectangle.
            val fontSize =
                min(rectSize.width, rectSize.height) * 0.38
            drawCenteredText(
                scope = scope,
                textMeasurer = textMeasurer,
                text = labelText,
                world = worldTransform,
                el = el,
                localX = 0.0,
                localY = 0.0,
                angle = el.rotation,
                fontSizeWorld = fontSize,
                zoomFactor = worldZoom,
                color = labelColor,
            )
        }
    }

    // ═════════════════════════════════════════════════════
    // Geometrie / Transform
    // ═════════════════════════════════════════════════════

    /**
     * Grund-Einpassung: skaliert und zentriert Raumkontur und Elemente in
     * [size] mit 16 dp Rand; ohne Inhalt Mitte und Maßstab 1.
     */
    fun fitTransform(size: Size): RoomPlanFitTransform {
        // Bounding box over the outline points and all elements, in world units.
        var minX = Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for (p in plan.points) {
            minX = min(minX, p.x)
            minY = min(minY, p.y)
            maxX = max(maxX, p.x)
            maxY = max(maxY, p.y)
        }
        for (el in plan.elements) {
            // Each element adds a square around its centre with half its larger side as
            // half-width.
            val span = max(el.width, el.depth) / 2.0
            minX = min(minX, el.x - span)
            minY = min(minY, el.y - span)
            maxX = max(maxX, el.x + span)
            maxY = max(maxY, el.y + span)
        }
        // With neither points nor elements minX stays at MAX_VALUE; the world origin is then put
        // at the canvas centre at scale 1.
        if (!(minX < Double.MAX_VALUE)) {
            return RoomPlanFitTransform(Offset(size.width / 2f, size.height / 2f), 1f)
        }
        val padding = pt(16f)
        // A floor of 0.1 keeps a single point or a zero-sized plan from dividing by zero.
        val roomWidth = max(maxX - minX, 0.1)
        val roomHeight = max(maxY - minY, 0.1)
        // The tighter axis decides, e.g. a 1000x800 canvas at density 2 (32 px padding) with a
        // 20x10 room gives min(936/20, 736/10) = 46.8 px per unit.
        val scale =
            min(
                (size.width - padding * 2f) / roomWidth.toFloat(),
                (size.height - padding * 2f) / roomHeight.toFloat(),
            )
        // Shifts so the box centre lands on the canvas centre.
        val baseOffset =
            Offset(
                x =
                    size.width / 2f - (minX + roomWidth / 2.0).toFloat() * scale,
                y =
                    size.height / 2f - (minY + roomHeight / 2.0).toFloat() * scale,
            )
        return RoomPlanFitTransform(baseOffset, scale)
    }

    // —— Kamera-Transformation Welt → Bildschirm ———————————————

    class WorldTransform(
        val baseOffset: Offset,
        val baseScale: Float,
        val zoom: Float,
        val pan: Offset,
        val center: Offset,
    ) {
        /**
         * Mirrors the canvas transform chain, used to place text in screen space.
         */
        fun toScreen(worldX: Double, worldY: Double): Offset {
            val baseX = worldX.toFloat() * baseScale + baseOffset.x
            val baseY = worldY.toFloat() * baseScale + baseOffset.y
            val screenX = (baseX - center.x) * zoom + center.x + pan.x
            val screenY = (baseY - center.y) * zoom + center.y + pan.y
            return Offset(screenX, screenY)
        }
    }

    /** Normalisierte Tab-Tischnummern ohne Leereintrag. */
    private val tabTableKeys: Set<String>
        get() =
            tabTableNumbers
                .mapTo(mutableSetOf()) { normalizedTableKey(it) } -
                    setOf("")

    companion object {
        // Removes the 6-character "chair:" prefix only at the start, e.g. "chair:A3" gives "A3";
        // other IDs pass through unchanged.
        fun stripChairPrefix(id: String): String =
            if (id.startsWith("chair:")) id.substring(6) else id

        // null becomes empty; Locale.ROOT keeps lower-casing independent of the device locale.
        fun normalizedTableKey(raw: String?): String =
            (raw ?: "").trim().lowercase(Locale.ROOT)
    }
}
