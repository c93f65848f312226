/*
 * Support functions for a Twint payment screen keep window brightness, QR fullscreen state, QR
 * loading and tip entry in Compose MutableState objects owned by the caller. Entering fullscreen
 * saves the current window brightness once and raises it. Exiting, or calling restoreBrightness,
 * writes the saved value back and clears it, so a null saved value means nothing is waiting to be
 * restored. loadTwintQr fills at most one of a bitmap or SVG markup from TwintQrCache and reports
 * progress through loadState. TwintSvgView renders that markup in a WebView with scripting and
 * file access turned off.
 */
package ch.dranera.taporder

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Any exception from the window is swallowed, so a failed write leaves the brightness unchanged
 * without telling the caller.
 */
private fun setWindowBrightness(activity: ComponentActivity, screenBrightness: Float) {
    try {
        val window = activity.window
        val attributes = window.attributes
        attributes.screenBrightness = screenBrightness
        // Assigning the attributes object back is what makes the window apply the new value;
        // changing the field alone does not take effect.
        window.attributes = attributes
    } catch (_: Exception) {}
}

/**
 * If the window cannot be read, this returns -1f, which is also the platform's value for no
 * override, so restoring it hands brightness back to the system setting.
 */
private fun currentWindowBrightness(activity: ComponentActivity): Float {
    return try {
        activity.window.attributes.screenBrightness
    } catch (_: Exception) {
        -1f
    }
}

internal fun restoreBrightness(originalWindowBrightness: MutableState<Float?>, activity: ComponentActivity) {
    // With a null saved value this does nothing, so repeated calls are harmless; clearing the
    // value lets the next enterQrFullscreen record a fresh one.
    originalWindowBrightness.value?.let {
        setWindowBrightness(activity, it)
        originalWindowBrightness.value = null
    }
}

internal fun enterQrFullscreen(
    originalWindowBrightness: MutableState<Float?>,
    activity: ComponentActivity,
    isFullscreen: MutableState<Boolean>
) {
    // Only the first entry records the brightness to restore later
    if (originalWindowBrightness.value == null) {
        originalWindowBrightness.value = currentWindowBrightness(activity)
    }
    // The value is on the 0 to 1 window scale and is applied on every entry, even when the view is
    // already fullscreen.
    setWindowBrightness(activity, 0.7f)
    isFullscreen.value = true
}

internal fun exitQrFullscreen(
    isFullscreen: MutableState<Boolean>,
    originalWindowBrightness: MutableState<Float?>,
    activity: ComponentActivity
) {
    isFullscreen.value = false
    restoreBrightness(originalWindowBrightness, activity)
}

internal fun loadTwintQr(
    qrPath: String?,
    scope: CoroutineScope,
    image: MutableState<Bitmap?>,
    svgMarkup: MutableState<String?>,
    loadState: MutableState<TwintLoadState>,
    force: Boolean
) {
    // A null or empty path returns without touching any state, so the previous image, markup and
    // loadState stay as they were.
    if (qrPath == null) return
    if (qrPath.isEmpty()) return

    // When force is set, the cache lookup is skipped and a load is always launched.
    if (!force) {
        val cachedContent = TwintQrCache.cachedContent(qrPath)
        if (cachedContent != null) {
            when (cachedContent) {
                is TwintQrCache.Content.Image -> {
                    image.value = cachedContent.image
                    svgMarkup.value = null
                }
                is TwintQrCache.Content.Svg -> {
                    image.value = null
                    svgMarkup.value = cachedContent.markup
                }
            }
            // A cache hit completes synchronously, so Loading is never shown for it.
            loadState.value = TwintLoadState.Loaded
            return
        }
    }

    loadState.value = TwintLoadState.Loading
    // Each call launches its own coroutine, so with overlapping calls the one that finishes last
    // decides the shown state.
    scope.launch {
        val content = TwintQrCache.loadContent(qrPath)
        if (content != null) {
            when (content) {
                is TwintQrCache.Content.Image -> {
                    image.value = content.image
                    svgMarkup.value = null
                }
                is TwintQrCache.Content.Svg -> {
                    image.value = null
                    svgMarkup.value = content.markup
                }
            }
            loadState.value = TwintLoadState.Loaded
        } else {
            // Both outputs are cleared so that no stale QR stays visible beside the error message.
            image.value = null
            svgMarkup.value = null
            loadState.value = TwintLoadState.Failed("Der Twint-QR konnte nicht geladen werden. Bitte erneut versuchen.")
        }
    }
}

