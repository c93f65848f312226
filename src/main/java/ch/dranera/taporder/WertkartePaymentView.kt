/*
 * Runs the Wertkarte payment step. It shows the amount and either a plain confirm sheet or a flow
 * that needs a before photo and an after photo, then reports one result: a confirmed flag and a
 * list of photo payloads. WertkartePaymentView owns the two bitmaps and the slot being captured.
 * Tapping a tile in WertkarteFieldsView sets that slot, which FullScreenCoverItem uses to show
 * WertkarteSingleCaptureView, and that view's callback stores the bitmap and clears the slot. Tile
 * size comes from the height left after rememberWertkarteOverhead's measured text heights and
 * fixed spacings. The capture view asks for camera permission on first composition, starts
 * WkCameraController once it is granted, and stops the controller after a capture, on cancel and
 * on leaving composition.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.SecureScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.SymbolIcon
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.weight
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import ch.dranera.taporder.core.secondarySystemBackground
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.ceil
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.compose.ui.viewinterop.AndroidView
import ch.dranera.taporder.core.Haptics

@Composable
fun WertkartePaymentView(
    targetAmount: Double,
    requiresPhotoConfirmation: Boolean,
    onResult: (Boolean, List<PaymentPhotoPayload>) -> Unit,
) {
    // Capture state lives at this level, so photos survive while the capture view is shown and
    // hidden. A non-null captureSlot means a capture for that slot is in progress.
    var beforeBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var afterBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var captureSlot by remember { mutableStateOf<CaptureSlot?>(null) }

    HoldsBackAlerts()
    SecureScreen()
    // System back cancels the whole payment with no photos, the same result as the header's
    // cancel. While the capture view is composed, its own BackHandler is registered later and so
    // receives the back press first.
    BackHandler { onResult(false, emptyList()) }

    Box(modifier = Modifier.fillMaxSize()) {
        if (requiresPhotoConfirmation) {
            WertkarteFieldsView(
                targetAmount,
                beforeBitmap,
                afterBitmap,
                onCaptureSlot = { slot -> captureSlot = CaptureSlot(slot) },
                onConfirm = {
                    // Only photos that could be encoded are passed on.
                    val photos = ArrayList<PaymentPhotoPayload>()
                    beforeBitmap?.let { bitmap ->
                        WertkartePhoto.payload("before", bitmap)?.let { photos.add(it) }
                    }
                    afterBitmap?.let { bitmap ->
                        WertkartePhoto.payload("after", bitmap)?.let { photos.add(it) }
                    }
                    onResult(true, photos.toList())
                },
                onCancel = { onResult(false, emptyList()) },
            )
            FullScreenCoverItem(captureSlot) { slot ->
                val label = if (slot.id == "before") "Vorher" else "Nachher"
                WertkarteSingleCaptureView(label) { bitmap ->
                    if (bitmap != null) {
                        if (slot.id == "before") {
                            beforeBitmap = bitmap
                        } else {
                            afterBitmap = bitmap
                        }
                    }
                    captureSlot = null
                }
            }
        } else {
            // Without photo confirmation the caller's callback is passed straight through, so the
            // result always carries an empty photo list.
            WertkarteSimpleConfirm(targetAmount, onResult)
        }
    }
}

/**
 * Part of the Wertkarte payment screen: the simple confirmation sheet that shows the
 * amount to pay and reports, without any photos, whether the payment was confirmed (true)
 * or the header's back action was used (false).
 */
@Composable
fun WertkarteSimpleConfirm(targetAmount: Double, onResult: (confirmed: Boolean, photos: List<PaymentPhotoPayload>) -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.systemBackground),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding(), contentAlignment = Alignment.TopStart) {
            PaymentPageHeader("Wertkarte", { onResult(false, emptyList()) })
        }
        Text(fmtChf(targetAmount), color = Color.label, style = AppFont.system(42, FontWeight.Bold).monospacedDigit())
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SymbolIcon("creditcard.fill", size = 72.dp, tint = Color.secondaryLabel)
            Text("Wertkarte ohne Foto-Bestätigung.", color = Color.secondaryLabel, style = AppFont.subheadline)
        }
        // The weighted spacer takes all free height, so the confirm button sits at the bottom
        // above the navigation bar.
        Spacer(Modifier.weight(1f))
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier.navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 20.dp)
                .fillMaxWidth().pressable()
                .clip(RoundedCornerShape(14.dp)).background(Color.accentColor)
                .clickable(interaction, null) { onResult(true, emptyList()) }.padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Zahlung bestätigen", color = Color.White, style = AppFont.title3.bold()) }
    }
}

