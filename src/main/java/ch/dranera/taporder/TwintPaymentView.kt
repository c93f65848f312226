/*
 * Renders a payment screen that shows a QR code loaded from qrPath, the bill total with an
 * optional tip, and a confirm button that unlocks only after a countdown. All state lives in
 * remembered mutable states. The load routine fills the bitmap or the SVG markup and the load
 * state, startConfirmCountdown seeds the countdown, and the tip sheet writes back into tipAmount.
 * Tapping the QR calls enterQrFullscreen to show a black overlay, and tapping the overlay or
 * pressing back calls exitQrFullscreen. Both share the saved value in qrOrientationLock, which
 * disposal also passes to restoreBrightness. Leaving reports (false, 0.0) through onResult, while
 * confirming reports (true, tip).
 */
package ch.dranera.taporder

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalActivity
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.SecureScreen
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemPurple
import kotlinx.coroutines.delay

/**
 * The Twint payment screen. It shows the Twint QR code, the tip controls and
 * the confirm countdown, and handles the fullscreen QR view.
 */
@Composable
fun TwintPaymentView(targetAmount: Double, qrPath: String?, onResult: (Boolean, Double) -> Unit) {
    val service = LocalLoginService.current
    val activity = LocalActivity.current
    val configuration = LocalConfiguration.current
    // A width of 600 dp or more counts as a tablet, so the QR may grow larger. For example, a 411
    // dp wide phone stays below the threshold.
    val isTablet = configuration.screenWidthDp >= 600
    // The smaller of width and height is used so the QR size stays the same when the device
    // rotates.
    val shortestSide = Math.min(configuration.screenWidthDp, configuration.screenHeightDp).toFloat()
    val scope = rememberCoroutineScope()
    SecureScreen()
    // per-view stored properties
    val confirmCountdown = remember { mutableStateOf(0) }
    // The tip in CHF is added on top of targetAmount. A value of 0.0 means no tip, and every check
    // below treats only values above 0.001 as a tip, so tiny floating-point leftovers never count.
    val tipAmount = remember { mutableStateOf(0.0) }
    val showTipSheet = remember { mutableStateOf(false) }
    // The bitmap and the SVG markup are alternative forms of the same QR. The QR area draws the
    // bitmap if it is set and falls back to the SVG only when it is not.
    val qrBitmap = remember { mutableStateOf(null as Bitmap?) }
    val svgMarkup = remember { mutableStateOf(null as String?) }
    // The load state starts as Idle. It only decides which message appears while neither the
    // bitmap nor the SVG is available.
    val loadState = remember { mutableStateOf<TwintLoadState>(TwintLoadState.Idle) }
    // This flag drives the AnimatedVisibility overlay. It also decides whether back closes the
    // fullscreen QR or leaves the screen.
    val isQrFullscreen = remember { mutableStateOf(false) }
    // Holds the window brightness to restore when fullscreen ends. It is read both on exit and on
    // dispose.
    val qrOrientationLock = remember { mutableStateOf(null as Float?) }
    // The QR size is a fraction of the shortest side, capped per device class. A phone with a 390
    // dp shortest side gives min(358.8, 440) = 358.8 dp. A tablet with an 800 dp shortest side
    // gives min(624, 780) = 624 dp.
    val qrSize = if (isTablet) {
        Math.min((shortestSide * 0.78f), 780f)
    } else {
        Math.min((shortestSide * 0.92f), 440f)
    }
    // This effect runs once when the screen enters composition, and it is cancelled when the
    // screen leaves. The first load passes false as the last argument, while the retry button
    // passes true. The countdown then ticks down once per second until it reaches 0. If
    // startConfirmCountdown leaves it at 0, the loop never runs and the confirm button is enabled
    // at once. For example, a start value of 3 enables the button after about three seconds.
    LaunchedEffect(Unit) {
        loadTwintQr(qrPath, scope, qrBitmap, svgMarkup, loadState, false)
        startConfirmCountdown(service, confirmCountdown)
        while (confirmCountdown.value > 0) {
            delay(1000L)
            // The value is checked again after the delay because it may have changed during the
            // wait. This stops it from ever dropping below 0.
            if (confirmCountdown.value > 0) {
                confirmCountdown.value = confirmCountdown.value - 1
            }
        }
    }
    // When the QR is still fullscreen as the screen leaves composition, the saved brightness is
    // written back here. Without this the window would stay at the QR brightness after this view
    // is gone. A null value means there is nothing to restore.
    DisposableEffect(Unit) {
        onDispose {
            restoreBrightness(qrOrientationLock, activity)
        }
    }
    // Back works in two steps. The first press closes the fullscreen QR, and only a press without
    // fullscreen cancels the payment with (false, 0.0).
    BackHandler {
        if (isQrFullscreen.value) {
            exitQrFullscreen(isQrFullscreen, qrOrientationLock, activity)
        } else {
            onResult(false, 0.0)
        }
    }
    HoldsBackAlerts()
    Box(modifier = Modifier.fillMaxSize().background(Color.systemBackground)) {
        Column(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header's close action reports the same cancel result as the back gesture.
            Box(modifier = Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()) {
                PaymentPageHeader("Twint", { onResult(false, 0.0) })
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The shown total always includes the tip. For example, a 45.50 bill with a 5.00
                // tip shows 50.50, and the breakdown line below appears only while a tip is set.
                val totalToPay = targetAmount + tipAmount.value
                Text(
                    text = fmtChf(totalToPay),
                    color = Color.label,
                    style =
                        AppFont
                            .system(size = 42, weight = FontWeight.Bold, rounded = true)
                            .monospacedDigit(),
                )
                if (tipAmount.value > 0.001) {
                    Text(
                        text = "Rechnung ${fmt2(targetAmount)} + Trinkgeld ${fmt2(tipAmount.value)}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                    )
                }
            }
            // The weight makes the QR area take up all the vertical space left over. This keeps
            // the tip row and the confirm button pinned at the bottom on every screen size.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                val bitmap = qrBitmap.value
                val svg = svgMarkup.value
                val state = loadState.value
                // The branches are tried in a fixed order: bitmap, SVG, failure with retry,
                // loading spinner, and finally no QR configured. A loaded image therefore always
                // hides any failure state.
                if (bitmap != null) {
                    // The aspect ratio is width divided by height, and a height of 0 falls back to
                    // 1 to avoid dividing by zero. For example, a 400×400 bitmap gives 1.0 and a
                    // 600×400 bitmap gives 1.5.
                    val ratio = if (bitmap.getHeight() > 0) bitmap.getWidth().toFloat() / bitmap.getHeight() else 1f
                    // The conversion to an ImageBitmap is remembered per bitmap instance, so it is
                    // not repeated on every recomposition. It is redone only when a new bitmap is
                    // loaded.
                    Image(
                        bitmap = remember(bitmap) { bitmap.asImageBitmap() },
                        contentDescription = null,
                        modifier =
                            Modifier
                                .widthIn(max = qrSize.dp)
                                .heightIn(max = qrSize.dp)
                                .aspectRatio(ratio)
                                .clickable(
                                    remember { MutableInteractionSource() },
                                    null,
                                    onClick = {
                                        enterQrFullscreen(qrOrientationLock, activity, isQrFullscreen)
                                    },
                                ),
                        contentScale = ContentScale.Fit,
                    )
                } else if (svg != null) {
                    // The SVG view is forced into a square of at most qrSize, since its real
                    // proportions are not read here.
                    Box(
                        modifier =
                            Modifier
                                .widthIn(max = qrSize.dp)
                                .heightIn(max = qrSize.dp)
                                .aspectRatio(1f),
                    ) {
                        TwintSvgView(svgMarkup = svg, modifier = Modifier.fillMaxSize())
                        // Transparent overlay so taps reach the fullscreen toggle
                        Box(
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .clickable(
                                        remember { MutableInteractionSource() },
                                        null,
                                        onClick = {
                                            enterQrFullscreen(qrOrientationLock, activity, isQrFullscreen)
                                        },
                                    ),
                        )
                    }
                } else if (state is TwintLoadState.Failed) {
                    // The failure branch shows the message stored in the Failed state. Its button
                    // reloads from the same qrPath, passing true as the last argument.
                    Column(
                        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().heightIn(min = 260.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolIcon(name = "exclamationmark.triangle.fill", size = 64.dp, tint = Color.systemOrange)
                        Text(
                            text = state.message,
                            color = Color.secondaryLabel,
                            textAlign = TextAlign.Center,
                            style = AppFont.subheadline,
                        )
                        Button(
                            onClick = { loadTwintQr(qrPath, scope, qrBitmap, svgMarkup, loadState, true) },
                            modifier = Modifier.height(36.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.accentColor, contentColor = Color.White),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
                        ) {
                            Text("Erneut versuchen", style = AppFont.subheadline)
                        }
                    }
                } else if (!(qrPath == null) && qrPath.isNotEmpty()) {
                    Column(
                        modifier = Modifier.size(260.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.systemGray, strokeWidth = 2.dp)
                        Text(
                            text = if (state is TwintLoadState.Loading) "Twint-QR wird geladen …" else "Twint-QR wird vorbereitet …",
                            color = Color.secondaryLabel,
                            textAlign = TextAlign.Center,
                            style = AppFont.footnote,
                        )
                    }
                } else {
                    // This branch is reached when qrPath is null or empty, so there is nothing to
                    // load.
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        SymbolIcon(name = "qrcode", size = 100.dp, tint = Color.secondaryLabel)
                        Text(text = "Kein Twint-QR hinterlegt.", color = Color.secondaryLabel, style = AppFont.subheadline)
                    }
                }
            }
            // An intrinsic minimum height lets the reset button's fillMaxHeight match the height
            // of the tip row beside it.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The tip row opens the tip sheet. Its icon and labels switch between an add
                // prompt and the current amount, using the same 0.001 threshold.
                Row(
                    modifier =
                        Modifier
                            .weight(1f)
                            .pressable()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.secondarySystemBackground)
                            .clickable(
                                remember { MutableInteractionSource() },
                                null,
                                onClick = {
                                    Haptics.light()
                                    showTipSheet.value = true
                                },
                            ).padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SymbolIcon(
                        name = if (tipAmount.value > 0.001) "banknote.fill" else "plus.circle",
                        size = 17.dp,
                        tint = Color.label,
                    )
                    if (tipAmount.value > 0.001) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(text = "Trinkgeld", color = Color.label, style = AppFont.headline)
                            Text(
                                text = "${fmt2(tipAmount.value)} CHF",
                                color = Color.label,
                                style = AppFont.subheadline.monospacedDigit(),
                            )
                        }
                    } else {
                        Text(
                            text = "Trinkgeld hinzufügen",
                            modifier = Modifier.weight(1f),
                            color = Color.label,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppFont.headline,
                        )
                    }
                    Text(
                        text = if (tipAmount.value > 0.001) "ändern" else "eingeben",
                        color = Color.secondaryLabel,
                        softWrap = false,
                        maxLines = 1,
                        style = AppFont.subheadline,
                    )
                }
                // The reset button exists only while a tip is set. It puts the tip back to 0.0,
                // which also hides the breakdown line and the button itself.
                if (tipAmount.value > 0.001) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxHeight()
                                .pressable()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.secondarySystemBackground)
                                .clickable(
                                    remember { MutableInteractionSource() },
                                    null,
                                    onClick = {
                                        Haptics.light()
                                        tipAmount.value = 0.0
                                    },
                                ).padding(horizontal = 16.dp, vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        SymbolIcon(
                            name = "xmark",
                            size = 17.dp,
                            tint = Color.secondaryLabel,
                            contentDescription = "Trinkgeld zurücksetzen",
                        )
                    }
                }
            }
            // The confirm button stays grey and disabled while the countdown is above 0. Once
            // enabled, it reports success along with only the tip; the caller receives
            // targetAmount separately.
            Box(
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 20.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (confirmCountdown.value > 0) Color.systemGray else Color.systemPurple,
                        ).clickable(
                            remember { MutableInteractionSource() },
                            null,
                            enabled = confirmCountdown.value <= 0,
                            onClick = { onResult(true, tipAmount.value) },
                        ).padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While the countdown runs, the label shows the remaining seconds, for example
                // "Bezahlt bestätigen (3)".
                Text(
                    text =
                        if (confirmCountdown.value > 0) {
                            "Bezahlt bestätigen (${confirmCountdown.value})"
                        } else {
                            "Bezahlt bestätigen"
                        },
                    color = Color.White,
                    style = AppFont.title3.bold(),
                )
            }
        }
        // The overlay is declared after the main Column in the same Box, so it is drawn on top of
        // the whole screen and catches every tap.
        AnimatedVisibility(
            visible = isQrFullscreen.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = AppAnimations.appStandard),
            exit = fadeOut(animationSpec = AppAnimations.appStandard),
        ) {
            // A tap anywhere on the black background leaves fullscreen through the same exit path
            // as the back gesture.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .clickable(
                            remember { MutableInteractionSource() },
                            null,
                            onClick = {
                                exitQrFullscreen(isQrFullscreen, qrOrientationLock, activity)
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The code sits in a white, rounded frame with inner padding, so it has a light
                // border against the black background.
                Box(
                    modifier =
                        Modifier
                            .padding(28.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the bitmap and SVG branches exist here. If neither is set, the white
                    // frame stays empty, although fullscreen can only be entered by tapping a
                    // shown QR.
                    val bitmap = qrBitmap.value
                    val svg = svgMarkup.value
                    if (bitmap != null) {
                        val ratio = if (bitmap.getHeight() > 0) bitmap.getWidth().toFloat() / bitmap.getHeight() else 1f
                        Image(
                            bitmap = remember(bitmap) { bitmap.asImageBitmap() },
                            contentDescription = null,
                            modifier = Modifier.aspectRatio(ratio),
                            contentScale = ContentScale.Fit,
                        )
                    } else if (svg != null) {
                        Box(
                            modifier = Modifier.aspectRatio(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            TwintSvgView(svgMarkup = svg, modifier = Modifier.fillMaxSize())
                            // Transparent overlay so taps close the fullscreen view
                            Box(
                                modifier =
                                    Modifier
                                        .matchParentSize()
                                        .clickable(
                                            remember { MutableInteractionSource() },
                                            null,
                                            onClick = {
                                                exitQrFullscreen(isQrFullscreen, qrOrientationLock, activity)
                                            },
                                        ),
                            )
                        }
                    }
                }
            }
        }
    }
    // The sheet is placed outside the main Box so it can overlay the whole screen. Applying a tip
    // stores it and closes the sheet, while cancelling or dismissing closes it and leaves the tip
    // unchanged.
    AppSheet(visible = showTipSheet.value, onDismiss = { showTipSheet.value = false }) {
        // The sheet receives the bill amount and the current tip. Only its onApply callback
        // changes tipAmount.
        TipEntrySheet(
            billAmount = targetAmount,
            currentTip = tipAmount.value,
            onApply = { tip ->
                tipAmount.value = tip
                showTipSheet.value = false
            },
            onCancel = { showTipSheet.value = false },
        )
    }
}