internal fun startConfirmCountdown(service: LoginWebSocketService, secondsRemaining: MutableState<Int>) {
    // Missing event settings fall back to 10 seconds, and zero or negative delays clamp to 0 (for
    // example -3 gives 0). Only the starting value is set here; nothing in this function counts
    // down.
    val delay = service.eventSettings?.twintConfirmDelaySeconds ?: 10
    if (delay <= 0) {
        secondsRemaining.value = 0
        return
    }

    secondsRemaining.value = delay
}

internal fun onQrTap(
    onPaid: (Boolean, Double) -> Unit,
    isFullscreen: MutableState<Boolean>,
    originalWindowBrightness: MutableState<Float?>,
    activity: ComponentActivity
) {
    // A tap while fullscreen only leaves fullscreen. Otherwise it reports payment with the flag
    // false and amount 0.0, while onAmountSubmit passes true and the pending custom amount.
    if (isFullscreen.value) {
        exitQrFullscreen(isFullscreen, originalWindowBrightness, activity)
    } else {
        onPaid(false, 0.0)
    }
}

internal fun onAmountSubmit(onPaid: (Boolean, Double) -> Unit, pendingCustomAmount: MutableState<Double>) {
    onPaid(true, pendingCustomAmount.value)
}

@Composable
internal fun TwintCustomTipKeypad(
    currentAmount: Double,
    showCustomTipKeypad: MutableState<Boolean>,
    pendingCustomAmount: MutableState<Double>
) {
    // remember has no keys, so these lambdas keep the MutableState objects from the first
    // composition.
    val onDismiss = remember {
        { showCustomTipKeypad.value = false }
    }
    val onConfirm = remember {
        { amount: Double ->
            pendingCustomAmount.value = max(0.0, amount)
            showCustomTipKeypad.value = false
        }
    }

    CustomTipKeypadView(
        currentAmount,
        onDismiss,
        onConfirm
    )
}

@Composable
fun TwintSvgView(
    svgMarkup: String,
    modifier: Modifier = Modifier
) {
    // The HTML is rebuilt only when the markup changes. The markup goes into the body unescaped,
    // and the CSS centres the svg and stretches it to fill the view.
    val html = remember(svgMarkup) {
        """
        <!doctype html>
        <html>
          <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style>
              html, body { margin:0; padding:0; background:transparent; width:100%; height:100%; }
              body { display:flex; align-items:center; justify-content:center; }
              svg { max-width:100%; max-height:100%; width:100%; height:100%; }
            </style>
          </head>
          <body>$svgMarkup</body>
        </html>
        """.trimIndent()
    }

    AndroidView(
        factory = { context ->
            object : WebView(context) {}.apply {
                setBackgroundColor(Color.TRANSPARENT)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // Consume drag gestures so the content cannot be scrolled
                setOnTouchListener { _, event ->
                    event.action == MotionEvent.ACTION_MOVE
                }
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // Scripts, file and content URLs, and DOM storage are all off, so the page can
                // only show static markup.
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                // An empty WebViewClient keeps any navigation inside this WebView instead of
                // handing it to another app.
                webViewClient = object : WebViewClient() {}
            }
        },
        modifier = modifier,
        update = { webView: WebView ->
            // The tag holds the last loaded HTML to avoid reloading the same page
            if (webView.tag != html) {
                webView.tag = html
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        }
    )
}