// Wertkarte payment screen: amount, the before/after photo tiles and the confirm button.
@Composable
fun WertkarteFieldsView(
    amount: Double,
    beforeImage: ImageBitmap?,
    afterImage: ImageBitmap?,
    pendingSlot: String? = null,
    onCaptureSlot: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // One flag drives the confirm button's press effect, colour and clickability together, so all
    // three change at the same moment.
    val bothPresent = beforeImage != null && afterImage != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.appPanelBackground)
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            PaymentPageHeader(title = "Wertkarte", onCancel = onCancel)
        }

        // Photo height: available height minus the fixed Wertkarte overhead,
        // times 0.75, but at least 120 dp. Both tiles share this height.
        val overhead = rememberWertkarteOverhead()

        // Because this box carries weight(1f), its maxHeight is only the space between the header
        // and the pinned confirm button, not the whole screen.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Example: with maxHeight 600 dp and an overhead of 170 dp, (600 − 170) × 0.75 = 322.5
            // dp. With maxHeight 250 dp the result would be 60 dp, so the floor of 120 dp is used
            // instead.
            val tileHeight: Dp = kotlin.math.max(120f, (maxHeight.value - overhead) * 0.75f).dp

            // The content scrolls, so when the 120 dp floor makes it taller than the available
            // space, the lower parts can still be reached.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 700.dp)
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Amount
                    Text(
                        text = fmtChf(amount),
                        style = AppFont.title.weight(FontWeight.ExtraBold).monospacedDigit(),
                        color = Color.label,
                    )

                    Text(
                        text = "Beide Fotos aufnehmen, dann bestätigen. " +
                            "Feld erneut antippen für ein neues Foto.",
                        color = Color.secondaryLabel,
                        textAlign = TextAlign.Center,
                        style = AppFont.subheadline,
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // pendingSlot goes unchanged to both tiles. Each tile compares it with
                            // its own id ("before" or "after"), so at most one of them shows a
                            // waiting state.
                            WertkarteTile(
                                title = "Vorher",
                                slot = "before",
                                img = beforeImage,
                                pendingSlot = pendingSlot,
                                onCaptureSlot = onCaptureSlot,
                                maxWidth = tileHeight * 0.75f,
                            )
                        }
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            WertkarteTile(
                                title = "Nachher",
                                slot = "after",
                                img = afterImage,
                                pendingSlot = pendingSlot,
                                onCaptureSlot = onCaptureSlot,
                                maxWidth = tileHeight * 0.75f,
                            )
                        }
                    }
                }
            }
        }

        // Confirm button (pinned bottom), disabled until both taken
        val source = remember { MutableInteractionSource() }
        // When disabled, the button gets no pressable effect and a grey background. clickable with
        // enabled = false ignores taps, so onConfirm cannot run while a photo is missing.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
                .then(if (bothPresent) Modifier.pressable() else Modifier)
                .clip(RoundedCornerShape(14.dp))
                .background(if (bothPresent) Color.accentColor else Color.systemGray)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = bothPresent,
                    onClick = onConfirm,
                )
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Bestätigen",
                style = AppFont.title3.bold(),
                color = Color.White,
            )
        }
    }
}

// Titled photo tile for one slot: shows the captured image, a waiting state while
// that slot is pending, or a placeholder; tapping it requests a capture for the slot.
@Composable
fun WertkarteTile(
    title: String,
    slot: String,
    img: ImageBitmap?,
    pendingSlot: String?,
    onCaptureSlot: (String) -> Unit,
    maxWidth: Dp = Dp.Infinity,
) {
    // One shape is shared by the clip, the border and the dark overlay, so all their corners line
    // up.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.secondaryLabel, style = weight(AppFont.caption, FontWeight.SemiBold))
        // The whole tile is the tap target and always reports its slot, even when an image is
        // already shown; that is how a photo gets retaken. maxWidth caps the width first, then the
        // 3:4 ratio sets the height.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(shape)
                .background(Color.secondarySystemBackground)
                .border(1.dp, Color.label.copy(alpha = 0.12f), shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onCaptureSlot(slot) },
            contentAlignment = Alignment.Center,
        ) {
            // The image branch is checked first. A pending slot with an image shows that image
            // darkened with a small spinner; a pending slot without an image shows the waiting
            // text; otherwise the camera placeholder appears.
            when {
                img != null -> {
                    Image(img, null, modifier = Modifier.fillMaxSize().clip(shape), contentScale = ContentScale.Crop)
                    if (pendingSlot == slot) {
                        Box(Modifier.fillMaxSize().clip(shape).background(Color.Black.copy(alpha = 0.35f)))
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    }
                }
                pendingSlot == slot -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.systemGray)
                        Text("Warte auf Foto …", color = Color.secondaryLabel, style = AppFont.footnote)
                    }
                }
                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        SymbolIcon("camera.fill", tint = Color.secondaryLabel, size = 34.dp)
                        Text("Antippen für Foto", color = Color.secondaryLabel, style = AppFont.footnote)
                    }
                }
            }
        }
    }
}

// Sheet-Höhe grob abschätzen: Überschrift + zwei Subheadline-Zeilen +
// Caption-Zeile + feste Abstände, in dp.
@Composable
fun rememberWertkarteOverhead(): Float {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The sum is keyed on measurer and density. Text is measured again only when the density
    // changes or the measurer is replaced, not on every recomposition.
    return remember(measurer, density) {
        // Aufgerundete Zeilenhöhe eines Beispielzeichens im gegebenen Stil, in dp
        fun line(style: TextStyle): Float =
            ceil(with(density) { measurer.measure(AnnotatedString("0"), style).size.height.toDp().value })

        val headline = line(AppFont.title.weight(FontWeight.ExtraBold))
        val subhead = line(AppFont.subheadline)
        val caption = line(AppFont.caption.weight(FontWeight.SemiBold))

        // Each line() result is rounded up to whole dp, and the fixed terms are added unchanged.
        // Example: headline 34, subhead 20, caption 16 → 34 + 72 + 2 × 20 + 16 + 8 = 170 dp.
        headline +
        72f +
        2f * subhead +
        caption +
        8f
    }
}

@Composable
fun WertkarteSingleCaptureView(
    title: String = "",
    onCaptured: (ImageBitmap?) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Camera callbacks can finish after a recomposition. Reading through this State makes them
    // call the newest onCaptured rather than the one in place when the capture started.
    val currentOnCaptured = rememberUpdatedState(onCaptured)
    // The controller is remembered without keys, so one instance is created per entry into
    // composition. It holds the context and lifecycle owner of that moment and is reused across
    // recompositions.
    val controller = remember { WkCameraController(context, lifecycleOwner) }
    var permissionDenied by remember { mutableStateOf(false) }
    // A refusal sets permissionDenied, which swaps the preview for WertkarteDeniedView and hides
    // the shutter. ensureAccess runs only from the LaunchedEffect below, so this view makes no
    // second request.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) controller.start() else permissionDenied = true
    }

    // The camera is stopped before the result is reported, so the owner receives the bitmap (or
    // null) with the camera already stopped. The close button and system back follow the same
    // stop-then-report order.
    fun capture() {
        controller.capture { bitmap ->
            controller.stop()
            currentOnCaptured.value(bitmap)
        }
    }

    // Starts the camera if the permission is already granted, otherwise requests it.
    fun ensureAccess() {
        // A grant that already exists clears permissionDenied and starts the camera directly. Any
        // other result launches the system permission request, whose answer arrives in the
        // launcher callback above.
        when (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)) {
            PackageManager.PERMISSION_GRANTED -> {
                permissionDenied = false
                controller.start()
            }
            else -> launcher.launch(Manifest.permission.CAMERA)
        }
    }

    // Back reports null, which WertkartePaymentView treats as a cancelled capture that keeps the
    // slot's earlier photo.
    BackHandler { controller.stop(); currentOnCaptured.value(null) }

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (permissionDenied) WertkarteDeniedView() else WkCameraPreview(controller)
        }
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp).padding(top = 8.dp).padding(bottom = 24.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val src = remember { MutableInteractionSource() }
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))
                        .clickable(interactionSource = src, indication = null) { controller.stop(); currentOnCaptured.value(null) },
                    contentAlignment = Alignment.Center
                ) { SymbolIcon("xmark", tint = Color.White, size = 20.dp, weight = FontWeight.SemiBold) }
                // Equal-weight spacers on both sides, plus an empty 44 dp box mirroring the close
                // button, keep the title centred in the row.
                Spacer(Modifier.weight(1f))
                if (title.isNotEmpty()) Box(
                    Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.35f))
                        .padding(horizontal = 14.dp).padding(vertical = 6.dp)
                ) { Text(title, color = Color.White, style = AppFont.headline) }
                Spacer(Modifier.weight(1f))
                Box(Modifier.size(44.dp))
            }
            Spacer(Modifier.weight(1f))
            // The shutter exists only while access is not denied, so capture() cannot be called
            // after a refusal.
            if (!permissionDenied) {
                val src = remember { MutableInteractionSource() }
                Box(
                    Modifier.align(Alignment.CenterHorizontally).size(88.dp)
                        .clickable(interactionSource = src, indication = null) { capture() },
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.size(88.dp).border(4.dp, Color.White.copy(alpha = 0.6f), CircleShape))
                    Box(Modifier.size(74.dp).clip(CircleShape).background(Color.White))
                }
            }
        }
    }

    // LaunchedEffect(Unit) runs once after the first composition. DisposableEffect stops the
    // controller when the view leaves composition, for example when the parent clears captureSlot
    // after a capture.
    LaunchedEffect(Unit) { ensureAccess() }
    DisposableEffect(Unit) { onDispose { controller.stop() } }
}

// ---------------------------------------------------------------------------
//  Kamera (CameraX) — Front- und Rückfoto für die Wertkarten-Bestätigung.
// ---------------------------------------------------------------------------

@Composable
fun WkCameraPreview(
    session: WkCameraController
) {
    // AndroidView calls the factory once per view creation, and update is empty. The preview
    // therefore stays tied to the controller it was built with, even if a different session is
    // passed later.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx -> WkPreviewView.make(ctx, session) },
        update = { }
    )
}

@Composable
fun WertkarteDeniedView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            SymbolIcon("camera.fill", size = 54.dp, tint = Color.White.copy(alpha = 0.7f))
            Text("Kein Kamerazugriff", color = Color.White, style = AppFont.headline)
            Text(
                "Für die Foto-Bestätigung der Wertkarte wird die Kamera benötigt.",
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp),
                style = AppFont.subheadline
            )
        }
    }
}

/**
 * Each of these small helpers only reads or writes the value of the MutableState it receives, with
 * no other effect.
 */
private fun setFrontBitmap(s: androidx.compose.runtime.MutableState<ImageBitmap?>, v: ImageBitmap?) {
    s.value = v
}

private fun setBackBitmap(s: androidx.compose.runtime.MutableState<ImageBitmap?>, v: ImageBitmap?) {
    s.value = v
}

private fun setCaptureSlot(s: androidx.compose.runtime.MutableState<CaptureSlot?>, v: CaptureSlot?) {
    s.value = v
}

private fun readFlag(s: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return s.value
}

private fun setFlag(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun captureFrame(
    session: WkCameraController,
    slotState: State<(ImageBitmap?) -> Unit>
) {
    // Gives light haptic feedback, then captures. The bitmap is delivered through the State, so
    // the newest callback receives it. Unlike capture() inside WertkarteSingleCaptureView, this
    // does not stop the session afterwards.
    Haptics.light()
    session.capture { bmp -> slotState.value(bmp) }
}

private fun ensureCameraAccess(
    context: Context,
    session: WkCameraController,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    showDeniedAlert: androidx.compose.runtime.MutableState<Boolean>
) {
    // A permission that is already granted starts the session at once and never touches the denied
    // flag.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    when {
        granted -> {
            session.start()
        }
        // Only ask once; a later refusal shows the denied hint instead.
        !session.hasAskedPermission -> {
            // The flag is set before launching, so this session never starts a second request,
            // even if no answer has arrived yet. The flag lives on the controller, so a new
            // controller instance would ask again.
            session.hasAskedPermission = true
            launcher.launch(Manifest.permission.CAMERA)
        }
        else -> showDeniedAlert.value = true
    }
}
